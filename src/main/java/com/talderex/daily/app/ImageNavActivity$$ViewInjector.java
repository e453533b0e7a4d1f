/*
 * Binds ImageNavActivity's pager, overlay container and overlay text to views in its layout.
 * inject looks up each id through the finder, casts the view and stores it in the activity's
 * package-private field, and reset sets all three fields back to null.
 */
package com.talderex.daily.app;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class ImageNavActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final ImageNavActivity target, Object source) {
        View view;
        // findRequiredView fails rather than returning null when the id is absent, and the quoted
        // field name labels that failure.
        view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
        target.mViewPager = (ViewPager) view;
        view = finder.findRequiredView(source, R.id.image_nav_overlay, "field 'mOverlayGroup'");
        target.mOverlayGroup = (ViewGroup) view;
        view = finder.findRequiredView(source, R.id.image_nav_overlay_text, "field 'mOverlayText'");
        target.mOverlayText = (TextView) view;
    }

    public static void reset(ImageNavActivity target) {
        target.mViewPager = null;
        target.mOverlayGroup = null;
        target.mOverlayText = null;
    }
}
