/*
 * Flags-only event; adds nothing to the inherited flags value.
 */
package com.talderex.daily.common.event;

public class DataCachePurgeEvent extends AbstractFlagsEvent {
    public DataCachePurgeEvent(int flags) {
        super(flags);
    }
}
