/*
 * Binds the activity's container, WebView and error TextView: inject looks each view up by id in
 * source and casts it into the matching field, and reset sets the three fields back to null.
 */
package com.talderex.daily.app;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class WebViewActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.daily.app.WebViewActivity target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is absent, so all three
    // ids must exist in the layout.
    view = finder.findRequiredView(source, R.id.root, "field 'mContainer'");
    target.mContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.webview, "field 'mWebView'");
    target.mWebView = (WebView) view;
    view = finder.findRequiredView(source, android.R.id.text1, "field 'mTextView'");
    target.mTextView = (TextView) view;
  }

  public static void reset(com.talderex.daily.app.WebViewActivity target) {
    target.mContainer = null;
    target.mWebView = null;
    target.mTextView = null;
  }
}
