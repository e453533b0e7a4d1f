/*
 * Stand-in for the maker's API client (com.talderex.api.Api, not served): the HTTP client every
 * scoped API (DailyApi, UserApi, FeedbackApi, LifeStreamApi) goes through. It sends the default
 * headers and the session's access token ("Authorization: Bearer <token>") with every request,
 * turns a non-2xx answer into ApiError and logs in with a password or a login code.
 * The system property "daily.api.url", when set, replaces the base URL given by the caller at
 * each request (used to point the app at the API server stand-in on 127.0.0.1).
 */
package com.talderex.api;

import android.content.Context;

import com.talderex.api.http.HttpRequest;
import com.talderex.model.Session;
import com.google.gson.Gson;
import com.mcxiaoke.next.utils.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Api {
    public static final String TAG = Api.class.getSimpleName();
    public static final boolean DEBUG = false;

    public static final String PROPERTY_API_URL = "daily.api.url";

    /**
     * config() is applied to each request before it is sent; trustAll() decides whether an https
     * request accepts any certificate.
     */
    public interface OnConfigHttpRequest {
        void config(HttpRequest httpRequest);

        boolean trustAll(HttpRequest httpRequest);
    }

    private final String mApiKey;
    private final String mApiSecret;
    private final String mBaseUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private int mConnectTimeout = 10000;
    private int mReadTimeout = 30000;
    private volatile Session mSession;
    private OnConfigHttpRequest mOnConfigHttpRequest;

    public Api(Context context, String apiKey, String apiSecret, String baseUrl) {
        mApiKey = apiKey;
        mApiSecret = apiSecret;
        mBaseUrl = baseUrl;
    }

    /**
     * The base URL requests go to: the "daily.api.url" setting when set (read at each request),
     * else the caller's.
     */
    public String getBaseUrl() {
        String url = System.getProperty(PROPERTY_API_URL);
        if (url == null || url.length() == 0) {
            url = mBaseUrl;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The device id, sent as X-UDID with every request.
     */
    public void setUdid(String udid) {
        mHeaders.put("X-UDID", udid);
    }

    public void setConnectTimeout(int millis) {
        mConnectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        mReadTimeout = millis;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    /**
     * Later requests carry this session's access token; null makes them anonymous.
     */
    public void setSession(Session session) {
        mSession = session;
    }

    public Session getSession() {
        return mSession;
    }

    public void setOnConfigHttpRequest(OnConfigHttpRequest config) {
        mOnConfigHttpRequest = config;
    }

    public Gson getGson() {
        return JsonUtils.getGson();
    }

    public Session login(String userName, String password) throws IOException, ApiError {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", mApiKey);
        params.put("client_secret", mApiSecret);
        params.put("grant_type", "password");
        params.put("username", userName);
        params.put("password", password);
        return newSession(post("v2/auth/token", params));
    }

    public Session loginWithCode(String clientId, String clientSecret, String code)
            throws IOException, ApiError {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        return newSession(post("v2/auth/token", params));
    }

    private Session newSession(String json) {
        Session session = getGson().fromJson(json, Session.class);
        session.created = System.currentTimeMillis();
        return session;
    }

    public String get(String path, Map<String, String> params) throws IOException, ApiError {
        return request("GET", path, params);
    }

    public String post(String path, Map<String, String> params) throws IOException, ApiError {
        return request("POST", path, params);
    }

    public String delete(String path, Map<String, String> params) throws IOException, ApiError {
        return request("DELETE", path, params);
    }

    public <T> T get(String path, Map<String, String> params, Class<T> type)
            throws IOException, ApiError {
        return getGson().fromJson(get(path, params), type);
    }

    public <T> T post(String path, Map<String, String> params, Class<T> type)
            throws IOException, ApiError {
        return getGson().fromJson(post(path, params), type);
    }

    /**
     * Sends one request to baseUrl + path; params go in the query string, or in a form body for
     * POST. Null values are left out. Returns the answer body of a 2xx answer.
     */
    public String request(String method, String path, Map<String, String> params)
            throws IOException, ApiError {
        String url = getBaseUrl() + path;
        String query = encode(params);
        boolean hasBody = "POST".equals(method);
        if (!hasBody && query.length() > 0) {
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpRequest request = new HttpRequest(method, url);
        request.timeouts(mConnectTimeout, mReadTimeout);
        for (Map.Entry<String, String> e : mHeaders.entrySet()) {
            if (e.getValue() != null) {
                request.header(e.getKey(), e.getValue());
            }
        }
        Session session = mSession;
        if (session != null && session.accessToken != null) {
            request.header("Authorization", "Bearer " + session.accessToken);
        }
        if (hasBody) {
            request.form(query);
        }
        if (mOnConfigHttpRequest != null) {
            mOnConfigHttpRequest.config(request);
            request.trustAll(mOnConfigHttpRequest.trustAll(request));
        }
        String body = request.execute();
        int status = request.getStatus();
        if (DEBUG) {
            LogUtils.v(TAG, "request() " + request + " status=" + status);
        }
        if (status < 200 || status >= 300) {
            throw ApiError.from(status, body);
        }
        return body;
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
