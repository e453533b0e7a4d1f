/*
 * Event carrying an AppTheme.ThemeMode in a final field set once. toString shows the mode for
 * logging.
 */
package com.talderex.daily.common.event;

import com.talderex.daily.theme.AppTheme;

public class ThemeChangedEvent implements IEvent {
    private final AppTheme.ThemeMode mTheme;

    public ThemeChangedEvent(AppTheme.ThemeMode tm) {
        mTheme = tm;
    }

    public AppTheme.ThemeMode getTheme() {
        return mTheme;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ThemeChangedEvent{");
        sb.append("mTheme=").append(mTheme);
        sb.append('}');
        return sb.toString();
    }
}
