/*
 * Keeps the daily streams and the read marks in one SQLite database. Each Stream is turned into
 * JSON with Gson and stored in the current or the past table under its date, together with the
 * time of the write, and the tables are created the first time the database is opened. Each public
 * method opens the database through the helper, catches SQLiteException and logs it, then returns
 * a neutral value: false, -1, null or an empty list. purgeStream relies on the write time that
 * putStream stores. getReadMarksAll relies on the created time that every read-mark insert stores.
 */
package com.talderex.daily.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talderex.api.JsonUtils;
import com.talderex.daily.api.model.Stream;
import com.mcxiaoke.next.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the streams, one row per date in a current and a past table, kept as JSON with
 * the time of the write, and of the read marks (ids of the posts read).
 */
public class AppDataStore {
    /**
     * Turns on the verbose log line in putStream; with false, that line is skipped.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = AppDataStore.class.getSimpleName();

    /**
     * The liked stream is kept in the current table under this date.
     */
    public static final String LIKED_STREAM_DATE = "2000-01-01";

    /**
     * Read only when the helper is built in the constructor, so a change must happen before the
     * first AppDataStore is created.
     */
    static String DB_NAME = "data.db";
    static int DB_VERSION = 1;

    private DBHelper mDbHelper;

    public AppDataStore(Context context) {
        // Building the helper does not open the file yet; the database is created or opened on the
        // first getReadableDatabase or getWritableDatabase call below.
        mDbHelper = new DBHelper(context, DB_NAME, DB_VERSION);
    }

    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        /**
         * Runs only when the database file does not exist yet. It creates the two stream tables
         * and the read-marks table, but not the accounts table that Tables also defines.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Tables.createStreamTable(db, Tables.TABLE_CURRENT_STREAM);
            Tables.createStreamTable(db, Tables.TABLE_PAST_STREAM);
            Tables.createReadMarksTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * True if the current table holds a stream for the date.
     */
    public boolean hasStream(String date) {
        boolean result = false;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Only the _id column is asked for, because only the row count matters here.
            cursor = db.query(Tables.TABLE_CURRENT_STREAM, new String[]{"_id"}, "date =? ",
                    new String[]{date}, null, null, null);
            // If the query throws, result stays false, so an error reads the same as "no stream".
            result = cursor != null && cursor.getCount() > 0;
        } catch (SQLiteException e) {
            LogUtils.e(TAG, "hasStream() error:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Stores the stream under its date, replacing any row of that date.
     *
     * @param past true for the past table, false for the current table
     * @return the row id, or -1 on failure
     */
    public long putStream(Stream stream, boolean past) {
        // The date column is NOT NULL and is the row's key, so a stream without a date is refused
        // before anything is written.
        if (stream == null || stream.date == null) {
            return -1;
        }
        String table = past ? Tables.TABLE_PAST_STREAM : Tables.TABLE_CURRENT_STREAM;
        ContentValues values = new ContentValues();
        values.put("date", stream.date);
        // The write time that purgeStream compares against, in milliseconds.
        values.put("updated", System.currentTimeMillis());
        values.put("data", JsonUtils.getGson().toJson(stream));
        long id = -1;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            // The UNIQUE ON CONFLICT REPLACE date column plus CONFLICT_REPLACE deletes an older
            // row of the same date and inserts a new one. The stream therefore gets a new
            // autoincrement _id on each rewrite; insertWithOnConflict returns -1 on failure.
            id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException e) {
            LogUtils.e(TAG, "putStream() error:" + e);
        }
        if (DEBUG) {
            LogUtils.v(TAG, "putStream() date=" + stream.date + " past=" + past + " id=" + id);
        }
        return id;
    }

    public Stream getCurrentStream(String date) {
        return getStream(Tables.TABLE_CURRENT_STREAM, date);
    }

    public Stream getPastStream(String date) {
        return getStream(Tables.TABLE_PAST_STREAM, date);
    }

    /**
     * Saving the liked stream means calling putStream with past false and a stream whose date is
     * LIKED_STREAM_DATE.
     */
    public Stream getLikedStream() {
        return getCurrentStream(LIKED_STREAM_DATE);
    }

    private Stream getStream(String table, String date) {
        Stream stream = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // All columns are fetched, but only the first row is read; the unique date allows at
            // most one.
            cursor = db.query(table, null, "date =? ", new String[]{date}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // If the JSON does not fit Stream, Gson throws an exception that this method does
                // not catch.
                String json = DatabaseUtils.parseString(cursor, "data");
                stream = JsonUtils.getGson().fromJson(json, Stream.class);
            }
        } catch (SQLiteException e) {
            LogUtils.e(TAG, "getStream() error:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stream;
    }

    /**
     * Deletes the stream of the date from both tables.
     */
    public void deleteStream(String date) {
        String[] args = {date};
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The two deletes are not in one transaction. If the first throws, the second is skipped,
        // and the past row stays.
        try {
            db.delete(Tables.TABLE_CURRENT_STREAM, "date =? ", args);
            db.delete(Tables.TABLE_PAST_STREAM, "date =? ", args);
        } catch (SQLiteException e) {
            LogUtils.e(TAG, "deleteStream() error:" + e);
        }
    }

    /**
     * Deletes every stored stream.
     */
    public void clearStream() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            db.delete(Tables.TABLE_CURRENT_STREAM, null, null);
            db.delete(Tables.TABLE_PAST_STREAM, null, null);
        } catch (SQLiteException e) {
            LogUtils.e(TAG, "clearStream() error:" + e);
        }
    }

