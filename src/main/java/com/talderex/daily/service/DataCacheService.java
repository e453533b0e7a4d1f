/*
 * Keeps stored daily streams in step with the server by running one of three commands sent as
 * intents. Update fetches today's, yesterday's or the liked stream and stores it. Clear deletes
 * those streams from both the in-memory CacheController and the AppDataStore. Purge drops old
 * streams from the store, at most once per interval. The static helpers put a command code, a bit
 * set of stream kinds and a boolean into the extras, and onHandleIntentSafe reads the code back
 * and hands the intent to the matching do method, which posts its result event after the work.
 */
package com.talderex.daily.service;

import android.content.Context;
import android.content.Intent;

import com.talderex.daily.api.model.Stream;
import com.talderex.daily.common.event.DataCacheClearEvent;
import com.talderex.daily.common.event.DataCachePurgeEvent;
import com.talderex.daily.common.event.DataCacheUpdateEvent;
import com.talderex.daily.controller.CacheController;
import com.talderex.daily.controller.DataController;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.daily.db.AppDataStore;
import com.talderex.daily.util.DateUtils;
import com.mcxiaoke.next.utils.LogUtils;

import jodd.datetime.JDateTime;

public class DataCacheService extends BaseIntentService {
    private static final String TAG = DataCacheService.class.getSimpleName();

    /**
     * Internal type codes for getAndCacheStream, distinct from the FLAG_CACHE_DATA bits carried in
     * the intent; doUpdate maps each flag bit to one of these.
     */
    private static final int TYP_CURRENT = 0;
    private static final int TYPE_PAST = 1;
    private static final int TYPE_LIKE = -1;

    public static void updateCurrent(final Context context, boolean force) {
        update(context, ServiceConstants.FLAG_CACHE_DATA_CURRENT, force);
    }

    public static void updatePast(final Context context, boolean force) {
        update(context, ServiceConstants.FLAG_CACHE_DATA_PAST, force);
    }

    public static void updateLike(final Context context, boolean force) {
        update(context, ServiceConstants.FLAG_CACHE_DATA_LIKE, force);
    }

