/*
 * Holds one post as parsed from the API and moves it between components as a Parcelable.
 * writeToParcel and the Parcel constructor walk the fields in the same order, with the lists going
 * through ImageBox.CREATOR and the liked flag as a byte. equals and hashCode use only id, so a
 * post fetched twice matches in lists and sets whatever its other fields hold. getPublishDate
 * turns createdAt into a Date through DateUtils.
 */
package com.talderex.daily.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.daily.util.DateUtils;
import com.talderex.model.Author;

import java.util.Date;
import java.util.List;

/**
 * One post of the daily stream. content is HTML whose {@code <img id="tag">} elements match
 * photos[].tag. createdAt is "yyyy-MM-dd HH:mm:ss" in GMT+8. Two posts are equal when their ids
 * are.
 */
public class Post implements Parcelable {

    public int id;
    public String title;
    public String intro;
    public String content;
    public String url;
    public String thumbUrl;
    public String column;
    public int displayStyle;
    public int commentsCount;
    public String createdAt;
    public Author author;
    public List<ImageBox> photos;
    public List<ImageBox> thumbs;
    /**
     * Unlike the other fields it is private, and it is read and changed through isLiked and
     * setLiked.
     */
    private boolean liked;

    public Post() {
    }

    protected Post(Parcel in) {
        id = in.readInt();
        title = in.readString();
        intro = in.readString();
        content = in.readString();
        url = in.readString();
        thumbUrl = in.readString();
        column = in.readString();
        displayStyle = in.readInt();
        commentsCount = in.readInt();
        createdAt = in.readString();
        author = in.readParcelable(Author.class.getClassLoader());
        // createTypedArrayList returns null for a list written as null, so null photos or thumbs
        // survive the round trip.
        photos = in.createTypedArrayList(ImageBox.CREATOR);
        thumbs = in.createTypedArrayList(ImageBox.CREATOR);
        // Any non-zero byte reads as liked; writeToParcel writes 1 or 0.
        liked = in.readByte() != 0;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    /**
     * Returns null when createdAt is missing or does not parse.
     */
    public Date getPublishDate() {
        return createdAt == null ? null : DateUtils.parseDate(createdAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(intro);
        dest.writeString(content);
        dest.writeString(url);
        dest.writeString(thumbUrl);
        dest.writeString(column);
        dest.writeInt(displayStyle);
        dest.writeInt(commentsCount);
        dest.writeString(createdAt);
        // Author goes through writeParcelable, which also writes its class name, so the reader
        // needs Author's class loader to rebuild it.
        dest.writeParcelable(author, flags);
        dest.writeTypedList(photos);
        dest.writeTypedList(thumbs);
        dest.writeByte(liked ? (byte) 1 : (byte) 0);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Post && ((Post) o).id == id);
    }

    @Override
    public int hashCode() {
        // Matches equals: posts with the same id give the same hash, and id 42 hashes to 42.
        return id;
    }

    @Override
    public String toString() {
        return "Post{id=" + id + ", title=" + title + ", liked=" + liked
                + ", commentsCount=" + commentsCount + "}";
    }

    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
