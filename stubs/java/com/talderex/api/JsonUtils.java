/*
 * Stand-in for the maker's API client (com.talderex.api.JsonUtils, not served): the one Gson
 * instance shared by the API client, its models and the app's own stores. JSON keys are the
 * snake_case forms of the field names (accessToken <-> "access_token").
 */
package com.talderex.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonUtils {

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private JsonUtils() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
