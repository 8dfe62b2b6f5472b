/*
 * Per-account in-memory cache of users, chats, dialogs and each dialog's top message, filled from
 * server responses and update batches and mirrored into MessagesStorage. Network callbacks move to
 * the UI thread before touching the dialog collections, and changes are announced through
 * NotificationCenter events such as dialogsNeedReload. Top messages live in three indexes:
 * dialogMessage by dialog, dialogMessagesByIds and dialogMessagesByRandomIds. setDialogMessage,
 * removeMessagesFromCache and clearLocalDialogHistory update them together. A per-dialog "cleared
 * through" message id, kept in the account's main settings, hides messages at or below it when
 * dialogs and history load. cleanup empties every cache and bumps a generation counter, so dialog
 * responses still in flight are dropped.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.LongSparseArray;
import android.util.SparseArray;

import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesController {
    /**
     * Each mask is a distinct bit, so masks can be ORed into one updateInterfaces argument;
     * UPDATE_MASK_ALL is 1|2|4|8 = 15.
     */
    public static final int UPDATE_MASK_NAME = 1;
    public static final int UPDATE_MASK_AVATAR = 2;
    public static final int UPDATE_MASK_STATUS = 4;
    public static final int UPDATE_MASK_CHAT_AVATAR = 8;
    public static final int UPDATE_MASK_ALL = UPDATE_MASK_NAME | UPDATE_MASK_AVATAR | UPDATE_MASK_STATUS | UPDATE_MASK_CHAT_AVATAR;

    private static final SparseArray<MessagesController> instances = new SparseArray<>();

    private final int currentAccount;
    /**
     * Keyed by positive user and chat ids. Dialog ids for chats are the negated chat id, so
     * lookups from a dialog id use getChat(-dialogId).
     */
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    private final LongSparseArray<TLRPC.ChatFull> fullChats = new LongSparseArray<>();
    private final LongSparseArray<DialogPhotos> dialogPhotos = new LongSparseArray<>();
    /**
     * allDialogs and dialogs_dict hold the same Dialog objects. Every add or remove must touch
     * both, as processLoadedDialogs, getOrCreateDialog and removeGroupDialogAfterMembershipEnded
     * do.
     */
    private final ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    /**
     * Rebuilt from allDialogs on every sortDialogs call, so it keeps the same newest-first order.
     */
    public final ArrayList<TLRPC.Dialog> dialogsGroupsOnly = new ArrayList<>();
    public final LongSparseArray<TLRPC.Dialog> dialogs_dict = new LongSparseArray<>();
    /**
     * setDialogMessage always stores a one-element list. removeMessagesFromCache removes the entry
     * once its list becomes empty.
     */
    public final LongSparseArray<ArrayList<MessageObject>> dialogMessage = new LongSparseArray<>();
    public final SparseArray<MessageObject> dialogMessagesByIds = new SparseArray<>();
    /**
     * Random id 0 is never indexed here, because setDialogMessage skips it.
     */
    public final LongSparseArray<MessageObject> dialogMessagesByRandomIds = new LongSparseArray<>();
    public final ConcurrentHashMap<Long, Integer> dialogs_read_outbox_max = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, Integer> onlinePrivacy = new ConcurrentHashMap<>();
    public LongSparseArray<Integer> blockePeers = new LongSparseArray<>();
    public int totalBlockedCount = -1;
    private boolean loadingDialogs;
    /**
     * Bumped by cleanup; loadDialogs compares it against a captured copy to drop responses that
     * started before a reset.
     */
    private int dialogsGeneration;

    public static class DialogPhotos {
        public final ArrayList<TLRPC.Photo> photos = new ArrayList<>();

        /**
         * The newest photo goes first; null is ignored.
         */
        public void addPhotoAtStart(TLRPC.Photo photo) {
            if (photo != null) {
                photos.add(0, photo);
            }
        }
    }

    public static MessagesController getInstance(int num) {
        synchronized (instances) {
            MessagesController instance = instances.get(num);
            if (instance == null) {
                instance = new MessagesController(num);
                instances.put(num, instance);
            }
            return instance;
        }
    }

    private MessagesController(int account) {
        currentAccount = account;
    }

    /**
     * The file name is "mainconfig" plus the account number, e.g. "mainconfig0". The
     * cleared-through marks are also stored here.
     */
    public static SharedPreferences getMainSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig" + account, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getNotificationsSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences("Notifications" + account, Context.MODE_PRIVATE);
    }

    private NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    private static void runOnUi(Runnable runnable) {
        // On the main thread the work runs at once, so processUpdates applies its changes before
        // returning; from any other thread it is posted to the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            AndroidUtilities.runOnUIThread(runnable);
        }
    }

    public TLRPC.User getUser(long id) {
        return users.get(id);
    }

    public TLRPC.Chat getChat(long id) {
        return chats.get(id);
    }

    public TLRPC.UserFull getUserFull(long id) {
        // Read straight from storage on each call; this class keeps no in-memory copy.
        return MessagesStorage.getInstance(currentAccount).getUserFull(id);
    }

    /**
     * Creates and stores an empty DialogPhotos on first access, so callers always get a non-null
     * object they can add to.
     */
    public DialogPhotos getDialogPhotos(long dialogId) {
        DialogPhotos photos = dialogPhotos.get(dialogId);
        if (photos == null) {
            photos = new DialogPhotos();
            dialogPhotos.put(dialogId, photos);
        }
        return photos;
    }

    /**
     * An existing entry is kept when the incoming user has min set, or when it comes from cache
     * while the existing one does not have min set. A network user without min always replaces. A
     * cached user replaces only an entry with min set. A user with min set fills only an empty
     * slot.
     */
    public void putUser(TLRPC.User user, boolean fromCache) {
        if (user == null) {
            return;
        }
        TLRPC.User old = users.get(user.id);
        if (old != null && (user.min || fromCache && !old.min)) {
            return;
        }
        users.put(user.id, user);
    }

    public void putUsers(ArrayList<TLRPC.User> list, boolean fromCache) {
        if (list != null) {
            for (TLRPC.User user : list) {
                putUser(user, fromCache);
            }
        }
    }

    public void putChat(TLRPC.Chat chat, boolean fromCache) {
        if (chat == null) {
            return;
        }
        TLRPC.Chat old = chats.get(chat.id);
        // Same replacement rule as putUser, applied to chats.
        if (old != null && (chat.min || fromCache && !old.min)) {
            return;
        }
        chats.put(chat.id, chat);
    }

    public void putChats(ArrayList<TLRPC.Chat> list, boolean fromCache) {
        if (list != null) {
            for (TLRPC.Chat chat : list) {
                putChat(chat, fromCache);
            }
        }
    }

    public TLRPC.Peer getPeer(long dialogId) {
        TLRPC.Peer peer;
        // Only positive ids become user peers. Every other id, 0 included, becomes a channel peer
        // with the negated id, e.g. -100 becomes channel_id 100.
        if (dialogId > 0) {
            peer = new TLRPC.TL_peerUser();
            peer.user_id = dialogId;
        } else {
            peer = new TLRPC.TL_peerChannel();
            peer.channel_id = -dialogId;
        }
        return peer;
    }

    public TLRPC.InputPeer getInputPeer(long dialogId) {
        TLRPC.InputPeer peer;
        if (dialogId > 0) {
            TLRPC.User user = getUser(dialogId);
            peer = new TLRPC.TL_inputPeerUser();
            peer.user_id = dialogId;
            // The access hash comes from the cached user or chat and is 0 when that entity is not
            // cached yet.
            peer.access_hash = user != null ? user.access_hash : 0;
        } else {
            TLRPC.Chat chat = getChat(-dialogId);
            peer = new TLRPC.TL_inputPeerChannel();
            peer.channel_id = -dialogId;
            peer.access_hash = chat != null ? chat.access_hash : 0;
        }
        return peer;
    }

    public TLRPC.InputChannel getInputChannel(long chatId) {
        TLRPC.Chat chat = getChat(chatId);
        TLRPC.InputChannel channel = new TLRPC.TL_inputChannel();
        channel.channel_id = chatId;
        channel.access_hash = chat != null ? chat.access_hash : 0;
        return channel;
    }

    /**
     * Copies the channel id and hash from an input peer, such as one built by getInputPeer for a
     * negative dialog id.
     */
    public static TLRPC.InputChannel getInputChannel(TLRPC.InputPeer peer) {
        TLRPC.InputChannel channel = new TLRPC.TL_inputChannel();
        channel.channel_id = peer.channel_id;
        channel.access_hash = peer.access_hash;
        return channel;
    }

    public ArrayList<TLRPC.Dialog> getAllDialogs() {
        return allDialogs;
    }

    public ArrayList<TLRPC.Dialog> getDialogs(int folderId) {
        // Returns the live shared list, not a copy, whatever the folder id.
        return allDialogs;
    }

    public boolean isLoadingDialogs(int folderId) {
        return loadingDialogs;
    }

    /**
     * Only one load runs at a time. A positive offset pages from the dialog at that position: with
     * 50 loaded and offset 20, allDialogs[19] supplies the offset date, message id and peer.
     * Offsets past the end clamp to the last dialog. Offset 0 or an empty list starts from the
     * newest.
     */
    public void loadDialogs(int folderId, int offset, int count, boolean fromCache) {
        if (loadingDialogs) {
            return;
        }
        loadingDialogs = true;
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        req.limit = count;
        req.offset_peer = new TLRPC.TL_inputPeerEmpty();
        if (offset > 0 && !allDialogs.isEmpty()) {
            TLRPC.Dialog last = allDialogs.get(Math.min(offset, allDialogs.size()) - 1);
            req.offset_date = last.last_message_date;
            req.offset_id = last.top_message;
            req.offset_peer = getInputPeer(last.id);
        }
        // Captured so a response arriving after cleanup is ignored; cleanup has already reset
        // loadingDialogs in that case.
        int generation = dialogsGeneration;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (generation != dialogsGeneration) {
                return;
            }
            // Cleared on error responses too, so a failed load can be retried. A not-modified
            // response leaves the lists untouched.
            loadingDialogs = false;
            if (response instanceof TLRPC.messages_Dialogs && !(response instanceof TLRPC.TL_messages_dialogsNotModified)) {
                processLoadedDialogs((TLRPC.messages_Dialogs) response);
            }
        }));
    }

    /**
     * Users and chats are cached first, so ids in the messages and dialogs resolve when objects
     * are built. Each top message is stored and keyed by dialog; if two share a dialog, the later
     * one wins. A dialog adopts its top message only above the cleared mark: with cleared through
     * 500 and top id 480, the date and message stay unset. A dialog already held under the same id
     * is replaced in both collections.
     */
    private void processLoadedDialogs(TLRPC.messages_Dialogs res) {
        putUsers(res.users, false);
        putChats(res.chats, false);
        MessagesStorage.getInstance(currentAccount).putUsersAndChats(res.users, res.chats, true, true);
        LongSparseArray<MessageObject> topMessages = new LongSparseArray<>();
        for (TLRPC.Message message : res.messages) {
            MessageObject object = new MessageObject(currentAccount, message, false, true);
            topMessages.put(object.getDialogId(), object);
            ArrayList<TLRPC.Message> list = new ArrayList<>();
            list.add(message);
            MessagesStorage.getInstance(currentAccount).putMessages(object.getDialogId(), list);
        }
        for (TLRPC.Dialog dialog : res.dialogs) {
            DialogObject.initDialog(dialog);
            MessageObject top = topMessages.get(dialog.id);
            if (top != null && top.getId() > clearedThrough(dialog.id)) {
                dialog.last_message_date = top.messageOwner.date;
                setDialogMessage(dialog.id, top);
            }
            // Taken straight from the server, overwriting any higher value recorded locally.
            dialogs_read_outbox_max.put(dialog.id, dialog.read_outbox_max_id);
            TLRPC.Dialog old = dialogs_dict.get(dialog.id);
            if (old != null) {
                // Removing the previous object keeps allDialogs free of a second entry with the
                // same id.
                allDialogs.remove(old);
            }
            dialogs_dict.put(dialog.id, dialog);
            allDialogs.add(dialog);
        }
        // The sort runs before the notification, so listeners see the merged page in order.
        sortDialogs();
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private void setDialogMessage(long dialogId, MessageObject object) {
        // Previous top messages are removed from the id and random-id indexes first, so those ids
        // no longer resolve to stale objects.
        ArrayList<MessageObject> old = dialogMessage.get(dialogId);
        if (old != null) {
            for (MessageObject message : old) {
                dialogMessagesByIds.remove(message.getId());
                dialogMessagesByRandomIds.remove(message.messageOwner.random_id);
            }
        }
        ArrayList<MessageObject> list = new ArrayList<>();
        list.add(object);
        dialogMessage.put(dialogId, list);
        dialogMessagesByIds.put(object.getId(), object);
        if (object.messageOwner.random_id != 0) {
            dialogMessagesByRandomIds.put(object.messageOwner.random_id, object);
        }
    }

    private void sortDialogs() {
        // Newest last_message_date first. Collections.sort is stable, so dialogs with equal dates
        // keep their relative order.
        Collections.sort(allDialogs, (a, b) -> Integer.compare(b.last_message_date, a.last_message_date));
        dialogsGroupsOnly.clear();
        for (TLRPC.Dialog dialog : allDialogs) {
            // The group list takes chat dialogs except those ChatObject reports as a channel that
            // is not a megagroup.
            if (DialogObject.isChatDialog(dialog.id) && !ChatObject.isChannelAndNotMegaGroup(getChat(-dialog.id))) {
                dialogsGroupsOnly.add(dialog);
            }
        }
    }

    private TLRPC.Dialog getOrCreateDialog(long dialogId) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        // New dialogs are appended unsorted; callers run sortDialogs afterwards.
        if (dialog == null) {
            dialog = new TLRPC.TL_dialog();
            dialog.id = dialogId;
            dialog.peer = getPeer(dialogId);
            dialogs_dict.put(dialogId, dialog);
            allDialogs.add(dialog);
        }
        return dialog;
    }

    /**
     * Picks the newest message by date, breaking ties by the higher id: two at date 1000 with ids
     * 7 and 9 pick 9. The dialog adopts it unless it is older than the current last date, so an
     * equal date still replaces. The dialogs are re-sorted whenever the list is non-empty.
     */
    public void updateInterfaceWithMessages(long dialogId, ArrayList<MessageObject> messages, int mode) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        MessageObject last = null;
        for (MessageObject message : messages) {
            if (last == null || message.messageOwner.date > last.messageOwner.date || message.messageOwner.date == last.messageOwner.date && message.getId() > last.getId()) {
                last = message;
            }
        }
        TLRPC.Dialog dialog = getOrCreateDialog(dialogId);
        if (last.messageOwner.date >= dialog.last_message_date) {
            dialog.top_message = last.getId();
            dialog.last_message_date = last.messageOwner.date;
            setDialogMessage(dialogId, last);
        }
        sortDialogs();
    }

    public void loadMessages(long dialogId, long mergeDialogId, boolean loadInfo, int count, int maxId, int offsetDate, boolean fromCache, int midDate, int classGuid, int loadType, int lastMessageId, int mode, int threadMessageId, int replyFirstUnread, int loadIndex, boolean isTopic) {
        // When fromCache is set, the storage read and the network request both run, so listeners
        // can get messagesDidLoad twice, once flagged as cache. Cached results are posted only if
        // non-empty.
        if (fromCache) {
            MessagesStorage.getInstance(currentAccount).getMessages(dialogId, maxId, count, cached -> {
                if (!cached.isEmpty()) {
                    postLoadedMessages(dialogId, count, cached, true, maxId, loadType, classGuid, mode, loadIndex);
                }
            });
        }
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = getInputPeer(dialogId);
        req.offset_id = maxId;
        req.limit = count;
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Any non-messages response, errors included, posts loadingMessagesFailed with the
            // request so the screen bound to classGuid can react.
            if (!(response instanceof TLRPC.messages_Messages)) {
                getNotificationCenter().postNotificationName(NotificationCenter.loadingMessagesFailed, classGuid, req);
                return;
            }
            TLRPC.messages_Messages res = (TLRPC.messages_Messages) response;
            putUsers(res.users, false);
            putChats(res.chats, false);
            MessagesStorage.getInstance(currentAccount).putUsersAndChats(res.users, res.chats, true, true);
            // Storage gets the raw server list. The cleared-mark filter applies only to what is
            // posted below.
            MessagesStorage.getInstance(currentAccount).putMessages(dialogId, res.messages);
            postLoadedMessages(dialogId, count, res.messages, false, maxId, loadType, classGuid, mode, loadIndex);
        }));
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
    }

    /**
     * Drops messages at or below the cleared mark and stamps dialogId on the rest, so their
     * getDialogId returns it directly. lastMessageId and lastDate are maxima over the kept
     * messages and 0 when none are kept.
     */
    private void postLoadedMessages(long dialogId, int count, ArrayList<TLRPC.Message> messages, boolean isCache, int maxId, int loadType, int classGuid, int mode, int loadIndex) {
        ArrayList<MessageObject> objects = new ArrayList<>();
        int cleared = clearedThrough(dialogId);
        int lastMessageId = 0;
        int lastDate = 0;
        for (TLRPC.Message message : messages) {
            if (message.id <= cleared) {
                continue;
            }
            message.dialog_id = dialogId;
            objects.add(new MessageObject(currentAccount, message, true, true));
            lastMessageId = Math.max(lastMessageId, message.id);
            lastDate = Math.max(lastDate, message.date);
        }
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        int unreadCount = dialog != null ? dialog.unread_count : 0;
        // The end-of-history flag uses the unfiltered size: with count 50, 50 returned and 10
        // cleared, 40 objects are posted but the end is not flagged.
        getNotificationCenter().postNotificationName(NotificationCenter.messagesDidLoad, dialogId, count, objects, isCache, 0, lastMessageId, unreadCount, lastDate, loadType, messages.size() < count, classGuid, mode, maxId, 0, loadIndex);
    }

    /**
     * A cached result is posted at once unless force is set. The request always goes to the
     * channels API, so chatId is used as a channel id. A failed request posts nothing.
     */
    public void loadFullChat(long chatId, int classGuid, boolean force) {
        TLRPC.ChatFull cached = fullChats.get(chatId);
        if (cached != null && !force) {
            getNotificationCenter().postNotificationName(NotificationCenter.chatInfoDidLoad, cached, classGuid);
            return;
        }
        TLRPC.TL_channels_getFullChannel req = new TLRPC.TL_channels_getFullChannel();
        req.channel = getInputChannel(chatId);
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.TL_messages_chatFull) {
                TLRPC.TL_messages_chatFull res = (TLRPC.TL_messages_chatFull) response;
                putUsers(res.users, false);
                putChats(res.chats, false);
                MessagesStorage.getInstance(currentAccount).putUsersAndChats(res.users, res.chats, true, true);
                fullChats.put(chatId, res.full_chat);
                getNotificationCenter().postNotificationName(NotificationCenter.chatInfoDidLoad, res.full_chat, classGuid);
            }
        }));
        // A classGuid of 0 leaves the request unbound.
        if (classGuid != 0) {
            ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
        }
    }

    public void changeChatAvatar(long chatId, TLRPC.InputChatPhoto oldPhoto, TLRPC.InputFile inputPhoto, TLRPC.InputFile inputVideo, TLRPC.VideoSize emojiMarkup, double videoStartTimestamp, String videoPath, TLRPC.FileLocation smallSize, TLRPC.FileLocation bigSize, Runnable onSuccess) {
        // Same call with no failure callback.
        changeChatAvatar(chatId, oldPhoto, inputPhoto, inputVideo, emojiMarkup, videoStartTimestamp, videoPath, smallSize, bigSize, onSuccess, null);
    }

    /**
     * A non-null oldPhoto is sent as is; otherwise the new upload wraps inputPhoto. The callback
     * runs off the UI thread. Non-Updates responses call onFail on the UI thread, while success
     * goes through processUpdates before the UI work below.
     */
    public void changeChatAvatar(long chatId, TLRPC.InputChatPhoto oldPhoto, TLRPC.InputFile inputPhoto, TLRPC.InputFile inputVideo, TLRPC.VideoSize emojiMarkup, double videoStartTimestamp, String videoPath, TLRPC.FileLocation smallSize, TLRPC.FileLocation bigSize, Runnable onSuccess, Runnable onFail) {
        TLRPC.TL_inputChatUploadedPhoto photo = new TLRPC.TL_inputChatUploadedPhoto();
        photo.file = inputPhoto;
        TLRPC.TL_channels_editPhoto req = new TLRPC.TL_channels_editPhoto();
        req.channel = getInputChannel(chatId);
        req.photo = oldPhoto != null ? oldPhoto : photo;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (!(response instanceof TLRPC.Updates)) {
                if (onFail != null) {
                    AndroidUtilities.runOnUIThread(onFail);
                }
                return;
            }
            processUpdates((TLRPC.Updates) response, false);
            AndroidUtilities.runOnUIThread(() -> {
                TLRPC.Chat chat = getChat(chatId);
                // The uploaded small image is moved to the path of the chat's new small photo, so
                // it is found under the new location. Nothing is moved when either size is missing
                // or the local file does not exist.
                if (smallSize != null && chat != null && chat.photo != null && chat.photo.photo_small != null) {
                    FileLoader fileLoader = FileLoader.getInstance(currentAccount);
                    File local = fileLoader.getPathToAttach(smallSize, true);
                    if (local.exists()) {
                        local.renameTo(fileLoader.getPathToAttach(chat.photo.photo_small, true));
                    }
                }
                getNotificationCenter().postNotificationName(NotificationCenter.updateInterfaces, UPDATE_MASK_CHAT_AVATAR);
                if (onSuccess != null) {
                    onSuccess.run();
                }
            });
        });
    }

    /**
     * Local state changes first (cache, storage, dialogsNeedReload), then the server request is
     * sent unless cacheOnly is set. The request's result is ignored, and the local removal is not
     * undone if it fails. forAll maps to revoke.
     */
    public void deleteMessages(ArrayList<Integer> messages, ArrayList<Long> randoms, TLRPC.InputPeer inputPeer, long dialogId, int topicId, boolean forAll, int mode, boolean cacheOnly) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        removeMessagesFromCache(messages, randoms);
        MessagesStorage.getInstance(currentAccount).markMessagesAsDeleted(dialogId, messages);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        if (cacheOnly) {
            return;
        }
        TLRPC.TL_messages_deleteMessages req = new TLRPC.TL_messages_deleteMessages();
        req.id.addAll(messages);
        req.revoke = forAll;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, null);
    }

    private void removeMessagesFromCache(ArrayList<Integer> messages, ArrayList<Long> randoms) {
        // Random ids are removed first. Ids not found in the top-message index are skipped,
        // because only top messages are held here.
        if (randoms != null) {
            for (Long randomId : randoms) {
                dialogMessagesByRandomIds.remove(randomId);
            }
        }
        for (Integer id : messages) {
            MessageObject object = dialogMessagesByIds.get(id);
            if (object == null) {
                continue;
            }
            dialogMessagesByIds.remove(id);
            dialogMessagesByRandomIds.remove(object.messageOwner.random_id);
            ArrayList<MessageObject> top = dialogMessage.get(object.getDialogId());
            // A dialog's list is removed once its last top message goes, so dialogMessage.get
            // returns null rather than an empty list.
            if (top != null && top.remove(object) && top.isEmpty()) {
                dialogMessage.remove(object.getDialogId());
            }
        }
    }

    /**
     * Removes the top messages from all three indexes, zeroes the unread count and tells storage.
     * The dialog itself stays in the lists.
     */
    public void clearLocalDialogHistory(long dialogId) {
        ArrayList<MessageObject> top = dialogMessage.get(dialogId);
        if (top != null) {
            for (MessageObject message : top) {
                dialogMessagesByIds.remove(message.getId());
                dialogMessagesByRandomIds.remove(message.messageOwner.random_id);
            }
            dialogMessage.remove(dialogId);
        }
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog != null) {
            dialog.unread_count = 0;
        }
        MessagesStorage.getInstance(currentAccount).onDeleteQueryComplete(dialogId);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    public void markLocalDialogRead(long dialogId) {
        // Posts no notification; callers refresh the UI themselves.
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog != null) {
            dialog.unread_count = 0;
            dialog.unread_mark = false;
        }
    }

    public void recordConfirmedGroupHistoryClear(long dialogId, int maxId) {
        // The stored mark only rises: a stored 500 stays when 300 arrives.
        if (maxId > clearedThrough(dialogId)) {
            getMainSettings(currentAccount).edit().putInt(clearedKey(dialogId), maxId).apply();
        }
        ArrayList<MessageObject> top = dialogMessage.get(dialogId);
        // The local top is cleared whenever its id is at or below maxId, even if the mark was not
        // raised. With maxId 300 and top id 250, the history is cleared.
        if (top != null && !top.isEmpty() && top.get(0).getId() <= maxId) {
            clearLocalDialogHistory(dialogId);
        }
    }

    private String clearedKey(long dialogId) {
        // The key combines the logged-in user id and the dialog id, e.g. "cleared_7_-100".
        return "cleared_" + UserConfig.getInstance(currentAccount).getClientUserId() + "_" + dialogId;
    }

    private int clearedThrough(long dialogId) {
        // Returns 0 when no mark exists, so every positive message id passes the filters.
        return getMainSettings(currentAccount).getInt(clearedKey(dialogId), 0);
    }

    /**
     * Acts only when userId is the current client user. It marks the chat left, removes the dialog
     * from all three dialog collections, drops the cached full chat and clears local history. Chat
     * 100 maps to dialog -100.
     */
    public void removeGroupDialogAfterMembershipEnded(long chatId, long userId, boolean keepHistory) {
        if (userId != UserConfig.getInstance(currentAccount).getClientUserId()) {
            return;
        }
        long dialogId = -chatId;
        TLRPC.Chat chat = getChat(chatId);
        if (chat != null) {
            chat.left = true;
        }
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog != null) {
            dialogs_dict.remove(dialogId);
            allDialogs.remove(dialog);
            dialogsGroupsOnly.remove(dialog);
        }
        fullChats.remove(chatId);
        clearLocalDialogHistory(dialogId);
    }

    public void processNewDifferenceParams(int seq, int pts, int date, int ptsCount) {
    }

    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        // Sent-message confirmations are ignored. A short update is wrapped into a one-item list,
        // and other containers pass their updates on whole.
        if (updates == null || updates instanceof TLRPC.TL_updateShortSentMessage) {
            return;
        }
        ArrayList<TLRPC.Update> list = new ArrayList<>();
        if (updates instanceof TLRPC.TL_updateShort) {
            if (updates.update != null) {
                list.add(updates.update);
            }
        } else {
            list.addAll(updates.updates);
        }
        runOnUi(() -> {
            // Users and chats are cached before applyUpdates, so the lookups it does by id find
            // them.
            putUsers(updates.users, false);
            putChats(updates.chats, false);
            MessagesStorage.getInstance(currentAccount).putUsersAndChats(updates.users, updates.chats, true, true);
            applyUpdates(list);
        });
    }

    /**
     * Applies each update to the caches and gathers its effects. The notifications are posted
     * once, after the loop, in a fixed order: new messages, read marks, interface masks, dialog
     * reload, unread count.
     */
    private void applyUpdates(ArrayList<TLRPC.Update> list) {
        long selfId = UserConfig.getInstance(currentAccount).getClientUserId();
        LongSparseArray<ArrayList<MessageObject>> newMessages = new LongSparseArray<>();
        LongSparseIntArray readInbox = null;
        LongSparseIntArray readOutbox = null;
        ArrayList<TLRPC.Update> interfaceUpdates = new ArrayList<>();
        int mask = 0;
        boolean dialogsChanged = false;
        boolean unreadChanged = false;
        for (TLRPC.Update update : list) {
            if (update instanceof TLRPC.TL_updateNewMessage) {
                TLRPC.Message message = ((TLRPC.TL_updateNewMessage) update).message;
                if (message == null || message instanceof TLRPC.TL_messageEmpty) {
                    continue;
                }
                // A message from the client's own user is marked outgoing before the MessageObject
                // is built, because getDialogId reads out and stores its result. A selfId of 0
                // matches nobody.
                if (message.from_id != null && message.from_id.user_id == selfId && selfId != 0) {
                    message.out = true;
                }
                MessageObject object = new MessageObject(currentAccount, message, true, true);
                long dialogId = object.getDialogId();
                ArrayList<TLRPC.Message> stored = new ArrayList<>();
                stored.add(message);
                // The message is stored before the duplicate check, so storage receives it even
                // when it is skipped below.
                MessagesStorage.getInstance(currentAccount).putMessages(dialogId, stored);
                // An id already indexed as a top message is skipped, so the message is not added
                // or counted again.
                if (dialogMessagesByIds.get(message.id) != null) {
                    continue;
                }
                ArrayList<MessageObject> objects = newMessages.get(dialogId);
                if (objects == null) {
                    objects = new ArrayList<>();
                    newMessages.put(dialogId, objects);
                }
                objects.add(object);
                // Receives the list gathered so far for this dialog, so the newest message in the
                // batch ends up as the top message.
                updateInterfaceWithMessages(dialogId, objects, 0);
                if (!message.out && message.unread) {
                    // Only incoming unread messages raise the count. The dialog already exists
                    // here because updateInterfaceWithMessages created it if missing.
                    getOrCreateDialog(dialogId).unread_count++;
                    unreadChanged = true;
                }
                dialogsChanged = true;
            } else if (update instanceof TLRPC.TL_updateMessageID) {
                TLRPC.TL_updateMessageID messageId = (TLRPC.TL_updateMessageID) update;
                // Re-keys the id index for the message found by random id; the random-id entry
                // stays. top_message is set only while the dialog's value is 0 or less.
                MessageObject object = dialogMessagesByRandomIds.get(messageId.random_id);
                if (object != null) {
                    dialogMessagesByIds.remove(object.getId());
                    object.messageOwner.id = messageId.id;
                    dialogMessagesByIds.put(messageId.id, object);
                    TLRPC.Dialog dialog = dialogs_dict.get(object.getDialogId());
                    if (dialog != null && dialog.top_message <= 0) {
                        dialog.top_message = messageId.id;
                    }
                }
            } else if (update instanceof TLRPC.TL_updateReadHistoryInbox) {
                TLRPC.TL_updateReadHistoryInbox read = (TLRPC.TL_updateReadHistoryInbox) update;
                long dialogId = DialogObject.getPeerDialogId(read.peer);
                TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
                if (dialog != null) {
                    // The server's remaining count replaces the local one, while read_inbox_max_id
                    // only rises. The max id is recorded for listeners even when the dialog is not
                    // cached.
                    dialog.unread_count = read.still_unread_count;
                    dialog.read_inbox_max_id = Math.max(dialog.read_inbox_max_id, read.max_id);
                }
                if (readInbox == null) {
                    readInbox = new LongSparseIntArray();
                }
                readInbox.put(dialogId, read.max_id);
                unreadChanged = true;
            } else if (update instanceof TLRPC.TL_updateReadHistoryOutbox) {
                TLRPC.TL_updateReadHistoryOutbox read = (TLRPC.TL_updateReadHistoryOutbox) update;
                long dialogId = DialogObject.getPeerDialogId(read.peer);
                Integer old = dialogs_read_outbox_max.get(dialogId);
                // The outbox mark only rises: 120 followed by 100 stays 120. Cached outgoing top
                // messages with positive ids up to max_id are marked read; ids 0 or less are
                // skipped.
                dialogs_read_outbox_max.put(dialogId, Math.max(old != null ? old : 0, read.max_id));
                ArrayList<MessageObject> top = dialogMessage.get(dialogId);
                if (top != null) {
                    for (MessageObject object : top) {
                        if (object.isOutOwner() && object.getId() > 0 && object.getId() <= read.max_id) {
                            object.setIsRead();
                        }
                    }
                }
                if (readOutbox == null) {
                    readOutbox = new LongSparseIntArray();
                }
                readOutbox.put(dialogId, read.max_id);
            } else if (update instanceof TLRPC.TL_updateDeleteMessages) {
                ArrayList<Integer> ids = ((TLRPC.TL_updateDeleteMessages) update).messages;
                removeMessagesFromCache(ids, null);
                // These deletions carry no dialog id, so storage is called with 0.
                MessagesStorage.getInstance(currentAccount).markMessagesAsDeleted(0, ids);
                dialogsChanged = true;
            } else if (update instanceof TLRPC.TL_updateChannelAvailableMessages) {
                TLRPC.TL_updateChannelAvailableMessages available = (TLRPC.TL_updateChannelAvailableMessages) update;
                // The channel id is negated to form the dialog id.
                recordConfirmedGroupHistoryClear(-available.channel_id, available.available_min_id);
            } else if (update instanceof TLRPC.TL_updateDialogUnreadMark) {
                TLRPC.TL_updateDialogUnreadMark mark = (TLRPC.TL_updateDialogUnreadMark) update;
                // The peer wrapper may be null, in which case the update is ignored.
                TLRPC.Dialog dialog = mark.peer == null ? null : dialogs_dict.get(DialogObject.getPeerDialogId(mark.peer.peer));
                if (dialog != null) {
                    dialog.unread_mark = mark.unread;
                    dialogsChanged = true;
                }
            } else if (update instanceof TLRPC.TL_updateUserName) {
                TLRPC.TL_updateUserName name = (TLRPC.TL_updateUserName) update;
                TLRPC.User user = getUser(name.user_id);
                if (user != null) {
                    user.first_name = name.first_name;
                    user.last_name = name.last_name;
                }
                interfaceUpdates.add(update);
                mask |= UPDATE_MASK_NAME;
            } else if (update instanceof TLRPC.TL_updateUserPhoto) {
                interfaceUpdates.add(update);
                mask |= UPDATE_MASK_AVATAR;
            } else if (update instanceof TLRPC.TL_updateUser) {
                interfaceUpdates.add(update);
                mask |= UPDATE_MASK_NAME | UPDATE_MASK_AVATAR;
            } else if (update instanceof TLRPC.TL_updateUserStatus) {
                TLRPC.TL_updateUserStatus status = (TLRPC.TL_updateUserStatus) update;
                TLRPC.User user = getUser(status.user_id);
                if (user != null) {
                    user.status = status.status;
                }
                interfaceUpdates.add(update);
                mask |= UPDATE_MASK_STATUS;
            } else if (update instanceof TLRPC.TL_updateServiceNotification) {
                TLRPC.TL_updateServiceNotification notice = (TLRPC.TL_updateServiceNotification) update;
                // Notices whose type matches GatGroupMutePush or GatAssistantPush go to that
                // handler; any other type is ignored.
                if (GatGroupMutePush.TYPE.equals(notice.type)) {
                    GatGroupMutePush.receive(currentAccount, notice.message);
                } else if (GatAssistantPush.TYPE.equals(notice.type)) {
                    GatAssistantPush.receive(currentAccount, notice.message);
                }
            }
        }
        for (int i = 0; i < newMessages.size(); i++) {
            // One didReceiveNewMessages per dialog, then the same list goes to
            // NotificationsController.
            getNotificationCenter().postNotificationName(NotificationCenter.didReceiveNewMessages, newMessages.keyAt(i), newMessages.valueAt(i), false, 0);
            NotificationsController.getInstance(currentAccount).processNewMessages(newMessages.valueAt(i));
        }
        if (readInbox != null || readOutbox != null) {
            // When only one side changed, an empty array stands in for the other, so listeners
            // always get two non-null arrays.
            getNotificationCenter().postNotificationName(NotificationCenter.messagesRead, readInbox != null ? readInbox : new LongSparseIntArray(), readOutbox != null ? readOutbox : new LongSparseIntArray());
        }
        if (mask != 0) {
            getNotificationCenter().postNotificationName(NotificationCenter.updateInterfaces, mask, interfaceUpdates);
        }
        // dialogsNeedReload fires for either flag; notificationsCountUpdated fires only when
        // unread state changed.
        if (dialogsChanged || unreadChanged) {
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        }
        if (unreadChanged) {
            getNotificationCenter().postNotificationName(NotificationCenter.notificationsCountUpdated, currentAccount);
        }
    }

    public void loadAppConfig() {
    }

    public void checkPromoInfo(boolean reset) {
    }

    public void cleanup() {
        users.clear();
        chats.clear();
        fullChats.clear();
        dialogPhotos.clear();
        allDialogs.clear();
        dialogsGroupsOnly.clear();
        dialogs_dict.clear();
        dialogMessage.clear();
        dialogMessagesByIds.clear();
        dialogMessagesByRandomIds.clear();
        dialogs_read_outbox_max.clear();
        onlinePrivacy.clear();
        blockePeers.clear();
        // totalBlockedCount returns to its initial -1, and the generation bump makes loadDialogs
        // discard responses already in flight.
        totalBlockedCount = -1;
        loadingDialogs = false;
        dialogsGeneration++;
    }

    /**
     * The server logout runs without waiting for a result. Local teardown then goes through
     * notifications, contacts, storage, this cache and the user config. The connection's user id
     * is zeroed, and listeners are told last, once all state is empty.
     */
    public void performLogout(int type) {
        ConnectionsManager.getInstance(currentAccount).sendRequest(new TLRPC.TL_auth_logOut(), null);
        NotificationsController.getInstance(currentAccount).cancelAssistantNotifications(null);
        ContactsController.getInstance(currentAccount).cleanup();
        MessagesStorage.getInstance(currentAccount).cleanup(false);
        cleanup();
        UserConfig.getInstance(currentAccount).clearConfig();
        ConnectionsManager.getInstance(currentAccount).setUserId(0);
        getNotificationCenter().postNotificationName(NotificationCenter.mainUserInfoChanged);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }
}
