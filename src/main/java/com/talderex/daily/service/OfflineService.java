/*
 * Downloads content for offline reading on one background thread. A run fetches today's, the liked
 * and the two previous days' streams and stores each non-empty one. It then gathers every post's
 * photos, thumbnails and author avatar and fetches those images one at a time while reporting
 * progress to the OfflineController. onStartCommand turns start, stop and check intents into calls
 * on the service, and start always cancels any earlier run before submitting a new
 * OfflineRunnable. Stopping works through a volatile cancel flag plus thread interruption, which
 * checkStop turns into a StopException that unwinds the run.
 */
package com.talderex.daily.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.talderex.api.ApiError;
import com.talderex.daily.MainApp;
import com.talderex.daily.api.model.ImageBox;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.controller.DataController;
import com.talderex.daily.controller.OfflineController;
import com.talderex.daily.controller.OfflineHelper;
import com.talderex.daily.db.AppDataStore;
import com.talderex.daily.image.ImageFetcher;
import com.talderex.daily.image.ImageRequestInfo;
import com.talderex.daily.util.DateUtils;
import com.mcxiaoke.next.utils.ThreadUtils;
import com.mcxiaoke.next.utils.NetworkUtils;
import com.mcxiaoke.next.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import jodd.datetime.JDateTime;

public final class OfflineService extends BaseService {
    private static final String TAG = OfflineService.class.getSimpleName();
    public static final int CMD_NONE = 0;
    public static final int CMD_START = 1001;
    public static final int CMD_STOP = 1002;
    public static final int CMD_CHECK = 1003;

