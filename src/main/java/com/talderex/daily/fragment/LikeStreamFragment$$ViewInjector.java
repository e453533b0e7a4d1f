/*
 * Binds a LikeStreamFragment's pull-to-refresh list and error view by looking each up by id in the
 * source, casting it and storing it in the target's fields, and clears both fields again on reset.
 */
package com.talderex.daily.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.daily.R;
import com.talderex.daily.view.ErrorView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class LikeStreamFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final LikeStreamFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pulltorefresh, "field 'mPullToRefresh'");
    target.mPullToRefresh = (PullToRefreshListView) view;
    view = finder.findRequiredView(source, R.id.empty, "field 'mErrorView'");
    target.mErrorView = (ErrorView) view;
  }

  /**
   * Nulls both bound fields so the fragment keeps no reference to views that are being torn down.
   */
  public static void reset(LikeStreamFragment target) {
    target.mPullToRefresh = null;
    target.mErrorView = null;
  }
}
