/*
 * Shows one post in a WebPageFragment and handles its action-bar actions: comments, like or
 * unlike, and share. onCreate finds the post from a VIEW intent's URI, a push message or a Post
 * extra, and finishes if it finds neither a post nor an id. Otherwise it shows the post at once,
 * then fetches lite metadata, or it fetches the full post first; both routes set mPost through
 * onPostReady. Like and unlike change the post's liked flag and icon before the request, block
 * overlapping requests with mLikeExecuting, and restore the flag on failure. Changes travel as
 * PostChangedEvent through the default EventBus, and onEventMainThread merges them into the
 * current post and redraws the badge and like icon.
 */
package com.talderex.daily.app;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.api.ApiError;
import com.talderex.daily.R;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.PushMessage;
import com.talderex.daily.common.event.PostChangedEvent;
import com.talderex.daily.controller.CacheController;
import com.talderex.daily.controller.DataHolder;
import com.talderex.daily.controller.StateMachine;
import com.talderex.daily.fragment.WebPageFragment;
import com.talderex.daily.service.PostStateService;
import com.talderex.daily.theme.ThemeValues;
import com.talderex.daily.util.ErrorHandler;
import com.talderex.daily.util.PostUtils;
import com.talderex.daily.util.ShareHelper;
import com.talderex.daily.util.SmartBarUtils;
import com.talderex.daily.util.StatUtils;
import com.talderex.daily.util.UIUtils;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.mcxiaoke.next.task.TaskCallback;
import com.mcxiaoke.next.ui.widget.AdvancedShareActionProvider;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.NetworkUtils;
import com.mcxiaoke.next.utils.StringUtils;
import com.mcxiaoke.next.utils.ViewUtils;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

import de.greenrobot.event.EventBus;

