/*
 * Base for events that carry only an int of flags; toString prints the concrete subclass name, for
 * example DataCacheClearEvent{mFlags=3}.
 */
package com.talderex.daily.common.event;

abstract class AbstractFlagsEvent implements IEvent {
    private int mFlags;

    public AbstractFlagsEvent(int flags) {
        mFlags = flags;
    }

    public int getFlags() {
        return mFlags;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("{mFlags=").append(mFlags);
        sb.append('}');
        return sb.toString();
    }
}
