/*
 * Stand-in for the maker's API client (com.talderex.api.scope.lifestream.LifeStreamApi, not
 * served): posts a status with a recommended link, POST v{version}/lifestream/statuses
 * (needs a session).
 */
package com.talderex.api.scope.lifestream;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.model.lifestream.Status;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class LifeStreamApi {

    private final Api mApi;
    private final String mPrefix;

    public LifeStreamApi(Api api, int apiVersion) {
        mApi = api;
        mPrefix = "v" + apiVersion + "/lifestream/";
    }

    public Status postStatus(String text, String recTitle, String recUrl)
            throws IOException, ApiError {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("text", text);
        params.put("rec_title", recTitle);
        params.put("rec_url", recUrl);
        return mApi.post(mPrefix + "statuses", params, Status.class);
    }
}
