/*
 * Shows the user's liked posts in a pull-to-refresh list, with a header that counts the posts and
 * a footer that shows progress while older pages load. When the activity is created it first shows
 * the cached likes, then asks the task controller for fresh data. Each request completes through
 * an asynchronous callback that ends in handleComplete, which picks between the list, an empty
 * message, a retry button or a toast. Like and unlike events edit the adapter at once, but the
 * redraw, the scroll to the top and the cache write wait for the next resume or unhide, through
 * the mNotifyChange flag.
 */
package com.talderex.daily.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;
import com.talderex.daily.adapter.BaseStreamAdapter;
import com.talderex.daily.adapter.LikeStreamAdapter;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.common.event.PostChangedEvent;
import com.talderex.daily.controller.StateMachine;
import com.talderex.daily.util.ErrorHandler;
import com.talderex.daily.view.ErrorView;
import com.talderex.daily.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.mcxiaoke.next.task.TaskCallback;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.NetworkUtils;

import java.util.ArrayList;

public class LikeStreamFragment extends BaseStreamFragment {

    public final static String TAG = LikeStreamFragment.class.getSimpleName();
    /**
     * Fixed date stamped on the cached stream, so the like list is always stored under the same
     * date.
     */
    public final static String LIKE_STREAM_DATE = "2000-01-01";
    /**
     * Upper bound on how many posts saveCache will write; larger lists are not cached at all.
     */
    public final static int LIKE_STREAM_CACHE_COUNT = 40;

    @InjectView(R.id.pulltorefresh)
    PullToRefreshListView mPullToRefresh;

    @InjectView(R.id.empty)
    ErrorView mErrorView;

