package com.talderex.daily.model;

import android.view.View;

/**
 * Clicks on a stream list's header and footer, reported to the host activity.
 */
public interface ListViewCallbacks {

    void onHeaderClick(View header);

    void onFooterClick(View footer);
}
