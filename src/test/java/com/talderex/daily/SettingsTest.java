/*
 * Exercises the settings screen and the background work behind it: theme, one-click and automatic
 * offline download, the push switch, version checks, feedback, font size, licences and about, and
 * developer mode. The tests share one HomeActivity in mHome, opened lazily by home(). settings()
 * and row() tap drawer rows, and click() taps a preference row in the settings fragment's list;
 * each idles the main looper afterwards. setUp makes Wi-Fi the active network, network() changes
 * it, and at() moves the app's clock by swapping JDateTime's default zone, which tearDown clears.
 * Results are read from toasts, dialogs, notifications, alarms and the store through Robolectric
 * shadows, and from the fake server in mHost.
 */
package com.talderex.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.talderex.daily.api.model.Post;
import com.talderex.daily.app.DebugActivity;
import com.talderex.daily.app.FeedBackActivity;
import com.talderex.daily.app.HomeActivity;
import com.talderex.daily.app.PageNavActivity;
import com.talderex.daily.controller.OfflineController;
import com.talderex.daily.controller.OfflineHelper;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.daily.db.AppDataStore;
import com.talderex.daily.fragment.SettingsFragment;
import com.talderex.daily.image.ImageConfig;
import com.talderex.daily.model.MenuItemInfo;
import com.talderex.daily.receiver.AlarmReceiver;
import com.talderex.daily.view.WebPageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import jodd.datetime.JDateTime;
import jodd.datetime.JDateTimeDefault;


/**
 * Settings and background work (issue 10): J19 theme, J20/J21 offline download, J22 push switch,
 * J25 version check, J26 feedback, J27 font size, J28 licences/about, J33 developer mode.
 */
public class SettingsTest extends AppTest {
	/**
	 * Null until home() launches it; the theme test replaces it with the rebuilt activity.
	 * dialog() and openPost() read it directly, so home() or settings() must have run first.
	 */
	private HomeActivity mHome;

	@Before
	public void setUp() throws Exception {
		// Wi-Fi by default, so offline downloads and the alarm check may run unless a test changes
		// the network.
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		// Clearing the zone undoes any at() call, so a shifted clock cannot leak into the next
		// test.
		JDateTimeDefault.timeZone = null;
	}

	// ---- J19 theme ----

	@Test
	public void themeRowRebuildsHomeDarkAndPostsLoadDarkPage() throws Exception {
		home().findViewById(R.id.menu_item_theme).performClick();
		AppHost.idle();
		// The theme row rebuilds home, so the controller now hands out a different instance;
		// identity is what the next line compares.
		HomeActivity dark = AppHost.controller(mHome).get();
		assertTrue(dark != mHome);
		// getThemeResId is read by reflection to confirm the rebuilt home uses the dark theme.
		assertEquals(R.style.AppTheme_Dark, (int) ReflectionHelpers.callInstanceMethod(dark, "getThemeResId"));
		assertTrue(AppHost.texts(dark.findViewById(R.id.drawer)).contains("Day mode"));
		// The dark home becomes mHome so openPost searches its list.
		mHome = dark;
		WebPageView web = (WebPageView) openPost("Three days in the hills").findViewById(R.id.webview);
		assertEquals("file:///android_asset/post.dark.html", shadowOf(web).getLastLoadedUrl());
	}

	// ---- J20 offline download ----

