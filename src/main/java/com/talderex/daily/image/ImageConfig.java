/*
 * Maps image URLs to files in a hidden directory under the app's cache dir, naming each file by an
 * MD5 hash of its URL and giving it a ".tmp" sibling for writes in progress. getImageCacheDir
 * creates the directory on demand, and every path getter goes through it, so returned paths always
 * have an existing parent unless creation failed. purgeCache, getCacheSize and clearCache work on
 * the directory's direct entries.
 */
package com.talderex.daily.image;

import android.content.Context;

import com.mcxiaoke.next.utils.IOUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.FileFilter;

public final class ImageConfig {
    /**
     * 150 * 1024 * 1024 = 157,286,400 bytes, i.e. 150 MiB.
     */
    public static final int IMAGE_CACHE_DISK_SIZE = 150 * 1024 * 1024;
    public static final int IMAGE_CACHE_MEMORY_PERCENT = 25;

	private static final boolean DEBUG = false;
	private static final String TAG = ImageConfig.class.getSimpleName();
	public static final String IMAGE_CACHE_DIR_NAME = ".images";
	/**
	 * One shared generator, so the same URL always yields the same file name in both getFileName
	 * and getTempFileName.
	 */
	public static final FileNameGenerator GENERATOR = new Md5FileNameGenerator();
    
    private static File getCacheDir(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

	public static File getImageCacheDir(Context context) {
		File cacheDir = getCacheDir(context, IMAGE_CACHE_DIR_NAME);
		// The result of mkdirs is ignored, so callers still get the File even if creation failed.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}
	
	public static String getFileName(String url) {
		return GENERATOR.generate(url);
	}

	public static String getTempFileName(String url) {
		// The temp name is the final name plus ".tmp", so both files sit in one directory and a
		// rename turns one into the other.
		return GENERATOR.generate(url)+".tmp";
	}

	public static String getFilePath(Context context, String url) {
		return getFile(context, url).getPath();
	}
	
	public static File getFile(Context context, String url) {
		File cacheDir = getImageCacheDir(context);
		String name = getFileName(url);
		File file = new File(cacheDir, name);
		return file;
	}

	public static File getTempFile(Context context, String url) {
		File cacheDir = getImageCacheDir(context);
		String name = getTempFileName(url);
		File file = new File(cacheDir, name);
		return file;
	}
	
	/**
	 * 清除符合filter规则的缓存文件
	 * 返回清理的文件数量
	 */
	public static int purgeCache(Context context, FileFilter filter) {
		File cacheDir = getImageCacheDir(context);
		// listFiles returns null when the directory is missing or unreadable, and the count then
		// stays 0.
		File[] files = cacheDir.listFiles();
		int count = 0;
		if (files != null) {
			if (files.length == 0) {
				return count;
			}

			// Only direct entries are checked; count grows for each entry passed to delete,
			// whether or not the deletion succeeded.
			for (File file : files) {
				if (filter.accept(file)) {
					LogUtils.v(TAG, "purgeCache() file="+file.getPath());
					IOUtils.delete(file);
					count++;
				}
			}

			LogUtils.v(TAG, "purgeCache() count="+count);

		}

		return count;

	}
    
    public static long getCacheSize(Context context) {
        File file = getImageCacheDir(context);
        long size = 0;
        if (file != null && file.exists()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    // Sums direct entries only; for a subdirectory, length() does not include its
                    // contents.
                    size += f.length();
                }
            }
        }
        return size;
    }
    
    public static void clearCache(Context context) {
        // Removes the directory itself; the next getImageCacheDir call recreates it empty.
        IOUtils.delete(getImageCacheDir(context));
    }
	
}
