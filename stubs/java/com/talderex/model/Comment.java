/*
 * Stand-in for the maker's API models (com.talderex.model.Comment, not served): a comment of
 * the maker's shared models, as the app's mention helper (EditHelper) takes them.
 */
package com.talderex.model;

public class Comment {

    public String id;
    public String content;
    public String created;
    public Author author;
}
