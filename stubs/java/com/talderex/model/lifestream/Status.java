/*
 * Stand-in for the maker's API models (com.talderex.model.lifestream.Status, not served): a
 * posted status (JSON {"id", "text", "created_at", "author", "rec_title", "rec_url"}).
 */
package com.talderex.model.lifestream;

import com.talderex.model.Author;

public class Status {

    public String id;
    public String text;
    public String createdAt;
    public Author author;
    public String recTitle;
    public String recUrl;

    @Override
    public String toString() {
        return "Status{id=" + id + ", text=" + text + "}";
    }
}
