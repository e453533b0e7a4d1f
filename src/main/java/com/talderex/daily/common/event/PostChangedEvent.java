/*
 * Event pairing a Post with a bitmask of change flags.
 */
package com.talderex.daily.common.event;

import com.talderex.daily.api.model.Post;

public class PostChangedEvent implements IEvent {
    /**
     * Each flag is a distinct power of two, so they can be combined with OR; for example,
     * FLAG_LIKE | FLAG_COUNT gives 5.
     */
    public static final int FLAG_LIKE = 1;
    public static final int FLAG_UNLIKE = 2;
    public static final int FLAG_COUNT = 4;
    private int mFlags;
    private Post mPost;

    public PostChangedEvent(Post post, int flags) {
        mPost = post;
        mFlags = flags;
    }

    public Post getPost() {
        return mPost;
    }

    public int getFlags() {
        return mFlags;
    }
}
