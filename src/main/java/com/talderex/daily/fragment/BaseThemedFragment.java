/*
 * Gives fragments typed access to their host BaseThemedActivity and its ThemeValues; the host must
 * be that type or the cast fails.
 */
package com.talderex.daily.fragment;

import com.talderex.daily.app.BaseThemedActivity;
import com.talderex.daily.theme.ThemeValues;

public abstract class BaseThemedFragment extends BaseFragment {

    public BaseThemedActivity getThemedActivity() {
        return (BaseThemedActivity) getActivity();
    }

    public ThemeValues getThemeValues() {
        return getThemedActivity().getThemeValues();
    }

}
