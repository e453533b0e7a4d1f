/*
 * Drives the app's push handling from end to end under Robolectric. Each push test launches home
 * through StartApp, then feeds a JSON message to PushService through push(), which idles the main
 * looper and runs the services the delivery started. The test then checks notifications, the
 * cache, the data store or the screens. As the tests use them, type 1001 carries a new post, 1002
 * names a day to drop, 1003 is a plain notice and 1004 clears the caches. The last two tests cover
 * the artery screens: the entry activity that registers another package for push, and the log
 * viewer.
 */
package com.talderex.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talderex.artery.service.ArteryManager;
import com.talderex.artery.ui.InitFusionActivity;
import com.talderex.artery.ui.LogViewActivity;
import com.talderex.daily.app.HomeActivity;
import com.talderex.daily.app.PageNavActivity;
import com.talderex.daily.app.WelcomeActivity;
import com.talderex.daily.controller.CacheController;
import com.talderex.daily.db.AppDataStore;
import com.talderex.daily.util.DateUtils;
import com.talderex.push.PushService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

import jodd.datetime.JDateTime;

/** J23 push messages by type, J24 the new-post notification opens the post, J34 the artery screens. */
public class PushTest extends AppTest {

	/** The push service delivers a message to the app (registered when home opened); its service runs. */
	private void push(int id, int type, String title, String text) throws Exception {
		// For a new post the id is the post id the fake server has just published (117 in these
		// tests); the other types pass 0.
		String json = new JSONObject().put("id", id).put("type", type).put("title", title).put("text", text).toString();
		// A false result means the package is not registered for push; home registers it, so every
		// caller launches home first.
		assertTrue("app registered for push", PushService.push(AppHost.app(), AppHost.app().getPackageName(), json));
		// Idling first lets the delivery queue its service start, and runServices then runs it;
		// the assertions after push() rely on both having finished.
		AppHost.idle();
		mHost.runServices();
	}

	private static List<Notification> notifications() {
		// Lists every notification the app has posted through the shadow of the system
		// NotificationManager, so tests can count them and read their extras.
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/** The post's HTML as the page script reads it through the "app" interface ("" until shown). */
	private static String pageContent(Activity page) {
		WebView web = (WebView) page.findViewById(R.id.webview);
		// Without a webview, app stays null and app.getClass() below throws a
		// NullPointerException; the catch turns that into "", so waitFor callers simply keep
		// polling.
		Object app = web == null ? null : shadowOf(web).getJavascriptInterface("app");
		try {
			// The interface object is only known as Object here, so getContent is looked up by
			// reflection; setAccessible lets the call through even if its class is not public, and
			// String.valueOf turns a null content into "null".
			Method get = app.getClass().getMethod("getContent");
			get.setAccessible(true);
			return String.valueOf(get.invoke(app));
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void newPostWhileHomeVisibleRefreshesTodayWithoutNotification() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		mHost.server.publish(117, "Fresh from the press");
		push(117, 1001, "Daily", "Fresh from the press");
		View root = home.getWindow().getDecorView();
		// Home is resumed, so the pushed post must appear among its texts.
		mHost.waitFor("the new post on home", () -> AppHost.texts(root).contains("Fresh from the press"));
		// With home in front there is no notification and post 117 is never cached; the list
		// refreshes instead.
		assertTrue(notifications().isEmpty());
		assertNull(AppHost.app().getCacheController().getPost(117));
	}

	@Test
	public void newPostNotificationOpensThePost() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		// Pausing and stopping home puts the app in the background, where a new-post push fetches
		// the post into the cache and posts a notification.
		AppHost.controller(home).pause().stop();
		mHost.server.publish(117, "Fresh from the press");
		push(117, 1001, "Daily", "Fresh from the press");
		CacheController cc = AppHost.app().getCacheController();
		assertEquals("Fresh from the press", cc.getPost(117).title);
		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		assertEquals("Fresh from the press", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// J24: the tap
		shown.get(0).contentIntent.send();
		Intent tap = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tap).setup().get();
		// The welcome screen forwards to the post page, which must know it was opened from a push.
		final PageNavActivity page = AppHost.next(welcome, PageNavActivity.class);
		assertEquals("push", page.getIntent().getStringExtra("com.talderex.daily.hd.extra.FROM"));
		mHost.waitFor("the pushed post on its page", () -> pageContent(page).contains("Fresh from the press"));
		assertEquals("Fresh from the press", String.valueOf(page.getActionBar().getTitle()));
		// Once the page has shown the post, post 117 is no longer in the cache.
		assertNull(cc.getPost(117));
	}

	@Test
	public void newPostWithPushOffIsNeitherFetchedNorNotified() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		AppHost.controller(home).pause().stop();
		// commit writes the switch synchronously, so the push handler below already reads push as
		// off.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
				.putBoolean(AppHost.app().getString(R.string.sp_push_enabled_key), false).commit();
		push(116, 1001, "Daily", "What the old clock says");
		assertTrue(notifications().isEmpty());
		// An empty cache shows the post was not fetched either.
		assertNull(AppHost.app().getCacheController().getPost(116));
	}

