/*
 * Persists accounts as JSON rows in a local SQLite database, in one table holding an id, a
 * creation time and the account's JSON. Each call opens the database through its helper and runs
 * one insert, query or delete. SQLiteException is caught and its stack trace printed, and the
 * failure is reported as false or null. Reads decode the data column back into AccountInfo with
 * Gson.
 */
package com.talderex.daily.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talderex.api.JsonUtils;
import com.talderex.daily.db.DatabaseUtils;
import com.talderex.daily.db.Tables;
import com.mcxiaoke.next.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AccountSQLiteStore implements IAccountStore {
    private static final boolean DEBUG = false;
    private static final String TAG = AccountSQLiteStore.class.getSimpleName();

    static String DB_NAME = "accounts.db";
    static int DB_VERSION = 1;
    /**
     * Newest rows come first in getAll.
     */
    static String ORDER_BY_CREATED = " created DESC ";

    private Context mContext;
    private DBHelper mDbHelper;

    public AccountSQLiteStore(Context context) {
        mContext = context;
        mDbHelper = new DBHelper(mContext, DB_NAME, DB_VERSION);
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * The table is created by Tables the first time the database file is opened.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Tables.createAccountsTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    @Override
    public boolean put(AccountInfo accountInfo) {
        // Rejects an account that lacks a user or a session. Returns true only when insert yields
        // a positive row id, and false when it returns -1 or throws SQLiteException.
        if (accountInfo == null || accountInfo.getUser() == null || accountInfo.getSession() == null) {
            return false;
        }
        boolean result = false;
        String table = Tables.TABLE_ACCOUNTS;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            ContentValues values = getAccountContentValues(accountInfo);
            result = db.insert(table, null, values) > 0;
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static ContentValues getAccountContentValues(AccountInfo accountInfo) {
        ContentValues cv = new ContentValues();
        // The row id is the session user id; created is the current time in milliseconds, which
        // sets getAll's order.
        cv.put("id", accountInfo.getId());
        cv.put("created", System.currentTimeMillis());
        cv.put("data", accountInfo.jsonString());
        return cv;
    }

    @Override
    public int put(Collection<AccountInfo> accounts) {
        return 0;
    }

    @Override
    public AccountInfo get(String id) {
        // Returns null for an empty id, when no row matches or on a query error; only the first
        // matching row is decoded.
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        String table = Tables.TABLE_ACCOUNTS;
        String selection = "id =? ";
        String[] args = {
                id
        };
        AccountInfo ai = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(table, null, selection, args, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String json = DatabaseUtils.parseString(cursor, "data");
                ai = JsonUtils.getGson().fromJson(json, AccountInfo.class);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // Closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return ai;
    }

    @Override
    public boolean remove(String id) {
        // True only when at least one row matched the id; an empty id or an error gives false.
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        boolean result = false;
        String table = Tables.TABLE_ACCOUNTS;
        String whereClause = "id =? ";
        String[] args = {
                id
        };
        int row = 0;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        try {
            row = db.delete(table, whereClause, args);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        if (row > 0) {
            result = true;
        }

        return result;
    }

    @Override
    public int remove(Collection<AccountInfo> accounts) {
        return 0;
    }

    @Override
    public List<AccountInfo> getAll() {
        // Returns null if the query throws before the list is made. Otherwise it returns a list,
        // empty when the table is empty, with rows newest first; an exception partway through
        // leaves the rows decoded so far.
        String table = Tables.TABLE_ACCOUNTS;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        List<AccountInfo> accounts = null;
        Cursor cursor = null;
        try {
            cursor = db.query(table, null, null, null, null, null, ORDER_BY_CREATED);
            if (cursor != null) {
                accounts = new ArrayList<AccountInfo>();
                int json_column = cursor.getColumnIndexOrThrow("data");

                while (cursor.moveToNext()) {
                    String json = cursor.getString(json_column);
                    AccountInfo ai = JsonUtils.getGson().fromJson(json, AccountInfo.class);
                    accounts.add(ai);
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accounts;
    }

    @Override
    public boolean clear() {
        // Deletes every row; returns false when the table was already empty, not only on error.
        boolean result = false;
        String table = Tables.TABLE_ACCOUNTS;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        int row = 0;
        try {
            row = db.delete(table, null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (row > 0) {
            result = true;
        }
        return result;
    }

}
