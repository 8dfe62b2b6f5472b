/*
 * Carries a payment intent for one account, kind, dialog and target scope through a server call,
 * receipt recovery and a confirmation card message. The constructor loads any stored entry from a
 * shared GatFundsIntent store and checks its saved receipt. pay creates or reuses an entry and
 * then submits it or queries its state, while recover resumes an entry that is already pending.
 * Once a receipt is stored, publish sends the card text to the dialog or finds the sent message by
 * id, marks the card sent, and finish clears the entry and returns the receipt. A static set of
 * scope keys, filled by take and emptied by done, lets only one operation per scope run at a time.
 */
package org.telegram.ui;

import android.content.SharedPreferences;

import apkmanager.stringen.decode.StringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

final class GatFundsRecovery {

    /**
     * Consulted by publish only when a card must actually be sent; a null permission means no
     * check is made.
     */
    interface CardPermission {
        boolean allowed();
    }

    /**
     * On success gets the parsed receipt and a null message; on failure gets null and a message,
     * which may be empty.
     */
    interface Callback {
        void complete(JSONObject response, String errorMessage);
    }

    /**
     * The three outcomes of query: a receipt, or null with retryable true, or null with an error
     * message.
     */
    private interface QueryCallback {
        void result(JSONObject receipt, boolean retryable, String errorMessage);
    }

    /**
     * Holds the scope keys of operations in progress. It is static, so two instances built for the
     * same scope still exclude each other.
     */
    private static final Set<String> active = new HashSet<>();
    /**
     * Shared by every instance; entries are kept as strings in one private SharedPreferences file.
     */
    private static final GatFundsIntent intents = new GatFundsIntent(
            new GatFundsIntent.Store() {
                private SharedPreferences preferences() {
                    return ApplicationLoader.applicationContext.getSharedPreferences(
                            StringDecoder._se_v1("").intern(),
                        android.content.Context.MODE_PRIVATE
                    );
                }

                @Override
                public String read(String key) {
                    return preferences().getString(key, "");
                }

                @Override
                public boolean write(String key, String value) {
                    // commit writes synchronously and returns false on failure, so the store
                    // learns whether the value was saved.
                    return preferences().edit().putString(key, value).commit();
                }
            }
        );

    private final int account;
    private final long userId;
    private final String kind;
    private final String targetScope;
    private final long dialogId;
    private final String memoLabel;
    private final CardPermission cardPermission;
    /**
     * The entry for this scope. It is null when none exists, and it is cleared after finish or
     * after a reject.
     */
    private GatFundsIntent.Entry pending;
    /**
     * Set when loading, checking or writing the store throws; pay and recover then refuse to run.
     */
    private boolean storageFailed;

    GatFundsRecovery(
        int account,
        String kind,
        long dialogId,
        String targetScope,
        String memoLabel,
        CardPermission cardPermission
    ) {
        this.account = account;
        // The user id is fixed at construction, so sameAccount can later detect an account switch
        // or logout.
        userId = UserConfig.getInstance(account).getClientUserId();
        this.kind = kind;
        this.targetScope = targetScope;
        this.dialogId = dialogId;
        this.memoLabel = memoLabel;
        this.cardPermission = cardPermission;
        try {
            pending = intents.load(userId, kind, dialogId, targetScope);
            // A stored receipt must match its entry, and the card text rebuilt from it must equal
            // the saved text. Otherwise the thrown exception marks storage as failed, though
            // pending stays loaded.
            if (pending != null && !pending.receipt.isEmpty()) {
                Map<String, String> values = fields(new JSONObject(pending.receipt));
                if (
                    !GatFundsIntent.matchesReceipt(pending, values, true) ||
                    !pending.cardText.equals(GatFundsIntent.cardText(pending, values))
                ) {
                    throw new Exception("");
                }
            }
        } catch (Exception ignored) {
            storageFailed = true;
        }
    }

    /**
     * A user id of zero or less counts as no user. The check also fails once another account is
     * selected.
     */
    private boolean sameAccount() {
        return userId > 0 && UserConfig.selectedAccount == account &&
            userId == UserConfig.getInstance(account).getClientUserId();
    }

