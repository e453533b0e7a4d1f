/*
 * Shows posts grouped by day under sticky date headers. Each addData call appends one stream's
 * posts as a new section and records that section's size and parsed date. The plain addAll
 * overloads throw, so sections cannot fall out of step with the items. getHeaderId maps a list
 * position to its section index by walking the section sizes, and caches the result per position.
 * getHeaderView uses that index to fetch the section's date for the header text, and clear empties
 * the cache, sections and titles along with the items. The SectionIndexer methods report no
 * sections.
 */
package com.talderex.daily.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.daily.R;
import com.talderex.daily.api.model.Post;
import com.talderex.daily.api.model.Stream;
import com.talderex.daily.util.DateUtils;
import com.talderex.daily.view.PostCardView;
import com.mcxiaoke.next.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jodd.datetime.JDateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PastStreamStickyListAdapter extends BaseStreamAdapter
        implements StickyListHeadersAdapter, SectionIndexer {
    public static final String TAG = PastStreamStickyListAdapter.class.getSimpleName();

    /**
     * Cached entries stay valid because sections are only ever appended at the end, and clear
     * drops them all.
     */
    private Map<Integer, Integer> mHeaderIdCache; // 记录每个Item对应的Header ID
    private List<Integer> mHeaderSections; // 记录每个Header对应的Item数量
    /**
     * Parallel to mHeaderSections: index i holds the date of section i, so a header ID also works
     * as an index into this list.
     */
    private List<JDateTime> mHeaderTitles; // 记录每个Title显示的日期

    public PastStreamStickyListAdapter(Context context) {
        super(context);
        initialize();
    }

    @SuppressLint("UseSparseArrays")
    private void initialize() {
        mHeaderIdCache = new HashMap<Integer, Integer>(15);
        mHeaderSections = new ArrayList<Integer>(15);
        mHeaderTitles = new ArrayList<JDateTime>(15);
    }

    /**
     * Null, post-less or empty streams are ignored entirely, so no empty section is ever created.
     */
    public void addData(Stream stream) {
        if (stream == null || stream.posts == null || stream.posts.isEmpty()) {
            return;
        }
        List<Post> posts = stream.posts;
        int size = posts.size(); // 记录此Header对应的Item数量
        mHeaderSections.add(size);

        // The size and date are recorded before the posts are added, so a header requested for the
        // new positions already finds its section.
        JDateTime date = new JDateTime(stream.date, "YYYY-MM-DD");
        date.setLocale(Locale.US);
        mHeaderTitles.add(date);

        // Calls the parent's addAll directly, which bypasses the overrides below that throw.
        super.addAll(posts);
    }

    @Override
    public void addAll(Collection<? extends Post> collection) {
        throw new UnsupportedOperationException("please use addData() method");
    }

    @Override
    public void addAll(Post... items) {
        throw new UnsupportedOperationException("please use addData() method");
    }

    @Override
    public void addAll(int location, Collection<? extends Post> collection) {
        throw new UnsupportedOperationException("please use addData() method");
    }

    @Override
    public void addAll(int location, Post... items) {
        throw new UnsupportedOperationException("please use addData() method");
    }

    @Override
    public void clear() {
        // Section data is reset together with the items; a leftover cache would map positions to
        // sections that no longer exist.
        mHeaderIdCache.clear();
        mHeaderSections.clear();
        mHeaderTitles.clear();
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_past_stream, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Post post = getItem(position);
        holder.view.setPost(post);
        // The read mark is shown only for posts whose id is not in the read-mark map.
        holder.view.showReadMark(!isRead(post.id));
        return convertView;
    }

    private static String getAbstract(String content) {
        final int ABSTRACT_LENGTH = 160;
        String abs = StringUtils.safeSubString(content, ABSTRACT_LENGTH);
        abs = StringUtils.replaceLineBreaks(abs);
        return abs;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lt_past_stream_sticky_header, parent, false);
            holder = new HeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // The header ID is the section index and is used directly as the index into mHeaderTitles.
        long headerId = getHeaderId(position);
        JDateTime date = mHeaderTitles.get((int) headerId);
        if (date != null) {
            holder.textView.setText(DateUtils.getPastHeaderDateSpan(date));
        }
        return convertView;
    }

    /**
     * Positions in the same section share one ID, which the sticky list uses to decide where a new
     * header starts.
     */
    @Override
    public long getHeaderId(int position) {
        final Integer cachedHeaderId = mHeaderIdCache.get(position);
        final int headerId;
        if (cachedHeaderId != null) {
            headerId = cachedHeaderId.intValue();
        } else {
            headerId = calculateHeaderId(position);
            mHeaderIdCache.put(position, Integer.valueOf(headerId));
        }
        return headerId;
    }

    /**
     * Counts the sections that end at or before position. With sections of sizes 3 and 5, position
     * 2 stops in the first section (sum 3) and gives 0. Position 3 is not below 3, so it moves on
     * and stops at sum 8, giving 1. A position past every section returns the section count.
     */
    private int calculateHeaderId(int position) {
        int headerId = 0;
        int sum = 0;
        int size = mHeaderSections.size();
        for (int i = 0; i < size; i++) {
            int sectionSize = mHeaderSections.get(i);
            sum += sectionSize;
            if (position < sum) {
                break;
            }
            headerId++;
        }
        return headerId;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Header row: a single text view with the standard text1 id.
     */
    static class HeaderViewHolder {

        TextView textView;

        public HeaderViewHolder(View root) {
            textView = (TextView) ButterKnife.findById(root, android.R.id.text1);
        }
    }

    /**
     * Item row: one PostCardView that renders the post and its read mark.
     */
    static class ViewHolder {

        PostCardView view;

        public ViewHolder(View root) {
            view = (PostCardView) ButterKnife.findById(root, R.id.post_card);
        }
    }
}
