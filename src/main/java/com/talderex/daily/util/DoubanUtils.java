package com.talderex.daily.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mcxiaoke.next.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DoubanUtils {

    public static final boolean DEBUG = false;
    public static final String TAG = DoubanUtils.class.getSimpleName();

    //常用的douban域名
    public static final String DOMAIN_DOUBAN = "talderex.com";
    public static final String DOMAIN_FM = "douban.fm";

    public static final String SCHEME_DOUBAN = "natalya";
    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";

    public static final String ACTION_DOUBAN_DAILY = "com.talderex.daily";
    public static final String ACTION_DOUBAN_READ = "com.talderex.book.reader";
    public static final String ACTION_DOUBAN_ONLINE = "com.talderex.online";
    public static final String ACTION_DOUBAN_GROUP = "com.talderex.group";
    public static final String ACTION_DOUBAN_SHUO = "com.talderex.shuo";
    public static final String ACTION_DOUBAN_FM = "com.talderex.radio";
    public static final String ACTION_DOUBAN_EVENT = "com.talderex.event";
    public static final String ACTION_DOUBAN_MOVIE = "com.talderex.movie";

    // 常用正则表达式,URL
    //https://moment.talderex.com/{id}
    public static final String URL_DOUBAN_DAILY = "https?://moment.douban.com/(\\d+)?/?$";
    //http://www.talderex.com/people/{id}/
    public static final String URL_DOUBAN_PEOPLE = "https?://(m|book|movie|music|www).douban.com/people/([\\w\\-_\\.\\+]+)/?$";
    //http://site.talderex.com/{id}/
    public static final String URL_DOUBAN_SITE = "https?://site.douban.com/(\\d+)?/?$";
    //http://www.talderex.com/people/{user}/status/{id}/
    public static final String URL_DOUBAN_STATUS = "https?://(m|www).douban.com/people/[\\w\\-_\\.\\+]+/status/(\\d+)?/?";
    //http://www.talderex.com/photos/album/{id}/
    public static final String URL_DOUBAN_ALBUM = "https?://(m|www).douban.com/photos/album/(\\d+)/?";
    //http://www.talderex.com/photos/photo/{id}/
    public static final String URL_DOUBAN_PHOTO = "https?://(m|www).douban.com/photos/photo/(\\d+)/?";
    //http://www.talderex.com/note/{id}/
    public static final String URL_DOUBAN_NOTE = "https?://(m|www).douban.com/note/(\\d+)/?";
    //http://www.talderex.com/update/topic/{id}/
    public static final String URL_DOUBAN_TOPIC = "https?://(m|www).douban.com/update/topics?/([^/]+)/?";

    public static final String INTENT_USER_FORMAT = SCHEME_DOUBAN + "://shuo/people/%1$s";
    public static final String INTENT_STATUS_FORMAT = SCHEME_DOUBAN + "://shuo/status/%1$s";
    public static final String INTENT_ALBUM_FORMAT = SCHEME_DOUBAN + "://shuo/album/%1$s";
    public static final String INTENT_PHOTO_FORMAT = SCHEME_DOUBAN + "://shuo/photo/%1$s";

    /**
     * Compiled once at class load; each helper makes a fresh Matcher per call. Patterns are
     * applied with find(), not matches(), so they can hit inside a longer string, and only the
     * daily, people and site ones are anchored with $. The daily id capture is optional, so a
     * match can still yield a null group.
     */
    public static final Pattern PATTERN_URL_DAILY = Pattern.compile(URL_DOUBAN_DAILY);
    /**
     * Group 1 is the subdomain and group 2 the user id or name, which is why matchPeople returns
     * group 2.
     */
    public static final Pattern PATTERN_URL_PEOPLE = Pattern.compile(URL_DOUBAN_PEOPLE);
    public static final Pattern PATTERN_URL_SITE = Pattern.compile(URL_DOUBAN_SITE);
    /**
     * The status id capture is optional, so matchStatus can return null for a URL that still
     * matched.
     */
    public static final Pattern PATTERN_URL_STATUS = Pattern.compile(URL_DOUBAN_STATUS);
    public static final Pattern PATTERN_URL_ALBUM = Pattern.compile(URL_DOUBAN_ALBUM);
    public static final Pattern PATTERN_URL_PHOTO = Pattern.compile(URL_DOUBAN_PHOTO);
    public static final Pattern PATTERN_URL_NOTE = Pattern.compile(URL_DOUBAN_NOTE);
    public static final Pattern PATTERN_URL_TOPIC = Pattern.compile(URL_DOUBAN_TOPIC);

    private DoubanUtils() {
    }

    /**
     * Returns false without acting when context or anyUrl is null. A natalya link counts as
     * handled whatever handleUrl returns. For http(s) links the specific handler is tried first
     * and handleUrl is the fallback, so an FM or talderex.com link that no app accepts still
     * reaches it.
     */
    public static boolean smartOpen(Context context, String anyUrl) {
        boolean handled = false;
        if (context != null && anyUrl != null) {
            final Uri uri = Uri.parse(anyUrl);
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            if (SCHEME_DOUBAN.equals(uri.getScheme())) {
                // natalya://shuo/album/xxxx/
                handleUrl(context, anyUrl);
                handled = true;
            } else if (SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme)) {
                //http://xxx
                if (DOMAIN_FM.equals(uri.getHost())) {
                    // http://douban.fm/*
                    if (matchFM(context, anyUrl) || handleUrl(context, anyUrl)) {
                        handled = true;
                    }
                } else if (host != null && host.contains(DOMAIN_DOUBAN)) {
                    //http://www.talderex.com/*
                    if (matchDoubanUrl(context, anyUrl) || handleUrl(context, anyUrl)) {
                        handled = true;
                    }
                } else {
                    // other hosts
                    handled = handleUrl(context, anyUrl);
                }
            } else if (host == null) {
                // daily://XXXXXXXX
                handled = handleUrl(context, anyUrl);
            } else {
                // other schemes
                handled = handleUrl(context, anyUrl);
            }
        }
        return handled;
    }

    /**
     * Tries the status pattern before the people pattern; a true result only means a pattern
     * matched, whatever handleUrl then returned.
     */
    public static boolean matchDoubanApp(final Context context, final String anyUrl) {
        return matchStatus(context, anyUrl)
                || matchPeople(context, anyUrl);
    }

    public static boolean matchDoubanUrl(final Context context, final String anyUrl) {
        Intent intent = null;
        // https links are matched like http ones
        final String url = anyUrl.trim().toLowerCase().replaceFirst("^https://", "http://");
        if (url.startsWith("http://www.talderex.com/people/")) {
            intent = new Intent(ACTION_DOUBAN_SHUO);
        } else if (url.startsWith("http://www.talderex.com/photos/album/")) {
            intent = new Intent(ACTION_DOUBAN_SHUO);
        } else if (url.startsWith("http://moment.talderex.com/post/")) {
            intent = new Intent(ACTION_DOUBAN_DAILY);
        } else if (url.startsWith("http://movie.talderex.com/")) {
            intent = new Intent(ACTION_DOUBAN_MOVIE);
        } else if (url.startsWith("http://read.talderex.com/")) {
            intent = new Intent(ACTION_DOUBAN_READ);
        } else if (url.startsWith("http://www.talderex.com/group/")) {
            intent = new Intent(ACTION_DOUBAN_GROUP);
        } else if (url.startsWith("http://www.talderex.com/online/")) {
            intent = new Intent(ACTION_DOUBAN_ONLINE);
        } else if (url.startsWith("http://www.talderex.com/event/")) {
            intent = new Intent(ACTION_DOUBAN_EVENT);
        }
        if (intent != null) {
            intent.setData(Uri.parse(anyUrl.trim()));
            // NEW_TASK lets the activity start from a non-Activity context such as the
            // application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Returns the numeric id after moment.douban.com/, or null when nothing matches or the id is
     * absent; for example .../123/ gives "123".
     */
    public static String matchDaily(String daily) {
        final Matcher m = PATTERN_URL_DAILY.matcher(daily);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Returns true whenever a non-empty user id is found, whatever handleUrl then returns; a null
     * or empty id returns false without opening anything.
     */
    private static boolean matchPeople(final Context context, final String url) {
        boolean hasMatched = true;
        final String uid = matchPeople(url);
        if (StringUtils.isNotEmpty(uid)) {
            final String uri = String.format(INTENT_USER_FORMAT, uid);
            handleUrl(context, uri);
        } else {
            hasMatched = false;
        }
        return hasMatched;
    }

    private static boolean matchStatus(final Context context, final String url) {
        boolean hasMatched = true;
        final String id = matchStatus(url);
        if (StringUtils.isNotEmpty(id)) {
            // natalya://shuo/status/xxxx
            final String uri = String.format(INTENT_STATUS_FORMAT, id);
            handleUrl(context, uri);
        } else {
            hasMatched = false;
        }
        return hasMatched;
    }

    /**
     * Same flow as matchStatus, but with the album pattern and INTENT_ALBUM_FORMAT.
     */
    private static boolean matchAlbum(final Context context, final String url) {
        boolean hasMatched = true;
        final String id = matchAlbum(url);
        if (StringUtils.isNotEmpty(id)) {
            // natalya://shuo/album/xxxx
            final String uri = String.format(INTENT_ALBUM_FORMAT, id);
            handleUrl(context, uri);
        } else {
            hasMatched = false;
        }
        return hasMatched;
    }

    private static boolean matchPhoto(final Context context, final String url) {
        boolean hasMatched = true;
        final String id = matchPhoto(url);
        if (StringUtils.isNotEmpty(id)) {
            // natalya://shuo/photo/xxxx
            final String uri = String.format(INTENT_PHOTO_FORMAT, id);
            handleUrl(context, uri);
        } else {
            hasMatched = false;
        }
        return hasMatched;
    }

    /**
     * Sends the URL unchanged to ACTION_DOUBAN_FM. Only ActivityNotFoundException is turned into
     * false, and any other exception from startActivity propagates.
     */
    private static boolean matchFM(final Context context, final String url) {
        final Intent intent = new Intent(ACTION_DOUBAN_FM);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    /**
     * Casts context to Activity, so it must be one; the page opens with a null title and the
     * result is always true.
     */
    private static boolean openWebView(final Context context, final String url) {
        final String title = null;
        UIUtils.showWebView((Activity) context, url, title);
        return true;
    }

    /**
     * Single exit to UIUtils.openUrl, whose boolean is passed back as the handled flag.
     */
    private static boolean handleUrl(final Context context, final String url) {
        return UIUtils.openUrl(context, url);
    }

    public static String matchPeople(String people) {
        final Matcher m = PATTERN_URL_PEOPLE.matcher(people);
        return m.find() ? m.group(2) : null;
    }

    public static String matchSite(String site) {
        final Matcher m = PATTERN_URL_SITE.matcher(site);
        return m.find() ? m.group(1) : null;
    }

    /**
     * These finders return group 2 because group 1 captures the m or www subdomain; for
     * .../people/abc/status/42/ this returns "42".
     */
    public static String matchStatus(String status) {
        final Matcher m = PATTERN_URL_STATUS.matcher(status);
        return m.find() ? m.group(2) : null;
    }

    public static String matchAlbum(String album) {
        final Matcher m = PATTERN_URL_ALBUM.matcher(album);
        return m.find() ? m.group(2) : null;
    }

    public static String matchPhoto(String photo) {
        final Matcher m = PATTERN_URL_PHOTO.matcher(photo);
        return m.find() ? m.group(2) : null;
    }

    public static String matchNote(String note) {
        final Matcher m = PATTERN_URL_NOTE.matcher(note);
        return m.find() ? m.group(2) : null;
    }
}