	@Test
	public void deletePushDropsTheStoredDayAndRebuildsHome() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		MainApp app = AppHost.app();
		AppDataStore store = app.getAppDataStore();
		// Yesterday at 12:00 lies well inside yesterday's date; the same instant gives both the
		// store key and the date text the push carries.
		JDateTime noon = new JDateTime();
		noon.subDay(1);
		noon.setTime(12, 0, 0, 0);
		String yesterday = noon.toString("YYYY-MM-DD");
		// A stored past stream for yesterday gives the delete something to remove; the next line
		// confirms it is there.
		store.putStream(app.getDataController().getStream(yesterday), true);
		assertNotNull(store.getPastStream(yesterday));

		push(0, 1002, "Daily", DateUtils.formatDate(noon.getTimeInMillis()));
		assertNull(store.getPastStream(yesterday));
		assertTrue(home.isDestroyed());
		// After the rebuild the controller hands out a new instance, which must be live while the
		// old one is destroyed.
		HomeActivity rebuilt = AppHost.controller(home).get();
		assertNotSame(home, rebuilt);
		assertFalse(rebuilt.isDestroyed());
	}

	@Test
	public void infoPushShowsANotificationThatOpensNothing() throws Exception {
		StartApp.launchHome(mHost);
		push(0, 1003, "Notice", "The app will be updated tonight");
		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		assertEquals("Notice", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("The app will be updated tonight",
				shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// nobody else may fill in the empty intent
		assertTrue(shadowOf(shown.get(0).contentIntent).isImmutable());
		// The notice's intent opens nothing, so sending it starts no activity.
		shown.get(0).contentIntent.send();
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
	}

	@Test
	public void clearPushClearsTheCaches() throws Exception {
		StartApp.launchHome(mHost);
		MainApp app = AppHost.app();
		String today = new JDateTime().toString("YYYY-MM-DD");
		// Today's stream exists after launch, so its absence afterwards proves the clear removed
		// it from both the store and the cache.
		assertNotNull(app.getAppDataStore().getCurrentStream(today));
		push(0, 1004, "", "clear");
		assertNull(app.getAppDataStore().getCurrentStream(today));
		assertNull(app.getCacheController().getStream(today));
	}

	@Test
	public void fusionEntryJoinsThePackageAndItsLogShows() throws Exception {
		// The entry only needs the other package's name.
		Intent entry = new Intent().putExtra("extra_package_name", "com.example.host");
		InitFusionActivity fusion = Robolectric.buildActivity(InitFusionActivity.class, entry).setup().get();
		// The entry screen finishes right away, having registered the named package for push.
		assertTrue(fusion.isFinishing());
		assertTrue(PushService.isRegistered(AppHost.app(), "com.example.host"));

		File log = ArteryManager.getLogFile(AppHost.app());
		ActivityController<LogViewActivity> viewer = Robolectric.buildActivity(LogViewActivity.class,
				new Intent().putExtra("log", log.getPath())).setup();
		final TextView text = viewer.get().findViewById(com.talderex.artery.R.id.context);
		// The viewer's text is polled until the registration line shows, rather than read once.
		mHost.waitFor("the log", () -> text.getText().toString().contains("registered com.example.host"));
		TextView title = viewer.get().findViewById(com.talderex.artery.R.id.title);
		// The viewer's title shows the path of the file it reads.
		assertEquals(log.getPath(), title.getText().toString());
		viewer.pause().stop().destroy();
	}

	@Test
	public void logViewShowsOnlyTheLast100KbAsWritten() throws Exception {
		File log = new File(AppHost.app().getFilesDir(), "big.log");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			sb.append(String.format("line %03d ", i)).append(new String(new char[990]).replace('\0', '.')).append('\n');
		}
		// The two CJK characters take three UTF-8 bytes each, so this line reads back unchanged
		// only if the tail is decoded as UTF-8.
		sb.append("推送 end of log\n");
		FileOutputStream out = new FileOutputStream(log);
		out.write(sb.toString().getBytes("UTF-8"));
		out.close();

		ActivityController<LogViewActivity> viewer = Robolectric.buildActivity(LogViewActivity.class,
				new Intent().putExtra("log", log.getPath())).setup();
		final TextView text = viewer.get().findViewById(com.talderex.artery.R.id.context);
		mHost.waitFor("the log's end", () -> text.getText().toString().contains("end of log"));
		String shown = text.getText().toString();
		assertTrue(shown.contains("line 199 "));
		assertFalse(shown.contains("line 050 "));
		assertTrue(shown.contains("推送 end of log"));
		viewer.pause().stop().destroy();
	}
}
