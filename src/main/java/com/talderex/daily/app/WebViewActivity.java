/*
 * Shows an http or https page inside a WebView, with an action bar title and a menu to copy the
 * URL or open it elsewhere. onCreate takes the URL and title from the intent and rejects anything
 * without a web scheme; setWebView then configures settings and clients before loadUrl starts the
 * load. The WebViewClient and WebChromeClient callbacks update shared state: mPageUrl follows each
 * finished page for the menu actions, mTitle follows page titles, and errors swap the WebView for
 * mTextView. The back key walks WebView history first, and onDestroy detaches and destroys the
 * WebView.
 */
package com.talderex.daily.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;
import com.talderex.daily.util.MiscUtils;
import com.talderex.daily.util.UIUtils;
import com.mcxiaoke.next.utils.StringUtils;

import java.util.Map;

public class WebViewActivity extends BaseThemedActivity {

    private static final String TAG = WebViewActivity.class.getName();
    /**
     * Name of a JavaScript interface that fixWebViewJSInterface removes from the WebView before
     * JavaScript is turned on.
     */
    private static final String SEARCH_BOX_JS_INTERFACE_NAME = "searchBoxJavaBridge_";

    @InjectView(R.id.root)
    ViewGroup mContainer;

    @InjectView(R.id.webview)
    WebView mWebView;

    @InjectView(android.R.id.text1)
    TextView mTextView;

    private ActionBar mActionBar;
    /**
     * mUriString is the URL the activity was opened with and is loaded once; mPageUrl starts equal
     * to it and is then replaced by the URL of each finished page, which is what copy and open act
     * on.
     */
    private String mUriString;
    private String mPageUrl;
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String action = intent.getAction();
        // VIEW intents carry the URL as intent data and the title in the TEXT extra; any other
        // action reads both from the SUBJECT and URL extras.
        if (Intent.ACTION_VIEW.equals(action)) {
            mTitle = intent.getStringExtra("com.talderex.daily.hd.extra.TEXT");
            Uri uri = intent.getData();
            if (uri != null) {
                mUriString = uri.toString();
            }
        } else {
            mTitle = intent.getStringExtra("com.talderex.daily.hd.extra.SUBJECT");
            mUriString = getIntent().getStringExtra("com.talderex.daily.hd.extra.URL");
        }

        if (StringUtils.isEmpty(mUriString) || !isWebUrl(mUriString)) {
            finish();
            return;
        }

        setContentView(R.layout.act_webview);
        hideProgressIndicator();
        ButterKnife.inject(this);
        mPageUrl = mUriString;

        // A missing or empty title becomes "" before it reaches setActionBarTitle; onReceivedTitle
        // later replaces it with the page's own title.
        if (StringUtils.isEmpty(mTitle)) {
            mTitle = "";
        }

        setActionBarTitle(mTitle);

        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        setWebView();

