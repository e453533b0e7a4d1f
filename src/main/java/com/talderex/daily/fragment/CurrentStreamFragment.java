/*
 * Shows today's stream of posts in a pull-to-refresh list with a date header and a footer, backed
 * by a cache and refreshed from the network. When the activity is created it loads the cached
 * stream for the current date, and that result or its failure decides whether refresh() fetches
 * newer posts. Unless the list is being reset, the fetch sends the first post's id as the
 * since-id. Network results are prepended to the adapter, saved to memory and disk cache, and
 * passed through onRefreshComplete to handleComplete, which picks content, empty text or a retry
 * button. A refreshing flag from the base class allows one refresh at a time, and main-thread push
 * and post-change events trigger refreshes or in-place updates.
 */
package com.talderex.daily.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;
import com.talderex.daily.adapter.BaseStreamAdapter;
import com.talderex.daily.adapter.CurrentStreamAdapter;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.PushMessage;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.common.event.PostChangedEvent;
import com.talderex.daily.common.event.PushReceivedEvent;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.daily.controller.StateMachine;
import com.talderex.daily.model.ListViewCallbacks;
import com.talderex.daily.util.DateUtils;
import com.talderex.daily.util.ErrorHandler;
import com.talderex.daily.view.ErrorView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.mcxiaoke.next.task.TaskCallback;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.NetworkUtils;

import java.util.ArrayList;

import jodd.datetime.JDateTime;

public class CurrentStreamFragment extends BaseStreamFragment {

    public static final String TAG = CurrentStreamFragment.class.getSimpleName();

    /**
     * Filled by ButterKnife.inject in onCreateView from the view with this id, so it is null
     * before the view exists.
     */
    @InjectView(R.id.pulltorefresh)
    PullToRefreshListView mPullToRefresh;

    @InjectView(R.id.empty)
    ErrorView mErrorView;


    /**
     * The inner ListView of mPullToRefresh; the header, footer and adapter are attached to it in
     * onViewCreated.
     */
    private ListView mListView;
    private View mHeaderView;
    private TextView mHeaderTextView;
    private CurrentStreamAdapter mAdapter;
    /**
     * The host activity, cast in onAttach; header and footer clicks go to it, so an activity that
     * does not implement ListViewCallbacks makes attach fail with a ClassCastException.
     */
    private ListViewCallbacks mCallbacks;


    public CurrentStreamFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with the fragment rather than with its view, starting from an empty list that
        // the cache and refresh paths fill.
        mAdapter = new CurrentStreamAdapter(getActivity(), new ArrayList<Post>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_current_stream, container, false);
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mErrorView.setContentView(mPullToRefresh);

