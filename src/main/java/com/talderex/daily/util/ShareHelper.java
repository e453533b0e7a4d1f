/*
 * Fills a share action provider for one post. For each channel it checks (two Weixin targets when
 * that app is installed, a Weibo target when its app is installed, and a compose target when the
 * user is logged in), it removes the app's generic package entry and adds a ShareTarget whose
 * click handler records stats events and sends the post through the matching helper. A plain-text
 * ACTION_SEND intent and text extras then serve every other app. The Weibo share API is created
 * and registered in the constructor, and handleWeiboResponse forwards to that same instance, so
 * the helper built for an activity should also process that activity's Weibo result intents.
 */
package com.talderex.daily.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.app.BaseThemedActivity;
import com.talderex.daily.model.IApplication;
import com.talderex.daily.wxapi.WeixinHelper;
import com.mcxiaoke.next.ui.widget.AdvancedShareActionProvider;
import com.mcxiaoke.next.ui.widget.ShareTarget;
import com.mcxiaoke.next.utils.StringUtils;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class ShareHelper implements IApplication {

    /**
     * Character budget shared by title, URL and trimmed intro when share text is built; characters
     * added by the format string are not counted.
     */
    public static final int SHARE_TEXT_MAX_LENGTH = 120;

    /**
     * These package names are removed from the provider's default list when a custom target
     * replaces them.
     */
    public static final String WEIXIN_PACKAGE = "com.tencent.mm";
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String SHUO_PACKAGE = "com.talderex.shuo";

    private BaseThemedActivity mActivity;
    private MainApp mApp;
    private IWeiboShareAPI mWeiboApi;

    /**
     * Creates the Weibo API and registers the app immediately, so each new helper registers once
     * at construction.
     */
    public ShareHelper(BaseThemedActivity activity) {
        mActivity = activity;
        mApp = activity.getApp();
        mWeiboApi = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY", false);
        mWeiboApi.registerApp();
    }

    @Override
    public MainApp getApp() {
        return mApp;
    }

    public void handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
        mWeiboApi.handleWeiboResponse(intent, response);
    }

    public void updateShareIntent(AdvancedShareActionProvider target, final Post post) {
        // With no post or no provider, the share menu is left unchanged.
        if (post == null || target == null) {
            return;
        }

        if (WeixinHelper.isAppInstalled(getApp())) {
            ShareTarget timelineTarget = getWeixinTimelineTarget(post);
            ShareTarget mainTarget = getWeixinMainTarget(post);
            // The package entry is removed before the custom targets are added, so the app is not
            // listed twice.
            target.removePackage(WEIXIN_PACKAGE);
            target.addShareTarget(timelineTarget);
            target.addShareTarget(mainTarget);
        }

        if (mWeiboApi.isWeiboAppInstalled()) {
            ShareTarget weiboTarget = getWeiboTarget(post);
            target.removePackage(WEIBO_PACKAGE);
            target.addShareTarget(weiboTarget);
        }

        // Logged-in users get the in-app compose target in place of the package's own entry;
        // otherwise the package is only passed to addCustomPackage.
        if (getApp().isLogin()) {
            ShareTarget shuoTarget = getDoubanTarget(post);
            target.removePackage(SHUO_PACKAGE);
            target.addShareTarget(shuoTarget);
        } else {
            target.addCustomPackage(SHUO_PACKAGE);
        }

        target.setDefaultLength(5);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        target.setShareIntent(shareIntent);
        // These extras accompany the generic intent, so every app chosen outside the custom
        // targets gets the same subject and trimmed text.
        target.setIntentExtras(getShareTextExtras(getApp(), post));
    }


    /**
     * Differs from getWeixinMainTarget only in label, icon, stats event name and the timeline flag
     * passed to WeixinHelper.sendWebPage.
     */
    private ShareTarget getWeixinTimelineTarget(final Post post) {
        final Context context = getApp();
        final String name = context.getString(R.string.share_target_weixin_timeline);
        // The URL is worked out when the target is built and captured by the listener, so a later
        // click shares the same value.
        final String url = buildShareUrl(post.url);
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                StatUtils.onPostShareEvent(context, post.id, name);
                StatUtils.onEvent(context, "share_weixin_timeline");
                shareToWeiXin(context, post.title, post.intro, url, true);
                return true;
            }
        };
        Drawable icon = context.getResources().getDrawable(R.drawable.ic_share_friends);
        return new ShareTarget(name, icon, listener);
    }

    private ShareTarget getWeixinMainTarget(final Post post) {
        final Context context = getApp();
        final String name = context.getString(R.string.share_target_weixin_main);
        final String url = buildShareUrl(post.url);
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                StatUtils.onPostShareEvent(context, post.id, name);
                StatUtils.onEvent(context, "share_weixin_main");
                shareToWeiXin(context, post.title, post.intro, url, false);
                return true;
            }
        };
        Drawable icon = context.getResources().getDrawable(R.drawable.ic_share_wechat);
        return new ShareTarget(name, icon, listener);
    }

    private ShareTarget getWeiboTarget(final Post post) {
        final Context context = getApp();
        final String name = context.getString(R.string.share_target_weibo);
        final String url = buildShareUrl(post.url);
        // The Weibo text is built when the target is created, not when it is clicked, and is sent
        // along with the title, URL and thumbnail.
        final String text = getFormatShareText(context, post.title, post.intro, url);
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                StatUtils.onPostShareEvent(context, post.id, name);
                StatUtils.onEvent(context, "share_to_weibo");
                shareToWeibo(mWeiboApi, post.title, text, url, post.thumbUrl);
                return true;
            }
        };
        Drawable icon = context.getResources().getDrawable(R.drawable.ic_share_weibo);
        return new ShareTarget(name, icon, listener);
    }

    private ShareTarget getDoubanTarget(final Post post) {
        final Context context = getApp();
        final Activity activity = mActivity;
        final String name = context.getString(R.string.share_target_douban);
        final String url = buildShareUrl(post.url);
        final String text = getFormatShareText(context, post.title, post.intro, url);
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                StatUtils.onPostShareEvent(context, post.id, name);
                StatUtils.onEvent(context, "share_to_douban");
                // The compose screen receives the post title as subject, empty text and the share
                // URL.
                shareToDouban(activity, post.title, "", url);
                return true;
            }
        };
        Drawable icon = context.getResources().getDrawable(R.drawable.ic_share_douban);
        return new ShareTarget(name, icon, listener);
    }

    /**
     * 分享到微信
     *
     * @param timeline true:朋友圈 false:好友
     */
    private static void shareToWeiXin(Context context, String title, String text, String url,
                                      boolean timeline) {
        WeixinHelper.sendWebPage(context, title, text, url, timeline);
    }

    private static void shareToWeibo(IWeiboShareAPI api, String title, String text, String url, String thumb) {
        // Forwards to WeiboHelper with the API instance created in the constructor.
        WeiboHelper.sendWebPage(api, title, text, url, thumb);
    }

    private static void shareToDouban(Activity activity, String subject, String text, String url) {
        UIUtils.showCompose(activity, subject, text, url);
    }

    /**
     * The intro gets whatever remains of the 120-character budget after title and URL. For
     * example, a 20-character title and a 40-character URL leave 60, so the intro is cut by
     * safeSubString to that count; if title plus URL reach 120 or more, the intro is dropped.
     */
    private static String getFormatShareText(Context context, String title, String intro, String url) {
        int text_length = SHARE_TEXT_MAX_LENGTH;
        int text_length_no_intro = title.length() + url.length();
        int text_length_intro = text_length - text_length_no_intro;
        String short_intro = "";
        if (text_length_intro > 0) {
            short_intro = StringUtils.safeSubString(intro, text_length_intro);
        }
        return context.getString(R.string.share_post_text_format,
                title, url, short_intro);
    }

    /**
     * Uses the same trimming rule as getFormatShareText, after turning a null title into "", and
     * builds the subject from share_post_title_format.
     */
    private static Bundle getShareTextExtras(Context context, Post post) {
        String title = post.title == null ? "" : post.title;
        String shareTitle = context.getString(R.string.share_post_title_format,
                title);
        String url = buildShareUrl(post.url);

        int text_length = SHARE_TEXT_MAX_LENGTH;
        int text_length_without_intro = title.length() + url.length();
        int text_length_intro = text_length - text_length_without_intro;
        String short_intro = "";
        if (text_length_intro > 0) {
            short_intro = StringUtils.safeSubString(post.intro, text_length_intro);
        }
        String shareText = context.getString(R.string.share_post_text_format,
                title, url, short_intro);
        return getShareTextExtras(shareTitle, shareText, url);
    }

    /**
     * Subject and text are stored only when non-null. A non-empty URL also adds the three rec_
     * keys, where rec_title holds the title argument even if it is null.
     */
    private static Bundle getShareTextExtras(String title, String text,
                                             String url) {
        Bundle data = new Bundle();
        if (title != null) {
            data.putString(Intent.EXTRA_SUBJECT, title);
        }

        if (text != null) {
            data.putString(Intent.EXTRA_TEXT, text);
        }

        if (StringUtils.isNotEmpty(url)) {
            data.putString("rec_title", title);
            data.putString("rec_url", url);
            data.putBoolean("rec_douban", true);
        }
        return data;
    }

    /**
     * Returns its argument unchanged. Every share path calls it, so all targets and the generic
     * intent carry the same URL.
     */
    private static String buildShareUrl(String url) {
        return url;
    }


}
