package com.talderex.daily;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.mcxiaoke.next.task.TaskQueue;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talderex.api.Api;
import com.talderex.daily.account.AccountInfo;
import com.talderex.daily.controller.DataController;
import com.talderex.daily.controller.DataHolder;
import com.talderex.daily.controller.StateMachine;
import com.talderex.model.Session;
import com.talderex.model.User;
import com.talderex.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/**
 * The host's part under Robolectric: the API server stand-in, the started services, the main looper.
 */
public final class AppHost {
	/** A tablet screen: home shows the drawer and the stream side by side. */
	public static final String SCREEN = "w1024dp-h768dp-land";

	private final List<Service> mServices = new ArrayList<Service>();
	public final ApiServer server;

	private AppHost(ApiServer server) {
		this.server = server;
	}

	/** Starts a fresh server stand-in and points the app's API client at it; clears process state. */
	public static AppHost start() throws Exception {
		clearProcess();
		ApiServer server = ApiServer.start();
		System.setProperty(Api.PROPERTY_API_URL, server.getUrl());
		// the stand-in also serves the account service's register page
		System.setProperty("daily.account.url", server.getUrl());
		return new AppHost(server);
	}

	/**
	 * Stops the server; the image loader lets the next app initialize it again. This test's
	 * activities leave the event bus, which the next test's app posts to while it is created.
	 */
	public void stop() {
		server.stop();
		ImageLoader.getInstance().destroy();
		try {
			clearProcess();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void clearProcess() throws Exception {
		renew(StateMachine.getInstance());
		renew(DataHolder.getInstance());
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
		// a new task queue: tasks of an earlier app may still wait on a stopped server
		Field queue = TaskQueue.class.getDeclaredField("sDefault");
		queue.setAccessible(true);
		queue.set(null, null);
	}

	/** The app starts again in a new process: files, database and settings stay, memory does not. */
	public static void restart() throws Exception {
		clearProcess();
		ImageLoader.getInstance().destroy();
		app().onCreate();
	}

	public static MainApp app() {
		return (MainApp) RuntimeEnvironment.getApplication();
	}

	/** Signs the app in as that user (a session from the server, stored as LoginActivity does). */
	public static void logIn(String name, String password) throws Exception {
		DataController dc = app().getDataController();
		Session session = dc.login(name, password);
		dc.setSession(session);
		User user = dc.getUser(String.valueOf(session.userId));
		app().getAccountController().addAccount(new AccountInfo(session, user), true);
		idle();
	}

	/** Runs every service intent the app has started, as Android would, until none is left. */
	public void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<?> clazz = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(clazz)) {
				@SuppressWarnings("unchecked")
				IntentService service = Robolectric.buildIntentService(
						(Class<? extends IntentService>) clazz, intent).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			} else {
				@SuppressWarnings("unchecked")
				Service service = Robolectric.buildService((Class<? extends Service>) clazz, intent)
						.create().startCommand(0, mServices.size() + 1).get();
				mServices.add(service);
			}
			idle();
		}
	}

	/** The controller driving the activity; after a recreate() its get() is the new instance. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(T activity) throws Exception {
		Field field = ShadowActivity.class.getDeclaredField("controller");
		field.setAccessible(true);
		return (ActivityController<T>) field.get(shadowOf(activity));
	}

	/** Runs the main looper's due work. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets time pass (real and the looper's) while doing the host's part, until the condition holds.
	 */
	public void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		runServices();
		idle();
	}

	/** Waits until every task the app queued has run and called back. */
	public void settle() throws Exception {
		Field field = TaskQueue.class.getDeclaredField("mTasks");
		field.setAccessible(true);
		final Map<?, ?> tasks = (Map<?, ?>) field.get(TaskQueue.getDefault());
		waitFor("the app's tasks", () -> {
			synchronized (tasks) {
				return tasks.isEmpty();
			}
		});
	}

	/** Scrolls the list to its last row and ends the scroll there, as a finger's fling to the end does. */
	public static void scrollToEnd(AbsListView list) {
		scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
			idle();
		}
		scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
	}

	private static void scrollState(AbsListView list, int state) {
		ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
				ReflectionHelpers.ClassParameter.from(int.class, state));
	}

	/** The next activity the app started, created and shown as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> clazz) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !clazz.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + clazz.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(clazz, intent).setup().get();
	}

	/** Pulls the view (a pull-to-refresh list) down past its header and lets go, as a finger does. */
	public static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		float[] ys = {100, 130, 135, 1000};
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, ys[3], 0));
		idle();
	}

	/** The texts of every visible TextView under the view, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Every visible view of that class under the view. */
	public static <T extends View> List<T> find(View view, Class<T> clazz) {
		List<T> out = new ArrayList<T>();
		if (view.getVisibility() == View.VISIBLE) {
			if (clazz.isInstance(view)) {
				out.add(clazz.cast(view));
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					out.addAll(find(group.getChildAt(i), clazz));
				}
			}
		}
		return out;
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Gives a process-wide singleton the field values of a new instance. */
	private static void renew(Object singleton) throws Exception {
		Constructor<?> ctor = singleton.getClass().getDeclaredConstructor();
		ctor.setAccessible(true);
		Object fresh = ctor.newInstance();
		for (Field field : singleton.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(singleton, field.get(fresh));
			}
		}
	}
}
