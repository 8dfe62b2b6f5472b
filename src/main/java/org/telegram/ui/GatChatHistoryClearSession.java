/*
 * Runs a resumable clear of the signed-in account's chat history on the UI thread, as one chain of
 * callbacks. start either resumes a progress record saved in SharedPreferences or builds a new
 * one. To build one, it pages pinned and then regular dialogs to cache peers, and then pages a
 * peer snapshot from a business data call into an ordered list of groups. advance then takes each
 * group through a remote clear (clearHistory), local cleanup and an unread reset (clearLocal), and
 * a restore call. After the groups it makes one call per ASSISTANTS entry, saving progress after
 * every step, and finally deletes the record. Any failed check, timeout or account change ends in
 * finish(false), and completion runs at most once.
 */
package org.telegram.ui;

import android.content.SharedPreferences;

import apkmanager.stringen.decode.H2725822d;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * Each instance runs once: after finish or cancel, active is false, current() stays false and
 * every later step fails. A new run needs a new instance.
 */
final class GatChatHistoryClearSession {
    /**
     * advance makes one business data call per entry, in array order. The saved assistant index
     * runs from 0 to ASSISTANTS.length, and the top value means every entry is done.
     */
    private static final String[] ASSISTANTS = {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()};
    /**
     * Dialog paging cursors already used by preparePeers. A cursor that repeats fails the session
     * instead of paging in a loop.
     */
    private final HashSet<String> nativeOffsets = new HashSet<>();
    /**
     * Non-empty next cursors already returned by the snapshot calls. A repeated one fails the
     * session, so a server that hands back old pages cannot loop forever.
     */
    private final HashSet<String> businessOffsets = new HashSet<>();
    /**
     * type-plus-separator-plus-id keys across all snapshot pages, so a peer listed twice, even on
     * different pages, fails the snapshot.
     */
    private final HashSet<String> peers = new HashSet<>();
    /**
     * Account slot that every controller, storage and connection lookup uses. current() also
     * compares it with UserConfig.selectedAccount, so switching accounts aborts the run.
     */
    private final int account;
    /**
     * Gets the success flag and a message string that finish picks. It is called at most once, and
     * not at all if cancel ran first.
     */
    private final BiConsumer<Boolean, String> completion;
    private boolean active = true;
    /**
     * Taken when the object is built. current() compares it with the live client user id, so a
     * logout or a different login on this slot aborts instead of touching another user's data.
     */
    private final long userId;
    private final SharedPreferences settings;
    /**
     * The key includes userId, so each user on the device has its own progress record.
     */
    private final String pendingKey;
    /**
     * The settings value this session last read or wrote. save and the final removal check the
     * live setting against it, so a record changed by someone else makes the step fail instead of
     * being overwritten.
     */
    private String storedValue;
    /**
     * Progress record. It is changed in place with put and then written by save, so a crash
     * resumes from the last saved step.
     */
    private JSONObject pending;
    /**
     * Id of the request in flight, used by cancel. It is 0 when no request is open.
     */
    private int requestId;
    /**
     * Raised by each send, by each accepted response and by cancel. A response or timeout acts
     * only if the generation still matches the one it captured.
     */
    private int generation;
    private Runnable timeout;

    /**
     * Only captures account, user, settings and key. Nothing runs until start.
     */
    GatChatHistoryClearSession(int account, BiConsumer<Boolean, String> completion) {
        this.account = account;
        this.userId = UserConfig.getInstance(account).getClientUserId();
        this.settings = MessagesController.getMainSettings(account);
        this.pendingKey = H2725822d._se_v1("").intern() + userId;
        this.completion = completion;
    }

    /**
     * Checked before each step and in each callback. It is true only while the session is live, a
     * user is logged in, this account is still selected, and its user id has not changed since
     * construction.
     */
    private boolean current() {
        return active && userId > 0 && account == UserConfig.selectedAccount && userId == UserConfig.getInstance(account).getClientUserId();
    }

    /**
     * cancel runs before completion, so no request, timeout or later callback can act after the
     * result is reported. Calls made after the first do nothing because active is already false.
     */
    private void finish(boolean success) {
        if (!active) {
            return;
        }
        cancel();
        // On success, a boolean read from pending picks one of two messages. Failure uses a single
        // fixed message.
        completion.accept(success, success ? (pending != null && pending.optBoolean(H2725822d._se_v1("").intern()) ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()) : H2725822d._se_v1("").intern());
    }

