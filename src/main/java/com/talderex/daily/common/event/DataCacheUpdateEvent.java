/*
 * Event holding just the inherited int flags value.
 */
package com.talderex.daily.common.event;

public class DataCacheUpdateEvent extends AbstractFlagsEvent {
    public DataCacheUpdateEvent(int flags) {
        super(flags);
    }
}
