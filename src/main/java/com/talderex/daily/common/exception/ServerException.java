package com.talderex.daily.common.exception;

import com.talderex.api.ApiError;

/**
 * The server failed (HTTP 5xx). The ApiError is kept as the cause.
 */
public class ServerException extends Exception {

    public ServerException(ApiError error) {
        super(error);
    }
}
