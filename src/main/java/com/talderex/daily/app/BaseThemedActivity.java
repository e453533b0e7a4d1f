package com.talderex.daily.app;

import android.os.Bundle;

import com.talderex.daily.theme.ThemeValues;

/**
 * An activity that takes the app theme (or its dialog variant) before it is created.
 */
public abstract class BaseThemedActivity extends BaseActivity {

    private ThemeValues mThemeValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getApp().applyTheme(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * True to take the dialog style of the theme.
     */
    public boolean useDialogStyle() {
        return false;
    }

    public ThemeValues getThemeValues() {
        if (mThemeValues == null) {
            mThemeValues = ThemeValues.load(this);
        }
        return mThemeValues;
    }

}
