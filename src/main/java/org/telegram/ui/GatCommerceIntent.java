/*
 * Keeps one pending commerce intent per account, dialog id and type as a JSON string in the
 * account's main settings, and removes it only after a server response matches it. save writes an
 * intent unless a blocking one is already stored, load and loadPoints read it back, and complete
 * checks a response against the expected intent before calling clear. Every keyed read or write
 * goes through key, so a non-positive dialog id always throws. A failed check returns false and
 * leaves the stored intent in place.
 */
package org.telegram.ui;

import android.content.SharedPreferences;

import apkmanager.stringen.decode.H2725822d;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.telegram.messenger.MessagesController;

/**
 * Holds no instance state; the settings store is the only shared state between its static methods.
 */
final class GatCommerceIntent {
    // Removes the stored intent; if the commit fails, the previous state is written back.
    private static boolean clear(int account, long dialogId, String type, JSONObject previous) {
        SharedPreferences prefs = MessagesController.getMainSettings(account);
        // The separate id, bonus and rate preferences are removed only when type matches and
        // previous carries a true flag; otherwise only the keyed entry goes.
        boolean points = H2725822d._se_v1("").intern().equals(type) && previous.optBoolean(H2725822d._se_v1("").intern());
        SharedPreferences.Editor edit = prefs.edit().remove(key(dialogId, type));
        String ratePref = H2725822d._se_v1("").intern();
        String bonusPref = H2725822d._se_v1("").intern();
        String idPref = H2725822d._se_v1("").intern();
        if (points) {
            edit.remove(idPref)
                    .remove(bonusPref)
                    .remove(ratePref);
        }
        // commit writes synchronously and reports failure; the restore below is also a commit
        // whose result is ignored, and false is returned either way.
        if (edit.commit()) return true;
        if (points) {
            prefs.edit()
                    .putString(idPref,
                            previous.optString(H2725822d._se_v1("").intern()))
                    .putInt(bonusPref,
                            previous.optInt(H2725822d._se_v1("").intern()))
                    .putInt(ratePref,
                            previous.optInt(H2725822d._se_v1("").intern()))
                    .commit();
        } else prefs.edit().putString(key(dialogId, type), previous.toString()).commit();
        return false;
    }

    /**
     * Returns true only if a stored intent exists, its id equals the expected id, the response
     * agrees with expected on the checked fields, and clear then commits. Any mismatch returns
     * false before anything is removed.
     */
    static boolean complete(int account, long dialogId, String type, JSONObject expected, JSONObject response) throws Exception {
        String pointsType = H2725822d._se_v1("").intern();
        JSONObject previous = pointsType.equals(type) ? loadPoints(account, dialogId) : load(account, dialogId, type);
        if (previous == null) return false;
        String idKey = H2725822d._se_v1("").intern();
        // optString gives an empty string for a missing key, so two intents that both lack an id
        // count as matching.
        if (!previous.optString(idKey).equals(expected.optString(idKey)) ||
                response == null) return false;
        boolean points = pointsType.equals(type);
        String resultKey = H2725822d._se_v1("").intern();
        String completedKey = H2725822d._se_v1("").intern();
        String amountKey = H2725822d._se_v1("").intern();
        if (points) {
            String tokenKey = H2725822d._se_v1("").intern();
            if (!expected.optString(tokenKey).equals(response.optString(tokenKey)) ||
                    expected.optInt(amountKey, -1) != response.optInt(amountKey, -2)) return false;
            String rateKey = H2725822d._se_v1("").intern();
            // A completed response must carry a result object that repeats the expected amount and
            // rate.
            if (response.optBoolean(completedKey)) {
                JSONObject balance = response.optJSONObject(resultKey);
                if (balance == null ||
                        balance.optInt(amountKey, -1) != expected.optInt(amountKey, -2) ||
                        balance.optInt(rateKey, -1) != expected.optInt(rateKey, -2)) return false;
            } else {
                // Otherwise the response needs a true flag and a non-empty string, and when the
                // rate is positive a long equal to amount times rate. Because && binds tighter
                // than ||, the product check applies only for a positive rate. Example: amount 50,
                // rate 3 requires 150. The cast to long before multiplying keeps a large product
                // from overflowing int.
                if (!response.optBoolean(H2725822d._se_v1("").intern()) ||
                        response.optString(H2725822d._se_v1("").intern()).isEmpty() ||
                        expected.optInt(rateKey, 0) > 0 &&
                                response.optLong(H2725822d._se_v1("").intern(), -1) !=
                                        (long) expected.optInt(amountKey, 0) *
                                                expected.optInt(rateKey, 0)) return false;
            }
            return clear(account, dialogId, type, previous);
        }
        // Every type other than the points type takes this path.
        boolean completed = response.optBoolean(completedKey);
        String thirdDetailKey = H2725822d._se_v1("").intern();
        String secondDetailKey = H2725822d._se_v1("").intern();
        String firstDetailKey = H2725822d._se_v1("").intern();
        String statusKey = H2725822d._se_v1("").intern();
        String detailType = H2725822d._se_v1("").intern();
        String subscriptionTypeKey = H2725822d._se_v1("").intern();
        String documentIdKey = H2725822d._se_v1("").intern();
        if (completed) {
            JSONObject confirmed = response.optJSONObject(resultKey);
            if (confirmed == null || !expected.optString(idKey)
                    .equals(response.optString(idKey))) return false;
            // All fields are compared through optString, so a number and its string form match,
            // and a field missing on both sides matches.
            String[] fields = detailType.equals(type)
                    ? new String[]{firstDetailKey, secondDetailKey, thirdDetailKey,
                            H2725822d._se_v1("").intern(),
                            H2725822d._se_v1("").intern()}
                    : new String[]{amountKey, documentIdKey,
                            H2725822d._se_v1("").intern(),
                            H2725822d._se_v1("").intern(), statusKey, subscriptionTypeKey};
            for (String field : fields)
                if (!expected.optString(field).equals(confirmed.optString(field))) return false;
            // optBoolean yields false when the key is absent, so absence on one side matches an
            // explicit false on the other.
            if (expected.optBoolean(H2725822d._se_v1("").intern()) !=
                    confirmed.optBoolean(H2725822d._se_v1("").intern())) return false;
            return clear(account, dialogId, type, previous);
        }
        // An incomplete response counts only when it carries an error object with a non-empty
        // string.
        JSONObject error = response.optJSONObject(H2725822d._se_v1("").intern());
        if (error == null || error.optString(H2725822d._se_v1("").intern()).isEmpty()) return false;
        if (detailType.equals(type)) {
            if (!expected.optString(idKey)
                    .equals(error.optString(idKey))) return false;
            String[] fields = {firstDetailKey, secondDetailKey, thirdDetailKey,
                    H2725822d._se_v1("").intern(),
                    H2725822d._se_v1("").intern()};
            for (String field : fields)
                if (!expected.optString(field).equals(error.optString(field))) return false;
        } else {
            // Amounts are compared with BigDecimal.compareTo, so "10" and "10.00" match. An empty
            // or non-numeric amount makes the constructor throw NumberFormatException, which
            // leaves the method instead of returning false.
            if (!type.equals(error.optString(H2725822d._se_v1("").intern())) ||
                    !expected.optString(documentIdKey)
                            .equals(error.optString(documentIdKey)) ||
                    new BigDecimal(expected.optString(amountKey)).compareTo(
                            new BigDecimal(error.optString(amountKey))) != 0) return false;
            // Extra checks apply only to particular type values and, for the second one, a
            // particular expected status.
            if (H2725822d._se_v1("").intern().equals(type) &&
                    !expected.optString(subscriptionTypeKey)
                            .equals(error.optString(subscriptionTypeKey))) return false;
            if (H2725822d._se_v1("").intern().equals(type) &&
                    H2725822d._se_v1("").intern().equals(expected.optString(statusKey)) &&
                    !H2725822d._se_v1("").intern()
                            .equals(error.optString(H2725822d._se_v1("").intern()))) return false;
        }
        return clear(account, dialogId, type, previous);
    }

