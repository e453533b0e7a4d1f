package com.talderex.daily.model;

/**
 * Drawer menu selection, reported to the host activity.
 */
public interface MenuCallbacks {

    void onMenuItemSelected(int position, MenuItemInfo item);
}
