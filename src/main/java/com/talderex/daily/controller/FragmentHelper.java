/*
 * Swaps fragments inside one container by tag, keeping each fragment it has shown in a tag map so
 * a later switch can hide, show or reattach it instead of creating it again. switchFragment hides
 * the fragment under the last tag and brings in the requested one. detachLastFragment and reset
 * drop the current tag, so the next switch hides nothing. switchFragment and detachLastFragment
 * execute their transactions at once, so the manager matches the map when they return.
 */
package com.talderex.daily.controller;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class FragmentHelper {
    public static final String TAG = FragmentHelper.class.getSimpleName();
    public static final boolean DEBUG = false;

    /**
     * Holds the fragment last switched to under each tag; entries stay through hide and detach and
     * are dropped by clearFragments or reset.
     */
    private final Map<String, Fragment> mFragments = new HashMap<String, Fragment>();
    private final Map<String, Fragment.SavedState> mSavedStates = new HashMap<String, Fragment.SavedState>();
    private FragmentManager mFragmentManager;
    private String mLastFragmentTag;
    private Activity mContext;

    public FragmentHelper(final Activity activity) {
        mContext = activity;
        mFragmentManager = activity.getFragmentManager();
    }

    public void addFragment(String tag) {
        // Any fragment under this tag is removed from the manager, and the found reference, null
        // when there was none, is then stored in the map.
        Fragment fragment = findFragmentByTag(tag);
        if (fragment != null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            if (!fragment.isDetached()) {
                ft.detach(fragment);
            }
            ft.remove(fragment);
            ft.commit();
        }
        mFragments.put(tag, fragment);
    }

    public Fragment switchFragment(int containerId, Class<?> clazz, Bundle args) {
        // The simple class name is the tag, so two classes with the same simple name share one
        // slot.
        final String tag = clazz.getSimpleName();
        final String className = clazz.getName();
        return switchFragment(containerId, tag, className, args);
    }

    public Fragment switchFragment(int containerId, String tag, String className, Bundle args) {
        // Switching to the tag already shown does nothing and returns null.
        if (mLastFragmentTag != null && mLastFragmentTag.equals(tag)) {
            return null;
        }

        final FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // hide last fragment
        Fragment lastFragment = mFragments.get(mLastFragmentTag);
        if (lastFragment != null) {
            ft.hide(lastFragment);
        }

        // start and/or show new fragment
        Fragment fragment = mFragments.get(tag);
        if (fragment == null) {
            // Falls back to a fragment the manager still holds under this tag but the map lacks,
            // such as after the map was cleared.
            fragment = mFragmentManager.findFragmentByTag(tag);
        }

        if (fragment != null) { // fragment is already there
            // show or attach it if it's hidden or detached
            if (fragment.isHidden()) {
                ft.show(fragment);
            } else if (fragment.isDetached()) {
                ft.attach(fragment);
            } else if (!fragment.isAdded()) {
                ft.add(containerId, fragment, tag);
            }
        } else {
            // instantiate new fragment
            fragment = Fragment.instantiate(mContext, className, args);
            ft.add(containerId, fragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }

        mFragments.put(tag, fragment);
        mLastFragmentTag = tag;

        // Allowing state loss lets the switch run after the activity saved its state; executing
        // pending transactions right after makes the fragment added or shown before it is
        // returned.
        ft.commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();

        return fragment;
    }

    public void detachLastFragment() {
        final FragmentTransaction ft = mFragmentManager.beginTransaction();
        final Fragment lastFragment = mFragments.get(mLastFragmentTag);
        if (lastFragment != null) {
            ft.detach(lastFragment);
        }
        // With no current tag, the next switch hides nothing, and a switch to this tag attaches
        // the detached instance again from the map.
        mLastFragmentTag = null;
        ft.commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();
    }

    public Map<String, Fragment> getFragments() {
        return mFragments;
    }

    public Fragment getFragment(String tag) {
        return mFragments.get(tag);
    }

    public void clearFragments() {
        mFragments.clear();
    }

    public void reset() {
        clearFragments();
        mSavedStates.clear();
        mLastFragmentTag = null;
    }

    public Fragment findFragmentByTag(String tag) {
        return mFragmentManager.findFragmentByTag(tag);
    }
}
