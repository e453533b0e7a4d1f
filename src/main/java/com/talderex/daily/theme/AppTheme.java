/*
 * Tracks the app's current theme name and picks between two ThemeMode entries, light and dark,
 * each pairing an activity style with a dialog style. Construction builds the fixed map and loads
 * the saved dark-mode flag from PreferenceController. After that, each switch that changes the
 * name stores the flag back and posts a ThemeChangedEvent on the default EventBus. The remaining
 * getters derive style ids, drawable ids and asset or resource URLs from the current name.
 */
package com.talderex.daily.theme;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.app.BaseThemedActivity;
import com.talderex.daily.common.event.ThemeChangedEvent;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.daily.model.IApplication;
import com.mcxiaoke.next.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppTheme implements IApplication {

    private static final String TAG = AppTheme.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Each format takes the theme name, so the dark name yields the asset page post.dark.html.
     */
    private static final String TEMPLATE_URL_FORMAT = "file:///android_asset/post.%1$s.html";
    private static final String DEFAULT_WEB_IMAGE_FORMAT = "file:///android_res/drawable/ic_default_web_image_%1$s.png";
    private static final String AUTHOR_AVATAR_URL_FORMAT = "file:///android_res/drawable/ic_default_avatar_%1$s.png";

    private MainApp mApp;
    private String mName;
    private Map<String, ThemeMode> mMap;

    public AppTheme(MainApp app) {
        mApp = app;
        initThemes();
    }

    private void initThemes() {
        ThemeMode light = new ThemeMode(ThemeMode.LIGHT,
                R.style.AppTheme_Light, R.style.AppTheme_Dialog_Light);
        ThemeMode dark = new ThemeMode(ThemeMode.DARK,
                R.style.AppTheme_Dark, R.style.AppTheme_Dialog_Dark);
        // The map is made unmodifiable, so the two entries cannot change after construction.
        final Map<String, ThemeMode> map = new HashMap<String, ThemeMode>(5);
        map.put(light.name, light);
        map.put(dark.name, dark);
        mMap = Collections.unmodifiableMap(map);
        // mName is still null here, so the switchTheme inside loadTheme always takes effect. It
        // writes the same flag back and posts a ThemeChangedEvent during construction.
        loadTheme();
    }

    private void notifyThemeChanged() {
        EventBus.getDefault().post(new ThemeChangedEvent(getTheme()));
    }

    private void loadTheme() {
        PreferenceController pc = getApp().getPreferenceController();
        boolean darkMode = pc.isDarkMode();
        String themeName = darkMode ? ThemeMode.DARK : ThemeMode.LIGHT;
        switchTheme(themeName);
    }

    private void saveTheme() {
        PreferenceController pc = getApp().getPreferenceController();
        pc.saveDarkMode(isDarkMode());
    }

    @Override
    public MainApp getApp() {
        return mApp;
    }

    /**
     * Goes from light to dark, and from any other name to light. Because the target always differs
     * from the current name, the result is always true.
     */
    public boolean toggleTheme() {
        return ThemeMode.LIGHT.equals(mName)
                ? switchTheme(ThemeMode.DARK) : switchTheme(ThemeMode.LIGHT);
    }

    /**
     * Returns false with no side effects when the name is unchanged; the comparison tolerates
     * null. The name is not checked against the map. Any name other than light or dark makes
     * getTheme return null, so getThemeId and getDialogThemeId would throw, and it saves dark mode
     * as false.
     */
    public boolean switchTheme(String name) {
        if (StringUtils.nullSafeEquals(mName, name)) {
            return false;
        }
        mName = name;
        saveTheme();
        notifyThemeChanged();
        return true;
    }

    public ThemeMode getTheme() {
        return mMap.get(mName);
    }

    public String getThemeName() {
        return mName;
    }

    public boolean isDarkMode() {
        return ThemeMode.DARK.equals(mName);
    }

    public int getThemeId() {
        return getTheme().id;
    }

    public int getDialogThemeId() {
        return getTheme().dialog_res_id;
    }

    /**
     * Dialog-style activities get the dialog style id, and all others get the main style.
     * Activity.setTheme affects only views inflated after it.
     */
    public void applyTheme(BaseThemedActivity activity) {
        if (activity.useDialogStyle()) {
            activity.setTheme(getDialogThemeId());
        } else {
            activity.setTheme(getThemeId());
        }
    }

    public int getDefaultAvatarResId() {
        return isDarkMode() ? R.drawable.ic_default_avatar_dark : R.drawable.ic_default_avatar_light;
    }

    public int getDefaultImageResId() {
        return isDarkMode() ? R.drawable.ic_default_image_dark : R.drawable.ic_default_image_light;
    }

    public int getDefaultImageSquareResId() {
        return isDarkMode() ? R.drawable.ic_default_image_square_dark : R.drawable.ic_default_image_square_light;
    }

    public String getWebImageDefault() {
        return String.format(DEFAULT_WEB_IMAGE_FORMAT, getThemeName());
    }

    public String getWebTemplateUrl() {
        return String.format(TEMPLATE_URL_FORMAT, getThemeName());
    }

    public String getAuthorAvatarUrl() {
        return String.format(AUTHOR_AVATAR_URL_FORMAT, getThemeName());
    }

    /**
     * Immutable pairing of a theme name with its activity style id and dialog style id.
     */
    public static class ThemeMode {
        public static final String LIGHT = "light";
        public static final String DARK = "dark";

        public final String name;
        public final int id;
        public final int dialog_res_id;

        public ThemeMode(String name, int id, int dialog_res_id) {
            this.name = name;
            this.id = id;
            this.dialog_res_id = dialog_res_id;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ThemeMode{");
            sb.append("name='").append(name).append('\'');
            sb.append(", id=").append(id);
            sb.append(", dialog_res_id=").append(dialog_res_id);
            sb.append('}');
            return sb.toString();
        }
    }

}
