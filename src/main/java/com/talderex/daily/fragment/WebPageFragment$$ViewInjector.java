/*
 * Binds the three view fields of WebPageFragment to views looked up by id in a given source, and
 * clears them again.
 */
package com.talderex.daily.fragment;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.talderex.daily.R;
import com.talderex.daily.view.ProgressView;
import com.talderex.daily.view.WebPageView;

public class WebPageFragment$$ViewInjector {
  /**
   * Each lookup is required, so a missing id fails with the quoted field name; the progress view
   * is found under android.R.id.empty.
   */
  public static void inject(ButterKnife.Finder finder, final WebPageFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.mRoot = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.webview, "field 'mWebView'");
    target.mWebView = (WebPageView) view;
    view = finder.findRequiredView(source, android.R.id.empty, "field 'mProgressView'");
    target.mProgressView = (ProgressView) view;
  }

  public static void reset(WebPageFragment target) {
    target.mRoot = null;
    target.mWebView = null;
    target.mProgressView = null;
  }
}
