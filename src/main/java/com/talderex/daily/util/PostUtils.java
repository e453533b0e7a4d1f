package com.talderex.daily.util;

import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;

import java.util.List;

public final class PostUtils {

    private PostUtils() {
    }

    /**
     * True if the stream has at least one post.
     */
    public static boolean checkStream(Stream stream) {
        return stream != null && stream.posts != null && !stream.posts.isEmpty();
    }

    /**
     * Finds the post with the changed post's id and copies the changed state into it.
     *
     * @return true if a post was found and changed
     */
    public static boolean findAndUpdatePost(List<Post> posts, Post changed) {
        if (posts == null || changed == null) {
            return false;
        }
        for (Post post : posts) {
            if (post != null && post.id == changed.id) {
                return updatePostFields(changed, post);
            }
        }
        return false;
    }

    /**
     * Copies the state that changes after loading (liked, comments count) from src to dest, when
     * both are the same post.
     *
     * @return true if dest changed
     */
    public static boolean updatePostFields(Post src, Post dest) {
        if (src == null || dest == null || src.id != dest.id) {
            return false;
        }
        boolean changed = false;
        if (src.isLiked() != dest.isLiked()) {
            dest.setLiked(src.isLiked());
            changed = true;
        }
        if (src.commentsCount != dest.commentsCount) {
            dest.commentsCount = src.commentsCount;
            changed = true;
        }
        return changed;
    }

}
