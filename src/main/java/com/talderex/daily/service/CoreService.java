/*
 * Background service that runs one of three commands picked by an int extra: checking for a new
 * app version, downloading an update package, and copying a bundled share thumbnail into place.
 * The static starters build an Intent holding the command and its extras and start the service,
 * and onHandleIntent dispatches on that command. A version check always posts a VersionCheckEvent
 * on the default EventBus. A download either opens an APK already present or queues a
 * DownloadManager request, keeping auto close off until a one-shot receiver sees the completion
 * and opens the file.
 */
package com.talderex.daily.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.api.model.VersionInfo;
import com.talderex.daily.common.event.VersionCheckEvent;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.daily.util.FileUtils;
import com.talderex.daily.util.MiscUtils;
import com.talderex.daily.util.UIUtils;
import com.mcxiaoke.next.app.MultiIntentService;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

public class CoreService extends MultiIntentService implements ServiceConstants {
    /**
     * 60 * 1000 = 60,000 ms, one minute.
     */
    public static final long AUTO_CLOSE_MILLIS = 60 * 1000;

    private static final boolean DEBUG = false;
    private static final String TAG = CoreService.class.getSimpleName();

    private final Object mLock = new Object();
    private MainApp mApp;
    private BroadcastReceiver mDownloadReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected MainApp getApp() {
        return mApp;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// getApp returns null until this has run.
		mApp = (MainApp) getApplication();
	}

	@Override
	protected void onHandleIntent(Intent intent, String action) {
		// A missing extra gives CMD_NONE, which reaches the default branch and does nothing; the
		// action argument is not used.
		int cmd = intent.getIntExtra("com.talderex.daily.hd.extra.cmd", CMD_NONE);
		switch (cmd) {
		case CMD_VERSION_CHECK:
			handleVersionCheck(intent);
			break;
		case CMD_VERSION_DOWNLOAD:
			handleVersionDownload(intent);
			break;
		case CMD_ASSETS_CHECK:
			handleAssetsCheck(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, completion of a pending download is no longer observed, so the file is not
		// opened automatically.
		unregisterDownloadReceiver();
        mApp.getTaskController().cancelAll(this);
	}

	private void handleVersionCheck(Intent intent) {
	    boolean ignoreInterval = intent.getBooleanExtra("com.talderex.daily.hd.extra.BOOLEAN", false);
	    boolean isWifi = NetworkUtils.isWifi(getApp());
	    // check every time in wifi network when debug
	    boolean isDebugModeFromWifi = isWifi && MainApp.isTest();
	    PreferenceController controller = getApp().getPreferenceController();
        long lastCheckTime = controller.getLastAutoVersionCheckTime();
        long currentTime = System.currentTimeMillis();
        // E.g. a last check 25 hours ago gives 90,000,000 ms, above 86,400,000, so the check runs;
        // 23 hours ago gives 82,800,000, so it is skipped.
        long delta = currentTime - lastCheckTime;
	    VersionInfo info = null;
	    // automatic checks run at most once a day
	    if (isDebugModeFromWifi || ignoreInterval || delta > 86400000L) {
	        // The time is saved before the network call, so a failed check still counts and the
	        // next automatic attempt waits another day.
	        controller.saveLastAutoVersionCheckTime();
	        try {
	            info = getApp().getDataController().checkVersion();
	        } catch (Throwable ex) {
	            // Any Throwable is logged and swallowed, leaving info null.
	            LogUtils.e(TAG, "doVersionCheck() ex=" + ex);
	        }
	    }
	    // Posted in every case, so subscribers must treat a null info as a check that was skipped
	    // or failed.
	    postEvent(new VersionCheckEvent(info));
	}

	private void handleVersionDownload(Intent intent) {
	    // Without the parcelable extra, nothing happens.
	    VersionInfo info = intent.getParcelableExtra("com.talderex.daily.hd.extra.DATA");
	    if (info != null) {
	        File apkFile = getDownloadDestination(info);
	        if (apkFile.exists()) {
	            UIUtils.openFile(this, apkFile);
	        } else {
	            startDownloadUpdate(info);
	        }
	    }
	}
	
	private File getDownloadDestination(VersionInfo info) {
	    // Must match the name passed to setDestinationInExternalPublicDir in startDownloadUpdate,
	    // e.g. versionCode 12 gives the package name followed by ".12.apk"; if the two differ, the
	    // existence check never finds the downloaded file.
	    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), String.format("%1$s.%2$s.apk", MainApp.getPackage(), info.versionCode));
    }
	
