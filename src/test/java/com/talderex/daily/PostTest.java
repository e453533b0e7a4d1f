/*
 * Opens today's posts from home and checks the post screen end to end: content and images in its
 * web page, the photo viewer, link routing, liking, sharing and the compose screen. The page's
 * JavaScript interface "app" is called by reflection through page, as the page script would, and
 * setImageCalls pumps the main looper to catch the setImage URLs the app loads back into the page.
 * Home is launched lazily, once per test, by home and kept in mHome, so openFromHome and homePost
 * read the same list whose Post objects the like tests inspect. Server effects and failures are
 * observed and caused through mHost.server.
 */
package com.talderex.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talderex.daily.api.model.ImageBox;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.app.ComposeActivity;
import com.talderex.daily.app.HomeActivity;
import com.talderex.daily.app.ImageNavActivity;
import com.talderex.daily.app.PageNavActivity;
import com.talderex.daily.app.WebViewActivity;
import com.talderex.daily.image.ImageConfig;
import com.talderex.daily.view.WebPageView;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jodd.datetime.JDateTime;
import uk.co.senab.photoview.PhotoView;

/** Reading a post (issue 8): J6 open, J7 images, J8 links, J9 like, J32 state sync. */
public class PostTest extends AppTest {
	/**
	 * Null until home is first called in a test; from then on every helper uses this same
	 * activity.
	 */
	private HomeActivity mHome;

	@Test
	public void rowOpensPostWhosePageGetsContentAndImages() throws Exception {
		final PageNavActivity page = openFromHome("Three days in the hills");
		WebPageView web = (WebPageView) page.findViewById(R.id.webview);
		// The post renders into a bundled asset page; getContent supplies the body, with each
		// photo referenced by its medium URL in data-src.
		assertEquals("file:///android_asset/post.light.html", shadowOf(web).getLastLoadedUrl());
		Post post = postOf(page);
		String content = (String) page(web, "getContent");
		assertTrue(content.contains("Tea terraces and a slow bus."));
		for (ImageBox image : post.photos) {
			assertTrue(content.contains("data-src=\"" + image.medium.url + "\""));
		}
		page(web, "onWebReady");
		// onWebReady starts the image loads; one setImage call is expected per photo plus one for
		// the author avatar, so count is photos plus 1.
		Set<String> set = setImageCalls(web, post.photos.size() + 1);
		for (ImageBox image : post.photos) {
			assertTrue(set.contains("javascript:setImage(\"" + image.tag + "\")"));
			// Each photo must also exist as a non-empty file where ImageConfig keeps it.
			assertTrue(ImageConfig.getFile(page, image.medium.url).length() > 0);
		}
		assertTrue(set.contains("javascript:setImage(\"author_avatar\")"));
		assertTrue(AppHost.find(page.getWindow().getDecorView(), WebPageView.class).contains(web));

		// Scrolling down to 400 hides the action bar at once; scrolling back up to 100 shows it
		// again, possibly through posted work, hence the wait.
		web.scrollTo(0, 400);
		assertFalse(page.getActionBar().isShowing());
		web.scrollTo(0, 100);
		mHost.waitFor("the bar shown again", () -> page.getActionBar().isShowing());
		// The home item closes the post screen.
		shadowOf(page).clickMenuItem(android.R.id.home);
		assertTrue(page.isFinishing());
	}

