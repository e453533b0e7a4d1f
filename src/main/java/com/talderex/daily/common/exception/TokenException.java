package com.talderex.daily.common.exception;

import com.talderex.api.ApiError;

/**
 * The access token was refused (HTTP 401 or an auth error code). The ApiError is kept as the
 * cause.
 */
public class TokenException extends Exception {

    public TokenException(ApiError error) {
        super(error);
    }
}
