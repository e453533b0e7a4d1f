package com.talderex.artery.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talderex.artery.utils.LogUtils;
import com.talderex.push.PushService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Joins an app to the push channel: registers the package named by the intent's
 * "extra_package_name" (or the caller's own package) with the push service, and writes each step
 * to the log file that LogViewActivity shows (extra "log" = getLogFile(context).getPath()).
 */
public final class ArteryManager {
    public static final String TAG = "artery7";

    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";
    public static final String LOG_FILE_NAME = "artery.log";

    private ArteryManager() {
    }

    public static void start(Context context, Intent intent) {
        String packageName = intent == null ? null : intent.getStringExtra(EXTRA_PACKAGE_NAME);
        if (TextUtils.isEmpty(packageName)) {
            packageName = context.getPackageName();
        }
        PushService.register(context, packageName);
        log(context, "start: registered " + packageName);
    }

    public static File getLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE_NAME);
    }

    private static void log(Context context, String msg) {
        LogUtils.d(TAG, msg);
        FileWriter writer = null;
        try {
            writer = new FileWriter(getLogFile(context), true);
            writer.write(new Date() + " " + msg + "\n");
        } catch (IOException e) {
            LogUtils.e(e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
