/*
 * Renders comment rows in a list. getView reuses a recycled row and its cached ViewHolder when one
 * is passed in, otherwise it inflates a new row. It then fills in the author name, avatar, content
 * and a smart date string. It also wires the avatar and the trailing icon so that taps reach the
 * listener given to setOnItemActionListener, together with the row position, the tapped view and
 * the comment.
 */
package com.talderex.daily.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.daily.R;
import com.talderex.daily.api.model.Comment;
import com.talderex.daily.model.OnItemActionListener;
import com.talderex.daily.util.DateUtils;
import com.talderex.daily.util.ImageUtils;

import java.util.List;

public class CommentsAdapter extends BaseArrayAdapter<Comment> {
    private static final String TAG = CommentsAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Optional; it is checked for null only when a click happens, so it can be set or replaced
     * after rows are already bound.
     */
    protected OnItemActionListener<View, Comment> mOnItemActionListener;
    private int mTextColorLink;

    public CommentsAdapter(Context context, List<Comment> objects) {
        super(context, objects);
    }

    public void setOnItemActionListener(OnItemActionListener<View, Comment> l) {
        mOnItemActionListener = l;
    }

    public void setTextColorLink(int textColorLink) {
        mTextColorLink = textColorLink;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final ViewHolder listenerHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_comment, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Final copy of the holder so the anonymous click listeners can capture it; both listeners
        // are replaced on every bind, so a recycled row always reports its latest position and
        // comment.
        listenerHolder = holder;
        int count = getCount();
        final Comment comment = getItem(position);
        if (holder != null && comment != null) {
            if (comment.author != null) {
                holder.title.setText(comment.author.name);
                ImageUtils.displayImage(comment.author.avatar, holder.image);
            }
            holder.text.setText(comment.content);

            // add item click listener
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap carries an action id that tells the listener which part of the row
                    // was pressed: the avatar here, the more icon below.
                    if (mOnItemActionListener != null) {
                        mOnItemActionListener.onItemAction(R.id.menu_comment_avatar, position,
                                listenerHolder.image, comment);
                    }
                }
            });
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemActionListener != null) {
                        mOnItemActionListener.onItemAction(R.id.menu_comment_more, position,
                                listenerHolder.icon, comment);
                    }
                }
            });
            // The date text is derived from the comment's creation time on every bind, so a reused
            // row never keeps an older comment's date.
            String metaText = DateUtils.getSmartDateStr(comment.created);
            holder.meta.setText(metaText);
            // The index counts down from the total: with 10 comments, position 0 is labelled 10
            // and position 9 is labelled 1. The label is set, but the next line hides it.
            holder.index.setText((count - position) + "楼");
            holder.index.setVisibility(View.GONE); // don't show index
        }
        return convertView;
    }

    /**
     * Holds the six child views looked up once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    protected static class ViewHolder {
        public ImageView image;
        public ImageView icon;
        public TextView title;
        public TextView text;
        public TextView meta;
        public TextView index;

        public ViewHolder(View convertView) {
            image = (ImageView) convertView.findViewById(R.id.item_image);
            icon = (ImageView) convertView.findViewById(R.id.item_icon);
            title = (TextView) convertView.findViewById(R.id.item_title);
            text = (TextView) convertView.findViewById(R.id.item_text);
            meta = (TextView) convertView.findViewById(R.id.item_meta);
            index = (TextView) convertView.findViewById(R.id.item_index);
        }
    }
}
