/*
 * Stand-in for com.mcxiaoke.next.ui.widget.AdvancedShareActionProvider (the "next" ui module, not
 * served), written from ShareHelper and PageNavActivity: an ActionProvider whose submenu lists the
 * app's own ShareTargets first, then the activities that handle the share intent (the custom
 * packages first, the removed packages left out). Past the default length, a last "More…" entry
 * opens the system chooser. Picking an activity tells the click listener and, unless the listener
 * consumed the click, starts that activity with the share intent and its extras.
 */
package com.mcxiaoke.next.ui.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.ActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdvancedShareActionProvider extends ActionProvider
        implements MenuItem.OnMenuItemClickListener {
    public static final String TAG = AdvancedShareActionProvider.class.getSimpleName();
    public static final int DEFAULT_LENGTH = 4;
    private static final String MORE_TITLE = "More\u2026";

    private final Context mContext;
    private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener;
    private final List<ShareTarget> mShareTargets = new ArrayList<ShareTarget>();
    private final Set<String> mRemovedPackages = new HashSet<String>();
    private final List<String> mCustomPackages = new ArrayList<String>();
    private final List<ResolveInfo> mActivities = new ArrayList<ResolveInfo>();
    private int mDefaultLength = DEFAULT_LENGTH;
    private Intent mShareIntent;
    private Bundle mExtras;

    public AdvancedShareActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void removePackage(String packageName) {
        mRemovedPackages.add(packageName);
    }

    public void addShareTarget(ShareTarget target) {
        mShareTargets.add(target);
    }

    public void addCustomPackage(String packageName) {
        mCustomPackages.add(packageName);
    }

    public void setDefaultLength(int length) {
        mDefaultLength = length;
    }

    public void setShareIntent(Intent intent) {
        mShareIntent = intent;
    }

    public void setIntentExtras(Bundle extras) {
        mExtras = extras;
    }

    @Override
    public View onCreateActionView() {
        // No action view: the menu item shows its own icon and opens the submenu.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        loadActivities();
        PackageManager pm = mContext.getPackageManager();
        int count = 0;
        for (ShareTarget target : mShareTargets) {
            if (count == mDefaultLength) {
                break;
            }
            MenuItem item = subMenu.add(Menu.NONE, Menu.NONE, count++, target.title);
            item.setIcon(target.icon);
            item.setOnMenuItemClickListener(target.listener);
        }
        for (int i = 0; i < mActivities.size() && count < mDefaultLength; i++) {
            ResolveInfo info = mActivities.get(i);
            MenuItem item = subMenu.add(Menu.NONE, i, count++, info.loadLabel(pm));
            item.setIcon(info.loadIcon(pm));
            item.setOnMenuItemClickListener(this);
        }
        if (mShareTargets.size() + mActivities.size() > count) {
            MenuItem more = subMenu.add(Menu.NONE, Menu.NONE, count, MORE_TITLE);
            more.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    mContext.startActivity(Intent.createChooser(buildIntent(null), null));
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (mOnMenuItemClickListener != null && mOnMenuItemClickListener.onMenuItemClick(item)) {
            return true;
        }
        ResolveInfo info = mActivities.get(item.getItemId());
        mContext.startActivity(buildIntent(new ComponentName(info.activityInfo.packageName,
                info.activityInfo.name)));
        return true;
    }

    /**
     * The activities that handle the share intent, minus the removed packages, custom packages
     * first.
     */
    private void loadActivities() {
        mActivities.clear();
        if (mShareIntent == null) {
            return;
        }
        List<ResolveInfo> others = new ArrayList<ResolveInfo>();
        for (ResolveInfo info : mContext.getPackageManager().queryIntentActivities(mShareIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            if (mRemovedPackages.contains(packageName)) {
                continue;
            }
            if (mCustomPackages.contains(packageName)) {
                mActivities.add(info);
            } else {
                others.add(info);
            }
        }
        mActivities.addAll(others);
    }

    private Intent buildIntent(ComponentName component) {
        Intent intent = new Intent(mShareIntent);
        if (mExtras != null) {
            intent.putExtras(mExtras);
        }
        intent.setComponent(component);
        return intent;
    }
}
