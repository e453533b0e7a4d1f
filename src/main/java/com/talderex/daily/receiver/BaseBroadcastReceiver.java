package com.talderex.daily.receiver;

import android.content.BroadcastReceiver;

/**
 * Shared base of the app's receivers; it adds no members.
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
}
