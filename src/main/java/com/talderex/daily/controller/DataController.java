/*
 * Wraps one configured Api client and four scoped clients built from it, and exposes blocking
 * calls that pass IOException and ApiError on to the caller. The constructor runs setup. setup
 * builds the Api with its base URL and credentials, adds default headers, sets the device id and
 * timeouts, and installs a request hook. It then creates the user, life-stream, daily and feedback
 * clients from that same Api. Login and setSession act on the shared Api. Most other methods are
 * one-line delegations that turn int ids into strings and fix the format to full or lite.
 */
package com.talderex.daily.controller;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.HttpRequest;
import com.talderex.api.http.RequestInterceptor;
import com.talderex.api.scope.FeedbackApi;
import com.talderex.api.scope.UserApi;
import com.talderex.api.scope.lifestream.LifeStreamApi;
import com.talderex.daily.MainApp;
import com.talderex.daily.R;
import com.talderex.daily.api.DailyApi;
import com.talderex.daily.api.model.Comment;
import com.talderex.daily.api.model.CommentList;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.api.model.VersionInfo;
import com.talderex.daily.model.IApplication;
import com.talderex.model.Session;
import com.talderex.model.User;
import com.talderex.model.lifestream.Status;
import com.google.gson.Gson;
import com.mcxiaoke.next.utils.LogUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

public class DataController implements IApplication {
    public static final String TAG = DataController.class.getSimpleName();
    public static final boolean DEBUG = false;
    public static final int FEEDBACK_DAILY = 101;

    private MainApp mApp;
    private Api mApi;
    private UserApi mUserApi;
    private LifeStreamApi mLifeStreamApi;
    private DailyApi mDailyApi;
    private FeedbackApi mFeedbackApi;

    public DataController(MainApp app) {
        mApp = app;
        setup();
    }

    private void setup() {
        mApi = new Api(mApp, "YOUR_API_KEY", "YOUR_API_SECRET", "https://www.talderex.com/");
        // Default headers and the device id are set before any scoped client is created from this
        // Api.
        addApiDefaultHeaders();
        mApi.setUdid(getApp().getUDID());

        // The read timeout is three times the connect timeout, 30000 against 10000.
        mApi.setConnectTimeout(10000);
        mApi.setReadTimeout(30000);

        // Only logs each request URL at info level; it does not change the connection or the
        // request.
        RequestInterceptor interceptor = new RequestInterceptor() {

            @Override
            public void process(HttpURLConnection connection, HttpRequest request)
                    throws IOException {
                LogUtils.i(TAG, "HttpRequest url=" + request.getUrl());
            }
        };

        // Hook given to the Api for configuring HttpRequest objects: it asks for gzip responses,
        // attaches the logging interceptor, and answers false to trustAll.
        Api.OnConfigHttpRequest config = new Api.OnConfigHttpRequest() {
            @Override
            public void config(HttpRequest httpRequest) {
                httpRequest.acceptGzipEncoding();
                httpRequest.setRequestInterceptor(interceptor);
            }

            @Override
            public boolean trustAll(HttpRequest httpRequest) {
                return false;
            }
        };

        mApi.setOnConfigHttpRequest(config);

        mUserApi = new UserApi(mApi);
        // The 2 passed to the life-stream and daily clients matches the X-API-VERSION header value
        // set in addApiDefaultHeaders.
        mLifeStreamApi = new LifeStreamApi(mApi, 2);
        mDailyApi = new DailyApi(mApi, 2);
        mFeedbackApi = new FeedbackApi(mApi);
    }

    private void addApiDefaultHeaders() {
        // Sends the device id, API version 2, API key, platform name and numeric app version code
        // as headers.
        mApi.addHeader("X-UDID", getApp().getUDID());
        mApi.addHeader("X-API-VERSION", String.valueOf(2));
        mApi.addHeader("X-API-KEY", "YOUR_API_KEY");
        mApi.addHeader("X-PLATFORM", "Android");
        mApi.addHeader("X-APP-VERSION", String.valueOf(MainApp.getVersionCode()));
    }

    @Override
    public MainApp getApp() {
        return mApp;
    }

    public void setSession(Session session) {
        mApi.setSession(session);
    }

    public Session login(String userName, String password) throws IOException, ApiError {
        return mApi.login(userName, password);
    }

