/*
 * Stand-in for com.mcxiaoke.next.ui.widget.ShareTarget (the "next" ui module, not served): an
 * app-defined entry of AdvancedShareActionProvider's share menu, with its own click listener.
 */
package com.mcxiaoke.next.ui.widget;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class ShareTarget {
    public final CharSequence title;
    public final Drawable icon;
    public final MenuItem.OnMenuItemClickListener listener;

    public ShareTarget(CharSequence title, Drawable icon, MenuItem.OnMenuItemClickListener listener) {
        this.title = title;
        this.icon = icon;
        this.listener = listener;
    }
}
