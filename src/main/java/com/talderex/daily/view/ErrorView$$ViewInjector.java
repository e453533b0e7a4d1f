/*
 * Connects an ErrorView's thirteen widget fields to views found by resource id under source, and
 * disconnects them again. inject resolves each id through the finder and casts the view to the
 * field's declared type. reset writes null into the same fields. ErrorView reaches this binding
 * through ButterKnife.inject right after inflating its layout.
 */
package com.talderex.daily.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class ErrorView$$ViewInjector {
  /**
   * Every lookup is required, and the quoted text names the field so a missing id can be reported.
   * The cast throws ClassCastException if the view under an id has a different class.
   */
  public static void inject(ButterKnife.Finder finder, final com.talderex.daily.view.ErrorView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.empty_state_progress, "field 'mStateProgressGroup'");
    target.mStateProgressGroup = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.empty_progress_bar, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.empty_progress_text, "field 'mProgressText'");
    target.mProgressText = (TextView) view;
    view = finder.findRequiredView(source, R.id.empty_state_text, "field 'mStateTextGroup'");
    target.mStateTextGroup = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.empty_text1, "field 'mText1'");
    target.mText1 = (TextView) view;
    view = finder.findRequiredView(source, R.id.empty_state_button, "field 'mStateButtonGroup'");
    target.mStateButtonGroup = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.empty_icon, "field 'mIcon'");
    target.mIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.empty_text2, "field 'mButtonText'");
    target.mButtonText = (TextView) view;
    view = finder.findRequiredView(source, R.id.empty_button, "field 'mButton'");
    target.mButton = (Button) view;
    view = finder.findRequiredView(source, R.id.empty_state_image, "field 'mStateImageGroup'");
    target.mStateImageGroup = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.empty_image, "field 'mImage'");
    target.mImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.empty_text3, "field 'mImageText'");
    target.mImageText = (TextView) view;
    view = finder.findRequiredView(source, R.id.empty_state_nothing, "field 'mStateEmptyGroup'");
    target.mStateEmptyGroup = (ViewGroup) view;
  }

  /**
   * After reset, any ErrorView method that touches these fields hits a NullPointerException until
   * inject runs again.
   */
  public static void reset(com.talderex.daily.view.ErrorView target) {
    target.mStateProgressGroup = null;
    target.mProgressBar = null;
    target.mProgressText = null;
    target.mStateTextGroup = null;
    target.mText1 = null;
    target.mStateButtonGroup = null;
    target.mIcon = null;
    target.mButtonText = null;
    target.mButton = null;
    target.mStateImageGroup = null;
    target.mImage = null;
    target.mImageText = null;
    target.mStateEmptyGroup = null;
  }
}
