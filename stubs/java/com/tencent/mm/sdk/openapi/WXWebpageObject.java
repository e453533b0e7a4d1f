/*
 * Stand-in for the WeChat SDK's WXWebpageObject (com.tencent.mm.sdk, not served): the web page a
 * shared message links to.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;

    public WXWebpageObject(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }
}
