package com.talderex.daily.db;

import android.database.Cursor;

/**
 * Reads column values from a cursor by column name.
 */
public final class DatabaseUtils {

    private DatabaseUtils() {
    }

    public static String parseString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static int parseInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

}
