/*
 * Binds the drawer fragment's view fields to the views found in a source by resource id, and
 * clears them again. `inject` looks up each id through the finder, casts the view to the field's
 * type and stores it on the target. `reset` nulls the same nine fields so the fragment no longer
 * holds the views. `inject` needs the inflated layout to exist, and `reset` undoes it.
 */
package com.talderex.daily.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class DrawerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.daily.fragment.DrawerFragment target, Object source) {
    View view;
    // The string names the field, so the finder's failure for a missing id can say which binding
    // failed.
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.item_box, "field 'mProfileView'");
    // The header, theme and offline containers are kept as plain `View`, since only click
    // listeners are set on them.
    target.mProfileView = view;
    view = finder.findRequiredView(source, R.id.item_image, "field 'mProfileAvatar'");
    target.mProfileAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.item_text, "field 'mProfileText'");
    target.mProfileText = (TextView) view;
    view = finder.findRequiredView(source, R.id.menu_item_theme, "field 'mSwitchTheme'");
    target.mSwitchTheme = view;
    view = finder.findRequiredView(source, R.id.menu_item_theme_icon, "field 'mSwitchThemeIcon'");
    target.mSwitchThemeIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.menu_item_theme_text, "field 'mSwitchThemeText'");
    target.mSwitchThemeText = (TextView) view;
    view = finder.findRequiredView(source, R.id.menu_item_offline, "field 'mClickOffline'");
    target.mClickOffline = view;
    view = finder.findRequiredView(source, R.id.menu_item_offline_text, "field 'mClickOfflineText'");
    target.mClickOfflineText = (TextView) view;
  }

  /**
   * Clears every field that `inject` sets.
   */
  public static void reset(com.talderex.daily.fragment.DrawerFragment target) {
    target.mListView = null;
    target.mProfileView = null;
    target.mProfileAvatar = null;
    target.mProfileText = null;
    target.mSwitchTheme = null;
    target.mSwitchThemeIcon = null;
    target.mSwitchThemeText = null;
    target.mClickOffline = null;
    target.mClickOfflineText = null;
  }
}
