/*
 * Carries a VersionInfo, the type DataController.checkVersion returns. It does not implement
 * IEvent, unlike several sibling events.
 */
package com.talderex.daily.common.event;

import com.talderex.daily.api.model.VersionInfo;

public class VersionCheckEvent {
    private VersionInfo mInfo;

    public VersionCheckEvent(VersionInfo info) {
        mInfo = info;
    }

    public VersionInfo getInfo() {
        return mInfo;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VersionCheckEvent{");
        sb.append("mInfo=").append(mInfo);
        sb.append('}');
        return sb.toString();
    }
}
