package org.telegram.ui;

import java.util.ArrayList;

/** Outgoing assistant messages, sent one at a time in the order they were offered. */
class GatAssistantSendQueue<T> {

    static final int MAX_WAITING = 20;

    private final ArrayList<T> items = new ArrayList<>();
    private boolean sending;

    // An exclusive item is taken only when nothing else is queued.
    boolean offer(T item, boolean exclusive) {
        if (item == null || exclusive && !items.isEmpty() || items.size() > MAX_WAITING) {
            return false;
        }
        items.add(item);
        return true;
    }

    T current() {
        return items.isEmpty() ? null : items.get(0);
    }

    boolean sending() {
        return sending;
    }

    int waiting() {
        return Math.max(0, items.size() - 1);
    }

    T start() {
        if (sending || items.isEmpty()) {
            return null;
        }
        sending = true;
        return items.get(0);
    }

    // A failed item stays first so that it can be sent again or cancelled.
    boolean complete(T item, boolean ok) {
        if (!sending || items.isEmpty() || items.get(0) != item) {
            return false;
        }
        sending = false;
        if (ok) {
            items.remove(0);
        }
        return true;
    }

    boolean cancel() {
        if (sending || items.isEmpty()) {
            return false;
        }
        items.remove(0);
        return true;
    }

    void clear() {
        items.clear();
        sending = false;
    }
}
