/*
 * Hosts a PastStreamFragment in a themed screen with an up button: onCreate sets the layout, hides
 * the progress indicator and swaps the fragment into the container. The list's header and footer
 * clicks are ignored.
 */
package com.talderex.daily.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.talderex.daily.R;
import com.talderex.daily.fragment.BaseThemedFragment;
import com.talderex.daily.fragment.PastStreamFragment;
import com.talderex.daily.model.ListViewCallbacks;

public class PastStreamActivity extends BaseThemedActivity implements ListViewCallbacks {

    private static final String TAG = PastStreamActivity.class.getSimpleName();

    private BaseThemedFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_past_stream);
        hideProgressIndicator();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mFragment = new PastStreamFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, mFragment);
        // commitAllowingStateLoss lets the swap go through even after state was saved, where plain
        // commit would throw.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHeaderClick(View header) {
    }

    @Override
    public void onFooterClick(View footer) {
    }
    @Override
    protected String getPageName() {
        return TAG;
    }
}
