/*
 * Gives every activity of the app a shared lifecycle. It joins the default EventBus in onCreate
 * and leaves it in onDestroy, and it reports page start and end to StatUtils in onResume and
 * onPause under the subclass's getPageName. It also turns incoming events into callbacks: account
 * events go to onAccountLogin or onAccountLogout, which subclasses override, a theme change
 * recreates the activity and the quit event finishes it.
 */
package com.talderex.daily.app;

import android.os.Bundle;

import com.talderex.daily.MainApp;
import com.talderex.daily.account.AccountInfo;
import com.talderex.daily.common.event.AccountEvent;
import com.talderex.daily.common.event.AppCommonEvent;
import com.talderex.daily.common.event.ThemeChangedEvent;
import com.talderex.daily.util.StatUtils;
import com.mcxiaoke.next.app.NextBaseActivity;
import com.mcxiaoke.next.utils.LogUtils;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's activities. Each one is registered with EventBus from onCreate to onDestroy,
 * so events also arrive while it is paused; subclasses only declare their onEventMainThread
 * methods. Account changes, theme changes and the quit request are handled here.
 */
public abstract class BaseActivity extends NextBaseActivity {
    public static final String TAG = BaseActivity.class.getSimpleName();
    public static final boolean DEBUG = MainApp.DEBUG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus finds the onEventMainThread methods by name and calls them on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatUtils.onPageStart(this, getPageName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatUtils.onPageEnd(this, getPageName());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate; without it the bus would keep a reference to the
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public MainApp getApp() {
        return (MainApp) getApplication();
    }

    protected abstract String getPageName();

    protected void onAccountLogin(AccountInfo newAccount) {
    }

    protected void onAccountLogout(AccountInfo oldAccount) {
    }

    public void onEventMainThread(AccountEvent event) {
        if (DEBUG) {
            LogUtils.v(TAG, "onEventMainThread() " + event + " activity=" + this);
        }
        switch (event.getType()) {
            case LOGIN:
                onAccountLogin(event.getAccountInfo());
                break;
            case LOGOUT:
                onAccountLogout(event.getAccountInfo());
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(ThemeChangedEvent event) {
        // recreate rebuilds the activity, so the theme applied during onCreate by
        // BaseThemedActivity takes effect.
        recreate();
    }

    public void onEventMainThread(AppCommonEvent event) {
        if (event.getType() == AppCommonEvent.TYPE_QUIT_APP) {
            finish();
        }
    }

}