    /**
     * Deletes the streams written before the given time (millis).
     */
    public void purgeStream(long expiresMillis) {
        String[] args = {String.valueOf(expiresMillis)};
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The millis are bound as text, but the INTEGER affinity of updated makes SQLite compare
        // them as numbers. For example, a row written at 1000 is deleted by purgeStream(2000) and
        // kept by purgeStream(1000).
        try {
            db.delete(Tables.TABLE_CURRENT_STREAM, "updated <? ", args);
            db.delete(Tables.TABLE_PAST_STREAM, "updated <? ", args);
        } catch (SQLiteException e) {
            LogUtils.e(TAG, "purgeStream() error:" + e);
        }
    }

    public void putReadMark(int id) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            // The id is the primary key with ON CONFLICT IGNORE, so marking the same post again
            // keeps the first row and its created time.
            db.insert(Tables.TABLE_READ_MARKS, null, getReadMarkContentValues(id));
        } catch (SQLiteException e) {
            LogUtils.e(TAG, "putReadMark() error:" + e);
        }
    }

    /**
     * Stores the ids read back from a backup, in one transaction; entries that are not numbers are
     * skipped.
     */
    public void putReadMarks(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // All inserts are committed together. Any SQLiteException skips setTransactionSuccessful,
        // and endTransaction then rolls back every insert of this call.
        db.beginTransaction();
        try {
            for (String s : ids) {
                // A non-numeric entry throws NumberFormatException inside the loop and is skipped
                // on its own. It does not abort the transaction: for ["12", "x", " 7 "], ids 12
                // and 7 are stored.
                try {
                    int id = Integer.parseInt(s.trim());
                    db.insert(Tables.TABLE_READ_MARKS, null, getReadMarkContentValues(id));
                } catch (NumberFormatException e) {
                    LogUtils.w(TAG, "putReadMarks() invalid id:" + s);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            LogUtils.e(TAG, "putReadMarks() error:" + e);
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues getReadMarkContentValues(int id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        // getReadMarksAll sorts on this value; marks written within the same millisecond tie.
        values.put("created", System.currentTimeMillis());
        return values;
    }

    /**
     * All read marks, newest first.
     */
    public List<Integer> getReadMarksAll() {
        List<Integer> marks = new ArrayList<Integer>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(Tables.TABLE_READ_MARKS, new String[]{"id"}, null, null, null, null,
                    " created DESC ");
            // Checking the cursor against null in the loop condition covers a query that returned
            // none.
            while (cursor != null && cursor.moveToNext()) {
                marks.add(DatabaseUtils.parseInt(cursor, "id"));
            }
        } catch (SQLiteException e) {
            LogUtils.e(TAG, "getReadMarksAll() error:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return marks;
    }

}