	@Test
	public void imageTapShowsPhotoToggledBarAndSavesIt() throws Exception {
		// Saving needs mounted external storage, which the test sets explicitly through
		// ShadowEnvironment.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PageNavActivity page = openFromHome("Three days in the hills");
		WebPageView web = (WebPageView) page.findViewById(R.id.webview);
		page(web, "onWebReady");
		// This post has three photos, so four setImage calls with the avatar; p114b is the second
		// photo, shown as "2/3" and captioned with the title and (2).
		setImageCalls(web, 4);
		page(web, "onImageClicked", "p114b");
		AppHost.idle();
		ImageNavActivity nav = AppHost.next(page, ImageNavActivity.class);
		View bar = nav.getActionBar().getCustomView();
		assertEquals("2/3", ((TextView) bar.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(AppHost.texts(nav.getWindow().getDecorView()).contains("Three days in the hills (2)"));

		assertTrue(nav.getActionBar().isShowing());
		tapPhoto(nav);
		assertFalse(nav.getActionBar().isShowing());
		tapPhoto(nav);
		assertTrue(nav.getActionBar().isShowing());

		// turned: the new screen shows the same photo
		ActivityController<ImageNavActivity> turned = AppHost.controller(nav);
		// After recreate the controller holds a new activity, which must not finish itself and
		// must keep the 2/3 label.
		turned.recreate();
		nav = turned.get();
		assertFalse(nav.isFinishing());
		bar = nav.getActionBar().getCustomView();
		assertEquals("2/3", ((TextView) bar.findViewById(android.R.id.text1)).getText().toString());

		bar.findViewById(R.id.menu_save).performClick();
		String pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
		mHost.waitFor("the save toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
				.startsWith("Image saved to " + pictures));
		// The toast reads "Image saved to " followed by the path; that prefix is 15 characters, so
		// substring(15) leaves the file path, and the file must not be empty.
		assertTrue(new File(ShadowToast.getTextOfLatestToast().substring(15)).length() > 0);
	}

	@Test
	public void linksGoToBrowserOwnPostsAndWebView() throws Exception {
		PageNavActivity page = openFromHome("Sunrise over the lake");
		WebPageView web = (WebPageView) page.findViewById(R.id.webview);
		page(web, "onUrlClicked", "http://example.org/story");
		AppHost.idle();
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/story", browser.getDataString());
		// A null component leaves the choice of browser to the system.
		assertEquals(null, browser.getComponent());

		// a link to another post goes to this app's post screen, which loads the post by id
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"http://moment.talderex.com/post/116"));
		// Returning true from the WebViewClient keeps the web view from loading the post link;
		// instead an intent with the app's own action is started.
		Intent own = shadowOf(page).getNextStartedActivity();
		assertEquals("com.talderex.daily", own.getAction());
		// Robolectric does not resolve the action, so the test sets the class and builds the
		// screen itself; the intent carries only the URL, from which the screen loads post 116.
		final PageNavActivity linked = Robolectric.buildActivity(PageNavActivity.class,
				own.setClass(page, PageNavActivity.class)).setup().get();
		mHost.waitFor("post 116 on the page", () -> linked.findViewById(R.id.webview) != null);
		assertTrue(((String) page((WebPageView) linked.findViewById(R.id.webview), "getContent"))
				.contains("Time, kept by hand."));
		// a link to a post the server does not have shows the server's answer
		Robolectric.buildActivity(PageNavActivity.class, new Intent("com.talderex.daily",
				Uri.parse("http://moment.talderex.com/post/999"), page, PageNavActivity.class)).setup();
		// Post 999 is absent on the server, so the screen shows the server's message as a toast.
		mHost.waitFor("the not-found toast", () -> "Article not found".equals(ShadowToast.getTextOfLatestToast()));

		// the in-app browser: http(s) only, copy and open its link
		String url = "http://example.org/story";
		WebViewActivity inApp = webViewActivity(url);
		assertEquals(url, shadowOf((WebView) inApp.findViewById(R.id.webview)).getLastLoadedUrl());
		shadowOf(inApp).clickMenuItem(R.id.menu_copy);
		ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(inApp).clickMenuItem(R.id.menu_open);
		assertEquals(url, shadowOf(inApp).getNextStartedActivity().getDataString());
		// A non-http scheme makes the in-app browser finish right away.
		assertTrue(webViewActivity("ftp://example.org/f").isFinishing());
	}

