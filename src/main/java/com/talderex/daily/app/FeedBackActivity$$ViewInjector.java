/*
 * Binds the feedback screen's single edit field from a view source onto the activity; reset clears
 * it again.
 */
package com.talderex.daily.app;

import android.view.View;

import butterknife.ButterKnife;

public class FeedBackActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.daily.app.FeedBackActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.edit, "field 'mEditView'");
    target.mEditView = (android.widget.EditText) view;
  }

  /**
   * Nulling drops the view reference after unbinding.
   */
  public static void reset(com.talderex.daily.app.FeedBackActivity target) {
    target.mEditView = null;
  }
}
