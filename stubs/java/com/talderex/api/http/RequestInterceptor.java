/*
 * Stand-in for the maker's API client (com.talderex.api.http.RequestInterceptor, not served):
 * called once per request, on the opened connection, just before the request is sent.
 */
package com.talderex.api.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface RequestInterceptor {

    void process(HttpURLConnection connection, HttpRequest request) throws IOException;
}
