/*
 * Wraps an OfflineController.DownloadStatus in an event whose final field is set once in the
 * constructor.
 */
package com.talderex.daily.common.event;

import com.talderex.daily.controller.OfflineController;

public class OfflineResultEvent implements IEvent {
    private final OfflineController.DownloadStatus mStatus;

    public OfflineResultEvent(OfflineController.DownloadStatus status) {
        mStatus = status;
    }

    public OfflineController.DownloadStatus getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        // Log text starts with OfflineCompleteEvent rather than the class name, so searches in
        // logs must use that word.
        final StringBuilder sb = new StringBuilder("OfflineCompleteEvent{");
        sb.append("mStatus=").append(mStatus);
        sb.append('}');
        return sb.toString();
    }
}
