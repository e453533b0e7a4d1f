/*
 * Runs the splash screen on a cold start and then routes to either a push target or the home
 * screen. On a cold start, onCreate shows the layout, runs first-launch and version-upgrade
 * bookkeeping, asks DataCacheService to update current data, and starts a Handler loop that polls
 * StateMachine. A DataCacheUpdateEvent carrying the current-data flag marks initialization
 * complete. onMessageComplete clears the cold-start flag, so later launches skip straight to
 * routing, and it always finishes this activity.
 */
package com.talderex.daily.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.api.model.PushMessage;
import com.talderex.daily.common.event.DataCacheUpdateEvent;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.daily.controller.StateMachine;
import com.talderex.daily.service.DataCacheService;
import com.talderex.daily.service.ReadMarkService;
import com.talderex.daily.service.ServiceConstants;
import com.talderex.daily.util.UIUtils;

import de.greenrobot.event.EventBus;

import jodd.datetime.JDateTime;

public class WelcomeActivity extends Activity implements Handler.Callback {

    public static final String TAG = WelcomeActivity.class.getSimpleName();
    public static final boolean DEBUG = false;
    /**
     * 欢迎界面最短展示时间
     */
    private static final long SPLASH_TIME = 1300;
    /**
     * SPLASH_TIMEOUT caps the splash even if initialization never completes; CHECK_TIME is the
     * delay in milliseconds between MSG_CHECK messages.
     */
    private static final long SPLASH_TIMEOUT = 3500;
    private static final long CHECK_TIME = 150;
    private static final int MSG_CHECK = 2001;
    private static final int MSG_COMPLETE = 2002;

    @InjectView(R.id.app_slogan)
    TextView mSloganText;

    @InjectView(R.id.market_logo)
    ImageView mMarketLogo;

    @InjectView(R.id.market_text)
    TextView mMarketText;

    @InjectView(R.id.splash_footer_text)
    TextView mFooterText;

    private Handler mHandler;

