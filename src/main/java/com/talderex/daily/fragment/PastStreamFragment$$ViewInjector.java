/*
 * Binds the fragment's list container and error view fields by looking each id up in the source
 * and casting it, and nulls both fields in reset; inject must run before either field is read.
 */
package com.talderex.daily.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.daily.R;
import com.talderex.daily.support.PullToRefreshStickyListView;
import com.talderex.daily.view.ErrorView;

public class PastStreamFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.daily.fragment.PastStreamFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'mPullToRefresh'");
    target.mPullToRefresh = (PullToRefreshStickyListView) view;
    view = finder.findRequiredView(source, R.id.empty, "field 'mErrorView'");
    target.mErrorView = (ErrorView) view;
  }

  public static void reset(com.talderex.daily.fragment.PastStreamFragment target) {
    target.mPullToRefresh = null;
    target.mErrorView = null;
  }
}
