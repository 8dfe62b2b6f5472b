/*
 * Keeps a per-chat record of one pending funds request and moves it through creation, start,
 * receipt, card delivery and removal, storing each step through a Store as Properties text. Every
 * state-changing call first reloads the stored record and checks it against the caller's copy
 * before writing. Each write is read back to confirm it. A scope whose read or write fails is
 * blocked for the life of the instance. Static helpers check payloads and incoming receipt maps,
 * and map a remote result to a status code.
 */
package org.telegram.ui;

import apkmanager.stringen.decode.H2725822d;

import j$.util.DesugarCollections;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

final class GatFundsIntent {
    /**
     * Persistence backend keyed by a scope string; writing an empty string is how a record is
     * removed, and load treats an empty or null read as no record.
     */
    interface Store {
        String read(String scope) throws Exception;
        boolean write(String scope, String value) throws Exception;
    }

    /**
     * One request: identity fields are fixed at construction, while receipt, cardText and cardSent
     * record progress and are filled in by later steps.
     */
    static final class Entry {
        final long userId;
        final String kind;
        final long dialogId;
        final long randomId;
        final String key;
        final String memoLabel;
        final Map<String, String> payload;
        String receipt = "";
        String cardText = "";
        boolean cardSent;

        Entry(long userId, String kind, long dialogId, long randomId, String key,
                String memoLabel, Map<String, String> payload) {
            this.userId = userId;
            this.kind = kind;
            this.dialogId = dialogId;
            this.randomId = randomId;
            this.key = key;
            this.memoLabel = memoLabel;
            // The sorted copy gives encode a stable key order, and the unmodifiable wrapper keeps
            // require's payload comparison meaningful.
            this.payload = DesugarCollections.unmodifiableMap(new TreeMap<String, String>(payload));
        }

        /**
         * Uses a payload value, not the memoLabel field, as the memo part of the scope, so load
         * and require must pass the same payload value.
         */
        String scope() {
            return scopeKey(userId, kind, dialogId, payload.get(H2725822d._se_v1("").intern()));
        }

        /**
         * Serialises every field, including progress, so decode can rebuild the exact state after
         * a restart.
         */
        String encode() throws Exception {
            Properties p = new Properties();
            p.setProperty(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            p.setProperty(H2725822d._se_v1("").intern(), String.valueOf(userId));
            p.setProperty(H2725822d._se_v1("").intern(), String.valueOf(dialogId));
            p.setProperty(H2725822d._se_v1("").intern(), String.valueOf(randomId));
            p.setProperty(H2725822d._se_v1("").intern(), kind);
            p.setProperty(H2725822d._se_v1("").intern(), key);
            p.setProperty(H2725822d._se_v1("").intern(), memoLabel);
            p.setProperty(H2725822d._se_v1("").intern(), receipt);
            p.setProperty(H2725822d._se_v1("").intern(), cardText);
            p.setProperty(H2725822d._se_v1("").intern(), String.valueOf(cardSent));
            for (Map.Entry<String, String> v : payload.entrySet()) {
                // Payload keys get a fixed prefix so they cannot collide with the field names
                // above; decode strips it again.
                p.setProperty(H2725822d._se_v1("").intern() + v.getKey(), v.getValue());
            }
            StringWriter out = new StringWriter();
            // No header comment is passed, so the output carries only the Properties timestamp
            // line besides the values.
            p.store(out, null);
            return out.toString();
        }

        /**
         * Rebuilds an Entry and rejects any text that fails the marker check, the field checks or
         * the payload and route checks; load then blocks the scope.
         */
        static Entry decode(String raw) throws Exception {
            Properties p = new Properties();
            p.load(new StringReader(raw));
            String invalid = H2725822d._se_v1("").intern();
            // A missing or different marker property means the text is not a record of this format
            // and is refused before any parsing.
            if (!H2725822d._se_v1("").intern().equals(p.getProperty(""))) throw new Exception(invalid);
            TreeMap<String, String> value = new TreeMap<String, String>();
            for (String name : p.stringPropertyNames()) {
                // The first eight characters of each matching name are dropped to get the original
                // payload key back.
                if (name.startsWith(H2725822d._se_v1("").intern())) value.put(name.substring(8), p.getProperty(name));
            }
            Entry e = new Entry(Long.parseLong(p.getProperty(H2725822d._se_v1("").intern())),
                    p.getProperty(H2725822d._se_v1("").intern()),
                    Long.parseLong(p.getProperty(H2725822d._se_v1("").intern())),
                    Long.parseLong(p.getProperty(H2725822d._se_v1("").intern())),
                    p.getProperty(H2725822d._se_v1("").intern()),
                    p.getProperty(H2725822d._se_v1("").intern()), value);
            // Receipt and card text default to empty, which is how a record that has not yet got a
            // receipt was written.
            e.receipt = p.getProperty(H2725822d._se_v1("").intern(), "");
            e.cardText = p.getProperty(H2725822d._se_v1("").intern(), "");
            String sent = p.getProperty(H2725822d._se_v1("").intern());
            // Ids must be set, the kind must be one of two accepted values, and the payload and
            // route must pass the same checks create used. The sent flag must be one of the
            // accepted texts, and receipt and card text must be both empty or both set.
            if (e.userId <= 0 || e.dialogId == 0 || e.randomId == 0 || e.key == null ||
                    e.key.isEmpty() || (!H2725822d._se_v1("").intern().equals(e.kind) &&
                    !H2725822d._se_v1("").intern().equals(e.kind)) ||
                    e.memoLabel == null || !validPayload(e.kind, value) || !validRoute(e) ||
                    (!"".equals(sent) && !H2725822d._se_v1("").intern().equals(sent)) ||
                    e.receipt.isEmpty() != e.cardText.isEmpty() ||
                    ("".equals(sent) && e.receipt.isEmpty())) throw new Exception(invalid);
            e.cardSent = "".equals(sent);
            return e;
        }
    }

