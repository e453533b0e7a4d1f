/*
 * Wraps the app's default SharedPreferences with typed getters and setters whose keys are the text
 * of string resources, and passes preference changes on to weakly held listeners. register()
 * installs one internal listener. On each change it first hands the developer-mode flag to
 * MiscUtils when that key changed, then calls every registered callback that has not been
 * collected. Most save methods store System.currentTimeMillis(), and the is...NeedUpdate checks
 * compare the time elapsed since that stamp against a threshold. The account callbacks reset the
 * account-user update stamp on logout or removal.
 */
package com.talderex.daily.controller;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.account.IAccountCallback;
import com.talderex.daily.app.DebugActivity;
import com.talderex.daily.model.IApplication;
import com.talderex.daily.util.MiscUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class PreferenceController implements IAccountCallback, IApplication {
    public static final String TAG = PreferenceController.class.getSimpleName();

    public static final boolean DEBUG = false;

    private MainApp mApp;

    private SharedPreferences mSp;

    /**
     * Kept in a field so unregister() can pass the same instance back; SharedPreferences does not
     * keep a strong reference to its listeners, so without this field the listener could be
     * garbage collected while registered.
     */
    private OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;

    /**
     * Callbacks are held weakly, so a caller must keep its own reference to its listener; once
     * collected, notifyCallback skips it.
     */
    private List<WeakReference<OnSharedPreferenceChangeListener>> mChangeListenerRefs;

    public PreferenceController(MainApp app) {
        mApp = app;
        mSp = PreferenceManager.getDefaultSharedPreferences(mApp);
        mChangeListenerRefs = new ArrayList<WeakReference<OnSharedPreferenceChangeListener>>();
    }

    @Override
    public MainApp getApp() {
        return mApp;
    }

    public SharedPreferences getSp() {
        return mSp;
    }

    /**
     * A second call while registered does nothing, so the internal listener is never added twice;
     * until this runs, no change reaches the registered callbacks.
     */
    public void register() {
        if (mOnSharedPreferenceChangeListener == null) {
            mOnSharedPreferenceChangeListener = new OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                    onPreferenceChanged(sp, key);
                }
            };
            mSp.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }
    }

    /**
     * Also drops every registered callback, so callers must call registerCallback again after a
     * later register().
     */
    public void unregister() {
        if (mOnSharedPreferenceChangeListener != null) {
            mSp.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
            mOnSharedPreferenceChangeListener = null;
        }
        unregisterCallbacks();
    }

    private void onPreferenceChanged(SharedPreferences sp, String key) {

        // The resource key is on the left, so a null key from the framework compares false rather
        // than throwing.
        if (getSpKey(R.string.sp_key_developer_mode).equals(key)) {
            boolean developMode = sp.getBoolean(key, false);
            // Runs on every write of this key, including one from setDeveloperMode, so the
            // DebugActivity setting follows the stored flag.
            MiscUtils.setComponent(getApp(), DebugActivity.class, developMode);
        }
        
        // Callbacks see the change only after the developer-mode handling above has run.
        notifyCallback(sp, key);
        
    }

    public void registerCallback(OnSharedPreferenceChangeListener cb) {
        mChangeListenerRefs.add(new WeakReference<OnSharedPreferenceChangeListener>(cb));
    }

    private void unregisterCallbacks() {
        mChangeListenerRefs.clear();
    }

    private void notifyCallback(SharedPreferences sp, String key) {
        for (WeakReference<OnSharedPreferenceChangeListener> ref : mChangeListenerRefs) {
            OnSharedPreferenceChangeListener listener = ref.get();
            if (listener != null) {
                listener.onSharedPreferenceChanged(sp, key);
            }
        }
    }

    /**
     * apply() updates the in-memory values at once and writes to disk later, so isDeveloperMode
     * sees the new value immediately and the change listener fires.
     */
    public void setDeveloperMode(boolean mode) {
        Editor editor = mSp.edit();
        editor.putBoolean(getSpKey(R.string.sp_key_developer_mode), mode);
        editor.apply();
    }

    public boolean isDeveloperMode() {
        return getSpBoolean(R.string.sp_key_developer_mode);
    }

    public void setFirstLaunch(boolean value) {
        Editor editor = mSp.edit();
        editor.putBoolean(getSpKey(R.string.sp_first_launch), value);
        editor.apply();
    }

    /**
     * Defaults to true, so a fresh install counts as a first launch until setFirstLaunch(false) is
     * called.
     */
    public boolean isFirstLaunch() {
        return getSpBoolean(R.string.sp_first_launch, true);
    }

    /**
     * Both strings go through one editor, so they are applied together.
     */
    public void saveLastActiveUser(String uid, String name) {
        Editor editor = mSp.edit();
        editor.putString(getSpKey(R.string.sp_key_last_id), uid);
        editor.putString(getSpKey(R.string.sp_key_last_name), name);
        editor.apply();
    }

    /**
     * Null when nothing has been saved.
     */
    public String getLastUserId() {
        return getSpString(R.string.sp_key_last_id);
    }

    public String getLastUserName() {
        return getSpString(R.string.sp_key_last_name);
    }

    public void saveLastVersionCode() {
        Editor editor = mSp.edit();
        editor.putInt(getSpKey(R.string.sp_key_last_version_code), MainApp.getVersionCode());
        editor.apply();
    }

    /**
     * 0 when no version code has been saved.
     */
    public int getLastVersionCode() {
        return getSpInt(R.string.sp_key_last_version_code);
    }

    public void saveLastAutoVersionCheckTime() {
        Editor editor = mSp.edit();
        editor.putLong(getSpKey(R.string.sp_key_version_check_last_time),
                System.currentTimeMillis());
        editor.apply();
    }

    public long getLastAutoVersionCheckTime() {
        return getSpLong(R.string.sp_key_version_check_last_time);
    }

    public void saveDataLastUpdateTime() {
        Editor editor = mSp.edit();
        editor.putLong(getSpKey(R.string.sp_key_data_last_update_time), System.currentTimeMillis());
        editor.apply();
    }

    public long getDataLastUpdateTime() {
        return getSpLong(R.string.sp_key_data_last_update_time);
    }

    /**
     * A stamp that was never saved reads 0, so the result is true. Saved at t, a check at
     * t+1800000 returns false and one at t+1800001 returns true, because the test is strictly
     * greater.
     */
    public boolean isDataNeedUpdate() {
        long now = System.currentTimeMillis();
        long last = getDataLastUpdateTime();
        // 30 minutes
        return now - last > 1800000L;
    }

    public void saveDataCacheLastPurgeTime() {
        Editor editor = mSp.edit();
        editor.putLong(getSpKey(R.string.sp_key_data_cache_last_purge), System.currentTimeMillis());
        editor.apply();
    }

    public long getDataCacheLastPurgeTime() {
        return getSpLong(R.string.sp_key_data_cache_last_purge);
    }

    public void saveImageCacheLastPurgeTime() {
        Editor editor = mSp.edit();
        editor.putLong(getSpKey(R.string.sp_key_image_cache_last_purge), System.currentTimeMillis());
        editor.apply();
    }

    public long getImageCacheLastPurgeTime() {
        return getSpLong(R.string.sp_key_image_cache_last_purge);
    }

    public void saveAlarmsLastCheckTime() {
        Editor editor = mSp.edit();
        editor.putLong(getSpKey(R.string.sp_key_alarms_last_check_time), System.currentTimeMillis());
        editor.apply();
    }

    public long getAlarmsLastCheckTime() {
        return getSpLong(R.string.sp_key_alarms_last_check_time);
    }

    public boolean isPushServiceRegistered() {
        return getSpBoolean(R.string.sp_key_push_service_registered, false);
    }

    public void savePushServiceRegistered(boolean value) {
        Editor editor = mSp.edit();
        editor.putBoolean(getSpKey(R.string.sp_key_push_service_registered), value);
        editor.apply();
    }

    public void saveOfflineLastCheckTime() {
        Editor editor = mSp.edit();
        editor.putLong(getSpKey(R.string.sp_key_offline_last_time), System.currentTimeMillis());
        editor.apply();
    }

    public long getOfflineLastCheckTime() {
        return getSpLong(R.string.sp_key_offline_last_time);
    }

    public boolean isOfflineAutoOnWifi() {
        return getSpBoolean(R.string.sp_offline_auto_key, true);
    }

    public void saveOfflineAutoOnWifi(boolean on) {
        Editor editor = mSp.edit();
        editor.putBoolean(getSpKey(R.string.sp_offline_auto_key), on);
        editor.apply();
    }

    public long getReadMarkLastBackupTime() {
        return getSpLong(R.string.sp_key_read_mark_last_backup_time);
    }

    public void saveReadMarkLastBackupTime() {
        Editor editor = mSp.edit();
        editor.putLong(getSpKey(R.string.sp_key_read_mark_last_backup_time), System.currentTimeMillis());
        editor.apply();
    }

    public boolean isPushEnabled() {
        return getSpBoolean(R.string.sp_push_enabled_key, true);
    }

    /**
     * The size is stored as a string and parsed here: a stored "18" gives 18, and a non-numeric
     * stored value makes Integer.parseInt throw NumberFormatException.
     */
    public int getContentFontSize() {
        String defaultValue = getApp().getString(R.string.sp_content_font_size_value_default);
        String value = getSpString(R.string.sp_content_font_size_key, defaultValue);
        return Integer.parseInt(value);
    }

    public boolean isDarkMode() {
        return getSpBoolean(R.string.sp_key_dark_mode, false);
    }

    public void saveDarkMode(boolean on) {
        Editor editor = mSp.edit();
        editor.putBoolean(getSpKey(R.string.sp_key_dark_mode), on);
        editor.apply();
    }

    /**
     * Uses >=, unlike the > in isDataNeedUpdate: stamped at t, a check at t+86400000 already
     * returns true. A missing stamp reads 0, which also gives true.
     */
    public boolean isNeedAccountUserUpdate() {
        long lastUpdate = mSp.getLong(getSpKey(R.string.sp_key_active_user_last_update), 0);
        // one day
        return System.currentTimeMillis() - lastUpdate >= 86400000L;
    }

    public void saveLastAccountUserUpdate() {
        Editor editor = mSp.edit();
        editor.putLong(getSpKey(R.string.sp_key_active_user_last_update), System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Removing the key forces the next isNeedAccountUserUpdate to return true.
     */
    public void clearLastAccountUserUpdate() {
        Editor editor = mSp.edit();
        editor.remove(getSpKey(R.string.sp_key_active_user_last_update));
        editor.apply();
    }

    @Override
    public void onInit(String newUserId) {
    }

    @Override
    public void onLogin(String lastUserId, String newUserId) {
    }

    /**
     * Logout reuses onRemove, so both paths force the next account-user refresh.
     */
    @Override
    public void onLogout(String lastUserId) {
        onRemove(lastUserId);
    }

    @Override
    public void onRemove(String userId) {
        clearLastAccountUserUpdate();
    }

    /**
     * The overloads without a default fall back to null, 0, 0 and false respectively.
     */
    private String getSpString(int keyResId) {
        return getSpString(keyResId, null);
    }

    private String getSpString(int keyResId, String defValue) {
        String key = getSpKey(keyResId);
        return mSp.getString(key, defValue);
    }

    private int getSpInt(int keyResId) {
        return getSpInt(keyResId, 0);
    }

    private int getSpInt(int keyResId, int defValue) {
        return mSp.getInt(getSpKey(keyResId), defValue);
    }

    private long getSpLong(int keyResId) {
        return getSpLong(keyResId, 0);
    }

    private long getSpLong(int keyResId, long defValue) {
        return mSp.getLong(getSpKey(keyResId), defValue);
    }

    private boolean getSpBoolean(int keyResId) {
        return getSpBoolean(keyResId, false);
    }

    private boolean getSpBoolean(int keyResId, boolean defValue) {
        return mSp.getBoolean(getSpKey(keyResId), defValue);
    }

    @SuppressWarnings("unused")
    private String getSpKeyForUserId(String userId, int resId) {
        // For example, userId "42" and resource text "k" give "42_k".
        return String.format("%1$s_%2$s", userId, mApp.getString(resId));
    }

    /**
     * Every key is the text of a string resource, so changing that text changes where the value is
     * stored, and entries saved under the old text are no longer read.
     */
    private String getSpKey(int resId) {
        return mApp.getString(resId);
    }

}
