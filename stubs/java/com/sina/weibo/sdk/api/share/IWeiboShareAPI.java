/*
 * Stand-in for the Weibo SDK's IWeiboShareAPI (com.sina.weibo.sdk, not served): the app's handle
 * on the Weibo app, made by WeiboShareSDK.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {

    boolean registerApp();

    boolean isWeiboAppInstalled();

    boolean sendRequest(SendMessageToWeiboRequest request);

    /**
     * Passes the Weibo app's answer carried by the intent to the response handler. Returns false
     * when the intent carries no answer.
     */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}
