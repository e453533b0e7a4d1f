package com.talderex.daily.account;

/**
 * Told about account changes with the account info.
 */
public interface IAccountChangeCallback {

    void onAccountLogin(AccountInfo newAccount);

    void onAccountLogout(AccountInfo oldAccount);

    void onAccountRemoved(AccountInfo account);

    void onAccountAdded(AccountInfo account);
}