        // Only pulling from the start is enabled, which is why onPullUpToRefresh below is left
        // empty.
        mPullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefresh.setShowIndicator(false);
        mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull during a running refresh only dismisses the pull animation, because
                // refresh() would return early and leave it spinning.
                if (isRefreshing()) {
                    mPullToRefresh.onRefreshComplete();
                } else {
                    // false keeps the current list for an incremental fetch; true says the pull
                    // indicator already shows progress, so refresh() shows no other progress view.
                    refresh(false, true);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

        mListView = mPullToRefresh.getRefreshableView();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // create header view and set callbacks
        mHeaderView = inflater.inflate(R.layout.lt_current_stream_header_date, null);
        mHeaderTextView = (TextView) ButterKnife.findById(mHeaderView, android.R.id.text1);
        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onHeaderClick(v);
            }
        });


        // Sets the label now so the header shows the fragment's date before any data arrives.
        updateHeaderDate();

        // create footer view and set callbacks
        View footerView = inflater.inflate(R.layout.lt_current_stream_footer, null);
        Button footerButton = (Button) ButterKnife.findById(footerView, android.R.id.text1);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onFooterClick(v);
            }
        });

        // add header and footer, these must be added before setAdapter() call
        mListView.addHeaderView(mHeaderView);
        mListView.addFooterView(footerView);
        mListView.setHeaderDividersEnabled(true); // first divider
        mListView.setFooterDividersEnabled(false);

        //  setup listview adapter
        mListView.setAdapter(mAdapter);
        // Positions seen here include the header row, which is why onItemClick resolves items
        // through the ListView rather than the adapter.
        mListView.setOnItemClickListener(this);
    }

    /**
     * Does nothing until onViewCreated has found the header text view; onRefreshOk calls it again
     * so the label follows a date reset.
     */
    private void updateHeaderDate() {
        if (mHeaderTextView != null) {
            CharSequence dateLabel = DateUtils.getPastHeaderDateSpan(getDate());
            mHeaderTextView.setText(dateLabel);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty state is shown first; loadCache then leads to either cached content or a
        // network refresh.
        showEmpty();
        loadCache();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the tasks started with this fragment as owner, as loadCache, saveCache and
        // refresh all do.
        getApp().getTaskController().cancelAll(this);
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (ListViewCallbacks) activity;
    }


    /**
     * Only push type 1001 is acted on, and only while the fragment is added: it scrolls to the top
     * and starts an incremental refresh with the normal progress display.
     */
    public void onEventMainThread(PushReceivedEvent event) {
        PushMessage pm = event.getMessage();
        switch (pm.type) {
            case 1001:
                if (isAdded()) {
                    getListView().smoothScrollToPosition(0);
                    refresh(false, false);
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(PostChangedEvent event) {
        if (!isAdded()) {
            return;
        }
        int flags = event.getFlags();
        // Events with no flags set are ignored; otherwise the matching post is replaced and the
        // list redrawn.
        if (flags == 0) {
            return;
        }
        findAndUpdatePost(event.getPost());
        getAdapter().notifyDataSetChanged();
    }


    private void showPullRefreshing() {
        mPullToRefresh.setRefreshing(true);
    }

    private void hidePullRefreshing() {
        mPullToRefresh.onRefreshComplete();
    }

    /**
     * The outcome depends on two inputs, the error and whether the adapter is empty, so an error
     * with posts already shown keeps them on screen.
     */
    private void handleComplete(Throwable ex) {
        boolean isEmpty = noContent();
        if (ex == null) {
            if (isEmpty) {
                // 结果正常，但是数据为空
                showText(R.string.error_no_data);
            } else {
                // 结果正常，有数据，正常显示
                showContent(false);
            }
        } else {
            int errorId = ErrorHandler.getErrorMessageId(getApp(), ex);
            // Falls back to the generic data-error string when the handler returns no positive
            // resource id.
            if (errorId <= 0) {
                errorId = R.string.error_data_error;
            }

            if (isEmpty) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogUtils.v(TAG, "ErrorView.onClick()");
                        // Retries only when connected; the retry resets the list and, with the
                        // list empty, shows full progress rather than the pull indicator.
                        if (!NetworkUtils.isNotConnected(getApp())) {
                            refresh(true, false);
                        }
                    }
                };
                // 数据为空，显示错误提示和重试按钮
                showButton(R.string.retry, errorId, listener);
            } else {
                // 有内容，显示toast提示
                AndroidUtils.showToast(getApp(), errorId);
                // 显示正常内容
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
    protected void loadCache() {
        TaskCallback<Stream> callback = new SimpleTaskCallback<Stream>() {

            @Override
            public void onTaskSuccess(Stream result, Bundle extras) {
                CurrentStreamFragment.this.onCacheOk(result);
            }

            @Override
            public void onTaskFailure(Throwable ex, Bundle extras) {
                CurrentStreamFragment.this.onCacheError();
            }
        };
        // The cache is looked up by the date text, the same value saveCache stores in stream.date.
        String date = getDateText();
        getApp().getTaskController().doGetCurrentStreamCache(date, callback, this);
    }

    @Override
    protected void saveCache() {
        Stream stream = new Stream();
        stream.date = getDateText();
        stream.posts = mAdapter.getAllItems();
        // Nothing is written when the adapter holds no posts, so an empty list never goes into
        // either cache.
        if (stream.posts != null && !stream.posts.isEmpty()) {
            // save memory cache
            getApp().getCacheController().putStream(stream);
            // save disk cache
            getApp().getTaskController().doSaveStreamDiscCache(stream, false, this);
        }

    }

    @Override
    protected void onCacheOk(Stream stream) {
        if (stream != null && stream.posts != null && !stream.posts.isEmpty()) {
            // a kept adapter may already hold them from an earlier view
            getAdapter().clear();
            getAdapter().addAll(stream.posts);
        }
        // checkContent runs even for an empty cache, then refreshIfNeeded decides whether to go to
        // the network.
        checkContent();
        refreshIfNeeded();
    }

    /**
     * Refreshes when the list is still empty, when the state machine marks current data as
     * expired, or when preferences report that data needs updating; the expired flag is cleared
     * before the fetch starts.
     */
    private void refreshIfNeeded() {
        PreferenceController controller = getApp().getPreferenceController();
        StateMachine stateMachine = StateMachine.getInstance();
        if (noContent()
                || stateMachine.isCurrentDataExpired()
                || controller.isDataNeedUpdate()) {
            stateMachine.setCurrentDataExpired(false);
            refresh(false, false);
        }
    }

    @Override
    protected void onCacheError() {
        // A failed cache read goes straight to a network refresh, skipping the checks in
        // refreshIfNeeded.
        refresh(false, false);
    }

    /**
     * Clears the whole cache controller, not just this date's stream, before resetting the
     * fragment's date.
     */
    private void onDateChanged() {
        getApp().getCacheController().clear();
        resetDate();
    }

    @Override
    public void refresh(final boolean resetList, boolean showPullIndicator) {
        // Returns without touching any indicator when a refresh is already running.
        if (isRefreshing()) {
            return;
        }
        setRefreshing(true);

        final BaseStreamAdapter adapter = getAdapter();
        final JDateTime date = getDate();
        final JDateTime today = new JDateTime();
        boolean needReset = resetList;
        final boolean finalNeedReset;
        // Comparing Julian day numbers ignores the time of day: a fragment dated 23:59 yesterday
        // and a clock at 00:01 today differ by one, which resets the date and forces a full
        // reload.
        if (date.getJulianDayNumber() != today.getJulianDayNumber()) {
            // 如果日期已经不是当天，则重置日期并删除缓存数据，重置列表
            onDateChanged();
            needReset = true;
        }
        // Copied into a final local because the anonymous callback below can capture only final
        // locals.
        finalNeedReset = needReset;
        TaskCallback<Stream> callback = new SimpleTaskCallback<Stream>() {
            @Override
            public void onTaskSuccess(Stream result, Bundle extras) {
                CurrentStreamFragment.this.onRefreshOk(result, finalNeedReset);
                // The refreshing flag is cleared only after onRefreshOk has updated the list and
                // saved the cache.
                CurrentStreamFragment.this.setRefreshing(false);
                StateMachine.getInstance().setCurrentDataExpired(false);
            }

            @Override
            public void onTaskFailure(Throwable ex, Bundle extras) {
                CurrentStreamFragment.this.onRefreshError(ex, resetList);
                CurrentStreamFragment.this.setRefreshing(false);
            }
        };
        String sinceId = null;
        Post post;
        // For an incremental fetch the top post, which is the newest because results are
        // prepended, supplies the since-id; a reset or an empty adapter sends null instead.
        if (!needReset) {
            post = adapter.getFirst();
            if (post != null) {
                sinceId = String.valueOf(post.id);
            }
        }
        getApp().getTaskController().doGetCurrent(sinceId, callback, this);
        // A visible pull spinner needs nothing more; otherwise an empty list gets full progress
        // and a filled list the smaller indicator.
        if (!showPullIndicator) {
            if (noContent()) {
                showProgress();
            } else {
                showProgressIndicator();
            }
        }
    }

    @Override
    protected void showContent(boolean animate) {
        super.showContent(animate);
        // Also makes the inner ListView visible after the base class's content handling.
        getListView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefreshOk(final Stream stream, final boolean resetList) {
        if (resetList) {
            getAdapter().clear();
        }
        if (stream != null && stream.posts != null && !stream.posts.isEmpty()) {
            // Inserted at index 0 so the newly fetched posts sit above those already shown.
            getAdapter().addAll(0, stream.posts);
        }
        updateHeaderDate();
        onRefreshComplete(null);
        // saveCache stores the whole merged list, not just this response, and the refresh time is
        // then recorded in preferences.
        saveCache();
        saveLastDataRefreshTime();
    }

    private void saveLastDataRefreshTime() {
        PreferenceController controller = getApp().getPreferenceController();
        controller.saveDataLastUpdateTime();
    }

    @Override
    public void onRefreshError(final Throwable ex, final boolean resetList) {
        onRefreshComplete(ex);
    }

    @Override
    public void onRefreshComplete(final Throwable ex) {
        // Ends both kinds of progress, whichever refresh() started, before handleComplete picks
        // the final view.
        hidePullRefreshing();
        hideProgressIndicator();
        handleComplete(ex);
    }

    @Override
    public void loadMore() {
        // This stream only grows at the top through refresh, so every load-more entry point
        // throws.
        throw new UnsupportedOperationException("load more is unsupported on current stream");
    }

    @Override
    public void onLoadMoreOk(Stream result) {
        throw new UnsupportedOperationException("load more is unsupported on current stream");
    }

    @Override
    public void onLoadMoreError(Throwable ex) {
        throw new UnsupportedOperationException("load more is unsupported on current stream");
    }

    @Override
    public void onLoadMoreComplete(Throwable ex) {
        throw new UnsupportedOperationException("load more is unsupported on current stream");
    }

    @Override
    protected void onItemClick(final ListView l, final View v, final int position) {
        // Resolved through the ListView so the header offset is accounted for; rows added without
        // a data item, such as the header and footer here, give null, which the check below skips.
        final Post post = (Post) l.getItemAtPosition(position);
        if (post != null) {
            showPageNav("list_current", post);
        }
    }
}
