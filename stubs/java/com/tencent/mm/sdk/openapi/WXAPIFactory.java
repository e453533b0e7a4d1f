/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk, not served). The chat app is
 * not on this machine; the IWXAPI made here stands in for it: it reports itself installed,
 * records the registered app id and keeps the last request sent to it, which a test reads with
 * getLastRequest().
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
    public static final String TAG = WXAPIFactory.class.getSimpleName();

    private static volatile SendMessageToWX.Req sLastRequest;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(appId);
    }

    /**
     * The last request the app sent to the chat app, or null.
     */
    public static SendMessageToWX.Req getLastRequest() {
        return sLastRequest;
    }

    private static class StandInApi implements IWXAPI {
        private String mAppId;

        StandInApi(String appId) {
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            Log.i(TAG, "registerApp() " + appId);
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            Log.i(TAG, "sendReq() appId=" + mAppId + " transaction=" + req.transaction
                    + " scene=" + req.scene);
            sLastRequest = req;
            return true;
        }
    }
}