	@Test
	public void likeAndUnlikeReachServerListsAndStoredStream() throws Exception {
		PageNavActivity page = openFromHome("Sunrise over the lake");
		final String udid = AppHost.app().getUDID();
		// The icon switches to the on state right after the tap, before the server has answered;
		// the toast and home's Post object follow once the request succeeds.
		clickMenu(page, R.id.menu_like);
		assertEquals(page.getThemeValues().abIconFavOnResId, likeIcon(page));
		mHost.waitFor("the like on the server", () -> mHost.server.isLiked(113, udid));
		mHost.waitFor("the like toast", () -> "Liked".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(homePost(113).isLiked());

		// J32: leaving the post writes the changed state to the stored stream
		page.onBackPressed();
		// Robolectric does not run the lifecycle after back, so the test drives pause, stop and
		// destroy itself and then runs the services started meanwhile before reading the store.
		AppHost.controller(page).pause().stop().destroy();
		mHost.runServices();
		assertTrue(storedPost(113).isLiked());

		page = openFromHome("Sunrise over the lake");
		assertEquals(page.getThemeValues().abIconFavOnResId, likeIcon(page));
		clickMenu(page, R.id.menu_like);
		assertEquals(page.getThemeValues().abIconFavOffResId, likeIcon(page));
		mHost.waitFor("the unlike on the server", () -> !mHost.server.isLiked(113, udid));
		mHost.waitFor("the unlike toast", () -> "Like removed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(homePost(113).isLiked());
	}

	@Test
	public void failedLikePutsIconBackAndShowsError() throws Exception {
		PageNavActivity page = openFromHome("Sunrise over the lake");
		// With the server down, the optimistic icon goes back to off after the error, and home's
		// copy of the post stays unliked.
		mHost.server.stop();
		clickMenu(page, R.id.menu_like);
		mHost.waitFor("the error toast", () -> "Cannot reach the server".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(page.getThemeValues().abIconFavOffResId, likeIcon(page));
		assertFalse(homePost(113).isLiked());
	}

	@Test
	public void shareTargetsGetThePostAndStatusIsPosted() throws Exception {
		AppHost.logIn("alice", "alice-pass");
		// Registering a text/plain ACTION_SEND handler makes it appear after the four fixed share
		// targets, fifth in the list.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		ResolveInfo notes = new ResolveInfo();
		notes.activityInfo = new ActivityInfo();
		notes.activityInfo.packageName = "org.example.notes";
		notes.activityInfo.name = "org.example.notes.Share";
		notes.activityInfo.applicationInfo = new ApplicationInfo();
		notes.nonLocalizedLabel = "Notes";
		shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(send, notes);
		PageNavActivity page = openFromHome("Sunrise over the lake");
		Post post = postOf(page);
		// The shared text is title, intro and URL joined by single spaces.
		String text = post.title + " " + post.intro + " " + post.url;
		clickMenu(page, R.id.menu_share);
		SubMenu targets = shadowOf(page).getOptionsMenu().findItem(R.id.menu_share).getSubMenu();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < targets.size(); i++) {
			titles.add(targets.getItem(i).getTitle().toString());
		}
		assertEquals(Arrays.asList("WeChat Moments", "WeChat friends", "Weibo", "Douban", "Notes"), titles);

		invoke(targets.getItem(0));
		// The first two targets send the same message to different scenes; the request the share
		// SDK last received carries the title, the intro as description and the URL.
		SendMessageToWX.Req wx = WXAPIFactory.getLastRequest();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, wx.scene);
		assertEquals(post.title, wx.message.title);
		assertEquals(post.intro, wx.message.description);
		assertEquals(post.url, wx.message.mediaObject.webpageUrl);
		invoke(targets.getItem(1));
		assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.getLastRequest().scene);

		invoke(targets.getItem(2));
		SendMessageToWeiboRequest weibo = WeiboShareSDK.getLastRequest();
		assertEquals(post.url, weibo.mediaObject.actionUrl);
		assertEquals(text, weibo.text);
		// The third target reports back through a new intent to the post screen; delivering the
		// started intent produces the success toast.
		AppHost.controller(page).newIntent(shadowOf(page).getNextStartedActivity());
		assertEquals("Shared successfully", ShadowToast.getTextOfLatestToast());

		// The registered handler is started explicitly, with the title as subject and the joined
		// text as body.
		invoke(targets.getItem(4));
		Intent plain = shadowOf(page).getNextStartedActivity();
		assertEquals("org.example.notes.Share", plain.getComponent().getClassName());
		assertEquals(post.title, plain.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text, plain.getStringExtra(Intent.EXTRA_TEXT));

		// J14: the status target opens the compose screen with the post as its attachment
		invoke(targets.getItem(3));
		// The fourth target opens compose with the post's title and URL shown; sending posts the
		// typed status to the server and closes the screen.
		final ComposeActivity compose = AppHost.next(page, ComposeActivity.class);
		assertTrue(AppHost.texts(compose.getWindow().getDecorView()).containsAll(
				Arrays.asList(post.title, post.url)));
		((EditText) compose.findViewById(android.R.id.edit)).setText("A quiet morning");
		shadowOf(compose).clickMenuItem(R.id.menu_send);
		mHost.waitFor("the compose screen to close", compose::isFinishing);
		assertEquals("A quiet morning", mHost.server.getLastStatus());
		assertEquals("Shared successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void composeWithoutLinkClosesAndSendsNothing() throws Exception {
		AppHost.logIn("alice", "alice-pass");
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, new Intent(AppHost.app(),
				ComposeActivity.class).putExtra("rec_title", "t").putExtra(Intent.EXTRA_TEXT, "text")).setup().get();
		// Given only a title and text, the compose screen finishes at once, and a send afterwards
		// still posts no status.
		assertTrue(compose.isFinishing());
		shadowOf(compose).clickMenuItem(R.id.menu_send);
		mHost.runServices();
		assertEquals(null, mHost.server.getLastStatus());
	}

	// ---- helpers ----

