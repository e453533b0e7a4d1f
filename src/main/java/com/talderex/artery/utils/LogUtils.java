package com.talderex.artery.utils;

/**
 * The artery SDK's log calls, passed on to the app's logger.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void d(String tag, Object msg) {
        com.mcxiaoke.next.utils.LogUtils.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        com.mcxiaoke.next.utils.LogUtils.d(tag, msg);
    }

    public static void e(String msg) {
        com.mcxiaoke.next.utils.LogUtils.e(msg);
    }
}
