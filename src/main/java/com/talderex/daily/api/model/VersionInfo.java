/*
 * Holds the server's answer about the newest app version and carries it between components as a
 * Parcelable, with the fields written and read in the same order. hasUpdate compares the offered
 * version with the running app's version code from MainApp.
 */
package com.talderex.daily.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.daily.MainApp;

/**
 * The newest app version the server offers; url is the APK download.
 */
public class VersionInfo implements Parcelable {

    public int versionCode;
    public String versionName;
    public String url;
    public boolean forceUpdate;

    public VersionInfo() {
    }

    protected VersionInfo(Parcel in) {
        versionCode = in.readInt();
        versionName = in.readString();
        url = in.readString();
        // forceUpdate travels as a byte, 1 for true, and any non-zero byte reads back as true.
        forceUpdate = in.readByte() != 0;
    }

    /**
     * True when the offered version is newer than the running app.
     */
    public boolean hasUpdate() {
        // The test is strictly greater: offered 42 against running 41 gives true, while 41 against
        // 41 gives false.
        return versionCode > MainApp.getVersionCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(url);
        dest.writeByte(forceUpdate ? (byte) 1 : (byte) 0);
    }

    @Override
    public String toString() {
        return "VersionInfo{versionCode=" + versionCode + ", versionName=" + versionName
                + ", url=" + url + ", forceUpdate=" + forceUpdate + "}";
    }

    public static final Parcelable.Creator<VersionInfo> CREATOR =
            new Parcelable.Creator<VersionInfo>() {
                public VersionInfo createFromParcel(Parcel source) {
                    return new VersionInfo(source);
                }

                public VersionInfo[] newArray(int size) {
                    return new VersionInfo[size];
                }
            };
}
