/*
 * In-memory cache of Stream and Post objects under generated string keys, with a disc cache built
 * alongside and handed out through getDiscCache. Writes, removals and clear hold a static lock
 * shared by every instance; reads go to the memory cache without it. Stream keys come from the
 * date string and post keys from the post id. Callers therefore pair putStream with getStream and
 * putPost with getPost, and the typed getters cast the stored value back to its class.
 */
package com.talderex.daily.controller;

import com.talderex.daily.MainApp;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.model.IApplication;
import com.mcxiaoke.next.cache.DiscCache;
import com.mcxiaoke.next.cache.IDiscCache;
import com.mcxiaoke.next.cache.IMemoryCache;
import com.mcxiaoke.next.cache.MemoryCache;
import com.mcxiaoke.next.utils.StringUtils;

public class CacheController implements IApplication {
    public static final String TAG = CacheController.class.getSimpleName();
    public static final String DISC_CACHE_DIR_NAME_DEFAULT = ".data";
    /**
     * Static, so all CacheController instances serialize their writes on one monitor.
     */
    private static final Object mLock = new Object();
    private MainApp mApp;
    private IMemoryCache<String, Object> mMemoryCache;
    private DiscCache mDiscCache;

    public CacheController(MainApp app) {
        mApp = app;
        mMemoryCache = MemoryCache.mapCache();
        mDiscCache = new DiscCache(app, DISC_CACHE_DIR_NAME_DEFAULT, 0);
        // setDebug is called on the class, so this switches off disc cache debug output for the
        // whole process.
        DiscCache.setDebug(false);
    }

    /**
     * A date string d gives the key stream_d.json.
     */
    public static String getStreamKey(String date) {
        return String.format("stream_%1$s.json", date);
    }

    /**
     * For example, post id 42 gives post_42.json.
     */
    public static String getPostKey(int postId) {
        return String.format("post_%1$d.json", postId);
    }

    @Override
    public MainApp getApp() {
        return mApp;
    }

    public IDiscCache getDiscCache() {
        return mDiscCache;
    }

    public Object get(String key) {
        return mMemoryCache.get(key);
    }

    public <T> T get(String key, Class<T> clazz) {
        // Class.cast returns null for a null value and throws ClassCastException if the stored
        // object is not a T.
        return clazz.cast(mMemoryCache.get(key));
    }

    public Object put(String key, Object value) {
        synchronized (mLock) {
            return mMemoryCache.put(key, value);
        }
    }

    public Object remove(String key) {
        synchronized (mLock) {
            return mMemoryCache.remove(key);
        }
    }

    public void clear() {
        synchronized (mLock) {
            mMemoryCache.clear();
        }
    }

    /**
     * Returns true only if something was stored under the derived key. An empty date returns false
     * without touching the cache.
     */
    public boolean deleteStream(String date) {
        if (StringUtils.isEmpty(date)) {
            return false;
        }
        return remove(getStreamKey(date)) != null;
    }

    public boolean putStream(Stream stream) {
        boolean result = false;
        // Streams with no date, or with a null or empty post list, are not cached, and the method
        // returns false.
        if (stream != null && stream.date != null
                && stream.posts != null && !stream.posts.isEmpty()) {
            String key = getStreamKey(stream.date);
            put(key, stream);
            result = true;
        }
        return result;
    }

    public Stream getStream(String date) {
        if (StringUtils.isEmpty(date)) {
            return null;
        }
        return get(getStreamKey(date), Stream.class);
    }

    public Post deletePost(int id) {
        // Reads the post before removing it so the removed value can be returned; the result is
        // null if nothing was stored.
        Post post = getPost(id);
        remove(getPostKey(id));
        return post;
    }

    public boolean putPost(Post post) {
        boolean result = false;
        // Ids below 1 are refused, so id 0 or a negative id never gets a key.
        if (post != null && post.id >= 1) {
            String key = getPostKey(post.id);
            put(key, post);
            result = true;
        }
        return result;
    }

    public Post getPost(int id) {
        return get(getPostKey(id), Post.class);
    }

}
