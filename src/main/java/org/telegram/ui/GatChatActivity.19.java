package org.telegram.ui;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private String chatHistorySignature = "";
    private boolean chatReadMarkInFlight;
    private long lastChatReadMarkAt;
    private long peerUserId;

    private void markCurrentChatRead(boolean force) {
        if (!shouldUseRealChatData()) {
            FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + force);
            return;
        }
        long now = System.currentTimeMillis();
        if (chatReadMarkInFlight || (!force && now - lastChatReadMarkAt < 1500L)) {
            FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + force + StringDecoder._se_v1("").intern() + chatReadMarkInFlight);
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + force);
            return;
        }
        long dialogId = currentDialogId();
        if (dialogId == 0) {
            dialogId = peerUserId;
        }
        int beforeCount = Math.max(0, getNotificationsController().getTotalUnreadCount());
        MainTabsActivity.noteChatsReadLocally(UserConfig.selectedAccount);
        getNotificationsController().removeNotificationsForDialog(dialogId);
        FileLog.d(StringDecoder._se_v1("").intern() + dialogId + StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + beforeCount + StringDecoder._se_v1("").intern() + force);
        chatReadMarkInFlight = true;
        lastChatReadMarkAt = now;
        FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + force);
        TLRPC.TL_messages_readHistory req = new TLRPC.TL_messages_readHistory();
        req.peer = peer;
        req.max_id = 0;
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            chatReadMarkInFlight = false;
            FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + (error == null) + StringDecoder._se_v1("").intern() + (error == null ? "" : error.text) + StringDecoder._se_v1("").intern() + (response == null ? "" : response.getClass().getSimpleName()));
            if (error == null && response instanceof TLRPC.TL_messages_affectedMessages) {
                TLRPC.TL_messages_affectedMessages affected = (TLRPC.TL_messages_affectedMessages) response;
                MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
                AndroidUtilities.runOnUIThread(() -> {
                    int afterCount = Math.max(0, getNotificationsController().getTotalUnreadCount());
                    FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + afterCount);
                    getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                    getNotificationCenter().postNotificationName(NotificationCenter.notificationsCountUpdated);
                }, 350L);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private boolean markOutgoingMessagesRead(List<ChatMessageItem> messages, int maxId, boolean rememberConfirmed) {
        if (maxId <= 0) {
            return false;
        }
        boolean changed = false;
        for (ChatMessageItem item : messages) {
            if (item == null || !item.outgoing || item.sourceMessage == null || item.sourceMessage.id <= 0) {
                continue;
            }
            if (item.sourceMessage.id > maxId) {
                continue;
            }
            if (!item.sourceMessage.unread) {
                continue;
            }
            item.sourceMessage.unread = false;
            if (item.nativeMessageObject != null) {
                item.nativeMessageObject.setIsRead();
            }
            if (rememberConfirmed) {
                rememberPersistedConfirmedMessage(item);
            }
            changed = true;
        }
        if (changed && messages == chatMessages) {
            chatHistorySignature = chatHistorySignature(chatMessages);
        }
        return changed;
    }

    private boolean markOutgoingMessagesRead(LongSparseIntArray requestPeers) {
        long dialogId = currentDialogId();
        if (requestPeers == null || dialogId == 0) {
            return false;
        }
        return markOutgoingMessagesRead(chatMessages, requestPeers.get(dialogId, 0), true);
    }

    private void markRedPacketTerminalFailure(RedPacketRuntimeState state, String error) {
        if (state == null || TextUtils.isEmpty(error)) {
            return;
        }
        state.message = error;
        if (error.contains(StringDecoder._se_v1("").intern())) {
            state.opened = true;
            return;
        }
        if (error.contains(StringDecoder._se_v1("").intern()) || error.contains(StringDecoder._se_v1("").intern())) {
            state.finished = true;
            state.openedCount = Math.max(state.openedCount, Math.max(1, state.count));
        } else if (error.contains(StringDecoder._se_v1("").intern()) || error.contains(StringDecoder._se_v1("").intern())) {
            state.status = StringDecoder._se_v1("").intern();
            state.finished = true;
        }
    }

    static File materializeChatEmoji(ChatEmojiItem item) {
        String extension = chatEmojiExtension(item.mimeType);
        File file = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), StringDecoder._se_v1("").intern() + Utilities.MD5(item.cacheKey()) + StringDecoder._se_v1("").intern() + extension);
        if (file.exists() && file.length() > 0) {
            return file;
        }
        File tmp = new File(file.getAbsolutePath() + StringDecoder._se_v1("").intern());
        try {
            if (!TextUtils.isEmpty(item.imageData)) {
                byte[] bytes = Base64.decode(item.imageData, Base64.DEFAULT);
                if (bytes.length == 0 || bytes.length > 1536 * 1024) {
                    return null;
                }
                try (FileOutputStream output = new FileOutputStream(tmp)) {
                    output.write(bytes);
                }
            } else {
                if (TextUtils.isEmpty(item.imageUrl) || (!item.imageUrl.startsWith(StringDecoder._se_v1("").intern()) && !item.imageUrl.startsWith(StringDecoder._se_v1("").intern()))) {
                    return null;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(item.imageUrl).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(20000);
                connection.setInstanceFollowRedirects(true);
                long total = 0;
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        total += read;
                        if (total > 8 * 1024 * 1024) {
                            return null;
                        }
                        output.write(buffer, 0, read);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            if (!tmp.exists() || tmp.length() <= 0) {
                return null;
            }
            if (!tmp.renameTo(file)) {
                // rename failed, copy the temporary file instead
                try (InputStream input = new FileInputStream(tmp); FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        output.write(buffer, 0, read);
                    }
                }
                tmp.delete();
            }
            return file;
        } catch (Exception e) {
            FileLog.e(e);
            tmp.delete();
            return null;
        }
    }

    static File materializeNativeChatSticker(File source) {
        if (source == null || !source.exists() || source.length() <= 0) {
            return null;
        }
        File cacheDir = FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE);
        if (cacheDir == null) {
            return null;
        }
        String separator = StringDecoder._se_v1("").intern();
        String sourceKey = source.getAbsolutePath() + separator + source.length() + separator + source.lastModified();
        File outputFile = new File(cacheDir, StringDecoder._se_v1("").intern() + Utilities.MD5(sourceKey) + StringDecoder._se_v1("").intern());
        if (outputFile.exists() && outputFile.length() > 0) {
            return outputFile;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 1;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        while (largest / decodeOptions.inSampleSize > 1024) {
            decodeOptions.inSampleSize *= 2;
        }
        Bitmap source1 = BitmapFactory.decodeFile(source.getAbsolutePath(), decodeOptions);
        if (source1 == null) {
            return null;
        }
        float scale = Math.min(1f, 512f / Math.max(source1.getWidth(), source1.getHeight()));
        int width = Math.max(1, Math.round(source1.getWidth() * scale));
        int height = Math.max(1, Math.round(source1.getHeight() * scale));
        Bitmap output = source1;
        if (width != source1.getWidth() || height != source1.getHeight()) {
            output = Bitmap.createScaledBitmap(source1, width, height, true);
        }
        try {
            try (FileOutputStream stream = new FileOutputStream(outputFile)) {
                if (!output.compress(Bitmap.CompressFormat.WEBP, 92, stream)) {
                    outputFile.delete();
                    return null;
                }
                return outputFile.length() > 0 ? outputFile : null;
            }
        } catch (Exception e) {
            FileLog.e(e);
            outputFile.delete();
            return null;
        } finally {
            if (output != source1) {
                output.recycle();
            }
            source1.recycle();
        }
    }

}
