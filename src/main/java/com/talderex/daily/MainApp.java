/*
 * Application subclass that builds the app's controllers and data stores once per process in
 * onCreate. It also records screen metrics and package meta-data, sets up logging, crash reporting
 * and statistics, and exposes all of these through getters and the static get(). The init steps
 * run in a fixed order: sInstance is set first, the account controller must exist before any
 * isLogin call, and statistics start last so they can use the active account id. As the
 * account-change callback, it keeps the data controller's session, the user data store and saved
 * preferences in step with login, logout and removal.
 */
package com.talderex.daily;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.talderex.daily.R;
import com.talderex.daily.account.AccountController;
import com.talderex.daily.account.AccountInfo;
import com.talderex.daily.account.IAccountChangeCallback;
import com.talderex.daily.app.BaseThemedActivity;
import com.talderex.daily.controller.CacheController;
import com.talderex.daily.controller.DataController;
import com.talderex.daily.controller.OfflineController;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.daily.controller.TaskController;
import com.talderex.daily.db.AppDataStore;
import com.talderex.daily.db.UserDataStore;
import com.talderex.daily.service.ReadMarkService;
import com.talderex.daily.theme.AppTheme;
import com.talderex.daily.util.ImageUtils;
import com.talderex.daily.util.StatUtils;
import com.mcxiaoke.next.utils.ViewUtils;
import com.talderex.daily.wxapi.WeixinHelper;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import natalya.util.Utils;

public class MainApp extends Application implements IAccountChangeCallback {

	public static final String TAG = MainApp.class.getSimpleName();
	public static final boolean DEBUG = BuildConfig.DEBUG;

	private static final String META_DOUBAN_CHANNEL = "Douban_Channel";
	private static final String META_UMENG_CHANNEL = "UMENG_CHANNEL";

	/**
	 * Set in initApp, so get() returns null until onCreate has run.
	 */
	private static MainApp sInstance;
	private static String sVersionName;
	/**
	 * These stay null if the package lookup in initPackageInfo fails.
	 */
	private static String sDoubanChannel;
	private static String sUmengChannel;

	private float mDensity;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mRawScreenWidth;
	private int mRawScreenHeight;
	private int mStatusBarHeight;
	private int mActionBarHeight;
	private int mSystemBarHeight;
	private int mStatusBarHeightDp;
	private int mSystemBarHeightDp;
	private int mActionBarHeightDp;

	private DataController mDataController;
	private PreferenceController mPreferenceController;
	private TaskController mTaskController;
	private CacheController mCacheController;
	private OfflineController mOfflineController;

	private AccountController mAccountController;
	private AppDataStore mDataStore;
	private UserDataStore mUserStore;
	private IWXAPI mWeixinApi;
    private AppTheme mAppTheme;
	private String mUDID;

	public static MainApp get() {
		return sInstance;
	}

