/*
 * Event holding a User exactly as passed. toString prints it through the User class's own
 * toString.
 */
package com.talderex.daily.common.event;

import com.talderex.model.User;

public class UserUpdateEvent implements IEvent {
    private User mUser;

    public UserUpdateEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserUpdateEvent{");
        sb.append("mUser=").append(mUser);
        sb.append('}');
        return sb.toString();
    }
}