    /**
     * This boolean reaches OfflineHelper.autoCheck as ignoreLastUpdate, not as a network setting.
     */
    public static void autoCheck(final Context context, boolean force) {
        Intent intent = new Intent(context, OfflineService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", CMD_CHECK);
        intent.putExtra("com.talderex.daily.hd.extra.BOOLEAN", force);
        context.startService(intent);
    }

    /**
     * With allowMobileNetwork false, the run continues only while NetworkUtils reports Wi-Fi, and
     * checkStop aborts it once that stops holding.
     */
    public static void start(final Context context, boolean allowMobileNetwork) {
        Intent intent = new Intent(context, OfflineService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", CMD_START);
        intent.putExtra("com.talderex.daily.hd.extra.BOOLEAN", allowMobileNetwork);
        context.startService(intent);
    }

    public static void stop(final Context context) {
        Intent intent = new Intent(context, OfflineService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", CMD_STOP);
        context.startService(intent);
    }

    private static final boolean DEBUG = false;

    private ExecutorService mExecutor;
    private Future<?> mFuture;
    private OfflineRunnable mRunnable;
    private Handler mHandler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored; START_NOT_STICKY keeps the system from recreating a killed
        // service unless a command is pending.
        if (intent != null) {
            int cmd = intent.getIntExtra("com.talderex.daily.hd.extra.cmd", CMD_NONE);
            switch (cmd) {
                case CMD_START:
                    start(intent);
                    break;
                case CMD_STOP:
                    stop();
                    break;
                case CMD_CHECK:
                    check(intent);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        // One worker thread means one pipeline per executor; stopThread discards the executor, and
        // startThread then builds a new one.
        mExecutor = ThreadUtils.newFixedThreadPool(TAG, 1);
    }

    private void start(Intent intent) {
        boolean allowMobileNetwork = intent.getBooleanExtra("com.talderex.daily.hd.extra.BOOLEAN", false);
        // Stopping first cancels the earlier runnable, so its onComplete leaves the controller
        // alone before the new run starts reporting.
        stopThread();
        startThread(allowMobileNetwork);
    }

    private void startThread(boolean allowMobileNetwork) {
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = ThreadUtils.newFixedThreadPool(TAG, 1);
        }
        mRunnable = new OfflineRunnable(getApp(), allowMobileNetwork);
        mFuture = mExecutor.submit(mRunnable);
    }

    private void stop() {
        stopThread();
    }

    private void stopThread() {
        // The flag is set before the future is cancelled, so when the interrupt arrives
        // isCancelled is already true and onComplete skips setComplete and stop.
        if (mRunnable != null) {
            mRunnable.cancel();
            mRunnable = null;
        }
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }
        // With all three fields nulled, a repeated stop does nothing and the next start creates a
        // fresh executor.
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    private void check(Intent intent) {
        boolean ignoreLastUpdate = intent.getBooleanExtra("com.talderex.daily.hd.extra.BOOLEAN", false);
        OfflineHelper.autoCheck(getApp(), ignoreLastUpdate);
    }

    @SuppressWarnings("serial")
    static final class StopException extends Exception {

        /**
         * Create StopException
         *
         * @param detailMessage
         */
        StopException(final String detailMessage) {
            super(detailMessage);
        }

        /**
         * Create StopException
         *
         * @param detailMessage
         * @param throwable
         */
        StopException(final String detailMessage, final Throwable throwable) {
            super(detailMessage, throwable);
        }

        /**
         * Create StopException
         *
         * @param throwable
         */
        StopException(final Throwable throwable) {
            super(throwable);
        }

        /**
         * Create StopException
         */
        StopException() {
        }
    }

    static final class OfflineRunnable implements Runnable {
        private static final String TAG = OfflineRunnable.class.getSimpleName();
        private static final boolean DEBUG = false;

        private MainApp mApp;
        private OfflineController mController;
        private boolean mAllowMobileNetwork;
        /**
         * Volatile because cancel is called from the service's main thread while the worker reads
         * the flag in checkStop and onComplete.
         */
        private volatile boolean mCancelled;
        /**
         * Written and read only on the worker thread, so unlike mCancelled it needs no volatile.
         */
        private int mPostCount;

        /**
         * Create OfflineRunnable
         *
         * @param app
         * @param allowMobileNetwork
         */
        public OfflineRunnable(MainApp app, boolean allowMobileNetwork) {
            mController = app.getOfflineController();
            mAllowMobileNetwork = allowMobileNetwork;
            mApp = app;
        }

        private void updateStatus(int current, int total) {
            mController.updateStatus(current, total);
        }

        private boolean isNetworkNotAllowed() {
            return !isNetworkAllowed();
        }

        private boolean isNetworkAllowed() {
            // Evaluated on each checkStop, so a switch from Wi-Fi to mobile data mid-run stops a
            // run that does not allow mobile use.
            return mAllowMobileNetwork || NetworkUtils.isWifi(mApp);
        }

        private void onComplete(Exception e) {
            // Success means no exception. mPostCount stays 0 if the run failed before
            // checkStreams. A cancelled run leaves the controller to whoever cancelled it.
            if (!isCancelled()) {
                mController.setComplete(e == null, mPostCount);
                mController.stop();
            }
        }

        @Override
        public void run() {
            Exception err = null;
            // Each stage feeds the next; any Exception, StopException included, skips the
            // remaining stages and is handed to onComplete.
            try {
                final List<Stream> streams = fetchStreams();
                final List<Post> posts = checkStreams(streams);
                final List<ImageBox> images = checkImages(posts);
                downloadImages(images);
            } catch (Exception e) {
                err = e;
            }
            onComplete(err);
        }

        private List<Stream> fetchStreams() throws StopException, IOException, ApiError {
            List<Stream> streams = new ArrayList<>();
            // Streams are stored as they arrive, so a run stopped early has saved today's stream
            // first, then the liked one, then past days.
            Stream current = fetchCurrent();
            if (current != null) {
                streams.add(current);
            }
            checkStop();

            Stream like = fetchLikes();
            if (like != null) {
                streams.add(like);
            }
            checkStop();

            // i takes the values 1 and 2, giving yesterday and the day before; no stop check sits
            // between these two fetches.
            for (int i = 1; i < 3; ++i) {
                JDateTime past = new JDateTime();
                past.subDay(i);
                Stream pastStream = fetchPast(past);
                if (pastStream != null) {
                    streams.add(pastStream);
                }
            }
            checkStop();
            return streams;
        }

        private Stream fetchCurrent() throws IOException, ApiError {
            return fetchCurrentOrLikes(false);
        }

        private Stream fetchLikes() throws IOException, ApiError {
            return fetchCurrentOrLikes(true);
        }

        private Stream fetchCurrentOrLikes(boolean like) throws IOException, ApiError {
            final MainApp app = mApp;
            final DataController dc = app.getDataController();
            final AppDataStore ads = app.getAppDataStore();
            Stream stream = like ? dc.getLikedStream() : dc.getCurrent();
            // A stream with null or empty posts is neither stored nor returned, so fetchStreams
            // leaves it out; liked and current streams are stored with the past flag false.
            if (stream != null && stream.posts != null && stream.posts.size() > 0) {
                ads.putStream(stream, false);
            } else {
                stream = null;
            }
            return stream;
        }

        private Stream fetchPast(JDateTime dateTime) throws IOException, ApiError {
            final String date = DateUtils.getPrestoDate(dateTime);
            final MainApp app = mApp;
            final DataController dc = app.getDataController();
            final AppDataStore ads = app.getAppDataStore();
            // Past streams are fetched with a null second argument and stored with the past flag
            // true.
            Stream stream = dc.getStream(date, null);
            if (stream != null && stream.posts != null && stream.posts.size() > 0) {
                ads.putStream(stream, true);
            } else {
                stream = null;
            }
            return stream;
        }

        private List<Post> checkStreams(List<Stream> streams) throws StopException {
            if (streams == null || streams.isEmpty()) {
                return null;
            }
            List<Post> posts = new ArrayList<>();
            for (Stream stream : streams) {
                if (stream == null) {
                    continue;
                }
                // A stream whose total is 0 is skipped even if its post list has entries.
                if (stream.total == 0) {
                    continue;
                }
                List<Post> postList = stream.posts;
                if (postList == null || postList.isEmpty()) {
                    continue;
                }
                // Posts are not deduplicated, so a post present in both today's and the liked
                // stream is added twice.
                posts.addAll(postList);
            }

            mPostCount = posts.size();
            checkStop();
            return posts;
        }

        private List<ImageBox> checkImages(List<Post> posts) throws StopException {
            if (posts == null || posts.isEmpty()) {
                return null;
            }
            List<ImageBox> images = new ArrayList<>();
            for (Post post : posts) {
                // Checking per post lets a cancel take effect partway through a long list.
                checkStop();
                List<ImageBox> list = extractPostImages(post);
                if (list != null) {
                    images.addAll(list);
                }
            }

            int total = images.size();
            // Progress is reset to zero of the full image count, duplicates included, before any
            // download starts.
            updateStatus(0, total);
            return images;
        }

        /**
         * The avatar becomes a synthetic ImageBox with only medium set, so downloadImages, which
         * reads only medium.url, treats it like any other image.
         */
        private static List<ImageBox> extractPostImages(Post post) {
            final List<ImageBox> images = new ArrayList<>();

            // photos
            if (post.photos != null) {
                images.addAll(post.photos);
            }

            // thumbs
            if (post.thumbs != null) {
                images.addAll(post.thumbs);
            }

            // avatar
            if (post.author != null && StringUtils.isNotEmpty(post.author.avatar)) {
                ImageBox.Image avatar = new ImageBox.Image();
                avatar.url = post.author.avatar;
                ImageBox author = new ImageBox();
                author.medium = avatar;
                author.tag = "author_avatar";
                images.add(author);
            }
            return images;
        }

        /**
         * Progress is reported before each fetch, so with 5 images the controller sees 0/5 through
         * 4/5 from here and never 5/5. The return value is always true, and run ignores it.
         */
        private boolean downloadImages(List<ImageBox> images) throws StopException {
            if (images == null || images.isEmpty()) {
                return true;
            }
            final int total = images.size();
            for (int i = 0; i < total; ++i) {
                final ImageBox info = images.get(i);
                updateStatus(i, total);
                checkStop();
                ImageRequestInfo requestInfo = new ImageRequestInfo(info.medium.url);
                ImageFetcher.fetchNoThrow(mApp, requestInfo);
            }
            return true;
        }

        public void cancel() {
            mCancelled = true;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        /**
         * @throws StopException
         */
        public void checkStop() throws StopException {
            // Any one of the three conditions stops the run; the interrupt test covers the future
            // being cancelled by stopThread.
            boolean cancelled = isCancelled() || isNetworkNotAllowed()
                    || Thread.currentThread().isInterrupted();
            if (cancelled) {
                // 扔一个异常出来 以便终止当前线程
                // 不要catch住该异常而不继续抛出
                throw new StopException();
            }
        }
    }

}