	@Test
	public void drawerOfflineStoresTodayLikedAndPastStreamsWithImages() throws Exception {
		// The login lets the run also fetch the liked stream.
		AppHost.logIn("alice", "alice-pass");
		home();
		AppDataStore store = AppHost.app().getAppDataStore();
		// Clearing the stored streams first means the counts below come only from this run.
		store.clearStream();
		mHome.findViewById(R.id.menu_item_offline).performClick();
		assertEquals("Offline download started", ShadowToast.getTextOfLatestToast());
		OfflineController offline = AppHost.app().getOfflineController();
		NotificationManager nm = (NotificationManager) mHome.getSystemService(Context.NOTIFICATION_SERVICE);
		// the run ends, then its result notification follows
		mHost.waitFor("the offline result", () -> !offline.isRunning()
				&& shadowOf(nm).getNotification(OfflineHelper.getResultId()) != null);
		assertTrue(offline.getStatus().success);

		// Today's current stream, the liked stream and yesterday's past stream must hold 4, 2 and
		// 3 posts.
		assertEquals(4, store.getCurrentStream(past(0)).posts.size());
		assertEquals(2, store.getLikedStream().posts.size());
		assertEquals(3, store.getPastStream(past(1)).posts.size());
		// For the stream two days back, each post with photos must have its first photo's medium
		// image saved as a non-empty file.
		for (Post past : store.getPastStream(past(2)).posts) {
			if (past.photos != null) {
				assertTrue(ImageConfig.getFile(mHome, past.photos.get(0).medium.url).length() > 0);
			}
		}

		assertEquals("The offline download is finished", ShadowToast.getTextOfLatestToast());
		Notification result = shadowOf(nm).getNotification(OfflineHelper.getResultId());
		assertEquals("Offline download finished", shadowOf(result).getContentTitle());
		// The progress notification is gone once the result notification is up.
		assertNull(shadowOf(nm).getNotification(OfflineHelper.getProgressId()));
		// The settings row's summary records when the last run happened.
		assertTrue(summary(settings(), R.string.sp_offline_one_click_key).startsWith("Last offline download: "));
	}

	@Test
	public void settingsOfflineAsksOnMobileAndIsRefusedOfflineOrWhileRunning() throws Exception {
		SettingsFragment settings = settings();
		// A type of -1 leaves no active network: the tap only shows a toast and starts no service.
		network(-1);
		click(settings, R.string.sp_offline_one_click_key);
		assertEquals("No network, cannot download", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(AppHost.app()).peekNextStartedService());

		network(ConnectivityManager.TYPE_MOBILE);
		click(settings, R.string.sp_offline_one_click_key);
		// On mobile data the row first asks through a dialog tagged "oneClickOffline"; confirming
		// starts the run.
		AlertDialog ask = dialog("oneClickOffline");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// A second tap while that run is going is refused with a toast.
		click(settings, R.string.sp_offline_one_click_key);
		assertEquals("An offline download is already running", ShadowToast.getTextOfLatestToast());
		OfflineController offline = AppHost.app().getOfflineController();
		mHost.waitFor("the offline run on mobile data", () -> !offline.isRunning());
		assertTrue(offline.getStatus().success);
	}

	// ---- J21 automatic offline download ----

	@Test
	public void homeSetsTwoDailyAlarmsWhoseBroadcastRunsSilentlyAndSettingsSwitchesThem() throws Exception {
		home();
		AlarmManager am = (AlarmManager) mHome.getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		assertEquals(2, alarms.size());
		int hours = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			// Both alarms wake the device and repeat once a day, each sending the offline-check
			// action to AlarmReceiver.
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
			assertEquals(OfflineHelper.ACTION_ALARM_OFFLINE_CHECK, intent.getAction());
			JDateTime time = new JDateTime(alarm.getTriggerAtMs());
			// Each trigger falls between minute 16 and 44 of its hour.
			assertTrue(time.getMinute() >= 16 && time.getMinute() <= 44);
			hours += time.getHour();
		}
		// A sum of 23 matches one alarm at hour 6 and one at hour 17, whatever order the shadow
		// lists them in.
		assertEquals(6 + 17, hours);

