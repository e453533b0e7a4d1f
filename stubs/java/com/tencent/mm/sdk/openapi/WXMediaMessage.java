/*
 * Stand-in for the WeChat SDK's WXMediaMessage (com.tencent.mm.sdk, not served): a shared message
 * with its title, description and media (a web page here).
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public String title;
    public String description;
    public WXWebpageObject mediaObject;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
