/*
 * Shows the account names in a ListView that is built in code. The list is refilled from a copy of
 * the account controller's list on each resume, and a tap passes the account at the tapped
 * position to switchAccount. The names and mAccounts are built in the same loop, so list positions
 * and account indexes match.
 */
package com.talderex.daily.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talderex.daily.account.AccountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored accounts by name; a tap switches to that account.
 */
public class AccountListFragment extends BaseThemedFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = AccountListFragment.class.getSimpleName();

    private ListView mListView;
    /**
     * A private copy, so the positions stay in step with the adapter even if the controller's list
     * changes afterwards.
     */
    private List<AccountInfo> mAccounts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setOnItemClickListener(this);
        return mListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The accounts load in the background, so the list is read again on each resume.
        mAccounts = new ArrayList<AccountInfo>(getApp().getAccountController().getAccounts());
        List<String> names = new ArrayList<String>(mAccounts.size());
        for (AccountInfo account : mAccounts) {
            names.add(account.getName());
        }
        mListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mAccounts directly, which works because the names were added in the
        // same order.
        getApp().getAccountController().switchAccount(mAccounts.get(position));
    }

    @Override
    protected String getPageName() {
        return TAG;
    }
}
