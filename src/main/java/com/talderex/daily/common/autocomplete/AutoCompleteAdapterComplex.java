/*
 * Backs an "@" author drop-down: AuthorFilter merges the adapter's own items with a separate extra
 * list and matches them against the typed text. The drop-down then shows only the last result
 * list. Changes to either list do not redraw it; they take effect the next time the filter runs.
 * performFiltering builds the result from copies, and publishResults swaps it in.
 */
package com.talderex.daily.common.autocomplete;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.talderex.daily.adapter.BaseArrayAdapter;
import com.talderex.model.lifestream.AuthorExtend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Authors for "@" completion, from two lists: the adapter's own items and the extra data (the
 * authors seen on this page). The drop-down shows the authors of both whose name or uid starts
 * with the typed text, extra data first.
 */
public class AutoCompleteAdapterComplex extends BaseArrayAdapter<AuthorExtend> implements Filterable {
    public static final String TAG = AutoCompleteAdapterComplex.class.getSimpleName();

    /**
     * Guards mExtraData; the base class keeps its own lock for the items, and getAllItems takes
     * that one.
     */
    private final Object mLock = new Object();
    private List<AuthorExtend> mExtraData;
    /**
     * Replaced as a whole by publishResults and not changed in place, so getCount and getItem read
     * one consistent list.
     */
    private List<AuthorExtend> mResults;
    private Filter mFilter;

    public AutoCompleteAdapterComplex(Context context, List<AuthorExtend> objects) {
        super(context, objects);
        mExtraData = new ArrayList<AuthorExtend>();
        mResults = new ArrayList<AuthorExtend>();
    }

    public boolean containsExtra(AuthorExtend author) {
        synchronized (mLock) {
            return mExtraData.contains(author);
        }
    }

    public boolean removeExtra(AuthorExtend author) {
        synchronized (mLock) {
            return mExtraData.remove(author);
        }
    }

    public void addExtraData(int index, AuthorExtend author) {
        synchronized (mLock) {
            mExtraData.add(index, author);
        }
    }

    public void addExtraData(List<AuthorExtend> authors) {
        synchronized (mLock) {
            mExtraData.addAll(authors);
        }
    }

    // The drop-down shows the last filter results, not the stored lists.
    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public AuthorExtend getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Uses the platform one-line drop-down row and shows only the author's name, even when
            // the match was on the uid.
            convertView = mInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        textView.setText(getItem(position).name);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            // Created once and reused, so every call returns the same filter.
            mFilter = new AuthorFilter();
        }
        return mFilter;
    }

    private class AuthorFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Extra data comes first, then each item not already present by equals, so an author
            // in both lists appears once, at its extra position.
            List<AuthorExtend> all = new ArrayList<AuthorExtend>();
            synchronized (mLock) {
                all.addAll(mExtraData);
                for (AuthorExtend author : getAllItems()) {
                    if (!all.contains(author)) {
                        all.add(author);
                    }
                }
            }
            List<AuthorExtend> values = new ArrayList<AuthorExtend>();
            // Both sides are lowercased with Locale.US, so typing "Al" matches the name "alice". A
            // null constraint becomes "", which matches every author with a non-null name or uid.
            String prefix = constraint == null ? "" : constraint.toString().toLowerCase(Locale.US);
            for (AuthorExtend author : all) {
                if (startsWith(author.name, prefix) || startsWith(author.uid, prefix)) {
                    values.add(author);
                }
            }
            FilterResults results = new FilterResults();
            results.values = values;
            results.count = values.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the main thread, so the swap happens on the thread that reads
            // mResults for the drop-down.
            mResults = (List<AuthorExtend>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                // With no match the adapter reports the data as invalidated instead of changed;
                // the list is still replaced, so getCount then returns 0.
                notifyDataSetInvalidated();
            }
        }

        private boolean startsWith(String s, String prefix) {
            // A null name or uid never matches, so an author with neither is never shown.
            return s != null && s.toLowerCase(Locale.US).startsWith(prefix);
        }
    }
}
