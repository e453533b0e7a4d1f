/*
 * Shows one post's comments in a pull-to-refresh list, lets a signed-in user send comments and
 * delete their own, and keeps the post's comment count in step with the totals the server returns.
 * onCreate reads the post from the arguments, onViewCreated builds the list, footer, adapter and
 * input helper, and onActivityCreated starts the first load. refresh asks for comments newer than
 * the top row, and loadMore asks for those below the bottom row. Both go through the app's task
 * controller with this fragment as owner, which lets onDestroy cancel them. Every load ends in
 * handleComplete, which picks the content, empty or error state and decides whether more can be
 * loaded.
 */
package com.talderex.daily.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.talderex.daily.R;
import com.talderex.daily.adapter.CommentsAdapter;
import com.talderex.daily.api.model.Comment;
import com.talderex.daily.api.model.CommentList;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.common.event.PostChangedEvent;
import com.talderex.daily.controller.DataHolder;
import com.talderex.daily.model.OnItemActionListener;
import com.talderex.daily.support.EditHelper;
import com.talderex.daily.util.ErrorHandler;
import com.talderex.daily.util.MiscUtils;
import com.talderex.daily.util.StatUtils;
import com.talderex.daily.util.UIUtils;
import com.talderex.daily.view.ErrorView;
import com.talderex.daily.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.mcxiaoke.next.task.TaskCallback;
import com.mcxiaoke.next.ui.dialog.ProgressDialogFragment;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.NetworkUtils;
import com.mcxiaoke.next.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import jodd.util.StringUtil;

/**
 * IRefreshable is met by refresh and loadMore, which the pull listener and the last-item listener
 * also call.
 */
public class CommentsFragment extends BaseThemedFragment implements IRefreshable, AdapterView.OnItemClickListener {
    private static final boolean DEBUG = false;
    private static final String TAG = CommentsFragment.class.getSimpleName();

    /**
     * Request code for the login screen opened from the login footer; onActivityResult checks it
     * together with RESULT_OK.
     */
    public static final int REQ_COMMENT_AUTH = 7001;

    /**
     * Each flag is set when its request is sent and cleared only in onLoadMoreComplete or
     * onRefreshComplete, so triggers that arrive while a request is pending are ignored.
     */
    private boolean mLoadingMore;
    private boolean mRefreshing;

    private CommentsAdapter mAdapter;

    @InjectView(R.id.content)
    View mContentView;

    @InjectView(R.id.pulltorefresh)
    PullToRefreshListView mPullToRefresh;
    /**
     * Inner ListView of mPullToRefresh, taken in onViewCreated; mFooterView sits below its rows
     * and shows progress while loadMore waits.
     */
    private ListView mListView;
    private LoadingView mFooterView;

    @InjectView(R.id.empty)
    ErrorView mErrorView;

    @InjectView(R.id.root)
    View mRootView;

    private EditHelper mEditHelper;

    @InjectView(R.id.lt_comments_footer_input)
    View mInputView;

    @InjectView(R.id.lt_comments_footer_login)
    View mLoginView;

    /**
     * Post being shown; send, delete and loads change its commentsCount in place, and that count
     * drives the title and mEnableLoadMore.
     */
    private Post mPost;
    /**
     * Created in onCreate with an empty list of initial capacity 40, which is handed to the
     * adapter in onViewCreated.
     */
    private CommentList mCommentData;

    /**
     * Set in handleComplete when the post's count is larger than the number of rows held; the
     * last-item listener loads more only while it is true.
     */
    private boolean mEnableLoadMore;
    private ProgressDialogFragment mProgressDialog;

