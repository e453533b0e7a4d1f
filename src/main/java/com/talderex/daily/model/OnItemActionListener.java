package com.talderex.daily.model;

/**
 * An action on a list item: the action id, the item position, the view it came from and the item.
 */
public interface OnItemActionListener<S, T> {

    void onItemAction(int actionId, int position, S source, T data);
}
