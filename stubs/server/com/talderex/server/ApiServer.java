/*
 * Stand-in for the Daily API server (test scope): a small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1 on a free port, that answers every call of the
 * API client stand-in (com.talderex.api.*) and of DailyApi from its own in-memory store, built
 * from /api-data.json on the class path (stubs/server/api-data.json).
 *
 * Post and comment dates in the data file are relative ("day": 0 today, -1 yesterday, ...;
 * "time": "HH:mm") and are resolved at load time: the day key "yyyy-MM-dd" in the JVM's time
 * zone (the one the app's JDateTime uses for its stream dates), created_at as
 * "yyyy-MM-dd HH:mm:ss" in GMT+8 (what DateUtils.parseDate reads). Relative "images/..." URLs
 * become URLs of this server, which draws a small PNG for each.
 *
 * Requests are identified by "Authorization: Bearer <token>" (a user) or else by the X-UDID
 * header (an anonymous device). Errors are JSON {"code", "msg", "request"} with the codes the
 * app's ErrorHandler knows.
 *
 * Point the app at it with System.setProperty("daily.api.url", server.getUrl()).
 *
 * It also stands in for the account service's register page (GET /accounts/register, what
 * RegisterActivity shows; point it here with the "daily.account.url" property): sign-up itself
 * is not rebuilt, the page shows the activation link of the fixed user REGISTER_USER.
 */
