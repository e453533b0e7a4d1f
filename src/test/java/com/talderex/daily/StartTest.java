package com.talderex.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talderex.daily.api.model.Stream;
import com.talderex.daily.app.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jodd.datetime.JDateTime;

/** J1: the cold start from the launcher reaches home with today's stream stored. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.SCREEN)
public class StartTest {
	private AppHost mHost;

	@Before
	public void setUp() throws Exception {
		mHost = AppHost.start();
	}

	@After
	public void tearDown() {
		mHost.stop();
	}

	@Test
	public void coldStartShowsTodayOnHome() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		String today = new JDateTime(System.currentTimeMillis()).toString("YYYY-MM-DD");
		Stream stored = AppHost.app().getAppDataStore().getCurrentStream(today);
		assertNotNull(stored);
		assertEquals(today, stored.date);
		assertTrue(stored.posts.size() > 0);
		assertTrue(AppHost.texts(home.getWindow().getDecorView()).contains(stored.posts.get(0).title));
	}
}