	private void startDownloadUpdate(VersionInfo info) {
	    // Keeps the service alive while the download runs; it is switched back on by the
	    // completion receiver or by the failure path below.
	    setAutoCloseEnable(false);
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // Registered before enqueue so the completion broadcast cannot arrive before the
            // receiver exists.
            registerDownloadReceiver();
            Uri downloadUri = Uri.parse(info.url);
            DownloadManager.Request req = new DownloadManager.Request(downloadUri);
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            req.setTitle(getString(R.string.version_download_title, getString(R.string.app_name), info.versionName));
            req.setVisibleInDownloadsUi(true);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, String.format("%1$s.%2$s.apk", MainApp.getPackage(), info.versionCode));
            dm.enqueue(req);
        } catch (Exception ex) {
            unregisterDownloadReceiver();
            setAutoCloseEnable(true);
            try {
                UIUtils.openUrl(this, info.url);
            } catch (Exception exx) {
                
            }
        }
	}
	
	private void onDownloadComplete(Intent intent) {
	    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
	    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
	    // Values below 1, including the -1 default for a missing extra, are ignored.
	    if (id >= 1) {
            // DownloadManager returns null here when the download did not finish successfully, and
            // nothing is opened then.
            Uri uri = dm.getUriForDownloadedFile(id);
            if (uri != null) {
                String type = dm.getMimeTypeForDownloadedFile(id);
                UIUtils.open(this, uri, type);
            }
	    }
	}
    
    private void registerDownloadReceiver() {
        // The guard keeps at most one receiver registered, so a second download while one is
        // pending reuses it.
        if (mDownloadReceiver == null) {
            mDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregisters on the first broadcast, making the receiver one-shot; the
                    // download id is not compared with the enqueued one, so whichever download
                    // completes first is opened.
                    unregisterDownloadReceiver();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                        onDownloadComplete(intent);
                        setAutoCloseEnable(true);
                    }
                }
            };
            registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }
    
    private void unregisterDownloadReceiver() {
        if (mDownloadReceiver != null) {
            unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
    }

	private void handleAssetsCheck(Intent intent) {
	    doCopyShareThumbAssets();
	}
	
	private void doCopyShareThumbAssets() {
	    File dest = FileUtils.getShareThumbFile(this);
	    // Copies only once; if the copy throws, the error is swallowed and the next assets check
	    // tries again.
	    if (!dest.exists()) {
    	    try {
    	        MiscUtils.copyAssets(this, "app/share_thumb.jpg", dest);
    	    } catch (Exception ex) {
    	        
    	    }
	    }
	}
	
	// ======================================================
	// Command Starter
	// ======================================================
	
	public static void versionDownload(final Context context, final VersionInfo info) {
	    Bundle extras = new Bundle();
        // Stored under the key that handleVersionDownload reads back.
        extras.putParcelable("com.talderex.daily.hd.extra.DATA", info);
        start(context, CMD_VERSION_DOWNLOAD, extras);
	}
	
	public static void versionCheck(final Context context, boolean ignoreInterval) {
	    Bundle extras = new Bundle();
        // true makes handleVersionCheck skip the one-day interval.
        extras.putBoolean("com.talderex.daily.hd.extra.BOOLEAN", ignoreInterval);
        start(context, CMD_VERSION_CHECK, extras);
	}
	
	public static void assetsCheck(final Context context) {
	    start(context, CMD_ASSETS_CHECK);
	}
	
	private static void start(final Context context, int cmd) {
        start(context, cmd, null);
    }

    private static void start(final Context context, int cmd, Bundle extras) {
        Intent intent = new Intent(context, CoreService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", cmd);
        if (extras != null) {
            // putExtras runs after the command is set, so a bundle holding the same command key
            // would replace it.
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    public static Intent getIntent(final Context context, int cmd) {
        return getIntent(context, cmd, null);
    }

    /**
     * Builds the same Intent that start sends, but returns it without starting the service.
     */
    public static Intent getIntent(final Context context, int cmd, Bundle extras) {
        Intent intent = new Intent(context, CoreService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", cmd);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
    
    public static void postEvent(Object ev){
        EventBus.getDefault().post(ev);
    }
    
}
