/*
 * Binds the view with id container from the given source into PageNavActivity.mContainer, failing
 * if it is missing; reset sets that field back to null.
 */
package com.talderex.daily.app;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class PageNavActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PageNavActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'mContainer'");
    target.mContainer = (ViewGroup) view;
  }

  public static void reset(PageNavActivity target) {
    target.mContainer = null;
  }
}
