/*
 * Adapts PullToRefreshBase to a StickyListHeadersListView. createRefreshableView builds the sticky
 * list and subscribes this class to its scrolling. The two readiness checks decide from the
 * wrapped ListView's first and last children whether a pull may start at the top or the bottom.
 * onScroll records whether the end is reached, and onScrollStateChanged tells the listener once
 * the list comes to rest. setAdapter and setOnItemClickListener simply forward to the sticky list.
 */
package com.talderex.daily.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Pull to refresh over a StickyListHeadersListView. The sticky list is a FrameLayout around a
 * ListView, so the pull checks look at the wrapped list.
 */
public class PullToRefreshStickyListView extends PullToRefreshBase<StickyListHeadersListView>
        implements AbsListView.OnScrollListener {
    public static final String TAG = PullToRefreshStickyListView.class.getSimpleName();

    /**
     * Optional; while null, no end-of-list event is sent.
     */
    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    /**
     * Written on every scroll by onScroll and read when scrolling stops.
     */
    private boolean mLastItemVisible;

    public PullToRefreshStickyListView(Context context) {
        super(context);
    }

    public PullToRefreshStickyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected StickyListHeadersListView createRefreshableView(Context context, AttributeSet attrs) {
        StickyListHeadersListView view = new StickyListHeadersListView(context, attrs);
        // The attrs carry this view's own id; the inner list gets another, so the two do not share
        // one entry of the saved view state.
        view.setId(android.R.id.list);
        view.setOnScrollListener(this);
        return view;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView list = getRefreshableView().getWrappedList();
        ListAdapter adapter = list.getAdapter();
        // An empty or unset list can always be pulled from either end.
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        // At position 0 the list is at the top only when its first child is not scrolled above the
        // list's top edge; a partly hidden first row returns false.
        if (list.getFirstVisiblePosition() == 0) {
            View firstVisibleChild = list.getChildAt(0);
            if (firstVisibleChild != null) {
                return firstVisibleChild.getTop() >= list.getTop();
            }
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView list = getRefreshableView().getWrappedList();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int lastVisiblePosition = list.getLastVisiblePosition();
        // Reached only when the last adapter item is on screen.
        if (lastVisiblePosition >= list.getCount() - 1) {
            // Child indexes count from the first visible row: with rows 10 to 14 visible in 15
            // items, the last child is index 14 - 10 = 4.
            View lastVisibleChild = list.getChildAt(lastVisiblePosition - list.getFirstVisiblePosition());
            if (lastVisibleChild != null) {
                // The last row must be fully shown, its bottom not below the list's bottom edge.
                return lastVisibleChild.getBottom() <= list.getBottom();
            }
        }
        return false;
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // As in PullToRefreshAdapterViewBase: the last item counts as visible one row early, and
        // the listener is told once scrolling stops.
        mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The listener fires each time the list comes to rest near the end, so several stops there
        // give several calls.
        if (scrollState == SCROLL_STATE_IDLE && mOnLastItemVisibleListener != null && mLastItemVisible) {
            mOnLastItemVisibleListener.onLastItemVisible();
        }
    }
}
