/*
 * Hands its launch intent to ArteryManager.start and closes itself at once, so the layout is
 * visible only briefly.
 */
package com.talderex.artery.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talderex.artery.R;
import com.talderex.artery.service.ArteryManager;
import com.talderex.artery.utils.LogUtils;

public class InitFusionActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artery_main);
        // This intent only feeds the debug log; the start call gets the original launch intent.
        Intent intent = new Intent();
        intent.putExtra("extra_package_name", getIntent().getStringExtra("extra_package_name"));
        LogUtils.d("artery7", intent);
        ArteryManager.start(this, getIntent());
        finish();
    }

}
