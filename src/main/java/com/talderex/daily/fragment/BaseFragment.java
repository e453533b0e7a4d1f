/*
 * Reports each page's start on resume and its end on pause to StatUtils under getPageName. It also
 * gives subclasses access to MainApp and its theme.
 */
package com.talderex.daily.fragment;

import com.talderex.daily.MainApp;
import com.talderex.daily.theme.AppTheme;
import com.talderex.daily.util.StatUtils;
import com.mcxiaoke.next.app.NextBaseFragment;

/**
 * Base of the app's fragments. The fragments that handle events register with EventBus
 * themselves.
 */
public abstract class BaseFragment extends NextBaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        StatUtils.onPageStart(getActivity(), getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatUtils.onPageEnd(getActivity(), getPageName());
    }

    public MainApp getApp() {
        return MainApp.get();
    }

    public AppTheme getAppTheme() {
        return getApp().getAppTheme();
    }

    /**
     * Used for both the start and the end report, so it should return the same name on every call.
     */
    protected abstract String getPageName();

}
