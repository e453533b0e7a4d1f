/*
 * Shows the registration web page in an activity that asks for dialog style, and returns the
 * page's result to the caller. onCreate binds the WebView, configures it in setWebView and loads
 * the URL from createRegisterUrl; the progress indicator stays up until the page finishes or
 * fails. When the page navigates to a URL with the app's own scheme prefix, that URL becomes the
 * data of a RESULT_OK result and the activity finishes. Back steps through the page history first,
 * and onDestroy detaches and destroys the WebView.
 */
package com.talderex.daily.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;

public class RegisterActivity extends BaseThemedActivity {

    private static final String TAG = RegisterActivity.class.getName();
    private static final String REGISTER_REFER = "Login";

    @InjectView(R.id.webview)
    WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register);
        // The indicator shown here is hidden by onPageFinished or onReceivedError.
        showProgressIndicator();
        ButterKnife.inject(this);
        setActionBarTitle(R.string.page_title_register);
        setWebView();
        String url = createRegisterUrl();
        mWebView.loadUrl(url);
    }

    /**
     * The base URL, from the daily.account.url system property or the built-in default, is joined
     * straight to the path, so it needs a trailing slash. It also becomes part of the format
     * string, so any % in it is parsed by String.format.
     */
    private String createRegisterUrl() {
        String appVersion = MainApp.getVersionName();
        String did = getApp().getUDID();
        String market = MainApp.getDoubanChannel();
        String refer = REGISTER_REFER;

        // Positional arguments: %1$s is the version name, %2$s the device id, %3$s the channel,
        // and %4$s the referring page "Login".
        // The daily.account.url property points the page at another account service.
        String url = String
                .format(System.getProperty("daily.account.url", "https://www.account-service.example/") + "accounts/register?app_name=shuo_android&schema=doubandaily&app_version=%1$s&did=%2$s&market=%3$s&page=%4$s",
                        appVersion, did, market, refer);
        return url;
    }


    @Override
    public boolean useDialogStyle() {
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView() {
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        // Cookie sync is started and all stored cookies are removed, so the page opens without
        // cookies from earlier sessions.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeAllCookie();
        // Clearing the cache, disk files included, is best effort, and any exception is swallowed.
        try {
            mWebView.clearCache(true);
        } catch (Exception ex) {
        }
        WebSettings settings = mWebView.getSettings();
        // JavaScript is turned on for the page, and the annotation on this method silences the
        // matching lint warning.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgressIndicator();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the result URL; that URL goes back
                // as the result intent's data with RESULT_OK and the activity finishes. Other URLs
                // go to the default handling.
                boolean rval = true;
                // registration result comes back through the app's own scheme
                if (url.startsWith("doubandaily")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent();
                    intent.setData(uri);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    rval = super.shouldOverrideUrlLoading(view, url);
                }
                return rval;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // On a load error the WebView is stopped and hidden, which leaves the activity
                // open without the page.
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideProgressIndicator();
                view.stopLoading();
                view.setVisibility(View.GONE);
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first and reaches the activity's own handling only when
        // there is nothing left to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs only while the WebView is still attached: the view is removed from its parent before it
     * is stopped and destroyed, and errors during teardown are ignored.
     */
    private void destroyViews() {
        ViewGroup parent = (ViewGroup) mWebView.getParent();
        if (parent != null) {
            parent.removeView(mWebView);
            try {
                mWebView.removeAllViews();
                mWebView.stopLoading();
                mWebView.destroy();
            } catch (Exception ignored) {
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

}