    private ListView mListView;
    private LoadingView mFooterView;
    private ViewGroup mHeaderView;
    private TextView mLikeNumberTextView;
    private LikeStreamAdapter mAdapter;
    /**
     * Set by each PostChangedEvent and consumed by checkNotifyChange, so adapter edits made while
     * hidden or paused are shown only once the fragment is visible again.
     */
    private boolean mNotifyChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_like_stream, container, false);
        ButterKnife.inject(this, rootView);
        LogUtils.v(TAG, "onCreateView()");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The error view is given the pull-to-refresh list as its content, so showing an error or
        // empty state and showing the list switch between these two views.
        mErrorView.setContentView(mPullToRefresh);

        mPullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefresh.setShowIndicator(false);
        mPullToRefresh.getLoadingLayoutProxy();
        mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                LogUtils.v(TAG, "onPullDownToRefresh()");
                // A pull that arrives while a request is already running only closes the pull
                // spinner, because refresh would ignore it anyway.
                if (isRefreshing()) {
                    mPullToRefresh.onRefreshComplete();
                } else {
                    refresh(true, true);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                LogUtils.v(TAG, "onPullUpToRefresh()");
            }
        });
        mPullToRefresh.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                LogUtils.v(TAG, "onLastItemVisible()");
                // The list may report its last item as visible several times while scrolling; the
                // flag keeps a page request from starting while one is still pending.
                if (!isLoadingMore()) {
                    loadMore();
                }
            }
        });

        mListView = mPullToRefresh.getRefreshableView();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        mFooterView = (LoadingView) inflater.inflate(R.layout.lt_loading, null);
        mFooterView.showText("");
        // Header and footer are added before setAdapter, as older ListView versions require.
        mListView.addFooterView(mFooterView);
        mHeaderView = (ViewGroup) inflater.inflate(R.layout.lt_like_stream_header, null);
        mLikeNumberTextView = (TextView) mHeaderView.findViewById(R.id.like_stream_number);
        // The header shows a count of 0 until showContent replaces it with the adapter's size.
        mLikeNumberTextView.setText(getString(R.string.like_stream_number, 0));
        mListView.addHeaderView(mHeaderView);
        mAdapter = new LikeStreamAdapter(getActivity(), new ArrayList<Post>());
        mListView.setHeaderDividersEnabled(false);
        mListView.setFooterDividersEnabled(false);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        LogUtils.v(TAG, "onViewCreated()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.v(TAG, "onActivityCreated()");
        // Starts in the empty state; loadCache then fills the list and, on success or when online,
        // chains into a network refresh.
        showEmpty();
        loadCache();
    }

    private void checkRefresh() {
        // Refreshes from the network on Wi-Fi and otherwise only reloads the cache.
        boolean wifi = NetworkUtils.isWifi(getApp());
        if (wifi) {
            refresh(false, false);
        } else {
            loadCache();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.v(TAG, "onResume()");
        checkNotifyChange("onResume");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            checkNotifyChange("onHiddenChanged");
        }
    }

    private void goTop() {
        // Posted to the view's queue so the jump to row 0 runs after the current call returns,
        // after the data change just announced to the adapter.
        getView().post(new Runnable() {

            @Override
            public void run() {
                getListView().setSelection(0);
            }
        });
    }

    private void checkNotifyChange(String from) {
        // The flag is cleared first, so the pending edits are applied once per batch of events.
        // handleComplete(null) then shows either the list or the empty-likes message for the new
        // contents, and saveCache stores the edited list.
        if (mNotifyChange) {
            mNotifyChange = false;
            getAdapter().notifyDataSetChanged();
            handleComplete(null);
            goTop();
            saveCache();
        }
    }

    private void checkIfNeedRefresh() {
        LogUtils.v(TAG, "checkIfNeedRefresh() refresh data");
        StateMachine sm = StateMachine.getInstance();
        // Clears the shared flag before refreshing, so the same change triggers only one reset
        // refresh.
        if (sm.isLikeDataChanged()) {
            sm.setLikeDataChanged(false);
            refresh(true, false);
        }
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the tasks registered under this fragment, which is the same object passed as the
        // owner argument to each request, so their callbacks do not reach a destroyed fragment.
        getApp().getTaskController().cancelAll(this);
    }

    public void onEventMainThread(final PostChangedEvent event) {
        // Events can arrive while the fragment is detached, when getApp and the views are not
        // usable.
        if (!isAdded()) {
            return;
        }
        Post post = event.getPost();
        int flags = event.getFlags();
        // Flags is a bit set, so one event can carry both bits; the add then runs before the
        // remove, and a post marked both liked and unliked ends up absent. The contains check
        // keeps a repeated like event from adding a duplicate at the top.
        if ((flags & PostChangedEvent.FLAG_LIKE) != 0) {
            LogUtils.v(TAG, "onEvent() like event add to adapter.");
            if (!getAdapter().contains(post)) {
                getAdapter().add(0, event.getPost());
            }

        }
        if ((flags & PostChangedEvent.FLAG_UNLIKE) != 0) {
            LogUtils.v(TAG, "onEvent() unlike event remove from adapter.");
            getAdapter().remove(event.getPost());
        }
        if (flags != 0) {
            findAndUpdatePost(event.getPost());
        }
        // The flag is set even when flags is 0; the adapter is only changed here, and the redraw
        // waits for checkNotifyChange.
        mNotifyChange = true;
    }

    private void showPullRefreshing() {
        LogUtils.v(TAG, "showPullRefreshing()");
        mPullToRefresh.setRefreshing(true);
    }

    private void hidePullRefreshing() {
        LogUtils.v(TAG, "hidePullRefreshing()");
        mPullToRefresh.onRefreshComplete();
    }

    @SuppressWarnings("deprecation")
    private void handleComplete(Throwable ex) {
        final boolean noContent = noContent();
        if (ex == null) {
            if (noContent) {
                mErrorView.showImageText(R.string.msg_likes_empty_tips);
            } else {
                showContent(false);
            }
        } else {
            int resId = ErrorHandler.getErrorMessageId(getApp(), ex);
            if (resId <= 0) {
                resId = R.string.error_data_error;
            }
            if (noContent) {
                final View.OnClickListener retryClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LogUtils.v(TAG, "ErrorView.onClick()");
                        // A retry tap does nothing while offline, leaving the retry button in
                        // place.
                        if (NetworkUtils.isNotConnected(getApp())) {
                            return;
                        }
                        refresh(false, false);
                    }
                };
                showButton(R.string.retry, resId, retryClickListener);
            } else {
                AndroidUtils.showToast(getApp(), resId);
                showContent(false);
            }
        }
    }

    @Override
    protected void showContent(boolean animation) {
        super.showContent(animation);
        getListView().setVisibility(View.VISIBLE);

        // Refreshes the header count from the adapter's items; with 12 posts it formats the
        // like_stream_number string with 12.
        mLikeNumberTextView.setText(getString(R.string.like_stream_number, getAdapter().getAllItems().size()));
    }

    @Override
    protected ErrorView getErrorView() {
        return mErrorView;
    }

    @Override
    protected ListView getListView() {
        return mListView;
    }

    @Override
    protected BaseStreamAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void loadCache() {
        TaskCallback<Stream> callback = new SimpleTaskCallback<Stream>() {

            @Override
            public void onTaskSuccess(Stream stream, Bundle extras) {
                onCacheOk(stream);
            }

            @Override
            public void onTaskFailure(Throwable e, Bundle extras) {
                onCacheError();
            }
        };
        // Runs asynchronously; onCacheOk or onCacheError continues the startup sequence.
        getApp().getTaskController().doGetLikeStreamCache(callback, this);
    }

    @Override
    protected void saveCache() {
        Stream stream = new Stream();
        stream.date = LIKE_STREAM_DATE;
        stream.posts = mAdapter.getAllItems();
        // Writes the cache only for 1 to LIKE_STREAM_CACHE_COUNT posts: 0 posts writes nothing,
        // and 41 posts also writes nothing.
        if (stream.posts == null || stream.posts.isEmpty()) {
            return;
        }
        if (stream.posts.size() > LIKE_STREAM_CACHE_COUNT) {
            return;
        }
        // Stores the stream in the in-memory cache controller and also starts a disc-cache save
        // task owned by this fragment.
        getApp().getCacheController().putStream(stream);
        getApp().getTaskController().doSaveStreamDiscCache(stream, false, this);
    }

    // ================================================
    // / CACHE
    // ================================================

    @Override
    protected void onCacheOk(Stream stream) {
        if (stream != null && stream.posts != null && !stream.posts.isEmpty()) {
            // a kept adapter may already hold them from an earlier view
            getAdapter().clear();
            getAdapter().addAll(stream.posts);
        }
        checkContent();
        // Always follows the cache with a reset refresh, so fresh data replaces the cached list
        // when it arrives.
        refresh(true, false);
    }

    @Override
    protected void onCacheError() {
        checkContent();
        // Offline, nothing more is requested and the state set by checkContent stays.
        if (NetworkUtils.isConnected(getApp())) {
            refresh(true, false);
        }
    }

    // ================================================
    // / REFRESH
    // ================================================

    @Override
    public void refresh(final boolean reset, boolean manual) {
        // Only one refresh runs at a time; later calls return until onRefreshComplete clears the
        // flag.
        if (isRefreshing()) {
            return;
        }
        setRefreshing(true);
        TaskCallback<Stream> callback = new SimpleTaskCallback<Stream>() {

            @Override
            public void onTaskSuccess(Stream stream, Bundle extras) {
                onRefreshOk(stream, reset);
            }

            @Override
            public void onTaskFailure(Throwable e, Bundle extras) {
                onRefreshError(e, reset);
            }
        };
        String since = null;
        // Read before the request, so the progress choice below reflects the list as it was when
        // the refresh started.
        boolean noContent = noContent();
        // Without reset, the first post's id is sent as since and the results are prepended. If
        // the list starts with id 50, since is "50". With reset, since stays null and the list is
        // cleared only when the response succeeds.
        if (!reset) {
            Post first = getAdapter().getFirst();
            if (first != null) {
                since = String.valueOf(first.id);
            }
        }
        getApp().getTaskController().doGetLikedStream(since, null, manual, callback, this);
        // A manual pull already shows its own spinner. Otherwise an empty list gets the full
        // progress view, and a filled one gets only the indicator.
        if (!manual) {
            if (noContent) {
                showProgress();
            } else {
                showProgressIndicator();
            }
        }
    }

    // ================================================
    // / REFRESH COMPLETE
    // ================================================

    @Override
    public void onRefreshOk(Stream stream, boolean reset) {
        if (reset) {
            // Clearing here rather than in refresh means a failed reset refresh keeps the old list
            // on screen.
            getAdapter().clear();
        }
        if (stream != null && stream.posts != null && !stream.posts.isEmpty()) {
            LogUtils.v(TAG, "onRefreshOk, received some data.");
            // New posts go to the top. With [50, 40] held and [60] received, the list becomes [60,
            // 50, 40], and the cache is saved then.
            getAdapter().addAll(0, stream.posts);
            saveCache();
        } else {
            LogUtils.v(TAG, "onRefreshOk, received no data.");
        }
        onRefreshComplete(null);
    }

    @Override
    public void onRefreshError(final Throwable ex, boolean reset) {
        onRefreshComplete(ex);
    }

    @Override
    public void onRefreshComplete(Throwable ex) {
        LogUtils.v(TAG, "onRefreshComplete() ex=" + ex);
        mPullToRefresh.onRefreshComplete();
        hideProgressIndicator();
        // The refreshing flag is cleared before handleComplete, so a retry button shown there can
        // start a new refresh.
        setRefreshing(false);
        handleComplete(ex);

    }

    // ================================================
    // / LOAD MORE
    // ================================================

    @SuppressWarnings("deprecation")
    @Override
    public void loadMore() {
        LogUtils.v(TAG, "loadMore()");
        if (isLoadingMore()) {
            return;
        }
        setLoadingMore(true);
        final TaskCallback<Stream> callback = new SimpleTaskCallback<Stream>() {

            @Override
            public void onTaskSuccess(Stream stream, Bundle extras) {
                onLoadMoreOk(stream);
            }

            @Override
            public void onTaskFailure(Throwable ex, Bundle extras) {
                onLoadMoreError(ex);
            }
        };
        // Uses the last post's id as max so the next page continues after it; an empty adapter
        // sends null.
        String max = null;
        Post last = getAdapter().getLast();
        if (last != null) {
            max = String.valueOf(last.id);
        }
        // The third argument is true here, as it is for a manual pull in refresh.
        getApp().getTaskController().doGetLikedStream(null, max, true, callback, this);
        mFooterView.showProgress();
    }

    @Override
    public void onLoadMoreOk(Stream stream) {
        LogUtils.v(TAG, "onLoadMoreOk()");
        if (stream != null && stream.posts != null && !stream.posts.isEmpty()) {
            LogUtils.v(TAG, "onLoadMoreOk, received some data.");
            // Older posts are appended at the bottom, unlike refresh results, which are prepended.
            mAdapter.addAll(stream.posts);
        } else {
            LogUtils.v(TAG, "onLoadMoreOk, received no data.");
        }
        onLoadMoreComplete(null);
    }

    @Override
    public void onLoadMoreError(Throwable ex) {
        LogUtils.v(TAG, "onLoadMoreError() ex=" + ex);
        onLoadMoreComplete(ex);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onLoadMoreComplete(Throwable ex) {
        LogUtils.v(TAG, "onLoadMoreComplete() ex=" + ex);
        setLoadingMore(false);
        // Resets the footer to empty text whether the page loaded or failed; handleComplete then
        // decides between the list, a toast or an empty state.
        mFooterView.showText("");
        handleComplete(ex);
    }

    // ================================================
    // / ITEM CLICK
    // ================================================

    @Override
    protected void onItemClick(ListView listView, View view, int position) {
        // Positions include the header row. Since the header and footer were added without data,
        // their positions return null and are skipped, and position 1 maps to the adapter's first
        // post.
        Post post = (Post) listView.getItemAtPosition(position);
        if (post == null) {
            return;
        }
        showPageNav("list_likes", post);
    }

}
