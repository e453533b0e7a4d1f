/*
 * Runs image fetches on a two-thread pool and delivers each request to its callback on the main
 * thread. loadImage wraps ImageFetcher.fetchNoThrow in a Callable, and the callback is posted
 * through a Handler bound to the main Looper. destroy interrupts the pool and clears pending
 * handler messages. After that both fields are null and nothing recreates them, so loadImage
 * returns null and no further results are delivered.
 */
package com.talderex.daily.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talderex.daily.MainApp;
import com.mcxiaoke.next.utils.ThreadUtils;
import com.mcxiaoke.next.utils.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class WebImageLoader {
    private static final boolean DEBUG = false;
    private static final String TAG = WebImageLoader.class.getSimpleName();

    private Context mContext;
    private Handler mUiHandler;
    private ExecutorService mExecutor;

    public WebImageLoader(Context context) {
        super();
        mContext = context;
        ensureHandler();
        ensureExecutor();
    }

    public void destroy() {
        destroyExecutor();
        destroyHandler();
    }

    private <T> Future<T> submit(Callable<T> task) {
        // Returns null once destroyed, so callers must handle a null Future.
        return mExecutor != null ? this.mExecutor.submit(task) : null;
    }

    private void ensureExecutor() {
        if (mExecutor == null || mExecutor.isShutdown()) {
            // Replaces a missing or shut-down pool; it is only invoked from the constructor.
            mExecutor = ThreadUtils.newFixedThreadPool(TAG, 2);
        }
    }

    private void destroyExecutor() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    private void ensureHandler() {
        if (mUiHandler == null) {
            mUiHandler = new Handler(Looper.getMainLooper());
        }
    }

    private void destroyHandler() {
        if (mUiHandler != null) {
            // A null token removes every pending callback and message, so undelivered results are
            // dropped.
            mUiHandler.removeCallbacksAndMessages(null);
            mUiHandler = null;
        }
    }

    private MainApp getApp() {
        return MainApp.get(mContext);
    }

    private void safeInvokeCallback(final ImageRequestInfo info) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                LogUtils.v(TAG, "loadImage invoke callback");
                info.onCallback();
            }
        };
        // With no handler after destroy, the callback is silently skipped.
        if (mUiHandler != null) {
            mUiHandler.post(r);
        }
    }

    public Future<ImageRequestInfo> loadImage(final ImageRequestInfo requestInfo, final Object caller) {
        LogUtils.v(TAG, "loadImage() info=" + requestInfo + " caller=" + caller);
        Callable<ImageRequestInfo> callable = new Callable<ImageRequestInfo>() {

            @Override
            public ImageRequestInfo call() throws Exception {
                // fetchNoThrow never throws, and on success it returns requestInfo itself, so the
                // callback always receives the caller's own request object.
                ImageRequestInfo info = ImageFetcher.fetchNoThrow(getApp(), requestInfo);
                // a failed fetch returns null; still report the request to its callback
                safeInvokeCallback(info != null ? info : requestInfo);
                // The Future yields null on failure; the exception is kept on requestInfo.
                return info;
            }
        };
        return submit(callable);
    }
}
