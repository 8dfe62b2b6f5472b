/*
 * Gates message deletion in group dialogs on a backend permission check and caches the result in
 * one slot per account. `authorize` lets non-group dialogs through at once. For a group it sends a
 * request through `GatProtocolRepository` and also schedules a 15-second UI-thread timeout that
 * denies; whichever of the two runs first decides, and the other is ignored. Both outcomes go
 * through `record`, which fills the `Permissions` cache that `canDelete` reads synchronously. A
 * global generation token, stored per dialog, lets only the newest request for a dialog act, and
 * all shared state is guarded by the class monitor.
 */
package org.telegram.messenger;

import apkmanager.stringen.decode.StringDecoder;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.GatProtocolRepository;

/** Tracks per-account group message deletion permissions reported by the backend. */
public final class GatGroupMessageDeletion {

    /**
     * One slot per account index, so `currentAccount` must be 0 to 3 for any method that touches
     * this array.
     */
    private static final Permissions[] permissions = new Permissions[4];
    /**
     * Incremented for every group authorization on any account and dialog, so each request gets a
     * distinct token.
     */
    private static long generation;

    private GatGroupMessageDeletion() {
    }

    public static void authorize(int currentAccount, long did, BooleanSupplier stillRelevant, Runnable onAllowed, Runnable onDenied) {
        String idPrefix = StringDecoder._se_v1("").intern();
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        // Returns without running either callback when no user is signed in, the account is not
        // the selected one, or the caller no longer cares.
        if (clientUserId <= 0 || currentAccount != UserConfig.selectedAccount || !stillRelevant.getAsBoolean()) {
            return;
        }
        // Private chats, broadcast channels, and groups the user has left or was kicked from skip
        // the backend check.
        if (!isActiveGroup(currentAccount, did)) {
            onAllowed.run();
            return;
        }
        final long token;
        // Registering the token under the lock lets a later call for the same `did` overwrite this
        // entry, after which this request's `current` check fails and its result is dropped.
        synchronized (GatGroupMessageDeletion.class) {
            token = ++generation;
            state(currentAccount, clientUserId).actions.put(did, token);
        }
        // Only the latest request for this dialog, on the same account and user, may act on its result
        BooleanSupplier current = () -> {
            synchronized (GatGroupMessageDeletion.class) {
                Permissions state = permissions[currentAccount];
                return currentAccount == UserConfig.selectedAccount && clientUserId == UserConfig.getInstance(currentAccount).getClientUserId() && state != null && state.userId == clientUserId && Long.valueOf(token).equals(state.actions.get(did)) && stillRelevant.getAsBoolean();
            }
        };
        JSONObject body = new JSONObject();
        try {
            // The body carries the positive group id, so `did = -100` sends `100` both as a number
            // and after the decoded prefix; a JSON error ends the call with no callback.
            body.put(StringDecoder._se_v1("").intern(), -did).put(StringDecoder._se_v1("").intern(), idPrefix + -did);
        } catch (Exception e) {
            return;
        }
        // Shared flag that lets only the first of the timeout or the reply proceed, so a reply
        // arriving after the timeout does nothing.
        boolean[] completed = new boolean[1];
        Runnable denyOnce = () -> {
            if (completed[0]) {
                return;
            }
            completed[0] = true;
            if (!current.getAsBoolean()) {
                return;
            }
            // A null response makes `record` clear the account type and roles, so `canDelete`
            // returns false for groups until a later success.
            record(currentAccount, clientUserId, StringDecoder._se_v1("").intern(), body, null);
            if (onDenied != null) {
                onDenied.run();
            }
        };
        AndroidUtilities.runOnUIThread(denyOnce, 15000);
        new GatProtocolRepository().invokeBizRaw(StringDecoder._se_v1("").intern(), body, (success, message, bizData) -> {
            if (completed[0]) {
                return;
            }
            completed[0] = true;
            // The reply won, so the pending timeout must not deny afterward.
            AndroidUtilities.cancelRunOnUIThread(denyOnce);
            if (!current.getAsBoolean()) {
                return;
            }
            // On failure the response passed is null, which wipes the cached permissions just as
            // the timeout does.
            record(currentAccount, clientUserId, StringDecoder._se_v1("").intern(), body, success ? bizData : null);
            // Allows only when the reply reports success, carries the decoded boolean flag, and
            // its account type and role pass `allowed`; otherwise it denies.
            if (success && bizData != null && bizData.optBoolean(StringDecoder._se_v1("").intern()) && allowed(bizData.optString(StringDecoder._se_v1("").intern()), bizData.optString(StringDecoder._se_v1("").intern()))) {
                onAllowed.run();
            } else if (onDenied != null) {
                onDenied.run();
            }
        });
    }

