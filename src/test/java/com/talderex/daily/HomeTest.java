/*
 * Launches home through StartApp and checks the navigation drawer, its account header and today's
 * pull-to-refresh stream against the host's server. PAGES and TITLES are in drawer-row order: row
 * n should show the fragment tagged PAGES[n] with the action bar title TITLES[n], and waitForPage
 * checks that pairing. The list helpers take today's list as the first PullToRefreshListView under
 * the container. Server outages are made by stopping mHost.server either before launch or after
 * home has loaded.
 */
package com.talderex.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.app.HomeActivity;
import com.talderex.daily.app.LoginActivity;
import com.talderex.daily.app.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home (issue 6): J2 the drawer switches pages and shows the account, J3 today's stream. */
public class HomeTest extends AppTest {
	/**
	 * Fragment tags and action bar titles indexed by drawer row; the drawer labels row 2 "Likes"
	 * while its page title reads "My likes".
	 */
	private static final String[] PAGES = {"CurrentStreamFragment", "PastStreamFragment",
			"LikeStreamFragment", "SettingsFragment"};
	private static final String[] TITLES = {"Today", "Past issues", "My likes", "Settings"};


	@Test
	public void drawerRowsSwitchPageAndTitle() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		assertEquals(Arrays.asList("Today", "Past issues", "Likes", "Settings"),
				AppHost.texts(home.findViewById(android.R.id.list)));
		// The row order visits every page once and then returns to earlier ones, so switching back
		// to a page already shown is covered too.
		for (int row : new int[]{1, 2, 3, 0, 2}) {
			showPage(home, row);
		}
		// the footer of today's list also leads to the past issues
		showPage(home, 0);
		final ListView today = AppHost.find(home.findViewById(R.id.container), PullToRefreshListView.class)
				.get(0).getRefreshableView();
		// Scrolling far down brings the list's footer button into view; tapping it must open the
		// past-issues page, row 1.
		today.scrollListBy(2000);
		mHost.waitFor("the footer", () -> !AppHost.find(today, Button.class).isEmpty());
		AppHost.find(today, Button.class).get(0).performClick();
		waitForPage(home, 1);
	}

	@Test
	public void drawerHeaderOffersLoginOrShowsUser() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		assertEquals("Log in", AppHost.texts(home.findViewById(R.id.item_box)).get(0));
		home.findViewById(R.id.item_box).performClick();
		AppHost.next(home, LoginActivity.class);

		ActivityController<HomeActivity> controller = AppHost.controller(home);
		AppHost.logIn("alice", "alice-pass");
		// Logging in makes home rebuild itself, so the controller's activity changes; the new
		// instance shows the account's display name, and tapping its header starts nothing.
		mHost.waitFor("home rebuilt for the user", () -> controller.get() != home);
		HomeActivity again = controller.get();
		assertEquals("Alice", AppHost.texts(again.findViewById(R.id.item_box)).get(0));
		again.findViewById(R.id.item_box).performClick();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void todayStreamAndPullFetchesNewerPosts() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		assertEquals(Arrays.asList("What the old clock says", "The chair in the corner",
				"Three days in the hills", "Sunrise over the lake"), titles(home));

		// Post 117 is published after home has loaded, so only the pull can bring it; it must
		// appear above the four posts shown first, and the stored stream must grow to five.
		mHost.server.publish(117, "Kites over the dunes");
		pull(home);
		mHost.waitFor("the new post on top", () -> titles(home).size() == 5);
		assertEquals("Kites over the dunes", titles(home).get(0));
		assertEquals("What the old clock says", titles(home).get(1));
		String today = new jodd.datetime.JDateTime().toString("YYYY-MM-DD");
		mHost.waitFor("the stream stored", () -> AppHost.app().getAppDataStore()
				.getCurrentStream(today).posts.size() == 5);
	}

	@Test
	public void failedPullKeepsListAndShowsError() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		mHost.server.stop();
		pull(home);
		mHost.waitFor("the error toast",
				() -> "Cannot reach the server".equals(ShadowToast.getTextOfLatestToast()));
		// The failed pull keeps all four rows, and the list is not replaced by an error view.
		assertEquals(4, titles(home).size());
		assertFalse(AppHost.find(home.findViewById(R.id.container), PullToRefreshListView.class).isEmpty());
	}

	@Test
	public void unreachableServerWithNothingStoredOffersRetry() throws Exception {
		// With the server stopped before launch and nothing stored, home's container ends up
		// holding only the error text and a Retry button.
		mHost.server.stop();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
		mHost.waitFor("the splash to open home", () -> shadowOf(welcome).peekNextStartedActivity() != null);
		final HomeActivity home = AppHost.next(welcome, HomeActivity.class);
		mHost.waitFor("the error with a retry button", () -> AppHost.texts(home.findViewById(R.id.container))
				.equals(Arrays.asList("Cannot reach the server", "Retry")));
	}

	/** Clicks the drawer row and waits until its page and title show. */
	private void showPage(HomeActivity home, int row) throws Exception {
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// The row number serves both as child index and as adapter position, which holds while the
		// drawer shows its rows from the first one.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		waitForPage(home, row);
	}

	private void waitForPage(final HomeActivity home, final int row) throws Exception {
		mHost.waitFor("page " + PAGES[row], () -> TITLES[row].equals(String.valueOf(home.getActionBar().getTitle())));
		for (int i = 0; i < PAGES.length; i++) {
			Fragment page = home.getFragmentManager().findFragmentByTag(PAGES[i]);
			// For every tag, the fragment must be visible exactly when it is the chosen row; a
			// missing fragment counts as not visible.
			assertEquals(PAGES[i], i == row, page != null && page.isVisible());
		}
	}

	private static void pull(HomeActivity home) {
		// Triggers a refresh on the first pull-to-refresh list in the container, which is today's
		// list.
		AppHost.pull(AppHost.find(home.findViewById(R.id.container), PullToRefreshListView.class).get(0));
	}

	/** Titles of today's rows, top first. */
	private static List<String> titles(HomeActivity home) {
		List<String> out = new ArrayList<String>();
		ListView list = AppHost.find(home.findViewById(R.id.container), PullToRefreshListView.class)
				.get(0).getRefreshableView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Post) {
				out.add(((Post) item).title);
			}
		}
		return out;
	}
}