    /**
     * Stores the post under the key that onCreate reads back, so onCreate needs a fragment built
     * here to find its arguments.
     */
    public static CommentsFragment newInstance(Post post) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.talderex.daily.hd.extra.DATA", post);
        CommentsFragment fragment = new CommentsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @OnClick(R.id.lt_comments_footer_login)
    void onLoginClick(View v) {
        // Starting login with REQ_COMMENT_AUTH sends the result back to this fragment's
        // onActivityResult.
        UIUtils.showLoginForResult(this, REQ_COMMENT_AUTH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPost = getArguments().getParcelable("com.talderex.daily.hd.extra.DATA");
        mCommentData = new CommentList();
        mCommentData.comments = new ArrayList<Comment>(40);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fm_comments, container, false);
        // Fills the injected fields and the login click from the inflated layout, and every later
        // view step depends on this.
        ButterKnife.inject(this, content);
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The error view switches between its own states and the list, and every show helper below
        // works through it.
        mErrorView.setContentView(mPullToRefresh);
        // Only a pull from the top starts a refresh, while older comments arrive through the
        // last-item listener.
        mPullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefresh.setShowIndicator(false);
        mPullToRefresh.getLoadingLayoutProxy();
        mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                LogUtils.v(TAG, "onPullDownToRefresh()");
                // A pull during a pending refresh still resets the pull header, but it does not
                // start a second request.
                if (isRefreshing()) {
                    mPullToRefresh.onRefreshComplete();
                    return;
                }
                // fromUser is true here so refresh skips its own progress display, because the
                // pull header already shows it.
                refresh(true, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                LogUtils.v(TAG, "onPullUpToRefresh()");
            }
        });
        mPullToRefresh.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                LogUtils.v(TAG, "onLastItemVisible() mEnableLoadMore=" + mEnableLoadMore);
                // mEnableLoadMore stops requests once the count says every comment is held, and
                // the flag stops repeats while a request is pending.
                if (mEnableLoadMore && !isLoadingMore()) {
                    loadMore();
                }
            }
        });
        mPullToRefresh.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }

        });
        mListView = mPullToRefresh.getRefreshableView();
        mListView.setVisibility(View.VISIBLE);
        mFooterView = (LoadingView) LayoutInflater.from(getActivity()).inflate(R.layout.lt_loading,
                null);
        // Footer text starts blank and goes back to blank after every load-more.
        mFooterView.showText("");
        mListView.addFooterView(mFooterView);

        mAdapter = new CommentsAdapter(getActivity(), mCommentData.comments);
        mAdapter.setTextColorLink(getThemeValues().textColorLink);
        // Rows report actions by view id: the more button opens the popup, the avatar opens the
        // author's page, and other ids are ignored.
        mAdapter.setOnItemActionListener(new OnItemActionListener<View, Comment>() {
            @Override
            public void onItemAction(int id, int position, View source, Comment data) {
                switch (id) {
                    case R.id.menu_comment_more: {
                        showPopup(source, data);
                        break;
                    }
                    case R.id.menu_comment_avatar: {
                        showProfile(source, data);
                        break;
                    }
                }
            }
        });
        mListView.setHeaderDividersEnabled(true);
        mListView.setFooterDividersEnabled(false);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Sending from the input box posts the text, and the source argument is not used.
        EditHelper.Callback callback = new EditHelper.Callback() {
            @Override
            public void onButtonClick(String message, int source) {
                doPostComment(message);
            }
        };

        mEditHelper = new EditHelper(getActivity(), mRootView);
        mEditHelper.setCallback(callback);

        // Login state decides which of the input box and the login prompt is visible.
        checkLogin();
    }

    /**
     * A null comment or a null author is never treated as the user's own; otherwise the author id
     * is compared with the active account id.
     */
    private boolean isCommentByMe(final Comment comment) {
        if (comment == null || comment.author == null) {
            return false;
        }
        return StringUtils.nullSafeEquals(comment.author.id, getApp().getActiveIdStr());
    }

    private void showProfile(final View anchorView, final Comment comment) {
        if (comment == null || comment.author == null) {
            return;
        }
        UIUtils.openUrl(getApp(), comment.author.alt);
    }

    /**
     * Builds a new popup for each tap: delete is removed unless the comment is the user's own, and
     * report is always removed.
     */
    private void showPopup(final View anchorView, final Comment comment) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        popupMenu.inflate(R.menu.comment_popup);
        if (!isCommentByMe(comment)) {
            popupMenu.getMenu().removeItem(R.id.menu_delete);
        }
        popupMenu.getMenu().removeItem(R.id.menu_report);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_delete: {
                        doDeleteComment(comment);
                        break;
                    }
                    case R.id.menu_copy: {
                        MiscUtils.copyText(getApp(), comment.content);
                        break;
                    }
                    default:
                        break;
                }
                // Returns true for every item, so the click counts as handled even when no case
                // matched.
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
        popupMenu.show();
    }

    private void hideSoftKeyboard() {
        mEditHelper.hideSoftKeyboard();
    }

    private void checkLogin() {
        boolean isLogin = getApp().isLogin();
        // Exactly one of the two footers is shown: the login prompt when signed out and the input
        // box when signed in.
        mLoginView.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        mInputView.setVisibility(isLogin ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(mPost.title);
        showEmpty();
        // First load: reset is false, but with an empty adapter the top comment is null, so
        // sinceId is still 0. Because fromUser is false and the list is empty, the full-screen
        // progress replaces the empty state.
        refresh(false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to REQ_COMMENT_AUTH re-checks login; a cancel or any other code
        // leaves the footers unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == REQ_COMMENT_AUTH) {
                    onLoginResult();
                }
                break;
            case Activity.RESULT_CANCELED:
                break;
        }
    }

    private void onLoginResult() {
        checkLogin();
        // After sign-in the footers are switched and the rows are redrawn.
        notifyDataChanged();
    }

    private void notifyDataChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        // Cancels the tasks that were started with this fragment as their owner.
        getApp().getTaskController().cancelAll(this);
    }

    private ErrorView getErrorView() {
        return mErrorView;
    }

    private void showContent(boolean animation) {
        // Every show helper does nothing once the fragment is detached, since callbacks can arrive
        // after that.
        if (isAdded()) {
            getErrorView().showContent(animation);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    private void showEmpty() {
        if (isAdded()) {
            getErrorView().showEmpty();
        }
    }

    private void showText(CharSequence text) {
        if (isAdded()) {
            getErrorView().showText(text);
        }
    }

    private void showText(int resId) {
        if (isAdded()) {
            getErrorView().showText(resId);
        }
    }

    private void showButton(int textResId, int descResId, View.OnClickListener listener) {
        if (isAdded()) {
            getErrorView().showButton(getString(textResId), getString(descResId), listener);
        }
    }

    private void showProgress() {
        if (isAdded()) {
            getErrorView().showProgress();
        }
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    private void updateActionBarTitle() {
        if (mPost != null) {
            // Title shows the post's current commentsCount through a format string, so every count
            // change is followed by a call here.
            setActionBarTitle(getString(R.string.comments_footer_text_format, mPost.commentsCount));
        }
    }

    private void refreshComments(boolean reset) {
        refresh(reset, false);
    }

    private void goTop() {
        mListView.setSelection(0);
    }

    /**
     * Empty text and a missing post return silently, while no network shows a toast. Otherwise the
     * send is counted and queued, and the input box is disabled until a callback runs.
     */
    private void doPostComment(final String text) {
        if (StringUtil.isEmpty(text)) {
            return;
        }
        if (NetworkUtils.isNotConnected(getApp())) {
            AndroidUtils.showToast(getApp(), R.string.error_no_network);
            return;
        }
        final Post post = mPost;
        if (post == null) {
            return;
        }
        StatUtils.onCommentSendEvent(getApp(), post.id);
        TaskCallback<Comment> callback = new SimpleTaskCallback<Comment>() {

            @Override
            public void onTaskSuccess(Comment data, Bundle extras) {
                mEditHelper.enableEditText(true);
                // Count is raised locally first, e.g. 12 becomes 13 in the title.
                // refreshComments(false) then fetches only comments newer than the top row, and
                // onRefreshOk may replace the count with the server's total.
                post.commentsCount++;
                updateActionBarTitle();
                refreshComments(false);
                AndroidUtils.showToast(getApp(), R.string.msg_comment_add_success);
                // Other listeners learn of the new count through a PostChangedEvent with
                // FLAG_COUNT.
                EventBus.getDefault().post(new PostChangedEvent(post, PostChangedEvent.FLAG_COUNT));
            }

            @Override
            public void onTaskFailure(Throwable ex, Bundle extras) {
                dismissProgressDialog();
                mEditHelper.enableEditText(false);
                ErrorHandler.handleException(getApp(), ex);
            }
        };
        getApp().getTaskController().doPostComment(post.id, text, callback, this);
        mEditHelper.disableEditText();
    }

    private void findAndDeleteComment(final Comment comment) {
        if (comment != null) {
            // Only the adapter row is removed, and the count is handled by the caller.
            mAdapter.remove(comment);
        }
    }

    private void doDeleteComment(final Comment comment) {
        final Post post = mPost;
        if (post == null || comment == null) {
            return;
        }
        StatUtils.onCommentDeleteEvent(getApp(), post.id);
        TaskCallback<Boolean> callback = new SimpleTaskCallback<Boolean>() {

            @Override
            public void onTaskSuccess(Boolean succeed, Bundle extras) {
                // Lowers the count and removes the row, then handleComplete re-evaluates the
                // state. For example, deleting the only comment gives a size of 0 and a count of
                // 0, so the empty tip is shown and load-more is turned off.
                post.commentsCount--;
                updateActionBarTitle();
                findAndDeleteComment(comment);
                AndroidUtils.showToast(getApp(), R.string.msg_comment_delete_success);
                EventBus.getDefault().post(new PostChangedEvent(mPost, PostChangedEvent.FLAG_COUNT));
                handleComplete(null);
            }

            @Override
            public void onTaskFailure(Throwable ex, Bundle extras) {
                mEditHelper.enableEditText(false);
                ErrorHandler.handleException(getApp(), ex);
            }
        };
        // Delete is addressed by comment id alone, and a success is not checked against the
        // Boolean it carries.
        getApp().getTaskController().doDeleteComment(comment.id, callback, this);

    }

    @Override
    public void refresh(boolean reset, boolean fromUser) {
        if (isRefreshing()) {
            return;
        }
        setRefreshing(true);
        final Post post = mPost;
        int postId = post.id;
        // Every refresh and load-more asks for pages of 20.
        int size = 20;
        final Comment firstComment = mAdapter.getFirst();
        // A full reload (reset true) or an empty list asks with sinceId 0, and onRefreshOk
        // clears the adapter first. Otherwise it asks only for comments newer than the top one.
        // For example, if the top comment has id 950, sinceId is 950 and up to 20 newer comments
        // are put at the head.
        int sinceId = (reset || firstComment == null) ? 0 : firstComment.id;
        // Refresh never sets maxId, and only loadMore gives it a value.
        int maxId = 0;
        TaskCallback<CommentList> callback = new SimpleTaskCallback<CommentList>() {

            @Override
            public void onTaskSuccess(CommentList data, Bundle extras) {
                // reset is carried into the callback so onRefreshOk knows whether to clear the
                // adapter.
                onRefreshOk(data, reset);
            }

            @Override
            public void onTaskFailure(Throwable ex, Bundle extras) {
                onRefreshError(ex, reset);
            }
        };
        getApp().getTaskController().doGetComments(postId, size, sinceId, maxId, callback, this);
        // A user pull returns here because its header already shows progress. Otherwise an empty
        // list gets the full-screen progress and a filled list gets the smaller indicator.
        if (fromUser) {
            return;
        }
        if (mAdapter.isEmpty()) {
            showProgress();
        } else {
            showProgressIndicator();
        }
    }

    @Override
    public void loadMore() {
        if (isLoadingMore()) {
            return;
        }
        setLoadingMore(true);
        final Post post = mPost;
        int postId = post.id;
        int size = 20;
        int sinceId = 0;
        final Comment lastComment = mAdapter.getLast();
        // maxId comes from the bottom row, e.g. 120 when the last comment has id 120, and
        // onLoadMoreOk appends the results after it; an empty list sends 0.
        int maxId = lastComment == null ? 0 : lastComment.id;
        TaskCallback<CommentList> callback = new SimpleTaskCallback<CommentList>() {

            @Override
            public void onTaskSuccess(CommentList data, Bundle extras) {
                onLoadMoreOk(data);
            }

            @Override
            public void onTaskFailure(Throwable ex, Bundle extras) {
                onLoadMoreError(ex);
            }
        };
        getApp().getTaskController().doGetComments(postId, size, sinceId, maxId, callback, this);
        // Footer shows progress until onLoadMoreComplete sets it back to blank text.
        mFooterView.showProgress();
    }

    public void onRefreshOk(CommentList commentData, boolean reset) {
        // Rows are cleared only after a reload succeeds, so a failed reset keeps the old list on
        // screen.
        if (reset) {
            mAdapter.clear();
        }
        // Count is synced only when it differs. For example, a count of 12 with a total of 15
        // becomes 15, is stored in DataHolder and is announced once; equal values do nothing.
        if (commentData != null && commentData.total != mPost.commentsCount) {
            mPost.commentsCount = commentData.total;
            DataHolder.getInstance().putPostState(mPost);
            EventBus.getDefault().post(new PostChangedEvent(mPost, PostChangedEvent.FLAG_COUNT));
        }
        if (commentData == null || commentData.comments == null || commentData.comments.isEmpty()) {
            LogUtils.v(TAG, "onRefreshOk, received no data.");
        } else {
            LogUtils.v(TAG,
                    "onRefreshOk, received data size:" + commentData.comments.size());
            // Newer comments go in at index 0, and the list jumps to the top so they are visible.
            mAdapter.addAll(0, commentData.comments);
            goTop();
        }
        onRefreshComplete(null);
    }

    public void onRefreshError(Throwable ex, boolean reset) {
        onRefreshComplete(ex);
    }

    /**
     * Ends a refresh for both success and error: the pull header is reset, the indicator hidden,
     * the title updated and the flag cleared before handleComplete picks the view state.
     */
    public void onRefreshComplete(Throwable ex) {
        LogUtils.v(TAG, "onRefreshComplete() ex=" + ex);
        mPullToRefresh.onRefreshComplete();
        hideProgressIndicator();
        updateActionBarTitle();
        setRefreshing(false);
        handleComplete(ex);
    }

    public void onLoadMoreOk(CommentList commentData) {
        LogUtils.v(TAG, "onLoadMoreOk()");
        if (commentData != null) {
            // Takes the total here without storing the post or posting an event, unlike
            // onRefreshOk.
            mPost.commentsCount = commentData.total;
        }
        if (commentData == null || commentData.comments == null || commentData.comments.isEmpty()) {
            LogUtils.v(TAG, "onLoadMoreOk, received no data.");
        } else {
            LogUtils.v(TAG, "onLoadMoreOk, received some data.");
            // Older comments are appended below the existing rows.
            mAdapter.addAll(commentData.comments);
        }
        onLoadMoreComplete(null);
    }

    public void onLoadMoreError(Throwable ex) {
        LogUtils.v(TAG, "onLoadMoreError() ex=" + ex);
        onLoadMoreComplete(ex);
    }

    public void onLoadMoreComplete(Throwable ex) {
        LogUtils.v(TAG, "onLoadMoreComplete() ex=" + ex);
        mFooterView.showText("");
        updateActionBarTitle();
        setLoadingMore(false);
        handleComplete(ex);
    }

    /**
     * Shared end of loads and deletes. mEnableLoadMore compares the count with the rows held: a
     * count of 45 with 40 rows allows more, while 45 rows does not. Without an error an empty list
     * shows the empty tip. On error the load-failed message fills the screen if the list is empty;
     * otherwise it appears as a toast and the rows stay.
     */
    private void handleComplete(Throwable ex) {
        final int size = mAdapter.getAllItems().size();
        boolean empty = size == 0;
        mEnableLoadMore = mPost != null && mPost.commentsCount > size;
        if (ex == null) {
            if (empty) {
                mErrorView.showImageText(R.string.msg_comments_empty_tips);
            } else {
                showContent(false);
            }
        } else {
            int msgResId = ErrorHandler.getErrorMessageId(getApp(), ex);
            msgResId = R.string.error_comment_list_load_failed;
            if (empty) {
                mErrorView.showImageText(msgResId);
            } else {
                AndroidUtils.showToast(getApp(), msgResId);
                showContent(false);
            }
        }
    }

    private boolean isRefreshing() {
        return mRefreshing;
    }

    private void setRefreshing(boolean refreshing) {
        this.mRefreshing = refreshing;
    }

    private boolean isLoadingMore() {
        return mLoadingMore;
    }

    private void setLoadingMore(boolean loadingMore) {
        this.mLoadingMore = loadingMore;
    }

    /**
     * Creates and shows a dialog only when none is tracked, and the user cannot cancel it.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialogFragment.create("",
                    getString(R.string.comment_send_progress_message));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show(getFragmentManager());
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // Dismisses with state loss allowed so this also works after state is saved, as in
            // onDestroy, and clearing the field lets a later dialog be shown.
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
    }
}
