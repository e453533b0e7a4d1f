/*
 * Carries a list of posts. It keeps the caller's list reference, so later changes to that list
 * show through getPosts.
 */
package com.talderex.daily.common.event;

import com.talderex.daily.api.model.Post;

import java.util.List;

public class PostUpdatedEvent {
    private List<Post> mPosts;

    public PostUpdatedEvent(List<Post> posts) {
        mPosts = posts;
    }

    public List<Post> getPosts() {
        return mPosts;
    }

    @Override
    public String toString() {
        return "PostUpdatedEvent " + hashCode();
    }
}
