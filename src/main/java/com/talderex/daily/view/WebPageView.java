/*
 * Shows a post inside a themed HTML template page and links that page to native code. setData
 * stores the post and its HTML, then loads the template URL taken from the current AppTheme. The
 * template's script reads content and layout values back through a JavaScript bridge named "app",
 * and reports readiness, image taps and link taps through it. Those reports, along with
 * intercepted link navigations, are posted to the main thread and forwarded to a WebCallbacks
 * listener. Native code pushes styling into the page by building javascript: URLs. After destroy,
 * every load call is silently dropped.
 */
package com.talderex.daily.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talderex.daily.MainApp;
import com.talderex.daily.api.model.ImageBox;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.theme.AppTheme;
import com.talderex.daily.util.DoubanUtils;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class WebPageView extends WebView {
    private static final String TAG = WebPageView.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Global object name passed to fixWebViewJSInterface, which removes it from the page once
     * setup has added the "app" bridge.
     */
    private static final String SEARCH_BOX_JS_INTERFACE_NAME = "searchBoxJavaBridge_";

    /**
     * Base size for setTextScale. A scale of 1.5 gives a default font size of 27.
     */
    private static final int DEFAULT_FONT_SIZE = 18;
    private static final int DEFAULT_TEXT_ZOOM = 100;

    private static final float MIN_TEXT_SIZE = 0.4f;
    private static final float MAX_TEXT_SIZE = 2.0f;

    private Context mContext;
    /**
     * Bound to the main looper because bridge methods are called off the main thread; callbacks
     * are posted here so listeners run on the UI thread.
     */
    private Handler mUiHandler;
    private String mTemplateUrl;
    private Map<String, ImageBox> mImagesMap = new HashMap<String, ImageBox>();

    /**
     * Set by destroy and checked by each load override, so nothing reaches the engine after
     * teardown.
     */
    private boolean mDestroyed;
    /**
     * Scroll position as a fraction of content height; -1 means nothing saved. restorePosition
     * acts only on values above 0, so a saved top position of 0 is never restored.
     */
    private float mSavedPosition = -1f;
    private OnScrollChangedListener mOnScrollChangedListener;
    private WebCallbacks mCallbacks;
    private Post mPost;
    /**
     * Served to the page by getContentHtml. It stays null until setData runs.
     */
    private String mHtmlContent;

    /**
     * Delivered on the main thread through the dispatch methods; the boolean results are ignored
     * there.
     */
    public static interface WebCallbacks {
        public void onWebReady();
        public boolean onImageClicked(String imgId);
        public boolean onUrlClicked(String url);
    }

    public static interface OnScrollChangedListener {
        public void onScrollChanged(WebPageView view, int l, int t, int oldl, int oldt);
    }

    public WebPageView(Context context) {
        super(context);
        initialize(context);
    }

    public WebPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public WebPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * The template URL is read before setUp. Content loading later uses it, and
     * MainApp.get(mContext) needs a context tied to the application.
     */
    private void initialize(Context context) {
        mContext = context;
        mUiHandler = new Handler(Looper.getMainLooper());

        initTemplateUrl();
        setUp();
    }

    private void initTemplateUrl() {
        AppTheme theme = MainApp.get(mContext).getAppTheme();
        mTemplateUrl = theme.getWebTemplateUrl();
    }

    /**
     * The flag is raised before super.destroy so that any load attempted from here on is a no-op.
     */
    @Override
    public void destroy() {
        mDestroyed = true;
        super.destroy();
    }

    /**
     * The four load overrides share one guard. invokeJsFunction goes through loadUrl(String), so
     * style calls also stop after destroy.
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (!mDestroyed) {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    @Override
    public void loadUrl(String url) {
        if (!mDestroyed) {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        if (!mDestroyed) {
            super.loadData(data, mimeType, encoding);
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        if (!mDestroyed) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setUp() {
        LogUtils.v(TAG, "setUp()");
        clearCache(true);
        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled(false);
        setScrollbarFadingEnabled(true);
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(true);
        setOverScrollMode(OVER_SCROLL_NEVER);
        WebSettings settings = getSettings();
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            settings.setDisplayZoomControls(false);
        }
        // TEXT_AUTOSIZING needs API 19. Any exception is swallowed so that setup still reaches the
        // listener, client and bridge steps.
        if (AndroidUtils.hasKitkat()) {
            try {
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            } catch (Exception e) {
            }
        }
        setWebViewListeners();
        setWebViewClient();
        setJavaScriptInterface();
        mDestroyed = false;
    }

    private void setWebViewClient() {
        LogUtils.v(TAG, "setWebViewClient()");
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (StringUtils.isNotEmpty(url)) {
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();
                    if (host != null && host.contains("talderex.com")) {
                        boolean isMatched = DoubanUtils.matchDoubanUrl(mContext, url);
                        if (isMatched) {
                            return true;
                        }
                    }
                }
                return dispatchOnUrlClicked(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        };
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                LogUtils.i("JSConsole", (cm.messageLevel() + ":" + cm.message() + " Line: "
                        + cm.lineNumber() + " File:" + cm.sourceId()));
                return true;
            }
        };
        setWebViewClient(webViewClient);
        setWebChromeClient(webChromeClient);
    }

    private void setWebViewListeners() {
        LogUtils.v(TAG, "setWebViewListeners()");
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only logs what kind of element was tapped and its extra value, then defers to
                // the default result.
                HitTestResult hitTestResult = getHitTestResult();
                if (hitTestResult != null) {
                    int type = hitTestResult.getType();
                    if (type != HitTestResult.UNKNOWN_TYPE) {
                        String url = hitTestResult.getExtra();
                        LogUtils.v(TAG, "onSingleTapUp: type:" + type + " extra: " + url);
                    }
                }
                return super.onSingleTapUp(e);
            }
        };
        final GestureDetector gestureDetector = new GestureDetector(mContext, gestureListener);
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
            }
        });
    }

    private void setJavaScriptInterface() {
        LogUtils.v(TAG, "setJavaScriptInterface()");
        // Exposed to page scripts as window.app.
        addJavascriptInterface(new JavaScriptInterface(this), JavaScriptInterface.NAME);
        fixWebViewJSInterface();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void fixWebViewJSInterface() {
        // removeJavascriptInterface exists only from API 11 onward, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            removeJavascriptInterface(SEARCH_BOX_JS_INTERFACE_NAME);
        }
    }

    private static class JavaScriptInterface {
        static final String NAME = "app";

        private WebPageView mWebView;

        public JavaScriptInterface(WebPageView webView) {
            mWebView = webView;
        }

        @JavascriptInterface
        public String getContent() {
            return mWebView.getContentHtml();
        }

        @JavascriptInterface
        public String getFontFace() {
            return mWebView.getFontFace();
        }

        @JavascriptInterface
        public int getStatusBarHeight() {
            return 0;
        }

        @JavascriptInterface
        public int getActionBarHeight() {
            return mWebView.getActionBarHeight();
        }

        @JavascriptInterface
        public int getSystemBarHeight() {
            return 0;
        }

        @JavascriptInterface
        public String getTextSize() {
            return mWebView.getTextSize();
        }

        @JavascriptInterface
        public String getTextColor() {
            return mWebView.getTextColor();
        }

        @JavascriptInterface
        public boolean isShowImage() {
            return mWebView.isShowImage();
        }

        @JavascriptInterface
        public boolean onImageClicked(String id) {
            return mWebView.dispatchOnImageClicked(id);
        }

        @JavascriptInterface
        public boolean onUrlClicked(String url) {
            return mWebView.dispatchOnUrlClicked(url);
        }

        @JavascriptInterface
        public void onWebReady() {
            mWebView.dispatchOnWebReady();
        }

    }

    /**
     * Posts the tap and returns true at once, whether or not callbacks are set. mCallbacks is read
     * when the runnable runs, so a listener set or cleared before then is the one that counts.
     */
    private boolean dispatchOnImageClicked(final String imgId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mCallbacks != null) {
                    mCallbacks.onImageClicked(imgId);
                }
            }
        };
        getUiHandler().post(runnable);
        return true;
    }

    /**
     * Shared by the bridge and shouldOverrideUrlLoading. Its constant true is what blocks in-view
     * navigation.
     */
    private boolean dispatchOnUrlClicked(final String url) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mCallbacks != null) {
                    mCallbacks.onUrlClicked(url);
                }
            }
        };
        getUiHandler().post(runnable);
        return true;
    }

    /**
     * Called by the template script once it is set up; the listener is notified on the main
     * thread.
     */
    private void dispatchOnWebReady() {
        LogUtils.v(TAG, "dispatchOnWebReady()");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mCallbacks != null) {
                    mCallbacks.onWebReady();
                }
            }
        };
        getUiHandler().post(runnable);
    }

    private Handler getUiHandler() {
        return mUiHandler;
    }

    private String getWebPageUrl() {
        return mTemplateUrl;
    }

    public void setCallbacks(WebCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The fields are stored before the template loads, so the page's later getContent call finds
     * the new HTML. Each call reloads the template from scratch.
     */
    public void setData(Post post, String htmlContent) {
        mPost = post;
        mHtmlContent = htmlContent;
        loadUrl(getWebPageUrl());
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setTextScale(float scale) {
        WebSettings settings = getSettings();
        int fontSize = (int) (DEFAULT_FONT_SIZE * scale);
        settings.setDefaultFontSize(fontSize);
    }

    public void setDefaultFontSize(int textSize) {
        WebSettings settings = getSettings();
        settings.setDefaultFontSize(textSize);
    }

    /**
     * Produces a call such as javascript:setCssById("title","color","#fff").
     */
    public void setCssById(String id, String name, Object value) {
        invokeJsFunction("setCssById", id, name, value);
    }

    public void setTextSize(String size) {
        invokeJsFunction("setTextSize", size);
    }

    public void setTextColor(int color) {
        // Drops the alpha byte so only RGB is sent. For example, 0xFF336699 becomes "#336699".
        color = color & 0xFFFFFF;
        String colorHex = String.format("#%06X", color);
        invokeJsFunction("setTextColor", colorHex);
    }

    public void setFontFace(String fontFace) {
        invokeJsFunction("setFontFace", fontFace);
    }

    public void setImage(String imgId) {
        // Null or empty ids never reach the page.
        if (StringUtils.isNotEmpty(imgId)) {
            invokeJsFunction("setImage", imgId);
        }
    }

    /**
     * Records (scrollY - top) / contentHeight. With top 0, scrollY 500 and content height 2000,
     * the result is 0.25. Float division by a zero content height gives NaN or infinity instead of
     * throwing.
     */
    public float savePosition() {
        LogUtils.v(TAG, "savePosition()");
        float top = getTop();
        float contentHeight = getContentHeight();
        float y = getScrollY();
        mSavedPosition = (y - top) / contentHeight;
        return mSavedPosition;
    }

    public float getRawContentHeight() {
        // Scales the unscaled content height to screen pixels: 2000 at scale 1.5 gives 3000.
        return getContentHeight() * getScale();
    }

    public float getRawHeight() {
        // Visible height inside the vertical padding.
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Scrolls to top + (contentHeight - top) * fraction, rounded. With top 0, content height 2000
     * and a saved 0.25, it scrolls to y 500.
     */
    public float restorePosition() {
        LogUtils.v(TAG, "restorePosition()");
        if (mSavedPosition > 0) {
            float top = getTop();
            float contentHeight = getContentHeight();
            float relativeHeight = contentHeight - top;
            float offset = relativeHeight * mSavedPosition;
            int y = Math.round(top + offset);
            scrollTo(0, y);
        }
        return mSavedPosition;
    }

    /**
     * Builds a javascript: URL and loads it. With no arguments it returns without calling
     * anything.
     */
    public void invokeJsFunction(String functionName, Object... args) {
        if (args == null || args.length == 0) {
            return;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("javascript:").append(functionName);
        sb.append("(");
        final int length = args.length;
        for (int i = 0; i < length; i++) {
            final Object arg = args[i];
            // Integer, Float and Double values are written bare. A String is wrapped in double
            // quotes as is. Anything else, including null, Long and Boolean, is quoted through
            // String.valueOf, so null arrives as the string "null".
            if (arg instanceof Integer
                    || arg instanceof Float
                    || arg instanceof Double) {
                sb.append(arg);
            } else if (arg instanceof String) {
                sb.append("\"").append(arg).append("\"");
            } else {
                sb.append("\"").append(String.valueOf(arg)).append("\"");
            }
            if (i < length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        String js = sb.toString();
        loadUrl(js);
    }

    /**
     * The bridge hands these empty strings to the page.
     */
    String getTextSize() {
        return "";
    }

    String getTextColor() {
        return "";
    }

    /**
     * Read by the bridge's getContent; null before setData.
     */
    String getContentHtml() {
        return mHtmlContent;
    }

    String getFontFace() {
        return "";
    }

    /**
     * App-wide bar heights read from MainApp.
     */
    int getStatusBarHeight() {
        return MainApp.get().getStatusBarHeightDp();
    }

    int getActionBarHeight() {
        return MainApp.get().getActionBarHeightDp();
    }

    int getSystemBarHeight() {
        return MainApp.get().getSystemBarHeightDp();
    }

    /**
     * Always reports images as shown to the page.
     */
    boolean isShowImage() {
        return true;
    }

}
