/*
 * Schedules automatic offline checks and builds the notifications shown for a run. checkAlarmSet
 * sets two daily repeating alarms, one shortly after 06:00 and one shortly after 17:00, both
 * broadcasting the same action to AlarmReceiver, or cancels them when automatic download on Wi-Fi
 * is off. autoCheck starts a run through OfflineController only on Wi-Fi, with the setting on,
 * within the allowed hours and, unless told to ignore it, after enough time since the last check.
 * The notification methods post and cancel one progress and one result notification under fixed
 * ids.
 */
package com.talderex.daily.controller;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.app.WelcomeActivity;
import com.talderex.daily.receiver.AlarmReceiver;
import com.mcxiaoke.next.utils.NetworkUtils;

import java.util.Random;

import jodd.datetime.JDateTime;

public final class OfflineHelper {
    private static final String TAG = OfflineHelper.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final String ACTION_ALARM_OFFLINE_CHECK = "com.talderex.daily.hd.action.ACTION_ALARM_OFFLINE_CHECK";

    private static final Random RANDOM = new Random();

    /**
     * Five hours, 18,000,000 ms, the least gap between the last saved check and a new run in
     * autoCheck.
     */
    public static final long OFFLINE_INTERVAL = 5 * 60 * 60 * 1000L;
    public static final long OFFLINE_ERROR_ALARM = 10 * 60 * 1000L;

    /**
     * Both ids are taken once at class load and reused, so each show call replaces the
     * notification it posted before and the cancel calls find it.
     */
    private static final int mProgressId = DataHolder.getAutoId();
    private static final int mResultId = DataHolder.getAutoId();

    public static int getProgressId() {
        return mProgressId;
    }


    public static int getResultId() {
        return mResultId;
    }

    /**
     * Distinct request codes keep the two alarm PendingIntents apart although their intents are
     * equal, so each can be set and cancelled on its own.
     */
    public static final int REQ_OFFLINE_CHECK_FIRST = 1001;
    public static final int REQ_OFFLINE_CHECK_SECOND = 1002;
    public static final int REQ_OFFLINE_LAUNCH_APP = 2001;


    public static void autoCheck(Context ctx, boolean ignoreLastUpdate) {
        final boolean isWifi = NetworkUtils.isWifi(ctx);
        // Off Wi-Fi nothing happens, not even cancelling alarms.
        if (isWifi) {
            PreferenceController pc = MainApp.get().getPreferenceController();
            boolean enabled = pc.isOfflineAutoOnWifi();
            if (!enabled) {
                // With the setting off the alarms are cancelled too, so they stop firing until
                // checkAlarmSet sets them again.
                cancelAlarm(ctx);
                return;
            }
            JDateTime jdt = new JDateTime();
            int hour = jdt.getHour();
            // only check between 6 and 22 o'clock
            if (hour < 6 || hour > 22) {
                // Hours 6 through 22 pass, so a check at 22:45 still runs while one at 23:05 or
                // 05:59 stops here.
                return;
            }
            if (!ignoreLastUpdate) {
                long lastUpdate = pc.getOfflineLastCheckTime();
                long now = System.currentTimeMillis();
                long timeDiff = now - lastUpdate;
                // Example: last check at 08:00 and now 12:30 gives 4.5 hours, under five, so no
                // run starts.
                if (timeDiff < OFFLINE_INTERVAL) {
                    return;
                }
            }
            // startByAlarm returns false and does nothing if a run is already active.
            MainApp.get().getOfflineController().startByAlarm();
        }
    }

    public static void checkAlarmSet(MainApp app) {
        StateMachine sm = StateMachine.getInstance();
        boolean isSet = sm.isOfflineAlarmSet();
        if (!isSet) {
            // The flag is set before scheduling, so later calls do nothing while StateMachine
            // reports it set.
            sm.setOfflineAlarmSet(true);
            PreferenceController pc = app.getPreferenceController();
            boolean enabled = pc.isOfflineAutoOnWifi();
            checkAlarmSet(app, enabled);
        }
    }

    public static void checkAlarmSet(Context ctx, boolean isAutoOnWifi) {
        if (isAutoOnWifi) {
            setAlarm(ctx);
        } else {
            cancelAlarm(ctx);
        }
    }