    private final Store store;
    // Scopes whose stored state could not be read or written are refused from then on.
    private final Set<String> blocked = new HashSet<String>();
    /**
     * Keys of records created by this instance that begin has not yet claimed; begin reports true
     * only once per key.
     */
    private final Set<String> fresh = new HashSet<String>();

    GatFundsIntent(Store store) {
        this.store = store;
    }

    synchronized Entry load(long userId, String kind, long dialogId) throws Exception {
        return load(userId, kind, dialogId, "");
    }

    /**
     * Returns null when nothing is stored; any failure, including a decoded record whose own scope
     * differs, blocks the scope and rethrows.
     */
    synchronized Entry load(long userId, String kind, long dialogId,
            String memoLabel) throws Exception {
        String scope = scopeKey(userId, kind, dialogId, memoLabel);
        // Checked before any read so that invalid ids and scopes already blocked never reach the
        // store.
        if (userId <= 0 || dialogId == 0 || blocked.contains(scope)) {
            throw new Exception(H2725822d._se_v1("").intern());
        }
        try {
            String raw = store.read(scope);
            if (raw == null || raw.isEmpty()) return null;
            Entry entry = Entry.decode(raw);
            // Guards against a record stored under one scope but describing another, for example
            // after a store mix-up.
            if (!scope.equals(entry.scope())) throw new Exception(H2725822d._se_v1("").intern());
            return entry;
        } catch (Exception e) {
            // Blocking here means later calls for this scope fail fast instead of acting on state
            // that could not be confirmed.
            blocked.add(scope);
            throw e;
        }
    }

    /**
     * Returns the record already stored for this scope if there is one, so a repeated request
     * reuses it instead of starting a second one.
     */
    synchronized Entry create(long userId, String kind, long dialogId, String memoLabel,
            Map<String, String> payload) throws Exception {
        Entry active = load(userId, kind, dialogId, payload.get(H2725822d._se_v1("").intern()));
        if (active != null) return active;
        if (!validPayload(kind, payload)) throw new Exception(H2725822d._se_v1("").intern());
        long randomId;
        // Zero is reserved as invalid in decode, so the loop redraws until a non-zero value
        // appears.
        do { randomId = UUID.randomUUID().getLeastSignificantBits(); } while (randomId == 0);
        Entry entry = new Entry(userId, kind, dialogId, randomId, UUID.randomUUID().toString(),
                memoLabel, payload);
        if (!validRoute(entry)) throw new Exception(H2725822d._se_v1("").intern());
        persist(entry);
        // Marked only after persist succeeds, so a failed write never leaves a key that begin
        // would report as new.
        fresh.add(entry.key);
        return entry;
    }

