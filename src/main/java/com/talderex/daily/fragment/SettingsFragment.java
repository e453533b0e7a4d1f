/*
 * Builds the app's settings screen from the settings XML resource and wires each preference to an
 * action: account logout, content font size, push toggle, offline download, version check,
 * feedback, licenses, about, and a debug entry that appears only in developer mode. Setup runs in
 * onActivityCreated, once the inflated preferences can be looked up by key. Results of background
 * work come back as EventBus events (offline result, push registration, version check), handled by
 * the onEventMainThread methods while the fragment is registered between onResume and onPause. The
 * dialog fields track the dialogs currently shown so each can be replaced or dismissed, and
 * onDestroy dismisses them all and cancels tasks tagged with this fragment.
 */
package com.talderex.daily.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.api.model.VersionInfo;
import com.talderex.daily.app.HomeActivity;
import com.talderex.daily.common.event.OfflineResultEvent;
import com.talderex.daily.common.event.PushCheckEvent;
import com.talderex.daily.common.event.VersionCheckEvent;
import com.talderex.daily.controller.OfflineHelper;
import com.talderex.daily.service.CoreService;
import com.talderex.daily.service.DataCacheService;
import com.talderex.daily.service.ImageCacheService;
import com.talderex.daily.service.PushCheckService;
import com.talderex.daily.util.DateUtils;
import com.talderex.daily.util.StatUtils;
import com.talderex.daily.util.UIUtils;
import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.mcxiaoke.next.task.TaskCallback;
import com.mcxiaoke.next.ui.dialog.AlertDialogFragment;
import com.mcxiaoke.next.ui.dialog.ProgressDialogFragment;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.NetworkUtils;