    private String scope() {
        return GatFundsIntent.scopeKey(userId, kind, dialogId, targetScope);
    }

    private String storageError() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * HashSet.add returns false when the scope is already held, so a second concurrent call fails
     * at once with an error. A caller that gets true must release the scope through done.
     */
    private boolean take(Callback callback) {
        String scope = scope();
        if (!sameAccount() || !active.add(scope)) {
            callback.complete(
                null,
                StringDecoder._se_v1("").intern()
            );
            return false;
        }
        return true;
    }

    private void done(Callback callback, JSONObject value, String errorMessage) {
        // The scope is released before the callback runs, so the callback can start a new
        // operation on the same scope.
        active.remove(scope());
        callback.complete(value, errorMessage);
    }

    /**
     * Marks storage as failed, which blocks later pay and recover calls on this instance.
     */
    private void failStorage(Callback callback) {
        storageFailed = true;
        done(callback, null, storageError());
    }

    /**
     * Sends the JSON, tagged with the function name, as a raw biz request. ok is true only when
     * one response field holds Boolean TRUE. The message comes from another field, or is fixed
     * text when the response can't be parsed. The parsed object is passed on in any case.
     */
    private void call(
        String function,
        JSONObject data,
        GatProtocolRepository.BizRawCallback callback
    ) {
        if (!sameAccount()) {
            callback.onResult(false, "", null);
            return;
        }
        try {
            data.put(StringDecoder._se_v1("").intern(), function);
        } catch (Exception ignored) {
            callback.onResult(false, "", null);
            return;
        }
        TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
        request.biz_data = new TLRPC.TL_bizDataRaw();
        request.biz_data.data = data.toString().getBytes(StandardCharsets.UTF_8);
        // Whichever of the timeout and the response comes first reports; the other is ignored.
        boolean[] finished = new boolean[] { false };
        Runnable timeout = () -> {
            if (!finished[0]) {
                finished[0] = true;
                callback.onResult(false, StringDecoder._se_v1("").intern(), null);
            }
        };
        // After 30 seconds with no response, the request is reported as failed.
        AndroidUtilities.runOnUIThread(timeout, 30000);
        ConnectionsManager.getInstance(account).sendRequest(
            request,
            (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (finished[0]) {
                    return;
                }
                finished[0] = true;
                AndroidUtilities.cancelRunOnUIThread(timeout);
                // A response that arrives after an account switch is reported as a failure and not
                // processed.
                if (!sameAccount()) {
                    callback.onResult(false, StringDecoder._se_v1("").intern(), null);
                    return;
                }
                JSONObject value = null;
                // An RPC error, a response of another type or unparsable bytes all leave value
                // null.
                if (error == null && response instanceof TLRPC.TL_bizDataRaw) {
                    try {
                        value = new JSONObject(new String(
                            ((TLRPC.TL_bizDataRaw) response).data,
                            StandardCharsets.UTF_8
                        ));
                    } catch (Exception ignored) {
                    }
                }
                callback.onResult(
                    value != null && Boolean.TRUE.equals(value.opt(
                        StringDecoder._se_v1("").intern()
                    )),
                    value == null ? StringDecoder._se_v1("").intern()
                        : value.optString(StringDecoder._se_v1("").intern()),
                    value
                );
            }),
            2
        );
    }

    /**
     * Keeps only top-level strings, numbers and booleans, as strings, in a key-sorted map, so
     * comparisons don't depend on key order. For example {"a":1,"b":{"c":2},"d":true} becomes
     * {a=1, d=true}; nested objects, arrays and JSON null are dropped.
     */
    static Map<String, String> fields(JSONObject json) {
        Map<String, String> result = new TreeMap<>();
        if (json == null) {
            return result;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                result.put(key, String.valueOf(value));
            }
        }
        return result;
    }

    /**
     * Unlike fields, keeps every top-level value with its type, nested objects included. A null
     * object gives an empty map.
     */
    private static Map<String, Object> values(JSONObject json) {
        Map<String, Object> result = new TreeMap<>();
        if (json == null) {
            return result;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, json.opt(key));
        }
        return result;
    }

    JSONObject original() {
        // Built from the stored payload map, so every value comes back as a string.
        return pending == null ? null : new JSONObject(pending.payload);
    }

    /**
     * Asks the server about pending.key; the function name and the receipt field are chosen by
     * kind. pending must be non-null. GatFundsIntent.status decides the outcome: 1 returns the
     * receipt, 2 reports retryable, and any other value reports an error.
     */
    private void query(QueryCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put(
                StringDecoder._se_v1("").intern(),
                pending.key
            );
        } catch (Exception ignored) {
            callback.result(null, false, StringDecoder._se_v1("").intern());
            return;
        }
        call(
            StringDecoder._se_v1("").intern().equals(kind)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(),
            data,
            (ok, message, outer) -> {
                JSONObject receipt = outer == null ? null : outer.optJSONObject(
                    StringDecoder._se_v1("").intern().equals(kind)
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern()
                );
                Map<String, String> values = receipt == null ? null : fields(receipt);
                // When outer is null, values gives an empty map, so status still gets a result to
                // judge.
                int status = GatFundsIntent.status(pending, values(outer), values);
                if (status == 1) {
                    callback.result(receipt, false, null);
                } else if (status == 2) {
                    callback.result(null, true, null);
                } else {
                    callback.result(
                        null,
                        false,
                        StringDecoder._se_v1("").intern()
                    );
                }
            }
        );
    }

    private void accept(JSONObject receipt, Callback callback) {
        try {
            // The receipt is saved to the entry before publishing, so after an interruption the
            // constructor reloads it and recover can publish again without asking the server.
            intents.receipt(pending, fields(receipt), receipt.toString());
        } catch (Exception ignored) {
            failStorage(callback);
            return;
        }
        publish(callback);
    }

    /**
     * Rebuilds the request from the stored payload. The payload keeps strings, so the amount field
     * is turned back into an int and the dialog field into a long. A value that won't parse ends
     * the operation with an empty message.
     */
    private void submit(String function, boolean allowBegin, Callback callback) {
        JSONObject data = new JSONObject(pending.payload);
        try {
            String amountName = StringDecoder._se_v1("").intern();
            if (pending.payload.containsKey(amountName)) {
                data.put(amountName, Integer.parseInt(pending.payload.get(amountName)));
            }
            String dialogName = StringDecoder._se_v1("").intern();
            if (pending.payload.containsKey(dialogName)) {
                data.put(dialogName, Long.parseLong(pending.payload.get(dialogName)));
            }
            data.put(
                StringDecoder._se_v1("").intern(),
                pending.key
            );
            data.put(
                StringDecoder._se_v1("").intern(),
                function
            );
        } catch (Exception ignored) {
            done(callback, null, "");
            return;
        }
        call(
            "".equals(kind)
                ? ""
                : "",
            data,
            (ok, message, outer) -> {
                JSONObject receipt = outer == null ? null : outer.optJSONObject(
                    StringDecoder._se_v1("").intern().equals(kind)
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern()
                );
                Map<String, String> values = receipt == null ? null : fields(receipt);
                // A committed response is accepted at once, without a second query.
                if (GatFundsIntent.committed(pending, values(outer), values)) {
                    accept(receipt, callback);
                    return;
                }
                try {
                    // When reject returns true, the server refused the intent; the entry is
                    // dropped and the server message is shown in display form.
                    if (outer != null && intents.reject(
                            pending,
                            allowBegin,
                            outer.opt(StringDecoder._se_v1("").intern()),
                            outer.optString(StringDecoder._se_v1("").intern()),
                            outer.optString(StringDecoder._se_v1("").intern()),
                            outer.optString(StringDecoder._se_v1("").intern())
                    )) {
                        pending = null;
                        done(callback, null, GatUserMessage.forDisplay(
                            message,
                            StringDecoder._se_v1("").intern()
                        ));
                        return;
                    }
                } catch (Exception ignored) {
                    failStorage(callback);
                    return;
                }
                // The response showed neither a commit nor a rejection, so the server is asked
                // again. Only a known receipt is accepted here. A retryable status also ends with
                // an error, so this path never submits a second time.
                query((known, retryable, errorMessage) -> {
                    if (known != null) {
                        accept(known, callback);
                    } else {
                        done(
                            callback,
                            null,
                            StringDecoder._se_v1("").intern()
                        );
                    }
                });
            }
        );
    }

    void pay(JSONObject original, String function, Callback callback) {
        // The scope is not taken yet, so the error goes straight to the callback and not through
        // done.
        if (storageFailed || !sameAccount()) {
            callback.complete(null, storageError());
            return;
        }
        if (!take(callback)) {
            return;
        }
        try {
            // An entry already held must still be the one stored. If another instance finished or
            // replaced it, the call stops.
            if (pending != null) {
                GatFundsIntent.Entry stored = intents.load(userId, kind, dialogId, targetScope);
                if (stored == null || !stored.key.equals(pending.key)) {
                    done(callback, null, "");
                    return;
                }
            }
            pending = intents.create(userId, kind, dialogId, memoLabel, fields(original));
            // If the entry returned by create has a payload other than the one requested, the call
            // fails instead of paying with that entry's data.
            if (!pending.payload.equals(fields(original))) {
                done(callback, null, "");
            } else if (!pending.receipt.isEmpty()) {
                publish(callback);
            } else if (intents.begin(pending)) {
                submit(function, true, callback);
            } else {
                query((known, retryable, errorMessage) -> {
                    if (known != null) {
                        accept(known, callback);
                    } else if (retryable) {
                        submit(function, false, callback);
                    } else {
                        done(
                            callback,
                            null,
                            errorMessage == null
                                ? StringDecoder._se_v1("").intern()
                                : errorMessage
                        );
                    }
                });
            }
        } catch (Exception ignored) {
            failStorage(callback);
        }
    }

    /**
     * Loads one message by id, using channels.getMessages for channel peers and
     * messages.getMessages otherwise. GatFundsCardDelivery.recovered checks it against the card
     * text and returns updates to apply, or null. All failures, the 30-second timeout included,
     * end in done.
     */
    private void fetchCard(
        TLRPC.InputPeer inputPeer,
        TLRPC.Updates updates,
        int messageId,
        Callback callback
    ) {
        boolean channel = inputPeer instanceof TLRPC.TL_inputPeerChannel;
        TLRPC.TL_channels_getMessages channelsRequest = channel ? new TLRPC.TL_channels_getMessages() : null;
        TLRPC.TL_messages_getMessages messagesRequest = channel ? null : new TLRPC.TL_messages_getMessages();
        TLObject request;
        if (channel) {
            TLRPC.TL_inputChannel inputChannel = new TLRPC.TL_inputChannel();
            inputChannel.channel_id = inputPeer.channel_id;
            inputChannel.access_hash = inputPeer.access_hash;
            channelsRequest.channel = inputChannel;
            channelsRequest.id.add(messageId);
            request = channelsRequest;
        } else {
            messagesRequest.id.add(messageId);
            request = messagesRequest;
        }
        boolean[] finished = new boolean[] { false };
        Runnable timeout = () -> {
            if (!finished[0]) {
                finished[0] = true;
                done(callback, null, StringDecoder._se_v1("").intern());
            }
        };
        AndroidUtilities.runOnUIThread(timeout, 30000);
        ConnectionsManager.getInstance(account).sendRequest(
            request,
            (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (finished[0]) {
                    return;
                }
                finished[0] = true;
                AndroidUtilities.cancelRunOnUIThread(timeout);
                if (!sameAccount()) {
                    done(callback, null, StringDecoder._se_v1("").intern());
                    return;
                }
                TLRPC.Updates recovered = null;
                if (error == null && response instanceof TLRPC.messages_Messages) {
                    recovered = GatFundsCardDelivery.recovered(
                        (TLRPC.messages_Messages) response,
                        updates,
                        messageId,
                        userId,
                        dialogId,
                        pending.cardText,
                        channel
                    );
                }
                if (recovered == null) {
                    done(callback, null, StringDecoder._se_v1("").intern());
                } else {
                    cardDelivered(recovered, callback);
                }
            }),
            2
        );
    }

    private void finish(Callback callback) {
        try {
            // The receipt is parsed before the entry is cleared, so it can still reach the
            // callback. If the store throws, pending is kept and storage is marked failed.
            JSONObject receipt = new JSONObject(pending.receipt);
            intents.finish(pending);
            pending = null;
            done(callback, receipt, null);
        } catch (Exception ignored) {
            failStorage(callback);
        }
    }

    private void cardDelivered(TLRPC.Updates updates, Callback callback) {
        // The updates are applied locally before the card is marked sent, so the message shows in
        // the chat. If the mark fails, finish is skipped.
        MessagesController.getInstance(account).processUpdates(updates, false);
        try {
            intents.cardSent(pending);
        } catch (Exception ignored) {
            failStorage(callback);
            return;
        }
        finish(callback);
    }

    /**
     * Takes one of four paths. A card already sent goes straight to finish. An empty memo label
     * needs no card, so it is only marked sent. A denied permission ends with an error but keeps
     * the entry and its receipt, so recover can try again. Otherwise the card message is sent.
     */
    private void publish(Callback callback) {
        if (!sameAccount()) {
            done(callback, null, StringDecoder._se_v1("").intern());
            return;
        }
        if (pending.cardSent) {
            finish(callback);
        } else if (pending.memoLabel.isEmpty()) {
            try {
                intents.cardSent(pending);
            } catch (Exception ignored) {
                failStorage(callback);
                return;
            }
            finish(callback);
        } else if (cardPermission != null && !cardPermission.allowed()) {
            done(callback, null, StringDecoder._se_v1("").intern());
        } else {
            TLRPC.InputPeer inputPeer = MessagesController.getInstance(account).getInputPeer(dialogId);
            if (inputPeer == null) {
                done(callback, null, StringDecoder._se_v1("").intern());
            } else {
                TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
                request.peer = inputPeer;
                request.message = pending.cardText;
                // Turns off the link preview for the card message.
                request.no_webpage = true;
                // Reusing the stored random_id means a resend after a lost response is treated by
                // Telegram as the same message, not a duplicate.
                request.random_id = pending.randomId;
                boolean[] finished = new boolean[] { false };
                Runnable timeout = () -> {
                    if (!finished[0]) {
                        finished[0] = true;
                        done(callback, null, StringDecoder._se_v1("").intern());
                    }
                };
                AndroidUtilities.runOnUIThread(timeout, 30000);
                ConnectionsManager.getInstance(account).sendRequest(
                    request,
                    (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                        if (finished[0]) {
                            return;
                        }
                        finished[0] = true;
                        AndroidUtilities.cancelRunOnUIThread(timeout);
                        if (!sameAccount()) {
                            done(callback, null, "");
                            return;
                        }
                        // Success needs Updates that contain this user's card text in this dialog.
                        // Any other response, or an error, ends with an empty message.
                        if (error == null && response instanceof TLRPC.Updates) {
                            TLRPC.Updates updates = (TLRPC.Updates) response;
                            if (GatFundsCardDelivery.contains(updates, userId, dialogId, pending.cardText)) {
                                cardDelivered(updates, callback);
                                return;
                            }
                            // The sent message is not in the updates; look it up by its acknowledged id.
                            int messageId = GatFundsCardDelivery.acknowledgedId(updates, pending.randomId);
                            if (messageId <= 0) {
                                done(callback, null, "");
                                return;
                            }
                            fetchCard(inputPeer, updates, messageId, callback);
                            return;
                        }
                        done(callback, null, "");
                    }),
                    2
                );
            }
        }
    }

    /**
     * Resumes an entry left by an earlier run. With no entry, or with its scope already active, it
     * returns without calling the callback at all. Only take's account check can still report an
     * error.
     */
    void recover(Callback callback) {
        if (storageFailed) {
            callback.complete(null, storageError());
            return;
        }
        if (pending == null || active.contains(scope()) || !take(callback)) {
            return;
        }
        // A stored receipt goes straight to publishing. Otherwise only a receipt known to the
        // server is accepted; a retryable status is reported as an error and nothing is
        // resubmitted.
        if (!pending.receipt.isEmpty()) {
            publish(callback);
        } else {
            query((known, retryable, errorMessage) -> {
                if (known != null) {
                    accept(known, callback);
                } else {
                    done(
                        callback,
                        null,
                        errorMessage == null
                            ? StringDecoder._se_v1("").intern()
                            : errorMessage
                    );
                }
            });
        }
    }
}
