/*
 * Stand-in for the Weibo SDK's BaseResponse (com.sina.weibo.sdk, not served): the Weibo app's
 * answer to a request.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public static final int ERR_OK = 0;
    public static final int ERR_CANCEL = 1;

    public int errCode;
}
