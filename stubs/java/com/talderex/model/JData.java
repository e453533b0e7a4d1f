/*
 * Stand-in for the maker's API models (com.talderex.model.JData, not served): base of the
 * API's data classes. Parcelable with nothing of its own to write (subclasses write their
 * fields), and jsonString() is the shared Gson form of the runtime object.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.api.JsonUtils;

public class JData implements Parcelable {

    public JData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public String jsonString() {
        return JsonUtils.getGson().toJson(this);
    }
}
