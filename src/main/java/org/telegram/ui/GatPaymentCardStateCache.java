/*
 * Keeps a per-account, per-user cache of validated JSON rows about payment orders and persists it
 * in SharedPreferences. record gates a server response (owner, success flag, agreement with the
 * request body), chooses a row type from the kind, filters the row through checked, merges it with
 * any stored row and saves on change. get reads a copy back by order number and kind. Store
 * instances sit in a small LruCache keyed by account and user id. Each Store reloads and
 * re-validates its rows from preferences when created and rewrites the whole set on save.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.LruCache;

import apkmanager.stringen.decode.StringDecoder;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.UserConfig;

final class GatPaymentCardStateCache {
    /**
     * Caps rows per store in two places: only the last LIMIT saved entries are loaded, and after
     * each insert the oldest entries in insertion order are evicted until at most LIMIT remain.
     */
    private static final int LIMIT = 256;
    /**
     * Holds at most four Store objects in memory. An evicted Store loses only its in-memory map,
     * because every change was already saved, and a later access builds a new Store that reloads
     * from preferences.
     */
    private static final LruCache<String, Store> stores = new LruCache<>(4);

    static synchronized JSONObject get(int account, String orderNo, String kind) {
        Store store = store(account);
        // The lookup key is orderNo, then a constant separator, then kind. A missing store or a
        // missing row both give null.
        JSONObject value = store == null ? null : store.rows.get(orderNo + StringDecoder._se_v1("").intern() + kind);
        try {
            // Re-parses the cached row's text so the caller gets a separate copy and cannot change
            // the cached object. A parse failure returns null.
            return value == null ? null : new JSONObject(value.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    // Only successful responses for the account's own user are cached, and only when they match the request.
    static synchronized void record(int account, long owner, String kind, JSONObject body, JSONObject data) {
        // owner must be positive and equal to the account's current client user id. The flag in
        // data must be the Boolean TRUE object itself, so a string value such as "true" fails the
        // equals check and nothing is recorded.
        if (owner <= 0 || UserConfig.getInstance(account).getClientUserId() != owner || body == null || data == null || !Boolean.TRUE.equals(data.opt(StringDecoder._se_v1("").intern()))) return;
        String type;
        JSONObject row;
        // Six kinds share one row type. Each matchesRequest call compares a body field with a row
        // field only when the body actually contains that key.
        if (StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind)) {
            type = StringDecoder._se_v1("").intern();
            row = data.optJSONObject(StringDecoder._se_v1("").intern());
            if (row == null || !matchesRequest(body, row, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()) || !matchesRequest(body, row, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()) || !matchesRequest(body, row, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()) || !matchesRequest(body, row, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern())) return;
            // Two of these kinds also need the amount to agree numerically, one string field to
            // match, and a row field to equal the constant chosen by which of the two kinds it is.
            // The remaining kinds are rejected when three body fields are all empty.
            if (StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind)) {
                if (!moneyEquals(body.optString(StringDecoder._se_v1("").intern()), row.optString(StringDecoder._se_v1("").intern())) || !body.optString(StringDecoder._se_v1("").intern()).equals(row.optString(StringDecoder._se_v1("").intern())) || !(StringDecoder._se_v1("").intern().equals(kind) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()).equals(row.optString(StringDecoder._se_v1("").intern()))) return;
            } else if (body.optString(StringDecoder._se_v1("").intern()).isEmpty() && body.optString(StringDecoder._se_v1("").intern()).isEmpty() && body.optString(StringDecoder._se_v1("").intern()).isEmpty()) return;
        } else if (StringDecoder._se_v1("").intern().equals(kind)) {
            type = StringDecoder._se_v1("").intern();
            row = data.optJSONObject(StringDecoder._se_v1("").intern());
            // This type needs the row's numeric field to equal owner, the amount to agree through
            // moneyEquals, and one int, two strings and one long to match the body exactly.
            if (row == null || row.optLong(StringDecoder._se_v1("").intern()) != owner || !moneyEquals(body.optString(StringDecoder._se_v1("").intern()), row.optString(StringDecoder._se_v1("").intern())) || body.optInt(StringDecoder._se_v1("").intern()) != row.optInt(StringDecoder._se_v1("").intern()) || !body.optString(StringDecoder._se_v1("").intern()).equals(row.optString(StringDecoder._se_v1("").intern())) || !body.optString(StringDecoder._se_v1("").intern()).equals(row.optString(StringDecoder._se_v1("").intern())) || body.optLong(StringDecoder._se_v1("").intern()) != row.optLong(StringDecoder._se_v1("").intern())) return;
        } else if (StringDecoder._se_v1("").intern().equals(kind) || StringDecoder._se_v1("").intern().equals(kind)) {
            type = StringDecoder._se_v1("").intern();
            row = data.optJSONObject(StringDecoder._se_v1("").intern());
            // The body must carry a non-empty identifier, and the row must repeat it exactly.
            if (row == null || body.optString(StringDecoder._se_v1("").intern()).isEmpty() || !body.optString(StringDecoder._se_v1("").intern()).equals(row.optString(StringDecoder._se_v1("").intern()))) return;
        } else if (StringDecoder._se_v1("").intern().equals(kind)) {
            type = StringDecoder._se_v1("").intern();
            row = data.optJSONObject(StringDecoder._se_v1("").intern());
            if (row == null || body.optString(StringDecoder._se_v1("").intern()).isEmpty() || !body.optString(StringDecoder._se_v1("").intern()).equals(row.optString(StringDecoder._se_v1("").intern()))) return;
        } else {
            // Any kind not listed above is ignored without storing anything.
            return;
        }
        // The store is fetched only when checked accepts the row, so a rejected row creates no
        // Store.
        JSONObject safe = checked(type, row);
        Store store = safe == null ? null : store(account);
        if (store == null) return;
        String rowKey = key(type, safe);
        JSONObject oldRow = store.rows.get(rowKey), mergedRow = merge(type, oldRow, safe);
        // Compares JSON text to skip writes that change nothing. Removing before putting moves the
        // key to the end of the LinkedHashMap's insertion order, because a plain put on an
        // existing key keeps its old position. The eviction loop then drops the least recently
        // changed rows first.
        if (oldRow == null || !oldRow.toString().equals(mergedRow.toString())) {
            store.rows.remove(rowKey);
            store.rows.put(rowKey, mergedRow);
            while (store.rows.size() > LIMIT) store.rows.remove(store.rows.keySet().iterator().next());
            // save rewrites the full array for this store on every change.
            store.save();
        }
    }

    /**
     * Decides which of the stored row (old) and the new row (current) to keep. With no old row,
     * current wins. current can be modified in place and returned.
     */
    static JSONObject merge(String kind, JSONObject old, JSONObject current) {
        if (old == null) return current;
        if (StringDecoder._se_v1("").intern().equals(kind)) {
            // If any of the three identifying fields differ, old is kept unchanged.
            if (old.optInt(StringDecoder._se_v1("").intern()) != current.optInt(StringDecoder._se_v1("").intern()) || !old.optString(StringDecoder._se_v1("").intern()).equals(current.optString(StringDecoder._se_v1("").intern())) || old.optLong(StringDecoder._se_v1("").intern()) != current.optLong(StringDecoder._se_v1("").intern())) return old;
            try {
                // These flags are combined with OR, so a flag that was true in old stays true even
                // if current reports false.
                current.put(StringDecoder._se_v1("").intern(), old.optBoolean(StringDecoder._se_v1("").intern()) || current.optBoolean(StringDecoder._se_v1("").intern()));
                current.put(StringDecoder._se_v1("").intern(), old.optBoolean(StringDecoder._se_v1("").intern()) ? old.optBoolean(StringDecoder._se_v1("").intern()) : old.optBoolean(StringDecoder._se_v1("").intern()) || current.optBoolean(StringDecoder._se_v1("").intern()));
                current.put(StringDecoder._se_v1("").intern(), old.optBoolean(StringDecoder._se_v1("").intern()) || current.optBoolean(StringDecoder._se_v1("").intern()));
                // Takes the larger count so it cannot go down. For example, old 2 and current 1
                // store 2.
                current.put(StringDecoder._se_v1("").intern(), Math.max(old.optInt(StringDecoder._se_v1("").intern()), current.optInt(StringDecoder._se_v1("").intern())));
                return current;
            } catch (Exception ignored) {
                // If a put fails, old is kept, although current may already be partly modified.
                return old;
            }
        }
        // A differing key field keeps old. A row that terminal() reports as finished is frozen
        // against later updates.
        if (!old.optString(StringDecoder._se_v1("").intern()).equals(current.optString(StringDecoder._se_v1("").intern())) || terminal(old)) return old;
        // For one type, differences in three string fields keep old. A larger long value in old is
        // not replaced by a smaller one.
        if (StringDecoder._se_v1("").intern().equals(kind) && (!old.optString(StringDecoder._se_v1("").intern()).equals(current.optString(StringDecoder._se_v1("").intern())) || !old.optString(StringDecoder._se_v1("").intern()).equals(current.optString(StringDecoder._se_v1("").intern())) || !old.optString(StringDecoder._se_v1("").intern()).equals(current.optString(StringDecoder._se_v1("").intern())) || old.optLong(StringDecoder._se_v1("").intern()) > current.optLong(StringDecoder._se_v1("").intern()))) return old;
        // Other types take current. This type takes current only when one more field is unchanged.
        return !StringDecoder._se_v1("").intern().equals(kind) || old.optString(StringDecoder._se_v1("").intern()).equals(current.optString(StringDecoder._se_v1("").intern())) ? current : old;
    }

    // Validates a row of the given kind and keeps only its known fields, with the price normalized to two decimals.
    static JSONObject checked(String kind, JSONObject row) {
        if (row == null) return null;
        String fields;
        // The first type requires two non-empty fields, two fields equal to each other, and values
        // drawn from fixed sets for several fields. The number field, after removing a substring,
        // must be one of four constants. The long field defaults to -1, so if it is missing the
        // row is rejected.
        if (StringDecoder._se_v1("").intern().equals(kind)) {
            String method = row.optString(StringDecoder._se_v1("").intern()), status = row.optString(StringDecoder._se_v1("").intern()), number = row.optString(StringDecoder._se_v1("").intern()).replace(StringDecoder._se_v1("").intern(), "");
            if (row.optString(StringDecoder._se_v1("").intern()).isEmpty() || row.optString(StringDecoder._se_v1("").intern()).isEmpty() || !row.optString(StringDecoder._se_v1("").intern()).equals(row.optString(StringDecoder._se_v1("").intern())) || !(StringDecoder._se_v1("").intern().equals(row.optString(StringDecoder._se_v1("").intern())) || StringDecoder._se_v1("").intern().equals(row.optString(StringDecoder._se_v1("").intern()))) || !(StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(status)) || !(StringDecoder._se_v1("").intern().equals(method) || StringDecoder._se_v1("").intern().equals(method) || StringDecoder._se_v1("").intern().equals(method) || StringDecoder._se_v1("").intern().equals(method)) || !(StringDecoder._se_v1("").intern().equals(number) || StringDecoder._se_v1("").intern().equals(number) || StringDecoder._se_v1("").intern().equals(number) || StringDecoder._se_v1("").intern().equals(number)) || row.optLong(StringDecoder._se_v1("").intern(), -1) < 0) return null;
            // A single string listing the fields to keep, split by the loop below.
            fields = StringDecoder._se_v1("").intern();
        } else if (StringDecoder._se_v1("").intern().equals(kind)) {
            // The defaults 0 for balance and -1 for paid make a missing field fail. paid must lie
            // in 0..balance: with balance 3, paid 3 passes and paid 4 fails.
            int balance = row.optInt(StringDecoder._se_v1("").intern(), 0), paid = row.optInt(StringDecoder._se_v1("").intern(), -1);
            // These four fields must be real JSON booleans, not strings.
            if (row.optString(StringDecoder._se_v1("").intern()).isEmpty() || balance <= 0 || paid < 0 || paid > balance || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean) || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean) || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean) || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean) || row.optLong(StringDecoder._se_v1("").intern(), -1) < 0) return null;
            fields = StringDecoder._se_v1("").intern();
        } else if (StringDecoder._se_v1("").intern().equals(kind)) {
            String method = row.optString(StringDecoder._se_v1("").intern()), status = row.optString(StringDecoder._se_v1("").intern());
            // The third type requires a fixed value in one field, a method and a status from fixed
            // sets, one field from two constants, and two real booleans.
            if (row.optString(StringDecoder._se_v1("").intern()).isEmpty() || !StringDecoder._se_v1("").intern().equals(row.optString(StringDecoder._se_v1("").intern())) || !(StringDecoder._se_v1("").intern().equals(method) || StringDecoder._se_v1("").intern().equals(method) || StringDecoder._se_v1("").intern().equals(method) || StringDecoder._se_v1("").intern().equals(method)) || !(StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(status)) || !(StringDecoder._se_v1("").intern().equals(row.optString(StringDecoder._se_v1("").intern())) || StringDecoder._se_v1("").intern().equals(row.optString(StringDecoder._se_v1("").intern()))) || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean) || !(row.opt(StringDecoder._se_v1("").intern()) instanceof Boolean)) return null;
            fields = StringDecoder._se_v1("").intern();
        } else {
            return null;
        }
        String price = row.optString(StringDecoder._se_v1("").intern());
        // The price must match the pattern and be strictly positive. Zero or a negative value
        // rejects the row.
        if (!price.matches(StringDecoder._se_v1("").intern()) || new BigDecimal(price).signum() <= 0) return null;
        try {
            JSONObject result = new JSONObject();
            // Copies only listed fields that are present in the row. Absent fields stay absent
            // instead of becoming null.
            for (String name : fields.split(StringDecoder._se_v1("").intern())) if (row.has(name)) result.put(name, row.get(name));
            // setScale(2) without a rounding mode works only when no digits are lost. "5" becomes
            // "5.00" and "1.5" becomes "1.50", but "1.234" throws, the catch returns null, and the
            // row is rejected.
            result.put(StringDecoder._se_v1("").intern(), new BigDecimal(price).setScale(2).toPlainString());
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Removes two substrings from left only, then compares by value with compareTo, so scale does
     * not matter: "5" equals "5.00". A null or unparsable value on either side is caught and gives
     * false.
     */
    static boolean moneyEquals(String left, String right) {
        try {
            return new BigDecimal(left.replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "")).compareTo(new BigDecimal(right)) == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Card id, order number and kind must match exactly. Method is compared after removing the
     * same substring from both sides. The amount is compared with the payload's text as the side
     * that gets cleaned.
     */
    static boolean orderMatches(GatChatActivity.FinanceOrderPayload payload, JSONObject row) {
        return row != null && payload.cardId.equals(row.optString(StringDecoder._se_v1("").intern())) && payload.orderNo.equals(row.optString(StringDecoder._se_v1("").intern())) && payload.kind.equals(row.optString(StringDecoder._se_v1("").intern())) && payload.method.replace(StringDecoder._se_v1("").intern(), "").equals(row.optString(StringDecoder._se_v1("").intern()).replace(StringDecoder._se_v1("").intern(), "")) && moneyEquals(payload.amount, row.optString(StringDecoder._se_v1("").intern()));
    }

    private static boolean matchesRequest(JSONObject body, JSONObject data, String bodyKey, String dataKey) {
        // A key the body does not have counts as a match. A present key is compared as text, and a
        // missing row field reads as "".
        return !body.has(bodyKey) || body.optString(bodyKey).equals(data.optString(dataKey));
    }

    private static boolean terminal(JSONObject row) {
        String status = row.optString(StringDecoder._se_v1("").intern());
        // A row is final when its status equals one constant or a second field equals another.
        return StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(row.optString(StringDecoder._se_v1("").intern()));
    }

    private static String key(String kind, JSONObject row) {
        // Picks which row field identifies the row according to its type.
        String number = StringDecoder._se_v1("").intern().equals(kind) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern().equals(kind) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        // The key is the type, a separator and that field's value. Rows lacking the field get an
        // empty value and so share one key.
        return kind + StringDecoder._se_v1("").intern() + row.optString(number);
    }

    private static Store store(int account) {
        long owner = UserConfig.getInstance(account).getClientUserId();
        // Returns null when no user is logged in on the account or the application context is not
        // ready. Callers treat that as "nothing cached".
        if (owner <= 0 || ApplicationLoader.applicationContext == null) return null;
        // Putting the user id in the key keeps a different user on the same account slot in a
        // separate Store and preferences file.
        String key = account + StringDecoder._se_v1("").intern() + owner;
        Store store = stores.get(key);
        if (store == null) stores.put(key, store = new Store(key));
        return store;
    }

    private static final class Store {
        /**
         * Insertion order is kept, and record relies on it for eviction.
         */
        final LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        final SharedPreferences preferences;

        Store(String owner) {
            // Each account and user pair gets its own private preferences file, named from a
            // constant prefix plus the store key.
            preferences = ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder._se_v1("").intern() + owner, Context.MODE_PRIVATE);
            try {
                // The saved text falls back to a constant default when absent. Text that cannot be
                // parsed as an array is caught and leaves the store empty.
                JSONArray array = new JSONArray(preferences.getString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
                // Starts at length minus LIMIT so that only the newest LIMIT saved entries are
                // read.
                for (int i = Math.max(0, array.length() - LIMIT); i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        String kind = item.optString(StringDecoder._se_v1("").intern());
                        // Each saved row is re-validated through checked, so entries that no
                        // longer pass are silently dropped on load.
                        JSONObject safe = checked(kind, item.optJSONObject(StringDecoder._se_v1("").intern()));
                        if (safe != null) rows.put(key(kind, safe), safe);
                    }
                }
            } catch (Exception ignored) {}
        }

        void save() {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, JSONObject> entry : rows.entrySet()) {
                try {
                    JSONObject item = new JSONObject();
                    // The saved kind is the key text before the first character with code 58. A
                    // key without that character makes substring throw, and that entry is skipped.
                    item.put(StringDecoder._se_v1("").intern(), entry.getKey().substring(0, entry.getKey().indexOf(58)));
                    item.put(StringDecoder._se_v1("").intern(), entry.getValue());
                    array.put(item);
                } catch (Exception ignored) {}
            }
            // apply writes asynchronously, and the in-memory map remains the source for reads.
            preferences.edit().putString(StringDecoder._se_v1("").intern(), array.toString()).apply();
        }
    }
}
