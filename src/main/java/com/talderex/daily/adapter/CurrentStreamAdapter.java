/*
 * Builds one row per post from a layout that holds a PostCardView, recycling rows through a
 * ViewHolder kept in each row's tag. Whether a post counts as read comes from isRead of
 * BaseStreamAdapter, looked up by post id. LikeStreamAdapter reuses getView with another layout,
 * passed through the protected constructor.
 */
package com.talderex.daily.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.talderex.daily.R;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.view.PostCardView;

import java.util.List;

/**
 * Today's posts, one PostCardView (list type current) per row.
 */
public class CurrentStreamAdapter extends BaseStreamAdapter {
    public static final String TAG = CurrentStreamAdapter.class.getSimpleName();

    /**
     * Layout inflated for each new row. It is set by the constructor, so a subclass can change the
     * row without changing getView.
     */
    private final int mItemLayout;

    public CurrentStreamAdapter(Context context, List<Post> objects) {
        this(context, objects, R.layout.list_item_current_stream);
    }

    /**
     * itemLayout holds a PostCardView with id post_card.
     */
    protected CurrentStreamAdapter(Context context, List<Post> objects, int itemLayout) {
        super(context, objects);
        mItemLayout = itemLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent. The holder is then stored in the tag, so a recycled row
            // skips the findById lookup of post_card.
            convertView = mInflater.inflate(mItemLayout, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Post post = getItem(position);
        holder.view.setPost(post);
        // The mark is shown only while the post is unread.
        holder.view.showReadMark(!isRead(post.id));
        return convertView;
    }

    static class ViewHolder {

        PostCardView view;

        public ViewHolder(View root) {
            view = (PostCardView) ButterKnife.findById(root, R.id.post_card);
        }
    }
}
