/*
 * Static helpers for an Android app: backup file locations on external storage, asset copying,
 * toasts and notifications, a user-agent string, battery readings, component enabling, clipboard
 * copy, HTTP response cache setup, activity restart, and reading the app's signing certificate.
 * The methods share no mutable state. Each call works only from its Context or Activity argument
 * and the constants at the top of the class. Both read-mark backup methods go through
 * getBackupDir, so calling either one creates the backup directory if it is absent.
 */
package com.talderex.daily.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.os.BatteryManager;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.talderex.api.JsonUtils;
import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.controller.DataHolder;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.Style;
import com.google.gson.Gson;
import com.mcxiaoke.next.utils.CryptoUtils;
import com.mcxiaoke.next.utils.IOUtils;
import com.mcxiaoke.next.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class MiscUtils {

    /**
     * Subdirectory of the app's cache directory that enableHttpResponseCache hands to the response
     * cache.
     */
    private static final String HTTP_CACHE_DIR = "http_cache";
    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes (10 MiB), passed as the cache's maximum size.
     */
    private static final long HTTP_CACHE_SIZE = 1024 * 1024 * 10;

    public static final boolean DEBUG = false;

    public static final String TAG = MiscUtils.class.getSimpleName();

    public static final String DIR_ANDROID = "Android";
    /**
     * The leading dot makes this a hidden directory under the usual Unix naming convention.
     */
    public static final String DIR_BACKUP = ".backup";
    /**
     * Never used as a file name as it stands: both backup methods hash it with SHA-1 and use the
     * hex digest as the name.
     */
    public static final String FILE_READ_HISTORY = "read_history.dat";

    // ---------------------------------------------------------------

    private static File getAndroidDir() {
        // Only builds the path to <external storage>/Android; nothing is created or checked here.
        return new File(Environment.getExternalStorageDirectory(), DIR_ANDROID);
    }

    private static File getBackupDir() {
        File dir = new File(getAndroidDir(), DIR_BACKUP);
        // Creates the directory and any missing parents on first use; later calls find it and skip
        // creation.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getReadMarkBackupFile() {
        File backup_dir = getBackupDir();
        // The same digest is used by getReadMarkTempBackupFile, so the real and temporary files
        // sit side by side in one directory.
        return new File(backup_dir, CryptoUtils.HASH.sha1(FILE_READ_HISTORY));
    }

    public static File getReadMarkTempBackupFile() {
        File backup_dir = getBackupDir();
        // Same hashed name with ".tmp" appended, giving a sibling of the file returned by
        // getReadMarkBackupFile.
        return new File(backup_dir, CryptoUtils.HASH.sha1(FILE_READ_HISTORY)
                + ".tmp");
    }

    /**
     * Opens file_name as a path inside the app's assets and writes it through a buffer into
     * dest_file, replacing any existing contents; an IOException from open or copy reaches the
     * caller.
     */
    public static void copyAssets(Context context, String file_name,
                                  File dest_file) throws IOException {
        AssetManager am = context.getAssets();
        InputStream is = null;
        OutputStream os = null;
        try {
            is = am.open(file_name);
            os = new BufferedOutputStream(new FileOutputStream(dest_file));
            IOUtils.copy(is, os);
        } finally {
            // Closing happens in finally, so a failed open or copy still releases whichever stream
            // was created.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    public static Gson getGson() {
        return JsonUtils.getGson();
    }

    /**
     * Shows an extra-long button toast with a refresh icon and the localized retry label; tapping
     * the button calls the listener through a wrapper tagged "showRefreshRetry".
     */
    public static void showRefreshRetry(Activity activity, CharSequence text,
                                        SuperToast.OnClickListener listener) {
        SuperActivityToast superActivityToast = new SuperActivityToast(
                activity, SuperToast.Type.BUTTON);
        superActivityToast.setDuration(SuperToast.Duration.EXTRA_LONG);
        superActivityToast.setText(text);
        superActivityToast.setButtonIcon(SuperToast.Icon.Dark.REFRESH,
                activity.getString(R.string.retry));
        superActivityToast.setOnClickWrapper(new OnClickWrapper(
                "showRefreshRetry", listener));
        superActivityToast.show();
    }

    /**
     * Short green fade toast for neutral messages; showSuperToastAlert is its long red
     * counterpart.
     */
    public static void showSuperToastInfo(Context context, CharSequence msg) {
        SuperToast.create(context, msg, SuperToast.Duration.SHORT,
                Style.getStyle(Style.GREEN, SuperToast.Animations.FADE)).show();
    }

    public static void showSuperToastAlert(Context context, CharSequence msg) {
        SuperToast.create(context, msg, SuperToast.Duration.LONG,
                Style.getStyle(Style.RED, SuperToast.Animations.FADE)).show();
    }

    /**
     * Posts a notification that cancels itself when tapped and alerts only once; desc is shown as
     * content info only when it is non-null.
     */
    public static void showNotification(Context ctx, String ticker,
                                        String title, String text, String desc) {
        // 创建通知
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_statusbar_finish);
        b.setOngoing(false);
        b.setAutoCancel(true);
        b.setOnlyAlertOnce(true);
        b.setTicker(ticker);
        b.setContentTitle(title);
        b.setContentText(text);
        if (desc != null) {
            b.setContentInfo(desc);
        }

        // The content intent wraps an empty Intent and uses DataHolder.getAutoId() as the request
        // code; with FLAG_UPDATE_CURRENT, a PendingIntent matching an earlier one has its extras
        // replaced.
        b.setContentIntent(PendingIntent.getActivity(ctx,
                DataHolder.getAutoId(), new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT));
        // Every call posts with the fixed id Integer.MAX_VALUE >> 1 = 1073741823, so a new
        // notification replaces the previous one instead of stacking.
        NotificationManager nm = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 发出通知
        nm.notify(Integer.MAX_VALUE >> 1, b.build());
    }

    /**
     * Joins a fixed client token, MainApp's version name and the package name in parentheses; for
     * example, with version 1.2 and package p.q the result is "<token> 1.2 (p.q)".
     */
    public static String buildAppUA(Context context) {
        return String.format("%1$s %2$s (%3$s)", "DoubanDaily/Android",
                MainApp.getVersionName(), context.getPackageName());
    }

    public static void addToMediaStore(Context context, File file) {
        String[] paths = new String[]{file.getPath()};
        // With null MIME types and no callback, the scan runs asynchronously and the caller is not
        // told when the file has been indexed.
        MediaScannerConnection.scanFile(context, paths, null, null);
    }

    public static Intent getBatteryStatus(Context context) {
        Context app = context.getApplicationContext();
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last sticky Intent without leaving a receiver registered; the application context keeps
        // this independent of any activity.
        return app.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Reads the extras of a battery Intent such as the one getBatteryStatus returns; every missing
     * extra defaults to -1.
     */
    public static String getBatteryInfo(Context context, Intent batteryIntent) {
        // Are we charging / charged?
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a plugged-in device at 100% reports
        // isCharging=true.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        // How are we charging?
        int chargePlug = batteryIntent.getIntExtra(
                BatteryManager.EXTRA_PLUGGED, -1);
        // Any other plug value, such as unplugged or wireless, leaves both usbCharge and acCharge
        // false.
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The float cast forces floating-point division: level 45 with scale 100 gives 0.45, where
        // integer division would give 0.
        float batteryPct = level / (float) scale;
        String msg = (new StringBuilder())
                .append("Battery Info: ")
                .append("isCharging=").append(isCharging)
                .append(" usbCharge=").append(usbCharge)
                .append(" acCharge=").append(acCharge)
                .append(" batteryPct=").append(batteryPct).toString();
        return msg;
    }

    public static void enableComponent(Context context, Class<?> className) {
        setComponent(context, className, true);
    }

    public static void disableComponent(Context context, Class<?> className) {
        setComponent(context, className, false);
    }

    /**
     * Switches one of the app's own components on or off by class; DONT_KILL_APP keeps the app
     * process running while its component state changes.
     */
    public static void setComponent(Context context, Class<?> className,
                                    boolean enable) {
        ComponentName name = new ComponentName(context, className);
        PackageManager packageManager = context.getPackageManager();
        int newState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        packageManager
                .setComponentEnabledSetting(name, newState, PackageManager.DONT_KILL_APP);
    }

    /**
     * Copies the text and shows the default "copied" toast.
     */
    public static void copyText(Context context, String text) {
        copyToClipboard(context, text, true, null);
    }

    /**
     * label is the text that gets copied; the package name serves as the ClipData label. A null
     * context or text does nothing, and any exception is caught without feedback.
     */
    public static void copyToClipboard(Context context, CharSequence label,
                                       boolean toast, CharSequence toastText) {
        if (null != context && null != label) {
            try {
                final ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clip = ClipData.newPlainText(
                        context.getPackageName(), label);
                clipboard.setPrimaryClip(clip);

                // A caller-supplied toastText wins; otherwise the msg_text_copied string resource
                // is shown.
                if (toast) {
                    if (toastText != null) {
                        Toast.makeText(context, toastText, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(context, R.string.msg_text_copied,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reaches HttpResponseCache by reflection, so the call also runs on platforms where the class
     * is absent; in that case it only logs and continues without a cache.
     */
    public static void enableHttpResponseCache(Context context) {
        try {
            long httpCacheSize = HTTP_CACHE_SIZE;
            File httpCacheDir = new File(context.getCacheDir(), HTTP_CACHE_DIR);

            // install is static, so invoke receives null as its target.
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
            LogUtils.e("HTTP response cache is unavailable.");
        }
    }

    /**
     * Relaunches the activity with its own launch intent. Calling overridePendingTransition(0, 0)
     * around both finish and startActivity, together with FLAG_ACTIVITY_NO_ANIMATION, suppresses
     * the exit and enter animations so the restart looks in place.
     */
    public static void restart(Activity activity) {
        Intent intent = activity.getIntent();
        activity.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();

        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }


    /**
     * Returns the first signing signature of this package, or null when the lookup throws or the
     * signature array is null or empty.
     */
    public static Signature getSignature(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (Exception ex) {
        }

        Signature signature = null;
        if (packageInfo != null && packageInfo.signatures != null
                && packageInfo.signatures.length > 0) {
            signature = packageInfo.signatures[0];
        }
        return signature;
    }

    /**
     * Retrieve application signature.
     */
    public static String getSignatureText(Context context) {
        Signature sig = getSignature(context);
        // toCharsString gives the signature's hex text; an empty string means no signature was
        // found.
        return sig == null ? "" : sig.toCharsString();
    }

    /**
     * Decodes the signature bytes as an X.509 certificate and returns lines of the form
     * "MD5:<hex>", "SHA1:<hex>" and "SubjectDN:<name>". A failure before the first append gives an
     * empty string after logging.
     */
    public static String parseSignature(Signature sig) {
        if (sig == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");
            InputStream is = new ByteArrayInputStream(sig.toByteArray());
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(is);
            // The hashes cover the encoded public key only, so they differ from fingerprints taken
            // over the whole certificate.
            byte[] publicKey = cert.getPublicKey().getEncoded();
            String md5 = CryptoUtils.HASH.md5(publicKey);
            String sha1 = CryptoUtils.HASH.sha1(publicKey);

            sb.append("MD5").append(':').append(md5).append('\n');
            sb.append("SHA1").append(':').append(sha1).append('\n');
            sb.append("SubjectDN").append(':').append(cert.getSubjectDN().getName()).append('\n');
        } catch (Exception e) {
            LogUtils.e(TAG, "parseSignature() ex=" + e);
        }
        return sb.toString();
    }

}