	/** Taps the photo shown, as PhotoView reports a tap. */
	private static void tapPhoto(ImageNavActivity nav) {
		PhotoView photo = AppHost.find(nav.findViewById(R.id.viewpager), PhotoView.class).get(0);
		// The listener is called directly at the centre of the photo (0.5, 0.5), as PhotoView
		// would call it on a tap; each tap toggles the action bar.
		photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
		AppHost.idle();
	}

	/** Picks a menu item as the menu does. */
	private static void invoke(MenuItem item) throws Exception {
		// invoke is not part of the MenuItem interface, so reflection calls it on the item's
		// concrete class.
		item.getClass().getMethod("invoke").invoke(item);
		AppHost.idle();
	}

	private HomeActivity home() throws Exception {
		if (mHome == null) {
			mHome = StartApp.launchHome(mHost);
		}
		return mHome;
	}

	/** The post as today's list on home holds it. */
	private Post homePost(int id) throws Exception {
		// Scans every ListView in home's window and returns the adapter's own Post object, so
		// isLiked shows the state home holds in memory.
		for (ListView list : AppHost.find(home().getWindow().getDecorView(), ListView.class)) {
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				if (item instanceof Post && ((Post) item).id == id) {
					return (Post) item;
				}
			}
		}
		throw new AssertionError("no row " + id);
	}

	private static Post storedPost(int id) {
		// Today's date picks the stored current stream; a post missing from it fails the test.
		String today = new JDateTime(System.currentTimeMillis()).toString("YYYY-MM-DD");
		for (Post post : AppHost.app().getAppDataStore().getCurrentStream(today).posts) {
			if (post.id == id) {
				return post;
			}
		}
		throw new AssertionError("not stored " + id);
	}

	/** Picks the item in the post screen's action bar menu. */
	private static void clickMenu(Activity page, int id) {
		// performIdentifierAction returns true only if the item was handled; idling lets any
		// posted work run.
		assertTrue(shadowOf(page).getOptionsMenu().performIdentifierAction(id, 0));
		AppHost.idle();
	}

	private static int likeIcon(Activity page) {
		MenuItem like = shadowOf(page).getOptionsMenu().findItem(R.id.menu_like);
		// The resource id the icon drawable was created from, which the tests compare with the
		// theme's on and off icons.
		return shadowOf(like.getIcon()).getCreatedFromResId();
	}

	/** Taps the row of today's post with that title on home and shows the post screen. */
	private PageNavActivity openFromHome(String title) throws Exception {
		for (ListView list : AppHost.find(home().getWindow().getDecorView(), ListView.class)) {
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				if (item instanceof Post && title.equals(((Post) item).title)) {
					// Child views exist only for visible rows, so the row's view is the child at i
					// minus the first visible position.
					list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i,
							list.getItemIdAtPosition(i));
					PageNavActivity page = AppHost.next(mHome, PageNavActivity.class);
					mHost.settle();
					return page;
				}
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static WebViewActivity webViewActivity(String url) {
		return Robolectric.buildActivity(WebViewActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse(url), AppHost.app(), WebViewActivity.class)).setup().get();
	}

	private static Post postOf(Activity page) {
		// The post screen carries its Post parcelled under the same extra key that CommentsTest
		// puts it under.
		return page.getIntent().getParcelableExtra("com.talderex.daily.hd.extra.DATA");
	}

	/** Calls the page's JavaScript interface "app" as the page script does. */
	private static Object page(WebPageView web, String method, String... args) throws Exception {
		Object app = shadowOf(web).getJavascriptInterface("app");
		// Every argument is a String, so the lookup uses one String parameter type per argument;
		// setAccessible lets non-public methods be called.
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method m = app.getClass().getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(app, (Object[]) args);
	}

	/** Runs the main looper task by task and collects the setImage calls the app makes. */
	private static Set<String> setImageCalls(WebPageView web, int count) throws Exception {
		Set<String> calls = new HashSet<String>();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// A 20-second deadline bounds the loop; if fewer than count calls arrive, a smaller set
		// comes back and the caller's checks fail.
		long end = System.currentTimeMillis() + 20000;
		while (calls.size() < count && System.currentTimeMillis() < end) {
			// An idle looper means work is still running on other threads, so it sleeps 20 ms
			// before looking again.
			if (main.isIdle()) {
				Thread.sleep(20);
			} else {
				main.runOneTask();
				// Only the last loaded URL is visible, so it is read after every single task; the
				// set drops repeated calls.
				String url = shadowOf(web).getLastLoadedUrl();
				if (url.startsWith("javascript:setImage(")) {
					calls.add(url);
				}
			}
		}
		return calls;
	}
}
