/*
 * Wraps a PushMessage reference as given. toString labels it RemotePostDeleteEvent rather than the
 * class name, which matters when searching logs.
 */
package com.talderex.daily.common.event;

import com.talderex.daily.api.model.PushMessage;

public class PushDeleteEvent {
    private PushMessage mMessage;

    public PushDeleteEvent(PushMessage pm) {
        mMessage = pm;
    }

    public PushMessage getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RemotePostDeleteEvent{");
        sb.append("mMessage=").append(mMessage);
        sb.append('}');
        return sb.toString();
    }
}
