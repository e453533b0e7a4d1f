package com.talderex.daily.theme;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.talderex.daily.R;
import com.talderex.daily.app.BaseThemedActivity;

/**
 * Snapshot of the AppTheme styleable attributes for the current app theme. Values are copied when
 * load runs, so after a theme switch a fresh load is needed to see the new ones.
 */
public final class ThemeValues {

    private static final String TAG = ThemeValues.class.getSimpleName();
    private static final boolean DEBUG = false;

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

    public int badgeNumberBackgroundRound;
    public int badgeNumberBackgroundOval;

    public static ThemeValues load(final BaseThemedActivity activity) {
        final int theme_id;
        // Picks the same dialog or normal style id that AppTheme.applyTheme sets on the activity,
        // so the values match the activity's look.
        if (activity.useDialogStyle()) {
            theme_id = activity.getApp().getAppTheme().getDialogThemeId();
        } else {
            theme_id = activity.getApp().getAppTheme().getThemeId();
        }
        final int[] attrs = R.styleable.AppTheme;
        final ThemeValues res = new ThemeValues();
        final Resources.Theme theme = activity.getTheme();
        // With an explicit style id, attributes are resolved from that style resource and not from
        // the activity's current theme.
        final TypedArray a = theme.obtainStyledAttributes(theme_id, attrs);

        // indices below refer to positions in R.styleable.AppTheme
        res.colorForeground = a.getColor(0, 0);
        res.colorForegroundTranslucent = a.getColor(1, 0);
        res.colorBackground = a.getColor(2, 0);
        res.colorBackgroundHighlight = a.getColor(3, 0);

        // getDrawable gives null, and getColor and getResourceId give 0, when the style leaves an
        // attribute out. Callers must allow for those defaults.
        res.backgroundPrimary = a.getDrawable(4);
        res.backgroundSecondary = a.getDrawable(5);
        res.backgroundHighlight = a.getDrawable(6);

        res.textColorPrimary = a.getColor(7, 0);
        res.textColorSecondary = a.getColor(8, 0);
        res.textColorTertiary = a.getColor(9, 0);

        res.textColorPrimaryInverse = a.getColor(10, 0);
        res.textColorSecondaryInverse = a.getColor(11, 0);
        res.textColorTertiaryInverse = a.getColor(12, 0);

        res.textColorTitleRead = a.getColor(13, 0);
        res.textColorTitleNotRead = a.getColor(14, 0);
        res.textColorContentRead = a.getColor(15, 0);
        res.textColorContentNotRead = a.getColor(16, 0);
        res.textColorLink = a.getColor(17, 0);

        res.listDividerPrimary = a.getDrawable(19);
        res.listDividerSecondary = a.getDrawable(20);

        res.actionBarBackground = a.getDrawable(21);

        res.drawerItemSelectedTextColor = a.getColor(26, 0);
        res.drawerBackground = a.getDrawable(27);
        res.drawerItemSelectedBackground = a.getDrawable(29);

        // Indices here are not in ascending order. Each one must match its field's attribute in
        // the styleable, so reordering the declared attributes silently swaps values with no
        // error.
        res.buttonFillBackgroundResId = a.getResourceId(37, 0);
        res.buttonStrokeBackgroundResId = a.getResourceId(36, 0);
        res.loginBoxBackgroundResId = a.getResourceId(35, 0);
        res.listMarkIconResId = a.getResourceId(30, 0);

        res.defaultAvatarResId = a.getResourceId(24, 0);
        res.defaultPlaceHolderResId = a.getResourceId(25, 0);

        res.navIconCurrentResId = a.getResourceId(40, 0);
        res.navIconPastResId = a.getResourceId(41, 0);
        res.navIconLikesResId = a.getResourceId(42, 0);
        res.navIconSettingResId = a.getResourceId(43, 0);
        res.navIconOfflineResId = a.getResourceId(44, 0);

        res.abNavigationDrawerResId = a.getResourceId(46, 0);
        res.abIconShareResId = a.getResourceId(47, 0);
        res.abIconSendResId = a.getResourceId(48, 0);
        res.abIconSendReverseResId = a.getResourceId(49, 0);
        res.abIconFavOnResId = a.getResourceId(50, 0);
        res.abIconFavOffResId = a.getResourceId(51, 0);
        res.abIconCommentResId = a.getResourceId(52, 0);
        res.abIconMoreResId = a.getResourceId(53, 0);

        res.badgeNumberBackgroundRound = a.getResourceId(22, 0);
        res.badgeNumberBackgroundOval = a.getResourceId(23, 0);

        // recycle comes after the last read, because the TypedArray must not be used once
        // recycled.
        a.recycle();

        return res;
    }

}
