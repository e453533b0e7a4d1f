/*
 * Stand-in for the maker's API client (com.talderex.api.scope.UserApi, not served): user
 * profiles, GET v2/user/{id}.
 */
package com.talderex.api.scope;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.model.User;

import java.io.IOException;

public class UserApi {

    private final Api mApi;

    public UserApi(Api api) {
        mApi = api;
    }

    public User get(String userId) throws IOException, ApiError {
        return mApi.get("v2/user/" + userId, null, User.class);
    }
}