public class PageNavActivity extends BaseThemedActivity implements
        IWeiboHandler.Response {

    public static final String TAG = PageNavActivity.class.getSimpleName();

    @InjectView(R.id.container)
    ViewGroup mContainer;

    private ShareHelper mShareHelper;

    /**
     * These menu items and badge views exist only after onCreateOptionsMenu has inflated the menu
     * for a non-null post; until then they are null, and the update methods check for that and
     * skip them.
     */
    private MenuItem mShareItem;
    private MenuItem mLikeItem;
    private MenuItem mCommentItem;

    private TextView mBadgeTextView;
    private View mBadgeView;

    /**
     * Defaults to list_current, and the value push selects the push path in onCreate. It is also
     * passed to WebPageFragment and to the like and unlike stats.
     */
    private String mFrom; // used for stat
    /**
     * Set only in onPostReady, so it is null until a post is known.
     */
    private Post mPost; // current activePost

    /**
     * True from the start of a like or unlike request until its callback runs, success or failure;
     * a second tap in between only shows a wait toast.
     */
    private boolean mLikeExecuting;
    private boolean mPush;

    private AdvancedShareActionProvider mActionProvider;
    private WebPageFragment mFragment;


    public static final int PAGE_SWITCH_MILLIS = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes ahead of any
        // layout work below.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (SmartBarUtils.hasSmartBar()) {
            getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        // Stays -1 unless a numeric id is parsed or a push message supplies one; values below 1
        // count as no id.
        int postId = -1;
        Post post = null;
        // These intents carry the post id as the last URI path segment, so a URI ending in /123
        // gives postId 123 and a non-numeric segment leaves -1. They never read the FROM extra, so
        // mFrom falls back to the default.
        if (Intent.ACTION_VIEW.equals(action) || "com.talderex.daily".equals(action)) {
            Uri uri = intent.getData();
            String uriLastPart = uri.getLastPathSegment();
            try {
                postId = Integer.parseInt(uriLastPart);
            } catch (final NumberFormatException ignored) {
            }
        } else {
            mFrom = intent.getStringExtra("com.talderex.daily.hd.extra.FROM");
        }
        if (StringUtils.isEmpty(mFrom)) {
            mFrom = "list_current";
        }
        mPush = "push".equals(mFrom);
        // A push message supplies the id and the title. The post comes from the cache controller's
        // deletePost by id and may be null, in which case it is fetched over the network below.
        if (mPush) {
            PushMessage pm = intent.getParcelableExtra("com.talderex.daily.hd.extra.DATA");
            if (pm != null) {
                StatUtils.onPushPostClickedEvent(this, pm.id);
                postId = pm.id;
                CacheController cc = getApp().getCacheController();
                post = cc.deletePost(postId);
                setActionBarTitle(pm.text);
            }
        } else {
            post = intent.getParcelableExtra("com.talderex.daily.hd.extra.DATA");
        }

        // With no post and no usable id, for example a non-numeric URI and no Post extra, there is
        // nothing to show, so the activity closes before any layout is set.
        if (post == null && postId < 1) {
            finish();
            return;
        }

        setContentView(R.layout.act_page_nav);
        hideProgressIndicator();
        // Injection must follow setContentView so that R.id.container exists, because the
        // required-view lookup fails otherwise.
        ButterKnife.inject(this);

        if (SmartBarUtils.hasSmartBar()) {
            int resId = getApp().getAppTheme().isDarkMode() ? R.drawable.ic_action_back_dark : R.drawable.ic_action_back_light;
            Drawable d = getResources().getDrawable(resId);
            SmartBarUtils.setSmartBarBackIcon(getActionBar(), d);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mShareHelper = new ShareHelper(this);

        // A post already in hand is shown at once; otherwise it is loaded by id and shown from the
        // task callback.
        if (post != null) {
            onPostReady(post, false);
        } else {
            doGetPost(postId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The share SDK returns its result in a new intent, and passing this as the handler routes
        // that result to onResponse.
        mShareHelper.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Code 0 counts as a successful share and is the only case that also records a stat; 1
        // counts as cancelled, and any other code as unknown.
        switch (baseResp.errCode) {
            case 0:
                StatUtils.onEvent(getApp(), "share_to_weibo_ok");
                AndroidUtils.showToast(getApp(), R.string.msg_share_result_ok);
                break;
            case 1:
                AndroidUtils.showToast(getApp(), R.string.msg_share_result_cancel);
                break;
            default:
                AndroidUtils.showToast(getApp(), R.string.msg_share_result_unknown);
                break;
        }
    }

    private void updateShareActionProvider(Post post) {

        // Skipped until both a post and the action provider from onCreateOptionsMenu exist.
        if (post != null && mActionProvider != null) {
            mActionProvider.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The clicked item's title names the target app for the stat, and returning
                    // false leaves the click unconsumed so the provider goes on with the share.
                    String appName = item.getTitle().toString();
                    onPostShareEvent(appName);
                    return false;
                }
            });
            mShareHelper.updateShareIntent(mActionProvider, post);
        } else {
            LogUtils.v(TAG, "updateShareActionProvider() null, ignore");
        }
    }

    private void onPostShareEvent(String appName) {
        Post post = getCurrentPost();
        if (post != null) {
            StatUtils.onPostShareEvent(getApp(), post.id, appName);
        }
    }

    /**
     * Runs on the main thread for each PostChangedEvent while this activity is registered on the
     * default EventBus. A flag value of 0 is ignored. Otherwise the event's post is merged into
     * the current post by updatePostFields, the badge and like icon are redrawn, and the state
     * goes to DataHolder only when updatePostFields returns true.
     */
    public void onEventMainThread(PostChangedEvent event) {
        int flags = event.getFlags();
        if (flags != 0) {
            Post post = getCurrentPost();
            boolean needPut = PostUtils.updatePostFields(event.getPost(), post);
            updateBadgeCount(post);
            updateActionBarIcons(post);
            if (needPut) {
                DataHolder.getInstance().putPostState(post);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the tasks filed under this activity; every task call in this class passes this
        // as that argument.
        getApp().getTaskController().cancelAll(this);

        Post post = getCurrentPost();
        if (mLikeExecuting && post != null) {
        }
        PostStateService.update(getApp());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Post post = getCurrentPost();
        // Items are inflated only when a current post exists; otherwise the menu stays empty and
        // the item and badge fields stay null.
        if (post != null) {
            MenuInflater mif = getMenuInflater();
            mif.inflate(R.menu.page_nav, menu);
            // initComment
            mCommentItem = menu.findItem(R.id.menu_comment);
            mBadgeView = mCommentItem.getActionView();
            mBadgeTextView = ViewUtils.findById(mBadgeView, R.id.menu_comment_text);
            // The comment item uses a custom action view, which takes the taps itself, so they are
            // forwarded to onOptionsItemSelected as if the item had been chosen.
            mBadgeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PageNavActivity.this.onOptionsItemSelected(mCommentItem);
                }
            });

            // initLike
            mLikeItem = menu.findItem(R.id.menu_like);

            // initShare
            mShareItem = menu.findItem(R.id.menu_share);
            mActionProvider = (AdvancedShareActionProvider) mShareItem.getActionProvider();

            // Now that the items exist, the like icon, share intent and badge are drawn from the
            // post.
            updateActionBarIcons(post);
            updateShareActionProvider(post);
            updateBadgeCount(post);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.menu_comment:
                UIUtils.showComments(PageNavActivity.this, getCurrentPost());
                return super.onOptionsItemSelected(item);
            case R.id.menu_like:
                // Like is handled entirely here, so returning true stops further dispatch.
                doLikeCurrentPost();
                return true;
            // Share falls through to default handling, and the action provider attached in
            // onCreateOptionsMenu does the sharing.
            case R.id.menu_share:
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void onPageChanged() {
    }

    /**
     * Caps the badge text: 7 gives "7" and 100 gives "99+".
     */
    private static String getBadgeCountStr(int commentsCount) {
        return commentsCount > 99 ? "99+" : String.valueOf(commentsCount);
    }

    private void updateBadgeCount(Post post) {
        if (mBadgeTextView == null) {
            return;
        }
        // Counts below 1 hide the badge. One-character text such as 7 gets the round background,
        // while longer text such as 42 or 99+ gets the oval one.
        if (post.commentsCount < 1) {
            mBadgeTextView.setVisibility(View.GONE);
        } else {
            mBadgeTextView.setVisibility(View.VISIBLE);
            String text = getBadgeCountStr(post.commentsCount);
            if (text.length() == 1) {
                mBadgeTextView.setBackgroundResource(getThemeValues().badgeNumberBackgroundRound);
            } else {
                mBadgeTextView.setBackgroundResource(getThemeValues().badgeNumberBackgroundOval);
            }
            mBadgeTextView.setText(text);
        }
    }

    /**
     * Picks the filled or empty favourite icon from the theme by the post's liked flag, and does
     * nothing before the menu exists.
     */
    private void updateActionBarIcons(Post post) {
        ThemeValues themeValues = getThemeValues();
        if (mLikeItem != null) {
            mLikeItem.setIcon(post.isLiked() ? themeValues.abIconFavOnResId
                    : themeValues.abIconFavOffResId);
        }
    }

    /**
     * Sets one text for the pull, release and refreshing labels of the header loading layout only.
     * Because hasPrev returns false, prevPost is never read and the title is the no-previous-page
     * string.
     */
    private void updatePtrHeader(PullToRefreshBase<?> ptr) {
        Post prevPost;
        String title;
        String subtitle;
        boolean hasPrev = hasPrev();
        prevPost = getPrevPost();
        if (hasPrev) {
            title = getString(R.string.page_nav_prev_page_title_format, prevPost.title);
        } else {
            title = getString(R.string.page_nav_no_prev_page_title);
        }
        if (hasPrev) {
            subtitle = getString(R.string.page_nav_prev_page_subtitle_format, prevPost.createdAt);
        }
        ILoadingLayout ptrLabel = ptr.getLoadingLayoutProxy(true, false);
        ptrLabel.setPullLabel(title);
        ptrLabel.setReleaseLabel(title);
        ptrLabel.setRefreshingLabel(title);
    }

    /**
     * Mirror of updatePtrHeader for the footer loading layout: hasNext returns false, so the title
     * is the no-next-page string.
     */
    private void updatePtrFooter(PullToRefreshBase<?> ptr) {
        Post nextPost;
        String title;
        String subtitle;
        boolean hasNext = hasNext();
        nextPost = getNextPost();
        if (hasNext) {
            title = getString(R.string.page_nav_next_page_title_format, nextPost.title);
        } else {
            title = getString(R.string.page_nav_no_next_page_title);
        }
        if (hasNext) {
            subtitle = getString(R.string.page_nav_next_page_subtitle_format, nextPost.createdAt);
        }
        ILoadingLayout ptrLabel = ptr.getLoadingLayoutProxy(false, true);
        ptrLabel.setPullLabel(title);
        ptrLabel.setReleaseLabel(title);
        ptrLabel.setRefreshingLabel(title);
    }

    private boolean hasPrev() {
        return false;
    }

    private boolean isFirstPage() {
        return !hasPrev();
    }

    private Post getPrevPost() {
        return null;
    }

    private Post getNextPost() {
        return null;
    }

    private boolean hasNext() {
        return false;
    }

    private boolean isLastPage() {
        return !hasNext();
    }


    /**
     * Builds a fresh WebPageFragment for mPost and mFrom and swaps it into the container.
     * commitAllowingStateLoss lets the swap go through even after state was saved, which can
     * happen when doGetPost's callback arrives late; plain commit would throw there.
     */
    private void showInitPage() {
        mFragment = WebPageFragment.newInstance(getCurrentPost(), mFrom, false);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, mFragment);
        ft.commitAllowingStateLoss();

        onPageChanged();
    }

    /**
     * A post from the intent or the cache also gets a lite metadata fetch, whose result
     * updatePostMeta broadcasts; a post just fetched in full skips that fetch.
     */
    private void onPostReady(Post post, boolean fromNetwork) {
        mPost = post;
        showInitPage();
        if (!fromNetwork) {
            doGetPostMeta(mPost.id);
        }
    }

    /**
     * The progress indicator stays up while the full post loads, and both callbacks hide it.
     * Success passes the post to onPostReady with fromNetwork true, and any failure goes to
     * ErrorHandler.
     */
    private void doGetPost(int postId) {
        TaskCallback<Post> callback = new SimpleTaskCallback<Post>() {
            @Override
            public void onTaskSuccess(Post post, Bundle extras) {
                hideProgressIndicator();
                onPostReady(post, true);
            }

            @Override
            public void onTaskFailure(Throwable t, Bundle extras) {
                hideProgressIndicator();
                if (t instanceof ApiError && ((ApiError) t).status == 404) {
                }
                ErrorHandler.handleException(getApp(), t);
            }
        };
        getApp().getTaskController().doGetPostFull(postId, callback, this);
        showProgressIndicator();
    }


    private Post getCurrentPost() {
        return mPost;
    }


    /**
     * Click like button
     */
    private void doLikeCurrentPost() {
        // Refuses while a request is running or when there is no network; otherwise the current
        // liked flag picks the opposite action.
        if (mLikeExecuting) {
            AndroidUtils.showToast(this, R.string.msg_wait_operation_complete);
            return;
        }
        if (NetworkUtils.isNotConnected(this)) {
            LogUtils.v(TAG, "doLikeCurrentPost() notConnected.");
            AndroidUtils.showToast(this, R.string.error_no_network);
            return;
        }
        Post post = getCurrentPost();
        if (post != null) {
            mLikeExecuting = true;
            if (post.isLiked()) {
                doUnlikePost(post);
            } else {
                doLikePost(post);
            }
        }
    }

    /**
     * Optimistic like: the flag and icon change before the request is sent. An already-liked error
     * counts as success; any other failure restores the flag and, if the post is still the current
     * one, redraws the icon and reports the error. Returns what the task controller returns, which
     * callers here ignore.
     */
    private String doLikePost(final Post post) {
        StatUtils.onPostLikeEvent(this, post.id, mFrom);
        TaskCallback<String> callback = new SimpleTaskCallback<String>() {

            @Override
            public void onTaskSuccess(String response, Bundle args) {
                onLikeSuccess(post);
                mLikeExecuting = false;
            }

            @Override
            public void onTaskFailure(Throwable t, Bundle args) {
                mLikeExecuting = false;
                if (t instanceof ApiError) {
                    ApiError error = (ApiError) t;
                    if (error.code == ErrorHandler.ErrorCode.POST_ALREADY_LIKED) {
                        onLikeSuccess(post);
                        return;
                    }
                }
                post.setLiked(false);
                Post currentPost = getCurrentPost();
                if (currentPost != null && post.id == currentPost.id) {
                    updateActionBarIcons(post);
                    ErrorHandler.handleException(getApp(), t);
                }
            }

        };
        // Set before the request so the icon responds at once; the failure callback sets it back.
        post.setLiked(true);
        updateActionBarIcons(post);
        return getApp().getTaskController().doLikePost(post.id, callback, this);
    }

    /**
     * Stores the liked state in DataHolder and marks like data as changed in StateMachine. It
     * updates the icon and shows a toast only when the post is still current, then broadcasts a
     * FLAG_LIKE event.
     */
    private void onLikeSuccess(final Post post) {
        post.setLiked(true);
        DataHolder.getInstance().putPostState(post);
        StateMachine.getInstance().setLikeDataChanged(true);
        Post currentPost = getCurrentPost();
        if (currentPost != null && post.id == currentPost.id) {
            updateActionBarIcons(post);
            AndroidUtils.showToast(getApp(), getString(R.string.msg_post_like_ok));
        }
        EventBus.getDefault().post(new PostChangedEvent(post, PostChangedEvent.FLAG_LIKE));
    }

    /**
     * Mirror of doLikePost: the flag is cleared first, a not-liked-yet error counts as success,
     * and other failures set the post back to liked.
     */
    private String doUnlikePost(final Post post) {
        StatUtils.onPostUnlikeEvent(this, post.id, mFrom);
        TaskCallback<String> callback = new SimpleTaskCallback<String>() {

            @Override
            public void onTaskSuccess(String response, Bundle args) {
                mLikeExecuting = false;
                onUnlikeSuccess(post);
            }

            @Override
            public void onTaskFailure(Throwable t, Bundle args) {
                mLikeExecuting = false;
                if (t instanceof ApiError) {
                    ApiError error = (ApiError) t;
                    if (error.code == ErrorHandler.ErrorCode.POST_NOT_LIKED_YET) {
                        onUnlikeSuccess(post);
                        return;
                    }
                }
                post.setLiked(true);
                if (post.id == getCurrentPost().id) {
                    updateActionBarIcons(post);
                    ErrorHandler.handleException(getApp(), t);
                }
            }

        };
        post.setLiked(false);
        updateActionBarIcons(post);
        return getApp().getTaskController().doUnlikePost(post.id, callback, this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the exit animation of the finish triggered by the default back handling.
        overridePendingTransition(R.anim.fade_in, R.anim.activity_close_exit_right_out);
    }

    /**
     * Same steps as onLikeSuccess, but the flag is cleared, the toast is the unlike message, and
     * the event is FLAG_UNLIKE.
     */
    private void onUnlikeSuccess(final Post post) {
        post.setLiked(false);
        DataHolder.getInstance().putPostState(post);
        StateMachine.getInstance().setLikeDataChanged(true);
        if (post.id == getCurrentPost().id) {
            updateActionBarIcons(post);
            AndroidUtils.showToast(getApp(), getString(R.string.msg_post_unlike_ok));
        }
        EventBus.getDefault().post(new PostChangedEvent(post, PostChangedEvent.FLAG_UNLIKE));
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onHomeClick() {
        // Up is ignored once the activity is already finishing.
        if (!isFinishing()) {
            navigateUpToHome();
        }
    }

    /**
     * When StateMachine reports isHomeExists, finishing is enough. Otherwise the declared parent
     * is used: a rebuilt task stack when shouldUpRecreateTask says so, else UIUtils.navigateUpTo.
     * With no declared parent the activity just finishes.
     */
    protected void navigateUpToHome() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (StateMachine.getInstance().isHomeExists()) {
            finish();
        } else if (upIntent != null) {
            boolean shouldUpRecreateTask = NavUtils.shouldUpRecreateTask(this, upIntent);
            if (shouldUpRecreateTask) {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                UIUtils.navigateUpTo(this, upIntent);
            }
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            finish();
        }
    }

    /**
     * Fetches a lite copy of the post only to broadcast it; failures are not handled here.
     */
    private void doGetPostMeta(int id) {
        TaskCallback<Post> callback = new SimpleTaskCallback<Post>() {
            @Override
            public void onTaskSuccess(Post post, Bundle extras) {
                updatePostMeta(post);
            }
        };
        getApp().getTaskController().doGetPostLite(id, callback, this);
    }


    /**
     * The fetched post is not stored. It is posted as a FLAG_COUNT event, and subscribers such as
     * onEventMainThread merge it into mPost.
     */
    private void updatePostMeta(Post post) {
        Post currentPost = getCurrentPost();
        if (post != null && currentPost != null) {
            EventBus.getDefault().post(new PostChangedEvent(post, PostChangedEvent.FLAG_COUNT));
        }
    }


}
