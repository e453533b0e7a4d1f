/*
 * Robolectric tests that drive the account screens against mHost's ApiServer. Each case checks the
 * app's in-memory account state, the active-user entry in AccountController's preferences, or the
 * header text in home's drawer. Login and logout should rebuild HomeActivity, which a test detects
 * when the ActivityController hands back a new instance. Async replies are awaited with
 * mHost.waitFor, and posted work runs with AppHost.idle. Helpers fill and submit the login form,
 * read the header text, and fetch the register page's activation link.
 */
package com.talderex.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.talderex.daily.account.AccountController;
import com.talderex.daily.account.AccountInfo;
import com.talderex.daily.app.FeedBackActivity;
import com.talderex.daily.app.HomeActivity;
import com.talderex.daily.app.LoginActivity;
import com.talderex.daily.app.RegisterActivity;
import com.talderex.server.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Accounts (issue 9): J15 log in, J16 register and activate, J17 log out, J18 forced sign-out, J31. */
public class AccountTest extends AppTest {

	@Test
	public void drawerLoginStoresAccountMergesLikesAndRebuildsHome() throws Exception {
		HomeActivity home = StartApp.launchHome(mHost);
		// A like saved while logged out, on post 115. After login the server has to report it as
		// liked for user "1001", which shows that local likes merge into the account.
		AppHost.app().getDataController().likePost(115);
		// While logged out, tapping the drawer header opens LoginActivity, which AppHost.next
		// requires as the next started activity.
		home.findViewById(R.id.item_box).performClick();
		LoginActivity login = AppHost.next(home, LoginActivity.class);
		submit(login, "alice", "alice-pass");
		mHost.waitFor("the login screen to close", login::isFinishing);

		assertEquals("Alice", AppHost.app().getActiveName());
		String stored = AppHost.app().getSharedPreferences(AccountController.PREFERENCE_NAME, 0)
				.getString(AppHost.app().getString(R.string.sp_key_active_user), "");
		assertTrue(stored.contains("Alice"));
		assertTrue(mHost.server.isLiked(115, "1001"));
		ActivityController<HomeActivity> controller = AppHost.controller(home);
		// controller.get() != home holds only once home has been recreated; the header is checked
		// on the new instance.
		mHost.waitFor("home rebuilt with the name", () -> controller.get() != home
				&& headerText(controller.get()).equals("Alice"));
	}

	@Test
	public void loginChecksInputAndShowsServerError() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The checks run in order: blank username, a value containing '@' that fails the address
		// format, then empty password. Each one is read from the latest toast before any request
		// goes out.
		submit(login, " ", "x");
		assertEquals(login.getString(R.string.error_username_empty), ShadowToast.getTextOfLatestToast());
		submit(login, "alice@nowhere", "x");
		assertEquals(login.getString(R.string.error_email_format), ShadowToast.getTextOfLatestToast());
		submit(login, "alice", "");
		assertEquals(login.getString(R.string.error_password_empty), ShadowToast.getTextOfLatestToast());

		String mismatch = login.getString(R.string.error_username_password_mismatch);
		// A well-formed but wrong password reaches the server, so the mismatch toast arrives
		// asynchronously and has to be waited for.
		submit(login, "alice", "wrong");
		mHost.waitFor("the server's error", () -> mismatch.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(AppHost.app().isLogin());
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerPageActivationLinkLogsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_signup).performClick();
		RegisterActivity register = AppHost.next(login, RegisterActivity.class);
		WebView web = (WebView) register.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The page comes from the server, because AppHost.start points the account URL property at
		// it.
		assertTrue(url, url.startsWith(mHost.server.getUrl() + "accounts/register?"));

