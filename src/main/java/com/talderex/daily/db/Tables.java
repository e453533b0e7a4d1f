package com.talderex.daily.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table schemas of the app's databases.
 */
public final class Tables {

    public static final String TABLE_ACCOUNTS = "accounts";
    public static final String TABLE_CURRENT_STREAM = "current_stream";
    public static final String TABLE_PAST_STREAM = "past_stream";
    public static final String TABLE_READ_MARKS = "read_marks";

    private Tables() {
    }

    /**
     * One row per account id; inserting an existing id replaces the row.
     */
    public static void createAccountsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNTS + " ("
                + " id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
                + " created INTEGER,"
                + " data TEXT);");
    }

    /**
     * One row per date ("YYYY-MM-DD"): the stream's JSON and the time it was written.
     */
    public static void createStreamTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
                + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " date TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                + " updated INTEGER,"
                + " data TEXT);");
    }

    /**
     * One row per read post id.
     */
    public static void createReadMarksTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_READ_MARKS + " ("
                + " id INTEGER PRIMARY KEY ON CONFLICT IGNORE,"
                + " created INTEGER);");
    }

}
