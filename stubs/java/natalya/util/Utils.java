/*
 * Stand-in for natalya.util.Utils (not served), written from MainApp: generateUUID gives this
 * install's device id, a random UUID made on first use and kept in SharedPreferences, so it stays
 * the same across starts.
 */
package natalya.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Utils {
    private static final String PREFERENCE_NAME = "natalya";
    private static final String KEY_UUID = "uuid";

    public static synchronized String generateUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String uuid = sp.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
