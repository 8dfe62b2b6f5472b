/*
 * Re-applies a stored pending avatar to a group the current account created, then reports the
 * resulting photo id to the server in a raw business-data request. restore starts one operation
 * per account, user and chat key, guarded by the static inFlight set, and arms a 45-second
 * timeout. loadPeer refreshes the chat from the server and either saves the photo id it already
 * has or uploads the cached file. The upload result comes back through NotificationCenter, and
 * then changeChatAvatar sets the photo and saveProfile sends its id. Every path that completes
 * ends in finish, which removes the observers, the timeout and the key.
 */
package org.telegram.ui;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

final class GatGroupAvatarSync implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Keys of running operations; a second restore with the same key is dropped until finish
     * removes the key.
     */
    private static final HashSet<String> inFlight = new HashSet<>();
    private final int account;
    private final long userId;
    private final long chatId;
    private final GatGroupPendingAvatarStore.PendingAvatar pending;
    private final String operationKey;
    /**
     * The same Runnable instance is both scheduled and cancelled, so cancelRunOnUIThread can match
     * the pending timeout.
     */
    private final Runnable timeout = this::finish;
    private boolean finished;
    /**
     * Path of the file being uploaded, or null when no upload is awaited; notifications are
     * matched against it.
     */
    private String uploadPath;

    private GatGroupAvatarSync(int account, long userId, long chatId, GatGroupPendingAvatarStore.PendingAvatar pending) {
        this.account = account;
        this.userId = userId;
        this.chatId = chatId;
        this.pending = pending;
        // The key joins account, user id and chat id with decoded separators, so each pair of user
        // and chat on an account runs at most once at a time.
        operationKey = account + StringDecoder.decode("").intern() + userId + StringDecoder.decode("").intern() + chatId;
    }

    /**
     * Returns true only while unfinished and while the same account is still selected with the
     * same client user. Otherwise it finishes the operation, so switching accounts midway stops
     * every later callback.
     */
    private boolean active() {
        if (finished) {
            return false;
        }

        if (account == UserConfig.selectedAccount && userId == UserConfig.getInstance(account).getClientUserId()) {
            return true;
        }

        finish();
        return false;
    }

    /**
     * Idempotent. Later callbacks still run, but they see finished through active() and stop.
     */
    private void finish() {
        if (finished) {
            return;
        }

        finished = true;
        removeUploadObservers();
        AndroidUtilities.cancelRunOnUIThread(timeout);
        inFlight.remove(operationKey);
    }

    /**
     * Only the selected account and a positive chat id qualify. The operation needs the matching
     * type and a zero second field; optLong defaults to 0, so a missing field counts as zero. A
     * missing pending avatar, an uncached chat or no logged-in user ends the call silently.
     */
    static void restore(int account, long chatId, JSONObject operation) {
        if (account != UserConfig.selectedAccount || chatId <= 0) {
            return;
        }

        String type = operation.optString(StringDecoder.decode("").intern());
        if (!StringDecoder.decode("").intern().equals(type) || operation.optLong(StringDecoder.decode("").intern(), 0) != 0) {
            return;
        }

        String key = operation.optString(StringDecoder.decode("").intern());
        GatGroupPendingAvatarStore.PendingAvatar pending = GatGroupPendingAvatarStore.get(ApplicationLoader.applicationContext, account, key);
        TLRPC.Chat chat = MessagesController.getInstance(account).getChat(chatId);
        long userId = UserConfig.getInstance(account).getClientUserId();
        if (pending == null || chat == null || userId <= 0) {
            return;
        }

        GatGroupAvatarSync sync = new GatGroupAvatarSync(account, userId, chatId, pending);
        // The constructor only assigns fields, so dropping the duplicate sync object here leaves
        // nothing behind.
        if (!inFlight.add(sync.operationKey)) {
            return;
        }

        // The timeout is armed before the first request, so a request that never answers still
        // ends the operation after 45000 ms.
        AndroidUtilities.runOnUIThread(sync.timeout, 45000);
        sync.loadPeer(chat);
    }

    private void loadPeer(TLRPC.Chat cachedChat) {
        TLObject request;
        // Channels must be fetched by input channel; basic groups are fetched by plain id. Both
        // replies are messages_Chats.
        if (ChatObject.isChannel(cachedChat)) {
            TLRPC.TL_channels_getChannels channels = new TLRPC.TL_channels_getChannels();
            channels.id.add(MessagesController.getInstance(account).getInputChannel(chatId));
            request = channels;
        } else {
            TLRPC.TL_messages_getChats getChats = new TLRPC.TL_messages_getChats();
            getChats.id.add(chatId);
            request = getChats;
        }

        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!active()) {
                return;
            }

            if (error == null && response instanceof TLRPC.messages_Chats) {
                TLRPC.messages_Chats result = (TLRPC.messages_Chats) response;
                MessagesController.getInstance(account).putChats(result.chats, false);
                MessagesStorage.getInstance(account).putUsersAndChats(null, result.chats, true, true);
                for (TLRPC.Chat chat : result.chats) {
                    // Continues only for a full record of a chat the user still belongs to and
                    // created. With an existing photo it saves that id; with none it uploads. An
                    // error, another reply type or an absent chat falls through to finish.
                    if (chat.id == chatId && !chat.min && !chat.left && !chat.kicked && chat.creator) {
                        if (chat.photo != null && chat.photo.photo_id > 0) {
                            saveProfile(chat.photo.photo_id);
                        } else {
                            upload();
                        }
                        return;
                    }
                }
            }

            finish();
        }));
    }

    private void upload() {
        FileLoader loader = FileLoader.getInstance(account);
        // The big location is preferred; the small one is used when the big file is absent. An
        // empty file ends the operation.
        File file = pending.bigLocation == null ? null : loader.getPathToAttach(pending.bigLocation, true);
        if (file == null || !file.isFile()) {
            file = pending.smallLocation == null ? null : loader.getPathToAttach(pending.smallLocation, true);
        }

        if (file == null || !file.isFile() || file.length() == 0) {
            finish();
            return;
        }

        uploadPath = file.getAbsolutePath();
        // Observers are registered before uploadFile starts, so an upload that completes quickly
        // is not missed.
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileUploaded);
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.fileUploadFailed);
        loader.uploadFile(uploadPath, false, true, ConnectionsManager.FileTypePhoto);
    }

    private void removeUploadObservers() {
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileUploaded);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.fileUploadFailed);
        // Clearing the path makes late upload notifications fail the null check in
        // didReceivedNotification.
        uploadPath = null;
    }

    /**
     * The payload holds chat id, photo id and a string built from the photo id, sent as UTF-8
     * bytes. The reply is not inspected: any answer received while still active refreshes avatars
     * and dialogs, then finishes.
     */
    private void saveProfile(long photoId) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            payload.put(StringDecoder.decode("").intern(), chatId);
            payload.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            payload.put(StringDecoder.decode("").intern(), photoId);
            payload.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern() + photoId);
        } catch (Exception e) {
            finish();
            return;
        }

        TLRPC.TL_biz_invokeBizDataRaw invoke = new TLRPC.TL_biz_invokeBizDataRaw();
        invoke.biz_data = new TLRPC.TL_bizDataRaw();
        invoke.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);
        ConnectionsManager.getInstance(account).sendRequest(invoke, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!active()) {
                return;
            }

            NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_CHAT_AVATAR);
            NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.dialogsNeedReload);
            finish();
        }));
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Ignores other accounts, notifications while no upload is awaited, and uploads of other
        // paths. active() is checked last, because it can finish the operation.
        if (account != this.account || uploadPath == null || args.length == 0 || !uploadPath.equals(args[0]) || !active()) {
            return;
        }

        // The first matching notification ends observation, whether it reports success or failure.
        removeUploadObservers();
        if (id != NotificationCenter.fileUploaded || args.length < 2 || !(args[1] instanceof TLRPC.InputFile)) {
            finish();
            return;
        }

        // On success the photo id is read back from the cached chat, since the callback carries no
        // result; the failure callback finishes directly.
        MessagesController.getInstance(account).changeChatAvatar(chatId, null, (TLRPC.InputFile) args[1], null, null, 0.0, null, null, null, () -> {
            if (!active()) {
                return;
            }

            TLRPC.Chat updated = MessagesController.getInstance(account).getChat(chatId);
            if (updated != null && updated.photo != null && updated.photo.photo_id > 0) {
                saveProfile(updated.photo.photo_id);
            } else {
                finish();
            }
        }, this::finish);
    }
}
