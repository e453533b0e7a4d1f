/*
 * Shows past daily streams in a pull-to-refresh list with sticky headers, walking backward one day
 * at a time from yesterday. refresh fetches yesterday's stream and, when reset is set, empties the
 * adapter and stream map before adding it. loadMore steps the shared date cursor back a day and
 * fetches that date, appending any non-empty stream. Both paths run through the app's task
 * controller with this fragment as owner, then end in their complete methods and handleComplete,
 * which picks content, empty text, a retry button or a toast. The isRefreshing and isLoadingMore
 * flags keep each path to one request at a time.
 */
package com.talderex.daily.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;
import com.talderex.daily.adapter.BaseStreamAdapter;
import com.talderex.daily.adapter.PastStreamStickyListAdapter;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.common.event.PostChangedEvent;
import com.talderex.daily.support.PullToRefreshStickyListView;
import com.talderex.daily.util.DateUtils;
import com.talderex.daily.util.ErrorHandler;
import com.talderex.daily.view.ErrorView;
import com.talderex.daily.view.LoadingView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.mcxiaoke.next.task.TaskCallback;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import jodd.datetime.JDateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PastStreamFragment extends BaseStreamFragment {

    public static final String TAG = PastStreamFragment.class.getSimpleName();

    @InjectView(R.id.container) PullToRefreshStickyListView mPullToRefresh;
    @InjectView(R.id.empty) ErrorView mErrorView;

    private PastStreamStickyListAdapter mAdapter;
    StickyListHeadersListView mStickyLayout;
    /**
     * Streams received since the last reset, keyed by their date string; a second stream with the
     * same date replaces the first.
     */
    private Map<String, Stream> mStreamMap;
    /**
     * Last non-empty stream received by refresh or loadMore; saveCache reads it and resetStreams
     * clears it.
     */
    private Stream mTempStream;
    private ListView mListView;
    /**
     * List footer that shows a spinner while loadMore runs and is cleared to empty text when it
     * ends.
     */
    private LoadingView mFooterView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView so it survives view re-creation; resetStreams
        // only clears it.
        mStreamMap = new HashMap<String, Stream>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_past_stream, parent, false);
        ButterKnife.inject(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        mErrorView.setContentView(mPullToRefresh);
        mFooterView = new LoadingView(getActivity());
        mFooterView.showText("");
        mPullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mStickyLayout = mPullToRefresh.getRefreshableView();
        mListView = mStickyLayout.getWrappedList();
        mAdapter = new PastStreamStickyListAdapter(getActivity());
        mStickyLayout.setAreHeadersSticky(true);
        // The footer must be added before the list is used, since it carries the load-more
        // spinner.
        mStickyLayout.addFooterView(mFooterView);

        mPullToRefresh.setOnItemClickListener(this);
        mStickyLayout.setHorizontalScrollBarEnabled(false);
        mStickyLayout.setFastScrollEnabled(false);
        mStickyLayout.setHorizontalFadingEdgeEnabled(false);
        mStickyLayout.setVerticalScrollBarEnabled(true);
        mStickyLayout.setVerticalFadingEdgeEnabled(true);
        mStickyLayout.setFadingEdgeLength(0);
        mStickyLayout.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mStickyLayout.setDividerHeight(0);

        mListView.setHeaderDividersEnabled(true);
        mPullToRefresh.setAdapter(mAdapter);
        mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<StickyListHeadersListView>() {


            @Override
            public void onPullDownToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
                LogUtils.v(TAG, "onPullDownToRefresh()");
                // A pull that arrives while a refresh is already running only ends the pull
                // animation, so the header does not stay open with no request of its own.
                if(isRefreshing()) {
                    mPullToRefresh.onRefreshComplete();
                } else {
                    // reset=true replaces the list with the fresh day; pull=true makes refresh
                    // skip its own progress views, as the pull header already shows progress.
                    refresh(true, true);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {

            }
        });
        mPullToRefresh.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Reaching the last row (the footer) triggers paging; the guard avoids queueing a
                // second request while one is pending.
                if (!isLoadingMore()) {
                    loadMore();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first refresh runs with no content, so refresh shows the full progress view rather
        // than the small indicator.
        showEmpty();
        refresh(true, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the tasks started with this fragment as owner so their callbacks do not reach a
        // destroyed fragment.
        getApp().getTaskController().cancelAll(this);
    }

    public void onEventMainThread(PostChangedEvent e) {
        // Events can arrive while the fragment is detached; updating then would touch views that
        // may be gone.
        if(!isAdded()) {
            return;
        }
        int flags = e.getFlags();
        // A flags value of zero means nothing to apply; any other value updates the matching post
        // in place and redraws the list.
        if(flags != 0) {
            final Post post = e.getPost();
            findAndUpdatePost(post);
            getAdapter().notifyDataSetChanged();
        }
    }


    private void resetStreams() {
        LogUtils.v(TAG, "resetStreams()");
        getAdapter().clear();
        mStreamMap.clear();
        mTempStream = null;
    }

    private void showPullRefreshing() {
        LogUtils.v(TAG, "showPullRefreshing()");
        mPullToRefresh.setRefreshing(true);
    }

    private void hidePullRefreshing() {
        LogUtils.v(TAG, "hidePullRefreshing()");
        mPullToRefresh.onRefreshComplete();
    }

    private void handleComplete(Throwable ex) {
        // Read once so the log and the branch below agree on whether the list was empty.
        final boolean noContent = noContent();
        LogUtils.v(TAG, "handleComplete() noContent=" + noContent + " ex=" + ex);
        if(ex == null) {
            if(noContent) {
                showText(R.string.error_no_data);
            } else {
                showContent(false);
            }
        } else {
            int messageId = ErrorHandler.getErrorMessageId(getApp(), ex);
            // A message id of zero or less means no specific message, so a generic data error is
            // shown instead.
            if(messageId <= 0) messageId = R.string.error_data_error;
            // With nothing on screen the error takes over the page with a retry button; with
            // content already shown only a toast appears and the list stays.
            if(noContent) {
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtils.v(TAG, "ErrorView.onClick()");
                        boolean offline = NetworkUtils.isNotConnected(getApp());
                        // While offline a tap does nothing, leaving the error page in place
                        // instead of starting a request that would fail.
                        if(!offline) {
                            refresh(true, false);
                        }
                    }
                };
                showButton(R.string.retry, messageId, listener);
            } else {
                AndroidUtils.showToast(getApp(), messageId);
                showContent(false);
            }
        }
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
    protected void showContent(boolean animation) {
        super.showContent(animation);
        mStickyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadCache() {
        LogUtils.v(TAG, "loadCache()");
    }

    @Override
    protected void saveCache() {
        // save a copy of the latest stream to cache
        Stream temp = mTempStream;
        // Only a stream with a date and at least one post is worth caching; the copy shares the
        // same posts list.
        if(temp != null && temp.date != null && temp.posts != null && !temp.posts.isEmpty()) {
            Stream old = new Stream();
            old.date = temp.date;
            old.posts = temp.posts;
            // Caches only days within six days before the start date: with start day 100 the
            // cutoff is 94, so cursor day 94 is cached and 93 is not.
            if(getDate().getJulianDayNumber() > getStartDate().getJulianDayNumber() - 7) {
                getApp().getCacheController().putStream(old);
            }
        }
    }

    @Override
    protected void onCacheOk(Stream data) {
        LogUtils.v(TAG, "onCacheOk()");
    }

    @Override
    protected void onCacheError() {
        LogUtils.v(TAG, "onCacheError()");
    }

    @Override
    public void refresh(final boolean reset, final boolean pull) {
        // Only one refresh may run at a time; the flag is cleared in onRefreshComplete, on success
        // and on failure alike.
        if(isRefreshing()) {
            return;
        }
        setRefreshing(true);
        final TaskCallback<Stream> callback = new SimpleTaskCallback<Stream>(){
            @Override
            public void onTaskSuccess(Stream data, Bundle params) {
                // On a reset the date cursor is reset and stepped back one day, matching the day
                // refresh fetched, so the next loadMore asks for the day before it.
                if(reset) {
                    resetDate();
                    getDate().subDay(1);
                }
                onRefreshOk(data, reset);
            }

            @Override
            public void onTaskFailure(Throwable ex, Bundle params) {
                onRefreshError(ex, reset);
            }
        };
        final JDateTime now = new JDateTime();
        // check if datetime has changed which means current date is not today
        if(getStartDate().getJulianDayNumber() != now.getJulianDayNumber()) {
            LogUtils.v(TAG, "refresh() data changed, update");
            resetDate();
            getApp().getCacheController().clear();
            resetStreams();
        }
        // Today has no past stream yet, so the request is always for yesterday: on day N it
        // fetches N-1.
        now.subDay(1);
        final String date = DateUtils.getPrestoDate(now);
        getApp().getTaskController().doGetPastStream(date, pull, callback, this);
        // A pull refresh already shows its header, so progress is shown only for other refreshes:
        // the full view when empty, else the small indicator.
        if(!pull) {
            if(noContent()) {
                showProgress();
            } else {
                showProgressIndicator();
            }
        }
    }

    @Override
    public void onRefreshOk(Stream stream, boolean resetStatus) {
        LogUtils.v(TAG, "onRefreshOk, resetStatus=" + resetStatus);
        // The reset happens when data arrives, not when the request starts, so old rows stay
        // visible until they are replaced.
        if(resetStatus) {
            resetStreams();
        }
        if(stream != null && stream.posts != null && !stream.posts.isEmpty()) {
            LogUtils.v(TAG, "onRefreshOk, received some data.");
            mTempStream = stream;
            mAdapter.addData(stream);
            mStreamMap.put(stream.date, stream);
            saveCache();
        } else {
            LogUtils.v(TAG, "onRefreshOk, received no data.");
        }
        // Called on success even when the stream is empty, so handleComplete can show the no-data
        // text.
        onRefreshComplete(null);
    }

    @Override
    public void onRefreshError(Throwable ex, boolean resetStatus) {
        LogUtils.v(TAG, "onRefreshError() ex=" + ex);
        onRefreshComplete(ex);
    }

    @Override
    public void onRefreshComplete(Throwable ex) {
        LogUtils.v(TAG, "onRefreshComplete() ex=" + ex);
        mPullToRefresh.onRefreshComplete();
        hideProgressIndicator();
        // The flag is cleared before handleComplete so a retry tap on the error view can start a
        // new refresh instead of returning at the isRefreshing check.
        setRefreshing(false);
        handleComplete(ex);
    }

    @Override
    public void loadMore() {
        if(isLoadingMore()) {
            return;
        }
        setLoadingMore(true);
        final TaskCallback<Stream> callback = new SimpleTaskCallback<Stream>(){
            @Override
            public void onTaskSuccess(Stream data, Bundle params) {
                onLoadMoreOk(data);
            }

            @Override
            public void onTaskFailure(Throwable ex, Bundle params) {
                onLoadMoreError(ex);
                // Undoes the step taken before the request, so the next loadMore asks for the same
                // day again: cursor N-1 goes to N-2, fails, and returns to N-1.
                getDate().addDay(1);
            }
        };
        // The cursor moves before the request and is restored only on failure, so each successful
        // load leaves it on the day just fetched.
        getDate().subDay(1);
        String date = DateUtils.getPrestoDate(getDate());
        LogUtils.v(TAG, "loadMore() date=" + date);
        getApp().getTaskController().doGetPastStream(date, false, callback, this);
        // With an empty list the full progress view is shown; otherwise only the footer spins,
        // keeping the loaded rows visible.
        if(noContent()) {
            showProgress();
        } else {
            mFooterView.showProgress();
        }
    }

    @Override
    public void onLoadMoreOk(Stream stream) {
        LogUtils.v(TAG, "onLoadMoreOk");
        if(stream != null && stream.posts != null && !stream.posts.isEmpty()) {
            LogUtils.v(TAG, "onLoadMoreOk, received some data.");
            mTempStream = stream;
            mAdapter.addData(stream);
            mStreamMap.put(stream.date, stream);
            saveCache();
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

    @Override
    public void onLoadMoreComplete(Throwable ex) {
        LogUtils.v(TAG, "onLoadMoreComplete() ex=" + ex);
        setLoadingMore(false);
        // Clears the footer spinner on both success and failure before handleComplete chooses what
        // else to show.
        mFooterView.showText("");
        handleComplete(ex);
    }

    @Override
    protected void onItemClick(ListView l, View v, int position) {
        // The item is looked up through the list passed in, and any position without a post, such
        // as a null item, is ignored.
        Post post = (Post) l.getItemAtPosition(position);
        if (post != null) {
            showPageNav("list_past", post);
        }
    }
}
