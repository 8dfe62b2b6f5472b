package org.telegram.ui;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** Per-account unread badges of the coin exchange and the sell orders that wait for the seller. */
public class GatExchangeUnread {

    private static final SparseArray<GatExchangeUnread> instances = new SparseArray<>();

    public int count;
    public int processing;
    public int done;
    public int cancelled;
    public boolean hasPaidSellOrder;

    private final int account;
    private long revision;
    private int paidRequest;
    private final HashSet<String> paidSellOrders = new HashSet<>();
    private final HashMap<BaseFragment, Runnable> observers = new HashMap<>();

    private GatExchangeUnread(int account) {
        this.account = account;
    }

    public static GatExchangeUnread forAccount(int account) {
        GatExchangeUnread unread = instances.get(account);
        if (unread == null) {
            instances.put(account, unread = new GatExchangeUnread(account));
        }
        return unread;
    }

    // A sell order waits for the seller once the buyer's payment lets the seller confirm the receipt.
    public static boolean isPaidSellOrder(JSONObject order) {
        JSONArray actions = order == null ? null : order.optJSONArray("actions");
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                if (GatProtocolActions.CONFIRM_COIN_SELL_RECEIPT.equals(actions.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean validCursor(String cursor) {
        if (cursor == null || cursor.isEmpty() || cursor.length() > 128) {
            return false;
        }
        for (int i = 0; i < cursor.length(); i++) {
            char c = cursor.charAt(i);
            if (c <= ' ' || c > '~') {
                return false;
            }
        }
        return true;
    }

    // A summary read after begin() is applied only if nothing newer was applied in between.
    public long begin() {
        return revision;
    }

    public void apply(long baseline, JSONObject summary) {
        if (baseline == revision && summary != null) {
            set(summary);
        }
    }

    public boolean afterRead(JSONObject summary) {
        if (summary == null) {
            return false;
        }
        set(summary);
        return true;
    }

    public void afterTerminalOrder(long userId, String orderId, JSONObject summary) {
        if (userId != UserConfig.getInstance(account).getClientUserId()) {
            return;
        }
        if (orderId != null && paidSellOrders.remove(orderId)) {
            hasPaidSellOrder = !paidSellOrders.isEmpty();
        }
        if (summary != null) {
            set(summary);
        } else {
            revision++;
            notifyObservers();
        }
    }

    public void observePaidOrders(BaseFragment fragment, Runnable observer) {
        observers.put(fragment, observer);
    }

    public void stopObservingPaidOrders(BaseFragment fragment) {
        observers.remove(fragment);
    }

    public void refreshPaidOrders(BaseFragment fragment) {
        int request = ++paidRequest;
        long userId = UserConfig.getInstance(account).getClientUserId();
        GatNativeChat.request(fragment, GatProtocolActions.GET_EXCHANGE_ORDERS, null, (ok, error, data) -> {
            JSONArray orders = data == null ? null : data.optJSONArray("orders");
            if (request != paidRequest || !ok || orders == null || userId != UserConfig.getInstance(account).getClientUserId()) {
                return;
            }
            paidSellOrders.clear();
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.optJSONObject(i);
                if (isPaidSellOrder(order)) {
                    paidSellOrders.add(order.optString("order_id"));
                }
            }
            hasPaidSellOrder = !paidSellOrders.isEmpty();
            notifyObservers();
        });
    }

    private void set(JSONObject summary) {
        revision++;
        count = Math.max(0, summary.optInt("count", count));
        processing = Math.max(0, summary.optInt("processing", processing));
        done = Math.max(0, summary.optInt("done", done));
        cancelled = Math.max(0, summary.optInt("cancelled", cancelled));
        notifyObservers();
    }

    private void notifyObservers() {
        for (Runnable observer : new ArrayList<>(observers.values())) {
            observer.run();
        }
    }
}
