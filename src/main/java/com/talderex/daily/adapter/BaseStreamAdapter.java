/*
 * Base list adapter for posts: each constructor keeps the read-mark map returned by the DataHolder
 * singleton, so subclasses can ask whether a post id has been read.
 */
package com.talderex.daily.adapter;

import android.content.Context;

import com.talderex.daily.api.model.Post;
import com.talderex.daily.controller.DataHolder;

import java.util.List;
import java.util.Map;

public abstract class BaseStreamAdapter extends BaseArrayAdapter<Post> {
    public static final boolean DEBUG = false;

    protected Map<Integer, Boolean> mReadMarkMap;

    public BaseStreamAdapter(Context context) {
        super(context);
        setUp(context);
    }

    public BaseStreamAdapter(Context context, Post[] objects) {
        super(context, objects);
        setUp(context);
    }

    public BaseStreamAdapter(Context context, List<Post> objects) {
        super(context, objects);
        setUp(context);
    }

    private void setUp(Context context) {
        mReadMarkMap = DataHolder.getInstance().getReadMarks();
    }

    /**
     * A post counts as read when its id is a key in the map; the Boolean value is never looked at,
     * so an id mapped to false still counts as read.
     */
    protected boolean isRead(int postId) {
        return mReadMarkMap.containsKey(postId);
    }
}