    /**
     * Refuses records that already have a receipt. It returns true only for the first begin on a
     * record created by this instance, and false after a reload or a second call.
     */
    synchronized boolean begin(Entry expected) throws Exception {
        if (!require(expected).receipt.isEmpty()) throw new Exception(H2725822d._se_v1("").intern());
        boolean creation = fresh.remove(expected.key);
        persist(expected);
        return creation;
    }

    /**
     * Takes the receipt only if it matches the request as committed. If a receipt is already
     * stored, the caller's copy takes the stored progress and nothing is written, so a repeated
     * receipt cannot overwrite the first.
     */
    synchronized void receipt(Entry expected, Map<String, String> entities,
            String receiptText) throws Exception {
        Entry current = require(expected);
        if (!matchesReceipt(expected, entities, true)) throw new Exception(H2725822d._se_v1("").intern());
        if (!current.receipt.isEmpty()) {
            expected.receipt = current.receipt;
            expected.cardText = current.cardText;
            expected.cardSent = current.cardSent;
            return;
        }
        expected.receipt = receiptText;
        expected.cardText = cardText(expected, entities);
        persist(expected);
    }

    /**
     * Requires that the stored receipt is the same one the caller holds, so a card is never marked
     * sent for a receipt that was not saved.
     */
    synchronized void cardSent(Entry expected) throws Exception {
        Entry current = require(expected);
        if (current.receipt.isEmpty() || !current.receipt.equals(expected.receipt)) {
            throw new Exception(H2725822d._se_v1("").intern());
        }
        expected.cardSent = true;
        persist(expected);
    }

    /**
     * Removes the record only after both the receipt and the card delivery are stored.
     */
    synchronized void finish(Entry expected) throws Exception {
        Entry current = require(expected);
        if (!current.cardSent || current.receipt.isEmpty()) throw new Exception(H2725822d._se_v1("").intern());
        clear(expected);
    }

    /**
     * Removes the record only when the remote call succeeded, rejected is exactly Boolean.FALSE,
     * the method, tool and key match, and no receipt is stored yet. It returns false instead of
     * throwing when a check fails.
     */
    synchronized boolean reject(Entry expected, boolean ok, Object rejected, String method,
            String tool, String key) throws Exception {
        Entry current = require(expected);
        if (!ok || !Boolean.FALSE.equals(rejected) || !H2725822d._se_v1("").intern().equals(method) ||
                !H2725822d._se_v1("").intern().equals(tool) || !expected.key.equals(key) ||
                !current.receipt.isEmpty()) return false;
        clear(expected);
        return true;
    }

    /**
     * Returns 1 for a committed match, 2 for a still-pending one and 0 otherwise. Both leading
     * flags must be TRUE, the found field must be a real Boolean and the result must carry this
     * record's key before either branch is tried.
     */
    static int status(Entry expected, Map<String, Object> result,
            Map<String, String> receipt) {
        if (!Boolean.TRUE.equals(result.get(H2725822d._se_v1("").intern())) ||
                !Boolean.TRUE.equals(result.get(H2725822d._se_v1("").intern()))) return 0;
        String foundKey = H2725822d._se_v1("").intern();
        if (!(result.get(foundKey) instanceof Boolean) ||
                !expected.key.equals(result.get(H2725822d._se_v1("").intern()))) return 0;
        boolean found = Boolean.TRUE.equals(result.get(foundKey));
        String stageKey = H2725822d._se_v1("").intern();
        String stateKey = H2725822d._se_v1("").intern();
        String pendingState = H2725822d._se_v1("").intern();
        // When the request was found but is not committed, a pending result counts only for one
        // kind and only if the receipt also matches in its uncommitted form.
        if (found) {
            if (committed(expected, result, receipt)) return 1;
            return H2725822d._se_v1("").intern().equals(expected.kind) &&
                    pendingState.equals(result.get(stateKey)) &&
                    H2725822d._se_v1("").intern().equals(result.get(stageKey)) &&
                    matchesReceipt(expected, receipt, false) ? 2 : 0;
        }
        // Without a found request, the pending state and stage alone give 2.
        return pendingState.equals(result.get(stateKey)) &&
                H2725822d._se_v1("").intern().equals(result.get(stageKey)) ? 2 : 0;
    }

