/*
 * Refreshes the logged-in user's profile from the server. It does nothing when no one is logged in
 * or when the preference says no update is due. Otherwise it records the attempt time, fetches the
 * user by the active uid, hands the result to AccountController and posts a UserUpdateEvent.
 */
package com.talderex.daily.service;

import android.content.Context;
import android.content.Intent;

import com.talderex.daily.account.AccountController;
import com.talderex.daily.common.event.UserUpdateEvent;
import com.talderex.daily.controller.DataController;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.model.User;
import com.mcxiaoke.next.utils.LogUtils;

/**
 * 更新用户头像
 */
public class UserUpdateService extends BaseIntentService {

    private static final String TAG = UserUpdateService.class.getSimpleName();

    public UserUpdateService() {
        super(TAG);
    }

    public static void updateUser(Context context) {
        final Intent intent = new Intent(context, UserUpdateService.class);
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
        // Only logged; updateUser sets no cmd, so it logs CMD_NONE.
        final int cmd = intent.getIntExtra("com.talderex.daily.hd.extra.cmd", ServiceConstants.CMD_NONE);
        LogUtils.v(TAG, "onHandleIntent() cmd:" + cmd);
        doUpdateUser(intent);
    }

    private void doUpdateUser(Intent intent) {
        final boolean loggedIn = getApp().isLogin();
        if (!loggedIn) {
            LogUtils.v(TAG, "doUpdateUser() not login, ignore.");
            return;
        }

        final PreferenceController pc = getApp().getPreferenceController();
        boolean updateNeeded = pc.isNeedAccountUserUpdate();
        if (!updateNeeded) {
            LogUtils.v(TAG, "doUpdateUser() recent update, ignore.");
            return;
        }
        // The attempt time is saved before the request, so a failed fetch still counts and is not
        // retried until isNeedAccountUserUpdate allows it again.
        pc.saveLastAccountUserUpdate();

        final String myUid = getApp().getActiveUid();
        final DataController dc = getApp().getDataController();
        final AccountController ac = getApp().getAccountController();
        try {
            final User user = dc.getUser(myUid);
            // A null user means no account change and no event. Any Throwable from the fetch or
            // update is logged and dropped.
            if (user != null) {
                ac.updateUser(user);
                postEvent(new UserUpdateEvent(user));
            }
        } catch (Throwable ex) {
            LogUtils.e(TAG, "doUpdateUser() ex=" + ex);
        }
    }
}
