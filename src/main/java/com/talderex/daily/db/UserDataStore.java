/*
 * Tracks the active user id through the account callbacks. onInit and onLogin set it to the new
 * id, and onLogout clears it. onRemove clears it only when the removed id is the one held, so
 * removing another account leaves it as it is. The id is kept in this object alone.
 */
package com.talderex.daily.db;

import android.content.Context;

import com.talderex.daily.account.IAccountCallback;
import com.mcxiaoke.next.utils.LogUtils;

/**
 * Per-user data, keyed by the active user id. It follows the account changes; nothing is stored
 * for a user yet.
 */
public class UserDataStore implements IAccountCallback {
    private static final String TAG = UserDataStore.class.getSimpleName();

    private Context mContext;
    private String mUserId;

    public UserDataStore(Context context) {
        mContext = context;
    }

    @Override
    public void onInit(String newUserId) {
        LogUtils.v(TAG, "onInit() userId=" + newUserId);
        mUserId = newUserId;
    }

    @Override
    public void onLogin(String lastUserId, String newUserId) {
        LogUtils.v(TAG, "onLogin() lastUserId=" + lastUserId + " newUserId=" + newUserId);
        mUserId = newUserId;
    }

    @Override
    public void onLogout(String lastUserId) {
        LogUtils.v(TAG, "onLogout() lastUserId=" + lastUserId);
        mUserId = null;
    }

    @Override
    public void onRemove(String userId) {
        LogUtils.v(TAG, "onRemove() userId=" + userId);
        // The null check also means removing with a null id never clears the current user.
        if (userId != null && userId.equals(mUserId)) {
            mUserId = null;
        }
    }

}