    /**
     * Flags may hold several FLAG_CACHE_DATA bits at once, so one call can refresh more than one
     * stream.
     */
    public static void update(final Context context, int flags, boolean force) {
        Intent intent = new Intent(context, DataCacheService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", ServiceConstants.CMD_DATA_CACHE_UPDATE);
        intent.putExtra("com.talderex.daily.hd.extra.EXTRA_FLAGS", flags);
        intent.putExtra("com.talderex.daily.hd.extra.BOOLEAN", force);
        context.startService(intent);
    }

    public static void purge(final Context context) {
        purge(context, false);
    }

    /**
     * Without force, doPurge skips the work while the last saved purge is within
     * CACHE_PURGE_INTERVAL; the one-argument purge always sends false.
     */
    public static void purge(final Context context, boolean force) {
        Intent intent = new Intent(context, DataCacheService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", ServiceConstants.CMD_DATA_CACHE_PURGE);
        intent.putExtra("com.talderex.daily.hd.extra.BOOLEAN", force);
        context.startService(intent);
    }

    public static void clear(final Context context, int flags) {
        Intent intent = new Intent(context, DataCacheService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", ServiceConstants.CMD_DATA_CACHE_CLEAR);
        intent.putExtra("com.talderex.daily.hd.extra.EXTRA_FLAGS", flags);
        context.startService(intent);
    }

    public static void clearAll(final Context context) {
        clear(context, ServiceConstants.FLAG_CACHE_DATA_ALL);
    }

    public DataCacheService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntentSafe(Intent intent) {
        final int cmd = intent.getIntExtra("com.talderex.daily.hd.extra.cmd", ServiceConstants.CMD_NONE);
        LogUtils.v(TAG, "onHandleIntent() cmd:" + cmd);
        // A code with no case here, including CMD_NONE when the extra is absent, is dropped
        // without work or event.
        switch (cmd) {
            case ServiceConstants.CMD_DATA_CACHE_CLEAR:
                doClear(intent);
                break;
            case ServiceConstants.CMD_DATA_CACHE_PURGE:
                doPurge(intent);
                break;
            case ServiceConstants.CMD_DATA_CACHE_UPDATE:
                doUpdate(intent);
                break;
        }
    }

    /**
     * Each set bit is handled on its own, in the order current, past, liked; with flags 0 nothing
     * is deleted and no event is posted.
     */
    private void doClear(Intent intent) {
        final AppDataStore ads = getApp().getAppDataStore();
        final CacheController cc = getApp().getCacheController();
        int flags = intent.getIntExtra("com.talderex.daily.hd.extra.EXTRA_FLAGS", 0);
        if ((flags & ServiceConstants.FLAG_CACHE_DATA_CURRENT) != 0) {
            LogUtils.v(TAG, "doClear() data current");
            // The key comes from the current clock in YYYY-MM-DD form, and both layers are cleared
            // with it so neither keeps a copy.
            String date = new JDateTime(System.currentTimeMillis()).toString("YYYY-MM-DD");
            cc.deleteStream(date);
            ads.deleteStream(date);
        }
        if ((flags & ServiceConstants.FLAG_CACHE_DATA_PAST) != 0) {
            LogUtils.v(TAG, "doClear() data past");
            // This bit calls the broad clear on both the cache and the store rather than a
            // per-date delete.
            cc.clear();
            ads.clearStream();
        }
        if ((flags & ServiceConstants.FLAG_CACHE_DATA_LIKE) != 0) {
            LogUtils.v(TAG, "doClear() data like");
            cc.deleteStream(AppDataStore.LIKED_STREAM_DATE);
            ads.deleteStream(AppDataStore.LIKED_STREAM_DATE);
        }

        if (flags != 0) {
            LogUtils.v(TAG, "doClear() send result event");
            postEvent(new DataCacheClearEvent(flags));
        }
    }

    private void doPurge(Intent intent) {
        final AppDataStore ads = getApp().getAppDataStore();
        final PreferenceController pc = getApp().getPreferenceController();
        final boolean force = intent.getBooleanExtra("com.talderex.daily.hd.extra.BOOLEAN", false);
        final long now = System.currentTimeMillis();
        final long lastTime = pc.getDataCacheLastPurgeTime();
        // purge at most once a day, dropping streams older than a week
        if (force || (now - lastTime) > ServiceConstants.CACHE_PURGE_INTERVAL) {
            // The cutoff handed to purgeStream is the clock minus CACHE_MILLISECONDS; because the
            // interval test above is strict, a gap exactly equal to CACHE_PURGE_INTERVAL does not
            // purge.
            final long expiresDate = System.currentTimeMillis() - ServiceConstants.CACHE_MILLISECONDS;
            ads.purgeStream(expiresDate);
            // The time is saved only after a purge, so a skipped check leaves the window where it
            // was.
            pc.saveDataCacheLastPurgeTime();
            postEvent(new DataCachePurgeEvent(0));
        }
    }

    private void doUpdate(Intent intent) {
        final boolean force = intent.getBooleanExtra("com.talderex.daily.hd.extra.BOOLEAN", false);
        int flags = intent.getIntExtra("com.talderex.daily.hd.extra.EXTRA_FLAGS", 0);
        boolean currentDataUpdated = false;
        if ((flags & ServiceConstants.FLAG_CACHE_DATA_CURRENT) != 0) {
            LogUtils.v(TAG, "doUpdate() current");
            currentDataUpdated = getAndCacheStream(TYP_CURRENT, force);
        }
        if ((flags & ServiceConstants.FLAG_CACHE_DATA_PAST) != 0) {
            LogUtils.v(TAG, "doUpdate() past");
            getAndCacheStream(TYPE_PAST, force);
        }
        if ((flags & ServiceConstants.FLAG_CACHE_DATA_LIKE) != 0) {
            LogUtils.v(TAG, "doUpdate() like");
            getAndCacheStream(TYPE_LIKE, force);
        }

        // The event goes out whenever any bit was requested, even if every fetch failed.
        if (flags != 0) {
            // The last-update time advances only when today's stream was fetched and stored; if it
            // was already stored and force was false, getAndCacheStream returns false and the time
            // is kept.
            if (currentDataUpdated) {
                getApp().getPreferenceController().saveDataLastUpdateTime();
            }
            LogUtils.v(TAG, "doUpdate() send result event");
            postEvent(new DataCacheUpdateEvent(flags));
        }
    }

    /**
     * Returns true only when a stream was fetched and putStream returned without throwing; a
     * skipped fetch, a null stream or any exception gives false.
     */
    private boolean getAndCacheStream(int type, boolean force) {
        boolean result = true;
        final AppDataStore ads = getApp().getAppDataStore();
        final DataController dc = getApp().getDataController();
        Stream stream = null;
        try {
            switch (type) {
                case TYP_CURRENT:
                    final String date = DateUtils.getPrestoDate(new JDateTime());
                    boolean has = ads.hasStream(date);
                    // Today's stream is fetched only when forced or missing from the store;
                    // otherwise stream stays null.
                    if (force || !has) {
                        stream = dc.getCurrent();
                    }
                    break;
                case TYPE_PAST:
                    JDateTime jdt = new JDateTime();
                    jdt.subDay(1);
                    final String pastDate = DateUtils.getPrestoDate(jdt);
                    // Yesterday's stream is fetched on every call; force has no effect here.
                    stream = dc.getStream(pastDate);
                    break;
                case TYPE_LIKE:
                    stream = dc.getLikedStream();
                    break;
            }
            if (stream != null) {
                // The second argument is true only for the past type, so current and liked streams
                // are stored as non-past.
                ads.putStream(stream, TYPE_PAST == type);
            }
        } catch (Exception e) {
            result = false;
        }
        if (stream == null) {
            result = false;
        }
        return result;
    }
}
