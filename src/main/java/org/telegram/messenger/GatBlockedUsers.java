/*
 * Keeps per-account sets of user IDs, stored as strings in the account's main settings, that
 * decide whether group messages and online presence are hidden. One set is kept under a key built
 * from the current client user ID, so each logged-in user has its own. hidesPresence also checks
 * the controller's blockePeers map. Setters write the sets, bump a stored revision counter when
 * state changes, and post NotificationCenter events so the UI refreshes.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;

import apkmanager.stringen.decode.StringDecoder;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.telegram.tgnet.TLRPC;

public final class GatBlockedUsers {

    private static final String KEY = "";

    public static final String HIDDEN_PRESENCE = "";

    /**
     * Returns a copy, because SharedPreferences forbids changing the set it returns, and
     * setBlocked adds to and removes from this result.
     */
    public static Set<String> getIds(int account) {
        SharedPreferences preferences = MessagesController.getMainSettings(account);
        return new HashSet<>(preferences.getStringSet(StringDecoder._se_v1("").intern(), new HashSet<String>()));
    }

    /**
     * Only incoming messages from a user in a group or channel can be hidden, and service messages
     * other than the empty action are never hidden.
     */
    public static boolean hidesGroupMessage(int account, TLRPC.Message message) {
        if (message == null || message.out || message.peer_id == null
                || (message.peer_id.chat_id == 0 && message.peer_id.channel_id == 0)
                || message.from_id == null || message.from_id.user_id <= 0) return false;
        if (message.action != null && !(message.action instanceof TLRPC.TL_messageActionEmpty)) return false;
        SharedPreferences preferences = MessagesController.getMainSettings(account);
        return new HashSet<>(preferences.getStringSet(StringDecoder._se_v1("").intern(), new HashSet<String>()))
                .contains(String.valueOf(message.from_id.user_id));
    }

    public static boolean hidesPresence(int account, long userId) {
        // Non-positive IDs and the client's own ID are never hidden. After that, a match in the
        // blockePeers map or either stored set hides presence.
        if (userId <= 0 || userId == UserConfig.getInstance(account).getClientUserId()) return false;
        if (MessagesController.getInstance(account).blockePeers.indexOfKey(userId) >= 0) return true;
        if (MessagesController.getMainSettings(account).getStringSet(StringDecoder._se_v1("").intern(), new HashSet<String>())
                .contains(String.valueOf(userId))) return true;
        return MessagesController.getMainSettings(account)
                .getStringSet(peerKey(account), new HashSet<String>())
                .contains(String.valueOf(userId));
    }

    /**
     * A different client user ID gives a different key, which starts as an empty set because the
     * reads default to empty.
     */
    private static String peerKey(int account) {
        return StringDecoder._se_v1("").intern() + UserConfig.getInstance(account).getClientUserId();
    }

    /**
     * Returns 0 until a counter has been stored.
     */
    public static long presenceRevision(int account) {
        return MessagesController.getMainSettings(account)
                .getLong(peerKey(account) + "", 0L);
    }

    /**
     * Replaces the stored set completely: an empty array clears it, and a null array leaves it
     * unchanged. Entries that optLong reads as 0 or less, and the client's own ID, are dropped.
     */
    public static void replaceIds(int account, JSONArray ids) {
        if (ids == null) return;
        Set<String> next = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            long id = ids.optLong(i);
            long clientUserId = UserConfig.getInstance(account).getClientUserId();
            if (id > 0 && id != clientUserId) next.add(String.valueOf(id));
        }
        MessagesController.getMainSettings(account).edit().putStringSet(StringDecoder._se_v1("").intern(), next).apply();
    }

    public static void setBlocked(int account, long userId, boolean blocked) {
        if (userId <= 0) return;
        Set<String> ids = getIds(account);
        String key = String.valueOf(userId);
        // add/remove report whether the set changed, so blocking an already-blocked ID leaves
        // localChanged false.
        boolean localChanged = blocked ? ids.add(key) : ids.remove(key);
        MessagesController.getMainSettings(account).edit().putStringSet(StringDecoder._se_v1("").intern(), ids).apply();
        MessagesController controller = MessagesController.getInstance(account);
        boolean backendBefore = controller.blockePeers.indexOfKey(userId) >= 0;
        // The revision bumps if either the local set or the controller state flips. For example, a
        // local change with backendBefore already equal to blocked still bumps it once.
        if (localChanged || backendBefore != blocked) {
            MessagesController.getMainSettings(account).edit()
                    .putLong(peerKey(account) + StringDecoder._se_v1("").intern(), presenceRevision(account) + 1).apply();
        }
        if (backendBefore != blocked) {
            if (blocked) controller.blockePeers.put(userId, 1);
            else controller.blockePeers.delete(userId);
            // A negative total is left untouched. Otherwise Math.max stops an unblock from taking
            // the count below 0.
            if (controller.totalBlockedCount >= 0) {
                controller.totalBlockedCount = Math.max(0, controller.totalBlockedCount + (blocked ? 1 : -1));
            }
            NotificationCenter.getInstance(account).postNotificationName(
                    NotificationCenter.blockedUsersDidLoad);
        }
        // A status refresh is posted only when the controller did not change, because a controller
        // change already posted blockedUsersDidLoad.
        if (localChanged && backendBefore == blocked) {
            NotificationCenter.getInstance(account).postNotificationName(
                    NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_STATUS);
        }
    }

    public static void setBlockedByPeer(int account, long userId, boolean blocked) {
        if (userId <= 0 || userId == UserConfig.getInstance(account).getClientUserId()) return;
        Set<String> ids = new HashSet<>(MessagesController.getMainSettings(account)
                .getStringSet(peerKey(account), new HashSet<String>()));
        String key = String.valueOf(userId);
        // add returns false when the ID is already present and remove returns false when it is
        // absent, so a repeat call writes nothing and posts nothing.
        if (blocked ? !ids.add(key) : !ids.remove(key)) return;
        MessagesController.getMainSettings(account).edit()
                .putStringSet(peerKey(account), ids)
                .putLong(peerKey(account) + StringDecoder._se_v1("").intern(), presenceRevision(account) + 1)
                .apply();
        NotificationCenter.getInstance(account).postNotificationName(
                NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_STATUS);
    }
}
