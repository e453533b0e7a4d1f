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

/**
 * Runs image-cache commands. The clear flags 8 and 16 sit above the data-cache bits 1, 2 and 4.
 */
public class ImageCacheService extends BaseIntentService {
    private static final String TAG = ImageCacheService.class.getSimpleName();

    public static void clearAll(final Context context) {
        Intent intent = new Intent(context, ImageCacheService.class);
        // 24 = 8 | 16, which clears both the image-loader caches and the web image cache.
        intent.putExtra("com.talderex.daily.hd.extra.EXTRA_FLAGS", 24);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", 10101);
        context.startService(intent);
    }

    public static void purge(final Context context) {
        Intent intent = new Intent(context, ImageCacheService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", 10102);
        context.startService(intent);
    }

    public static void calculate(final Context context) {
        Intent intent = new Intent(context, ImageCacheService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", 10103);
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
        final int cmd = intent.getIntExtra("com.talderex.daily.hd.extra.cmd", 0);
        LogUtils.v(TAG, "onHandleIntent() cmd:" + cmd);
        switch (cmd) {
            case 10101:
                doClear(intent);
                break;
            case 10102:
                doPurge(intent);
                break;
            case 10103:
                doCalculate(intent);
                break;
        }
    }

    private void doClear(Intent intent) {
        int flags = intent.getIntExtra("com.talderex.daily.hd.extra.EXTRA_FLAGS", 0);

        if ((flags & 8) != 0) {
            LogUtils.v(TAG, "doClear() app images");
            // Both the memory cache and the disk cache of the image loader are emptied.
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        }

        if ((flags & 0x10) != 0) {
            LogUtils.v(TAG, "doClear() web images");
            ImageConfig.clearCache(this);
        }

        if (flags != 0) {
            postEvent(new ImageCacheClearEvent(flags));
        }
    }

    private void doPurge(Intent intent) {
        final PreferenceController pc = getApp().getPreferenceController();
        // purge(Context) never puts this extra, so force is false for intents it builds.
        final boolean force = intent.getBooleanExtra("com.talderex.daily.hd.extra.BOOLEAN", false);
        final long now = System.currentTimeMillis();
        final long lastTime = pc.getImageCacheLastPurgeTime();

        final long cacheSize = ImageConfig.getCacheSize(this);
        // 157286400 = 150 × 1024 × 1024 bytes, so nothing is purged below 150 MiB.
        if (cacheSize < 157286400L) {
            LogUtils.v(TAG, "doPurge() cache not full, ignore.");
            return;
        }

        // remove files older than a week, at most once a day
        if (force || (now - lastTime) > 86400000L) {
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Only plain files are removed, and only once their age exceeds 604800000 ms
                    // (7 days).
                    return pathname.isFile() && (pathname.lastModified() + 604800000L) < now;
                }
            };
            ImageConfig.purgeCache(this, filter);
            // Only a purge that ran restarts the daily window.
            pc.saveImageCacheLastPurgeTime();
            postEvent(new ImageCachePurgeEvent(0));
        }
    }

    private void doCalculate(Intent intent) {
        final long cacheSize = ImageConfig.getCacheSize(getApp());
        // The size is only stored in DataHolder. No event is posted.
        DataHolder.getInstance().setImageCacheSize(cacheSize);
    }

}