    public Session loginWithCode(String appKey, String appSecret, String loginCode)
            throws IOException, ApiError {
        return mApi.loginWithCode(appKey, appSecret, loginCode);
    }

    public void postFeedback(String content) throws IOException, ApiError {
        // Builds feedback from the active user id, the app version name and a localized title, and
        // tags it with FEEDBACK_DAILY, 101.
        String userId = getApp().getActiveUid();
        String version = MainApp.getVersionName();
        String title = getApp().getString(R.string.feedback_title);
        mFeedbackApi.feedback(userId, title, content, FEEDBACK_DAILY, version);
    }

    public VersionInfo checkVersion() throws IOException, ApiError {
        return mDailyApi.checkVersion();
    }

    public User getUser(String id) throws IOException, ApiError {
        return mUserApi.get(id);
    }

    public Stream getCurrent() throws ApiError, IOException {
        // Delegates with a null sinceId. Every stream fetch here asks for the full format.
        return getCurrent(null);
    }

    public Stream getCurrent(String sinceId) throws ApiError, IOException {
        return mDailyApi.getCurrent(sinceId, "full");
    }

    public Stream getStream(String day) throws ApiError, IOException {
        // Same as the two-argument form with sinceId null.
        return getStream(day, null);
    }

    public Stream getStream(String day, String sinceId) throws ApiError, IOException {
        return mDailyApi.getStream(day, sinceId, "full");
    }

    /**
     * getPostFull and getPostLite both go through getPost and differ only in the format string,
     * full or lite.
     */
    public Post getPostFull(int id) throws ApiError, IOException {
        return getPost(id, "full");
    }

    public Post getPostLite(int id) throws ApiError, IOException {
        return getPost(id, "lite");
    }

    public Post getPost(int id, String format) throws ApiError, IOException {
        // The int id is sent as its decimal string, so 42 becomes "42"; likePost and unlikePost
        // convert the same way.
        return mDailyApi.getPost(String.valueOf(id), format);
    }

    public String likePost(int id) throws ApiError, IOException {
        return mDailyApi.likePost(String.valueOf(id));
    }

    public String unlikePost(int id) throws ApiError, IOException {
        return mDailyApi.unlikePost(String.valueOf(id));
    }

    public Comment postComment(int id, String text) throws ApiError, IOException {
        // Unlike the post calls, the comment calls pass int ids straight to the daily client.
        return mDailyApi.postComment(id, text);
    }

    public CommentList getComments(int id, int count, int sinceId, int maxId) throws ApiError,
            IOException {
        // count, sinceId and maxId are passed on unchanged.
        return mDailyApi.getComments(id, count, sinceId, maxId);
    }

    public Comment getComment(int id) throws ApiError, IOException {
        return mDailyApi.getComment(id);
    }

    public void deleteComment(int id) throws ApiError, IOException {
        mDailyApi.deleteComment(id);
    }

    public String mergeDeviceData() throws ApiError, IOException {
        return mDailyApi.mergeDeviceData();
    }

    public Stream getLikedStream() throws ApiError, IOException {
        // Both paging bounds are null, and the format is full.
        return getLikedStream(null, null);
    }

    public Stream getLikedStream(String sinceId, String maxId) throws ApiError, IOException {
        return mDailyApi.getLikedStream(sinceId, maxId, "full");
    }

    public Gson getGson() {
        // Exposes the Gson instance held by the shared Api.
        return mApi.getGson();
    }

    public String registerDevice() throws ApiError, IOException {
        // Uses the same API key and UDID that addApiDefaultHeaders sends, so the registration
        // matches the headers on every request.
        String apiKey = "YOUR_API_KEY";
        String deviceId = getApp().getUDID();
        return mDailyApi.registerDevice(apiKey, deviceId);
    }

    public String unregisterDevice() throws ApiError, IOException {
        // Mirrors registerDevice with the same key and device id.
        String apiKey = "YOUR_API_KEY";
        String deviceId = getApp().getUDID();
        return mDailyApi.unregisterDevice(apiKey, deviceId);
    }

    public Status postStatus(String text, String recTitle, String recUrl) throws ApiError,
            IOException {
        // The only call routed through the life-stream client.
        return mLifeStreamApi.postStatus(text, recTitle, recUrl);
    }

}
