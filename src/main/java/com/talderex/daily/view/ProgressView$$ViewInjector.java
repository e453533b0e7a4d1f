/*
 * Looks up the four overlay views of ProgressView by id through the finder and casts the bar and
 * text views to their types. reset sets the same four fields back to null.
 */
package com.talderex.daily.view;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class ProgressView$$ViewInjector {
  /**
   * A missing id or a mismatched view class fails here, during ProgressView.setUp.
   */
  public static void inject(ButterKnife.Finder finder, final ProgressView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.empty_text, "field 'emptyTextView'");
    target.emptyTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.empty_progress, "field 'progressView'");
    target.progressView = view;
    view = finder.findRequiredView(source, R.id.empty_progress_bar, "field 'progressBar'");
    target.progressBar = (android.widget.ProgressBar) view;
    view = finder.findRequiredView(source, R.id.empty_progress_text, "field 'progressTextView'");
    target.progressTextView = (android.widget.TextView) view;
  }

  public static void reset(ProgressView target) {
    target.emptyTextView = null;
    target.progressView = null;
    target.progressBar = null;
    target.progressTextView = null;
  }
}
