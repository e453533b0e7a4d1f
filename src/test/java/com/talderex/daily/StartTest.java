/*
 * Checks the cold start from the launcher end to end. One test reuses StartApp.launchHome and then
 * reads today's stream from the app's data store. The other swaps the process-wide
 * uncaught-exception handler around an app restart and puts it back afterwards.
 */
package com.talderex.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talderex.daily.api.model.Stream;
import com.talderex.daily.app.HomeActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jodd.datetime.JDateTime;

/** J1: the cold start from the launcher reaches home with today's stream stored; a crash still ends it. */
public class StartTest extends AppTest {

	@Test
	public void coldStartShowsTodayOnHome() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		// The key is built as YYYY-MM-DD, and the stored stream's date field must equal that same
		// text.
		String today = new JDateTime(System.currentTimeMillis()).toString("YYYY-MM-DD");
		Stream stored = AppHost.app().getAppDataStore().getCurrentStream(today);
		assertNotNull(stored);
		assertEquals(today, stored.date);
		assertTrue(stored.posts.size() > 0);
		assertTrue(AppHost.texts(home.getWindow().getDecorView()).contains(stored.posts.get(0).title));
	}

	@Test
	public void crashIsLoggedThenHandedToTheSystemHandler() throws Exception {
		final List<Throwable> seen = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before the restart: the assertion passes only if the handler in place after
		// the restart delivers the same exception to this one exactly once.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> seen.add(ex));
		try {
			AppHost.restart();
			RuntimeException crash = new RuntimeException("crash");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(Arrays.asList(crash), seen);
		} finally {
			// Puts back the handler saved above, so later tests in the same JVM don't record into
			// this list.
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
	}
}
