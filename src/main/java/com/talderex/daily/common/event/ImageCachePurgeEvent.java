/*
 * Event carrying only the int flags it inherits.
 */
package com.talderex.daily.common.event;

public class ImageCachePurgeEvent extends AbstractFlagsEvent {
    public ImageCachePurgeEvent(int flags) {
        super(flags);
    }
}
