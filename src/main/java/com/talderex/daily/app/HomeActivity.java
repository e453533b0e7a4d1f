/*
 * Runs the app's main screen: a drawer menu beside a content container whose fragment is swapped
 * as menu items are chosen. onCreate binds views, builds the title and statistics lookup tables,
 * creates the FragmentHelper, installs the drawer, schedules the first stream page and queues a
 * version check, all on one shared Handler. Menu selections route to show methods, which call
 * switchFragment either at once or after a 250 ms debounce, and switchFragment then sets the
 * action bar title and logs a page event. EventBus handlers react to offline results, push
 * deletion and version checks, and account changes rebuild the activity. Teardown clears pending
 * Handler work, cancels tasks and triggers cache purges and backups.
 */
package com.talderex.daily.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;
import com.talderex.daily.account.AccountInfo;
import com.talderex.daily.api.model.VersionInfo;
import com.talderex.daily.common.event.AppCommonEvent;
import com.talderex.daily.common.event.DataCacheClearEvent;
import com.talderex.daily.common.event.DataCachePurgeEvent;
import com.talderex.daily.common.event.DataCacheUpdateEvent;
import com.talderex.daily.common.event.ImageCacheClearEvent;
import com.talderex.daily.common.event.ImageCachePurgeEvent;
import com.talderex.daily.common.event.ImageCacheUpdateEvent;
import com.talderex.daily.common.event.OfflineResultEvent;
import com.talderex.daily.common.event.PushDeleteEvent;
import com.talderex.daily.common.event.VersionCheckEvent;
import com.talderex.daily.controller.FragmentHelper;
import com.talderex.daily.controller.OfflineController;
import com.talderex.daily.controller.OfflineHelper;
import com.talderex.daily.controller.StateMachine;
import com.talderex.daily.fragment.AccountListFragment;
import com.talderex.daily.fragment.CurrentStreamFragment;
import com.talderex.daily.fragment.DrawerFragment;
import com.talderex.daily.fragment.LikeStreamFragment;
import com.talderex.daily.fragment.PastStreamFragment;
import com.talderex.daily.fragment.SettingsFragment;
import com.talderex.daily.model.ListViewCallbacks;
import com.talderex.daily.model.MenuCallbacks;
import com.talderex.daily.model.MenuItemInfo;
import com.talderex.daily.service.CoreService;
import com.talderex.daily.service.DataCacheService;
import com.talderex.daily.service.ImageCacheService;
import com.talderex.daily.service.PushCheckService;
import com.talderex.daily.service.ReadMarkService;
import com.talderex.daily.service.UserUpdateService;
import com.talderex.daily.util.PushUtils;
import com.talderex.daily.util.StatUtils;
import com.mcxiaoke.next.ui.dialog.AlertDialogFragment;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * MenuCallbacks supplies onMenuItemSelected and ListViewCallbacks the header and footer click
 * hooks.
 */