    // Reloads the stored entry and checks that it is still the one the caller holds.
    private Entry require(Entry expected) throws Exception {
        // The memo part of the scope comes from the caller's payload, matching Entry.scope, so the
        // same stored record is reached.
        Entry current = load(expected.userId, expected.kind, expected.dialogId,
                expected.payload.get(H2725822d._se_v1("").intern()));
        if (current == null || !current.key.equals(expected.key) ||
                !current.payload.equals(expected.payload) || current.randomId != expected.randomId) {
            throw new Exception(H2725822d._se_v1("").intern());
        }
        return current;
    }

    /**
     * Every progress change goes through here and so through write's read-back check.
     */
    private void persist(Entry entry) throws Exception {
        write(entry.scope(), entry.encode());
    }

    /**
     * Writing an empty string is what load reads as no record; dropping the key from fresh keeps
     * begin from reporting a removed record.
     */
    private void clear(Entry entry) throws Exception {
        fresh.remove(entry.key);
        write(entry.scope(), "");
    }

    /**
     * A write that reports failure or reads back different text counts as failed, and the scope is
     * blocked so no later step runs on unconfirmed state.
     */
    private void write(String scope, String value) throws Exception {
        try {
            if (!store.write(scope, value) || !value.equals(store.read(scope))) {
                throw new Exception(H2725822d._se_v1("").intern());
            }
        } catch (Exception e) {
            blocked.add(scope);
            throw e;
        }
    }

    /**
     * Combines the result flags and key with a full committed-mode receipt match; status uses it
     * to decide on code 1.
     */
    static boolean committed(Entry expected, Map<String, Object> result,
            Map<String, String> entities) {
        return Boolean.TRUE.equals(result.get(H2725822d._se_v1("").intern())) &&
                expected.key.equals(result.get(H2725822d._se_v1("").intern())) &&
                H2725822d._se_v1("").intern().equals(result.get(H2725822d._se_v1("").intern())) &&
                "".equals(result.get(H2725822d._se_v1("").intern())) &&
                matchesReceipt(expected, entities, true);
    }

