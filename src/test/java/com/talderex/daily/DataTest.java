/*
 * Checks the layers under the screens without any UI: TaskController running a Callable on a
 * worker thread and delivering its result on the main thread, cancellation by caller object,
 * DataController requests against the host's server, and the stream TaskController stores in the
 * app's data store. mData is fetched from the app again before each test. Server-side effects are
 * read back through mHost.server, and API failures are matched on status and code by
 * assertApiError.
 */
package com.talderex.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Looper;

import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.talderex.api.ApiError;
import com.talderex.daily.api.model.Comment;
import com.talderex.daily.api.model.CommentList;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.controller.DataController;
import com.talderex.daily.controller.TaskController;
import com.talderex.daily.util.DateUtils;
import com.talderex.model.Session;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jodd.datetime.JDateTime;

/** The data path the jobs rest on: TaskController -> TaskQueue, DataController -> API server, the local store. */
public class DataTest extends AppTest {
	private DataController mData;

	@Before
	public void setUp() throws Exception {
		mData = AppHost.app().getDataController();
	}

	@Test
	public void taskRunsOffMainAndCallsBackOnMainUnlessCancelled() throws Exception {
		TaskController tc = AppHost.app().getTaskController();
		// One-element arrays let the anonymous callbacks record values the test reads afterwards;
		// slot 0 gets the thread that ran call, slot 1 the thread of the success callback.
		final Thread[] threads = new Thread[2];
		final Object caller = new Object();
		tc.add(new Callable<String>() {
			@Override
			public String call() {
				threads[0] = Thread.currentThread();
				return "done";
			}
		}, new SimpleTaskCallback<String>() {
			@Override
			public void onTaskSuccess(String result, Bundle extras) {
				threads[1] = Thread.currentThread();
			}
		}, caller);
		mHost.waitFor("the callback", () -> threads[1] != null);
		assertFalse(threads[0] == Looper.getMainLooper().getThread());
		assertTrue(threads[1] == Looper.getMainLooper().getThread());

		// The latches hold the task inside call until it has been cancelled: started proves it is
		// running, release lets it return afterwards.
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final boolean[] called = new boolean[1];
		Object gone = new Object();
		tc.add(new Callable<String>() {
			@Override
			public String call() throws Exception {
				started.countDown();
				release.await();
				return "late";
			}
		}, new SimpleTaskCallback<String>() {
			@Override
			public void onTaskSuccess(String result, Bundle extras) {
				called[0] = true;
			}

			@Override
			public void onTaskFailure(Throwable e, Bundle extras) {
				called[0] = true;
			}
		}, gone);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		// cancelAll returns how many tasks it cancelled for that caller object; exactly one was
		// added under it.
		assertEquals(1, tc.cancelAll(gone));
		release.countDown();
		// The pause and idle give a late result time to reach the main looper; neither callback
		// may then run for the cancelled caller.
		Thread.sleep(300);
		AppHost.idle();
		assertFalse(called[0]);
	}

	@Test
	public void dataControllerReadsAndChangesServerData() throws Exception {
		Stream today = mData.getCurrent();
		// Yesterday's date in the YYYY-MM-DD form that getStream takes and returns in Stream.date.
		JDateTime day = new JDateTime(System.currentTimeMillis());
		day.subDay(1);
		String yesterday = day.toString("YYYY-MM-DD");
		Stream past = mData.getStream(yesterday);
		assertEquals(yesterday, past.date);
		assertFalse(past.posts.isEmpty());
		Post first = today.posts.get(0);
		Post full = mData.getPostFull(first.id);
		assertEquals(first.title, full.title);
		assertNotNull(full.content);

		mData.likePost(full.id);
		String udid = AppHost.app().getUDID();
		assertTrue(mHost.server.isLiked(full.id, udid));
		// Liking a post that is already liked is refused with status 400 and code 10002.
		assertApiError(400, 10002, () -> mData.likePost(full.id));
		mData.unlikePost(full.id);
		assertFalse(mHost.server.isLiked(full.id, udid));

		// A wrong password fails with status 400 and code 120 rather than returning a session.
		assertApiError(400, 120, () -> mData.login("alice", "wrong"));
		Session session = mData.login("alice", "alice-pass");
		mData.setSession(session);
		int before = mHost.server.getCommentCount(full.id);
		Comment comment = mData.postComment(full.id, "hello");
		// The list total grows by one and the new comment comes back first.
		CommentList list = mData.getComments(full.id, 20, 0, 0);
		assertEquals(before + 1, list.total);
		assertEquals("hello", list.comments.get(0).content);
		mData.deleteComment(comment.id);
		assertEquals(before, mHost.server.getCommentCount(full.id));
	}

	@Test
	public void todayIsStoredThroughTaskControllerAndReadBack() throws Exception {
		final Stream[] fetched = new Stream[1];
		AppHost.app().getTaskController().doCacheCurrent(false, new SimpleTaskCallback<Stream>() {
			@Override
			public void onTaskSuccess(Stream stream, Bundle extras) {
				fetched[0] = stream;
			}
		}, this);
		mHost.waitFor("today fetched", () -> fetched[0] != null);
		Stream stored = AppHost.app().getAppDataStore().getCurrentStream(fetched[0].date);
		// What doCacheCurrent hands to the callback is what the store returns as the current
		// stream for that date, while no past stream is stored under the same date.
		assertEquals(fetched[0].posts, stored.posts);
		assertEquals(fetched[0].posts.get(0).title, stored.posts.get(0).title);
		assertNull(AppHost.app().getAppDataStore().getPastStream(fetched[0].date));
	}

	@Test
	public void datesThatDoNotParseComeBackAsGiven() {
		// Strings without a time part come back unchanged from both formatters.
		assertEquals("2014-05-01", DateUtils.getShortTimeStr("2014-05-01"));
		assertEquals("2014-05-01", DateUtils.getSmartDateStr("2014-05-01"));
	}

	interface ApiCall {
		void run() throws Exception;
	}

	/**
	 * fail throws AssertionError, which the ApiError catch does not take, so a call that succeeds
	 * fails the test; any other exception propagates to the test.
	 */
	private static void assertApiError(int status, int code, ApiCall call) throws Exception {
		try {
			call.run();
			fail("expected ApiError " + code);
		} catch (ApiError e) {
			assertEquals(status, e.status);
			assertEquals(code, e.code);
		}
	}
}
