/*
 * Event with no state beyond the inherited flags.
 */
package com.talderex.daily.common.event;

public class ImageCacheUpdateEvent extends AbstractFlagsEvent {
    public ImageCacheUpdateEvent(int flags) {
        super(flags);
    }
}
