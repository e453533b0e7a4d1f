/*
 * Looks up the views of the comments fragment in a given source and stores them in its fields,
 * casting where a field's type is narrower than View, then routes clicks on the login footer to
 * the fragment's onLoginClick; reset later clears the same six fields.
 */
package com.talderex.daily.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.daily.R;
import com.talderex.daily.view.ErrorView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class CommentsFragment$$ViewInjector {
  /**
   * Each lookup passes a description that names the field and method, so Butter Knife can report
   * which binding failed when a required id is absent.
   */
  public static void inject(ButterKnife.Finder finder, final com.talderex.daily.fragment.CommentsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.root, "field 'mRootView'");
    target.mRootView = view;
    view = finder.findRequiredView(source, R.id.content, "field 'mContentView'");
    target.mContentView = view;
    view = finder.findRequiredView(source, R.id.pulltorefresh, "field 'mPullToRefresh'");
    target.mPullToRefresh = (PullToRefreshListView) view;
    view = finder.findRequiredView(source, R.id.empty, "field 'mErrorView'");
    target.mErrorView = (ErrorView) view;
    view = finder.findRequiredView(source, R.id.lt_comments_footer_input, "field 'mInputView'");
    target.mInputView = view;
    view = finder.findRequiredView(source, R.id.lt_comments_footer_login, "field 'mLoginView' and method 'onLoginClick'");
    target.mLoginView = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.onLoginClick(p0);
        }
      });
  }

  /**
   * Nulls every field that inject set, so the fragment keeps no view references once its views are
   * gone.
   */
  public static void reset(com.talderex.daily.fragment.CommentsFragment target) {
    target.mRootView = null;
    target.mContentView = null;
    target.mPullToRefresh = null;
    target.mErrorView = null;
    target.mInputView = null;
    target.mLoginView = null;
  }
}
