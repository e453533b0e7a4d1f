/*
 * Flags-only event with no fields of its own.
 */
package com.talderex.daily.common.event;

public class ImageCacheClearEvent extends AbstractFlagsEvent {
    public ImageCacheClearEvent(int flags) {
        super(flags);
    }
}
