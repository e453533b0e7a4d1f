/*
 * Pairs a login session with its user profile, serialized through Gson-exposed fields and through
 * Parcel, and derives identity from them. The numeric id comes from the session's user id, while
 * the string id, uid and name come from the user, so the two ids can disagree. Every getter
 * returns 0 or null when its source is missing.
 */
package com.talderex.daily.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.talderex.model.Session;
import com.talderex.model.User;
import com.google.gson.annotations.Expose;

public class AccountInfo extends JData {
    @Expose
    private Session session;
    @Expose
    private User user;

    public AccountInfo() {
    }

    public AccountInfo(Parcel in) {
        // Reads the session and then the user, each with its own class loader.
        this.session = in.readParcelable(Session.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());
    }

    public AccountInfo(Session session, User user) {
        this.session = session;
        this.user = user;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public String jsonString() {
        return super.jsonString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AccountInfo{");
        sb.append(", session=").append(session);
        sb.append(", user=").append(user);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.session, flags);
        dest.writeParcelable(this.user, flags);
    }

    public long getId() {
        // Returns 0 with no session; AccountController compares accounts by this value.
        return session != null ? session.userId : 0;
    }

    public String getIdStr() {
        return user != null ? user.id : null;
    }

    public String getUid() {
        return user != null ? user.uid : null;
    }

    public String getName() {
        return user != null ? user.name : null;
    }

    public String getToken() {
        return session != null ? session.accessToken : null;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public static String dump(AccountInfo accountInfo) {
        // Returns an empty string for null; otherwise one line with id, uid, name and token.
        StringBuilder sb = new StringBuilder();
        if (accountInfo != null) {
            sb.append("Account: {");
            sb.append("Id:").append(accountInfo.getId()).append(",");
            sb.append("Uid:").append(accountInfo.getUid()).append(", ");
            sb.append("Name:").append(accountInfo.getName()).append(",");
            sb.append("Token:").append(accountInfo.getToken()).append("}");
        }
        return sb.toString();
    }
    public boolean isValid() {
        return !isInValid();
    }

    public boolean isInValid() {
        // TODO need more verification
        return getToken() == null || getUid() == null;
    }

    /**
     * Parcel round trips are rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
        public AccountInfo createFromParcel(Parcel source) {
            return new AccountInfo(source);
        }

        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };
}
