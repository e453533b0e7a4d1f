/*
 * Wraps a PushMessage reference exactly as passed, with the same shape as PushDeleteEvent.
 */
package com.talderex.daily.common.event;

import com.talderex.daily.api.model.PushMessage;

public class PushReceivedEvent {
    private PushMessage mMessage;

    public PushReceivedEvent(PushMessage pm) {
        mMessage = pm;
    }

    public PushMessage getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        // Unlike PushDeleteEvent, the log label here matches the class name.
        final StringBuilder sb = new StringBuilder("PushReceivedEvent{");
        sb.append("mMessage=").append(mMessage);
        sb.append('}');
        return sb.toString();
    }
}
