/*
 * Binds the view with id webview from the given source into RegisterActivity.mWebView, failing if
 * it is missing; reset sets that field back to null.
 */
package com.talderex.daily.app;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class RegisterActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RegisterActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview, "field 'mWebView'");
    target.mWebView = (WebView) view;
  }

  public static void reset(RegisterActivity target) {
    target.mWebView = null;
  }
}