    private static void cancelAlarm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getPendingIntent(ctx, REQ_OFFLINE_CHECK_FIRST));
        am.cancel(getPendingIntent(ctx, REQ_OFFLINE_CHECK_SECOND));
    }

    private static void setAlarm(Context ctx) {
        setFirstAlarm(ctx);
        setSecondAlarm(ctx);
    }

    // per-device minute offset derived from the UDID
    private static int getRandomMinutes(Context context) {
        final String identifier = MainApp.get(context).getUDID();
        final int code = identifier.hashCode();
        // The remainder keeps the sign of the hash code, so random lies in -14..14 and the result
        // in 16..44 minutes; the same identifier always gives the same offset.
        int random = code % 15;
        return 30 + random;
    }

    private static void setFirstAlarm(Context ctx) {
        final JDateTime now = new JDateTime();
        final JDateTime jdt = new JDateTime();
        jdt.setTime(6, getRandomMinutes(ctx), 0, 0);
        // Example: with an offset of 37 and now 07:10, 06:37 today has passed, so the first
        // trigger is 06:37 tomorrow, then every day.
        if (jdt.getTimeInMillis() < now.getTimeInMillis()) {
            jdt.addDay(1);
        }

        long triggerAtMillis = jdt.getTimeInMillis();
        PendingIntent pi = getPendingIntent(ctx, REQ_OFFLINE_CHECK_FIRST);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm fires.
        am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, pi);
    }

    private static void setSecondAlarm(Context ctx) {
        final JDateTime now = new JDateTime();
        final JDateTime jdt = new JDateTime();
        jdt.setTime(17, getRandomMinutes(ctx), 0, 0);
        if (jdt.getTimeInMillis() < now.getTimeInMillis()) {
            jdt.addDay(1);
        }

        long triggerAtMillis = jdt.getTimeInMillis();
        PendingIntent pi = getPendingIntent(ctx, REQ_OFFLINE_CHECK_SECOND);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, AlarmManager.INTERVAL_DAY, pi);
    }

    private static PendingIntent getPendingIntent(Context ctx, int id) {
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.setAction(OfflineHelper.ACTION_ALARM_OFFLINE_CHECK);
        // FLAG_UPDATE_CURRENT returns the existing PendingIntent for the same request code and
        // intent, so setting the alarms again replaces the earlier schedule instead of adding a
        // second one.
        return PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getEmptyPendingIntent(Context ctx) {
        Intent intent = new Intent();
        // An intent with no target, so tapping the ongoing progress notification starts no
        // activity.
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent getLaunchAppIntent(Context ctx) {
        Intent intent = new Intent(ctx, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, REQ_OFFLINE_LAUNCH_APP, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static NotificationCompat.Builder createBuilder(Context ctx) {
        String info = ctx.getString(R.string.offline_notify_progress_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_status_notify);
        builder.setContentIntent(getEmptyPendingIntent(ctx));
        builder.setTicker(info);
        builder.setContentTitle(info);
        // Ongoing and not auto-cancelled, so it stays until cancelProgressNotification or a later
        // notify under the same id.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        return builder;
    }

    public static void cancelProgressNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(getProgressId());
    }

    public static void cancelResultNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(getResultId());
    }

    public static void showStartNotification(Context ctx) {
        NotificationCompat.Builder builder = OfflineHelper.createBuilder(ctx);
        final String info = ctx.getString(R.string.offline_notify_progress_list_text);
        builder.setContentText(info);
        // Max 100 with progress 0 shows an empty determinate bar before any counts are known.
        builder.setProgress(100, 0, false);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(getProgressId(), builder.build());
        builder.setSmallIcon(R.drawable.ic_launcher);
        // Posting again under the same id replaces the first, so the shown notification carries
        // the launcher icon.
        nm.notify(getProgressId(), builder.build());
    }

    public static void showProgressNotification(Context ctx, OfflineController.DownloadStatus status) {
        NotificationCompat.Builder builder = OfflineHelper.createBuilder(ctx);
        final int max = status.totalCount;
        final int current = status.currentCount;
        final String text = ctx.getString(R.string.offline_notify_progress_image_text);

        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentText(text);
        // With totalCount 40 and currentCount 10 the bar is a quarter full.
        builder.setProgress(max, current, false);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(getProgressId(), builder.build());
    }

    public static void showResultNotification(Context ctx, final OfflineController.DownloadStatus status) {
        final int count = status.itemCount;
        final float trafficUsed = (status.trafficRx * 1.0f / (1024 * 1024.0f));
        final boolean success = status.success;

        // The success flag alone picks both title and text.
        final int titleId = success ? R.string.offline_notify_result_success_title : R.string.offline_notify_result_failure_title;
        final int textId = success ? R.string.offline_notify_result_success_text : R.string.offline_notify_result_failure_text;

        final String title = ctx.getString(titleId);
        final String text = ctx.getString(textId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_status_notify);
        // Unlike the progress notification, tapping the result opens WelcomeActivity in a new
        // task, and auto-cancel then dismisses it.
        builder.setContentIntent(getLaunchAppIntent(ctx));
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(getResultId(), builder.build());
        builder.setSmallIcon(R.drawable.ic_launcher);
        nm.notify(getResultId(), builder.build());
    }
}
