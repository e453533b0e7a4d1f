package com.talderex.daily.api.model;

import com.talderex.model.Author;

/**
 * A comment on a post. created is "yyyy-MM-dd HH:mm:ss" in GMT+8; author.id is the user id.
 */
public class Comment {

    public int id;
    public String content;
    public String created;
    public Author author;

    public Comment() {
    }

    @Override
    public String toString() {
        return "Comment{id=" + id + ", content=" + content + "}";
    }
}
