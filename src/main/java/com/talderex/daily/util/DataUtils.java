/*
 * Resets the app's local user data: cleanData clears the cache controller and the stored stream,
 * removes every WebView cookie, cancels all of the app's notifications, records the push service
 * as unregistered and flags the current data as expired in the StateMachine singleton.
 */
package com.talderex.daily.util;

import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talderex.daily.MainApp;
import com.talderex.daily.controller.CacheController;
import com.talderex.daily.controller.StateMachine;
import com.talderex.daily.db.AppDataStore;

public final class DataUtils {

    public static void cleanData(MainApp app) {
        clearDataCache(app);
        clearCookies(app);
        clearNotifications(app);

        // 已注册推送服务标识
        app.getPreferenceController().savePushServiceRegistered(false);

        final StateMachine stateMachine = StateMachine.getInstance();
        stateMachine.setCurrentDataExpired(true);
    }

    // 清除未读通知列表
    public static void clearNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    // 清除Cookie数据
    private static void clearCookies(Context context) {
        // Older Android versions need a CookieSyncManager instance to exist before CookieManager
        // is used, so it is created first.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }

    // 清除已缓存的数据
    private static void clearDataCache(MainApp app) {
        AppDataStore store = app.getAppDataStore();
        CacheController cc = app.getCacheController();
        cc.clear();
        store.clearStream();
    }
}
