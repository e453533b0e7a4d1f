package com.talderex.daily.api.model;

import java.util.List;

/**
 * The posts of one day ("YYYY-MM-DD"), newest first. The liked stream carries the date
 * "2000-01-01". fromCache marks a stream read from the local caches and is not stored.
 */
public class Stream {

    public String date;
    public int total;
    public List<Post> posts;
    public transient boolean fromCache;

    public Stream() {
    }

    @Override
    public String toString() {
        return "Stream{date=" + date + ", total=" + total + ", posts="
                + (posts == null ? 0 : posts.size()) + ", fromCache=" + fromCache + "}";
    }
}
