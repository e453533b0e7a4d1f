/*
 * Resolves app-owned scratch directories on external storage and falls back to internal cache when
 * external storage is not mounted. It also locates a share thumbnail file in one of them.
 * getShareThumbUri and getShareThumbFile go through getExternalTempFileDir, which builds a .temp
 * subfolder under the result of the private getExternalFilesDir. getExternalTempCacheDir does the
 * same over the external cache directory.
 */
package com.talderex.daily.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();
    private static final boolean DEBUG = false;

    // 临时目录
    public static final String TEMP_DIR_NAME = ".temp";
    public static final String SHARE_THUMB_ASSET = "app/share_thumb.jpg";
    public static final String SHARE_THUMB_FILENAME = "share_thumb.jpg";

    /**
     * Returns null while the thumbnail file does not exist, yet the lookup still creates the .temp
     * directory as a side effect.
     */
    public static Uri getShareThumbUri(final Context context) {
        final File shareThumbFile = getShareThumbFile(context);
        if (shareThumbFile.exists()) {
            return Uri.fromFile(shareThumbFile);
        }
        return null;
    }

    public static File getShareThumbFile(final Context context) {
        final File tempDir = getExternalTempFileDir(context);
        return new File(tempDir, SHARE_THUMB_FILENAME);
    }

    /**
     * Creates the .temp directory on demand and returns its path whether or not mkdirs succeeds.
     */
    public static File getExternalTempFileDir(final Context context) {
        final File externalFileDir = getExternalFilesDir(context);
        final File tempDir = new File(externalFileDir, TEMP_DIR_NAME);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    public static File getExternalTempCacheDir(final Context context) {
        final File externalCacheDir = getExternalCacheDir(context);
        final File tempDir = new File(externalCacheDir, TEMP_DIR_NAME);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    /**
     * When storage is mounted, an empty .nomedia file goes into the external files directory so
     * media scanners skip its contents; a failure to create it is ignored. Unmounted storage
     * yields context.getCacheDir(), so callers get internal storage instead.
     */
    private static File getExternalFilesDir(final Context context) {
        File file;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = context.getExternalFilesDir(null);
            // 创建.nomedia文件
            final File nomedia = new File(file, ".nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (final IOException e) {
                    // ignored
                }
            }
        } else {
            file = context.getCacheDir();
        }
        return file;
    }

    private static File getExternalCacheDir(final Context context) {
        File file;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = context.getExternalCacheDir();
            // 创建.nomedia文件，以免图片库收入
            final File nomedia = new File(file, ".nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (final IOException e) {
                    // ignored
                }
            }
        } else {
            file = context.getCacheDir();
        }
        return file;
    }
}
