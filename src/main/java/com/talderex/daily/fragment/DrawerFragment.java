/*
 * Drives a navigation drawer: a fixed four-item menu list, a profile header that follows login
 * state, a theme toggle and a one-click offline download button. The selected index comes from the
 * arguments, is overridden by saved state, and is pushed to both the adapter (row colours and
 * icons) and the list's checked state once the activity exists. Item clicks go through `select`,
 * which reports to the hosting activity, cast to `MenuCallbacks` on attach. While the fragment is
 * resumed, a `UserUpdateEvent` refreshes the header. Starting offline download checks whether it
 * is already running and what the network type is, and asks first on mobile data.
 */
package com.talderex.daily.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;
import com.talderex.daily.adapter.BaseArrayAdapter;
import com.talderex.daily.app.BaseThemedActivity;
import com.talderex.daily.common.event.UserUpdateEvent;
import com.talderex.daily.model.MenuCallbacks;
import com.talderex.daily.model.MenuItemInfo;
import com.talderex.daily.theme.ThemeValues;
import com.talderex.daily.util.ImageUtils;
import com.talderex.daily.util.UIUtils;
import com.talderex.model.User;
import com.mcxiaoke.next.ui.dialog.AlertDialogFragment;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class DrawerFragment extends BaseThemedFragment implements AdapterView.OnItemClickListener {

    /**
     * Doubles as the log tag and the page name.
     */
    private static final String TAG = DrawerFragment.class.getSimpleName();
    @InjectView(android.R.id.list) ListView mListView;
    private MenuCallbacks mCallback;
    /**
     * Index into `mMenuItems` of the highlighted entry; saved under `STATE_POSITION` and restored
     * in `onCreate`.
     */
    private int mPosition;
    private List<MenuItemInfo> mMenuItems;
    private MenuItemListAdapter mMenuAdapter;

    @InjectView(R.id.item_box) View mProfileView;
    @InjectView(R.id.item_image) ImageView mProfileAvatar;
    @InjectView(R.id.item_text) TextView mProfileText;

    @InjectView(R.id.menu_item_theme) View mSwitchTheme;
    @InjectView(R.id.menu_item_theme_icon) ImageView mSwitchThemeIcon;
    @InjectView(R.id.menu_item_theme_text) TextView mSwitchThemeText;

    @InjectView(R.id.menu_item_offline) View mClickOffline;
    @InjectView(R.id.menu_item_offline_text) TextView mClickOfflineText;

    /**
     * Kept so a shown dialog can be dismissed before another is shown and when the fragment is
     * destroyed.
     */
    private AlertDialogFragment mOneClickOfflineDialog;

    private static final String STATE_POSITION = "STATE_POSITION";

    /**
     * The position goes in under the same extra key that `onCreate` reads back.
     */
    public static DrawerFragment newInstance(int position) {
        DrawerFragment f = new DrawerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.talderex.daily.hd.extra.INDEX", position);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            mPosition = arguments.getInt("com.talderex.daily.hd.extra.INDEX");
        }
        // Saved state wins over arguments, with the argument value as the default: arguments 2 and
        // saved 0 give 0, and with no saved key the 2 stays.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(STATE_POSITION, mPosition);
        }
        // Items are built here, before any view exists, so the adapter created in
        // `onActivityCreated` already has all four.
        mMenuItems = new ArrayList<MenuItemInfo>();
        fillColumns();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws `ClassCastException` if the host activity does not implement `MenuCallbacks`.
        mCallback = (MenuCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_drawer, container, false);
        // Fills every `@InjectView` field from the inflated layout; the list and header fields are
        // only usable after this.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The label and icon name the theme a tap switches to, so dark mode shows the light
        // option.
        boolean isDarkMode = getApp().getAppTheme().isDarkMode();
        mSwitchThemeText.setText(isDarkMode ? R.string.menu_item_theme_light
                : R.string.menu_item_theme_dark);
        mSwitchThemeIcon.setImageResource(isDarkMode ? R.drawable.ic_nav_light
                : R.drawable.ic_nav_dark);
        mSwitchTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().getAppTheme().toggleTheme();
            }
        });

        mClickOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStartOffline();
            }
        });

    }

    private void startOffline() {
        getApp().getOfflineController().startByUser();
    }

    /**
     * Checks run in order: already running, or no network, shows a toast and stops; mobile data
     * asks through a dialog; any other network type starts at once.
     */
    private void checkStartOffline() {
        if (getApp().getOfflineController().isRunning()) {
            AndroidUtils.showToast(getApp(), R.string.offline_click_is_running_text);
            return;
        }
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(getApp());
        if (NetworkUtils.NetworkType.NONE.equals(networkType)) {
            AndroidUtils.showToast(getApp(), R.string.offline_click_no_network_text);
            return;
        }

        // on mobile data, ask the user before downloading
        boolean isMobile = NetworkUtils.NetworkType.MOBILE.equals(networkType);
        if (isMobile) {
            showOneClickOfflineDialog();
        } else {
            startOffline();
        }
    }

    private void showOneClickOfflineDialog() {
        // Closes any earlier dialog first so only one is ever on screen.
        dismissOneClickOfflineDialog();
        LogUtils.v(TAG, "showOneClickOfflineDialog()");
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.offline_click_dialog_title);
        builder.setMessage(R.string.offline_click_dialog_message);

        builder.setPositiveButton(
                R.string.offline_click_dialog_btn_positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startOffline();
                    }
                }
        );

        // A null listener makes the negative button only close the dialog.
        builder.setNegativeButton(
                R.string.offline_click_dialog_btn_negative,
                null
        );

        mOneClickOfflineDialog = builder.create();
        mOneClickOfflineDialog.show(getFragmentManager(), "oneClickOffline");
    }

    private void dismissOneClickOfflineDialog() {
        if (null != mOneClickOfflineDialog) {
            LogUtils.v(TAG, "dismissVersionResultDialog()");
            // `dismissAllowingStateLoss` avoids the state-loss exception when this runs after
            // state is saved, as from `onDestroy`.
            mOneClickOfflineDialog.dismissAllowingStateLoss();
            mOneClickOfflineDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current index so `onCreate` can restore it after recreation.
        outState.putInt(STATE_POSITION, mPosition);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is set up here rather than in `onCreateView`; `applyPosition` must follow
        // `setAdapter` so the checked row exists.
        mListView.setOnItemClickListener(this);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mMenuAdapter = new MenuItemListAdapter(getActivity(), mMenuItems);
        mListView.setAdapter(mMenuAdapter);
        applyPosition();
        checkLogin();
    }

    /**
     * Does nothing until `onActivityCreated` has built the adapter.
     */
    public void showIndicator(boolean indicate) {
        if (mMenuAdapter != null) {
            mMenuAdapter.setIndicator(indicate);
        }
    }

    /**
     * Only stores the index; nothing on screen changes until `applyPosition` runs.
     */
    public void setPosition(int position) {
        mPosition = position;
    }

    /**
     * Keeps the adapter's highlight and the list's checked row on the same index; each part is
     * skipped while its object is still null.
     */
    private void applyPosition() {
        if (mMenuAdapter != null) {
            mMenuAdapter.setSelected(mPosition);
        }
        if (mListView != null) {
            mListView.setItemChecked(mPosition, true);
        }
    }

    static void debug(String msg) {
        LogUtils.v(TAG, msg);
    }

    /**
     * Picks the header layout from the app's login state, using the active account's large avatar
     * and name when logged in.
     */
    private void checkLogin() {
        debug("checkLogin() isLogin" + getApp().isLogin());
        if (getApp().isLogin()) {
            final User user = getApp().getActiveAccount().getUser();
            showLoginView(user.largeAvatar, user.name);
        } else {
            showNotLoginView();
        }
    }

    /**
     * A tap on the header no longer opens login; the avatar becomes focusable and gets a click
     * listener, and its image is loaded from the URL with the avatar options.
     */
    public void showLoginView(String url, String userName) {
        mProfileText.setText(userName);
        mProfileView.setOnClickListener(null);
        mProfileAvatar.setFocusable(true);
        mProfileAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ImageUtils.displayImage(url, mProfileAvatar, ImageUtils.getAvatarOptions());
    }

    /**
     * Makes a tap on the header open login, and turns the avatar back into a plain image showing
     * the theme's default avatar.
     */
    public void showNotLoginView() {
        mProfileText.setText(R.string.drawer_login_text);
        mProfileText.setVisibility(View.VISIBLE);
        mProfileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showLogin(getActivity());
            }
        });
        mProfileAvatar.setFocusable(false);
        mProfileAvatar.setOnClickListener(null);
        mProfileAvatar.setImageResource(getThemeValues().defaultAvatarResId);
    }

    /**
     * Public entry point with the same effect as a user tapping the row.
     */
    public void setSelected(int position) {
        select(position);
    }

    /**
     * Nothing happens if the list returns no item. Items with `highlight` false are unchecked and
     * leave `mPosition` alone but are still reported to the callback; all four current items
     * highlight.
     */
    private void select(int position) {
        final MenuItemInfo menuItem = (MenuItemInfo) mListView.getItemAtPosition(position);
        if (menuItem != null) {
            mListView.setItemChecked(position, menuItem.highlight);
            if (menuItem.highlight) {
                mPosition = position;
                mMenuAdapter.setSelected(position);
            }
            if (mCallback != null) {
                mCallback.onMenuItemSelected(position, menuItem);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        select(position);
    }

    /**
     * Keeps its own selected index, separate from the fragment's, and redraws whenever it changes.
     */
    static class MenuItemListAdapter extends BaseArrayAdapter<MenuItemInfo> {

        private boolean mShowIndicator;
        private int mPosition;

        public MenuItemListAdapter(Context context, List<MenuItemInfo> objects) {
            super(context, objects);
        }

        public void setIndicator(boolean indicate) {
            mShowIndicator = indicate;
            notifyDataSetChanged();
        }

        public void setSelected(int position) {
            mPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            MenuItemInfo item = getItem(position);
            // Rows whose `id` is not positive cannot be clicked; the four items use generated
            // resource ids, which are positive.
            return item != null && item.id > 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_drawer, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Only the row equal to `mPosition` is drawn as selected.
            boolean selected = false;
            if (position == mPosition) {
                selected = true;
            }
            MenuItemInfo item = getItem(position);
            // Requires the context to be a `BaseThemedActivity`, since theme colours come from it;
            // any other context throws here.
            BaseThemedActivity activity = (BaseThemedActivity) mContext;
            holder.text.setTextColor(selected ? activity.getThemeValues().drawerItemSelectedTextColor
                    : activity.getThemeValues().textColorSecondary);
            // `fillColumns` gives each item the same icon for both states, so the selection
            // currently shows only through the text colour.
            holder.icon.setImageResource(selected ? item.iconSelectedRes : item.iconRes);
            holder.text.setText(item.text);
            return convertView;
        }

        private static void displaySmallImage(String url, ImageView imageView) {
            ImageUtils.displayImage(url, imageView);
        }

        /**
         * Caches the icon and text lookups on each recycled row so `getView` avoids repeated
         * `findViewById` calls.
         */
        private static class ViewHolder {
            ImageView icon;
            TextView text;

            public ViewHolder(View convertView) {
                icon = (ImageView) convertView.findViewById(R.id.icon);
                text = (TextView) convertView.findViewById(R.id.text);
            }
        }
    }

    /**
     * Insertion order fixes the positions: current 0, past 1, likes 2, settings 3. Both
     * `mPosition` and the callback index use these.
     */
    private void fillColumns() {
        ThemeValues tv = getThemeValues();
        MenuItemInfo item;
        item = MenuItemInfo.newBuilder()
                .id(R.id.menu_item_current)
                .text(getString(R.string.menu_item_current))
                .icon(tv.navIconCurrentResId)
                .iconSelected(tv.navIconCurrentResId)
                .highlight(true)
                .build();
        mMenuItems.add(item);

        item = MenuItemInfo.newBuilder()
                .id(R.id.menu_item_past)
                .text(getString(R.string.menu_item_past))
                .icon(tv.navIconPastResId)
                .iconSelected(tv.navIconPastResId)
                .highlight(true)
                .build();
        mMenuItems.add(item);

        item = MenuItemInfo.newBuilder()
                .id(R.id.menu_item_likes)
                .text(getString(R.string.menu_item_likes))
                .icon(tv.navIconLikesResId)
                .iconSelected(tv.navIconLikesResId)
                .highlight(true)
                .build();
        mMenuItems.add(item);

        item = MenuItemInfo.newBuilder()
                .id(R.id.menu_item_settings)
                .text(getString(R.string.menu_item_settings))
                .icon(tv.navIconSettingResId)
                .iconSelected(tv.navIconSettingResId)
                .highlight(true)
                .build();
        mMenuItems.add(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so user updates arrive only then; EventBus delivers
        // `onEventMainThread` on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a dialog still showing so it does not outlive the fragment.
        dismissOneClickOfflineDialog();
    }

    public void onEventMainThread(UserUpdateEvent event) {
        // Skips the refresh if the fragment is no longer attached, since `checkLogin` touches the
        // header views.
        if (isAdded()) {
            checkLogin();
        }
    }
}