    /**
     * Compares a receipt map with the stored payload. The amount is compared in cents, so 10.5 and
     * 10.50 both give 1050 and match. Null receipts never match.
     */
    static boolean matchesReceipt(Entry expected, Map<String, String> receipt,
            boolean committed) {
        Map<String, String> p = expected.payload;
        if (receipt == null) return false;
        String amountKey = H2725822d._se_v1("").intern();
        if (cents(receipt.get(amountKey)) != cents(p.get(amountKey))) return false;
        boolean firstKind = H2725822d._se_v1("").intern().equals(expected.kind);
        String epochKey = H2725822d._se_v1("").intern();
        String accountKey = H2725822d._se_v1("").intern();
        String statusKey = H2725822d._se_v1("").intern();
        if (firstKind) {
            String memoKey = H2725822d._se_v1("").intern();
            String memo = p.get(memoKey).trim();
            String defaultCoin = H2725822d._se_v1("").intern();
            String coinKey = H2725822d._se_v1("").intern();
            // An empty memo is replaced by one of two default texts chosen by the coin, since the
            // receipt then carries that default.
            if (memo.isEmpty()) {
                memo = defaultCoin.equals(p.get(coinKey))
                        ? H2725822d._se_v1("").intern()
                        : H2725822d._se_v1("").intern();
            }
            // The receipt keeps at most 255 code points of the memo.
            int end = Math.min(255, memo.codePointCount(0, memo.length()));
            // offsetByCodePoints converts the code point count to a char index, so a surrogate
            // pair is never split at the cut.
            memo = memo.substring(0, memo.offsetByCodePoints(0, end));
            String chatKey = H2725822d._se_v1("").intern();
            // The chat field must be a positive number equal to the user id, and the account must
            // match two receipt fields. The epoch is compared after number() fills in a default
            // for empty values.
            return positive(receipt.get(chatKey)) && String.valueOf(expected.userId).equals(receipt.get(chatKey)) &&
                    p.get(accountKey).equals(receipt.get(accountKey)) &&
                    p.get(accountKey).equals(receipt.get(H2725822d._se_v1("").intern())) &&
                    p.get(coinKey).equals(receipt.get(coinKey)) &&
                    (defaultCoin.equals(p.get(coinKey))
                            ? H2725822d._se_v1("").intern()
                            : H2725822d._se_v1("").intern())
                            .equals(receipt.get(H2725822d._se_v1("").intern())) &&
                    number(p.get(epochKey)).equals(number(receipt.get(epochKey))) &&
                    memo.equals(receipt.get(memoKey)) &&
                    receipt.containsKey(H2725822d._se_v1("").intern()) &&
                    validId(receipt.get(H2725822d._se_v1("").intern()), H2725822d._se_v1("").intern(),
                            H2725822d._se_v1("").intern() + expected.key) &&
                    (committed ? "".equals(receipt.get(statusKey)) : "".equals(receipt.get(statusKey)));
        }
        // For the other kind, the user id is compared as decimal text, so a receipt with a leading
        // zero or sign does not match.
        if (!String.valueOf(expected.userId).equals(receipt.get(H2725822d._se_v1("").intern()))) return false;
        if (!p.get("").equals(receipt.get("")) || !p.get("").equals(receipt.get("")) ||
                !p.get("").equals(receipt.get("")) || !p.get("").equals(receipt.get("")) ||
                !number(p.get(epochKey)).equals(number(receipt.get(epochKey))) ||
                !number(p.get(accountKey)).equals(number(receipt.get(accountKey)))) return false;
        return validId(receipt.get(""), H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern() + expected.key) &&
                ("".equals(receipt.get(statusKey)) || "".equals(receipt.get(statusKey)) ||
                "".equals(receipt.get(statusKey)) || "".equals(receipt.get(statusKey)));
    }

    /**
     * Accepts either the exact key-derived id or any text matching the pattern formed from coinId
     * plus a fixed suffix.
     */
    private static boolean validId(String raw, String coinId, String key) {
        return raw != null && (raw.equals(key) || raw.matches(coinId + H2725822d._se_v1("").intern()));
    }

    /**
     * Rejects null payloads, payloads with either forbidden key, and amounts that are not positive
     * whole cents. An amount of "0.001" gives -1 from cents and fails.
     */
    static boolean validPayload(String kind, Map<String, String> payload) {
        if (payload == null || payload.containsKey(H2725822d._se_v1("").intern()) ||
                payload.containsKey(H2725822d._se_v1("").intern()) ||
                cents(payload.get(H2725822d._se_v1("").intern())) <= 0) return false;
        // The first kind needs a positive id field, two more keys, and one of two accepted coin
        // values.
        if (H2725822d._se_v1("").intern().equals(kind)) {
            if (!positive(payload.get(H2725822d._se_v1("").intern())) ||
                    !payload.containsKey(H2725822d._se_v1("").intern()) ||
                    !payload.containsKey(H2725822d._se_v1("").intern())) return false;
            String coin = H2725822d._se_v1("").intern();
            String coinKey = H2725822d._se_v1("").intern();
            return coin.equals(payload.get(coinKey)) ||
                    H2725822d._se_v1("").intern().equals(payload.get(coinKey));
        }
        // Any kind other than the two handled ones falls through here and fails on the kind check.
        return H2725822d._se_v1("").intern().equals(kind) &&
                positive(payload.get(H2725822d._se_v1("").intern())) &&
                payload.containsKey(H2725822d._se_v1("").intern()) &&
                payload.containsKey(H2725822d._se_v1("").intern()) &&
                payload.containsKey(H2725822d._se_v1("").intern()) &&
                payload.containsKey(H2725822d._se_v1("").intern());
    }

