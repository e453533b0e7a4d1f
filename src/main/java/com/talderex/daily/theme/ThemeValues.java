/*
 * Copies one theme's attributes into a plain object of public fields, so views can read colours,
 * drawables and resource ids without looking them up again. load takes the current style id from
 * AppTheme, using the dialog variant for dialog-style activities. It resolves the AppTheme
 * styleable attributes against that style through the activity's Resources.Theme, copies each one
 * into a field and recycles the TypedArray. Each load builds a fresh object, and nothing here
 * updates an existing one after a theme switch.
 */
package com.talderex.daily.theme;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.talderex.daily.R;
import com.talderex.daily.app.BaseThemedActivity;

public final class ThemeValues {

    private static final String TAG = ThemeValues.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Colours are packed ARGB ints. When the style lacks the attribute they are 0, which is fully
     * transparent.
     */
    public int colorForeground;
    public int colorForegroundTranslucent;
    public int colorBackground;
    public int colorBackgroundHighlight;

    public int textColorPrimary;
    public int textColorSecondary;
    public int textColorTertiary;

    public int textColorPrimaryInverse;
    public int textColorSecondaryInverse;
    public int textColorTertiaryInverse;

    /**
     * Drawables are null when the style does not define the attribute.
     */
    public Drawable backgroundPrimary;
    public Drawable backgroundSecondary;
    public Drawable backgroundHighlight;

    public Drawable listDividerPrimary;
    public Drawable listDividerSecondary;

    public Drawable actionBarBackground;

    public int textColorTitleRead;
    public int textColorTitleNotRead;
    public int textColorContentRead;
    public int textColorContentNotRead;
    public int textColorLink;

    public int drawerItemSelectedTextColor;
    public Drawable drawerBackground;
    public Drawable drawerItemSelectedBackground;

    /**
     * Resource ids, 0 when the attribute is undefined, for callers that set backgrounds or icons
     * by id.
     */
    public int buttonFillBackgroundResId;
    public int buttonStrokeBackgroundResId;
    public int loginBoxBackgroundResId;
    public int listMarkIconResId;

    public int defaultAvatarResId;
    public int defaultPlaceHolderResId;

    public int navIconCurrentResId;
    public int navIconPastResId;
    public int navIconLikesResId;
    public int navIconSettingResId;
    public int navIconOfflineResId;

    public int abNavigationDrawerResId;
    public int abIconShareResId;
    public int abIconSendResId;
    public int abIconSendReverseResId;
    public int abIconFavOnResId;
    public int abIconFavOffResId;
    public int abIconCommentResId;
    public int abIconMoreResId;

    /**
     * These also hold resource ids from getResourceId, even though their names lack the ResId
     * suffix.
     */
    public int badgeNumberBackgroundRound;
    public int badgeNumberBackgroundOval;

