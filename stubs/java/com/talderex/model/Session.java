/*
 * Stand-in for the maker's API models (com.talderex.model.Session, not served): the answer of a
 * login (JSON {"user_id", "access_token", "refresh_token", "expires_in"}). created is the time
 * the client received it, in millis, so isExpired() holds after the session is stored.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Session extends JData {

    public long userId;
    public String accessToken;
    public String refreshToken;
    public long expiresIn;
    public long created;

    public Session() {
    }

    protected Session(Parcel in) {
        userId = in.readLong();
        accessToken = in.readString();
        refreshToken = in.readString();
        expiresIn = in.readLong();
        created = in.readLong();
    }

    /**
     * A session without a lifetime (expiresIn 0) never expires.
     */
    public boolean isExpired() {
        return expiresIn > 0 && System.currentTimeMillis() > created + expiresIn * 1000L;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
        dest.writeLong(expiresIn);
        dest.writeLong(created);
    }

    @Override
    public String toString() {
        return "Session{userId=" + userId + ", accessToken=" + accessToken
                + ", expiresIn=" + expiresIn + ", created=" + created + "}";
    }

    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        public Session createFromParcel(Parcel source) {
            return new Session(source);
        }

        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
