/*
 * Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk, not served): the app's handle on the
 * chat app, made by WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(SendMessageToWX.Req req);
}
