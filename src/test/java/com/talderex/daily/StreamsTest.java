/*
 * Drives the home screen through the app host to check the past-days list, the liked-posts page,
 * purging when home is destroyed, card recycling and read marks. Each test starts from
 * StartApp.launchHome. It switches pages through the drawer with showPage and reads rows through
 * titles and row, which skip non-Post items and add back the header count. Work is advanced
 * explicitly: waitFor polls until a condition holds, idle runs pending main-thread work, and
 * runServices is called wherever background work must finish. The purge tests backdate rows in
 * data.db with age.
 */
package com.talderex.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talderex.daily.api.model.Post;
import com.talderex.daily.app.HomeActivity;
import com.talderex.daily.app.PageNavActivity;
import com.talderex.daily.common.event.PostChangedEvent;
import com.talderex.daily.db.AppDataStore;
import com.talderex.daily.image.ImageConfig;
import com.talderex.daily.support.PullToRefreshStickyListView;
import com.talderex.daily.util.DateUtils;
import com.talderex.daily.view.PostCardView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;
import jodd.datetime.JDateTime;

/** Issue 7: J4 past days, J5 liked posts, J29 cache upkeep, J30 read marks. */
public class StreamsTest extends AppTest {

	@Test
	public void pastDaysShowOneHeaderPerDayAndLoadOlderAtTheEnd() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		final ListView list = pastList(home);
		final List<String> yesterday = Arrays.asList("Letters I never sent", "Learning to bake bread",
				"Fields of rapeseed");
		// The titles are compared as a whole list, so an extra or reordered row also fails the
		// wait.
		mHost.waitFor("yesterday's posts", () -> titles(list).equals(yesterday));
		// a recent day is kept in memory for the next visit
		assertNotNull(AppHost.app().getCacheController().getStream(day(-1)));

		AppHost.scrollToEnd(list);
		// Six is yesterday's three plus three from the day before, so index 3 holds the first
		// title of day -2.
		mHost.waitFor("the day before", () -> titles(list).size() == 6);
		assertEquals("Walking home late", titles(list).get(3));
		// a day's header sits on the first row of the day, and only there
		for (int i = 0; i < list.getChildCount(); i++) {
			// getChildAt counts only laid-out rows, so the adapter position is rebuilt from the
			// first visible one.
			int position = list.getFirstVisiblePosition() + i;
			// Positions 0 to 2 carry yesterday's label and 3 onward the day before's. For example,
			// row 3 must contain label(-2) and row 4 must not.
			String label = label(position < 3 ? -1 : -2);
			assertEquals("row " + position, position == 0 || position == 3,
					AppHost.texts(list.getChildAt(i)).contains(label));
		}

