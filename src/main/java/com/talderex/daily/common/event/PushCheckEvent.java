/*
 * Fixed snapshot of two booleans, enabled and registered, set once in the constructor. The getters
 * and toString read them back without change.
 */
package com.talderex.daily.common.event;

public class PushCheckEvent {

    private final boolean mEnabled;
    private final boolean mRegistered;

    public PushCheckEvent(boolean enabled, boolean registered) {
        mEnabled = enabled;
        mRegistered = registered;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isRegistered() {
        return mRegistered;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PushCheckEvent{");
        sb.append("mEnabled=").append(mEnabled);
        sb.append(", mRegistered=").append(mRegistered);
        sb.append('}');
        return sb.toString();
    }
}
