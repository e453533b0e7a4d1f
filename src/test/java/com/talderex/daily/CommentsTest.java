/*
 * Drives the comments screen of a post through its UI and checks what the list, the action bar
 * title, the toasts and the host's server show. Each test reaches the screen through open, which
 * starts the post screen and taps its comment action, then waits until the title carries the
 * comment count. The list helpers read only Comment items out of the pull-to-refresh list, so
 * assertions index comments newest first. Login comes either from AppHost.logIn before opening or,
 * in one test, from driving the login screen that the footer starts.
 */
package com.talderex.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.talderex.daily.api.model.Comment;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.app.CommentsActivity;
import com.talderex.daily.app.LoginActivity;
import com.talderex.daily.app.PageNavActivity;
import com.talderex.daily.controller.DataController;
import com.talderex.daily.fragment.CommentsFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Comments (issue 9): J10 read, J11 post, J12 delete. */
public class CommentsTest extends AppTest {

	@Test
	public void listShowsTwentyNewestThenOlderAtTheEnd() throws Exception {
		DataController dc = AppHost.app().getDataController();
		dc.setSession(dc.login("bob", "bob-pass"));
		// Posts 25 comments straight through DataController under a logged-in session, then clears
		// the session so the screen opens logged out; the first page holds 20, so row 0 is Comment
		// 25 and row 19 is Comment 6 (25 minus 19).
		for (int i = 1; i <= 25; i++) {
			dc.postComment(116, "Comment " + i);
		}
		dc.setSession(null);

		CommentsActivity comments = open(116);
		List<Comment> rows = rows(comments);
		assertEquals(20, rows.size());
		assertEquals("Comment 25", rows.get(0).content);
		assertEquals("Comment 6", rows.get(19).content);
		assertEquals("25 comments", title(comments));

		ListView list = list(comments);
		AppHost.scrollToEnd(list);
		// Reaching the end of the list fetches the remaining five, and the oldest, Comment 1,
		// lands at index 24.
		mHost.waitFor("the older comments", () -> rows(comments).size() == 25);
		assertEquals("Comment 1", rows(comments).get(24).content);
	}

	@Test
	public void postChecksTextThenAddsTrimmedCommentAndCount() throws Exception {
		AppHost.logIn("alice", "alice-pass");
		CommentsActivity comments = open(116);
		send(comments, "   ");
		assertEquals(comments.getString(R.string.msg_comment_content_empty), ShadowToast.getTextOfLatestToast());
		send(comments, repeat('x', 501));
		assertEquals("A comment may not exceed 500 characters", ShadowToast.getTextOfLatestToast());
		// Neither rejected attempt reached the server: post 116 still has no comments.
		assertEquals(0, mHost.server.getCommentCount(116));

		// Two spaces on each side make 504 characters, yet the comment is accepted, so the content
		// is trimmed before the 500-character limit is checked; the stored content is the bare 500
		// characters.
		send(comments, "  " + repeat('y', 500) + "  ");
		mHost.waitFor("the new comment", () -> rows(comments).size() == 1);
		assertEquals(repeat('y', 500), rows(comments).get(0).content);
		assertEquals(1, mHost.server.getCommentCount(116));
		assertEquals("1 comments", title(comments));
		assertEquals("", input(comments).getText().toString());
	}

	@Test
	public void loggedOutFooterLogsInThenShowsInput() throws Exception {
		CommentsActivity comments = open(113);
		View footer = comments.findViewById(R.id.lt_comments_footer_login);
		View input = comments.findViewById(R.id.lt_comments_footer_input);
		assertEquals(View.GONE, input.getVisibility());
		footer.performClick();
		// Robolectric records the login screen the footer asked for instead of starting it, so the
		// test builds it from the recorded intent, fills the form and hands its result back with
		// receiveResult.
		ShadowActivity.IntentForResult started = shadowOf(comments).getNextStartedActivityForResult();
		assertEquals(CommentsFragment.REQ_COMMENT_AUTH, started.requestCode);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText("alice");
		((EditText) login.findViewById(R.id.edit_password)).setText("alice-pass");
		login.findViewById(R.id.btn_login).performClick();
		mHost.waitFor("the login screen to close", login::isFinishing);
		shadowOf(comments).receiveResult(started.intent, shadowOf(login).getResultCode(),
				shadowOf(login).getResultIntent());
		AppHost.idle();
		assertEquals(View.VISIBLE, input.getVisibility());
		assertEquals(View.GONE, footer.getVisibility());
	}