		click(list, 4);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PageNavActivity.class.getName(), intent.getComponent().getClassName());
		Post post = intent.getParcelableExtra("com.talderex.daily.hd.extra.DATA");
		assertEquals(108, post.id);
		assertEquals("list_past", intent.getStringExtra("com.talderex.daily.hd.extra.FROM"));

		// a pull starts again from yesterday
		AppHost.pull(AppHost.find(home.findViewById(R.id.container), PullToRefreshStickyListView.class).get(0));
		mHost.waitFor("yesterday alone again", () -> titles(list).equals(yesterday));
	}

	@Test
	public void likedPostsShowCountAndTakeLikesMadeElsewhere() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		ListView list = AppHost.find(home.findViewById(R.id.container), ListView.class).get(0);
		// Taken from today's list before the page switch, so its like state can be changed and
		// posted below.
		Post today = (Post) list.getItemAtPosition(row(list, "Sunrise over the lake"));
		// Liked through the data controller before the likes page opens, so the page has to show
		// it on first load.
		AppHost.app().getDataController().likePost(110);
		showPage(home, 2, "My likes");
		final View page = home.findViewById(R.id.container);
		mHost.waitFor("the liked post", () -> AppHost.texts(page).contains("Fields of rapeseed"));
		assertTrue(AppHost.texts(page).contains("1 liked articles"));

		// liked on the post screen over home: the code posts the change, home comes back
		ActivityController<HomeActivity> controller = AppHost.controller(home);
		// The event is posted while home is paused; the checks after resume and idle require the
		// page to reflect it by then.
		controller.pause();
		AppHost.app().getDataController().likePost(113);
		today.setLiked(true);
		EventBus.getDefault().post(new PostChangedEvent(today, 1));
		controller.resume();
		AppHost.idle();
		List<String> texts = AppHost.texts(page);
		assertTrue(texts.contains("2 liked articles"));
		// The post liked second must be listed above the one liked first.
		assertTrue(texts.indexOf("Sunrise over the lake") < texts.indexOf("Fields of rapeseed"));

		controller.pause();
		// Undoing the later like: the count drops back to 1, and only the post liked through the
		// data controller is left.
		AppHost.app().getDataController().unlikePost(113);
		today.setLiked(false);
		EventBus.getDefault().post(new PostChangedEvent(today, 2));
		controller.resume();
		AppHost.idle();
		texts = AppHost.texts(page);
		assertTrue(texts.contains("1 liked articles"));
		assertTrue(texts.contains("Fields of rapeseed"));
		assertFalse(texts.contains("Sunrise over the lake"));
	}

	@Test
	public void noLikesShowTheTip() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		showPage(home, 2, "My likes");
		final View page = home.findViewById(R.id.container);
		mHost.waitFor("the empty tip", () -> AppHost.texts(page).contains("You have not liked anything yet"));
	}

	@Test
	public void leavingHomePurgesDaysStoredOverAWeekAgoOnceADay() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		final ListView list = pastList(home);
		mHost.waitFor("yesterday's posts", () -> titles(list).size() == 3);
		AppDataStore store = AppHost.app().getAppDataStore();
		// Backdates yesterday's past_stream row eight days. Today's current_stream row stays fresh
		// and must survive the purge.
		age("past_stream", day(-1));
		// The purge is checked only after home is destroyed and runServices has run.
		AppHost.controller(home).pause().stop().destroy();
		mHost.runServices();
		assertNull(store.getPastStream(day(-1)));
		assertNotNull(store.getCurrentStream(day(0)));

		// the next leave the same day purges nothing
		home = StartApp.launchHome(mHost);
		// Today's row is now eight days old too, yet it must stay, so the purge may run at most
		// once a day.
		age("current_stream", day(0));
		AppHost.controller(home).pause().stop().destroy();
		mHost.runServices();
		assertNotNull(store.getCurrentStream(day(0)));
	}

	@Test
	public void leavingHomePurgesWeekOldImagesOnceTheCacheIsFull() throws Exception {
		File dir = ImageConfig.getImageCacheDir(AppHost.app());
		File old = new File(dir, "old");
		assertTrue(old.createNewFile());
		// 8 * 86400000 ms is eight days back.
		old.setLastModified(System.currentTimeMillis() - 8 * 86400000L);
		HomeActivity home = StartApp.launchHome(mHost);
		AppHost.controller(home).pause().stop().destroy();
		mHost.runServices();
		// On this first leave the cache is small, so the week-old file must survive; age alone
		// does not purge.
		assertTrue(old.exists());

		// the same day the cache grows past 150 MiB: the next leave purges
		RandomAccessFile full = new RandomAccessFile(new File(dir, "full"), "rw");
		// 160L << 20 is 160 MiB, past the 150 MiB threshold; setLength sets the size without
		// writing data.
		full.setLength(160L << 20);
		full.close();
		home = StartApp.launchHome(mHost);
		AppHost.controller(home).pause().stop().destroy();
		mHost.runServices();
		assertFalse(old.exists());
		// Only the week-old file goes and the fresh large one stays, so files are picked by age,
		// not by size.
		assertTrue(new File(dir, "full").exists());
	}

	@Test
	public void reusedCardKeepsNoneOfTheEarlierPostsImages() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		final ListView list = pastList(home);
		mHost.waitFor("yesterday's posts", () -> titles(list).size() == 3);
		AppHost.scrollToEnd(list);
		mHost.waitFor("the day before", () -> titles(list).size() == 6);
		ListAdapter adapter = list.getAdapter();

		// a row of three images, reused for a post with two
		View card = adapter.getView(row(list, "Harbour in winter"), null, list);
		ViewGroup images = (ViewGroup) card.findViewById(R.id.post_image_list);
		// The three-image post leaves one child in post_image_list, and rebinding the same card
		// must empty it.
		assertEquals(1, images.getChildCount());
		adapter.getView(row(list, "Fields of rapeseed"), card, list);
		assertEquals(0, images.getChildCount());

		// a thumbnail, reused for a post without one
		card = adapter.getView(row(list, "Learning to bake bread"), null, list);
		ImageView thumb = (ImageView) card.findViewById(R.id.post_content_thumb);
		Drawable earlier = thumb.getDrawable();
		Post bare = (Post) list.getItemAtPosition(row(list, "Letters I never sent"));
		// Changed on the list's own Post object, so the next getView of that row reads the new
		// style.
		bare.displayStyle = 10002;
		adapter.getView(row(list, "Letters I never sent"), card, list);
		// assertNotSame only proves that the drawable object changed, not that it is null.
		assertNotSame(earlier, thumb.getDrawable());
	}

	@Test
	public void openedPostShowsReadAndStaysReadAfterRestart() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		ListView list = AppHost.find(home.findViewById(R.id.container), ListView.class).get(0);
		// In bold() a bold title means unread.
		assertTrue(bold(home, "The chair in the corner"));
		click(list, row(list, "The chair in the corner"));
		ActivityController<HomeActivity> controller = AppHost.controller(home);
		// Home is paused as it would be under the post screen. The post screen is taken and
		// services run before the resume, so the read mark must show once home resumes.
		controller.pause();
		AppHost.next(home, PageNavActivity.class);
		mHost.runServices();
		controller.resume();
		AppHost.idle();
		assertFalse(bold(home, "The chair in the corner"));
		// A neighbouring post stays bold, so only the opened post was marked.
		assertTrue(bold(home, "Three days in the hills"));

		controller.pause().stop().destroy();
		// The marks must survive AppHost.restart and a fresh launch, not just live in the
		// destroyed home.
		AppHost.restart();
		mHost.runServices();
		HomeActivity again = StartApp.launchHome(mHost);
		assertFalse(bold(again, "The chair in the corner"));
		assertTrue(bold(again, "Three days in the hills"));
	}

	@Test
	public void readMarksBackedUpOnLeavingHomeComeBackOnFirstLaunch() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		ListView list = AppHost.find(home.findViewById(R.id.container), ListView.class).get(0);
		click(list, row(list, "The chair in the corner"));
		AppHost.next(home, PageNavActivity.class);
		mHost.runServices();
		// The backup is expected when home is destroyed; runServices lets it finish before the
		// data is wiped.
		AppHost.controller(home).pause().stop().destroy();
		mHost.runServices();

		// a new install: no database, no settings, only the backup on the shared storage
		AppHost.app().deleteDatabase("data.db");
		// commit rather than apply, so the clear is written synchronously before the restart reads
		// the preferences.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().clear().commit();
		AppHost.restart();
		HomeActivity again = StartApp.launchHome(mHost);
		assertFalse(bold(again, "The chair in the corner"));
		assertTrue(bold(again, "Three days in the hills"));
	}

	// ---- helpers ----

	/** Clicks the drawer row and waits for its page. */
	private void showPage(final HomeActivity home, int row, final String title) throws Exception {
		// getChildAt(row) matches position row only while the drawer is scrolled to its top.
		ListView drawer = (ListView) home.findViewById(android.R.id.list);
		drawer.performItemClick(drawer.getChildAt(row), row, drawer.getItemIdAtPosition(row));
		// String.valueOf turns a null title into "null", so the wait keeps polling instead of
		// throwing.
		mHost.waitFor(title, () -> title.equals(String.valueOf(home.getActionBar().getTitle())));
	}

	private ListView pastList(HomeActivity home) throws Exception {
		// The past list sits inside the pull-to-refresh wrapper, and getWrappedList unwraps it to
		// the plain ListView the tests read.
		showPage(home, 1, "Past issues");
		return AppHost.find(home.findViewById(R.id.container), PullToRefreshStickyListView.class).get(0)
				.getRefreshableView().getWrappedList();
	}

	private static void click(ListView list, int position) {
		// An off-screen position makes getChildAt return null.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		// Runs the work the click posted before the caller checks its effect.
		AppHost.idle();
	}

	private static int row(ListView list, String title) {
		// Adds back the header views that titles skips. For example, with one header, title index
		// 2 is position 3; a missing title gives -1 plus the header count.
		return titles(list).indexOf(title) + list.getHeaderViewsCount();
	}

	private static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Post) {
				out.add(((Post) item).title);
			}
		}
		return out;
	}

	/** Whether the card of that title shows it unread (bold). */
	private static boolean bold(HomeActivity home, String title) {
		for (PostCardView card : AppHost.find(home.getWindow().getDecorView(), PostCardView.class)) {
			TextView text = (TextView) card.findViewById(R.id.post_header_title);
			if (title.equals(text.getText().toString())) {
				// A null typeface counts as not bold. The BOLD bit is masked, so BOLD_ITALIC also
				// counts.
				return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
			}
		}
		// Only laid-out cards are searched, and a missing title fails the test rather than
		// returning false.
		throw new AssertionError("no card " + title);
	}

	private static String day(int offset) {
		JDateTime date = new JDateTime();
		date.addDay(offset);
		// Uses the same date form as the stores' stream keys and the date column that age matches.
		return DateUtils.getPrestoDate(date);
	}

	private static String label(int offset) {
		JDateTime date = new JDateTime();
		date.addDay(offset);
		// toString drops span styling, so the label compares with the plain texts read off the
		// views.
		return DateUtils.getPastHeaderDateSpan(date).toString();
	}

	/** Makes the stored stream of that day eight days old. */
	private static void age(String table, String date) {
		// Mode 0 is MODE_PRIVATE. This writes to the app's database file directly, around the
		// app's own store.
		SQLiteDatabase db = AppHost.app().openOrCreateDatabase("data.db", 0, null);
		// The table name is concatenated because bound parameters can't name tables. The bound
		// values set updated eight days back for every row of that date.
		db.execSQL("UPDATE " + table + " SET updated = ? WHERE date = ?",
				new Object[]{System.currentTimeMillis() - 8 * 86400000L, date});
		db.close();
	}
}
