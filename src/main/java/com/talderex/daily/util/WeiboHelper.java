package com.talderex.daily.util;

import com.mcxiaoke.next.utils.LogUtils;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WebpageObject;

/**
 * Weibo sharing through an IWeiboShareAPI. The Weibo app answers through the calling activity's
 * onNewIntent (see ShareHelper.handleWeiboResponse).
 */
public final class WeiboHelper {
    public static final boolean DEBUG = false;
    public static final String TAG = WeiboHelper.class.getSimpleName();

    /**
     * Shares a post with the text and a link to url, shown with the thumbnail at thumbUrl.
     */
    public static void sendWebPage(IWeiboShareAPI api, String title, String text, String url,
                                   String thumbUrl) {
        WebpageObject webpage = new WebpageObject();
        webpage.title = title;
        webpage.actionUrl = url;
        webpage.thumbUrl = thumbUrl;
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.text = text;
        request.mediaObject = webpage;
        boolean sent = api.sendRequest(request);
        LogUtils.v(TAG, "sendWebPage() url=" + url + " sent=" + sent);
    }
}
