package com.talderex.daily.util;

import android.content.Context;
import android.content.Intent;

import com.talderex.artery.service.ArteryManager;

/**
 * Starts the push channel for this app; its messages arrive at receiver.PushReceiver.
 */
public final class PushUtils {

    private PushUtils() {
    }

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.putExtra(ArteryManager.EXTRA_PACKAGE_NAME, context.getPackageName());
        ArteryManager.start(context, intent);
    }
}
