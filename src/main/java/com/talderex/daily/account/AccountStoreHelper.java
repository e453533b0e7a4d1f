/*
 * Keeps one account's user and session as two JSON files in the app's files directory. Getters
 * re-read the file on each call, cache the result in a field, and return null when the file is
 * absent. Setters replace the cached value and write it through, deleting the file when given
 * null. getAccount combines both reads and yields an account only when the session has a token and
 * is not expired and the user has an id.
 */
package com.talderex.daily.account;

import android.content.Context;

import com.talderex.daily.util.MiscUtils;
import com.talderex.model.Session;
import com.talderex.model.User;
import com.mcxiaoke.next.utils.IOUtils;

import java.io.File;
import java.io.IOException;

/**
 * 一个存储Account的文件类
 * 只存储一个当前用户的user和session
 */
final class AccountStoreHelper {
    public static final String TAG = AccountStoreHelper.class.getSimpleName();
    public static final String FILENAME_ACTIVE_SESSION = "data_active_session";
    public static final String FILENAME_ACTIVE_USER = "data_active_user";

    private Context mContext;
    private File mStoreDir;
    private Session mSession;
    private User mUser;


    public AccountStoreHelper(Context context) {
        mContext = context;
        mStoreDir = mContext.getFilesDir();
    }

    public AccountInfo getAccount() {
        Session s = getSession();
        User u = getUser();
        // TODO validation
        if (s != null && s.accessToken != null && !s.isExpired() && u != null && u.id != null) {
            return new AccountInfo(s, u);
        } else {
            return null;
        }
    }

    public User getUser() {
        File f = getFile(FILENAME_ACTIVE_USER);
        if (f != null && f.exists()) {
            String json = null;
            try {
                json = IOUtils.readString(f, "UTF-8");
            } catch (IOException e) {
                // ignore exception
            }
            // If the file exists but reading fails, json stays null and the previously cached user
            // is returned unchanged.
            if (json != null) {
                mUser = MiscUtils.getGson().fromJson(json, User.class);
            }
        } else {
            mUser = null;
        }
        return mUser;
    }

    public Session getSession() {
        File f = getFile(FILENAME_ACTIVE_SESSION);
        // Follows the same read-and-cache rule as getUser, including returning the old cached
        // session when a read fails.
        if (f != null && f.exists()) {
            String json = null;
            try {
                json = IOUtils.readString(f, "UTF-8");
            } catch (IOException e) {
                // ignore exception
            }
            if (json != null) {
                mSession = MiscUtils.getGson().fromJson(json, Session.class);
            }
        } else {
            mSession = null;
        }
        return mSession;
    }


    public void setUser(User user) {
        mUser = user;
        syncUser();
    }

    public void setSession(Session session) {
        mSession = session;
        syncSession();
    }

    private void sync() {
        syncSession();
        syncUser();
    }

    private boolean syncUser() {
        // Returns the result of the delete or the write, which is false when writing throws
        // IOException.
        if (mUser == null) {
            return deleteFile(FILENAME_ACTIVE_USER);
        } else {
            return writeFile(FILENAME_ACTIVE_USER, mUser.jsonString());
        }
    }

    private boolean syncSession() {
        if (mSession == null) {
            return deleteFile(FILENAME_ACTIVE_SESSION);
        } else {
            return writeFile(FILENAME_ACTIVE_SESSION, mSession.jsonString());
        }
    }

    private boolean deleteFile(String name) {
        return IOUtils.delete(getFile(name));
    }

    private boolean writeFile(String name, String content) {
        try {
            return IOUtils.writeString(getFile(name), content);
        } catch (IOException e) {
            // ignore exception
        }
        return false;
    }

    private File getFile(String name) {
        // Names resolve under the files directory captured in the constructor.
        return new File(mStoreDir, name);
    }

}
