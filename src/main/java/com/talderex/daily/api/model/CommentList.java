package com.talderex.daily.api.model;

import java.util.List;

/**
 * One page of a post's comments, newest first; total counts all comments of the post.
 */
public class CommentList {

    public int total;
    public List<Comment> comments;

    public CommentList() {
    }
}
