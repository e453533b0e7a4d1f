/*
 * Puts the two views found by id in the source into the fragment's pull-to-refresh list and
 * error-view fields, and reset sets both fields back to null.
 */
package com.talderex.daily.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.daily.R;
import com.talderex.daily.view.ErrorView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class CurrentStreamFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.daily.fragment.CurrentStreamFragment target, Object source) {
    View view;
    // Both lookups are required, and the quoted field name is the text reported if the id is not
    // found in the source.
    view = finder.findRequiredView(source, R.id.pulltorefresh, "field 'mPullToRefresh'");
    target.mPullToRefresh = (PullToRefreshListView) view;
    view = finder.findRequiredView(source, R.id.empty, "field 'mErrorView'");
    target.mErrorView = (ErrorView) view;
  }

  public static void reset(com.talderex.daily.fragment.CurrentStreamFragment target) {
    target.mPullToRefresh = null;
    target.mErrorView = null;
  }
}