    /**
     * Checks that the payload's target agrees with the dialog id. A positive dialog must equal a
     * parsed payload field, while a negative dialog's negation must equal the parsed id field.
     */
    private static boolean validRoute(Entry entry) {
        Map<String, String> payload = entry.payload;
        try {
            boolean firstKind = H2725822d._se_v1("").intern().equals(entry.kind);
            String expectedId = H2725822d._se_v1("").intern();
            String idKey = H2725822d._se_v1("").intern();
            if (firstKind) {
                String typeKey = H2725822d._se_v1("").intern();
                return entry.dialogId > 0 ? H2725822d._se_v1("").intern().equals(payload.get(typeKey)) &&
                        entry.dialogId == Long.parseLong(payload.get(H2725822d._se_v1("").intern())) &&
                        expectedId.equals(number(payload.get(idKey))) :
                        H2725822d._se_v1("").intern().equals(payload.get(typeKey)) &&
                        -entry.dialogId == Long.parseLong(payload.get(idKey));
            }
            String typeKey = H2725822d._se_v1("").intern();
            return entry.dialogId > 0 ? H2725822d._se_v1("").intern().equals(payload.get(typeKey)) &&
                    entry.dialogId == Long.parseLong(payload.get(H2725822d._se_v1("").intern())) &&
                    expectedId.equals(number(payload.get(idKey))) :
                    -entry.dialogId == Long.parseLong(payload.get(idKey)) &&
                    payload.get(typeKey).startsWith(H2725822d._se_v1("").intern());
        } catch (Exception e) {
            // Missing fields and unparsable numbers end up here, so a malformed payload is refused
            // rather than thrown.
            return false;
        }
    }

    /**
     * Parses a decimal long; "12" gives true, while "0", "-3", null and non-numbers give false.
     */
    private static boolean positive(String raw) {
        try { return Long.parseLong(raw) > 0; } catch (Exception e) { return false; }
    }

    /**
     * Scales by 100 and needs an exact long. "12.34" gives 1234, while "1.005", null or
     * non-numbers fall to -1.
     */
    private static long cents(String raw) {
        try { return new BigDecimal(raw).movePointRight(2).longValueExact(); }
        catch (Exception e) { return -1; }
    }

    /**
     * Replaces null or empty text with a fixed default so missing and empty values compare equal.
     */
    private static String number(String raw) {
        return raw == null || raw.isEmpty() ? H2725822d._se_v1("").intern() : raw;
    }

    /**
     * The memo label is added only for one kind when dialogId is negative, so those records get
     * one scope per memo label and other cases get one per chat.
     */
    static String scopeKey(long userId, String kind, long dialogId, String memoLabel) {
        return userId + "" + kind + "" + dialogId + ("".equals(kind) && dialogId < 0 ? "" + memoLabel : "");
    }

    /**
     * Builds the card text stored beside a receipt, and receipt calls it only once per record.
     */
    static String cardText(Entry entry, Map<String, String> receipt) {
        String amount = receipt.get(H2725822d._se_v1("").intern());
        // When the receipt has no direct amount text, a prefix plus another receipt field is used
        // instead.
        if (amount == null || amount.isEmpty()) {
            amount = H2725822d._se_v1("").intern() + receipt.get(H2725822d._se_v1("").intern());
        }
        boolean firstKind = H2725822d._se_v1("").intern().equals(entry.kind);
        String separator = H2725822d._se_v1("").intern();
        // Only the first kind adds the memo, and only when it is non-empty, after the separator
        // and memoLabel.
        if (firstKind) {
            String memo = entry.payload.get(H2725822d._se_v1("").intern());
            return H2725822d._se_v1("").intern() + amount + H2725822d._se_v1("").intern() +
                    receipt.get(H2725822d._se_v1("").intern()) + H2725822d._se_v1("").intern() +
                    receipt.get(H2725822d._se_v1("").intern()) +
                    (memo.isEmpty() ? "" : separator + entry.memoLabel + memo) +
                    H2725822d._se_v1("").intern() + receipt.get(H2725822d._se_v1("").intern());
        }
        // The other kind shows a receipt field, the separator and the amount, then one more
        // receipt field.
        return H2725822d._se_v1("").intern() + receipt.get(H2725822d._se_v1("").intern()) + separator + amount +
                H2725822d._se_v1("").intern() + receipt.get(H2725822d._se_v1("").intern());
    }
}
