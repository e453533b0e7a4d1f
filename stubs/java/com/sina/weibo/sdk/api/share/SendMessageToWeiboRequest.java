/*
 * Stand-in for the Weibo SDK's SendMessageToWeiboRequest (com.sina.weibo.sdk, not served): a post
 * to share on Weibo, its text and the web page it links to.
 */
package com.sina.weibo.sdk.api.share;

public class SendMessageToWeiboRequest {
    public String transaction;
    public String text;
    public WebpageObject mediaObject;
}