    /**
     * Turns the checked JSONException from JSONObject.put into an unchecked one so it can be used
     * inside lambdas. Inside response callbacks, the catch in send turns it into finish(false).
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Requires the canonical form. UUID.fromString also accepts short groups such as "1-1-1-1-1",
     * but that formats as "00000001-0001-0001-0001-000000000001", which does not match, so it is
     * rejected. Letter case is ignored.
     */
    private static boolean isUuid(String value) {
        try {
            return UUID.fromString(value).toString().equalsIgnoreCase(value);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Accepts only the Integer or Long boxes that org.json stores for whole numbers. Strings such
     * as "5", doubles and booleans throw. A missing key makes JSONObject.get throw as well.
     */
    private static long requireLong(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException();
        }
        return ((Number) value).longValue();
    }

    private void send(TLObject request, Consumer<TLObject> consumer) {
        if (!current()) {
            finish(false);
            return;
        }
        // Each request gets its own generation; stale responses and timeouts are ignored.
        int expected = ++generation;
        // The timeout finishes the session only if no response or cancel has moved the generation
        // on. A timeout that fires late from an older request does nothing.
        timeout = () -> {
            if (generation == expected) {
                finish(false);
            }
        };
        AndroidUtilities.runOnUIThread(timeout, 25000);
        // The callback hops back to the UI thread, so every state change in this class happens on
        // one thread.
        requestId = ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!current() || generation != expected) {
                return;
            }
            // Moving the generation on here turns off the timeout Runnable even if
            // cancelRunOnUIThread misses it, and makes any repeated delivery of this response
            // stale.
            generation++;
            requestId = 0;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            timeout = null;
            if (error != null || response == null) {
                finish(false);
                return;
            }
            // Any exception the step's consumer throws, including JSON parse errors, ends the
            // session as a failure and does not escape to the network thread.
            try {
                consumer.accept(response);
            } catch (Exception e) {
                finish(false);
            }
        }), 2);
    }

    /**
     * Adds the operation name to the argument and sends the JSON as UTF-8 bytes in a raw business
     * data call. The reply must be TL_bizDataRaw whose JSON has Boolean.TRUE under the status key.
     * A string "true" or a missing key fails, and only then does consumer get the parsed reply.
     */
    private void request(String operation, JSONObject argument, Consumer<JSONObject> consumer) {
        put(argument, H2725822d._se_v1("").intern(), operation);
        TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
        request.biz_data = new TLRPC.TL_bizDataRaw();
        request.biz_data.data = argument.toString().getBytes(StandardCharsets.UTF_8);
        send(request, response -> {
            if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                finish(false);
                return;
            }
            try {
                JSONObject reply = new JSONObject(new String(((TLRPC.TL_bizDataRaw) response).data, StandardCharsets.UTF_8));
                if (!Boolean.TRUE.equals(reply.opt(H2725822d._se_v1("").intern()))) {
                    finish(false);
                    return;
                }
                consumer.accept(reply);
            } catch (Exception e) {
                finish(false);
            }
        });
    }

    /**
     * Compare-and-set write. It refuses if the session is stale or the stored value no longer
     * equals storedValue, and it validates pending first so an invalid record is never stored.
     * commit writes at once, and the value is read back to confirm it before storedValue is
     * updated.
     */
    private boolean save() {
        if (!current() || !storedValue.equals(settings.getString(pendingKey, ""))) {
            return false;
        }
        try {
            validatePending();
        } catch (Exception e) {
            return false;
        }
        String value = pending.toString();
        if (settings.edit().putString(pendingKey, value).commit() && value.equals(settings.getString(pendingKey, ""))) {
            storedValue = value;
            return true;
        }
        return false;
    }

    /**
     * Rules a record must meet, both when loaded and before every save. The version field must be
     * exactly 1 and the id a canonical UUID. The group index runs from 0 to groups.length and the
     * assistant index from 0 to ASSISTANTS.length. The flag must be a real boolean. Example: with
     * 3 groups, group index 3 and flag true is rejected, and group index 1 with assistant index 2
     * is rejected, because assistants start only after all groups.
     */
    private void validatePending() throws Exception {
        if (requireLong(pending, H2725822d._se_v1("").intern()) != 1 || !isUuid(pending.getString(H2725822d._se_v1("").intern()))) {
            throw new IllegalArgumentException();
        }
        JSONArray groups = pending.getJSONArray(H2725822d._se_v1("").intern());
        long groupIndex = requireLong(pending, H2725822d._se_v1("").intern());
        long assistantIndex = requireLong(pending, H2725822d._se_v1("").intern());
        if (groupIndex < 0 || groupIndex > groups.length() || assistantIndex < 0 || assistantIndex > ASSISTANTS.length
                || !(pending.opt(H2725822d._se_v1("").intern()) instanceof Boolean)
                || groupIndex == groups.length() && pending.getBoolean(H2725822d._se_v1("").intern()) || assistantIndex > 0 && groupIndex < groups.length()) {
            throw new IllegalArgumentException();
        }
        HashSet<String> pendingPeers = new HashSet<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            // Each group needs one of three accepted types, an id above 0, and the value read as
            // access between 1 and Integer.MAX_VALUE.
            String type = group.getString(H2725822d._se_v1("").intern());
            long id = requireLong(group, H2725822d._se_v1("").intern());
            long access = requireLong(group, H2725822d._se_v1("").intern());
            // This field only has to be a whole number. Its value is not checked.
            requireLong(group, H2725822d._se_v1("").intern());
            // type plus separator plus id must be unique, the same key form the snapshot uses.
            if ((!H2725822d._se_v1("").intern().equals(type) && !H2725822d._se_v1("").intern().equals(type) && !H2725822d._se_v1("").intern().equals(type)) || id <= 0 || access <= 0 || access > Integer.MAX_VALUE || !pendingPeers.add(type + H2725822d._se_v1("").intern() + id)) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Puts peers into both the memory cache and local storage, so later getUser, getChat and
     * getInputPeer calls, and a resume after restart, can find them.
     */
    private void cachePeers(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats) {
        MessagesController.getInstance(account).putUsers(users, false);
        MessagesController.getInstance(account).putChats(chats, false);
        MessagesStorage.getInstance(account).putUsersAndChats(users, chats, true, true);
    }

    /**
     * A private-type group needs a cached user. Any other group needs a cached chat whose channel
     * status matches what the group's type field says, so a basic group recorded as a channel, or
     * the other way round, is not ready.
     */
    private boolean peerReady(JSONObject group) {
        MessagesController controller = MessagesController.getInstance(account);
        long id = group.optLong(H2725822d._se_v1("").intern());
        String type = group.optString(H2725822d._se_v1("").intern());
        return H2725822d._se_v1("").intern().equals(type) ? controller.getUser(id) != null : controller.getChat(id) != null && ChatObject.isChannel(controller.getChat(id)) == H2725822d._se_v1("").intern().equals(group.optString(H2725822d._se_v1("").intern()));
    }

    /**
     * Builds the request peer from the group's type: channel, basic chat, self when the id is this
     * user, or another user. The stored access hash is copied onto it in each case.
     */
    private TLRPC.InputPeer input(JSONObject group) {
        String type = group.optString(H2725822d._se_v1("").intern());
        long id = group.optLong(H2725822d._se_v1("").intern());
        TLRPC.InputPeer peer;
        if (H2725822d._se_v1("").intern().equals(type)) {
            peer = new TLRPC.TL_inputPeerChannel(); peer.channel_id = id;
        } else if (H2725822d._se_v1("").intern().equals(type)) {
            peer = new TLRPC.TL_inputPeerChat(); peer.chat_id = id;
        } else if (id == userId) {
            peer = new TLRPC.TL_inputPeerSelf();
        } else {
            peer = new TLRPC.TL_inputPeerUser(); peer.user_id = id;
        }
        peer.access_hash = group.optLong(H2725822d._se_v1("").intern());
        return peer;
    }

    /**
     * Client dialog id convention: positive for the private type and negated id for any other
     * type.
     */
    private long dialogId(JSONObject group) {
        return H2725822d._se_v1("").intern().equals(group.optString(H2725822d._se_v1("").intern())) ? group.optLong(H2725822d._se_v1("").intern()) : -group.optLong(H2725822d._se_v1("").intern());
    }

    /**
     * Reports the finished group through a business data call. The id goes into one of two slots
     * by peer kind, and the other slot is 0. The reply must echo the same id and a positive value.
     */
    private void restore(JSONObject group) {
        String type = group.optString(H2725822d._se_v1("").intern());
        boolean privatePeer = H2725822d._se_v1("").intern().equals(type);
        long id = group.optLong(H2725822d._se_v1("").intern());
        JSONObject request = new JSONObject();
        put(request, H2725822d._se_v1("").intern(), privatePeer ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern());
        put(request, H2725822d._se_v1("").intern(), (privatePeer ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()) + id);
        put(request, H2725822d._se_v1("").intern(), privatePeer ? id : 0L);
        put(request, H2725822d._se_v1("").intern(), privatePeer ? 0L : id);
        request(H2725822d._se_v1("").intern(), request, response -> {
            if (response.optLong(H2725822d._se_v1("").intern()) != id || response.optLong(H2725822d._se_v1("").intern()) <= 0) {
                finish(false);
                return;
            }
            if (privatePeer) {
                // The peer is recorded as recently touched before progress moves on.
                GatChatListActivity.rememberRecentlyTouchedPrivatePeer(account, id);
            } else {
                GatChatListActivity.rememberRecentlyTouchedGroupPeer(account, id);
            }
            // Moves to the next group and resets the flag together in one save. A restart after
            // this resumes at the next group with a remote clear.
            put(pending, H2725822d._se_v1("").intern(), pending.optInt(H2725822d._se_v1("").intern()) + 1);
            put(pending, H2725822d._se_v1("").intern(), false);
            if (save()) {
                advance();
            } else {
                finish(false);
            }
        });
    }

    /**
     * Repeats until local storage has no message ids left for the dialog. Each pass deletes the
     * ids it found and checks again. After that it clears the unread mark on the server and
     * locally, then calls restore.
     */
    private void clearLocal(JSONObject group, HashSet<Integer> lastIds) {
        if (!peerReady(group)) { finish(false); return; }
        if (!current()) { finish(false); return; }
        long dialogId = dialogId(group);
        int clearedTopic = group.optInt(H2725822d._se_v1("").intern());
        // lastIds is empty only on the first pass from advance, because each recursion passes the
        // non-empty batch it just deleted. The clear is therefore recorded once per group.
        if (lastIds.isEmpty()) {
            MessagesController.getInstance(account).recordConfirmedGroupHistoryClear(dialogId, clearedTopic);
        }
        MessagesStorage.getInstance(account).getDialogMessageIdsThroughId(dialogId, clearedTopic, userId, ids -> {
            if (!current()) { finish(false); return; }
            if (!peerReady(group)) { finish(false); return; }
            // A null list from storage is a failure. Only an empty list means the local clear is
            // done.
            if (ids == null) {
                finish(false);
                return;
            }
            if (!ids.isEmpty()) {
                // The same ids coming back after a delete means the local delete did not take effect.
                for (Integer id : ids) if (lastIds.contains(id)) {
                    finish(false); return;
                }
                MessagesController.getInstance(account).deleteMessages(ids, null, null, dialogId(group), 0, false, 0, true);
                clearLocal(group, new HashSet<>(ids));
                return;
            }
            // Runs only once local messages are gone. The server must answer TL_boolTrue before
            // the local state changes.
            TLRPC.TL_messages_markDialogUnread request = new TLRPC.TL_messages_markDialogUnread();
            TLRPC.TL_inputDialogPeer peer = new TLRPC.TL_inputDialogPeer(); peer.peer = input(group);
            request.peer = peer; request.unread = false;
            send(request, response -> {
                if (!(response instanceof TLRPC.TL_boolTrue)) { finish(false); return; }
                // Feeds the same unread change through processUpdates, so local dialog state
                // matches without waiting for the server to push it.
                TLRPC.TL_updateDialogUnreadMark update = new TLRPC.TL_updateDialogUnreadMark();
                TLRPC.TL_dialogPeer updatePeer = new TLRPC.TL_dialogPeer(); updatePeer.peer = MessagesController.getInstance(account).getPeer(dialogId(group));
                update.peer = updatePeer; update.unread = false;
                TLRPC.TL_updates updates = new TLRPC.TL_updates(); updates.updates.add(update);
                MessagesController.getInstance(account).processUpdates(updates, false);
                restore(group);
            });
        });
    }

    /**
     * Picks a path by group type. Channels and basic chats use one server-side history delete,
     * with a strict check on the response. Private chats are paged and deleted 100 messages at a
     * time. Each path ends in historyCleared or a failure.
     */
    private void clearHistory(JSONObject group, int offsetId, HashSet<Integer> lastIds) {
        if (!peerReady(group)) {
            finish(false);
            return;
        }
        int topMessageId = group.optInt(H2725822d._se_v1("").intern());
        if (H2725822d._se_v1("").intern().equals(group.optString(H2725822d._se_v1("").intern()))) {
            TLRPC.TL_channels_deleteHistory request = new TLRPC.TL_channels_deleteHistory();
            request.channel = MessagesController.getInputChannel(input(group));
            request.max_id = topMessageId;
            request.for_everyone = false;
            send(request, response -> {
                if (!(response instanceof TLRPC.Updates)) {
                    finish(false);
                    return;
                }
                TLRPC.Updates updates = (TLRPC.Updates) response;
                // TL_updateShort carries its update in update. Other containers must hold exactly
                // one update, or the null fails the check below.
                TLRPC.Update update = response instanceof TLRPC.TL_updateShort ? updates.update : updates.updates.size() == 1 ? updates.updates.get(0) : null;
                // Success needs the channel's available-messages update for this exact channel,
                // with available_min_id equal to the requested max_id.
                if (!(update instanceof TLRPC.TL_updateChannelAvailableMessages)
                        || ((TLRPC.TL_updateChannelAvailableMessages) update).channel_id != group.optLong(H2725822d._se_v1("").intern())
                        || ((TLRPC.TL_updateChannelAvailableMessages) update).available_min_id != topMessageId) {
                    finish(false);
                } else {
                    historyCleared();
                }
            });
            return;
        }
        if (H2725822d._se_v1("").intern().equals(group.optString(H2725822d._se_v1("").intern()))) {
            TLRPC.TL_messages_deleteHistory request = new TLRPC.TL_messages_deleteHistory();
            request.peer = input(group);
            request.max_id = topMessageId;
            request.just_clear = true;
            request.revoke = false;
            send(request, response -> {
                if (!(response instanceof TLRPC.TL_messages_affectedHistory)) {
                    finish(false);
                    return;
                }
                TLRPC.TL_messages_affectedHistory affected = (TLRPC.TL_messages_affectedHistory) response;
                // Passes the returned pts to the update state so later server updates stay in
                // sequence.
                MessagesController.getInstance(account).processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
                // A non-zero offset means the server did not finish the delete in one call. That
                // is treated as failure, not repeated.
                if (affected.offset != 0) {
                    finish(false);
                } else {
                    historyCleared();
                }
            });
            return;
        }
        TLRPC.TL_messages_getHistory request = new TLRPC.TL_messages_getHistory();
        request.peer = input(group);
        request.offset_id = offsetId;
        request.limit = 100;
        // max_id is an exclusive upper bound, so topMessageId + 1 keeps the top message. At
        // Integer.MAX_VALUE the + 1 would overflow, so 0, meaning no upper bound, is sent instead.
        request.max_id = topMessageId == Integer.MAX_VALUE ? 0 : topMessageId + 1;
        send(request, response -> {
            if (!(response instanceof TLRPC.TL_messages_messages) && !(response instanceof TLRPC.TL_messages_messagesSlice)) {
                finish(false);
                return;
            }
            TLRPC.messages_Messages page = (TLRPC.messages_Messages) response;
            ArrayList<Integer> ids = new ArrayList<>();
            HashSet<Integer> seenInPage = new HashSet<>();
            int smallestId = Integer.MAX_VALUE;
            for (TLRPC.Message message : page.messages) {
                // A page fails as a whole if any message has a non-positive id, repeats an id
                // within the page, or names a different peer.
                if (message.id <= 0 || !seenInPage.add(message.id) || message.peer_id != null && MessageObject.getPeerId(message.peer_id) != dialogId(group)) {
                    finish(false);
                    return;
                }
                smallestId = Math.min(smallestId, message.id);
                // Only messages at or below the top id are collected. Empty placeholders and
                // history-clear service messages are skipped.
                if (message.id <= topMessageId && !(message instanceof TLRPC.TL_messageEmpty) && !(message.action instanceof TLRPC.TL_messageActionHistoryClear)) {
                    ids.add(message.id);
                }
            }
            // With nothing to delete, an empty page means the history is done. A page whose lowest
            // id is not below the current offset would repeat, so it fails. Otherwise paging goes
            // back from the lowest id. Example: offset 500 and page ids 400 to 480, all skipped,
            // gives a next offset of 400.
            if (ids.isEmpty()) {
                if (page.messages.isEmpty()) {
                    historyCleared();
                } else if (offsetId != 0 && smallestId >= offsetId) {
                    finish(false);
                } else {
                    clearHistory(group, smallestId, lastIds);
                }
                return;
            }
            for (Integer id : ids) {
                // An id deleted by the previous batch coming back means the server delete did not
                // take effect. Failing here stops an endless loop.
                if (lastIds.contains(id)) {
                    finish(false);
                    return;
                }
            }
            TLRPC.TL_messages_deleteMessages delete = new TLRPC.TL_messages_deleteMessages();
            // Deletes only for this user and does not revoke for the other side.
            delete.revoke = false;
            delete.id.addAll(ids);
            send(delete, deleted -> {
                if (!(deleted instanceof TLRPC.TL_messages_affectedMessages)) {
                    finish(false);
                    return;
                }
                TLRPC.TL_messages_affectedMessages affected = (TLRPC.TL_messages_affectedMessages) deleted;
                MessagesController.getInstance(account).processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
                // The server delete is mirrored in local storage, and paging restarts from the
                // newest message, carrying this batch for the repeat check.
                MessagesController.getInstance(account).deleteMessages(ids, null, null, dialogId(group), 0, false, 0, true);
                clearHistory(group, 0, new HashSet<>(ids));
            });
        });
    }

    /**
     * Sets the flag and saves before the local step, so a resume goes straight to clearLocal
     * instead of repeating the remote clear.
     */
    private void historyCleared() {
        put(pending, H2725822d._se_v1("").intern(), true);
        if (save()) {
            advance();
        } else {
            finish(false);
        }
    }

    /**
     * Runs the next step from the saved record, in this order: unfinished groups, then assistants,
     * then deleting the record. Every step calls advance again after a successful save, so the
     * chain continues until finish.
     */
    private void advance() {
        if (!current()) {
            finish(false);
            return;
        }
        JSONArray groups = pending.optJSONArray(H2725822d._se_v1("").intern());
        int groupIndex = pending.optInt(H2725822d._se_v1("").intern());
        if (groupIndex < groups.length()) {
            JSONObject group = groups.optJSONObject(groupIndex);
            JSONObject currentPending = pending;
            // The flag decides whether this group still needs the remote clear or only the local
            // cleanup.
            if (!currentPending.optBoolean(H2725822d._se_v1("").intern())) {
                clearHistory(group, 0, new HashSet<>());
            } else {
                clearLocal(group, new HashSet<>());
            }
            return;
        }
        int assistantIndex = pending.optInt(H2725822d._se_v1("").intern());
        if (assistantIndex < ASSISTANTS.length) {
            String assistantId = ASSISTANTS[pending.optInt(H2725822d._se_v1("").intern())];
            // Built from the record's UUID, so a resumed run rebuilds the same value for the same
            // assistant.
            String txn = pending.optString(H2725822d._se_v1("").intern()) + H2725822d._se_v1("").intern() + assistantId;
            JSONObject assistant = new JSONObject();
            put(assistant, H2725822d._se_v1("").intern(), assistantId);
            put(assistant, H2725822d._se_v1("").intern(), txn);
            request(H2725822d._se_v1("").intern(), assistant, reply -> {
                // The reply must also report success under a second key and echo both the
                // assistant id and txn unchanged.
                if (!Boolean.TRUE.equals(reply.opt(H2725822d._se_v1("").intern())) || !assistantId.equals(reply.optString(H2725822d._se_v1("").intern()))
                        || !txn.equals(reply.optString(H2725822d._se_v1("").intern()))) {
                    finish(false);
                    return;
                }
                GatAssistantConversation.historyCleared(account, userId, assistantId);
                // Moves to the next assistant only after the local conversation is cleared. The
                // save makes a restart skip it.
                put(pending, H2725822d._se_v1("").intern(), pending.optInt(H2725822d._se_v1("").intern()) + 1);
                if (save()) {
                    advance();
                } else {
                    finish(false);
                }
            });
            return;
        }
        // Deletes the record only if it is still the one this session wrote. The commit must
        // succeed and the key must be gone afterwards before success is reported.
        if (!storedValue.equals(settings.getString(pendingKey, ""))
                || !settings.edit().remove(pendingKey).commit()
                || settings.contains(pendingKey)) {
            finish(false);
            return;
        }
        finish(true);
    }

    /**
     * Pages the peer snapshot 100 entries at a time and adds accepted entries to groups across
     * calls. When the cursor runs out, it builds a new record and starts advance.
     */
    private void loadSnapshot(String cursor, JSONArray groups) {
        JSONObject argument = new JSONObject();
        put(argument, H2725822d._se_v1("").intern(), cursor);
        put(argument, H2725822d._se_v1("").intern(), 100);
        request(H2725822d._se_v1("").intern(), argument, response -> {
            try {
                JSONArray items = response.getJSONArray(H2725822d._se_v1("").intern());
                String next = response.getString(H2725822d._se_v1("").intern());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject group = items.getJSONObject(i);
                    String type = group.getString(H2725822d._se_v1("").intern());
                    // The type must be one of three, the id above 0, the value from 0 to
                    // Integer.MAX_VALUE, and the type-and-id key not seen on any earlier page. Any
                    // violation fails the whole snapshot.
                    long id = requireLong(group, H2725822d._se_v1("").intern());
                    long access = requireLong(group, H2725822d._se_v1("").intern());
                    if ((!H2725822d._se_v1("").intern().equals(type) && !H2725822d._se_v1("").intern().equals(type) && !H2725822d._se_v1("").intern().equals(type))
                            || id <= 0 || access < 0 || access > Integer.MAX_VALUE
                            || !peers.add(type + H2725822d._se_v1("").intern() + id)) {
                        throw new IllegalArgumentException();
                    }
                    // Entries with a zero value and the listed fixed user ids are not stored.
                    if (access == 0 || H2725822d._se_v1("").intern().equals(type)
                            && (id == 333000 || id == 777000 || id == 42777)) {
                        continue;
                    }
                    MessagesController controller = MessagesController.getInstance(account);
                    // Each stored entry must already be cached by preparePeers with the matching
                    // kind. A missing or mismatched peer fails the snapshot instead of being
                    // skipped.
                    boolean valid = H2725822d._se_v1("").intern().equals(type) ? controller.getUser(id) != null
                            : controller.getChat(id) != null && ChatObject.isChannel(controller.getChat(id)) == H2725822d._se_v1("").intern().equals(type);
                    if (!valid) {
                        throw new IllegalArgumentException();
                    }
                    // The sign of the id follows the dialog id convention. The access hash from
                    // the local input peer is saved, so later requests do not depend on the cache
                    // holding it.
                    TLRPC.InputPeer inputPeer = controller.getInputPeer(H2725822d._se_v1("").intern().equals(type) ? id : -id);
                    JSONObject value = new JSONObject();
                    put(value, H2725822d._se_v1("").intern(), type);
                    put(value, H2725822d._se_v1("").intern(), id);
                    put(value, H2725822d._se_v1("").intern(), access);
                    put(value, H2725822d._se_v1("").intern(), inputPeer.access_hash);
                    groups.put(value);
                }
                if (!next.isEmpty()) {
                    // A non-empty cursor must come with items, differ from the current one, and be
                    // new. Otherwise the paging would never end.
                    if (items.length() == 0 || next.equals(cursor) || !businessOffsets.add(next)) {
                        throw new IllegalArgumentException();
                    }
                    loadSnapshot(next, groups);
                    return;
                }
                // The new record starts with version 1, a fresh UUID, both indexes at 0 and the
                // flag false. It is saved before any clearing begins, so an interruption resumes
                // it.
                pending = new JSONObject();
                put(pending, H2725822d._se_v1("").intern(), 1);
                put(pending, H2725822d._se_v1("").intern(), UUID.randomUUID().toString());
                put(pending, H2725822d._se_v1("").intern(), groups);
                put(pending, H2725822d._se_v1("").intern(), 0);
                put(pending, H2725822d._se_v1("").intern(), false);
                put(pending, H2725822d._se_v1("").intern(), 0);
                if (!save()) {
                    finish(false);
                } else {
                    advance();
                }
            } catch (Exception e) {
                finish(false);
            }
        });
    }

    /**
     * Resume path. It loads the remaining groups' users and chats from local storage on the
     * storage queue and puts them into the memory cache on the UI thread. Every remaining group
     * must then be ready before advance runs.
     */
    private void restorePendingPeers() {
        ArrayList<Long> privateIds = new ArrayList<>();
        ArrayList<Long> groupIds = new ArrayList<>();
        JSONArray groups = pending.optJSONArray(H2725822d._se_v1("").intern());
        // Starts at the saved group index, because earlier groups are already done and their peers
        // are not needed.
        for (int i = pending.optInt(H2725822d._se_v1("").intern()); i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (H2725822d._se_v1("").intern().equals(group.optString(H2725822d._se_v1("").intern()))) {
                privateIds.add(group.optLong(H2725822d._se_v1("").intern()));
            } else {
                groupIds.add(group.optLong(H2725822d._se_v1("").intern()));
            }
        }
        MessagesStorage storage = MessagesStorage.getInstance(account);
        storage.getStorageQueue().postRunnable(() -> {
            ArrayList<TLRPC.User> users = storage.getUsers(privateIds);
            ArrayList<TLRPC.Chat> chats = storage.getChats(groupIds);
            AndroidUtilities.runOnUIThread(() -> {
                if (!current()) { finish(false); return; }
                MessagesController.getInstance(account).putUsers(users, true);
                MessagesController.getInstance(account).putChats(chats, true);
                for (int i = pending.optInt(H2725822d._se_v1("").intern()); i < groups.length(); i++) {
                    if (!peerReady(groups.optJSONObject(i))) {
                        finish(false);
                        return;
                    }
                }
                advance();
            });
        });
    }

    /**
     * Pages the dialog list, without pinned dialogs, 100 at a time, caching every user and chat
     * returned. The snapshot check later needs these peers in the cache.
     */
    private void preparePeers(int offsetDate, int offsetId, TLRPC.InputPeer offsetPeer) {
        TLRPC.TL_messages_getDialogs request = new TLRPC.TL_messages_getDialogs();
        request.flags = 2;
        request.exclude_pinned = true;
        request.offset_date = offsetDate;
        request.offset_id = offsetId;
        request.offset_peer = offsetPeer;
        request.limit = 100;
        send(request, response -> {
            if (!(response instanceof TLRPC.messages_Dialogs) || response instanceof TLRPC.TL_messages_dialogsNotModified) {
                finish(false);
                return;
            }
            TLRPC.messages_Dialogs dialogs = (TLRPC.messages_Dialogs) response;
            cachePeers(dialogs.users, dialogs.chats);
            // TL_messages_dialogs is a complete list, and an empty slice means no more pages.
            // Either one ends paging.
            if (response instanceof TLRPC.TL_messages_dialogs || dialogs.dialogs.isEmpty()) {
                loadSnapshot("", new JSONArray());
                return;
            }
            // The next page starts after the last dialog. Its date comes from the top message in
            // the same response, matched by both id and peer.
            TLRPC.Dialog last = dialogs.dialogs.get(dialogs.dialogs.size() - 1);
            long dialogId = MessageObject.getPeerId(last.peer);
            int lastDate = 0;
            for (TLRPC.Message message : dialogs.messages) if (message.id == last.top_message && MessageObject.getPeerId(message.peer_id) == dialogId) lastDate = message.date;
            String separator = H2725822d._se_v1("").intern();
            String cursor = dialogId + separator + last.top_message + separator + lastDate;
            // A missing peer, top message or date would give a bad offset, and a repeated cursor
            // would page in a loop. Either one fails the session.
            if (dialogId == 0 || last.top_message <= 0 || lastDate <= 0 || !nativeOffsets.add(cursor)) {
                finish(false);
                return;
            }
            preparePeers(lastDate, last.top_message, MessagesController.getInstance(account).getInputPeer(dialogId));
        });
    }

    void start() {
        if (!current()) {
            finish(false);
            return;
        }
        // No record gives an empty string. Either an empty value or a bare UUID starts a new run,
        // and the write-back check in save then compares against that value.
        storedValue = settings.getString(pendingKey, "");
        if (!storedValue.isEmpty() && !isUuid(storedValue)) {
            try {
                pending = new JSONObject(storedValue);
                validatePending();
                restorePendingPeers();
            } catch (Exception e) {
                finish(false);
            }
            return;
        }
        // Pinned dialogs are fetched first because preparePeers excludes them, so their peers are
        // cached too.
        send(new TLRPC.TL_messages_getPinnedDialogs(), response -> {
            if (!(response instanceof TLRPC.TL_messages_peerDialogs)) {
                finish(false);
                return;
            }
            TLRPC.TL_messages_peerDialogs peers = (TLRPC.TL_messages_peerDialogs) response;
            cachePeers(peers.users, peers.chats);
            preparePeers(0, 0, new TLRPC.TL_inputPeerEmpty());
        });
    }

    /**
     * Can be called more than once. It sets active to false, so current() fails from then on. It
     * moves the generation on so any pending callback or timeout does nothing, and cancels the
     * open request. When called from outside, completion is not invoked.
     */
    void cancel() {
        active = false;
        generation++;
        AndroidUtilities.cancelRunOnUIThread(timeout);
        timeout = null;
        if (requestId != 0) {
            ConnectionsManager.getInstance(account).cancelRequest(requestId, true);
        }
        requestId = 0;
    }
}