import de.greenrobot.event.EventBus;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Each dialog field is set when its dialog is created and cleared by the matching dismiss
     * helper; the logout dialog is also cleared by its dismiss listener.
     */
    private AlertDialogFragment mAccountLogoutDialog;
    private ProgressDialogFragment mProgressDialog;
    private AlertDialogFragment mVersionCheckResultDialog;
    private AlertDialogFragment mOneClickOfflineDialog;

    private final static String TAG = SettingsFragment.class.getSimpleName();
    private final static boolean DEBUG = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated here, before onActivityCreated looks them up;
        // findPreference returns null for keys that are not in the inflated hierarchy.
        addPreferencesFromResource(R.xml.settings);
    }

    private MainApp getApp() {
        return MainApp.get();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each setup call below finds its preference by a string resource key and calls a method
        // on it, so every key must exist in the settings XML or the call throws
        // NullPointerException.
        loadResources();
        setAccountPreference();
        setContentFontSizePreference();
        setPushEnablePreference();
        setOfflinePreference();
        // getView() is non-null here because onActivityCreated runs after onCreateView.
        getView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        setCheckVersionPreference();

        // feedback
        Preference feedback = findPreference(
                getString(R.string.sp_send_feedback_key));
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Records a "feedback" statistics event before opening the feedback screen;
                // returning true marks the click as handled.
                StatUtils.onEvent(getApp(), "feedback");
                UIUtils.showFeedBack(getActivity());
                return true;
            }
        });

        // licenses
        Preference licenses = findPreference(
                getString(R.string.sp_licenses_key));
        licenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UIUtils.showLicense(getActivity());
                return true;
            }
        });

        // about
        Preference about = findPreference(getString(R.string.sp_about_app_key));
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UIUtils.showAbout(getActivity());
                return true;
            }
        });
    }

    private void setCheckVersionPreference() {
        // For one particular channel value reported by MainApp, the version check entry is removed
        // from the screen; for every other channel, a click checks connectivity first.
        boolean disableCheckUpdate = "Unicom_Market".equals(MainApp.getDoubanChannel());
        Preference checkUpdate = findPreference(getString(R.string.sp_version_check_key));
        if (disableCheckUpdate) {
            getPreferenceScreen().removePreference(checkUpdate);
        } else {
            checkUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean isNotConnected = NetworkUtils.isNotConnected(getApp());
                    if (isNotConnected) {
                        AndroidUtils.showToast(getApp(), R.string.error_no_network);
                    } else {
                        StatUtils.onEvent(getApp(), "setting_version_check");
                        // checkUpdate only starts the request and shows an in-progress summary;
                        // the outcome arrives later as a VersionCheckEvent.
                        checkUpdate();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Top padding is added after the view exists so the list does not start flush against the
        // top edge.
        addPaddingTop(view);
    }

    private void addPaddingTop(View rootView) {
        // Only the top padding is replaced, with the 8dp margin dimension converted to pixels;
        // left, right and bottom keep their current values.
        rootView.setPadding(rootView.getPaddingLeft(), getResources()
                .getDimensionPixelOffset(R.dimen.margin_8dp),
                rootView.getPaddingRight(), rootView.getPaddingBottom());
    }

    private void updateOfflineLastUpdate() {
        // offline summary
        long lastOfflineUpdate = getApp().getOfflineController().getLastUpdate();
        // Timestamps of 1000 or less are treated as no completed offline run, so a value of 0
        // leaves the summary defined in the XML untouched.
        if (lastOfflineUpdate > 1000L) {
            String lastOfflineUpdateText = DateUtils.getSmartDateStr(lastOfflineUpdate);
            Preference oneClickOffline = findPreference(
                    getString(R.string.sp_offline_one_click_key));
            oneClickOffline.setSummary(getString(R.string.sp_offline_one_click_summary_format, lastOfflineUpdateText));
        }
    }

    private void setOfflinePreference() {
        // off line

        Preference offline = findPreference(
                getString(R.string.sp_offline_auto_key));
        // The cast assumes the preference stores a Boolean; the new checked state is passed to
        // OfflineHelper.checkAlarmSet, and returning true lets the preference persist the new
        // value.
        offline.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                boolean isChecked = (Boolean) newValue;
                OfflineHelper.checkAlarmSet(getApp(), isChecked);
                return true;
            }
        });

        Preference oneClickOffline = findPreference(
                getString(R.string.sp_offline_one_click_key));

        // A click does not start the download directly; checkStartOffline decides between a toast,
        // a confirmation dialog, or starting at once.
        oneClickOffline.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                checkStartOffline();
                return true;
            }
        });

        // init summary
        updateOfflineLastUpdate();
    }

    /**
     * Delivered on the main thread after an offline run reports its result, refreshing the "last
     * updated" summary; it arrives only while the fragment is registered, so setOfflinePreference
     * also sets the summary once at setup.
     */
    public void onEventMainThread(OfflineResultEvent event) {
        updateOfflineLastUpdate();
    }

    /**
     * Called on every resume so that switching developer mode elsewhere shows or hides the debug
     * entry when the user returns.
     */
    private void checkDeveloperMode() {
        PreferenceScreen ps = getPreferenceScreen();
        boolean showDebug = getApp().getPreferenceController().isDeveloperMode();
        Preference debug = ps.findPreference(getString(R.string.sp_key_open_debug_ui));
        if (showDebug) {
            // The entry is created with its key so later findPreference calls locate it instead of
            // building a new one; its click opens the debug screen.
            if (debug == null) {
                debug = new Preference(getActivity());
                debug.setKey(getString(R.string.sp_key_open_debug_ui));
                debug.setTitle(R.string.page_title_debug);
                debug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        UIUtils.showDebug(getActivity());
                        return true;
                    }
                });
            }
            ps.addPreference(debug);
        } else {
            // When developer mode is off, the entry is removed only if it is currently present.
            if (debug != null) {
                ps.removePreference(debug);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed allowing state loss because the fragment's state may already be
        // saved at this point.
        dismissLogoutDialog();
        dismissLogoutProgressDialog();
        dismissVersionResultDialog();
        dismissOneClickOfflineDialog();
        // Cancels tasks started with this fragment as the tag, such as the logout task in
        // doLogout.
        getApp().getTaskController().cancelAll(this);
    }

    private void loadResources() {
        getResources();
    }

    private void setAccountPreference() {
        // switch account

        Preference account = findPreference(
                getString(R.string.sp_account_switch_key));
        // Logged in, the entry shows the active name and a click asks to confirm logout; logged
        // out, the entry is removed from the screen.
        if (getApp().isLogin()) {
            account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showLogoutDialog();
                    return true;
                }
            });
            String name = getApp().getActiveName();
            account.setSummary(name);
        } else {
            getPreferenceScreen().removePreference(account);
        }

    }

    private void showLogoutDialog() {
        // The null check prevents a second logout confirmation while one is already showing.
        if (mAccountLogoutDialog == null) {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity())
                    .setTitle(R.string.account_logout_dialog_title)
                    .setMessage(R.string.account_logout_dialog_message);
            builder.setNegativeButton(R.string.account_logout_btn_negative, null);
            builder.setPositiveButton(R.string.account_logout_btn_positive,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Order matters: the confirmation closes, the background logout
                            // starts, then the progress dialog shows until the task callback
                            // dismisses it.
                            dismissLogoutDialog();
                            doLogout();
                            showLogoutProgressDialog();
                        }
                    });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clears the field however the dialog closes, so the next click can build a
                    // new one.
                    mAccountLogoutDialog = null;
                }
            });
            mAccountLogoutDialog = builder.create();
            mAccountLogoutDialog.show(getFragmentManager(), "logout");
        }
    }

    private void dismissLogoutDialog() {
        if (mAccountLogoutDialog != null) {
            // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws
            // after the host's state has been saved.
            mAccountLogoutDialog.dismissAllowingStateLoss();
            mAccountLogoutDialog = null;
        }
    }

    private void showLogoutProgressDialog() {
        // The null check keeps at most one progress dialog; dismissLogoutProgressDialog resets the
        // field.
        if (mProgressDialog == null) {
            LogUtils.v(TAG, "showLogoutProgressDialog()");
            mProgressDialog = ProgressDialogFragment.create(
                    getString(R.string.account_logout_dialog_title),
                    getString(R.string.account_logout_progress_message), false);
            mProgressDialog.show(getFragmentManager(), "progress");
        }
    }

    private void dismissLogoutProgressDialog() {
        if (mProgressDialog != null) {
            LogUtils.v(TAG, "dismissLogoutProgressDialog()");
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
    }

    private void doLogout() {
        // Success and failure are handled the same way: the progress dialog closes and the local
        // account is logged out even if the remote logout task fails.
        TaskCallback<Boolean> callback = new SimpleTaskCallback<Boolean>() {
            @Override
            public void onTaskSuccess(Boolean result, Bundle extras) {
                dismissLogoutProgressDialog();
                getApp().getAccountController().logout();
            }

            @Override
            public void onTaskFailure(Throwable e, Bundle extras) {
                dismissLogoutProgressDialog();
                getApp().getAccountController().logout();
            }
        };
        // Passing this as the tag lets onDestroy cancel the task through cancelAll(this).
        getApp().getTaskController().doLogout(callback, this);
    }

    @SuppressWarnings("deprecation")
    private void setContentFontSizePreference() {
        // font size
        ListPreference preference = (ListPreference) findPreference(
                getString(R.string.sp_content_font_size_key));
        // The first summary is the entry label for the stored value; after a change the summary is
        // built from the format string with the raw value, so a new value "18" fills the format
        // with "18".
        preference.setSummary(preference.getEntry());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String valueStr = (String) newValue;
                preference.setSummary(
                        getString(R.string.sp_content_font_size_summary_format, valueStr));
                StatUtils.onEvent(getApp(), "setting_font_size", valueStr);
                return true;
            }
        });
    }

    private void setPushEnablePreference() {
        // push
        Preference pushEnable = findPreference(getString(R.string.sp_push_enabled_key));
        // The new toggle state is synced through PushCheckService; the user's confirmation comes
        // later as a PushCheckEvent toast, and a statistics event is recorded only when push is
        // turned off.
        pushEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isEnabled = (Boolean) newValue;
                PushCheckService.sync(getApp(), isEnabled);
                if (!isEnabled) {
                    StatUtils.onEvent(getApp(), "setting_push_off");
                }
                return true;
            }
        });
    }

    public void onEventMainThread(PushCheckEvent event) {
        // The toast uses the application context, but it is shown only while the fragment is
        // attached to an activity.
        if (isAdded()) {
            AndroidUtils.showToast(
                    getApp(),
                    event.isRegistered() ? R.string.msg_setting_push_enabled : R.string.msg_setting_push_disabled
            );
        }
    }

    private void clearCache() {
        DataCacheService.clearAll(getApp());
        ImageCacheService.clearAll(getApp());
    }

    /**
     * The version check entry's summary switches to an in-progress message until
     * onEventMainThread(VersionCheckEvent) replaces it.
     */
    private void checkUpdate() {
        Preference checkUpdate = findPreference(getString(R.string.sp_version_check_key));
        checkUpdate.setSummary(R.string.version_check_process_message);
        CoreService.versionCheck(getApp(), true);
    }

    private void showVersionCheckResultDialog(final VersionInfo info) {
        // Any earlier result dialog is dismissed first so the field tracks only the one now shown.
        dismissVersionResultDialog();
        LogUtils.v(TAG, "showVersionCheckResultDialog()");
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.version_check_dialog_title);
        builder.setMessage(R.string.version_check_dialog_message);
        builder.setPositiveButton(R.string.version_check_dialog_btn_positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The captured VersionInfo is handed to CoreService to start the download
                        // of that version.
                        CoreService.versionDownload(getApp(), info);
                    }
                });
        builder.setNegativeButton(R.string.version_check_dialog_btn_negative,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        mVersionCheckResultDialog = builder.create();
        mVersionCheckResultDialog.show(getFragmentManager(), "versionCheck");
    }

    private void dismissVersionResultDialog() {
        if (mVersionCheckResultDialog != null) {
            LogUtils.v(TAG, "dismissVersionResultDialog()");
            mVersionCheckResultDialog.dismissAllowingStateLoss();
            mVersionCheckResultDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregister in onPause, so events posted while the fragment
        // is paused are not delivered to it.
        EventBus.getDefault().register(this);
        // Runs on every resume so the debug entry follows the current developer-mode setting.
        checkDeveloperMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(VersionCheckEvent event) {
        VersionInfo info = event.getInfo();
        // An update is shown only when info is non-null and reports one; a null info falls into
        // the "already latest" branch.
        boolean needShowVersionInfo = info != null && info.hasUpdate();
        Preference checkUpdate = findPreference(getString(
                R.string.sp_version_check_key));
        if (needShowVersionInfo) {
            checkUpdate.setSummary(getString(R.string.sp_version_check_summary));
            // The update dialog is shown only when the host activity is a HomeActivity; otherwise
            // only the summary changes.
            if (getActivity() instanceof HomeActivity)
                ((HomeActivity) getActivity()).showVersionDialog(info);
        } else {
            checkUpdate.setSummary(getString(R.string.version_check_already_latest_version));
            AndroidUtils.showToast(getActivity(), R.string.version_check_already_latest_version);
        }
    }

    private void startOffline() {
        getApp().getOfflineController().startByUser();
    }

    private void checkStartOffline() {
        // Decision path: a run already in progress gives a toast; no network gives a toast; a
        // mobile connection asks for confirmation first; any other network type starts at once.
        if (getApp().getOfflineController().isRunning()) {
            AndroidUtils.showToast(getApp(), R.string.offline_click_is_running_text);
        } else {
            NetworkUtils.NetworkType type = NetworkUtils.getNetworkType(getApp());
            if (NetworkUtils.NetworkType.NONE.equals(type)) {
                AndroidUtils.showToast(getApp(), R.string.offline_click_no_network_text);
            } else {
                boolean isMobile = NetworkUtils.NetworkType.MOBILE.equals(type);
                if (isMobile) {
                    showOneClickOfflineDialog();
                } else {
                    startOffline();
                }
            }
        }
    }

    private void showOneClickOfflineDialog() {
        // Any earlier confirmation is dismissed first so only one is tracked; the positive button
        // starts the offline download, the negative button just closes the dialog.
        dismissOneClickOfflineDialog();
        LogUtils.v(TAG, "showOneClickOfflineDialog()");
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.offline_click_dialog_title);
        builder.setMessage(R.string.offline_click_dialog_message);
        builder.setPositiveButton(R.string.offline_click_dialog_btn_positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startOffline();
                    }
                });
        builder.setNegativeButton(R.string.offline_click_dialog_btn_negative, null);
        mOneClickOfflineDialog = builder.create();
        mOneClickOfflineDialog.show(getFragmentManager(), "oneClickOffline");
    }

    private void dismissOneClickOfflineDialog() {
        // Clears the confirmation dialog field after dismissing it, so a later call does not
        // dismiss a dialog that is already gone.
        if (mOneClickOfflineDialog != null) {
            LogUtils.v(TAG, "dismissVersionResultDialog()");
            mOneClickOfflineDialog.dismissAllowingStateLoss();
            mOneClickOfflineDialog = null;
        }
    }
}