	/**
	 * The cast holds only while this class is the process's Application.
	 */
	public static MainApp get(Context context) {
		return (MainApp) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// initApp must run first because it sets sInstance and the UDID. initControllers must
		// precede initData and initStat, which rely on the controllers and on isLogin.
		initApp();
		initResources();
		initPackageInfo();
		initControllers();
		initData();
		initStat();
		WeixinHelper.register(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ImageLoader.getInstance().clearMemoryCache();
		// Drops the image loader's memory cache and the app's own cache; both exist once onCreate
		// has finished.
		getCacheController().clear();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	private void initApp() {
		sInstance = this;
		mUDID = Utils.generateUUID(this);
		// With readAgain false, defaults from R.xml.settings are written only on the first run, so
		// values the user has changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		// Log.ASSERT is the highest android.util.Log priority, so release builds, where DEBUG is
		// false, set the threshold above every verbose and error call.
		LogUtils.setLevel(DEBUG ? Log.VERBOSE : Log.ASSERT);
		StatUtils.onLaunchBegin(this);
		LogUtils.v(TAG, "initApp()");
	}

	private void initResources() {
		LogUtils.v(TAG, "initResources");
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// getMetrics gives the size reported to apps, while the raw size comes from ViewUtils;
		// both are kept so callers can choose.
		Point point = ViewUtils.getScreenRawSize(display);
		mDensity = dm.density;
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		mRawScreenWidth = point.x;
		mRawScreenHeight = point.y;

		mStatusBarHeight = ViewUtils.getStatusBarHeight(this);
		mActionBarHeight = ViewUtils.getActionBarHeight(this);
		mSystemBarHeight = ViewUtils.getSystemBarHeight(this);

		// The dp variants are fetched separately from the pixel heights above rather than derived
		// from mDensity.
		mStatusBarHeightDp = ViewUtils.getStatusBarHeightInDp(this);
		mActionBarHeightDp = ViewUtils.getActionBarHeightInDp(this);
		mSystemBarHeightDp = ViewUtils.getSystemBarHeightInDp(this);
	}

	private void initPackageInfo() {
		LogUtils.v(TAG, "initPackageInfo");
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			sVersionName = packageInfo.versionName;
			// GET_META_DATA is needed, or applicationInfo.metaData would not be filled with the
			// manifest meta-data read below.
			ApplicationInfo applicationInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			sDoubanChannel = bundle.getString(META_DOUBAN_CHANNEL);
			sUmengChannel = bundle.getString(META_UMENG_CHANNEL);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void initControllers() {
		LogUtils.v(TAG, "initControllers()");
        // The preference controller is created and registered before the other controllers.
        mPreferenceController = new PreferenceController(this);
        mPreferenceController.register();
		mDataController = new DataController(this);
		mTaskController = new TaskController(this);
		mDataStore = new AppDataStore(this);
		mUserStore = new UserDataStore(this);
		// isLogin below delegates to this controller, so any isLogin call before this line would
		// hit a null field.
		mAccountController = new AccountController(this);
		mCacheController = new CacheController(this);
		mOfflineController = new OfflineController(this);
        mAppTheme = new AppTheme(this);
		mWeixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);

		// On a restart with a saved login, the user store and the data session are restored for
		// the active account.
		if (this.isLogin()) {
			String userId = this.getActiveIdStr();
			mUserStore.onInit(userId);
			mDataController.setSession(this.getActiveAccount().getSession());
		}
	}

	private void initData() {
        ImageUtils.initImageLoader(this);
        ReadMarkService.load(this);
	}

	private void initStat() {
		LogUtils.v(TAG, "initStat()");
		StatUtils.setDebugMode(this, DEBUG);
		// The handler is installed before crash reporting starts.
		setUncaughtExceptionHandlers();

		if (!DEBUG) {
			Crashlytics.start(this);
		}

		// Logged-in users are tracked by their numeric account id; everyone else gets anonymous
		// statistics.
		if (isLogin()) {
			long id = getActiveId();
			StatUtils.initWithInfo(this, id);
		} else {
			StatUtils.init(this);
		}
	}

	private void setUncaughtExceptionHandlers() {
		// the system's handler still ends the process after the crash is logged
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				LogUtils.e(TAG, "uncaughtException:" + ex);
				LogUtils.fe(TAG, ex);
				// With no earlier handler, the exception is only logged.
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				}
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}

	// ----------------------------------------------------------------------------//
	// Controllers
	// ----------------------------------------------------------------------------//

    public PreferenceController getPreferenceController() {
        return mPreferenceController;
    }

	public DataController getDataController() {
		return mDataController;
	}

	public TaskController getTaskController() {
		return mTaskController;
	}

	public AccountController getAccountController() {
		return mAccountController;
	}

	public AppDataStore getAppDataStore() {
		return mDataStore;
	}

	public UserDataStore getUserDataStore() {
		return mUserStore;
	}

	public CacheController getCacheController() {
		return mCacheController;
	}

	public OfflineController getOfflineController() {
		return mOfflineController;
	}

    public AppTheme getAppTheme(){
        return mAppTheme;
    }

    public void applyTheme(BaseThemedActivity activity){
        getAppTheme().applyTheme(activity);
    }

    public AppTheme.ThemeMode getCurrentTheme(){
        return getAppTheme().getTheme();
    }

	public IWXAPI getWeixinApi() {
		return mWeixinApi;
	}

	// ----------------------------------------------------------------------------//
	// Getters
	// ----------------------------------------------------------------------------//

	public static String getPackage() {
		return BuildConfig.PACKAGE_NAME;
	}

	public static int getVersionCode() {
		return BuildConfig.VERSION_CODE;
	}

	public static String getVersionName() {
		return sVersionName;
	}

	public static String getDoubanChannel() {
		return sDoubanChannel;
	}

	public static String getUmengChannel() {
		return sUmengChannel;
	}

	public static boolean isTest() {
		// Compares the channel meta-data value with a fixed test marker, ignoring case. Calling
		// equalsIgnoreCase on the literal means a null channel gives false instead of throwing.
		return "DoubanTest".equalsIgnoreCase(getDoubanChannel());
	}

	public String getUDID() {
		return mUDID;
	}

	public float getDensity() {
		return mDensity;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public int getRawScreenWidth() {
		return mRawScreenWidth;
	}

	public int getRawScreenHeight() {
		return mRawScreenHeight;
	}

	public int getStatusBarHeight() {
		return mStatusBarHeight;
	}

	public int getActionBarHeight() {
		return mActionBarHeight;
	}

	public int getSystemBarHeight() {
		return mSystemBarHeight;
	}

	public int getStatusBarHeightDp() {
		return mStatusBarHeightDp;
	}

	public int getActionBarHeightDp() {
		return mActionBarHeightDp;
	}

	public int getSystemBarHeightDp() {
		return mSystemBarHeightDp;
	}

	// ----------------------------------------------------------------------------//
	// Methods from AccountController
	// ----------------------------------------------------------------------------//

	public boolean isLogin() {
		return getAccountController().isLogin();
	}

	public boolean isNotLogin() {
		return !isLogin();
	}

	public long getActiveId() {
		return getAccountController().getActiveId();
	}

	public String getActiveIdStr() {
		return getAccountController().getActiveIdStr();
	}

	public String getActiveUid() {
		return getAccountController().getActiveUid();
	}

	public String getActiveName() {
		return getAccountController().getActiveName();
	}

	public AccountInfo getActiveAccount() {
		return getAccountController().getActiveAccount();
	}

	@Override
	public void onAccountLogin(AccountInfo newAccount) {
		// A null account skips the session and user setup, but read marks are still restored and
		// the sync toast still shown.
		if (newAccount != null) {
			String userId = newAccount.getIdStr();
			String uid = newAccount.getUid();
			String userName = newAccount.getName();
			getDataController().setSession(newAccount.getSession());
			// The user store switches to the new id, and the preferences remember this user as the
			// last active one.
			getUserDataStore().onLogin(null, userId);
			getPreferenceController().saveLastActiveUser(uid, userName);
			Crashlytics.setUserName(newAccount.getUid());
		}
        ReadMarkService.restore(this);
		AndroidUtils.showLongToast(this, R.string.msg_login_cloud_sync_tips);
	}

	@Override
	public void onAccountLogout(AccountInfo oldAccount) {
		LogUtils.v("onAccountLogout() oldAccount=" + AccountInfo.dump(oldAccount));
		StatUtils.onLogout(this);
		String userId = oldAccount == null ? null : oldAccount.getIdStr();
		// The session is cleared even when the old account is null. Per-user storage and
		// preferences are only cleared when an id is known.
		getDataController().setSession(null);
		if (userId != null) {
			getUserDataStore().onLogout(oldAccount.getIdStr());
			getPreferenceController().onLogout(userId);
		}
	}

	@Override
	public void onAccountRemoved(AccountInfo account) {
		LogUtils.v("onAccountRemoved() account=" + AccountInfo.dump(account));
		// Requires a non-null account, since getIdStr is called without a check. Removal clears
		// the account's preferences like a logout but leaves the session and user store alone.
		getPreferenceController().onLogout(account.getIdStr());
	}

	@Override
	public void onAccountAdded(AccountInfo account) {
		// Adding an account only logs; any switch to it comes through onAccountLogin.
		LogUtils.v("onAccountAdded() account=" + AccountInfo.dump(account));
	}

}
