package com.talderex.daily;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each test runs the app under Robolectric on a tablet screen, against a fresh API server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.SCREEN)
public abstract class AppTest {
	protected AppHost mHost;

	@Before
	public void startHost() throws Exception {
		mHost = AppHost.start();
	}

	@After
	public void stopHost() {
		mHost.stop();
	}
}
