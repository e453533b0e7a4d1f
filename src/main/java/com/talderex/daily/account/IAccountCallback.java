package com.talderex.daily.account;

/**
 * Told about account changes by user id.
 */
public interface IAccountCallback {

    void onInit(String newUserId);

    void onLogin(String lastUserId, String newUserId);

    void onLogout(String lastUserId);

    void onRemove(String userId);
}
