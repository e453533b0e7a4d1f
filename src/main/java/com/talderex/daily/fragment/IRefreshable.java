package com.talderex.daily.fragment;

public interface IRefreshable {

    /**
     * @param reset    reload the list from the start
     * @param fromUser started by the user's pull, which shows its own indicator
     */
    void refresh(boolean reset, boolean fromUser);

    void loadMore();
}
