/*
 * Stand-in for the maker's API models (com.talderex.model.Author, not served): the short user
 * form embedded in posts and comments (JSON {"id", "uid", "name", "avatar", "alt"}; alt is the
 * profile URL).
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Author extends JData {

    public String id;
    public String uid;
    public String name;
    public String avatar;
    public String alt;

    public Author() {
    }

    protected Author(Parcel in) {
        id = in.readString();
        uid = in.readString();
        name = in.readString();
        avatar = in.readString();
        alt = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(alt);
    }

    @Override
    public String toString() {
        return "Author{id=" + id + ", name=" + name + "}";
    }

    public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
        public Author createFromParcel(Parcel source) {
            return new Author(source);
        }

        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}
