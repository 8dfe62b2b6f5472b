/*
 * Keeps one instance per account number, creating it on first request and never removing it; each
 * instance only records that number.
 */
package org.telegram.messenger;

import android.util.SparseArray;

public class AccountInstance {
    private static final SparseArray<AccountInstance> instances = new SparseArray<>();

    private final int currentAccount;

    /**
     * Lookup and insertion share the lock on the map, so callers asking for the same number at the
     * same time get the same instance.
     */
    public static AccountInstance getInstance(int num) {
        synchronized (instances) {
            AccountInstance instance = instances.get(num);
            if (instance == null) {
                instance = new AccountInstance(num);
                instances.put(num, instance);
            }
            return instance;
        }
    }

    private AccountInstance(int account) {
        currentAccount = account;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }
}
