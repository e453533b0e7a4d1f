/*
 * Event with no state beyond the int flags it inherits.
 */
package com.talderex.daily.common.event;

public class DataCacheClearEvent extends AbstractFlagsEvent {
    public DataCacheClearEvent(int flags) {
        super(flags);
    }
}
