/*
 * Carries a push message between components as a Parcelable. writeToParcel and the Parcel
 * constructor handle id, type, title and text in the same order, and CREATOR rebuilds the object
 * from a Parcel.
 */
package com.talderex.daily.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message. type: 1001 new post (id), 1002 delete the data of a day (text is the date),
 * 1003 info, 1004 clear caches.
 */
public class PushMessage implements Parcelable {

    public int id;
    public int type;
    public String title;
    public String text;

    public PushMessage() {
    }

    /**
     * Reads must follow the write order id, type, title, text: two ints, then two strings.
     */
    protected PushMessage(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        title = in.readString();
        text = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(text);
    }

    @Override
    public String toString() {
        // Lists all four fields, so a logged message shows its type together with the id and text
        // that the type gives meaning to.
        return "PushMessage{id=" + id + ", type=" + type + ", title=" + title + ", text=" + text
                + "}";
    }

    public static final Parcelable.Creator<PushMessage> CREATOR =
            new Parcelable.Creator<PushMessage>() {
                public PushMessage createFromParcel(Parcel source) {
                    return new PushMessage(source);
                }

                public PushMessage[] newArray(int size) {
                    return new PushMessage[size];
                }
            };
}
