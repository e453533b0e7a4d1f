/*
 * Reconciles the push-enabled setting with the device's registration on the server. Each run takes
 * the saved enabled flag, or the boolean extra when one is given, and compares it with the saved
 * registration flag. It registers or unregisters through DataController only when the two
 * disagree. It then stores the resulting registration flag and posts a PushCheckEvent whenever an
 * attempt was made. Only the registration flag is written back; the enabled preference itself is
 * never changed here.
 */
package com.talderex.daily.service;

import android.content.Context;
import android.content.Intent;

import com.talderex.api.ApiError;
import com.talderex.daily.common.event.PushCheckEvent;
import com.talderex.daily.controller.DataController;
import com.talderex.daily.controller.PreferenceController;
import com.mcxiaoke.next.utils.LogUtils;

public class PushCheckService extends BaseIntentService {

    private static final String TAG = PushCheckService.class.getSimpleName();

    public PushCheckService() {
        super(TAG);
    }

    /**
     * Sends no extra, so doSync acts on the saved enabled preference alone.
     */
    public static void sync(Context context) {
        final Intent intent = new Intent(context, PushCheckService.class);
        context.startService(intent);
    }

    /**
     * The boolean overrides the saved preference for this run only, because doSync persists the
     * registration flag and not the enabled one.
     */
    public static void sync(Context context, boolean enabled) {
        final Intent intent = new Intent(context, PushCheckService.class);
        intent.putExtra("com.talderex.daily.hd.extra.BOOLEAN", enabled);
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
        // The command extra is only logged; neither sync method sets it, so their intents log
        // CMD_NONE (0).
        final int cmd = intent.getIntExtra("com.talderex.daily.hd.extra.cmd", ServiceConstants.CMD_NONE);
        LogUtils.v(TAG, "onHandleIntent() cmd:" + cmd);
        doSync(intent);
    }

    private void doSync(Intent intent) {
        final PreferenceController pc = getApp().getPreferenceController();
        final boolean savedPushEnabled = pc.isPushEnabled();
        final boolean savedPushRegistered = pc.isPushServiceRegistered();

        boolean pushEnabled = savedPushEnabled;
        boolean pushRegistered = savedPushRegistered;
        boolean success = false;
        boolean stateChanged = false;

        if (intent.hasExtra("com.talderex.daily.hd.extra.BOOLEAN")) {
            pushEnabled = intent.getBooleanExtra("com.talderex.daily.hd.extra.BOOLEAN", savedPushEnabled);
        }

        // Example: enabled true and registered false leads to a registration attempt; if it
        // throws, pushRegistered stays false but stateChanged is still true. When the flags
        // already match, nothing is called and no event is posted.
        if (pushEnabled && !pushRegistered) {
            success = registerDevice();
            if (success) {
                pushRegistered = true;
            }
            stateChanged = true;
        } else if (!pushEnabled && pushRegistered) {
            success = unregisterDevice();
            if (success) {
                pushRegistered = false;
            }
            stateChanged = true;
        }

        // Written on every run, so a failed attempt stores the unchanged value and the next sync
        // retries.
        pc.savePushServiceRegistered(pushRegistered);
        if (stateChanged) {
            // The event pairs the requested enabled flag with the actual registration, so
            // listeners can spot a failed attempt when the two differ.
            postEvent(new PushCheckEvent(pushEnabled, pushRegistered));
        }
    }

    /**
     * Returns true only if registerDevice returns normally; any exception is logged and turns into
     * false.
     */
    private boolean registerDevice() {
        boolean success = false;
        final DataController dc = getApp().getDataController();
        try {
            dc.registerDevice();
            success = true;
        } catch (Exception ex) {
            LogUtils.e(TAG, "registerDevice() ex=" + ex);
        }
        return success;
    }

    private boolean unregisterDevice() {
        boolean success = false;
        final DataController dc = getApp().getDataController();
        try {
            dc.unregisterDevice();
            success = true;
        } catch (ApiError apiError) {
            // ApiError is caught ahead of the generic Exception so its status can be inspected;
            // any status other than 404 leaves success false.
            LogUtils.e(TAG, "unregisterDevice() ex=" + apiError);
            // a device unknown to the server counts as unregistered
            success = apiError.status == 404;
        } catch (Exception ex) {
            LogUtils.e(TAG, "unregisterDevice() ex=" + ex);
        }
        return success;
    }
}
