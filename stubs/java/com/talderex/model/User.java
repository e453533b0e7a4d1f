/*
 * Stand-in for the maker's API models (com.talderex.model.User, not served): a user profile
 * (JSON {"id": "1001", "uid": "alice", "name", "avatar", "large_avatar", "alt"}). id is the
 * numeric user id as text.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class User extends JData {

    public String id;
    public String uid;
    public String name;
    public String avatar;
    public String largeAvatar;
    public String alt;

    public User() {
    }

    protected User(Parcel in) {
        id = in.readString();
        uid = in.readString();
        name = in.readString();
        avatar = in.readString();
        largeAvatar = in.readString();
        alt = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(largeAvatar);
        dest.writeString(alt);
    }

    @Override
    public String toString() {
        return "User{id=" + id + ", uid=" + uid + ", name=" + name + "}";
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