		// Noon lies inside the allowed hours, and resetting toasts makes the silence check below
		// count only the alarm's run.
		at(12);
		ShadowToast.reset();
		PreferenceController pc = AppHost.app().getPreferenceController();
		shadowOf(am).fireAlarm(alarms.get(0));
		AppHost.idle();
		OfflineController offline = AppHost.app().getOfflineController();
		// A last check time above 0 marks that the run happened.
		mHost.waitFor("the alarm's offline run", () -> pc.getOfflineLastCheckTime() > 0 && !offline.isRunning());
		assertNotNull(AppHost.app().getAppDataStore().getPastStream(past(2)));
		// The alarm's run is silent: no start toast and no notification at all.
		assertFalse(ShadowToast.showedToast("Offline download started"));
		NotificationManager nm = (NotificationManager) mHome.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());

		SettingsFragment settings = settings();
		// Switching automatic download off cancels both alarms, and switching it on again
		// schedules two.
		click(settings, R.string.sp_offline_auto_key);
		assertFalse(pc.isOfflineAutoOnWifi());
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		click(settings, R.string.sp_offline_auto_key);
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void alarmCheckRunsOnlyOnWifiFromSixToTwentyTwoFiveHoursAfterTheLastRun() throws Exception {
		PreferenceController pc = AppHost.app().getPreferenceController();
		// Mobile data at noon is refused. On Wi-Fi, 5 and 23 o'clock are refused. At 22, a run 4
		// hours ago is refused and one 6 hours ago is allowed.
		at(12);
		network(ConnectivityManager.TYPE_MOBILE);
		assertFalse(alarmStartsRun());
		network(ConnectivityManager.TYPE_WIFI);
		at(5);
		assertFalse(alarmStartsRun());
		at(23);
		assertFalse(alarmStartsRun());
		at(22);
		lastRunHoursAgo(4);
		assertFalse(alarmStartsRun());
		lastRunHoursAgo(6);
		assertTrue(alarmStartsRun());

		// After checkAlarmSet and switching automatic download off, even a last run 6 hours ago
		// starts nothing, and no alarm is left.
		OfflineHelper.checkAlarmSet(AppHost.app(), true);
		pc.saveOfflineAutoOnWifi(false);
		lastRunHoursAgo(6);
		assertFalse(alarmStartsRun());
		AlarmManager am = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}

	// ---- J22 push switch ----

	@Test
	public void pushSwitchUnregistersAndRegistersThisDevice() throws Exception {
		SettingsFragment settings = settings();
		String udid = AppHost.app().getUDID();
		// Launching the app has registered this device with the server.
		assertTrue(mHost.server.getDevices().contains(udid));
		click(settings, R.string.sp_push_enabled_key);
		// runServices runs the unregister work that the switch started.
		mHost.runServices();
		assertFalse(mHost.server.getDevices().contains(udid));
		assertEquals("Push notifications turned off", ShadowToast.getTextOfLatestToast());
		click(settings, R.string.sp_push_enabled_key);
		mHost.runServices();
		assertTrue(mHost.server.getDevices().contains(udid));
		assertEquals("Push notifications turned on", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.app().getPreferenceController().isPushServiceRegistered());
	}

	// ---- J25 version check ----

	@Test
	public void newerVersionShowsDialogOnHomeAfterTenSecondsAndForcedExitQuits() throws Exception {
		// The server offers version 101, "1.0.1", with the final flag set; the dialog below offers
		// Exit.
		mHost.server.setVersion(101, "1.0.1", "http://www.talderex.com/apk/daily-1.0.1.apk", true);
		home();
		// Advancing the main looper's clock by 10 seconds lets home's delayed version check run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		mHost.waitFor("the version dialog", () -> mHome.getFragmentManager().findFragmentByTag("version_download") != null);
		AlertDialog dialog = dialog("version_download");
		assertEquals("New version: 1.0.1", shadowOf(dialog).getMessage().toString().trim());
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Exit finishes home.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertTrue(mHome.isFinishing());
	}

	@Test
	public void settingsVersionCheckSaysLatestThenForcedUpdateDownloadsAndQuits() throws Exception {
		SettingsFragment settings = settings();
		// With no newer version on the server, the summary and a toast both say the app is up to
		// date, and no dialog appears.
		click(settings, R.string.sp_version_check_key);
		mHost.waitFor("the no-update result", () -> "Already the latest version".equals(
				summary(settings, R.string.sp_version_check_key)));
		assertEquals("Already the latest version", ShadowToast.getTextOfLatestToast());
		assertNull(mHome.getFragmentManager().findFragmentByTag("version_download"));

		String url = "http://www.talderex.com/apk/daily-1.0.1.apk";
		mHost.server.setVersion(101, "1.0.1", url, true);
		click(settings, R.string.sp_version_check_key);
		mHost.waitFor("the version dialog", () -> mHome.getFragmentManager().findFragmentByTag("version_download") != null);
		// Confirming the forced update finishes home and queues exactly one DownloadManager
		// request for the apk URL.
		dialog("version_download").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(mHome.isFinishing());
		DownloadManager dm = (DownloadManager) AppHost.app().getSystemService(Context.DOWNLOAD_SERVICE);
		mHost.waitFor("the update download", () -> shadowOf(dm).getRequestCount() == 1);
		assertEquals(Uri.parse(url), shadowOf(shadowOf(dm).getRequest(0)).getUri());
	}

	// ---- J26 feedback ----

	@Test
	public void feedbackReachesServerAndClosesButEmptyTextIsRefused() throws Exception {
		click(settings(), R.string.sp_send_feedback_key);
		FeedBackActivity feedback = AppHost.next(mHome, FeedBackActivity.class);
		// Sending empty text shows a toast and keeps the screen open.
		shadowOf(feedback).clickMenuItem(R.id.menu_send);
		assertEquals("Please enter your feedback", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		((EditText) feedback.findViewById(android.R.id.edit)).setText("The night theme is lovely");
		shadowOf(feedback).clickMenuItem(R.id.menu_send);
		// With text, the screen closes once the server has the feedback.
		mHost.waitFor("the feedback to be sent", feedback::isFinishing);
		assertEquals("The night theme is lovely", mHost.server.getLastFeedback());
		assertEquals("Feedback sent, thank you", ShadowToast.getTextOfLatestToast());
	}

	// ---- J27 font size ----

	@Test
	public void fontSizeAppliesToPostsOpenedAfterwards() throws Exception {
		SettingsFragment settings = settings();
		click(settings, R.string.sp_content_font_size_key);
		// The dialog's fourth item is expected to set the size to 20, which the summary then
		// shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		AppHost.idle();
		assertEquals("20", summary(settings, R.string.sp_content_font_size_key));
		// Returning to the current list through the drawer lets openPost find the post's row.
		row(R.id.menu_item_current);
		WebPageView web = (WebPageView) openPost("Three days in the hills").findViewById(R.id.webview);
		// Posts opened afterwards read the new size from their webview settings.
		assertEquals(20, web.getSettings().getDefaultFontSize());
	}

	// ---- J28 licences and about ----

	@Test
	public void licencesAndAboutShowTheirTexts() throws Exception {
		SettingsFragment settings = settings();
		click(settings, R.string.sp_licenses_key);
		ShadowAlertDialog licences = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Licenses", licences.getTitle().toString());
		assertTrue(licences.getMessage().toString().contains("Apache License 2.0"));
		click(settings, R.string.sp_about_app_key);
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The about text is the app name followed by " 1.0.0".
		assertEquals(mHome.getString(R.string.app_name) + " 1.0.0", about.getMessage().toString());
	}

	// ---- J33 developer mode ----

	@Test
	public void secretCodeTogglesDeveloperModeDebugScreenAndSettingsItem() throws Exception {
		MainApp app = AppHost.app();
		ComponentName debug = new ComponentName(app, DebugActivity.class);
		// The first code switches developer mode on, enables the debug activity and starts it.
		secretCode();
		assertTrue(app.getPreferenceController().isDeveloperMode());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(debug));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DebugActivity.class.getName(), intent.getComponent().getClassName());
		DebugActivity screen = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
		assertTrue(AppHost.texts(screen.getWindow().getDecorView()).toString()
				.contains("Package: com.talderex.daily"));

		// The settings item opens the debug screen; a second code then switches developer mode
		// off, disables the activity and starts nothing.
		click(settings(), R.string.sp_key_open_debug_ui);
		AppHost.next(mHome, DebugActivity.class);
		secretCode();
		assertFalse(app.getPreferenceController().isDeveloperMode());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(debug));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// ---- helpers ----

	private HomeActivity home() throws Exception {
		// Launched only once per test; later calls return the same activity.
		if (mHome == null) {
			mHome = StartApp.launchHome(mHost);
		}
		return mHome;
	}

	/** The drawer's settings row. */
	private SettingsFragment settings() throws Exception {
		row(R.id.menu_item_settings);
		return (SettingsFragment) mHome.getFragmentManager().findFragmentByTag("SettingsFragment");
	}

	/** Taps the drawer's row of that menu id. */
	private void row(int id) throws Exception {
		ListView list = AppHost.find(home().findViewById(R.id.drawer), ListView.class).get(0);
		for (int i = 0; i < list.getCount(); i++) {
			// Every row whose MenuItemInfo id matches is clicked, because the loop does not stop
			// at the first match.
			if (((MenuItemInfo) list.getItemAtPosition(i)).id == id) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
			}
		}
		// Idling lets the click's fragment change or activity start finish before callers look.
		AppHost.idle();
	}

	/**
	 * Dials the secret code: the system's broadcast. Robolectric registers manifest receivers with
	 * their actions only, so one with data does not reach them: resolve it through the manifest and
	 * deliver it as the system does.
	 */
	private static void secretCode() throws Exception {
		MainApp app = AppHost.app();
		Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://3266"));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one manifest receiver must match the code's action and data.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
		AppHost.idle();
	}

	/** The alarm's broadcast, then the host's part; true if it ran an offline download. */
	private boolean alarmStartsRun() throws Exception {
		MainApp app = AppHost.app();
		// The result is true exactly when the last check time changes, since only a started run
		// updates it.
		long last = app.getPreferenceController().getOfflineLastCheckTime();
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(OfflineHelper.ACTION_ALARM_OFFLINE_CHECK));
		AppHost.idle();
		// runServices runs whatever the receiver started, and the wait lets a started run finish
		// before the time is compared.
		mHost.runServices();
		OfflineController offline = app.getOfflineController();
		mHost.waitFor("no offline run", () -> !offline.isRunning());
		return app.getPreferenceController().getOfflineLastCheckTime() != last;
	}

	private static void lastRunHoursAgo(int hours) {
		MainApp app = AppHost.app();
		// The L keeps the product long; for 6 hours the stored time is 21,600,000 ms before now.
		app.getPreferenceController().getSp().edit().putLong(app.getString(R.string.sp_key_offline_last_time),
				System.currentTimeMillis() - hours * 3600000L).apply();
	}

	/** Makes the app's clock (JDateTime's zone) read this hour now, on the same day. */
	private static void at(int hour) {
		// Clearing first makes new JDateTime(now) read the default zone's hour rather than one
		// left by an earlier at() call.
		JDateTimeDefault.timeZone = null;
		long now = System.currentTimeMillis();
		// Example: in a UTC+1 default zone at 09:xx, at(12) gives 3,600,000 + 3 × 3,600,000 =
		// 14,400,000 ms, a zone where it is 12:xx. Only the hour moves, so the date stays the
		// same.
		int offset = TimeZone.getDefault().getOffset(now) + (hour - new JDateTime(now).getHour()) * 3600000;
		JDateTimeDefault.timeZone = new SimpleTimeZone(offset, "GMT" + hour);
	}

	/** The date, days before today. */
	private static String past(int days) {
		// past(0) is today, past(1) yesterday, in the same YYYY-MM-DD form the store uses as a
		// key.
		JDateTime day = new JDateTime();
		day.subDay(days);
		return day.toString("YYYY-MM-DD");
	}

	/** Clicks the preference's row in the settings list, as a tap does. */
	private static void click(SettingsFragment settings, int keyResId) {
		Preference pref = settings.findPreference(settings.getString(keyResId));
		ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by identity with the preference found by its key string.
			if (list.getItemAtPosition(i) == pref) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				AppHost.idle();
				return;
			}
		}
		// A key with no row in the list fails the test at once.
		throw new AssertionError("no preference row " + settings.getString(keyResId));
	}

	private static String summary(SettingsFragment settings, int keyResId) {
		CharSequence summary = settings.findPreference(settings.getString(keyResId)).getSummary();
		// A preference without a summary gives null rather than "null".
		return summary == null ? null : summary.toString();
	}

	private AlertDialog dialog(String tag) {
		DialogFragment f = (DialogFragment) mHome.getFragmentManager().findFragmentByTag(tag);
		// A missing dialog fails with its tag in the message.
		assertNotNull("dialog " + tag, f);
		return (AlertDialog) f.getDialog();
	}

	/** Taps the post's row on home once it shows, and shows the post screen. */
	private PageNavActivity openPost(String title) throws Exception {
		// The lambda cannot assign locals, so it stores the matching list and index in this array.
		final Object[] row = new Object[2];
		mHost.waitFor("the row " + title, () -> {
			for (ListView list : AppHost.find(mHome.findViewById(R.id.container), ListView.class)) {
				for (int i = 0; i < list.getCount(); i++) {
					Object item = list.getItemAtPosition(i);
					if (item instanceof Post && title.equals(((Post) item).title)) {
						row[0] = list;
						row[1] = i;
						return true;
					}
				}
			}
			return false;
		});
		ListView list = (ListView) row[0];
		int i = (Integer) row[1];
		// getChildAt takes the index among visible children, so the first visible position is
		// subtracted.
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
		return AppHost.next(mHome, PageNavActivity.class);
	}

	/** Sets the active network: a ConnectivityManager type, or -1 for none. */
	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type clears the active network; any other value becomes a connected network
		// of that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}
}
