/*
 * Shares links to WeChat. Every call gets the IWXAPI from MainApp through getApi instead of
 * keeping its own reference, so the app object owns that instance. register ties the API to
 * WEIXIN_APP_ID and is expected to run before any send. sendWebPage wraps the url in a web page
 * message, picks the chat or the timeline, and hands the message to WeChat.
 */
package com.talderex.daily.wxapi;

import android.content.Context;

import com.talderex.daily.MainApp;
import com.mcxiaoke.next.utils.LogUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * WeChat sharing through the IWXAPI held by MainApp.
 */
public final class WeixinHelper {
    public static final boolean DEBUG = false;
    public static final String TAG = WeixinHelper.class.getSimpleName();

    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    private static IWXAPI getApi(Context context) {
        return MainApp.get(context).getWeixinApi();
    }

    public static void register(Context context) {
        getApi(context).registerApp(WEIXIN_APP_ID);
    }

    public static boolean isAppInstalled(Context context) {
        return getApi(context).isWXAppInstalled();
    }

    /**
     * Shares a link to url, to the timeline if timeline is true, else to a chat.
     */
    public static void sendWebPage(Context context, String title, String description, String url,
                                   boolean timeline) {
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(url));
        message.title = title;
        message.description = description;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id comes from the millisecond clock, so two sends in the same
        // millisecond share an id.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // true selects WXSceneTimeline and false selects WXSceneSession, a single chat.
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // sent only says whether the request was handed over; it is logged and not returned, so
        // callers cannot react to a failed send.
        boolean sent = getApi(context).sendReq(req);
        LogUtils.v(TAG, "sendWebPage() url=" + url + " timeline=" + timeline + " sent=" + sent);
    }
}
