/*
 * Builds explicit intents for the app's activities, each carrying the extras that screen reads,
 * and ACTION_VIEW intents for outside apps. Starts that may come from a non-activity Context go
 * through the private startActivity helper, which adds FLAG_ACTIVITY_NEW_TASK. The show methods
 * that take an Activity start the screen directly. Login and register can return a result, through
 * a caller's request code or REQUEST_CODE_REGISTER. About and license texts appear in a plain
 * dialog with a single OK button.
 */
package com.talderex.daily.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.PushMessage;
import com.talderex.daily.app.CommentsActivity;
import com.talderex.daily.app.ComposeActivity;
import com.talderex.daily.app.DebugActivity;
import com.talderex.daily.app.FeedBackActivity;
import com.talderex.daily.app.HomeActivity;
import com.talderex.daily.app.ImageNavActivity;
import com.talderex.daily.app.LoginActivity;
import com.talderex.daily.app.PageNavActivity;
import com.talderex.daily.app.RegisterActivity;
import com.talderex.daily.app.WebViewActivity;
import com.mcxiaoke.next.utils.LogUtils;

import java.io.File;

/**
 * Opens the app's screens, each with the extras it reads, and outside viewers.
 */
public final class UIUtils {
    public static final String TAG = UIUtils.class.getSimpleName();

    /**
     * The receiving activities look up extras by these exact strings, so changing a key here needs
     * the same change where it is read.
     */
    private static final String EXTRA_DATA = "com.talderex.daily.hd.extra.DATA";
    private static final String EXTRA_FROM = "com.talderex.daily.hd.extra.FROM";
    private static final String EXTRA_BOOLEAN = "com.talderex.daily.hd.extra.BOOLEAN";
    private static final String EXTRA_INDEX = "com.talderex.daily.hd.extra.INDEX";
    private static final String EXTRA_KEY = "com.talderex.daily.hd.extra.KEY";
    private static final String EXTRA_SUBJECT = "com.talderex.daily.hd.extra.SUBJECT";
    private static final String EXTRA_URL = "com.talderex.daily.hd.extra.URL";

    /**
     * LoginActivity handles the register result under this request code.
     */
    public static final int REQUEST_CODE_REGISTER = 121;

    private UIUtils() {
    }

    /**
     * Opens the url in an outside app.
     *
     * @return false if no app can open it
     */
    public static boolean openUrl(Context context, String url) {
        // A null or empty url returns false before any intent is built, so Uri.parse never sees
        // it.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Only ActivityNotFoundException is caught; any other exception from the start reaches the
        // caller.
        try {
            startActivity(context, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtils.w(TAG, "openUrl() no activity for " + url);
            return false;
        }
    }

    public static void open(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Behaves like openUrl, but the caller gets no result; a missing viewer is only logged.
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.w(TAG, "open() no activity for " + uri);
        }
    }

    /**
     * Opens a downloaded APK with the package installer.
     */
    public static void openFile(Context context, File file) {
        // The package-archive MIME type lets the system match the installer to the file URI.
        open(context, Uri.fromFile(file), "application/vnd.android.package-archive");
    }

    private static void startActivity(Context context, Intent intent) {
        // A non-activity context such as the Application has no task of its own, and Android
        // refuses to start an activity from it without FLAG_ACTIVITY_NEW_TASK. An Activity context
        // starts the screen in its current task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void navigateUpTo(Activity activity, Intent upIntent) {
        NavUtils.navigateUpTo(activity, upIntent);
    }

    public static void showHome(Activity activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class));
    }

    /**
     * @param from the list the post is opened from, for the stats
     */
    public static void showPageNav(Activity activity, Post post, String from) {
        Intent intent = new Intent(activity, PageNavActivity.class);
        intent.putExtra(EXTRA_DATA, post);
        intent.putExtra(EXTRA_FROM, from);
        activity.startActivity(intent);
    }

    public static void showPageNav(Activity activity, PushMessage pm) {
        Intent intent = new Intent(activity, PageNavActivity.class);
        intent.putExtra(EXTRA_DATA, pm);
        // Opens from push carry the fixed "push" source, which keeps them apart from list opens in
        // the page's stats.
        intent.putExtra(EXTRA_FROM, "push");
        activity.startActivity(intent);
    }

    public static void showComments(Activity activity, Post post) {
        Intent intent = new Intent(activity, CommentsActivity.class);
        intent.putExtra(EXTRA_DATA, post);
        activity.startActivity(intent);
    }

    /**
     * @param cacheKey the CacheController key of the image list
     * @param index    the image shown first
     */
    public static void showImageNav(Activity activity, String cacheKey, int index) {
        Intent intent = new Intent(activity, ImageNavActivity.class);
        intent.putExtra(EXTRA_KEY, cacheKey);
        intent.putExtra(EXTRA_INDEX, index);
        activity.startActivity(intent);
    }

    public static void showWebView(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_SUBJECT, title);
        activity.startActivity(intent);
    }

    public static void showCompose(Activity activity, String subject, String text, String url) {
        Intent intent = new Intent(activity, ComposeActivity.class);
        // Compose reads literal "rec_" keys rather than the EXTRA_ constants, and its body text
        // travels in the standard Intent.EXTRA_TEXT.
        intent.putExtra("rec_title", subject);
        intent.putExtra("rec_url", url);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(intent);
    }

    public static void showLogin(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * Opens the login screen, which returns a result to the fragment.
     */
    public static void showLoginForResult(Fragment fragment, int requestCode) {
        // The intent is built from the fragment's activity but started through the fragment, so
        // the result reaches the fragment's onActivityResult with the caller's requestCode.
        // EXTRA_BOOLEAN is set to true only on this path; showLogin never sets it.
        Intent intent = new Intent(fragment.getActivity(), LoginActivity.class);
        intent.putExtra(EXTRA_BOOLEAN, true);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void showRegisterForResult(Activity activity) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        // The request code is fixed, so the calling activity matches REQUEST_CODE_REGISTER in its
        // onActivityResult.
        activity.startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }

    public static void showFeedBack(Activity activity) {
        activity.startActivity(new Intent(activity, FeedBackActivity.class));
    }

    public static void showDebug(Context context) {
        // Takes any Context, so the debug screen can open from outside an activity; in that case
        // the helper adds the new-task flag.
        startActivity(context, new Intent(context, DebugActivity.class));
    }

    public static void showAbout(Activity activity) {
        // The title is the app name, and the message repeats it with the version name, for example
        // "AppName 1.2".
        String message = activity.getString(R.string.app_name) + " " + MainApp.getVersionName();
        showTextDialog(activity, activity.getString(R.string.app_name), message);
    }

    public static void showLicense(Activity activity) {
        String message = "Android Support Library, EventBus, Gson, Butter Knife, "
                + "Universal Image Loader, PhotoView, SuperToasts, StickyListHeaders, "
                + "Android-PullToRefresh, Next: Apache License 2.0.\n\n"
                + "Jodd: BSD 2-Clause License.";
        showTextDialog(activity, "Licenses", message);
    }

    /**
     * The OK button has a null listener, so a tap only dismisses the dialog. The dialog shows at
     * once, so the activity must still be alive.
     */
    private static void showTextDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

}