	@Test
	public void popupDeletesOnlyOwnCommentAndCountFollows() throws Exception {
		AppHost.logIn("alice", "alice-pass");
		CommentsActivity comments = open(113);
		assertEquals("3 comments", title(comments));

		// Comment 503 belongs to another account, so its popup offers copy but no delete; 502 is
		// the logged-in account's own, and its delete item removes it.
		PopupMenu others = popup(comments, 503);
		assertNull(others.getMenu().findItem(R.id.menu_delete));
		assertNotNull(others.getMenu().findItem(R.id.menu_copy));

		PopupMenu own = popup(comments, 502);
		shadowOf(own).getOnMenuItemClickListener().onMenuItemClick(own.getMenu().findItem(R.id.menu_delete));
		mHost.waitFor("the row removed", () -> rows(comments).size() == 2);
		assertEquals(2, mHost.server.getCommentCount(113));
		assertEquals("2 comments", title(comments));
		for (Comment c : rows(comments)) {
			assertFalse(c.id == 502);
		}
	}

	// ---- helpers ----

	/** Opens the post screen and taps its comment action, as a reader does. */
	private CommentsActivity open(int postId) throws Exception {
		Post post = AppHost.app().getDataController().getPost(postId, "full");
		Intent intent = new Intent(AppHost.app(), PageNavActivity.class)
				.putExtra("com.talderex.daily.hd.extra.DATA", post);
		PageNavActivity page = Robolectric.buildActivity(PageNavActivity.class, intent).setup().get();
		shadowOf(page).clickMenuItem(R.id.menu_comment);
		CommentsActivity comments = AppHost.next(page, CommentsActivity.class);
		// The title ends with " comments" only once the count has loaded, so this wait also covers
		// the first page arriving.
		mHost.waitFor("the comments", () -> title(comments).endsWith(" comments"));
		mHost.settle();
		return comments;
	}

	private static String title(CommentsActivity comments) {
		// String.valueOf turns a null title into "null", so polling waits keep running instead of
		// throwing.
		return String.valueOf(comments.getActionBar().getTitle());
	}

	private static ListView list(CommentsActivity comments) {
		return ((PullToRefreshListView) comments.findViewById(R.id.pulltorefresh)).getRefreshableView();
	}

	private static List<Comment> rows(CommentsActivity comments) {
		ListView list = list(comments);
		List<Comment> out = new ArrayList<Comment>();
		for (int i = 0; i < list.getCount(); i++) {
			// The type check keeps the returned size equal to the number of comments, whatever
			// other rows the list holds.
			if (list.getItemAtPosition(i) instanceof Comment) {
				out.add((Comment) list.getItemAtPosition(i));
			}
		}
		return out;
	}

	private static EditText input(CommentsActivity comments) {
		return (EditText) comments.findViewById(R.id.edit_input);
	}

	private static void send(CommentsActivity comments, String text) {
		input(comments).setText(text);
		comments.findViewById(R.id.edit_button).performClick();
		// Idling the main looper lets the click's validation toast or posting work show before the
		// caller asserts.
		AppHost.idle();
	}

	/** Taps the "more" icon of the comment's row and returns the popup it shows. */
	private static PopupMenu popup(CommentsActivity comments, int commentId) {
		ListView list = list(comments);
		// Only visible rows have child views: child i sits at adapter position firstVisible plus
		// i, so a comment scrolled out of view is not found and the helper throws.
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof Comment && ((Comment) item).id == commentId) {
				list.getChildAt(i).findViewById(R.id.item_icon).performClick();
				return ShadowPopupMenu.getLatestPopupMenu();
			}
		}
		throw new AssertionError("no row for comment " + commentId);
	}

	private static String repeat(char c, int n) {
		// A new char array holds only NUL characters, which replace turns into c; repeat('x', 3)
		// gives "xxx".
		return new String(new char[n]).replace('\0', c);
	}
}