    /**
     * The style id is chosen the same way AppTheme.applyTheme chooses it, so the values match the
     * style the activity was given.
     */
    public static ThemeValues load(final BaseThemedActivity activity) {
        final int theme_id;
        if (activity.useDialogStyle()) {
            theme_id = activity.getApp().getAppTheme().getDialogThemeId();
        } else {
            theme_id = activity.getApp().getAppTheme().getThemeId();
        }
        // The order of this attribute array defines the R.styleable.AppTheme_* indexes used below.
        final int[] attrs = R.styleable.AppTheme;
        final ThemeValues res = new ThemeValues();
        final Resources.Theme theme = activity.getTheme();
        // Reads the values that style resource theme_id defines for each attribute in attrs,
        // resolved through the activity's theme.
        final TypedArray a = theme.obtainStyledAttributes(theme_id, attrs);

        // Every color read falls back to 0 when the attribute is missing.
        res.colorForeground = a.getColor(R.styleable.AppTheme_colorForeground, 0);
        res.colorForegroundTranslucent = a.getColor(R.styleable.AppTheme_colorForegroundTranslucent, 0);
        res.colorBackground = a.getColor(R.styleable.AppTheme_colorBackground, 0);
        res.colorBackgroundHighlight = a.getColor(R.styleable.AppTheme_colorBackgroundHighlight, 0);

        res.backgroundPrimary = a.getDrawable(R.styleable.AppTheme_backgroundPrimary);
        res.backgroundSecondary = a.getDrawable(R.styleable.AppTheme_backgroundSecondary);
        res.backgroundHighlight = a.getDrawable(R.styleable.AppTheme_backgroundHighlight);

        res.textColorPrimary = a.getColor(R.styleable.AppTheme_textColorPrimary, 0);
        res.textColorSecondary = a.getColor(R.styleable.AppTheme_textColorSecondary, 0);
        res.textColorTertiary = a.getColor(R.styleable.AppTheme_textColorTertiary, 0);

        res.textColorPrimaryInverse = a.getColor(R.styleable.AppTheme_textColorPrimaryInverse, 0);
        res.textColorSecondaryInverse = a.getColor(R.styleable.AppTheme_textColorSecondaryInverse, 0);
        res.textColorTertiaryInverse = a.getColor(R.styleable.AppTheme_textColorTertiaryInverse, 0);

        res.textColorTitleRead = a.getColor(R.styleable.AppTheme_textColorTitleRead, 0);
        res.textColorTitleNotRead = a.getColor(R.styleable.AppTheme_textColorTitleNotRead, 0);
        res.textColorContentRead = a.getColor(R.styleable.AppTheme_textColorContentRead, 0);
        res.textColorContentNotRead = a.getColor(R.styleable.AppTheme_textColorContentNotRead, 0);
        res.textColorLink = a.getColor(R.styleable.AppTheme_textColorLink, 0);

        res.listDividerPrimary = a.getDrawable(R.styleable.AppTheme_listDividerPrimary);
        res.listDividerSecondary = a.getDrawable(R.styleable.AppTheme_listDividerSecondary);

        res.actionBarBackground = a.getDrawable(R.styleable.AppTheme_actionBarBackground);

        res.drawerItemSelectedTextColor = a.getColor(R.styleable.AppTheme_drawerItemSelectedTextColor, 0);
        res.drawerBackground = a.getDrawable(R.styleable.AppTheme_drawerBackground);
        res.drawerItemSelectedBackground = a.getDrawable(R.styleable.AppTheme_drawerItemSelectedBackground);

        // getResourceId returns only the id without loading the resource, so callers decide when
        // to inflate it.
        res.buttonFillBackgroundResId = a.getResourceId(R.styleable.AppTheme_buttonFillBackground, 0);
        res.buttonStrokeBackgroundResId = a.getResourceId(R.styleable.AppTheme_buttonStrokeBackground, 0);
        res.loginBoxBackgroundResId = a.getResourceId(R.styleable.AppTheme_loginBoxBackground, 0);
        res.listMarkIconResId = a.getResourceId(R.styleable.AppTheme_listMarkIcon, 0);

        res.defaultAvatarResId = a.getResourceId(R.styleable.AppTheme_defaultAvatar, 0);
        res.defaultPlaceHolderResId = a.getResourceId(R.styleable.AppTheme_defaultPlaceHolder, 0);

        res.navIconCurrentResId = a.getResourceId(R.styleable.AppTheme_navIconCurrent, 0);
        res.navIconPastResId = a.getResourceId(R.styleable.AppTheme_navIconPast, 0);
        res.navIconLikesResId = a.getResourceId(R.styleable.AppTheme_navIconLikes, 0);
        res.navIconSettingResId = a.getResourceId(R.styleable.AppTheme_navIconSetting, 0);
        res.navIconOfflineResId = a.getResourceId(R.styleable.AppTheme_navIconOffline, 0);

        res.abNavigationDrawerResId = a.getResourceId(R.styleable.AppTheme_abNavigationDrawer, 0);
        res.abIconShareResId = a.getResourceId(R.styleable.AppTheme_abIconShare, 0);
        res.abIconSendResId = a.getResourceId(R.styleable.AppTheme_abIconSend, 0);
        res.abIconSendReverseResId = a.getResourceId(R.styleable.AppTheme_abIconSendReverse, 0);
        res.abIconFavOnResId = a.getResourceId(R.styleable.AppTheme_abIconFavOn, 0);
        res.abIconFavOffResId = a.getResourceId(R.styleable.AppTheme_abIconFavOff, 0);
        res.abIconCommentResId = a.getResourceId(R.styleable.AppTheme_abIconComment, 0);
        res.abIconMoreResId = a.getResourceId(R.styleable.AppTheme_abIconMore, 0);

        res.badgeNumberBackgroundRound = a.getResourceId(R.styleable.AppTheme_badgeNumberBackgroundRound, 0);
        res.badgeNumberBackgroundOval = a.getResourceId(R.styleable.AppTheme_badgeNumberBackgroundOval, 0);

        // Returns the array to the framework's pool. It must come after the last read, and the
        // array must not be used afterwards.
        a.recycle();

        return res;
    }

}
