/*
 * Handles one parcelled PushMessage per start() call. Messages without text are dropped. Otherwise
 * the numeric type chooses one of four handlers: caching and notifying about a post, deleting a
 * day's stored stream, showing a plain info notification, or clearing all data caches. A
 * PushReceivedEvent is posted after whichever handler ran. The notification helpers are static so
 * other code can reuse them, and each one builds its own PendingIntent keyed by a fresh id.
 */
package com.talderex.daily.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.talderex.daily.R;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.PushMessage;
import com.talderex.daily.app.WelcomeActivity;
import com.talderex.daily.common.event.PushDeleteEvent;
import com.talderex.daily.common.event.PushReceivedEvent;
import com.talderex.daily.controller.CacheController;
import com.talderex.daily.controller.DataController;
import com.talderex.daily.controller.DataHolder;
import com.talderex.daily.controller.StateMachine;
import com.talderex.daily.db.AppDataStore;
import com.talderex.daily.util.DateUtils;
import com.talderex.daily.util.StatUtils;
import com.mcxiaoke.next.utils.LogUtils;

import java.util.Date;

import jodd.datetime.JDateTime;

public class PushDataService extends BaseIntentService {

    private static final String TAG = PushDataService.class.getSimpleName();

    public PushDataService() {
        super(TAG);
    }

    /**
     * The PushMessage goes in as a Parcelable extra and is read back in onHandleIntentSafe under
     * the same key.
     */
    public static void start(Context context, PushMessage data) {
        final Intent intent = new Intent(context, PushDataService.class);
        intent.putExtra("com.talderex.daily.hd.extra.DATA", data);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntentSafe(Intent intent) {
        final PushMessage pm = intent.getParcelableExtra("com.talderex.daily.hd.extra.DATA");
        // doDelete parses the text as a date and the notifications show it as their content, so a
        // message without text is ignored before any stats or events.
        if (pm == null || pm.text == null) {
            return;
        }

        // 统计，收到推送
        StatUtils.onPushPostReceivedEvent(this, pm.id);

        // 1001 is a post, 1002 a delete, 1003 info and 1004 clear; any other code is shown as an
        // info notification.
        switch (pm.type) {
            case 1001: {
                doPost(pm);
                break;
            }
            case 1002: {
                doDelete(pm);
                break;
            }
            case 1003: {
                doInfo(pm);
                break;
            }
            case 1004: {
                doClear(pm);
                break;
            }
            default: {
                doInfo(pm); // 新类型兼容
                break;
            }
        }

        // Posted for every message that passed the null check, even when its handler did nothing,
        // such as a delete whose date failed to parse.
        postEvent(new PushReceivedEvent(pm));
    }

    private void doPost(PushMessage pm) {
        StatUtils.onPushPostReceivedEvent(this, pm.id);
        // The expiry flag is set unconditionally, even when no notification follows.
        StateMachine.getInstance().setCurrentDataExpired(true);
        final boolean isPushEnabled = getApp().getPreferenceController().isPushEnabled();
        final boolean isHomeVisible = StateMachine.getInstance().isHomeVisible();
        // A post notification and its pre-cached body appear only when push is enabled and the
        // home screen is not visible; with home visible, only the expiry flag changes.
        if (isPushEnabled && !isHomeVisible) {
            doCachePost(pm.id);
            showPostNotification(this, pm);
        }
    }

    /**
     * Any Throwable from fetching or caching is swallowed, so a network failure still lets doPost
     * show its notification.
     */
    private void doCachePost(int id) {
        final DataController dc = getApp().getDataController();
        Post post = null;
        try {
            post = dc.getPostFull(id);
            if (post != null) {
                final CacheController cc = getApp().getCacheController();
                cc.putPost(post);
            }
        } catch (Throwable ex) {
        }
    }

    private void doDelete(PushMessage pm) {
        // If the text does not parse, nothing is deleted and no PushDeleteEvent is posted; dt is
        // the formatted date string that deleteStream takes as its key.
        final Date date = DateUtils.parseDate(pm.text);
        if (date != null) {
            final String dt = DateUtils.getPrestoDate(new JDateTime(date));
            LogUtils.v(TAG, "doDelete() date=" + date + " dt=" + dt);
            // 清除缓存
            final CacheController cc = getApp().getCacheController();
            // The whole cache is cleared, not just entries for the pushed date.
            cc.clear();
            // 清除数据库该日期所在数据和旧版本数据
            final AppDataStore store = getApp().getAppDataStore();
            store.deleteStream(dt);
            store.deleteStream(AppDataStore.LIKED_STREAM_DATE);
            // 发送消息，用于刷新界面
            postEvent(new PushDeleteEvent(pm));
        }
    }

    private void doInfo(PushMessage pm) {
        showInfoNotification(this, pm);
    }

    /**
     * The message content is ignored; only DataCacheService.clearAll is triggered.
     */
    private void doClear(PushMessage pm) {
        DataCacheService.clearAll(this);
    }

    public static void showInfoNotification(Context context, PushMessage pm) {
        // The same id serves as the notification id and as the PendingIntent request code.
        final int id = DataHolder.getAutoId();
        // The content intent is an empty broadcast, so tapping an info notification opens no
        // activity and only dismisses it through auto-cancel.
        final PendingIntent pi = getEmptyPendingIntent(context, id);
        showNotification(context, id, pm.title, pm.text, pm.title, pi);
    }

    public static void showPostNotification(Context context, PushMessage pm) {
        final int id = DataHolder.getAutoId();
        final PendingIntent pi = getPostPendingIntent(context, id, pm);
        showNotification(context, id, pm.title, pm.text, pm.title, pi);
    }

    public static void showNotification(Context context, int id,
                                        CharSequence title, CharSequence text,
                                        CharSequence ticker, PendingIntent pi) {
        final long now = System.currentTimeMillis();
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        b.setSmallIcon(R.drawable.ic_status_notify);
        b.setContentIntent(pi);
        b.setTicker(title);
        b.setContentTitle(title);
        b.setContentText(text);
        b.setWhen(now);
        b.setOngoing(false);
        b.setAutoCancel(true);
        b.setOnlyAlertOnce(true);
        // Both notify calls use the same id, so the second replaces the first, and
        // setOnlyAlertOnce keeps that update from alerting again; failures from notify are
        // swallowed.
        try {
            nm.notify(id, b.build());
            b.setSmallIcon(R.drawable.ic_launcher);
            nm.notify(id, b.build());
        } catch (Exception ex) {
        }
    }

    private static PendingIntent getPostPendingIntent(Context context, int id, PushMessage pm) {
        final Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra("com.talderex.daily.hd.extra.DATA", pm);
        intent.putExtra("com.talderex.daily.hd.extra.PUSH", true);
        // NEW_TASK is needed because a PendingIntent launch from a notification has no calling
        // activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extras are not part of Intent equality, so the per-notification action and request code
        // keep FLAG_UPDATE_CURRENT from overwriting the PushMessage held by another pending post
        // notification.
        intent.setAction(String.valueOf(id));
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getEmptyPendingIntent(Context context, int id) {
        return PendingIntent.getBroadcast(context, id, new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
