/*
 * Manages the image caches through three intent commands. Depending on flag bits, clear empties
 * the image loader's memory and disk caches and the web image cache. Purge deletes files past
 * their age limit, but only once the cache has reached its size limit. Calculate records the
 * current cache size in the shared DataHolder. The static helpers start the service with a command
 * code that onHandleIntentSafe dispatches on.
 */
package com.talderex.daily.service;

import android.content.Context;
import android.content.Intent;

import com.talderex.daily.common.event.ImageCacheClearEvent;
import com.talderex.daily.common.event.ImageCachePurgeEvent;
import com.talderex.daily.controller.DataHolder;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.daily.image.ImageConfig;
import com.mcxiaoke.next.utils.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileFilter;

public class ImageCacheService extends BaseIntentService {
    private static final String TAG = ImageCacheService.class.getSimpleName();

    /**
     * doClear tests this value bit by bit against FLAG_CACHE_IMAGE_APP and FLAG_CACHE_IMAGE_WEB.
     */
    public static void clearAll(final Context context) {
        Intent intent = new Intent(context, ImageCacheService.class);
        intent.putExtra("com.talderex.daily.hd.extra.EXTRA_FLAGS", ServiceConstants.FLAG_CACHE_IMAGE_ALL);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", ServiceConstants.CMD_IMAGE_CACHE_CLEAR);
        context.startService(intent);
    }

    /**
     * No boolean extra is sent, so doPurge reads force as false for requests from this helper.
     */
    public static void purge(final Context context) {
        Intent intent = new Intent(context, ImageCacheService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", ServiceConstants.CMD_IMAGE_CACHE_PURGE);
        context.startService(intent);
    }

    public static void calculate(final Context context) {
        Intent intent = new Intent(context, ImageCacheService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", ServiceConstants.CMD_IMAGE_CACHE_CALCULATE);
        context.startService(intent);
    }

    public ImageCacheService() {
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
        switch (cmd) {
            case ServiceConstants.CMD_IMAGE_CACHE_CLEAR:
                doClear(intent);
                break;
            case ServiceConstants.CMD_IMAGE_CACHE_PURGE:
                doPurge(intent);
                break;
            case ServiceConstants.CMD_IMAGE_CACHE_CALCULATE:
                doCalculate(intent);
                break;
        }
    }

    private void doClear(Intent intent) {
        int flags = intent.getIntExtra("com.talderex.daily.hd.extra.EXTRA_FLAGS", 0);

        // Both the memory and the disk cache of the loader are emptied, so images already decoded
        // in memory are also dropped.
        if ((flags & ServiceConstants.FLAG_CACHE_IMAGE_APP) != 0) {
            LogUtils.v(TAG, "doClear() app images");
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        }

        if ((flags & ServiceConstants.FLAG_CACHE_IMAGE_WEB) != 0) {
            LogUtils.v(TAG, "doClear() web images");
            ImageConfig.clearCache(this);
        }

        // Flags of 0 clear nothing and post no event.
        if (flags != 0) {
            postEvent(new ImageCacheClearEvent(flags));
        }
    }

    private void doPurge(Intent intent) {
        final PreferenceController pc = getApp().getPreferenceController();
        final boolean force = intent.getBooleanExtra("com.talderex.daily.hd.extra.BOOLEAN", false);
        final long now = System.currentTimeMillis();
        final long lastTime = pc.getImageCacheLastPurgeTime();

        // The size check runs before the interval check, so even a forced purge does nothing while
        // the cache is below IMAGE_CACHE_DISK_SIZE, and the saved purge time is left untouched.
        final long cacheSize = ImageConfig.getCacheSize(this);
        if (cacheSize < ImageConfig.IMAGE_CACHE_DISK_SIZE) {
            LogUtils.v(TAG, "doPurge() cache not full, ignore.");
            return;
        }

        // remove files older than a week, at most once a day
        if (force || (now - lastTime) > ServiceConstants.CACHE_PURGE_INTERVAL) {
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // A file survives until its lastModified plus CACHE_MILLISECONDS passes the
                    // now captured on entry; directories are never accepted.
                    return pathname.isFile() && (pathname.lastModified() + ServiceConstants.CACHE_MILLISECONDS) < now;
                }
            };
            ImageConfig.purgeCache(this, filter);
            // Only a purge that ran restarts the daily window.
            pc.saveImageCacheLastPurgeTime();
            postEvent(new ImageCachePurgeEvent(0));
        }
    }

    private void doCalculate(Intent intent) {
        // Only the DataHolder value changes and no event is posted here.
        final long cacheSize = ImageConfig.getCacheSize(getApp());
        DataHolder.getInstance().setImageCacheSize(cacheSize);
    }

}
