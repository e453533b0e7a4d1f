/*
 * Binds HomeActivity's two required ViewGroups, the drawer and the container, through a
 * ButterKnife finder, failing in findRequiredView if either id is missing. reset clears both
 * fields again.
 */
package com.talderex.daily.app;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class HomeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HomeActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drawer, "field 'mDrawer'");
    target.mDrawer = (ViewGroup)view;
    view = finder.findRequiredView(source, R.id.container, "field 'mContainer'");
    target.mContainer = (ViewGroup)view;
  }

  public static void reset(HomeActivity target) {
    target.mDrawer = null;
    target.mContainer = null;
  }
}
