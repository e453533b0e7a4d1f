/*
 * Stand-in for the push service (the push provider's channel that the embedded artery SDK talks
 * to): apps register their package with it, and it delivers each message to a registered package
 * as a broadcast of ACTION_MESSAGE carrying the message as a JSON string (id, type, title, text).
 * Registrations are kept in the service's own preferences file. A test or the start class pushes
 * a message with push(...), as the provider would after the server sent one.
 */
package com.talderex.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class PushService {

    public static final String ACTION_MESSAGE = "com.talderex.daily.hd.action.PUSH_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    private static final String PREFERENCE_NAME = "push_service";

    private PushService() {
    }

    public static void register(Context context, String packageName) {
        getPreferences(context).edit().putBoolean(packageName, true).commit();
    }

    public static boolean isRegistered(Context context, String packageName) {
        return getPreferences(context).getBoolean(packageName, false);
    }

    /**
     * Delivers the message to the package, if it registered. Returns whether it was sent.
     */
    public static boolean push(Context context, String packageName, String message) {
        if (!isRegistered(context, packageName)) {
            return false;
        }
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.setPackage(packageName);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
        return true;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