    /**
     * Each type and dialog pair maps to its own entry because the key joins a fixed prefix, the
     * type, a separator and the dialog id.
     */
    private static String key(long dialogId, String type) {
        if (dialogId <= 0) throw new IllegalStateException(H2725822d._se_v1("").intern());
        return H2725822d._se_v1("").intern() + type + H2725822d._se_v1("").intern() + dialogId;
    }

    static JSONObject load(int account, long dialogId, String type) throws Exception {
        String value = MessagesController.getMainSettings(account).getString(key(dialogId, type), "");
        // A missing entry reads as an empty string and gives null; a malformed stored value throws
        // JSONException.
        return value.isEmpty() ? null : new JSONObject(value);
    }

    // Falls back to the older separately stored points preferences.
    static JSONObject loadPoints(int account, long dialogId) throws Exception {
        // A keyed entry, when present, wins over the separate preferences.
        JSONObject modern = load(account, dialogId, H2725822d._se_v1("").intern());
        if (modern != null) return modern;
        SharedPreferences prefs = MessagesController.getMainSettings(account);
        String operationId = prefs.getString(H2725822d._se_v1("").intern(), "");
        // Without a stored operation id there is nothing to rebuild, so null is returned.
        // Otherwise the id is written under two keys, the two ints default to 0, and a true flag
        // is set.
        return operationId.isEmpty() ? null : new JSONObject()
                .put(H2725822d._se_v1("").intern(), operationId)
                .put(H2725822d._se_v1("").intern(), operationId)
                .put(H2725822d._se_v1("").intern(), prefs.getInt(H2725822d._se_v1("").intern(), 0))
                .put(H2725822d._se_v1("").intern(), prefs.getInt(H2725822d._se_v1("").intern(), 0))
                .put(H2725822d._se_v1("").intern(), true);
    }

    /**
     * Writes the intent and returns a fresh copy of what was stored, so later edits to the result
     * do not change the stored value.
     */
    static JSONObject save(int account, long dialogId, String type, JSONObject intent) throws Exception {
        JSONObject existing = H2725822d._se_v1("").intern().equals(type) ? loadPoints(account, dialogId) : load(account, dialogId, type);
        // An existing intent whose flag is true blocks any new save.
        if (existing != null && existing.optBoolean(H2725822d._se_v1("").intern()))
            throw new IllegalStateException(H2725822d._se_v1("").intern());
        // An existing intent is rewritten as is and the passed one is dropped, so calling save
        // twice returns the first intent.
        JSONObject stored = existing == null ? intent : existing;
        // The stored intent must have a non-empty value for one key and must lack another key.
        if (stored.optString(H2725822d._se_v1("").intern()).isEmpty() ||
                stored.has(H2725822d._se_v1("").intern()))
            throw new IllegalStateException(H2725822d._se_v1("").intern());
        if (!MessagesController.getMainSettings(account).edit()
                .putString(key(dialogId, type), stored.toString()).commit())
            throw new IllegalStateException(H2725822d._se_v1("").intern());
        return new JSONObject(stored.toString());
    }
}
