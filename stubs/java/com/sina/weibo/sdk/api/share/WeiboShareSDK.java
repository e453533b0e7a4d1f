/*
 * Stand-in for the Weibo SDK's WeiboShareSDK (com.sina.weibo.sdk, not served). The Weibo app is
 * not on this machine; the IWeiboShareAPI made here stands in for it: it reports itself
 * installed, keeps the last request sent to it (read by a test with getLastRequest()) and answers
 * each request with success, as the Weibo app does, by starting the calling activity again
 * (single top, so it arrives in onNewIntent) with the answer in its extras, which
 * handleWeiboResponse hands to the response handler.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WeiboShareSDK {
    public static final String TAG = WeiboShareSDK.class.getSimpleName();
    public static final String EXTRA_ERR_CODE = "com.sina.weibo.sdk.extra.ERR_CODE";

    private static volatile SendMessageToWeiboRequest sLastRequest;

    /**
     * The context is the activity that gets the answers.
     */
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey, boolean checkSignature) {
        return new StandInApi(context, appKey);
    }

    /**
     * The last request the app sent to the Weibo app, or null.
     */
    public static SendMessageToWeiboRequest getLastRequest() {
        return sLastRequest;
    }

    private static class StandInApi implements IWeiboShareAPI {
        private final Context mContext;
        private final String mAppKey;

        StandInApi(Context context, String appKey) {
            mContext = context;
            mAppKey = appKey;
        }

        @Override
        public boolean registerApp() {
            Log.i(TAG, "registerApp() " + mAppKey);
            return true;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return true;
        }

        @Override
        public boolean sendRequest(SendMessageToWeiboRequest request) {
            Log.i(TAG, "sendRequest() appKey=" + mAppKey + " transaction=" + request.transaction);
            sLastRequest = request;
            Intent intent = new Intent(mContext, mContext.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(EXTRA_ERR_CODE, BaseResponse.ERR_OK);
            mContext.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResponse.ERR_OK);
            response.onResponse(baseResponse);
            return true;
        }
    }
}
