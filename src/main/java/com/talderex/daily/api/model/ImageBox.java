/*
 * Carries an image of a post across Parcel boundaries. ImageBox writes its tag, description and
 * nested Image in a fixed order, and its protected constructor reads them back in that same order.
 * Image does the same for url, width and height. CREATOR on each class is what Parcel uses to
 * rebuild the object.
 */
package com.talderex.daily.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image of a post. tag is the id of its {@code <img>} element in the post content
 * ("author_avatar" for the author's avatar).
 */
public class ImageBox implements Parcelable {

    public String tag;
    public String description;
    public Image medium;

    public ImageBox() {
    }

    protected ImageBox(Parcel in) {
        tag = in.readString();
        description = in.readString();
        // The Image class loader lets readParcelable find the nested class. A null medium is
        // written as a null marker and comes back as null.
        medium = in.readParcelable(Image.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeString(description);
        dest.writeParcelable(medium, flags);
    }

    public static final Parcelable.Creator<ImageBox> CREATOR = new Parcelable.Creator<ImageBox>() {
        public ImageBox createFromParcel(Parcel source) {
            return new ImageBox(source);
        }

        public ImageBox[] newArray(int size) {
            return new ImageBox[size];
        }
    };

    public static class Image implements Parcelable {

        public String url;
        public int width;
        public int height;

        public Image() {
        }

        protected Image(Parcel in) {
            url = in.readString();
            width = in.readInt();
            height = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The writes must keep the read order of the Parcel constructor, or width and height
            // would swap or shift.
            dest.writeString(url);
            dest.writeInt(width);
            dest.writeInt(height);
        }

        public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
            public Image createFromParcel(Parcel source) {
                return new Image(source);
            }

            public Image[] newArray(int size) {
                return new Image[size];
            }
        };
    }
}
