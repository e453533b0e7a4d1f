/*
 * Stand-in for the Weibo SDK's web page object (com.sina.weibo.sdk, not served): the page a
 * shared Weibo post links to, with its thumbnail.
 */
package com.sina.weibo.sdk.api.share;

public class WebpageObject {
    public String title;
    public String actionUrl;
    public String thumbUrl;
}
