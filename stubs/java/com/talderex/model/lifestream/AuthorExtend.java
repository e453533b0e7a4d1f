/*
 * Stand-in for the maker's API models (com.talderex.model.lifestream.AuthorExtend, not served):
 * a user offered by the mention autocomplete. Two are equal when they have the same uid.
 * toString() is the text the autocomplete list shows.
 */
package com.talderex.model.lifestream;

public class AuthorExtend {

    public String id;
    public String uid;
    public String name;
    public String avatar;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuthorExtend)) {
            return false;
        }
        AuthorExtend other = (AuthorExtend) o;
        return uid == null ? other.uid == null : uid.equals(other.uid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
