/*
 * Displays one Post as HTML in a WebPageView and reports reading statistics. onCreate reads the
 * post, source and delay flag from the arguments, and onActivityCreated shows a progress view and
 * loads the page either at once or in onAnimationEnd. buildContent turns image elements into
 * placeholders that carry their real and cached URLs. onWebReady then starts image loads, and each
 * result reaches the page by element tag, either by callback or by ImageLoadedEvent through
 * mImageUrlMap. Scroll changes detect the end of the article and hide or show the action bar, and
 * onDestroy tears down in a fixed order before the final reading-time event.
 */
package com.talderex.daily.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;
import com.talderex.daily.api.model.ImageBox;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.common.event.ImageLoadedEvent;
import com.talderex.daily.controller.DataHolder;
import com.talderex.daily.image.ImageCallback;
import com.talderex.daily.image.ImageConfig;
import com.talderex.daily.image.ImageRequestInfo;
import com.talderex.daily.image.WebImageLoader;
import com.talderex.daily.service.ReadMarkService;
import com.talderex.daily.util.DoubanUtils;
import com.talderex.daily.util.ImageUtils;
import com.talderex.daily.util.StatUtils;
import com.talderex.daily.util.UIUtils;
import com.mcxiaoke.next.utils.ViewUtils;
import com.talderex.daily.view.ProgressView;
import com.talderex.daily.view.WebPageView;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.jerry.Jerry;

