/*
 * Marker type with no methods, shared by several event classes.
 */
package com.talderex.daily.common.event;

public interface IEvent {
}
