package com.talderex.daily.adapter;

import android.content.Context;

import com.talderex.daily.R;
import com.talderex.daily.api.model.Post;

import java.util.List;

/**
 * The liked posts, one PostCardView (list type like) per row.
 */
public class LikeStreamAdapter extends CurrentStreamAdapter {
    public static final String TAG = LikeStreamAdapter.class.getSimpleName();

    public LikeStreamAdapter(Context context, List<Post> objects) {
        super(context, objects, R.layout.list_item_like_stream);
    }
}
