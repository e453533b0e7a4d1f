/*
 * Keeps the signed-in account and the list of known accounts for the app. The active account lives
 * in memory and also as user and session JSON in private shared preferences, which the constructor
 * reads back once. The account list is mirrored in a SQLite-backed store, and each store read or
 * write is handed to the app's task controller. The constructor fills mList from the store through
 * a callback that sets the initialized flag when it succeeds. The public add, switch, remove and
 * logout calls change the list, persist the change and post an AccountEvent on the default
 * EventBus; when the active account changes they also call the app's login or logout hook.
 */
package com.talderex.daily.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.common.event.AccountEvent;
import com.talderex.daily.model.IApplication;
import com.talderex.daily.util.MiscUtils;
import com.talderex.model.Session;
import com.talderex.model.User;
import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.mcxiaoke.next.task.TaskCallback;
import com.mcxiaoke.next.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class AccountController implements IApplication {
    private static final boolean DEBUG = false;
    private static final String TAG = AccountController.class.getSimpleName();
    public static final String PREFERENCE_NAME = "account";
    private MainApp mApp;
    private SharedPreferences mSp;
    private IAccountStore mStore;
    /**
     * Previous active account, set on each login or logout; it holds the outgoing account while
     * the app hook and LOGOUT event run.
     */
    private AccountInfo mLast;
    /**
     * Current account, or null when logged out; the getters below return 0 or null in that case.
     */
    private AccountInfo mActive;
    /**
     * In-memory account list; only the set and add in insertOrReplaceInList take mLock, other
     * reads and writes do not.
     */
    private List<AccountInfo> mList;
    /**
     * Set true by the load callback; volatile so a read on another thread sees the update.
     */
    private volatile boolean mInitialized;
    private final Object mLock = new Object();

    public AccountController(MainApp app) {
        mApp = app;
        mSp = app.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        mStore = new AccountSQLiteStore(app);
        mList = new ArrayList<AccountInfo>();
        // Read before loadDB so the active account is in place as soon as the constructor returns;
        // an incomplete saved pair clears both preference keys and yields null.
        mActive = readActiveAccount();
        loadDB();
    }

    @Override
    public MainApp getApp() {
        return mApp;
    }

    public boolean isLogin() {
        // Logged in only when an active account exists and has both a token and a uid.
        return mActive != null && mActive.isValid();
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public long getActiveId() {
        // Returns 0 with no active account, so comparisons against this value treat 0 as the
        // logged-out state.
        return mActive == null ? 0 : mActive.getId();
    }

    public String getActiveIdStr() {
        return mActive == null ? null : mActive.getIdStr();
    }

    public String getActiveUid() {
        return mActive == null ? null : mActive.getUid();
    }

    public String getActiveName() {
        return mActive == null ? null : mActive.getName();
    }

    public AccountInfo getActiveAccount() {
        return mActive;
    }

    public Session getSession() {
        return mActive == null ? null : mActive.getSession();
    }

    public List<AccountInfo> getAccounts() {
        // Returns the live list, not a copy, so later changes made by this class show through it.
        return mList;
    }

    public boolean switchAccount(AccountInfo newAccount) {
        // Returns false for a null or invalid account and for the account already active, compared
        // by session user id (active 42 and new 42 gives false with no events); otherwise it adds
        // or replaces the account and logs it in.
        if (newAccount == null || newAccount.isInValid()) {
            return false;
        }

        if (newAccount.getId() == getActiveId()) {
            return false;
        }

        addAccount(newAccount, true);
        return true;
    }

    public boolean addAccount(AccountInfo newAccount, boolean setActive) {
        // Replaces any listed account with the same id or appends it, and queues a store write. It
        // then posts ADDED and either makes the account active or only pushes the unchanged active
        // session to the data controller. Returns false only for null or invalid input.
        if (newAccount == null || newAccount.isInValid()) {
            return false;
        }

        insertOrReplaceInList(newAccount);
        dispatchAdded(newAccount);
        if (setActive) {
            loginAccount(newAccount);
        } else {
            // login has restored session, we just do here
            restoreSession();

        }
        return true;
    }

    /**
     * @param oldAccount the user will be removed
     */
    public boolean removeAccount(AccountInfo oldAccount) {
        // List removal uses List.remove, which matches by equals, while the store delete uses the
        // session user id. REMOVED is posted before any logout, and logout runs only when the
        // removed id equals the active id.
        if (oldAccount == null || oldAccount.isInValid()) {
            return false;// do nothing
        }

        removeFromAccountList(oldAccount);

        dispatchRemoved(oldAccount);

        // if master is current user we must logout
        if (oldAccount.getId() == getActiveId()) {
            logoutAccount();
        }

        return true;
    }

    public boolean logout() {
        // Removing the active account drives the logout path; with no active account,
        // removeAccount gets null and returns false.
        return removeAccount(getActiveAccount());
    }

    public boolean removeAll() {
        // Iterates a copy because each removeAccount call removes from mList, and iterating mList
        // itself while it shrinks would fail.
        return removeAccounts(new ArrayList<>(mList));
    }

    public boolean removeAccounts(List<AccountInfo> accounts) {
        // Returns true whenever both lists are non-empty, even if some entries are null or invalid
        // and removeAccount skips them.
        if (accounts == null || accounts.isEmpty()) {
            return false;
        }
        if (mList.isEmpty()) {
            return false;
        }
        for (AccountInfo accountInfo : accounts) {
            removeAccount(accountInfo);
        }
        return true;

    }
    @Deprecated
    public boolean removeAccountsOld(List<AccountInfo> accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return false;
        }

        if (mList.isEmpty()) {
            return false;
        }

        boolean isCurrentUserDeleted = false;
        for (AccountInfo master : accounts) {
            removeFromAccountList(master);
            if (getActiveId() == master.getId()) {
                //delete the active user
                isCurrentUserDeleted = true;
            }
        }

        // if current user has been deleted, now logout
        if (isCurrentUserDeleted) {
            logoutAccount();
        }
        return isCurrentUserDeleted;
    }

    private void logoutAccount() {
        // Order matters: mLast keeps the outgoing account because clearActiveAccount nulls mActive
        // and deletes both preference keys before the app hook and LOGOUT event receive it.
        mLast = mActive;
        clearActiveAccount();
        mApp.onAccountLogout(mLast);
        dispatchLogout(mLast);
    }

    private void loginAccount(AccountInfo newAccount) {
        // Preferences are written before the app hook and the LOGIN event run.
        if (newAccount == null) {
            return;
        }
        mLast = mActive;
        mActive = newAccount;
        saveActiveAccount();
        getApp().onAccountLogin(mActive);
        dispatchLogin(mActive);
    }

    private void restoreSession() {
        // Does nothing when logged out; otherwise hands the active account's session to the data
        // controller.
        if (isLogin()) {
            Session session = mActive.getSession();
            getApp().getDataController().setSession(session);
        }
    }


    private AccountInfo findAccount(long id) {
        // Linear search by session user id; returns the first match, or null when none matches.
        if (mList.size() > 0) {
            for (AccountInfo ai : mList) {
                if (ai.getId() == id) {
                    return ai;
                }
            }
        }
        return null;
    }

    private void removeFromAccountList(AccountInfo master) {
        if (master != null) {
            long id = master.getId();
            mList.remove(master);
            // Queues a store delete keyed by the id's decimal string, so id 42 deletes the row
            // with id "42".
            deleteDB(id);
        }
    }

    public void updateUser(User newUser) {
        // Updates the active account in memory and in preferences, then updates the list entry
        // whose id matches the user's id, if one exists. Does nothing when logged out or given
        // null.
        if (mActive != null && newUser != null) {
            // update current active user
            mActive.setUser(newUser);
            saveActiveAccount();
            // check if update list
            updateInList(newUser);
        }
    }

    private void updateInList(User user) {
        if (user != null) {
            // The user's string id is parsed as an int and compared with each entry's session user
            // id; a non-numeric id throws NumberFormatException here.
            long id = Integer.parseInt(user.id);
            AccountInfo account = findAccount(id);
            if (account != null) {
                account.setUser(user);
                saveDB(account);
            }
        }
    }


    private void insertOrReplaceInList(AccountInfo master) {
        if (master == null) {
            return;
        }

        // Scans the whole list and keeps the last index with a matching id. With ids [5, 9], a new
        // id 9 gives index 1 and replaces that entry, while a new id 7 appends. Either way the
        // account is then queued for a store write.
        int index = -1;
        // find index
        if (mList.size() > 0) {
            // O(n)是硬伤啊
            for (int i = 0, count = mList.size(); i < count; i++) {
                AccountInfo u = mList.get(i);
                if (u.getId() == master.getId()) {
                    index = i;
                }
            }
        }

        if (index >= 0) {
            synchronized (mLock) {
                mList.set(index, master);

            }
        } else {
            synchronized (mLock) {
                mList.add(master);
            }
        }
        saveDB(master);
    }

    private void loadDB() {
        // The store read runs as a task on the task controller; the callback merges the results
        // and skips ids already in the list.
        final Callable<List<AccountInfo>> loadTask = new Callable<List<AccountInfo>>() {
            @Override
            public List<AccountInfo> call() throws Exception {
                return mStore.getAll();
            }
        };

        TaskCallback<List<AccountInfo>> callback = new SimpleTaskCallback<List<AccountInfo>>() {
            @Override
            public void onTaskSuccess(List<AccountInfo> masters, Bundle bundle) {
                // Stored accounts join mList; accounts added while loading ran are kept.
                if (masters != null && masters.size() > 0) {
                    for (AccountInfo master : masters) {
                        if (findAccount(master.getId()) == null) {
                            mList.add(master);
                        }
                    }
                }
                // Set only on success; on failure the flag stays false.
                mInitialized = true;
            }

            @Override
            public void onTaskFailure(Throwable t, Bundle bundle) {
            }

        };
        getApp().getTaskController().add(loadTask, callback, this);
    }

    private void clearDB() {
        final Runnable clearRunnable = new Runnable() {

            @Override
            public void run() {
                mStore.clear();
            }
        };
        getApp().getTaskController().add(clearRunnable, this);
    }

    private void deleteDB(long id) {
        final Runnable deleteRunnable = new Runnable() {
            @Override
            public void run() {
                // Each store call is wrapped in a Runnable and queued on the task controller, with
                // this controller passed as the caller.
                mStore.remove(String.valueOf(id));
            }
        };
        getApp().getTaskController().add(deleteRunnable, this);
    }

    private void saveDB(AccountInfo account) {
        final Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                mStore.put(account);
            }
        };
        getApp().getTaskController().add(saveRunnable, this);
    }

    private void dispatchLogin(AccountInfo master) {
        // Each dispatch method posts an AccountEvent with its type and the account to the default
        // EventBus.
        EventBus.getDefault().post(new AccountEvent(AccountEvent.Type.LOGIN, master));
    }

    private void dispatchLogout(AccountInfo master) {
        EventBus.getDefault().post(new AccountEvent(AccountEvent.Type.LOGOUT, master));
    }

    private void dispatchAdded(AccountInfo master) {
        EventBus.getDefault().post(new AccountEvent(AccountEvent.Type.ADDED, master));
    }

    private void dispatchRemoved(AccountInfo master) {
        EventBus.getDefault().post(new AccountEvent(AccountEvent.Type.REMOVED, master));
    }

    private Session readActiveSession() {
        String json = getSpString(R.string.sp_key_active_session);
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return MiscUtils.getGson().fromJson(json, Session.class);
    }

    private User readActiveUser() {
        String json = getSpString(R.string.sp_key_active_user);
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return MiscUtils.getGson().fromJson(json, User.class);
    }

    private AccountInfo readActiveAccount() {
        Session s = readActiveSession();
        User u = readActiveUser();
        // Needs both stored JSON values and a non-null access token; otherwise it clears both keys
        // and returns null rather than keep half an account.
        if (u == null || s == null || s.accessToken == null) {
            clearActiveAccount();
            return null;
        }
        return new AccountInfo(s, u);


    }

    private void saveActiveAccount() {
        if (mActive != null) {
            // Writes the user and then the session JSON under keys named by string resources, and
            // commits with apply, which writes in the background. Expects the active account's
            // user and session to be non-null.
            SharedPreferences.Editor spe = mSp.edit();
            spe.putString(getString(R.string.sp_key_active_user), mActive.getUser().jsonString());
            spe.putString(getString(R.string.sp_key_active_session), mActive.getSession()
                    .jsonString());
            spe.apply();
        }
    }

    private void clearActiveAccount() {
        // Nulls the active account and removes both keys in a single apply.
        mActive = null;
        SharedPreferences.Editor spe = mSp.edit();
        spe.remove(getString(R.string.sp_key_active_user));
        spe.remove(getString(R.string.sp_key_active_session));
        spe.apply();
    }

    private String getSpString(int keyResId) {
        // Preference keys come from string resources; a missing key reads as null.
        return getSpString(keyResId, null);
    }

    private String getSpString(int keyResId, String defValue) {
        String key = getString(keyResId);
        return mSp.getString(key, defValue);
    }

    private String getString(int resId) {
        return mApp.getString(resId);
    }

    public static boolean isSessionInvalid(Session session) {
        // A session is invalid when it is null, when its user id is negative or when it has no
        // access token; a user id of 0 counts as valid here.
        return session == null
                || session.userId < 0
                || session.accessToken == null;
    }

}