public class HomeActivity extends BaseThemedActivity implements MenuCallbacks,
        ListViewCallbacks {
    public static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Package-private so HomeActivity$$ViewInjector can assign it during ButterKnife.inject in
     * onCreate; reset sets it back to null.
     */
    @InjectView(R.id.drawer)
    ViewGroup mDrawer;

    @InjectView(R.id.container)
    ViewGroup mContainer;

    private DrawerFragment mDrawerFragment;
    /**
     * Fragment returned by the latest FragmentHelper.switchFragment call into the container.
     */
    private Fragment mCurrentFragment;
    /**
     * Main-thread handler shared by the fragment-switch debounce and the delayed version check;
     * afterDestroy clears everything posted to it.
     */
    private Handler mHandler;
    /**
     * Holds the switch still waiting in mHandler so a newer selection can remove it before posting
     * its own.
     */
    private Runnable mSwitchRunnable;

    private FragmentHelper mFragmentHelper;

    /**
     * Drawer position and menu id of the last highlighted menu item, written to the saved state;
     * mPosition, still zero in onCreate, also seeds the new DrawerFragment.
     */
    private int mPosition;
    private int mMenuId;

    private static final String STATE_MENU_ID = "STATE_MENU_ID";
    private static final String STATE_POSITION = "STATE_POSITION";

    /**
     * Maps a page fragment class to its title string resource; a class missing here gets the app
     * name as its action bar title.
     */
    private Map<Class<?>, Integer> mTitleMap;
    /**
     * Maps page classes to statistics event names; only the three stream pages are present, so
     * other pages log nothing.
     */
    private Map<Class<?>, String> mStatEventMap;

    private CharSequence mTitle;

    /**
     * Runs a version check through CoreService with false as its flag; posted ten seconds after
     * onCreate and removed in onPause.
     */
    private final Runnable mCheckVersionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            CoreService.versionCheck(getApp(), false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home);
        hideProgressIndicator();
        ButterKnife.inject(this);
        // Order matters: views are injected first, and initResources must create mHandler and both
        // maps before onHandleIntent posts a page switch that reads them.
        initResources();
        setControllers();
        setActionBar();
        onHandleIntent(getIntent());
        // Passing null always takes the fresh-instance branch, so the drawer slot is replaced with
        // a new DrawerFragment at mPosition.
        setDrawerFragment(null);
        checkVersionUpdateDelay();
        StatUtils.onLaunchEnd(this);
        // Marks in the shared StateMachine that a home screen exists; onDestroy clears the flag.
        StateMachine.getInstance().setHomeExists(true);
        afterOnCreate();
    }

    private void initResources() {
        // Created on the UI thread in onCreate, so every runnable posted to it runs on the main
        // thread; handleMessage adds no behaviour of its own.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        mTitleMap = new HashMap<Class<?>, Integer>(10);
        mTitleMap.put(CurrentStreamFragment.class,
                R.string.page_title_current_stream);
        mTitleMap.put(PastStreamFragment.class,
                R.string.page_title_past_stream);
        mTitleMap.put(LikeStreamFragment.class,
                R.string.page_title_likes_stream);
        mTitleMap.put(AccountListFragment.class,
                R.string.page_title_account_list);
        mTitleMap.put(SettingsFragment.class,
                R.string.page_title_settings);
        mStatEventMap = new HashMap<Class<?>, String>(10);
        mStatEventMap.put(CurrentStreamFragment.class, "page_current");
        mStatEventMap.put(PastStreamFragment.class, "page_past");
        mStatEventMap.put(LikeStreamFragment.class, "page_like");
    }

    private void setControllers() {
        mFragmentHelper = new FragmentHelper(this);
    }

    private void setActionBar() {
        setActionBarTitle(R.string.app_name);
    }

    /**
     * With a saved state, reuses the DrawerFragment found under its class-name tag, creating one
     * if none is found and updating its position otherwise, then attaches it if detached or
     * replaces the drawer slot with it if not yet added; without a saved state it always creates a
     * new one. commitAllowingStateLoss lets the commit go through even after state has been saved.
     */
    private void setDrawerFragment(Bundle savedState) {

        final String tag = DrawerFragment.class.getName();
        final FragmentManager fm = getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        DrawerFragment fragment = null;
        if (savedState != null) {
            fragment = (DrawerFragment) fm.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = DrawerFragment.newInstance(mPosition);
            } else {
                fragment.setPosition(mPosition);
            }
            if (fragment.isDetached()) {
                ft.attach(fragment);
            } else if (!fragment.isAdded()) {
                ft.replace(R.id.drawer, fragment, tag);
            }
        } else {
            fragment = DrawerFragment.newInstance(mPosition);
            ft.replace(R.id.drawer, fragment, tag);
        }
        ft.commitAllowingStateLoss();
        mDrawerFragment = fragment;
    }

    /**
     * The intent is not read; each call opens the current stream page.
     */
    private void onHandleIntent(Intent data) {
        showCurrent();
    }

    @Override
    public void onMenuItemSelected(int position, MenuItemInfo menuItem) {
        switch (menuItem.id) {
            case R.id.menu_item_current:
                showCurrent();
                break;
            case R.id.menu_item_likes:
                showLikes();
                break;
            case R.id.menu_item_past:
                showPast();
                break;
            case R.id.menu_item_settings:
                showSettings();
                break;
            default:
                // ignore other item
        }
        if (menuItem.highlight) {
            mPosition = position;
            mMenuId = menuItem.id;
        }
    }

    /**
     * The three stream pages go through the debounced switch, while settings switches immediately.
     */
    private void showCurrent() {
        final String tag = CurrentStreamFragment.class.getName();
        Class<?> clazz = CurrentStreamFragment.class;
        Bundle args = new Bundle();
        switchFragmentDelay(clazz, args);
    }

    private void showPast() {
        final String tag = PastStreamFragment.class.getName();
        Class<?> clazz = PastStreamFragment.class;
        Bundle args = new Bundle();
        switchFragmentDelay(clazz, args);
    }

    private void showLikes() {
        final String tag = LikeStreamFragment.class.getName();
        Class<?> clazz = LikeStreamFragment.class;
        Bundle args = new Bundle();
        switchFragmentDelay(clazz, args);
    }

    /**
     * Switches at once, without the 250 ms delay, so it also skips the debounce of pending stream
     * switches already posted.
     */
    private void showSettings() {
        final String tag = SettingsFragment.class.getName();
        Class<?> clazz = SettingsFragment.class;
        Bundle args = new Bundle();
        switchFragment(clazz, args);
    }

    @Deprecated
    private void showAccounts() {
        final String tag = AccountListFragment.class.getName();
        Class<?> clazz = AccountListFragment.class;
        Bundle args = new Bundle();
        switchFragment(clazz, args);
    }

    /**
     * Debounces navigation: any switch still pending is removed before the new one is posted, so
     * picking Past and then Likes within 250 ms ends up showing only Likes.
     */
    private void switchFragmentDelay(final Class<?> clazz, final Bundle bundle) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                switchFragment(clazz, bundle);
            }
        };
        mHandler.removeCallbacks(mSwitchRunnable);
        mSwitchRunnable = runnable;
        mHandler.postDelayed(runnable, 250L);
    }

    /**
     * FragmentHelper swaps the container's fragment, then the title and the page event both follow
     * from the same class.
     */
    private void switchFragment(Class<?> clazz, Bundle bundle) {
        mCurrentFragment = mFragmentHelper.switchFragment(
                R.id.container, clazz, bundle);
        updateActionBarTitle(clazz);
        onPageEvent(clazz);
    }

    /**
     * Sets the mapped title, or the app name when the class is not in mTitleMap; mTitle then holds
     * the string of the mapped resource.
     */
    private void updateActionBarTitle(Class<?> clazz) {
        Integer titleResId = mTitleMap.get(clazz);
        if (titleResId != null) {
            setActionBarTitle(titleResId);
        } else {
            setActionBarTitle(R.string.app_name);
        }
        mTitle = getString(titleResId);
    }

    /**
     * Logs an event only when the class has a non-empty name in mStatEventMap, e.g.
     * PastStreamFragment logs page_past while SettingsFragment logs nothing.
     */
    private void onPageEvent(Class<?> clazz) {
        String eventName = mStatEventMap.get(clazz);
        if (StringUtils.isNotEmpty(eventName)) {
            StatUtils.onEvent(this, eventName);
        }
    }

    @Override
    public void onHeaderClick(View headerView) {
    }

    /**
     * A footer click selects drawer position 1, provided the drawer fragment has been set.
     */
    @Override
    public void onFooterClick(View footerView) {
        if (mDrawerFragment != null) {
            mDrawerFragment.setSelected(1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the menu id and position under the two STATE_ keys.
        outState.putInt(STATE_MENU_ID, mMenuId);
        outState.putInt(STATE_POSITION, mPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending version check so it cannot fire once paused; nothing in this class
        // posts it again on resume.
        cancelVersionCheckUpdate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Visibility in StateMachine follows start and stop, separately from the exists flag that
        // follows create and destroy.
        StateMachine.getInstance().setHomeVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        StateMachine.getInstance().setHomeVisible(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the close animation pair after the default back handling.
        overridePendingTransition(R.anim.activity_close_enter,
                R.anim.activity_close_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StateMachine.getInstance().setHomeExists(false);
        afterDestroy();
    }

    /**
     * Once the screen is built, starts push, syncs push checks, recalculates the image cache and
     * checks the offline alarm.
     */
    private void afterOnCreate() {
        PushUtils.start(getApp());
        PushCheckService.sync(getApp());
        ImageCacheService.calculate(getApp());
        OfflineHelper.checkAlarmSet(getApp());
    }

    private void afterDestroy() {
        // Clearing with null drops every pending switch and version check so none runs against the
        // destroyed activity; tasks tied to this activity are cancelled next, then caches are
        // purged, read marks backed up and the user updated.
        mHandler.removeCallbacksAndMessages(null);
        getApp().getTaskController().cancelAll(this);
        DataCacheService.purge(getApp());
        ImageCacheService.purge(getApp());
        ReadMarkService.backup(getApp());
        UserUpdateService.updateUser(getApp());
    }

    /**
     * 离线下载结束通知事件
     *
     * @param event
     */
    public void onEventMainThread(OfflineResultEvent event) {
        // A null status is ignored; otherwise a long toast reports success or failure and the
        // image cache is recalculated.
        OfflineController.DownloadStatus status = event.getStatus();
        if (status != null) {
            final int currentCount = status.currentCount;
            int textResId = status.success
                    ? R.string.offline_notify_result_success_text
                    : R.string.offline_notify_result_failure_text;
            String text = getString(textResId);
            AndroidUtils.showLongToast(this, text);
            ImageCacheService.calculate(getApp());
        }
    }

    /**
     * 推送删除通知事件，重建界面
     *
     * @param event
     */
    public void onEventMainThread(PushDeleteEvent event) {
        recreate();
    }

    /**
     * 版本更新检查通知事件，有新版本且界面未暂停时弹出更新对话框
     *
     * @param event
     */
    public void onEventMainThread(VersionCheckEvent event) {
        // A dialog appears only when info exists, reports an update and the activity is not
        // paused; in every other case the event is dropped.
        VersionInfo info = event.getInfo();
        final boolean show = info != null && info.hasUpdate();
        if (show && !isPaused()) {
            showVersionDialog(info);
        }
    }

    /**
     * 登陆成功后重建界面
     *
     * @param newAccount
     */
    @Override
    protected void onAccountLogin(AccountInfo newAccount) {
        recreate();
    }

    /**
     * 登出成功后重建界面
     *
     * @param oldAccount
     */
    @Override
    protected void onAccountLogout(AccountInfo oldAccount) {
        recreate();
    }

    /**
     * 数据缓存服务更新通知事件
     *
     * @param event
     */
    public void onEventMainThread(DataCacheUpdateEvent event) {
    }

    /**
     * 数据缓存服务清理通知事件
     *
     * @param event
     */
    public void onEventMainThread(DataCacheClearEvent event) {
    }

    /**
     * 数据缓存服务刷新通知事件
     *
     * @param event
     */
    public void onEventMainThread(DataCachePurgeEvent event) {
    }

    /**
     * 图片缓存服务更新通知事件
     *
     * @param event
     */
    public void onEventMainThread(ImageCacheUpdateEvent event) {
    }

    /**
     * 图片缓存服务清理通知事件
     *
     * @param event
     */
    public void onEventMainThread(ImageCacheClearEvent event) {
    }

    /**
     * 图片缓存服务刷新通知事件
     *
     * @param event
     */
    public void onEventMainThread(ImageCachePurgeEvent event) {
    }

    private void checkVersionUpdateDelay() {
        final long delay = 10 * 1000L;
        mHandler.postDelayed(mCheckVersionUpdateRunnable, delay);
    }

    private void cancelVersionCheckUpdate() {
        mHandler.removeCallbacks(mCheckVersionUpdateRunnable);
    }

    private AlertDialogFragment mVersionDialog;

    /**
     * Dismisses any earlier dialog first so mVersionDialog tracks only the one now shown. The
     * positive button starts the download through CoreService with this info.
     */
    public void showVersionDialog(final VersionInfo info) {
        dismissVersionDialog();
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(
                this);
        builder.setTitle(R.string.version_dialog_title);
        StringBuilder sb = new StringBuilder();
        // The message is the new-version prefix, then versionName, then two line breaks.
        sb.append(getString(R.string.version_message_new_version_prefix))
                .append(info.versionName).append("\n\n");
        builder.setMessage(sb);
        builder.setPositiveButton(R.string.version_check_dialog_btn_positive,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CoreService.versionDownload(getApp(), info);
                        // With forceUpdate, both buttons post the quit event. The positive
                        // button does so after starting the download.
                        if (info.forceUpdate) {
                            EventBus.getDefault().post(new AppCommonEvent(AppCommonEvent.TYPE_QUIT_APP));
                        }
                    }
                });
        // The negative label depends on forceUpdate; without forceUpdate this listener does
        // nothing.
        builder.setNegativeButton(info.forceUpdate
                        ? R.string.version_check_dialog_btn_negative_force
                        : R.string.version_check_dialog_btn_negative,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (info.forceUpdate) {
                            EventBus.getDefault().post(new AppCommonEvent(AppCommonEvent.TYPE_QUIT_APP));
                        }
                    }
                });
        mVersionDialog = builder.create();
        // Shown under the tag version_download through the activity's fragment manager.
        mVersionDialog.show(getFragmentManager(), "version_download");
    }

    /**
     * dismissAllowingStateLoss still works after state has been saved; the field is then cleared,
     * so a second call does nothing.
     */
    private void dismissVersionDialog() {
        if (mVersionDialog != null) {
            mVersionDialog.dismissAllowingStateLoss();
            mVersionDialog = null;
        }
    }

    @Override
    protected String getPageName() {
        return TAG;
    }
}
