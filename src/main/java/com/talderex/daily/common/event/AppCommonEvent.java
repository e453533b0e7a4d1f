/*
 * Carries an int type code. The two constants are restart and quit, but the constructor stores any
 * int without checking it against them.
 */
package com.talderex.daily.common.event;

public class AppCommonEvent {
    public final static int TYPE_RESTART_APP = 0;
    public final static int TYPE_QUIT_APP = 1;

    private int mType;

    public AppCommonEvent(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AppCommonEvent{");
        sb.append("mType=").append(mType);
        sb.append('}');
        return sb.toString();
    }


}