    /**
     * Wall-clock time at creation; onMessageCheck measures elapsed splash time from it.
     */
    private long mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mStartTime = System.currentTimeMillis();
        mHandler = new Handler(this);
        // 从其他页面回到首页不显示Splash
        final boolean isColdStart = StateMachine.getInstance().isColdStart();
        // A warm start calls onMessageComplete directly, so no layout is set, no polling starts
        // and the activity is not registered on the EventBus.
        if (!isColdStart) {
            onMessageComplete();
        } else {
            setContentView(R.layout.act_welcome);
            ButterKnife.inject(this);
            setFooter();
            checkInit();
            sendCheckMessageDelay();
            // Registers onEventMainThread to receive DataCacheUpdateEvent; onDestroy unregisters
            // and drops pending messages.
            EventBus.getDefault().register(this);
        }
    }

    private MainApp getApp() {
        return MainApp.get(this);
    }

    /**
     * Hides both market views outside a fixed date window; inside it, each view is shown only when
     * its lookup returns a positive resource id.
     */
    private void setMarket() {
        final JDateTime start = new JDateTime(2014, 5, 16);
        final JDateTime end = new JDateTime(2014, 5, 26);
        final JDateTime current = new JDateTime();
        if (current.isBeforeDate(start) || current.isAfterDate(end)) {
            mMarketLogo.setVisibility(View.GONE);
            mMarketText.setVisibility(View.GONE);
        } else {
            final int logo = getLogoByMarket();
            final int text = getTextByMarket();
            if (logo > 0) {
                mMarketLogo.setVisibility(View.VISIBLE);
                mMarketLogo.setImageResource(logo);
            } else {
                mMarketLogo.setVisibility(View.GONE);
            }
            if (text > 0) {
                mMarketText.setVisibility(View.VISIBLE);
                mMarketText.setText(text);
            } else {
                mMarketText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Maps the channel string, compared ignoring case, to a logo drawable; an unmatched or null
     * channel gives -1, which setMarket treats as no logo.
     */
    private static int getLogoByMarket() {
        int logo = -1;
        final String market = MainApp.getDoubanChannel();
        if ("Baidu_Market".equalsIgnoreCase(market)) {
            logo = R.drawable.ic_baidu;
        } else if ("Hiapk_Market".equalsIgnoreCase(market)) {
            logo = R.drawable.ic_baidu;
        } else if ("91_market".equalsIgnoreCase(market)) {
            logo = R.drawable.ic_baidu;
        } else if ("360_Market".equalsIgnoreCase(market)) {
            logo = R.drawable.ic_360;
        } else if ("Lenovo_Market".equalsIgnoreCase(market)) {
            logo = R.drawable.ic_le;
        }
        return logo;
    }

    /**
     * Only one channel has a text resource; every other channel gives -1.
     */
    private static int getTextByMarket() {
        int text = -1;
        final String market = MainApp.getDoubanChannel();
        if ("360_Market".equalsIgnoreCase(market)) {
            text = R.string.market_360_text;
        }
        return text;
    }

    private void setFooter() {
    }

    private void checkInit() {
        onFirstLaunch();
        onVersionUpgrade();
        DataCacheService.updateCurrent(getApp(), false);
    }

    @Override
    public void onBackPressed() {
        // 闪屏页屏蔽返回键
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        removeMessages();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK:
                onMessageCheck();
                break;
            case MSG_COMPLETE:
                onMessageComplete();
                break;
            default:
                break;
        }
        // Returning true marks every message as handled, including unknown codes.
        return true;
    }

    private void sendCheckMessageDelay() {
        mHandler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_TIME);
    }

    private void sendCompleteMessage() {
        mHandler.sendEmptyMessage(MSG_COMPLETE);
    }

    private void removeMessages() {
        // A null token removes every pending message and callback on this handler, which stops the
        // polling loop.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void onMessageCheck() {
        // 闪屏页显示时间应大于SPLASH_TIME
        // 如果初始化逻辑在SPLASH_TIMEOUT仍未完成
        // 强制跳转到首页

        final StateMachine sm = StateMachine.getInstance();
        final long now = System.currentTimeMillis();
        final long interval = now - mStartTime;
        // Worked timing: if initialization finishes at 400 ms, checks keep rescheduling until the
        // first one at or past 1300 ms completes; if it never finishes, the first check at or past
        // 3500 ms completes anyway.
        if (interval >= SPLASH_TIMEOUT) {
            sendCompleteMessage();
        } else if (interval >= SPLASH_TIME) {
            if (sm.isInitComplete()) {
                sendCompleteMessage();
            } else {
                sendCheckMessageDelay();
            }
        } else {
            sendCheckMessageDelay();
        }
    }

    private void onMessageComplete() {
        // Clears the cold-start flag first so any later entry to this activity skips the splash;
        // pending checks are removed so no second completion runs.
        StateMachine.getInstance().setColdStart(false);
        removeMessages();
        // A push that handlePush does not route falls back to the home screen; either way the
        // splash activity is finished.
        if (!handlePush()) {
            UIUtils.showHome(this);
        }
        finish();
    }

    private boolean handlePush() {
        boolean handled = false;
        final Intent intent = getIntent();
        final boolean fromPush = intent.getBooleanExtra("com.talderex.daily.hd.extra.PUSH", false);
        if (fromPush) {
            final PushMessage pm = intent.getParcelableExtra("com.talderex.daily.hd.extra.DATA");
            // Type 1001 opens UIUtils.showPageNav with the message and 1003 shows home; any other
            // type leaves handled false, so the caller shows home.
            switch (pm.type) {
                // 展开指定页面
                case 1001:
                    UIUtils.showPageNav(this, pm);
                    handled = true;
                    break;
                case 1003:
                    UIUtils.showHome(this);
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    private void onFirstLaunch() {
        final PreferenceController pc = getApp().getPreferenceController();
        final boolean firstLaunch = pc.isFirstLaunch();
        if (firstLaunch) {
            // The flag is cleared before ReadMarkService.restore runs, so the restore happens once
            // per first launch.
            pc.setFirstLaunch(false);
            ReadMarkService.restore(this);
        }
    }

    private void onVersionUpgrade() {
        final PreferenceController pc = getApp().getPreferenceController();
        final int currentVersionCode = MainApp.getVersionCode();
        final int lastVersionCode = pc.getLastVersionCode();
        // saveLastVersionCode runs only when the stored code is lower than the running build's
        // code; an equal or higher stored code is left untouched.
        final boolean isVersionUpgrade = lastVersionCode < currentVersionCode;
        if (isVersionUpgrade) {
            pc.saveLastVersionCode();
        }
    }

    /**
     * EventBus delivers this on the main thread; the poll in onMessageCheck reads the
     * init-complete flag set here, and the current data is marked as not expired at the same time.
     */
    public void onEventMainThread(DataCacheUpdateEvent event) {
        final int flags = event.getFlags();
        // Only the current-data flag ends initialization.
        final boolean updateCurrent = (flags & ServiceConstants.FLAG_CACHE_DATA_CURRENT) != 0;
        if (updateCurrent) {
            StateMachine.getInstance().setInitComplete(true);
            StateMachine.getInstance().setCurrentDataExpired(false);
        }
    }

}
