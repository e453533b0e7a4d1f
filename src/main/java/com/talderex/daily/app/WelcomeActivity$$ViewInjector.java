/*
 * Binds the splash screen's slogan, market logo, market text and footer views: inject finds each
 * by id in source and casts it into the activity's field, and reset nulls all four.
 */
package com.talderex.daily.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class WelcomeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.daily.app.WelcomeActivity target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description if an id is missing from the
    // layout, so all four ids must be present.
    view = finder.findRequiredView(source, R.id.app_slogan, "field 'mSloganText'");
    target.mSloganText = (TextView) view;
    view = finder.findRequiredView(source, R.id.market_logo, "field 'mMarketLogo'");
    target.mMarketLogo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.market_text, "field 'mMarketText'");
    target.mMarketText = (TextView) view;
    view = finder.findRequiredView(source, R.id.splash_footer_text, "field 'mFooterText'");
    target.mFooterText = (TextView) view;
  }

  public static void reset(com.talderex.daily.app.WelcomeActivity target) {
    target.mSloganText = null;
    target.mMarketLogo = null;
    target.mMarketText = null;
    target.mFooterText = null;
  }
}