package com.talderex.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class ApiServer {

    public static final String DATA_FILE = "/api-data.json";

    private static final int PAGE_SIZE = 20;
    private static final int COMMENT_MAX_LENGTH = 500;
    private static final long SESSION_SECONDS = 30L * 24 * 3600;
    /** The user the register page "activates". */
    public static final String REGISTER_USER = "bob";

    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mUrl;

    // the store; guarded by this
    private final Map<Integer, JsonObject> mPosts = new HashMap<>();
    private final Map<Integer, String> mPostDays = new HashMap<>();
    private final Map<Integer, JsonObject> mUsers = new LinkedHashMap<>();
    private final Map<Integer, String> mPasswords = new HashMap<>();
    private final Map<String, Integer> mSessions = new HashMap<>();
    private final Map<String, Integer> mLoginCodes = new HashMap<>();
    // "u:<userId>" or "d:<udid>" -> liked post ids, last liked first
    private final Map<String, List<Integer>> mLikes = new HashMap<>();
    private final TreeMap<Integer, JsonObject> mComments = new TreeMap<>();
    private final Set<String> mDevices = new LinkedHashSet<>();
    private final List<JsonObject> mFeedbacks = new ArrayList<>();
    private final List<JsonObject> mStatuses = new ArrayList<>();
    private JsonObject mVersion;

    private final Map<String, int[]> mImageSizes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mImages = new ConcurrentHashMap<>();

    /**
     * Starts a server on a free port of 127.0.0.1 with the store loaded from /api-data.json.
     */
    public static ApiServer start() throws IOException {
        return new ApiServer();
    }

    private ApiServer() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        load();
        mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ApiServer");
                t.setDaemon(true);
                return t;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ApiServer.this.handle(exchange);
            }
        });
        mServer.start();
    }

    /**
     * The base URL, ending with "/".
     */
    public String getUrl() {
        return mUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    // ---- accessors for the account-service stand-in and tests ----

    /**
     * Issues a one-time login code for the user (uid or name), to be used with the
     * authorization_code grant of v2/auth/token.
     */
    public synchronized String issueLoginCode(String userName) {
        Integer userId = findUser(userName);
        if (userId == null) {
            throw new IllegalArgumentException("no such user: " + userName);
        }
        String code = newToken();
        mLoginCodes.put(code, userId);
        return code;
    }

    /**
     * Renames the user (uid or name), as the user would on the account service.
     */
    public synchronized void renameUser(String userName, String newName) {
        mUsers.get(findUser(userName)).addProperty("name", newName);
    }

    public synchronized void setVersion(int versionCode, String versionName, String url,
                                        boolean forceUpdate) {
        mVersion = new JsonObject();
        mVersion.addProperty("version_code", versionCode);
        mVersion.addProperty("version_name", versionName);
        mVersion.addProperty("url", url);
        mVersion.addProperty("force_update", forceUpdate);
    }

    /**
     * userOrUdid is a user id ("1001") or a device's X-UDID.
     */
    public synchronized boolean isLiked(int postId, String userOrUdid) {
        return likes("u:" + userOrUdid).contains(postId)
                || likes("d:" + userOrUdid).contains(postId);
    }

    public synchronized int getCommentCount(int postId) {
        return commentIds(postId).size();
    }

    public synchronized Set<String> getDevices() {
        return new LinkedHashSet<>(mDevices);
    }

    /**
     * The content of the last feedback received, or null.
     */
    public synchronized String getLastFeedback() {
        return mFeedbacks.isEmpty() ? null : text(mFeedbacks.get(mFeedbacks.size() - 1), "content");
    }

    /**
     * The text of the last status posted, or null.
     */
    public synchronized String getLastStatus() {
        return mStatuses.isEmpty() ? null : text(mStatuses.get(mStatuses.size() - 1), "text");
    }

    /**
     * Publishes a new post in today's stream, now, shaped like post 116 (what the editors do
     * before a new-post push).
     */
    public synchronized void publish(int id, String title) {
        JsonObject post = mPosts.get(116).deepCopy();
        Date now = new Date();
        post.addProperty("id", id);
        post.addProperty("title", title);
        post.addProperty("content", "<p>" + title + "</p>");
        post.addProperty("url", "http://moment.talderex.com/post/" + id);
        post.addProperty("created_at", timeFormat().format(now));
        mPosts.put(id, post);
        mPostDays.put(id, dayFormat().format(now));
    }

    // ---- loading ----

    private void load() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IOException(DATA_FILE + " not found on the class path");
        }
        JsonObject data;
        try {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } finally {
            in.close();
        }
        if (data.has("version")) {
            mVersion = data.getAsJsonObject("version");
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            int id = u.get("id").getAsInt();
            JsonObject user = new JsonObject();
            user.addProperty("id", String.valueOf(id));
            user.addProperty("uid", text(u, "uid"));
            user.addProperty("name", text(u, "name"));
            user.addProperty("avatar", image(text(u, "avatar"), 64, 64));
            user.addProperty("large_avatar", user.get("avatar").getAsString());
            user.addProperty("alt", "http://www.talderex.com/people/" + text(u, "uid") + "/");
            mUsers.put(id, user);
            mPasswords.put(id, text(u, "password"));
            List<Integer> likes = likes("u:" + id);
            if (u.has("likes")) {
                for (JsonElement like : u.getAsJsonArray("likes")) {
                    likes.add(like.getAsInt());
                }
            }
        }
        for (JsonElement e : data.getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            int id = p.get("id").getAsInt();
            Date created = resolve(p);
            mPostDays.put(id, dayFormat().format(created));
            p.addProperty("created_at", timeFormat().format(created));
            JsonObject author = p.getAsJsonObject("author");
            if (author != null && author.has("avatar")) {
                author.addProperty("avatar", image(text(author, "avatar"), 64, 64));
            }
            resolveImages(p.getAsJsonArray("photos"));
            resolveImages(p.getAsJsonArray("thumbs"));
            if (!p.has("thumb_url") && p.has("thumbs")) {
                p.addProperty("thumb_url", p.getAsJsonArray("thumbs").get(0).getAsJsonObject()
                        .getAsJsonObject("medium").get("url").getAsString());
            }
            mPosts.put(id, p);
        }
        for (JsonElement e : data.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("created", timeFormat().format(resolve(c)));
            mComments.put(c.get("id").getAsInt(), c);
        }
    }

    /**
     * Turns "day" and "time" into a date, and removes them. Today's times are squeezed into the
     * part of the day already past (same order), so no post or comment is in the future.
     */
    private static Date resolve(JsonObject o) {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int day = o.remove("day").getAsInt();
        cal.add(Calendar.DAY_OF_MONTH, day);
        long start = cal.getTimeInMillis();
        String[] time = o.remove("time").getAsString().split(":");
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        if (day == 0) {
            return new Date(start + (cal.getTimeInMillis() - start) * (now - start) / 86400000L);
        }
        return cal.getTime();
    }

    private void resolveImages(JsonArray images) {
        if (images == null) {
            return;
        }
        for (JsonElement e : images) {
            JsonObject medium = e.getAsJsonObject().getAsJsonObject("medium");
            medium.addProperty("url", image(text(medium, "url"),
                    medium.get("width").getAsInt(), medium.get("height").getAsInt()));
        }
    }

    /**
     * Makes a relative image path a URL of this server and records the size to draw it at.
     */
    private String image(String path, int width, int height) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        mImageSizes.put(path, new int[]{width, height});
        return mUrl + path;
    }

    private static SimpleDateFormat dayFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return df;
    }

    // ---- HTTP ----

    private static final class Request {
        String method;
        String path;
        Map<String, String> params = new HashMap<>();
        HttpExchange exchange;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }
    }

    private static final class Fail extends Exception {
        final int status;
        final int code;

        Fail(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request req = new Request();
            req.exchange = exchange;
            req.method = exchange.getRequestMethod();
            req.path = exchange.getRequestURI().getPath().substring(1);
            parseParams(exchange.getRequestURI().getRawQuery(), req.params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null
                    && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseParams(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8),
                        req.params);
            }
            if ("GET".equals(req.method) && req.path.equals("accounts/register")) {
                send(exchange, 200, "text/html; charset=utf-8",
                        registerPage(req).getBytes(StandardCharsets.UTF_8), false);
                return;
            }
            if ("GET".equals(req.method) && mImageSizes.containsKey(req.path)) {
                send(exchange, 200, "image/png", image(req.path), false);
                return;
            }
            int status = 200;
            JsonElement body;
            try {
                synchronized (this) {
                    body = route(req);
                }
            } catch (Fail f) {
                status = f.status;
                JsonObject error = new JsonObject();
                error.addProperty("code", f.code);
                error.addProperty("msg", f.getMessage());
                error.addProperty("request", req.method + " /" + req.path);
                body = error;
            } catch (RuntimeException e) {
                status = 500;
                JsonObject error = new JsonObject();
                error.addProperty("code", 999);
                error.addProperty("msg", String.valueOf(e));
                error.addProperty("request", req.method + " /" + req.path);
                body = error;
            }
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            send(exchange, status, "application/json; charset=utf-8",
                    mGson.toJson(body).getBytes(StandardCharsets.UTF_8),
                    accept != null && accept.contains("gzip"));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body,
                             boolean gzip) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (gzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(status, 0);
            OutputStream out = new GZIPOutputStream(exchange.getResponseBody());
            out.write(body);
            out.close();
        } else {
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void parseParams(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A PNG of one of the data file's images, of its recorded size, coloured after its name.
     */
    private byte[] image(String path) throws IOException {
        byte[] png = mImages.get(path);
        if (png == null) {
            int[] size = mImageSizes.get(path);
            int w = size[0];
            int h = size[1];
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x808080 | (path.hashCode() & 0x7f7f7f)));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.drawLine(0, 0, w - 1, h - 1);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            mImages.put(path, png);
        }
        return png;
    }

    /**
     * The register page after sign-up: a link on the app's scheme (the "schema" parameter) that
     * carries a one-time login code, which the app trades at v2/auth/token.
     */
    private String registerPage(Request req) {
        String schema = req.param("schema") == null ? "doubandaily" : req.param("schema");
        String link = schema + "://activated?login_code=" + issueLoginCode(REGISTER_USER);
        return "<html><body><p>Your account is active.</p><a href=\"" + link
                + "\">Back to the app</a></body></html>";
    }

    // ---- routes ----

    private Matcher mMatcher;

    private boolean is(Request req, String method, String regex) {
        mMatcher = Pattern.compile(regex).matcher(req.path);
        return method.equals(req.method) && mMatcher.matches();
    }

    private int group(int index) {
        return Integer.parseInt(mMatcher.group(index));
    }

    private JsonElement route(Request req) throws Fail {
        if (is(req, "POST", "v2/auth/token")) {
            return login(req);
        }
        // every other call checks the token, when one is sent
        Integer userId = currentUser(req);
        if (is(req, "GET", "v2/user/([^/]+)")) {
            Integer id = findUser(mMatcher.group(1));
            if (id == null) {
                throw new Fail(404, 13000, "user not found");
            }
            return mUsers.get(id);
        }
        if (is(req, "POST", "v2/feedback")) {
            return feedback(req, userId);
        }
        if (is(req, "POST", "v2/lifestream/statuses")) {
            return postStatus(req, userId);
        }
        if (is(req, "GET", "v2/daily/version")) {
            if (mVersion == null) {
                throw new Fail(404, 16000, "version not found");
            }
            return mVersion;
        }
        if (is(req, "GET", "v2/daily/stream/current")) {
            String latest = null;
            for (String day : mPostDays.values()) {
                if (latest == null || day.compareTo(latest) > 0) {
                    latest = day;
                }
            }
            return stream(req, latest, userId);
        }
        if (is(req, "GET", "v2/daily/stream/date/([0-9-]+)")) {
            return stream(req, mMatcher.group(1), userId);
        }
        if (is(req, "GET", "v2/daily/post/(\\d+)")) {
            return postJson(findPost(group(1)), req.param("format"), likeKey(req, userId));
        }
        if (is(req, "POST", "v2/daily/post/(\\d+)/like")) {
            return like(req, userId, group(1), true);
        }
        if (is(req, "DELETE", "v2/daily/post/(\\d+)/like")) {
            return like(req, userId, group(1), false);
        }
        if (is(req, "GET", "v2/daily/post/(\\d+)/comments")) {
            return comments(req, group(1));
        }
        if (is(req, "POST", "v2/daily/post/(\\d+)/comments")) {
            return postComment(req, userId, group(1));
        }
        if (is(req, "GET", "v2/daily/comment/(\\d+)")) {
            return commentJson(findComment(group(1)));
        }
        if (is(req, "DELETE", "v2/daily/comment/(\\d+)")) {
            return deleteComment(userId, group(1));
        }
        if (is(req, "POST", "v2/daily/user/merge_device_data")) {
            return mergeDeviceData(req, userId);
        }
        if (is(req, "GET", "v2/daily/user/likes")) {
            return likedStream(req, userId);
        }
        if (is(req, "POST", "v2/daily/device")) {
            return device(req, true);
        }
        if (is(req, "DELETE", "v2/daily/device")) {
            return device(req, false);
        }
        throw new Fail(404, 1001, "unknown uri");
    }

    private Integer currentUser(Request req) throws Fail {
        String auth = req.header("Authorization");
        if (auth == null || auth.isEmpty()) {
            return null;
        }
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : auth.trim();
        Integer userId = mSessions.get(token);
        if (userId == null) {
            throw new Fail(401, 106, "invalid access token");
        }
        return userId;
    }

    private static String likeKey(Request req, Integer userId) {
        if (userId != null) {
            return "u:" + userId;
        }
        String udid = req.header("X-UDID");
        return udid == null || udid.isEmpty() ? null : "d:" + udid;
    }

    private static Integer needLogin(Integer userId) throws Fail {
        if (userId == null) {
            throw new Fail(403, 14000, "need login");
        }
        return userId;
    }

    private JsonElement login(Request req) throws Fail {
        String grant = req.param("grant_type");
        Integer userId;
        if ("password".equals(grant)) {
            String name = req.param("username");
            String password = req.param("password");
            if (name == null || password == null) {
                throw new Fail(400, 1002, "missing username or password");
            }
            userId = findUser(name);
            if (userId == null || !password.equals(mPasswords.get(userId))) {
                throw new Fail(400, 120, "username and password mismatch");
            }
        } else if ("authorization_code".equals(grant)) {
            String code = req.param("code");
            if (code == null) {
                throw new Fail(400, 1002, "missing code");
            }
            userId = mLoginCodes.remove(code);
            if (userId == null) {
                throw new Fail(400, 1000, "invalid login code");
            }
        } else {
            throw new Fail(400, 1002, "unsupported grant_type");
        }
        String token = newToken();
        mSessions.put(token, userId);
        JsonObject session = new JsonObject();
        session.addProperty("user_id", userId);
        session.addProperty("access_token", token);
        session.addProperty("refresh_token", newToken());
        session.addProperty("expires_in", SESSION_SECONDS);
        return session;
    }

    private JsonElement stream(Request req, String day, Integer userId) throws Fail {
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, String> e : mPostDays.entrySet()) {
            if (e.getValue().equals(day)) {
                ids.add(e.getKey());
            }
        }
        if (ids.isEmpty()) {
            throw new Fail(404, 10001, "no stream for date " + day);
        }
        // newest first
        ids.sort((a, b) -> text(mPosts.get(b), "created_at")
                .compareTo(text(mPosts.get(a), "created_at")));
        int sinceId = intParam(req, "since_id");
        JsonArray posts = new JsonArray();
        for (int id : ids) {
            if (id > sinceId) {
                posts.add(postJson(mPosts.get(id), req.param("format"), likeKey(req, userId)));
            }
        }
        JsonObject stream = new JsonObject();
        stream.addProperty("date", day);
        stream.addProperty("total", ids.size());
        stream.add("posts", posts);
        return stream;
    }

    /**
     * The post as the requester sees it: with its comment count and liked state; "lite" leaves
     * out the content.
     */
    private JsonObject postJson(JsonObject stored, String format, String likeKey) {
        JsonObject post = stored.deepCopy();
        int id = post.get("id").getAsInt();
        if ("lite".equals(format)) {
            post.remove("content");
        }
        post.addProperty("comments_count", commentIds(id).size());
        post.addProperty("liked", likeKey != null && likes(likeKey).contains(id));
        return post;
    }

    private JsonObject findPost(int id) throws Fail {
        JsonObject post = mPosts.get(id);
        if (post == null) {
            throw new Fail(404, 10000, "post not found");
        }
        return post;
    }

    private JsonElement like(Request req, Integer userId, int postId, boolean like) throws Fail {
        String key = likeKey(req, userId);
        if (key == null) {
            throw new Fail(403, 14001, "need login or device");
        }
        findPost(postId);
        List<Integer> likes = likes(key);
        if (like) {
            if (likes.contains(postId)) {
                throw new Fail(400, 10002, "post already liked");
            }
            likes.add(0, postId);
        } else {
            if (!likes.remove((Integer) postId)) {
                throw new Fail(400, 10003, "post not liked yet");
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", postId);
        result.addProperty("liked", like);
        return result;
    }

    private JsonElement likedStream(Request req, Integer userId) throws Fail {
        String key = likeKey(req, userId);
        if (key == null) {
            throw new Fail(403, 14001, "need login or device");
        }
        List<Integer> ids = new ArrayList<>(likes(key));
        int sinceId = intParam(req, "since_id");
        int maxId = intParam(req, "max_id");
        if (sinceId > 0 && ids.contains(sinceId)) {
            ids = ids.subList(0, ids.indexOf(sinceId));
        }
        if (maxId > 0) {
            int index = ids.indexOf(maxId);
            ids = index < 0 ? new ArrayList<Integer>() : ids.subList(index + 1, ids.size());
        }
        int count = intParam(req, "count");
        count = count > 0 ? count : PAGE_SIZE;
        JsonArray posts = new JsonArray();
        for (int id : ids) {
            if (posts.size() < count && mPosts.containsKey(id)) {
                posts.add(postJson(mPosts.get(id), req.param("format"), key));
            }
        }
        JsonObject stream = new JsonObject();
        stream.addProperty("total", likes(key).size());
        stream.add("posts", posts);
        return stream;
    }

    private JsonElement mergeDeviceData(Request req, Integer userId) throws Fail {
        needLogin(userId);
        String udid = req.header("X-UDID");
        List<Integer> deviceLikes = udid == null ? null : mLikes.remove("d:" + udid);
        List<Integer> userLikes = likes("u:" + userId);
        int merged = 0;
        if (deviceLikes != null) {
            // oldest first, so the newest device like ends up on top
            for (int i = deviceLikes.size() - 1; i >= 0; i--) {
                Integer id = deviceLikes.get(i);
                if (!userLikes.contains(id)) {
                    userLikes.add(0, id);
                    merged++;
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("merged", merged);
        return result;
    }

    private List<Integer> commentIds(int postId) {
        List<Integer> ids = new ArrayList<>();
        for (JsonObject c : mComments.descendingMap().values()) {
            if (c.get("post_id").getAsInt() == postId) {
                ids.add(c.get("id").getAsInt());
            }
        }
        return ids;
    }

    private JsonElement comments(Request req, int postId) throws Fail {
        findPost(postId);
        List<Integer> ids = commentIds(postId);
        int sinceId = intParam(req, "since_id");
        int maxId = intParam(req, "max_id");
        int count = intParam(req, "count");
        count = count > 0 ? count : PAGE_SIZE;
        JsonArray comments = new JsonArray();
        for (int id : ids) {
            if (comments.size() < count && id > sinceId && (maxId <= 0 || id < maxId)) {
                comments.add(commentJson(mComments.get(id)));
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("total", ids.size());
        list.add("comments", comments);
        return list;
    }

    private JsonObject findComment(int id) throws Fail {
        JsonObject comment = mComments.get(id);
        if (comment == null) {
            throw new Fail(404, 18000, "comment not found");
        }
        return comment;
    }

    private JsonObject commentJson(JsonObject stored) {
        JsonObject comment = new JsonObject();
        comment.add("id", stored.get("id"));
        comment.add("content", stored.get("content"));
        comment.add("created", stored.get("created"));
        comment.add("author", author(stored.get("user_id").getAsInt()));
        return comment;
    }

    private JsonObject author(int userId) {
        JsonObject user = mUsers.get(userId);
        JsonObject author = new JsonObject();
        for (String name : new String[]{"id", "uid", "name", "avatar", "alt"}) {
            author.add(name, user.get(name));
        }
        return author;
    }

    private JsonElement postComment(Request req, Integer userId, int postId) throws Fail {
        needLogin(userId);
        findPost(postId);
        String text = req.param("text");
        text = text == null ? "" : text.trim();
        if (text.isEmpty()) {
            throw new Fail(400, 18002, "empty comment");
        }
        if (text.length() > COMMENT_MAX_LENGTH) {
            throw new Fail(400, 18004, "comment too long");
        }
        int id = mComments.isEmpty() ? 1 : mComments.lastKey() + 1;
        JsonObject comment = new JsonObject();
        comment.addProperty("id", id);
        comment.addProperty("post_id", postId);
        comment.addProperty("user_id", userId);
        comment.addProperty("content", text);
        comment.addProperty("created", timeFormat().format(new Date()));
        mComments.put(id, comment);
        return commentJson(comment);
    }

    private JsonElement deleteComment(Integer userId, int commentId) throws Fail {
        needLogin(userId);
        JsonObject comment = findComment(commentId);
        if (comment.get("user_id").getAsInt() != userId) {
            throw new Fail(403, 18001, "only own comments can be deleted");
        }
        mComments.remove(commentId);
        return commentJson(comment);
    }

    private JsonElement device(Request req, boolean register) throws Fail {
        String apiKey = req.param("api_key");
        String udid = req.param("udid");
        if (apiKey == null || udid == null) {
            throw new Fail(400, 11000, "invalid device params");
        }
        if (register && !mDevices.add(udid)) {
            throw new Fail(400, 11002, "device already registered");
        }
        if (!register && !mDevices.remove(udid)) {
            throw new Fail(404, 11003, "device not registered");
        }
        JsonObject result = new JsonObject();
        result.addProperty("udid", udid);
        result.addProperty("registered", register);
        return result;
    }

    private JsonElement feedback(Request req, Integer userId) throws Fail {
        if (req.param("content") == null) {
            throw new Fail(400, 1002, "missing content");
        }
        JsonObject feedback = new JsonObject();
        feedback.addProperty("id", mFeedbacks.size() + 1);
        for (String name : new String[]{"user_id", "title", "content", "type", "version"}) {
            feedback.addProperty(name, req.param(name));
        }
        feedback.addProperty("udid", req.header("X-UDID"));
        feedback.addProperty("created", timeFormat().format(new Date()));
        mFeedbacks.add(feedback);
        JsonObject result = new JsonObject();
        result.add("id", feedback.get("id"));
        return result;
    }

    private JsonElement postStatus(Request req, Integer userId) throws Fail {
        needLogin(userId);
        if (req.param("text") == null && req.param("rec_url") == null) {
            throw new Fail(400, 1002, "missing text");
        }
        JsonObject status = new JsonObject();
        status.addProperty("id", String.valueOf(mStatuses.size() + 1));
        status.addProperty("text", req.param("text"));
        status.addProperty("created_at", timeFormat().format(new Date()));
        status.add("author", author(userId));
        status.addProperty("rec_title", req.param("rec_title"));
        status.addProperty("rec_url", req.param("rec_url"));
        mStatuses.add(status);
        return status;
    }

    // ---- helpers ----

    private List<Integer> likes(String key) {
        List<Integer> likes = mLikes.get(key);
        if (likes == null) {
            likes = new ArrayList<>();
            mLikes.put(key, likes);
        }
        return likes;
    }

    /**
     * A user id for a user id, uid or name.
     */
    private Integer findUser(String name) {
        for (Map.Entry<Integer, JsonObject> e : mUsers.entrySet()) {
            JsonObject u = e.getValue();
            if (name.equals(text(u, "id")) || name.equals(text(u, "uid"))
                    || name.equals(text(u, "name"))) {
                return e.getKey();
            }
        }
        return null;
    }

    private static int intParam(Request req, String name) throws Fail {
        String value = req.param(name);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Fail(400, 1002, "bad " + name);
        }
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
