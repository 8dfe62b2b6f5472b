/*
 * Keeps an in-memory cache per account of users, chats, full user info and each dialog's messages
 * ordered by message id. Writers post a task to the account's storage queue, and that task takes
 * the instance lock. The user and chat getters read under the same lock on the caller's thread, so
 * a getter called right after a put may not see the new data yet. Message queries run on the queue
 * and hand their result to the UI thread through a callback.
 */
package org.telegram.messenger;

import android.util.SparseArray;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.function.Consumer;

public class MessagesStorage {
    /**
     * One instance per account number, created on first request while the map is locked.
     */
    private static final SparseArray<MessagesStorage> instances = new SparseArray<>();

    private final int currentAccount;
    private final DispatchQueue storageQueue;
    private final HashMap<Long, TLRPC.User> users = new HashMap<>();
    private final HashMap<Long, TLRPC.Chat> chats = new HashMap<>();
    private final HashMap<Long, TLRPC.UserFull> userFulls = new HashMap<>();
    /**
     * Dialog id to a TreeMap keyed by message id in ascending order; the range queries below
     * depend on this ordering.
     */
    private final HashMap<Long, TreeMap<Integer, TLRPC.Message>> messages = new HashMap<>();

    /**
     * A plain mutable pair of dialog id and topic id with public fields.
     */
    public static class TopicKey {
        public long dialogId;
        public int topicId;

        public TopicKey(long dialogId, int topicId) {
            this.dialogId = dialogId;
            this.topicId = topicId;
        }
    }

    public static MessagesStorage getInstance(int num) {
        synchronized (instances) {
            MessagesStorage instance = instances.get(num);
            if (instance == null) {
                instance = new MessagesStorage(num);
                instances.put(num, instance);
            }
            return instance;
        }
    }

    private MessagesStorage(int account) {
        currentAccount = account;
        storageQueue = new DispatchQueue("storageQueue_" + account);
    }

    public DispatchQueue getStorageQueue() {
        return storageQueue;
    }

    /**
     * The clearing runs in a posted task, so the maps still hold their data when this method
     * returns.
     */
    public void cleanup(boolean isLogin) {
        storageQueue.postRunnable(() -> {
            synchronized (this) {
                users.clear();
                chats.clear();
                userFulls.clear();
                messages.clear();
            }
        });
    }