public class WebPageFragment extends BaseThemedFragment implements
        WebPageView.WebCallbacks, WebPageView.OnScrollChangedListener, Animation.AnimationListener {

    public static final String TAG = WebPageFragment.class.getSimpleName();
    public static final int MENU_ID_FONT_FACE_SANS = 4001;
    public static final int MENU_ID_FONT_FACE_SERIF = 4002;
    public static final int MENU_ID_FONT_FACE_FZLTH = 4003;
    public static final int MENU_ID_FONT_FACE_HYC = 4004;
    public static final int MENU_ID_TEST = 4005;

    /**
     * Milliseconds that postMessageDelay waits before delivering either fullscreen message.
     */
    public static final long DELAY_ENTER_FULLSCREEN = 200;
    /**
     * Pixels of content left below the viewport under which onScrollChanged treats the article as
     * read to the end.
     */
    private static final int MIN_DISTANCE = 40;

    private static final int MSG_ENTER_FULLSCREEN = 3001;
    public static final int MSG_EXIT_FULLSCREEN = 3002;

    private Post mPost;
    private WebImageLoader mWebImage;
    private String mFrom;
    /**
     * Start of the reading timer, set by showWebPage.
     */
    private long mStartTime;
    /**
     * Set once the bottom is reached; on destroy it chooses between the quit and the break event.
     */
    private boolean mReadComplete;
    private boolean mPush;
    /**
     * When true, onActivityCreated does not load the page; only onAnimationEnd does.
     */
    private boolean mShowContentDelay;
    /**
     * Tracks whether the action bar is hidden; both enter/exitFullScreen and the system UI
     * listener write it, so the two stay in step.
     */
    private boolean mFullScreen;
    private int mFontSize;
    /**
     * Maps image URL to element id, filled before each load request so that an ImageLoadedEvent
     * carrying only a URL can find its element; if two images share a URL, only the last id is
     * kept.
     */
    private Map<String, String> mImageUrlMap = new HashMap<String, String>();

    /**
     * Assigned by the view injector during onCreateView; destroyWebView later sets mWebView back
     * to null.
     */
    @InjectView(android.R.id.empty)
    ProgressView mProgressView;
    @InjectView(R.id.root)
    ViewGroup mRoot;
    @InjectView(R.id.webview)
    WebPageView mWebView;

    /**
     * The arguments go into the fragment's Bundle so they survive recreation; the three keys must
     * match those read in onCreate.
     */
    public static WebPageFragment newInstance(Post post,
            String from, boolean showContentDelay) {
        Bundle args = new Bundle();
        args.putParcelable("com.talderex.daily.hd.extra.DATA", post);
        args.putString("com.talderex.daily.hd.extra.FROM", from);
        args.putBoolean("com.talderex.daily.hd.extra.BOOLEAN", showContentDelay);

        WebPageFragment fragment = new WebPageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Font items return true after changing the web view's font-family; any other id goes to the
     * superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case MENU_ID_FONT_FACE_SANS:
            mWebView.setFontFace("sans-serif");
            break;
        case MENU_ID_FONT_FACE_SERIF:
            mWebView.setFontFace("serif");
            break;
        case MENU_ID_FONT_FACE_FZLTH:
            mWebView.setFontFace("fzlth, sans-serif");
            break;
        case MENU_ID_FONT_FACE_HYC:
            mWebView.setFontFace("hyc1t, sans-serif");
            break;
        case MENU_ID_TEST:
            // Sets the CSS height of the element with id page_header_space to the action bar
            // height, using the dp number as the px value.
            mWebView.setCssById("page_header_space", "height",
                    ViewUtils.getActionBarHeightInDp(getApp()) + "px");
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Without arguments the fields below keep their defaults; mPush is true only for the exact
        // source string "push".
        Bundle args = getArguments();
        if (args != null) {
            mPost = args.getParcelable("com.talderex.daily.hd.extra.DATA");
            mFrom = args.getString("com.talderex.daily.hd.extra.FROM");
            mPush = "push".equals(mFrom);
            mShowContentDelay = args.getBoolean("com.talderex.daily.hd.extra.BOOLEAN");
        }
        mFontSize = getApp().getPreferenceController().getContentFontSize();
        DataHolder.getInstance().putReadMark(mPost.id);
        mWebImage = new WebImageLoader(getApp());
        // Lets onEventMainThread receive image events; onDestroy undoes this before anything else.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_web_page, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.v(TAG, "onActivityCreated()");
        // WebView初始化
        mWebView.setDefaultFontSize(mFontSize);
        // The progress view takes the web view as its content and shows the spinner until
        // onWebReady calls showContent.
        mProgressView.setContentView(mWebView);
        mProgressView.showProgress();
        if (!mShowContentDelay) {
            showWebPage();
        }
        StatUtils.onPostStartEvent(getApp(), mPost.id, mFrom);
        monitorSystemUIChange();
    }

    /**
     * Only on Jelly Bean and later, keeps mFullScreen and the action bar in line with the system
     * fullscreen flag.
     */
    private void monitorSystemUIChange() {
        if (AndroidUtils.hasJellyBean()) {
            getView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Any visibility value with the SYSTEM_UI_FLAG_FULLSCREEN bit set
                            // counts as fullscreen and hides the bar; clearing the bit shows it
                            // again.
                            mFullScreen = (visibility
                                    & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                            if (mFullScreen) {
                                getActionBar().hide();
                            } else {
                                getActionBar().show();
                            }
                        }
                    });
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The deferred path used when mShowContentDelay is set.
        showWebPage();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Callbacks and the scroll listener are attached before setData so that onWebReady, clicks and
     * scrolls reach this fragment; the reading timer and the stored read mark start only once
     * content is handed over, and nothing happens after the web view is destroyed.
     */
    private void showWebPage() {
        if (mWebView != null) {
            mWebView.setCallbacks(this);
            mWebView.setOnScrollChangedListener(this);
            mWebView.setData(mPost, buildContent(mPost));
            mStartTime = System.currentTimeMillis();
            saveReadMark();
        }
    }

    private void saveReadMark() {
        // 当前页面数据不为空时
        // 标记为已读
        if (mPost != null) {
            ReadMarkService.save(getApp(), mPost.id);
        }
    }

    /**
     * 将文章内容转换成WebView专用HTML文本
     */
    private String buildContent(Post post) {

        List<ImageBox> images = post.photos;
        LogUtils.v(TAG, "buildContent()");
        String htmlContent;

        // Posts with empty content produce an empty page without parsing.
        if (StringUtils.isEmpty(post.content)) {
            htmlContent = "";
        } else {

            String defaultImageUri = getAppTheme().getWebImageDefault();
            String contentHtml = post.content;

            Jerry doc = Jerry.jerry(contentHtml);
            if (images != null && images.size() > 0) {
                for (ImageBox image : images) {
                    // Each photo is matched to the element whose id equals its tag: src gets the
                    // theme placeholder, data attributes hold the real URL, the placeholder again
                    // and the local cache path, and a click calls the page function
                    // onImageClicked.
                    Jerry img = doc.$("#" + image.tag);
                    if (img != null) {
                        String url = image.medium.url;
                        String cacheUrl = ImageConfig.getFilePath(getApp(), url);
                        img.attr("src", defaultImageUri);
                        img.attr("data-src", url);
                        img.attr("data-none", defaultImageUri);
                        img.attr("data-cache", cacheUrl);
                        img.attr("onclick", "onImageClicked(this)");
                    }
                }
            }

            if (mPost.author != null) {
                Jerry authorAvatar = doc.$("#author_avatar");
                if (authorAvatar != null) {
                    String defaultAuthorAvatarUri = getAppTheme()
                            .getAuthorAvatarUrl();
                    String url = mPost.author.avatar;
                    String avatarCacheUrl;
                    // With no avatar URL, both data-src and data-cache fall back to the theme
                    // default, so the element still gets all four attributes.
                    if (TextUtils.isEmpty(url)) {
                        avatarCacheUrl = defaultAuthorAvatarUri;
                    } else {
                        avatarCacheUrl = ImageConfig.getFilePath(getApp(), url);
                    }
                    authorAvatar.attr("src", defaultAuthorAvatarUri);
                    authorAvatar.attr("data-src", TextUtils.isEmpty(url) ? defaultAuthorAvatarUri
                            : url);
                    authorAvatar.attr("data-none", defaultAuthorAvatarUri);
                    authorAvatar.attr("data-cache", avatarCacheUrl);
                }
            }

            // Serializes the edited document back into the HTML string passed to the web view.
            htmlContent = doc.htmlAll(false);
        }

        return htmlContent;
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        // Order matters: event delivery stops first, then the loader and web view are released,
        // tasks tied to this fragment are cancelled and queued fullscreen messages dropped, and
        // only then is the reading-time event sent.
        EventBus.getDefault().unregister(this);
        mWebImage.destroy();
        destroyWebView();
        getApp().getTaskController().cancelAll(this);
        clearHandler();
        onPostEvent();
        super.onDestroy();
    }

    /**
     * Detaches the web view from its parent before destroying it; the null field then makes later
     * showWebPage and setImage calls do nothing.
     */
    private void destroyWebView() {
        mRoot.removeView(mWebView);
        mWebView.destroy();
        mWebView = null;
    }

    private void onPostEvent() {
        // no reading time when the page was never shown
        long timeCost = mStartTime == 0 ? 0 : System.currentTimeMillis() - mStartTime;
        // Reaching the bottom at any point reports a quit event; otherwise the visit counts as a
        // break. Example: shown at 10000 ms and destroyed at 70000 ms gives a cost of 60000 ms.
        if (mReadComplete) {
            StatUtils.onPostQuitEvent(getApp(), mPost.id, mFrom, timeCost);
        } else {
            StatUtils.onPostBreakEvent(getApp(), mPost.id, mFrom, timeCost);
        }
    }

    /**
     * Opens the image viewer for the clicked element id and always reports the click as handled.
     */
    @Override
    public boolean onImageClicked(String imgId) {
        showImageNav(imgId);
        return true;
    }

    @Override
    public boolean onUrlClicked(String url) {
        // Passes every link to the app's link opener and reports it handled.
        DoubanUtils.smartOpen(getActivity(), url);
        return true;
    }

    /**
     * Image loading starts only here, once the page reports ready, after the spinner has been
     * replaced by the content and the menu refreshed.
     */
    @Override
    public void onWebReady() {
        mProgressView.showContent();
        invalidateOptionsMenu();
        loadAuthorAvatar();
        loadImages();
    }

    /**
     * Measures the view with UNSPECIFIED specs to its natural size, lays it out at the origin and
     * draws it into an ARGB_8888 bitmap, then writes that bitmap as JPEG at quality 85 to a new
     * picture file; I/O errors are printed, not rethrown.
     */
    private static void captureView(View view) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED);

        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // 绘制
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bm);
        view.draw(canvas);
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(false);
        if (bm != null) {
            File file = ImageUtils.createPictureFile();
            try {
                FileOutputStream fos = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
                fos.close();
                bm.recycle();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the same JPEG output, but drawn from the whole-page Picture of mWebView; a null or
     * zero-sized picture writes no file.
     */
    private void captureWebView() {
        WebView view = mWebView;
        Picture picture = view.capturePicture();

        if (null == picture || picture.getHeight() <= 0
                || picture.getWidth() <= 0) {
            return;
        } else {
            Bitmap bm = Bitmap.createBitmap(picture.getWidth(),
                    picture.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bm);
            picture.draw(canvas);
            if (bm != null) {
                File file = ImageUtils.createPictureFile();
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.flush();
                    fos.close();
                    bm.recycle();
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the main thread; it ignores events after the fragment is detached and events for
     * URLs this page never requested, since those find no tag.
     */
    public void onEventMainThread(ImageLoadedEvent event) {
        if (!isAdded()) {
            return;
        }
        String url = event.getUrl();
        String tag = mImageUrlMap.get(url);
        if (StringUtils.isNotEmpty(tag)) {
            setImage(tag);
        }
    }

    /**
     * 加载文章内容图片,注意不针对文章头图
     */
    private void loadImages() {

        if (mPost == null || mPost.photos == null || mPost.photos.isEmpty()) {
            LogUtils.v(TAG, "loadImages() no images, ignore.");
            return;
        }

        LogUtils.v(TAG, "loadImages()");

        List<ImageBox> images = mPost.photos;
        // One callback serves every photo; it applies only successful results with a non-empty
        // local path, by their tag.
        ImageCallback callback = new ImageCallback() {

            @Override
            public void onImageResult(ImageRequestInfo requestInfo) {
                if (requestInfo.success
                        && StringUtils.isNotEmpty(requestInfo.path)) {
                    setImage(requestInfo.tag);
                }
            }
        };

        for (ImageBox image : images) {
            final String tag = image.tag;
            final String url = image.medium.url;
            mImageUrlMap.put(url, tag);
            ImageRequestInfo requestInfo = new ImageRequestInfo(tag, url,
                    callback);
            mWebImage.loadImage(requestInfo, this);
        }
    }

    /**
     * Skipped when there is no author or no avatar URL; uses the fixed tag author_avatar, the same
     * id that buildContent prepared in the HTML.
     */
    public void loadAuthorAvatar() {
        if (mPost.author != null
                && StringUtils.isNotEmpty(mPost.author.avatar)) {
            final String tag = "author_avatar";
            final String url = mPost.author.avatar;
            ImageCallback callback = new ImageCallback() {

                @Override
                public void onImageResult(ImageRequestInfo requestInfo) {
                    if (requestInfo.success
                            && StringUtils.isNotEmpty(requestInfo.path)) {
                        setImage(requestInfo.tag);
                    }
                }
            };
            mImageUrlMap.put(url, tag);
            ImageRequestInfo requestInfo = new ImageRequestInfo(tag, url,
                    callback);
            mWebImage.loadImage(requestInfo, this);
        }
    }

    private void setImage(String tag) {
        if (mWebView != null) {
            mWebView.setImage(tag);
        }
    }

    /**
     * Hands the photo list to the viewer through the cache controller under a key made from TAG
     * and the current time, together with the clicked index, which is -1 when no photo has that
     * tag.
     */
    private void showImageNav(String tag) {
        if (!isAdded()) {
            return;
        }
        List<ImageBox> images = mPost.photos;
        if (images == null || images.isEmpty()) {
            return;
        }
        LogUtils.w(TAG, "showImageNav() images:" + images);
        String cacheKey = TAG + System.currentTimeMillis();
        getApp().getCacheController().put(cacheKey, images);
        int index = findImagePosition(images, tag);
        UIUtils.showImageNav(getActivity(), cacheKey, index);
    }

    /**
     * Linear search for the first photo whose tag equals the argument, null-safe on both sides;
     * for example, tags a, b, c searched for b give 1.
     */
    private int findImagePosition(final List<ImageBox> images, final String tag) {
        int size = images.size();
        for (int i = 0; i < size; i++) {
            ImageBox item = images.get(i);
            if (StringUtils.nullSafeEquals(tag, item.tag)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    /**
     * mReadComplete is set on every visit to the bottom, but mReadEndEventDone lets the end
     * statistic be sent only once per fragment.
     */
    private void onReachBottom(WebPageView view) {
        LogUtils.v(TAG, "onReachBottom()");
        mReadComplete = true;
        if (!mReadEndEventDone) {
            mReadEndEventDone = true;
            StatUtils.onPostEndEvent(getApp(), mPost.id, mFrom);
        }
    }

    @Override
    public void onScrollChanged(WebPageView view, int l, int t, int oldl,
            int oldt) {

        // The remaining distance is the content height minus the bottom edge of the viewport; for
        // example 2000 − (1000 + 970) = 30, which is under 40, so this counts as the bottom.
        if (view.getRawContentHeight() - (view.getScrollY() + view.getRawHeight()) < MIN_DISTANCE) {
            onReachBottom(view);
        }

        // Scrolling down hides the action bar at once; any other change shows it, including a
        // purely horizontal one where t equals oldt.
        if (t > oldt) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }
    }

    private boolean mReadEndEventDone = false;

    /**
     * Runs enterFullScreen or exitFullScreen for the two fullscreen codes and ignores all other
     * messages.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_ENTER_FULLSCREEN:
                enterFullScreen();
                break;
            case MSG_EXIT_FULLSCREEN:
                exitFullScreen();
                break;
            default:
                break;
            }
        }

    };

    private void clearHandler() {
        // A null token removes every pending callback and message, so no fullscreen change runs
        // after destroy.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Cancels any pending message for the opposite direction and schedules this one after
     * DELAY_ENTER_FULLSCREEN, so the last direction requested wins; repeats of the same code are
     * not merged.
     */
    private void postMessageDelay(int msgWhat) {
        switch (msgWhat) {
        case MSG_ENTER_FULLSCREEN:
            mHandler.removeMessages(MSG_EXIT_FULLSCREEN);
            mHandler.sendEmptyMessageDelayed(msgWhat, DELAY_ENTER_FULLSCREEN);
            break;
        case MSG_EXIT_FULLSCREEN:
            mHandler.removeMessages(MSG_ENTER_FULLSCREEN);
            mHandler.sendEmptyMessageDelayed(msgWhat, DELAY_ENTER_FULLSCREEN);
            break;
        default:
            break;
        }

    }

    private void enterFullScreen() {
        // Acts only on a change of state, so repeated scroll events don't hide the bar again.
        if (!mFullScreen) {
            LogUtils.v(TAG, "enter fullscreen");
            hideActionBar();
            mFullScreen = true;
        }
    }

    private void exitFullScreen() {
        if (mFullScreen) {
            LogUtils.v(TAG, "exit fullscreen");
            showActionBar();
            mFullScreen = false;
        }
    }

    private void hideActionBar() {
        LogUtils.v(TAG, "hideActionBar()");
        getActionBar().hide();

    }

    private void showActionBar() {
        LogUtils.v(TAG, "showActionBar");
        getActionBar().show();
    }

}
