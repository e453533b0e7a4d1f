/*
 * Hosts the settings screen: onCreate sets the layout, gives the action bar an up arrow and title,
 * and places a SettingsFragment in R.id.container. When the preference controller reports
 * developer mode, the options menu gains extra items that open a debug UI, clear or purge the data
 * and image caches, or switch developer mode off. onResume rebuilds the menu so these items follow
 * the current preference value.
 */
package com.talderex.daily.app;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.talderex.daily.R;
import com.talderex.daily.fragment.SettingsFragment;
import com.talderex.daily.service.DataCacheService;
import com.talderex.daily.service.ImageCacheService;
import com.talderex.daily.util.UIUtils;

public class SettingsActivity extends BaseThemedActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Menu item IDs for the developer-only entries; onOptionsItemSelected matches on them, so they
     * must stay distinct from each other and from IDs the superclass handles.
     */
    private static final int ID_OPEN_DEBUG_UI = 8000;
    private static final int ID_CLEAR_ALL_CACHE = 8001;
    private static final int ID_CLEAR_DATA_CACHE = 8002;
    private static final int ID_CLEAR_IMAGE_CACHE = 8003;
    private static final int ID_PURGE_DATA_CACHE = 8004;
    private static final int ID_PURGE_IMAGE_CACHE = 8005;
    private static final int ID_CLOSE_DEVELOPER_MODE = 8100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);
        hideProgressIndicator();
        setActionBar();

        SettingsFragment f = new SettingsFragment();
        // replace swaps out whatever is in the container, so each onCreate, including recreation
        // after a configuration change, installs a fresh fragment; commitAllowingStateLoss avoids
        // the exception commit throws once state has been saved.
        getFragmentManager().beginTransaction().replace(R.id.container, f)
                .commitAllowingStateLoss();

    }

    private void setActionBar() {
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.page_title_settings);
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces onCreateOptionsMenu to run again, so developer mode switched on or off while away
        // shows or hides the extra items.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getApp().getPreferenceController().isDeveloperMode()) {
            menu.add(Menu.NONE, ID_OPEN_DEBUG_UI, Menu.NONE, "Open Debug UI");
            menu.add(Menu.NONE, ID_CLEAR_ALL_CACHE, Menu.NONE, "Clear All Cache");
            menu.add(Menu.NONE, ID_CLEAR_DATA_CACHE, Menu.NONE, "Clear Data Cache");
            menu.add(Menu.NONE, ID_CLEAR_IMAGE_CACHE, Menu.NONE, "Clear Image Cache");
            menu.add(Menu.NONE, ID_PURGE_DATA_CACHE, Menu.NONE, "Purge Data Cache");
            menu.add(Menu.NONE, ID_PURGE_IMAGE_CACHE, Menu.NONE, "Purge Image Cache");
            menu.add(Menu.NONE, ID_CLOSE_DEVELOPER_MODE, Menu.NONE, "Close Developer Mode");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ID_OPEN_DEBUG_UI:
                UIUtils.showDebug(this);
                break;
            // Clears both caches, data first and then image, with the same calls the two
            // single-cache cases make.
            case ID_CLEAR_ALL_CACHE:
                DataCacheService.clearAll(this);
                ImageCacheService.clearAll(this);
                break;
            case ID_CLEAR_DATA_CACHE:
                DataCacheService.clearAll(this);
                break;
            case ID_CLEAR_IMAGE_CACHE:
                ImageCacheService.clearAll(this);
                break;
            case ID_PURGE_DATA_CACHE:
                DataCacheService.purge(this, false);
                break;
            case ID_PURGE_IMAGE_CACHE:
                ImageCacheService.purge(this);
                break;
            case ID_CLOSE_DEVELOPER_MODE:
                getApp().getPreferenceController().setDeveloperMode(false);
                break;
            // Unknown IDs go to the superclass and its result is returned; each matched ID falls
            // through to return true.
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