    /**
     * Answers from the cache without a network call; a group with no cache, or a cache belonging
     * to another user, returns false.
     */
    public static synchronized boolean canDelete(int currentAccount, long did) {
        if (!isActiveGroup(currentAccount, did)) {
            return true;
        }
        Permissions state = permissions[currentAccount];
        // Roles are keyed by the positive group id, so `did = -100` looks up `roles.get(100)`.
        return state != null && state.userId == UserConfig.getInstance(currentAccount).getClientUserId() && allowed(state.accountType, state.roles.get(-did));
    }

    public static boolean isActiveGroup(int currentAccount, long did) {
        if (did >= 0) {
            return false;
        }
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-did);
        // A chat missing from `MessagesController` counts as an active group, so the permission
        // check still applies to it.
        return chat == null || !ChatObject.isChannelAndNotMegaGroup(chat) && !ChatObject.isNotInChat(chat) && !ChatObject.isKickedFromChat(chat);
    }

    /**
     * Only one decoded request type for the current client user changes the cache. With `did =
     * -100`, `authorize` sent id `100`, so a success stores that group's role under `100`. A
     * request id of zero or below, or a missing request, clears every role. A response that is
     * absent or lacks the flag resets everything.
     */
    public static synchronized void record(int currentAccount, long userId, String type, JSONObject request, JSONObject response) {
        if (!StringDecoder._se_v1("").intern().equals(type) || userId <= 0 || userId != UserConfig.getInstance(currentAccount).getClientUserId()) {
            return;
        }
        Permissions state = state(currentAccount, userId);
        if (response != null && response.optBoolean(StringDecoder._se_v1("").intern())) {
            String accountType = response.optString(StringDecoder._se_v1("").intern());
            // Any account type outside the three accepted decoded values is stored as empty, which
            // `allowed` rejects.
            state.accountType = StringDecoder._se_v1("").intern().equals(accountType) || StringDecoder._se_v1("").intern().equals(accountType) || StringDecoder._se_v1("").intern().equals(accountType) ? accountType : "";
            long did = request == null ? 0L : request.optLong(StringDecoder._se_v1("").intern());
            if (did <= 0) {
                state.roles.clear();
            } else {
                state.roles.put(did, response.optString(StringDecoder._se_v1("").intern()));
            }
        } else {
            state.accountType = "";
            state.roles.clear();
        }
    }

    private static boolean allowed(String accountType, String chatRole) {
        // `&&` binds tighter than `||`, so the first two account types pass regardless of role,
        // and the third passes only with one of two roles.
        return StringDecoder._se_v1("").intern().equals(accountType) || StringDecoder._se_v1("").intern().equals(accountType) || StringDecoder._se_v1("").intern().equals(accountType) && (StringDecoder._se_v1("").intern().equals(chatRole) || StringDecoder._se_v1("").intern().equals(chatRole));
    }

    private static synchronized Permissions state(int currentAccount, long userId) {
        Permissions state = permissions[currentAccount];
        // A different user in the slot gets a fresh object, which discards old roles and tokens,
        // so callbacks still pending for the previous user fail their token check.
        if (state == null || state.userId != userId) {
            state = new Permissions(userId);
            permissions[currentAccount] = state;
        }
        return state;
    }

    private static final class Permissions {
        final long userId;
        String accountType = "";
        /**
         * Maps the positive group id to that group's role string.
         */
        final HashMap<Long, String> roles = new HashMap<>();
        /**
         * Maps the negative dialog id to the token of the newest request for it.
         */
        final HashMap<Long, Long> actions = new HashMap<>();

        Permissions(long userId) {
            this.userId = userId;
        }
    }
}
