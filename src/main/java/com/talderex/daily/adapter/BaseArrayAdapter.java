/*
 * Keeps an ordered list of items behind a list view and lets callers read and change it. Each
 * change method updates the list under mLock and then calls notifyDataSetChanged so the view
 * redraws. Subclasses supply getView and build rows with mInflater and mContext, while getCount
 * and getItem read the same list that the change methods write.
 */
package com.talderex.daily.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A BaseAdapter over a list of items. Like ArrayAdapter, it keeps the list it is given, and every
 * change to the items notifies the list view.
 */
public abstract class BaseArrayAdapter<T> extends BaseAdapter {

    /**
     * Guards the item list for the read and change methods. It is private, so a subclass that
     * declares its own lock does not share this one.
     */
    private final Object mLock = new Object();

    protected Context mContext;
    protected LayoutInflater mInflater;
    private List<T> mObjects;

    public BaseArrayAdapter(Context context) {
        // Starts from an empty list that the adapter fills through add and addAll.
        this(context, new ArrayList<T>());
    }

    public BaseArrayAdapter(Context context, T[] objects) {
        // Arrays.asList gives a fixed-size view of the array, so it is copied into an ArrayList to
        // let add, remove and clear work.
        this(context, new ArrayList<T>(Arrays.asList(objects)));
    }

    public BaseArrayAdapter(Context context, List<T> objects) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mObjects = objects;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so an id names a row, not an item, and it changes when items
        // are inserted before that row.
        return position;
    }

    /**
     * A copy of the items, in order.
     */
    public List<T> getAllItems() {
        synchronized (mLock) {
            return new ArrayList<T>(mObjects);
        }
    }

    /**
     * The first item, or null when there is none.
     */
    public T getFirst() {
        synchronized (mLock) {
            return mObjects.isEmpty() ? null : mObjects.get(0);
        }
    }

    /**
     * The last item, or null when there is none.
     */
    public T getLast() {
        synchronized (mLock) {
            return mObjects.isEmpty() ? null : mObjects.get(mObjects.size() - 1);
        }
    }

    @Override
    public boolean isEmpty() {
        return mObjects.isEmpty();
    }

    public boolean contains(T object) {
        synchronized (mLock) {
            return mObjects.contains(object);
        }
    }

    public void add(int index, T object) {
        synchronized (mLock) {
            mObjects.add(index, object);
        }
        // Called after the synchronized block, so list view callbacks run without the lock held.
        notifyDataSetChanged();
    }

    public boolean remove(T object) {
        boolean removed;
        synchronized (mLock) {
            removed = mObjects.remove(object);
        }
        // Notifies even when the object was not in the list.
        notifyDataSetChanged();
        return removed;
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            mObjects.addAll(collection);
        }
        notifyDataSetChanged();
    }

    public void addAll(T... items) {
        synchronized (mLock) {
            mObjects.addAll(Arrays.asList(items));
        }
        notifyDataSetChanged();
    }

    public void addAll(int index, Collection<? extends T> collection) {
        synchronized (mLock) {
            mObjects.addAll(index, collection);
        }
        notifyDataSetChanged();
    }

    public void addAll(int index, T... items) {
        synchronized (mLock) {
            mObjects.addAll(index, Arrays.asList(items));
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mLock) {
            mObjects.clear();
        }
        notifyDataSetChanged();
    }

}
