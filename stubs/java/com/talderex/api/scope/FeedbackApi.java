/*
 * Stand-in for the maker's API client (com.talderex.api.scope.FeedbackApi, not served): sends a
 * user's feedback, POST v2/feedback. Returns the server's answer (JSON text).
 */
package com.talderex.api.scope;

import com.talderex.api.Api;
import com.talderex.api.ApiError;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FeedbackApi {

    private final Api mApi;

    public FeedbackApi(Api api) {
        mApi = api;
    }

    public String feedback(String userId, String title, String content, int type,
                           String versionName) throws IOException, ApiError {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("user_id", userId);
        params.put("title", title);
        params.put("content", content);
        params.put("type", String.valueOf(type));
        params.put("version", versionName);
        return mApi.post("v2/feedback", params);
    }
}
