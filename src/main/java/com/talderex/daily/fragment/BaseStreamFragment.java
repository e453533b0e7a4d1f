/*
 * Base for fragments that list a stream of posts. It registers with the default EventBus on create
 * and unregisters on destroy, so each PostUpdatedEvent that arrives while the fragment is attached
 * redraws the adapter. It keeps a start date and a current date, both reset to now on create, plus
 * refreshing and loading-more flags. Content, empty, text, progress and button states go through
 * the subclass's ErrorView and are skipped when the fragment is not added. Subclasses supply the
 * adapter, views, cache handling and the refresh and load-more callbacks.
 */
package com.talderex.daily.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talderex.daily.adapter.BaseStreamAdapter;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.common.event.PostUpdatedEvent;
import com.talderex.daily.util.DateUtils;
import com.talderex.daily.util.PostUtils;
import com.talderex.daily.util.UIUtils;
import com.talderex.daily.view.ErrorView;

import de.greenrobot.event.EventBus;

import java.util.List;

import jodd.datetime.JDateTime;

public abstract class BaseStreamFragment extends BaseThemedFragment implements
        IRefreshable, AdapterView.OnItemClickListener {

    private static final String TAG = BaseStreamFragment.class.getSimpleName();

    private boolean mRefreshing;
    private boolean mLoadingMore;

    private JDateTime mStartDate;
    private JDateTime mDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy, so events are delivered for the whole life of
        // the fragment, including while it is paused or detached.
        EventBus.getDefault().register(this);

        // Sets both dates before any subclass code runs, so getDate and getDateText never see null
        // after creation.
        resetDate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows each time the fragment comes back to the foreground.
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Keep the root view's visibility in step with the fragment's hidden state
        getView().setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Passes the adapter's full item list to PostUtils to update a matching post in place;
     * redrawing is left to the caller or to onEventMainThread.
     */
    protected void findAndUpdatePost(Post postToLook) {
        List<Post> posts = getAdapter().getAllItems();
        PostUtils.findAndUpdatePost(posts, postToLook);
    }

    public void onEventMainThread(PostUpdatedEvent event) {
        // The fragment stays registered until onDestroy, so events can arrive while it is
        // detached; the adapter is only touched while it is added.
        if (isAdded()) {
            getAdapter().notifyDataSetChanged();
        }
    }

    protected final void setStartDate(JDateTime startDate) {
        // Stores a clone so later changes to the caller's object leave this date alone, but the
        // getters return the stored instance itself.
        mStartDate = startDate.clone();
    }

    protected final void setDate(JDateTime date) {
        mDate = date.clone();
    }

    protected final JDateTime getStartDate() {
        return mStartDate;
    }

    protected final JDateTime getDate() {
        return mDate;
    }

    protected final String getDateText() {
        return DateUtils.getPrestoDate(mDate);
    }

    protected final void resetDate() {
        mStartDate = new JDateTime();
        // The current date is a separate copy, so moving it leaves the start date at the reset
        // moment.
        mDate = mStartDate.clone();
    }

    /**
     * Each show method does nothing when the fragment is not added, so late callbacks are ignored
     * rather than updating a detached view.
     */
    protected void showContent(boolean animation) {
        if (isAdded()) {
            getErrorView().showContent(animation);
        }
    }

    protected void showEmpty() {
        if (isAdded()) {
            getErrorView().showEmpty();
        }
    }

    protected void showText(CharSequence text) {
        if (isAdded()) {
            getErrorView().showText(text);
        }
    }

    protected void showText(int resId) {
        if (isAdded()) {
            getErrorView().showText(resId);
        }
    }

    protected void showProgress() {
        if (isAdded()) {
            getErrorView().showProgress();
        }
    }

    protected void showButton(int buttonTextResId, int textResId,
            View.OnClickListener l) {
        if (isAdded()) {
            // getString needs an attached context, which the isAdded check above ensures.
            getErrorView().showButton(getString(buttonTextResId),
                    getString(textResId), l);
        }
    }

    protected final boolean noContent() {
        return getAdapter().isEmpty();
    }

    /**
     * Shows the empty state when the adapter holds no items, otherwise the content without
     * animation.
     */
    protected final void checkContent() {
        if (noContent()) {
            showEmpty();
        } else {
            showContent(false);
        }
    }

    protected final boolean isRefreshing() {
        return mRefreshing;
    }

    protected final void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    protected final boolean isLoadingMore() {
        return mLoadingMore;
    }

    protected final void setLoadingMore(boolean loadingMore) {
        mLoadingMore = loadingMore;
    }

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Drops the parent and id and forwards to the ListView form; being final, subclasses
		// handle clicks only through the abstract overload.
		onItemClick(getListView(), view, position);
	}

    protected final void showPageNav(String from, Post post) {
        // The argument order differs here: post comes before from in the UIUtils call.
        UIUtils.showPageNav(getActivity(), post, from);
    }

	protected abstract BaseStreamAdapter getAdapter();

    protected abstract ErrorView getErrorView();

    protected abstract ListView getListView();

    protected abstract void onItemClick(ListView l, View v, int position);

    protected abstract void loadCache();

    protected abstract void saveCache();

    protected abstract void onCacheError();

    protected abstract void onCacheOk(Stream stream);

    public abstract void onRefreshOk(Stream stream, boolean reset);

    public abstract void onRefreshError(Throwable e, boolean reset);

    public abstract void onRefreshComplete(Throwable e);

    public abstract void onLoadMoreOk(Stream stream);

    public abstract void onLoadMoreError(Throwable e);

    public abstract void onLoadMoreComplete(Throwable e);

}
