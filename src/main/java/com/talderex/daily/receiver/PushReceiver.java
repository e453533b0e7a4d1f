/*
 * Handles the push broadcast. Only the PUSH_MESSAGE action with a non-null message extra goes on.
 * The message is parsed as a JSON object into a PushMessage that is passed to
 * PushDataService.start. A malformed message is logged and dropped.
 */
package com.talderex.daily.receiver;

import android.content.Context;
import android.content.Intent;

import com.talderex.daily.api.model.PushMessage;
import com.talderex.daily.service.PushDataService;
import com.mcxiaoke.next.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receiving end of the push channel: turns the message (a JSON string with id, type, title and
 * text) into a PushMessage and hands it to PushDataService.
 */
public class PushReceiver extends BaseBroadcastReceiver {

    public static final String TAG = PushReceiver.class.getSimpleName();

    public static final String ACTION_PUSH_MESSAGE = "com.talderex.daily.hd.action.PUSH_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored without logging.
        if (!ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        LogUtils.v(TAG, "onReceive() message=" + message);
        if (message == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            PushMessage pm = new PushMessage();
            // optInt returns 0 when the key is missing or not a number, so such a message goes on
            // with id or type 0 and is not rejected.
            pm.id = json.optInt("id");
            pm.type = json.optInt("type");
            // The null fallback leaves title and text null when absent, instead of an empty
            // string.
            pm.title = json.optString("title", null);
            pm.text = json.optString("text", null);
            PushDataService.start(context, pm);
        } catch (JSONException e) {
            LogUtils.e(TAG, "onReceive() bad message: " + e);
        }
    }
}