		// the page's part: load it and follow its activation link, which the WebView hands over
		String link = activationLink(url);
		// true from shouldOverrideUrlLoading means the app consumed the activation link instead of
		// loading it, and the register screen finishes.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertTrue(register.isFinishing());
		// Robolectric does not deliver activity results by itself, so register's result code and
		// intent are passed to login by hand.
		shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(),
				shadowOf(register).getResultIntent());
		mHost.waitFor("the login screen to close", login::isFinishing);
		assertEquals(ApiServer.REGISTER_USER, AppHost.app().getActiveUid());
	}

	@Test
	public void logoutFromSettingsRemovesAccountAndRebuildsHome() throws Exception {
		AppHost.logIn("alice", "alice-pass");
		HomeActivity home = StartApp.launchHome(mHost);
		ListView menu = (ListView) home.findViewById(android.R.id.list);
		// Position 3 of the drawer menu is expected to open SettingsFragment; reordering the menu
		// breaks this step.
		menu.performItemClick(null, 3, 3);
		AppHost.idle();
		PreferenceFragment settings = (PreferenceFragment) home.getFragmentManager()
				.findFragmentByTag("SettingsFragment");
		Preference account = settings.findPreference(home.getString(R.string.sp_account_switch_key));
		assertEquals("Alice", account.getSummary());
		// The click listener is called directly, without touching the preference's view, and the
		// confirm dialog appears after idle.
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		AppHost.idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ActivityController<HomeActivity> controller = AppHost.controller(home);
		mHost.waitFor("home rebuilt logged out", () -> controller.get() != home);
		assertFalse(AppHost.app().isLogin());
		assertTrue(AppHost.app().getAccountController().getAccounts().isEmpty());
		// A null here, the default passed to getString, shows that the active-user key was removed
		// rather than blanked.
		assertNull(AppHost.app().getSharedPreferences(AccountController.PREFERENCE_NAME, 0)
				.getString(AppHost.app().getString(R.string.sp_key_active_user), null));
		assertEquals(home.getString(R.string.drawer_login_text), headerText(controller.get()));
	}

	@Test
	public void unauthorizedAnswerSignsOutWithAuthFailedMessage() throws Exception {
		AppHost.logIn("alice", "alice-pass");
		// the server no longer knows the stored token
		AccountInfo account = AppHost.app().getActiveAccount();
		// The token is changed and pushed into DataController, so the next authenticated request
		// is refused by the server.
		account.getSession().accessToken = "revoked";
		AppHost.app().getDataController().setSession(account.getSession());

		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) feedback.findViewById(android.R.id.edit)).setText("Lovely app");
		// Sending feedback is just an authenticated request that sets off the unauthorized path.
		shadowOf(feedback).clickMenuItem(R.id.menu_send);
		String failed = feedback.getString(R.string.error_auth_failed);
		mHost.waitFor("the auth-failed message", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(AppHost.app().isLogin());
		assertTrue(AppHost.app().getAccountController().getAccounts().isEmpty());
	}

	@Test
	public void leavingHomeRefreshesUserAtMostDaily() throws Exception {
		AppHost.logIn("alice", "alice-pass");
		HomeActivity home = StartApp.launchHome(mHost);
		ActivityController<HomeActivity> controller = AppHost.controller(home);
		mHost.server.renameUser("alice", "Alice Liddell");
		// A recreate takes the old home through leaving, which triggers the first refresh and
		// picks up the rename.
		controller.recreate();
		mHost.waitFor("the new name in the drawer", () -> headerText(controller.get()).equals("Alice Liddell"));
		assertEquals("Alice Liddell", AppHost.app().getActiveName());

		mHost.server.renameUser("alice", "Alice L.");
		controller.recreate();
		// runServices and idle are used instead of waitFor because the assertion is that nothing
		// changes; waiting for a change would time out.
		mHost.runServices();
		AppHost.idle();
		assertEquals("Alice Liddell", headerText(controller.get()));
	}

	// ---- helpers ----

	private static void submit(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.edit_username)).setText(name);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// This runs only work already posted; answers from the server still need mHost.waitFor.
		AppHost.idle();
	}

	private static String headerText(HomeActivity home) {
		View header = home.findViewById(R.id.item_box);
		// A missing header gives "", so waitFor conditions do not throw while home is being
		// rebuilt.
		return header == null ? "" : String.join("", AppHost.texts(header));
	}

	/** Loads the register page as the WebView would and returns its activation link. */
	private static String activationLink(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		// Captures the first href that uses the app's activation scheme; if none matches, the
		// assertion fails with the whole page as its message.
		Matcher m = Pattern.compile("href=\"(doubandaily://activated[^\"]+)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}
}
