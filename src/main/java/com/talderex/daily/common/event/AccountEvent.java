/*
 * Pairs an account change kind with the AccountInfo it concerns. The info is also a public field,
 * so getAccountInfo returns whatever was last assigned to it.
 */
package com.talderex.daily.common.event;

import com.talderex.daily.account.AccountInfo;

public class AccountEvent {

    public AccountInfo mAccountInfo;
    private Type mType;

    public AccountEvent(Type type, AccountInfo info) {
        mType = type;
        mAccountInfo = info;
    }

    public Type getType() {
        return mType;
    }

    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    @Override
    public String toString() {
        // Log text starts with AccountChangeEvent, not the class name.
        final StringBuilder sb = new StringBuilder("AccountChangeEvent{");
        sb.append("mType=").append(mType);
        sb.append(", mAccountInfo=").append(mAccountInfo);
        sb.append('}');
        return sb.toString();
    }

    public static enum Type {
        LOGIN, LOGOUT, ADDED, REMOVED
    }
}