    public void putUsersAndChats(ArrayList<TLRPC.User> usersToPut, ArrayList<TLRPC.Chat> chatsToPut, boolean withTransaction, boolean useQueue) {
        storageQueue.postRunnable(() -> {
            synchronized (this) {
                if (usersToPut != null) {
                    for (TLRPC.User user : usersToPut) {
                        // Null entries are skipped, and a min record never replaces a stored one
                        // with the same id. For example, if a full user with id 5 is cached, a
                        // later min user with id 5 is ignored. A min record with no existing entry
                        // is stored.
                        if (user != null && !(user.min && users.containsKey(user.id))) {
                            users.put(user.id, user);
                        }
                    }
                }
                if (chatsToPut != null) {
                    for (TLRPC.Chat chat : chatsToPut) {
                        if (chat != null && !(chat.min && chats.containsKey(chat.id))) {
                            chats.put(chat.id, chat);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns only the ids that are cached, in the order they were asked for. An id that appears
     * twice gives the same user twice.
     */
    public synchronized ArrayList<TLRPC.User> getUsers(ArrayList<Long> ids) {
        ArrayList<TLRPC.User> result = new ArrayList<>();
        for (Long id : ids) {
            TLRPC.User user = users.get(id);
            if (user != null) {
                result.add(user);
            }
        }
        return result;
    }

    public synchronized ArrayList<TLRPC.Chat> getChats(ArrayList<Long> ids) {
        ArrayList<TLRPC.Chat> result = new ArrayList<>();
        for (Long id : ids) {
            TLRPC.Chat chat = chats.get(id);
            if (chat != null) {
                result.add(chat);
            }
        }
        return result;
    }

    public synchronized TLRPC.UserFull getUserFull(long userId) {
        return userFulls.get(userId);
    }

    public void updateUserInfo(TLRPC.UserFull info, boolean ifExist) {
        storageQueue.postRunnable(() -> {
            synchronized (this) {
                // With ifExist set, only an existing entry is replaced; without it, the info is
                // inserted or replaced.
                if (!ifExist || userFulls.containsKey(info.id)) {
                    userFulls.put(info.id, info);
                }
            }
        });
    }

    public void setDialogFlags(long dialogId, int flags) {
    }

    void putMessages(long dialogId, ArrayList<TLRPC.Message> list) {
        storageQueue.postRunnable(() -> {
            synchronized (this) {
                TreeMap<Integer, TLRPC.Message> dialogMessages = messages.get(dialogId);
                if (dialogMessages == null) {
                    dialogMessages = new TreeMap<>();
                    messages.put(dialogId, dialogMessages);
                }
                for (TLRPC.Message message : list) {
                    // Messages with id zero or below are not cached, and a repeated id replaces
                    // the earlier message.
                    if (message.id > 0) {
                        dialogMessages.put(message.id, message);
                    }
                }
            }
        });
    }

    void getMessages(long dialogId, int maxId, int count, Consumer<ArrayList<TLRPC.Message>> callback) {
        storageQueue.postRunnable(() -> {
            ArrayList<TLRPC.Message> result = new ArrayList<>();
            synchronized (this) {
                TreeMap<Integer, TLRPC.Message> dialogMessages = messages.get(dialogId);
                if (dialogMessages != null) {
                    // headMap with false keeps ids strictly below maxId, and a maxId of zero or
                    // less means the whole dialog. The descending view yields the highest ids
                    // first, and the loop stops after count items. For ids 1..10, maxId 8 and
                    // count 3, the result is 7, 6, 5. A count of zero or less gives an empty list.
                    for (TLRPC.Message message : (maxId > 0 ? dialogMessages.headMap(maxId, false) : dialogMessages).descendingMap().values()) {
                        if (result.size() >= count) {
                            break;
                        }
                        result.add(message);
                    }
                }
            }
            // The callback always runs on the UI thread, even when the result is empty or the
            // dialog is unknown.
            AndroidUtilities.runOnUIThread(() -> callback.accept(result));
        });
    }

    void markMessagesAsDeleted(long dialogId, ArrayList<Integer> ids) {
        storageQueue.postRunnable(() -> {
            synchronized (this) {
                for (HashMap.Entry<Long, TreeMap<Integer, TLRPC.Message>> entry : messages.entrySet()) {
                    // A dialogId of 0 applies the deletion to every cached dialog. removeAll on
                    // the keySet view removes the matching entries from the TreeMap itself.
                    if (dialogId == 0 || entry.getKey() == dialogId) {
                        entry.getValue().keySet().removeAll(ids);
                    }
                }
            }
        });
    }

    public void onDeleteQueryComplete(long dialogId) {
        storageQueue.postRunnable(() -> {
            synchronized (this) {
                messages.remove(dialogId);
            }
        });
    }

    public void getDialogMessageIdsThroughId(long dialogId, int throughId, long userId, Consumer<ArrayList<Integer>> callback) {
        storageQueue.postRunnable(() -> {
            ArrayList<Integer> ids = null;
            // Ids are collected only when userId is this account's own user; for any other user
            // the callback receives null.
            if (userId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                ids = new ArrayList<>();
                synchronized (this) {
                    TreeMap<Integer, TLRPC.Message> dialogMessages = messages.get(dialogId);
                    if (dialogMessages != null) {
                        // The inclusive headMap takes ids up to and including throughId, in
                        // ascending order. For ids 1..10 and throughId 4, the result is [1, 2, 3,
                        // 4]. A throughId of zero or less returns every id.
                        ids.addAll(throughId > 0 ? dialogMessages.headMap(throughId, true).keySet() : dialogMessages.keySet());
                    }
                }
            }
            ArrayList<Integer> result = ids;
            AndroidUtilities.runOnUIThread(() -> callback.accept(result));
        });
    }

    public void updateMessageVoiceTranscription(long dialogId, int messageId, String text, TLRPC.Message message) {
        storageQueue.postRunnable(() -> {
            synchronized (this) {
                // The text is set on the caller's message whether or not it is cached. The cache
                // takes that object only if the id is already present.
                message.voiceTranscription = text;
                TreeMap<Integer, TLRPC.Message> dialogMessages = messages.get(dialogId);
                if (dialogMessages != null && dialogMessages.containsKey(messageId)) {
                    dialogMessages.put(messageId, message);
                }
            }
        });
    }

    public void updateMessageVoiceTranscriptionOpen(long dialogId, int messageId, TLRPC.Message message) {
        storageQueue.postRunnable(() -> {
            synchronized (this) {
                TreeMap<Integer, TLRPC.Message> dialogMessages = messages.get(dialogId);
                TLRPC.Message stored = dialogMessages == null ? null : dialogMessages.get(messageId);
                if (stored != null) {
                    // Only the open flag is copied onto the cached object; the caller's object is
                    // never stored.
                    stored.voiceTranscriptionOpen = message.voiceTranscriptionOpen;
                }
            }
        });
    }
}
