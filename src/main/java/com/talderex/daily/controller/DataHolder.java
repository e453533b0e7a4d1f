/*
 * Process-wide in-memory store for streams by date, posts by id, read marks by post id, and a
 * recorded image cache size. The single instance is created when getInstance first touches the
 * holder class. Only clearStream and clearPostState synchronize on mLock; every other method reads
 * or writes the plain HashMaps directly.
 */
package com.talderex.daily.controller;

import android.annotation.SuppressLint;

import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class DataHolder {
    private static final boolean DEBUG = false;
    private static final String TAG = DataHolder.class.getSimpleName();
    /**
     * Starts at 10000, so the first getAutoId returns 10001. incrementAndGet gives each call a
     * distinct value, even across threads.
     */
    private static volatile AtomicInteger sAutoCounter = new AtomicInteger(10000);
    private final Object mLock = new Object();
    /**
     * Stays -1 until setImageCacheSize is called.
     */
    private long mImageCacheSize = -1L;
    private Map<Integer, Post> mPostState;
    private Map<Integer, Boolean> mReadMarkMap;
    private Map<String, Stream> mStreamMap;

    private DataHolder() {
        mPostState = new HashMap<Integer, Post>();
        mReadMarkMap = new HashMap<Integer, Boolean>();
        mStreamMap = new HashMap<String, Stream>(10);
    }

    public static DataHolder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static int getAutoId() {
        return sAutoCounter.incrementAndGet();
    }

    public void setImageCacheSize(long size) {
        mImageCacheSize = size;
    }

    public long getImageCacheSize() {
        return mImageCacheSize;
    }

    public Stream getStream(String date) {
        return mStreamMap.get(date);
    }

    public Stream removeStream(String date) {
        return mStreamMap.remove(date);
    }

    public Stream putStream(Stream stream) {
        // Keyed by stream.date, so a null stream throws NullPointerException; the result is the
        // stream that was stored before for that date, or null.
        return mStreamMap.put(stream.date, stream);
    }

    public void clearStream() {
        synchronized (mLock) {
            mStreamMap.clear();
        }
    }

    public ArrayList<Post> getPostState() {
        // Returns a new list of the values, so changing it does not touch the map.
        return new ArrayList<Post>(mPostState.values());
    }

    public void putPostState(Post post) {
        // A later post with the same id replaces the earlier one.
        mPostState.put(post.id, post);
    }

    public void removePostState(Post post) {
        // entries are keyed by post id
        if (post != null) {
            mPostState.remove(post.id);
        }
    }

    public List<Post> clearPostState() {
        // The copy is taken before clearing, so the caller gets back the posts that were removed.
        List<Post> clone = getPostState();
        synchronized (mLock) {
            mPostState.clear();
        }
        return clone;
    }

    public void clearReadMarks() {
        mReadMarkMap.clear();
    }

    @SuppressLint("UseSparseArrays")
    public Map<Integer, Boolean> getReadMarks() {
        // Returns the live map, not a copy, so the caller's writes change the stored marks.
        return mReadMarkMap;
    }

    public void putReadMark(int id) {
        mReadMarkMap.put(id, true);
    }

    public void putReadMarks(Collection<Integer> ids) {
        // Each id is stored as true, and a repeated id just overwrites its entry.
        for (Integer id : ids) {
            mReadMarkMap.put(id, true);
        }
    }

    /**
     * The JVM initializes this nested class on first use, which builds INSTANCE exactly once.
     */
    static class SingletonHolder {
        public final static DataHolder INSTANCE = new DataHolder();
    }
}
