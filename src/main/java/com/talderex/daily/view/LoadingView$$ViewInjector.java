/*
 * Binds LoadingView's progress bar and text view to the views under footer_progress and
 * footer_text in source, casting each to the field's type. reset sets both fields back to null.
 */
package com.talderex.daily.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class LoadingView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.daily.view.LoadingView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.footer_progress, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.footer_text, "field 'mTextView'");
    target.mTextView = (TextView) view;
  }

  public static void reset(com.talderex.daily.view.LoadingView target) {
    target.mProgressBar = null;
    target.mTextView = null;
  }
}