        loadUrl();
    }

    private static boolean isWebUrl(String url) {
        final String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void fixWebViewJSInterface() {
        // The removal runs only from HONEYCOMB_MR1 on; earlier releases skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mWebView.removeJavascriptInterface(SEARCH_BOX_JS_INTERFACE_NAME);
        }
    }

    @SuppressLint({
            "SetJavaScriptEnabled", "NewApi"
    })
    private void setWebView() {

        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                WebView.HitTestResult result = mWebView.getHitTestResult();
                if (result != null && result.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                    // do nothing
                }
                return super.onSingleTapUp(e);
            }

        };

        final GestureDetector detector = new GestureDetector(this, gestureListener);

        mWebView = (WebView) findViewById(R.id.webview);
        try {
            // Clears the WebView cache, including disk files, before use; any exception is ignored
            // so setup continues.
            mWebView.clearCache(true);
        } catch (final Exception e) {
        }

        mWebView.setScrollbarFadingEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        // Downloads are not handled in the view: the download URL is passed to UIUtils.openUrl
        // with the application object as context.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                UIUtils.openUrl(getApp(), url);
            }
        });

        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch event goes through the gesture detector first; the detector's return
                // value decides whether the event is consumed or still reaches the WebView.
                return detector.onTouchEvent(event);
            }
        });

        fixWebViewJSInterface();

        // JavaScript and DOM storage are on and file access is off, while LOAD_NO_CACHE together
        // with the cache clear above makes each load fetch from the network.
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);

        settings.setDomStorageEnabled(true);

        settings.setAppCacheEnabled(true);

        // Wide viewport with overview mode lays pages out at their declared width and zooms out to
        // fit the screen; pinch zoom is allowed without the on-screen zoom buttons.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        // Appends the string from MiscUtils.buildAppUA to the default user agent, so servers see
        // both.
        settings.setUserAgentString(settings.getUserAgentString() + MiscUtils.buildAppUA(getApp()));

        final WebViewClient wvc = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgressIndicator();
                // Records the finished page's URL, reveals the WebView and rebuilds the menu so
                // the copy and open items act on this URL.
                mPageUrl = url;
                mWebView.getTitle();
                showWebView();
                invalidateOptionsMenu();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (StringUtils.isNotEmpty(url)) {
                    Uri uri = Uri.parse(url);
                    uri.getHost();
                }
                // 默认在本WebView加载
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mWebView.getTitle();

            }

            // On an error the load is stopped and the WebView hidden before handleError fills and
            // shows mTextView.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideProgressIndicator();
                view.stopLoading();
                view.setVisibility(View.GONE);
                handleError(errorCode, description, failingUrl);
            }

        };

        mWebView.setWebViewClient(wvc);

        final WebChromeClient chromeClient = new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A null title leaves the current one in place; any other value, including an
                // empty one, replaces mTitle and the action bar title.
                if (title != null) {
                    mTitle = title;
                    setActionBarTitle(mTitle);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (!isFinishing()) {
                    super.onProgressChanged(view, newProgress);
                }

            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public View getVideoLoadingProgressView() {
                // A new ProgressBar is created on each call and shown while video loads.
                return new ProgressBar(WebViewActivity.this);
            }

        };

        mWebView.setWebChromeClient(chromeClient);
    }

    private void handleError(int errorCode, String description, String failingUrl) {

        // A non-empty description from the WebView is shown as is; only without one is the error
        // code mapped to a string resource.
        if (StringUtils.isNotEmpty(description)) {
            showError(description);
        } else {
            // Codes -2 through -8 show the network I/O message; any other code, such as -1 or -10,
            // shows the generic open-failed message.
            if (errorCode < -1 && errorCode > -9) {
                showError(R.string.error_webview_network_io);
            } else {
                showError(R.string.error_webview_open_failed);
            }
        }
    }

    private void showError(int rid) {
        mTextView.setText(rid);
        showErrorView();
    }

    private void showError(CharSequence cs) {
        mTextView.setText(cs);
        showErrorView();
    }

    private void showErrorView() {
        mWebView.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
    }

    private void showWebView() {
        mWebView.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.GONE);
    }

    private void loadUrl() {
        showProgressIndicator();
        // Always loads the start URL with no extra headers, so load takes the plain loadUrl path.
        load(mWebView, mUriString, null);
    }

    private void load(WebView webView, String url, Map<String, String> headers) {
        if (headers == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, headers);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while the WebView has history; only when there is no
        // history does the key reach the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void destroyViews() {
        // mContainer is null when onCreate finished early, before injection, so cleanup is skipped
        // then; otherwise the WebView is detached from its parent before it is stopped and
        // destroyed, and exceptions from those calls are ignored.
        if (mContainer != null) {
            mContainer.removeView(mWebView);
            try {
                mWebView.removeAllViews();
                mWebView.stopLoading();
                mWebView.destroy();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyViews();
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_copy:
                onCopyClick();
                break;
            case R.id.menu_open:
                onOpenClick();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Both menu actions use mPageUrl, the last finished page, rather than the start URL.
     */
    private void onOpenClick() {
        UIUtils.openUrl(this, mPageUrl);
    }

    private void onCopyClick() {
        doCopy();
    }

    private void doCopy() {
        MiscUtils.copyText(this, mPageUrl);
    }
}
