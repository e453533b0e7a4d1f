/*
 * Runs one offline download at a time and tracks its progress in a shared status object. start
 * resets that status, begins counting received traffic, launches OfflineService and creates a
 * notifier. updateStatus and setComplete take progress and the outcome from outside, and stop
 * halts the service and traffic count, posts a copy of the status on the EventBus, saves the
 * finish time on success and shows the result. Progress goes to at most one weakly held callback
 * and, for runs started by the user, to notifications.
 */
package com.talderex.daily.controller;

import android.os.Handler;
import android.os.Looper;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.common.event.OfflineResultEvent;
import com.talderex.daily.model.IApplication;
import com.talderex.daily.service.OfflineService;
import com.talderex.daily.util.StatUtils;
import com.mcxiaoke.next.utils.TrafficUtils;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public final class OfflineController implements IApplication {
    private static final String TAG = OfflineController.class.getSimpleName();
    public static final String TRAFFIC_TAG = TAG + ".Traffic";
    private static final boolean DEBUG = false;


    public static interface StatusCallback {
        public void onUpdate(DownloadStatus downloadStatus);
    }

    /**
     * Counters of one run, written by updateStatus and setComplete and read by callbacks and
     * notifications; volatile so reads on other threads see the latest writes.
     */
    public static class DownloadStatus implements Cloneable {
        public volatile long trafficRx;
        public volatile int itemCount;
        public volatile int totalCount;
        public volatile int currentCount;
        public volatile boolean running;
        public volatile boolean success;

        public void reset() {
            trafficRx = 0;
            itemCount = 0;
            totalCount = 0;
            currentCount = 0;
            running = false;
            success = false;
        }

        @Override
        public DownloadStatus clone() {
            try {
                // All fields are primitives, so the shallow copy from Object.clone is a full
                // snapshot.
                return (DownloadStatus) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("trafficRx=")
                    .append(StringUtils.getHumanReadableByteCount(trafficRx));
            sb.append(", totalCount=").append(totalCount);
            sb.append(", currentCount=").append(currentCount);
            sb.append(", running=").append(running);
            sb.append(", success=").append(success);
            sb.append('}');
            return sb.toString();
        }
    }

    private MainApp mApp;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One instance reused across runs and reset in place by start, so a caller holding it from
     * getStatus sees the next run's values.
     */
    private volatile DownloadStatus mStatus = new DownloadStatus();
    /**
     * Time of the last successful run, loaded from preferences at construction and refreshed by
     * saveLastUpdate.
     */
    private volatile long mLastUpdateTime;
    private volatile boolean mRunning;
    /**
     * Held weakly, so the caller must keep its own reference to the callback or updates stop once
     * it is collected.
     */
    private WeakReference<StatusCallback> mCallbackRef;
    private OfflineNotifier mNotifier;

    public OfflineController(MainApp app) {
        mApp = app;
        mLastUpdateTime = app.getPreferenceController().getOfflineLastCheckTime();
    }

    @Override
    public MainApp getApp() {
        return mApp;
    }

    private void startTraffic() {
        TrafficUtils.start(getApp(), TRAFFIC_TAG);
        mStatus.trafficRx = 0;
    }

    private void countTraffic() {
        final long rx = TrafficUtils.current(getApp(), TRAFFIC_TAG);
        mStatus.trafficRx = rx;
    }

    private void stopTraffic() {
        final long rx = TrafficUtils.stop(getApp(), TRAFFIC_TAG);
        mStatus.trafficRx = rx;
    }

    public boolean startByUser() {
        return start(true);
    }

    public boolean startByAlarm() {
        return start(false);
    }

    private boolean start(boolean fromUser) {
        boolean success = true;
        // A second start while a run is active returns false and changes nothing.
        if (mRunning) {
            success = false;
        } else {
            // Reset comes before the new notifier is made, so the previous run's progress and
            // result notifications are cancelled first.
            resetStatus();
            mRunning = true;
            startTraffic();
            OfflineService.start(mApp, fromUser);
            StatUtils.onOfflineEvent(getApp(), fromUser);

            mNotifier = new OfflineNotifier(this, fromUser);
            showStartNotification();
        }
        return success;
    }

    public boolean stop() {
        boolean success = false;
        if (mRunning) {
            success = true;
            OfflineService.stop(mApp);
            stopTraffic();
            // Posting a clone keeps the event's values unchanged when the next start resets the
            // shared status.
            EventBus.getDefault().post(new OfflineResultEvent(mStatus.clone()));
            // saveLastUpdate reads success, so setComplete must be called before stop for the time
            // to be saved.
            saveLastUpdate();
            mRunning = false;
            showResultNotification();
        }
        return success;
    }

    private void saveLastUpdate() {
        if (mStatus.success) {
            mLastUpdateTime = System.currentTimeMillis();
            getApp().getPreferenceController().saveOfflineLastCheckTime();
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void setCallback(StatusCallback callback) {
        if (mCallbackRef != null) {
            // The old reference is cleared even when callback is null, which unregisters it;
            // notifyCallbacks then finds no referent and skips.
            mCallbackRef.clear();
        }

        if (callback != null) {
            mCallbackRef = new WeakReference<>(callback);
        }
    }

    private void notifyCallbacks() {
        if (mCallbackRef != null) {
            StatusCallback callback = mCallbackRef.get();
            if (callback != null) {
                // The live status object is passed, not a copy, so later updates change what the
                // callback holds.
                callback.onUpdate(mStatus);
            }
        }
    }

    private void resetStatus() {
        mStatus.reset();
        // cancel previous notifications
        if (mNotifier != null) {
            mNotifier.reset();
            mNotifier = null;
        }
    }

    public void updateStatus(int currentCount, int totalCount) {
            mStatus.running = true;
            mStatus.totalCount = totalCount;
            mStatus.currentCount = currentCount;
            // Refreshes trafficRx from the traffic counter started under TRAFFIC_TAG.
            countTraffic();

        showProgressNotification();
        notifyCallbacks();
    }

    public void setComplete(boolean success, int numbers) {
        // Only records the outcome; the run stays active until stop is called.
        mStatus.running = false;
        mStatus.itemCount = numbers;
        mStatus.success = success;
    }

    public DownloadStatus getStatus() {
        return mStatus;
    }

    public long getLastUpdate() {
        return mLastUpdateTime;
    }

    private long mProgressLastUpdate;

    private void showStartNotification() {
        if (mNotifier != null) {
            mNotifier.showStartNotification();
        }
    }

    private void showResultNotification() {
        if (mNotifier != null) {
            mNotifier.cancelProgressNotification();
            mNotifier.showResultNotification();
        }
    }

    private void showProgressNotification() {
        long now = System.currentTimeMillis();
        // Throttles to one call per 500 ms on top of the notifier's own 300 ms gap; with updates
        // every 200 ms starting at 0, the notification refreshes at 0, 600, 1200 ms and so on.
        if (mNotifier != null && now - mProgressLastUpdate > 500) {
            mProgressLastUpdate = now;
            mNotifier.showProgressNotification();
        }
    }

    static final class OfflineNotifier {
        private volatile long mLastProgressUpdate = 0;
        private OfflineController mController;
        private boolean mEnabled;

        public OfflineNotifier(OfflineController controller, boolean fromUser) {
            mController = controller;
            // Runs started by an alarm get a disabled notifier, so they show no toast and no
            // notification.
            mEnabled = fromUser;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        /**
         * Cancels both notifications and clears the throttle time so the next run's first progress
         * update passes at once.
         */
        public void reset() {
            cancelProgressNotification();
            cancelResultNotification();
            mLastProgressUpdate = 0;
        }

        public void cancelProgressNotification() {
            OfflineHelper.cancelProgressNotification(mController.getApp());
        }

        public void cancelResultNotification() {
            OfflineHelper.cancelResultNotification(mController.getApp());
        }

        private void showStartNotification() {
            if (mEnabled) {
                OfflineHelper.showStartNotification(mController.getApp());
                AndroidUtils.showToast(mController.getApp(), R.string.offline_start_toast_text);
            }
        }

        private void showProgressNotification() {
            if (mEnabled) {
                long now = System.currentTimeMillis();
                // Keeps at least 300 ms between progress notifications; the first update always
                // passes because the time starts at 0.
                if (now - mLastProgressUpdate >= 300) {
                    OfflineHelper.showProgressNotification(mController.getApp(), mController.getStatus());
                    mLastProgressUpdate = now;
                }
            }
        }

        private void showResultNotification() {
            if (mEnabled) {
                OfflineHelper.showResultNotification(mController.getApp(), mController.getStatus());
            }
        }


    }
}
