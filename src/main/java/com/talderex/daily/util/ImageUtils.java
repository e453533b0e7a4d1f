/*
 * Sets up and drives Universal Image Loader for the app, and builds file paths for new photos.
 * initImageLoader must run once before the display methods, since they all use
 * ImageLoader.getInstance(), and its configuration fixes the default options, caches and task
 * order. The theme-based option builders read MainApp's current AppTheme on every call, while
 * displayPhoto uses a fixed light placeholder. The file helpers return paths under the shared
 * Pictures and DCIM directories, or null when external media is not mounted.
 */
package com.talderex.daily.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.image.ImageConfig;
import com.talderex.daily.theme.AppTheme;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.StringUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ImageUtils {

    /**
     * Type selectors for getImageOptions(int); each picks a different theme placeholder drawable,
     * and any other value falls back to the normal one.
     */
    public static final int IMAGE_TYPE_NORMAL = 0;
    public static final int IMAGE_TYPE_SQUARE = 1;
    public static final int IMAGE_TYPE_AVATAR = 2;

    /**
     * Fade-in length in milliseconds, used only by the animated options that displayPhoto
     * requests.
     */
    private static final int FADE_IN_DURATION = 300;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; Locale.US keeps
     * the digits ASCII whatever the device locale.
     */
    private static final ThreadLocal<DateFormat> IMG_FILE_NAME_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        }
    };

    private ImageUtils() {}

    /**
     * Options skip the memory cache and fade in, so full photos go only to the disk cache and do
     * not fill memory. The listener receives the load callbacks.
     */
    public static void displayPhoto(final String imageUri, final ImageView imageView,
            final ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(imageUri, imageView,
                getImageOptions(false, true), listener);
    }

    /**
     * Uses the configuration's default options, which were built from the theme at init time and
     * do not follow later theme changes.
     */
    public static void displayImage(final String imageUri, final ImageView imageView) {
        ImageLoader.getInstance().displayImage(imageUri, imageView);
    }

    public static void displayImage(final String imageUri,
            final ImageView imageView, final DisplayImageOptions options,
            final ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(imageUri, imageView, options, listener);
    }

    public static void displayImage(final String imageUri,
            final ImageView imageView, final DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(imageUri, imageView, options);
    }

    /**
     * 根据主题获取图片选项[通用] [内存缓存=yes,硬盘缓存=yes,显示渐变动画=no]
     */
    public static DisplayImageOptions getRectOptions() {
        // cloneFrom copies the themed options into a new builder, so each call returns a fresh
        // DisplayImageOptions that reflects the theme active at that moment.
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cloneFrom(
                getImageOptions(IMAGE_TYPE_NORMAL));
        return builder.build();
    }

    /**
     * 根据主题获取方形图片选项 [内存缓存=yes,硬盘缓存=yes,显示渐变动画=no]
     */
    public static DisplayImageOptions getSquareOptions() {
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cloneFrom(
                getImageOptions(IMAGE_TYPE_SQUARE));
        return builder.build();
    }

    /**
     * 根据主题获取头像图片选项 [内存缓存=yes,硬盘缓存=yes,显示渐变动画=no]
     */
    public static DisplayImageOptions getAvatarOptions() {
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cloneFrom(
                getImageOptions(IMAGE_TYPE_AVATAR));
        return builder.build();
    }

    /**
     * 获取图片选项
     * 
     * @param cacheInMemory 是否缓存到内存
     * @param animate 是否显示渐变动画
     */
    private static DisplayImageOptions getImageOptions(final boolean cacheInMemory,
            final boolean animate) {
        // RGB_565 takes 2 bytes per pixel instead of 4 and drops alpha. IN_SAMPLE_INT decodes with
        // an integer subsampling factor toward the target size, which cuts memory for large
        // images.
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.showImageForEmptyUri(R.drawable.ic_default_image_light);
        builder.showImageOnLoading(R.drawable.ic_default_image_light);
        builder.showImageOnFail(R.drawable.ic_default_image_light);
        builder.cacheInMemory(cacheInMemory).cacheOnDisk(true);
        if (animate) {
            builder.displayer(new FadeInBitmapDisplayer(FADE_IN_DURATION));
        }
        return builder.build();
    }

    /**
     * 获取图片选项
     * 
     * @param type : 默认是图片通用占位符
     */
    private static DisplayImageOptions getImageOptions(final int type) {
        // resId starts at 0, but every branch, default included, replaces it with a theme
        // drawable.
        int resId = 0;
        final AppTheme theme = MainApp.get().getAppTheme();
        switch (type) {
        case IMAGE_TYPE_NORMAL:
            resId = theme.getDefaultImageResId();
            break;
        case IMAGE_TYPE_SQUARE:
            resId = theme.getDefaultImageSquareResId();
            break;
        case IMAGE_TYPE_AVATAR:
            resId = theme.getDefaultAvatarResId();
            break;
        default:
            resId = theme.getDefaultImageResId();
            break;
        }
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.showImageForEmptyUri(resId);
        builder.showImageOnLoading(resId);
        builder.showImageOnFail(resId);
        // Unlike the options displayPhoto uses, these keep bitmaps in memory as well as on disk.
        builder.cacheInMemory(true).cacheOnDisk(true);
        return builder.build();
    }

    private static ImageLoaderConfiguration getDefaultConfiguration(final MainApp app,
            final boolean debug) {
        final ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(app);
        builder.defaultDisplayImageOptions(getImageOptions(IMAGE_TYPE_NORMAL));
        // Keeps one decoded size per URI in the memory cache, and FIFO runs load tasks in request
        // order. The memory cache gets ImageConfig.IMAGE_CACHE_MEMORY_PERCENT percent of the app's
        // maximum memory.
        builder.denyCacheImageMultipleSizesInMemory();
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        builder.diskCache(createDiskCache(app));
        builder.memoryCacheSizePercentage(ImageConfig.IMAGE_CACHE_MEMORY_PERCENT);
        if (debug) {
            builder.writeDebugLogs();
        }
        return builder.build();
    }

    public static void initImageLoader(final MainApp app) {
        ImageLoader.getInstance().init(getDefaultConfiguration(app, false));
    }

    /**
     * Returns null for a null or empty URL. Otherwise it looks the URL up in the loader's disk
     * cache, which gives null when no cached file exists. Needs initImageLoader to have run.
     */
    public static File findImageCache(final String imageUrl) {
        if (StringUtils.isEmpty(imageUrl)) {
            return null;
        }
        final DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
        final File cacheFile = DiskCacheUtils.findInCache(imageUrl, diskCache);
        return cacheFile;
    }

    /**
     * UnlimitedDiscCache never evicts by size, and the null second argument means no reserve
     * directory. File names come from ImageConfig.GENERATOR, so findImageCache resolves URLs with
     * the same naming.
     */
    private static DiskCache createDiskCache(final Context context) {
        final FileNameGenerator generator = ImageConfig.GENERATOR;
        final File cacheDir = ImageConfig.getImageCacheDir(context);
        final DiskCache diskCache = new UnlimitedDiscCache(cacheDir, null, generator);
        return diskCache;
    }

    /**
     * Only builds a path made of IMG_, a yyyyMMdd_HHmmss timestamp and .jpg; nothing is written.
     * Calls within the same second produce the same name. Returns null when external media is not
     * mounted.
     */
    public static File createPictureFile() {
        final File doubanPictureDir = getPicturesDoubanDir();
        File imageFile = null;
        if (doubanPictureDir == null) {
            return null;
        }
        final String timeStamp = IMG_FILE_NAME_FORMAT.get().format(new Date());
        final String imageFileName = "IMG_" + timeStamp + ".jpg";
        imageFile = new File(getPicturesDoubanDir(), imageFileName);
        return imageFile;
    }

    public static File createMediaFile() {
        final File doubanMediaDir = getMediaDoubanDir();
        File imageFile = null;
        if (doubanMediaDir == null) {
            return null;
        }
        final String timeStamp = IMG_FILE_NAME_FORMAT.get().format(new Date());
        final String imageFileName = "IMG_" + timeStamp + ".jpg";
        imageFile = new File(getMediaDoubanDir(), imageFileName);
        return imageFile;
    }

    /**
     * Creates a fixed-name subfolder inside the shared public Pictures directory if needed, and
     * returns it even if creation fails. Returns null when media is not mounted.
     */
    public static File getPicturesDoubanDir() {
        File doubanPictureDir = null;
        if (!AndroidUtils.isMediaMounted()) {
            return null;
        }
        doubanPictureDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Douban");
        if (!doubanPictureDir.exists()) {
            doubanPictureDir.mkdirs();
        }
        return doubanPictureDir;
    }

    /**
     * Same as the Pictures variant, except that the subfolder sits in DCIM under the external
     * storage root.
     */
    public static File getMediaDoubanDir() {
        File doubanMediaDir = null;
        if (!AndroidUtils.isMediaMounted()) {
            return null;
        }
        final File dcimDir = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DCIM);
        doubanMediaDir = new File(dcimDir, "Douban");
        if (!doubanMediaDir.exists()) {
            doubanMediaDir.mkdirs();
        }
        return doubanMediaDir;
    }
}
