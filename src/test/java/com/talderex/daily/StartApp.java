package com.talderex.daily;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talderex.daily.app.HomeActivity;
import com.talderex.daily.app.WelcomeActivity;
import com.talderex.daily.view.PostCardView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The start: `mvn -q test-compile exec:java` runs this class with JUnitCore. It starts the API
 * server stand-in, launches the launcher activity as Android would, does the host's part for the
 * services, waits until home shows today's stream, prints the texts on screen and writes
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		HomeActivity home = launchHome(mHost);
		List<String> texts = AppHost.texts(home.getWindow().getDecorView());
		System.out.println("== on screen:");
		for (String text : texts) {
			System.out.println(text);
		}
		File png = AppHost.screenshot(home, new File("target/start.png"));
		System.out.println("== screenshot: " + png.getAbsolutePath());
		assertFalse(AppHost.find(home.getWindow().getDecorView(), PostCardView.class).isEmpty());
	}

	/** Launches WelcomeActivity as the launcher does and waits until home shows today's posts. */
	static HomeActivity launchHome(AppHost host) throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
		host.waitFor("the splash to open home", () -> shadowOf(welcome).peekNextStartedActivity() != null);
		final HomeActivity home = AppHost.next(welcome, HomeActivity.class);
		final View root = home.getWindow().getDecorView();
		host.waitFor("today's posts on home", () -> !AppHost.find(root, PostCardView.class).isEmpty());
		return home;
	}
}
