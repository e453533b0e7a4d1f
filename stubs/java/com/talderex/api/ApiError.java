/*
 * Stand-in for the maker's API client (com.talderex.api.ApiError, not served): an error answer
 * of the API server, with the HTTP status and the API's own error code read from the JSON body
 * {"code": 10002, "msg": "...", "request": "POST /v2/daily/post/1/like"}.
 */
package com.talderex.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ApiError extends Exception {

    public int status;
    public int code;
    public String msg;
    public String request;

    public ApiError(int status, int code, String msg) {
        super(msg);
        this.status = status;
        this.code = code;
        this.msg = msg;
    }

    /**
     * Builds the error from a non-2xx answer. A body that is not the API's error JSON leaves code
     * at 0 and becomes the message.
     */
    public static ApiError from(int status, String body) {
        int code = 0;
        String msg = body;
        String request = null;
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                JsonObject json = element.getAsJsonObject();
                if (json.has("code")) {
                    code = json.get("code").getAsInt();
                }
                if (json.has("msg")) {
                    msg = json.get("msg").getAsString();
                }
                if (json.has("request")) {
                    request = json.get("request").getAsString();
                }
            }
        } catch (RuntimeException e) {
            // not JSON: keep the raw body as the message
        }
        ApiError error = new ApiError(status, code, msg);
        error.request = request;
        return error;
    }

    @Override
    public String toString() {
        return "ApiError{status=" + status + ", code=" + code + ", msg=" + msg
                + ", request=" + request + "}";
    }
}
