/*
 * Shows a developer screen: onCreate fills one TextView with the text that buildInfo puts together
 * from MainApp, the Build constants, MiscUtils and DataHolder. Each fact is one line of label and
 * value, in a fixed order that ends with the signing certificate text.
 */
package com.talderex.daily.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.controller.DataHolder;
import com.talderex.daily.util.MiscUtils;

/**
 * Developer screen (developer mode only): the app, device, battery and signing facts and the image
 * cache size, as plain text.
 */
public class DebugActivity extends BaseThemedActivity {

    private static final String TAG = DebugActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_debug);
        hideProgressIndicator();
        setActionBarTitle(R.string.page_title_debug);
        TextView textView = (TextView) findViewById(R.id.text);
        textView.setText(buildInfo());
    }

    private String buildInfo() {
        MainApp app = getApp();
        StringBuilder sb = new StringBuilder();
        sb.append("Package: ").append(getPackageName()).append('\n');
        // Gives the version name with the version code in brackets, as in "1.2.0 (120)".
        sb.append("Version: ").append(MainApp.getVersionName())
                .append(" (").append(MainApp.getVersionCode()).append(")\n");
        // Puts both channel names on one line, separated by a slash.
        sb.append("Channel: ").append(MainApp.getDoubanChannel())
                .append(" / ").append(MainApp.getUmengChannel()).append('\n');
        sb.append("UDID: ").append(app.getUDID()).append('\n');
        sb.append("UA: ").append(MiscUtils.buildAppUA(this)).append('\n');
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        // Gives the screen size in pixels as width x height, then the density reported by MainApp.
        sb.append("Screen: ").append(app.getScreenWidth()).append('x').append(app.getScreenHeight())
                .append(" density ").append(app.getDensity()).append('\n');
        Intent battery = MiscUtils.getBatteryStatus(this);
        // No battery broadcast has been sent yet on some devices and emulators.
        if (battery != null) {
            sb.append(MiscUtils.getBatteryInfo(this, battery)).append('\n');
        }
        // Any negative size prints "unknown"; otherwise Formatter turns the byte count into a size
        // with units.
        long imageCacheSize = DataHolder.getInstance().getImageCacheSize();
        // -1 until ImageCacheService has measured the cache.
        sb.append("Image cache: ").append(imageCacheSize < 0 ? "unknown"
                : Formatter.formatFileSize(this, imageCacheSize)).append('\n');
        // The label ends with a newline because the parsed signature text follows on its own
        // lines.
        sb.append("Signature:\n").append(MiscUtils.parseSignature(MiscUtils.getSignature(this)));
        return sb.toString();
    }

    @Override
    protected String getPageName() {
        return TAG;
    }
}
