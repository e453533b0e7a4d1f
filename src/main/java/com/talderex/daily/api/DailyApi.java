/*
 * Wraps the daily endpoints as one method each. Every method joins mPrefix with a path, puts its
 * query or form values in an insertion-ordered map and hands both to the shared Api's get, post or
 * delete. The Api either parses the reply into the given model class or returns it as a string.
 * Besides the Api and the prefix, the class keeps no state between calls.
 */
package com.talderex.daily.api;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.daily.api.model.Comment;
import com.talderex.daily.api.model.CommentList;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.api.model.VersionInfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The daily stream API, under v{apiVersion}/daily/ on the shared Api (same base URL, headers and
 * session). Every method throws the Api's IOException or ApiError unchanged.
 */
public class DailyApi {
    public static final String TAG = DailyApi.class.getSimpleName();
    public static final boolean DEBUG = false;

    /**
     * The liked stream has no day of its own; the app stores it under this date.
     */
    public static final String LIKED_STREAM_DATE = "2000-01-01";

    private final Api mApi;
    private final String mPrefix;

    public DailyApi(Api api, int apiVersion) {
        mApi = api;
        // For apiVersion 2 the prefix is "v2/daily/", so checkVersion asks for "v2/daily/version".
        mPrefix = "v" + apiVersion + "/daily/";
    }

    public VersionInfo checkVersion() throws IOException, ApiError {
        return mApi.get(mPrefix + "version", null, VersionInfo.class);
    }

    public Stream getCurrent(String sinceId, String format) throws IOException, ApiError {
        // LinkedHashMap keeps the parameters in the order they are put.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("since_id", sinceId);
        params.put("format", format);
        return mApi.get(mPrefix + "stream/current", params, Stream.class);
    }

    /**
     * day is "YYYY-MM-DD".
     */
    public Stream getStream(String day, String sinceId, String format)
            throws IOException, ApiError {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("since_id", sinceId);
        params.put("format", format);
        // The day is appended unchanged after stream/date/, so the path carries whatever format
        // the caller passes.
        return mApi.get(mPrefix + "stream/date/" + day, params, Stream.class);
    }

    public Post getPost(String id, String format) throws IOException, ApiError {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("format", format);
        return mApi.get(mPrefix + "post/" + id, params, Post.class);
    }

    public String likePost(String id) throws IOException, ApiError {
        // Liking is a POST to post/{id}/like and unliking is a DELETE to the same path; both
        // return the reply body as a string.
        return mApi.post(mPrefix + "post/" + id + "/like", null);
    }

    public String unlikePost(String id) throws IOException, ApiError {
        return mApi.delete(mPrefix + "post/" + id + "/like", null);
    }

    public Comment postComment(int postId, String text) throws IOException, ApiError {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("text", text);
        // The text is the only parameter, and the reply is parsed as the new Comment.
        return mApi.post(mPrefix + "post/" + postId + "/comments", params, Comment.class);
    }

    /**
     * Newest first. count, sinceId and maxId of 0 are left out.
     */
    public CommentList getComments(int postId, int count, int sinceId, int maxId)
            throws IOException, ApiError {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Values of 0 or below become null: for count 20, sinceId 0 and maxId 57 the map holds
        // count "20", since_id null and max_id "57".
        params.put("count", count > 0 ? String.valueOf(count) : null);
        params.put("since_id", sinceId > 0 ? String.valueOf(sinceId) : null);
        params.put("max_id", maxId > 0 ? String.valueOf(maxId) : null);
        return mApi.get(mPrefix + "post/" + postId + "/comments", params, CommentList.class);
    }

    public Comment getComment(int commentId) throws IOException, ApiError {
        return mApi.get(mPrefix + "comment/" + commentId, null, Comment.class);
    }

    public void deleteComment(int commentId) throws IOException, ApiError {
        // The reply body is discarded; failures still surface as IOException or ApiError.
        mApi.delete(mPrefix + "comment/" + commentId, null);
    }

    /**
     * Moves the likes made anonymously on this device (X-UDID) to the logged-in user.
     */
    public String mergeDeviceData() throws IOException, ApiError {
        return mApi.post(mPrefix + "user/merge_device_data", null);
    }

    /**
     * The liked posts of the user, or of the device when anonymous, last liked first. The stream
     * comes back dated LIKED_STREAM_DATE.
     */
    public Stream getLikedStream(String sinceId, String maxId, String format)
            throws IOException, ApiError {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("since_id", sinceId);
        params.put("max_id", maxId);
        params.put("format", format);
        Stream stream = mApi.get(mPrefix + "user/likes", params, Stream.class);
        // Whatever date the server sends is overwritten, so streams returned here carry
        // LIKED_STREAM_DATE.
        stream.date = LIKED_STREAM_DATE;
        return stream;
    }

    public String registerDevice(String apiKey, String deviceId) throws IOException, ApiError {
        // Register and unregister send the same api_key and udid pair built by deviceParams and
        // differ only in POST versus DELETE.
        return mApi.post(mPrefix + "device", deviceParams(apiKey, deviceId));
    }

    public String unregisterDevice(String apiKey, String deviceId)
            throws IOException, ApiError {
        return mApi.delete(mPrefix + "device", deviceParams(apiKey, deviceId));
    }

    private static Map<String, String> deviceParams(String apiKey, String deviceId) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("api_key", apiKey);
        params.put("udid", deviceId);
        return params;
    }
}
