package com.talderex.daily.receiver;

import android.content.Context;
import android.content.Intent;

import com.talderex.daily.controller.OfflineHelper;
import com.talderex.daily.service.OfflineService;
import com.mcxiaoke.next.utils.LogUtils;

/**
 * Receives the two daily alarms that OfflineHelper sets and hands the check to OfflineService,
 * where OfflineHelper.autoCheck decides whether to download.
 */
public class AlarmReceiver extends BaseBroadcastReceiver {

    public static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.v(TAG, "onReceive() action=" + intent.getAction());
        if (OfflineHelper.ACTION_ALARM_OFFLINE_CHECK.equals(intent.getAction())) {
            OfflineService.autoCheck(context, false);
        }
    }
}
