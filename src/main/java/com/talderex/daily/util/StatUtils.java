/*
 * Each hook writes one info-level log line under TAG: the event name, then each value after a
 * single space, built by log. The Context parameters are accepted but never read. The only state
 * is sLaunchBeginTime, which onLaunchBegin sets and onLaunchEnd subtracts from the current time,
 * so onLaunchBegin has to run first for the logged launch time to mean anything.
 */
package com.talderex.daily.util;

import android.content.Context;

import com.mcxiaoke.next.utils.LogUtils;

/**
 * Usage statistics: launches, pages, account changes and user events. No analytics service is
 * used; each event is written to the log.
 */
public final class StatUtils {
    public static final String TAG = StatUtils.class.getSimpleName();

    /**
     * Wall-clock millis of the last onLaunchBegin. It stays 0 until that call, so an onLaunchEnd
     * that comes first logs the whole time since the epoch.
     */
    private static long sLaunchBeginTime;

    private StatUtils() {
    }

    /**
     * Each value goes through StringBuilder.append(Object), so a null prints as "null". For
     * example, log("post_start", "post=7", "from=home") writes "post_start post=7 from=home".
     */
    private static void log(String event, Object... values) {
        StringBuilder sb = new StringBuilder(event);
        for (Object value : values) {
            sb.append(' ').append(value);
        }
        LogUtils.i(TAG, sb.toString());
    }

    /**
     * Only the flag is logged; nothing here changes what gets logged afterwards.
     */
    public static void setDebugMode(Context context, boolean debug) {
        log("debug_mode", debug);
    }

    public static void init(Context context) {
        log("init");
    }

    public static void initWithInfo(Context context, long userId) {
        log("init", "user=" + userId);
    }

    public static void onLaunchBegin(Context context) {
        // Wall-clock time, so a clock change between begin and end skews the logged duration.
        sLaunchBeginTime = System.currentTimeMillis();
        log("launch_begin");
    }

    public static void onLaunchEnd(Context context) {
        // Example: a begin at 1000 and an end at 1350 log "launch_end time=350ms".
        log("launch_end", "time=" + (System.currentTimeMillis() - sLaunchBeginTime) + "ms");
    }

    public static void onPageStart(Context context, String pageName) {
        log("page_start", pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        log("page_end", pageName);
    }

    public static void onLogin(Context context, long userId) {
        log("login", "user=" + userId);
    }

    public static void onLogout(Context context) {
        log("logout");
    }

    /**
     * The caller's eventId becomes the event name itself, with no values after it.
     */
    public static void onEvent(Context context, String eventId) {
        log(eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        log(eventId, label);
    }

    public static void onIOExceptionEvent(Context context, String exceptionName) {
        log("io_exception", exceptionName);
    }

    public static void onOfflineEvent(Context context, boolean fromUser) {
        log("offline", "fromUser=" + fromUser);
    }

    public static void onCommentSendEvent(Context context, int postId) {
        log("comment_send", "post=" + postId);
    }

    public static void onCommentDeleteEvent(Context context, int postId) {
        log("comment_delete", "post=" + postId);
    }

    public static void onPostStartEvent(Context context, int postId, String from) {
        log("post_start", "post=" + postId, "from=" + from);
    }

    public static void onPostEndEvent(Context context, int postId, String from) {
        log("post_end", "post=" + postId, "from=" + from);
    }

    /**
     * timeCost is logged exactly as the caller measured it; nothing here times the post.
     */
    public static void onPostQuitEvent(Context context, int postId, String from, long timeCost) {
        log("post_quit", "post=" + postId, "from=" + from, "time=" + timeCost + "ms");
    }

    public static void onPostBreakEvent(Context context, int postId, String from, long timeCost) {
        log("post_break", "post=" + postId, "from=" + from, "time=" + timeCost + "ms");
    }

    public static void onPostLikeEvent(Context context, int postId, String from) {
        log("post_like", "post=" + postId, "from=" + from);
    }

    public static void onPostUnlikeEvent(Context context, int postId, String from) {
        log("post_unlike", "post=" + postId, "from=" + from);
    }

    public static void onPostShareEvent(Context context, int postId, String appName) {
        log("post_share", "post=" + postId, "app=" + appName);
    }

    public static void onPushPostReceivedEvent(Context context, int postId) {
        log("push_post_received", "post=" + postId);
    }

    public static void onPushPostClickedEvent(Context context, int postId) {
        log("push_post_clicked", "post=" + postId);
    }

}
