package com.talderex.daily.account;

import java.util.Collection;
import java.util.List;

/**
 * Storage for the saved accounts, keyed by account id.
 */
public interface IAccountStore {

    boolean put(AccountInfo accountInfo);

    int put(Collection<AccountInfo> accounts);

    AccountInfo get(String id);

    boolean remove(String id);

    int remove(Collection<AccountInfo> accounts);

    List<AccountInfo> getAll();

    boolean clear();
}
