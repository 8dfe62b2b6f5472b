package org.telegram.ui;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private FrameLayout root;
    private EditText messageInput;
    private FrameLayout imagePreviewOverlay;
    private float scaleFactor = 1f;
    private int panelMode;
    private int longPressMode;
    private boolean longPressRecallSubMenuVisible;
    private boolean multiSelectMode;
    private boolean voiceInputMode;
    private boolean chatSendSubmitting;
    private boolean chatHistoryLoaded;
    private boolean qaMatchPsdMessages;
    private int qaChatState = 0;
    private long peerUserId;
    private String peerDisplayUid = "";
    private static final HashMap<String, Integer> sharedClearedHistoryDates = new HashMap<>();

    private void sendNativeChatSticker(Context context, File file) {
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        TLRPC.InputPeer peerInput = inputPeerForCurrentChat();
        long dialogId = peerInput == null ? 0L : DialogObject.getPeerDialogId(peerInput);
        if (dialogId == 0L) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<SendMessagesHelper.SendingMediaInfo> media = new ArrayList<>();
        SendMessagesHelper.SendingMediaInfo mediaInfo = new SendMessagesHelper.SendingMediaInfo();
        mediaInfo.path = file.getAbsolutePath();
        media.add(mediaInfo);
        panelMode = 0;
        SendMessagesHelper.prepareSendingMedia(getAccountInstance(), media, dialogId, null, null, null, null, false, false, null, true, 0, 0, 0, false, null, null, 0, 0L, false, 0L, 0L, null);
        chatHistoryLoaded = false;
        scheduleChatHistoryRefresh(900);
        scheduleChatHistoryRefresh(2500);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        rebuild(context);
    }

    private void sendPanelCardMessage(Context context, String text, String sentLabel, String failLabel) {
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, failLabel + StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (chatSendSubmitting) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            Toast.makeText(context, failLabel + StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        chatSendSubmitting = true;
        final TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = text;
        request.no_webpage = true;
        request.random_id = nextRandomId();
        final long sentRandomId = request.random_id;
        logSendMessageRequest(StringDecoder._se_v1("").intern(), peer, request.message, sentRandomId, 0);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (TLObject response, TLRPC.TL_error error) -> AndroidUtilities.runOnUIThread(() -> {
            chatSendSubmitting = false;
            logSendMessageResult(StringDecoder._se_v1("").intern(), response, error, sentRandomId);
            if (error != null) {
                Toast.makeText(context, failLabel + StringDecoder._se_v1("").intern() + userFacingPrivateChatError(error.text), Toast.LENGTH_SHORT).show();
                return;
            }
            boolean confirmed = applySuccessfulTextSend(context, text, sentRandomId, response, 0, "", "");
            Toast.makeText(context, confirmed ? sentLabel : failLabel + StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            if (confirmed) {
                chatHistoryLoaded = false;
                scheduleChatHistoryRefresh(900);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendPickedFile(Uri uri) {
        Context context = root == null ? null : root.getContext();
        if (uri == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String restriction = privateChatSendRestrictionText();
        if (!TextUtils.isEmpty(restriction)) {
            if (context != null) {
                Toast.makeText(context, restriction, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        TLRPC.InputPeer peerInput = inputPeerForCurrentChat();
        String failText = StringDecoder._se_v1("").intern();
        if (peerInput == null) {
            if (context != null) {
                Toast.makeText(context, failText, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        long dialogId = DialogObject.getPeerDialogId(peerInput);
        if (dialogId == 0L) {
            if (context != null) {
                Toast.makeText(context, failText, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        panelMode = 0;
        SendMessagesHelper.prepareSendingDocument(getAccountInstance(), null, null, uri, null, null, dialogId, null, null, null, null, null, true, 0, null, null, 0, false);
        chatHistoryLoaded = false;
        scheduleChatHistoryRefresh(900);
        scheduleChatHistoryRefresh(2500);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        if (context != null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(context);
        }
    }

    private void sendPickedPhoto(String message, Uri uri) {
        sendPickedPhoto(message, uri, false);
    }

    private void sendPickedPhoto(String message, Uri uri, boolean asFile) {
        Context context = root == null ? null : root.getContext();
        if (TextUtils.isEmpty(message) && uri == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String restriction = privateChatSendRestrictionText();
        if (!TextUtils.isEmpty(restriction)) {
            if (context != null) {
                Toast.makeText(context, restriction, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        TLRPC.InputPeer peerInput = inputPeerForCurrentChat();
        String failText = StringDecoder._se_v1("").intern();
        if (peerInput == null) {
            if (context != null) {
                Toast.makeText(context, failText, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        long dialogId = DialogObject.getPeerDialogId(peerInput);
        if (dialogId == 0L) {
            if (context != null) {
                Toast.makeText(context, failText, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        panelMode = 0;
        if (asFile) {
            SendMessagesHelper.prepareSendingPhoto(getAccountInstance(), message, null, uri, dialogId, null, null, null, null, null, null, null, 0, null, null, true, 0, 0, 0, true, null, null, 0, 0L, 0L, 0L, null);
        } else {
            SendMessagesHelper.prepareSendingPhoto(getAccountInstance(), message, uri, dialogId, null, null, null, null, null, null, null, 0, null, true, 0, 0, null, 0);
        }
        chatHistoryLoaded = false;
        scheduleChatHistoryRefresh(900);
        scheduleChatHistoryRefresh(2500);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        if (context != null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(context);
        }
    }

    private void sendRecallNotice() {
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            return;
        }
        final TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = StringDecoder._se_v1("").intern();
        request.no_webpage = true;
        request.random_id = nextRandomId();
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (TLObject response, TLRPC.TL_error error) -> {
            if (error == null && response instanceof TLRPC.Updates) {
                MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false);
            }
            AndroidUtilities.runOnUIThread(() -> scheduleChatHistoryRefresh(300));
        }, ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private String sendResponseSummary(TLObject response, long sentRandomId) {
        if (response == null) {
            return "";
        }
        StringBuilder summary = new StringBuilder(response.getClass().getSimpleName());
        int messageId = messageIdFromUpdates(response, sentRandomId);
        if (messageId > 0) {
            summary.append(StringDecoder._se_v1("").intern()).append(messageId).append('}');
        }
        String sharedPart = StringDecoder._se_v1("").intern();
        if (response instanceof TLRPC.TL_updateShortSentMessage) {
            TLRPC.TL_updateShortSentMessage updateShort = (TLRPC.TL_updateShortSentMessage) response;
            summary.append(StringDecoder._se_v1("").intern()).append(updateShort.id).append(StringDecoder._se_v1("").intern()).append(updateShort.pts).append(StringDecoder._se_v1("").intern()).append(updateShort.pts_count).append(sharedPart).append(updateShort.date).append('}');
        } else if (response instanceof TLRPC.Updates) {
            TLRPC.Updates updates = (TLRPC.Updates) response;
            summary.append(StringDecoder._se_v1("").intern()).append(updates.updates == null ? 0 : updates.updates.size()).append(StringDecoder._se_v1("").intern()).append(updates.users == null ? 0 : updates.users.size()).append(StringDecoder._se_v1("").intern()).append(updates.chats == null ? 0 : updates.chats.size()).append(sharedPart).append(updates.date).append('}');
            TLRPC.Message message = messageFromUpdates(response, sentRandomId);
            if (message != null) {
                summary.append(StringDecoder._se_v1("").intern()).append(messageSummary(message)).append('}');
            }
        }
        return summary.toString();
    }

    private void sendShakeMessage(Context context) {
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        dismissMorePanel(context);
        String sentLabel = StringDecoder._se_v1("").intern();
        String failLabel = StringDecoder._se_v1("").intern();
        sendPanelCardMessage(context, StringDecoder._se_v1("").intern(), sentLabel, failLabel);
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    private int sharedClearedHistoryDate() {
        synchronized (sharedClearedHistoryDates) {
            Integer date = sharedClearedHistoryDates.get(sharedConfirmedCacheKey());
            return date == null ? 0 : date;
        }
    }

    private String sharedConfirmedCacheKey() {
        return sharedPrivateChatCacheKey(UserConfig.selectedAccount, peerUserId, peerDisplayUid);
    }

    private static String sharedPrivateChatCacheKey(int currentAccount, long peerUserId, String peerDisplayUid) {
        if (peerUserId > 0L) {
            return currentAccount + StringDecoder._se_v1("").intern() + peerUserId;
        }
        if (!TextUtils.isEmpty(peerDisplayUid)) {
            return currentAccount + StringDecoder._se_v1("").intern() + peerDisplayUid;
        }
        return currentAccount + StringDecoder._se_v1("").intern();
    }

    private boolean shouldDimLongPress() {
        return longPressMode == 1
                || longPressMode == 2
                || longPressMode == 5
                || longPressMode == 6
                || longPressMode == 7
                || longPressMode == 8;
    }

    private boolean shouldHideCallCardForQa() {
        return qaMatchPsdMessages
                && (isMemberLongPressMode()
                || panelMode == 3
                || isFavoritePanel()
                || panelMode == 2
                || panelMode == 6
                || qaChatState == 1
                || qaChatState == 2
                || qaChatState == 3);
    }

    private boolean shouldHideChatMessage(ChatMessageItem item) {
        if (item == null) {
            return true;
        }
        if (isLocallyRemovedMessage(item.messageId)) {
            return true;
        }
        int sharedClearedDate = sharedClearedHistoryDate();
        return sharedClearedDate > 0 && item.date > 0 && item.date <= sharedClearedDate;
    }

    private boolean shouldRestoreMessageInputFocusAfterRebuild() {
        return messageInput != null
                && messageInput.hasFocus()
                && panelMode == 0
                && longPressMode == 0
                && !voiceInputMode
                && !multiSelectMode;
    }

    private boolean shouldShowRecallStatusSubMenu() {
        return longPressRecallSubMenuVisible && canShowRecallStatusSubMenu();
    }

    private boolean shouldUseNativeMessageCell(ChatMessageItem item, MessageObject messageObject) {
        if (item == null || messageObject == null) {
            return false;
        }
        if (item.isRecallNotice()
                || item.isPhoneCall()
                || item.isRedPacket()
                || item.isTransfer()
                || item.isFinanceOrder()
                || item.isContactCard()
                || item.isGroupCard()
                || item.isBurnAfterReading()
                || item.isShakeMessage()
                || item.isVoiceMessage()) {
            return false;
        }
        return item.isImage()
                || messageObject.type == 0
                || messageObject.type == 1
                || messageObject.type == 8
                || messageObject.type == 13
                || messageObject.type == 15
                || messageObject.type == 19;
    }

    private boolean shouldUseRealChatData() {
        return peerUserId > 0L && !qaMatchPsdMessages && qaChatState == 0;
    }

    private void showContactCardPicker(Context context, ArrayList<ContactCardPayload> contacts) {
        if (root == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showShareCardPicker(context, true, contacts, null);
    }

    private void showGroupCardPicker(Context context, ArrayList<GroupCardPayload> groups) {
        if (root == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showShareCardPicker(context, false, null, groups);
    }

    private void showImagePreview(Context context, TLRPC.Message message) {
        if (root == null || !hasImageMedia(message)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        hideImagePreview();
        stopChatAutoRefresh();
        FrameLayout overlay = new FrameLayout(context);
        imagePreviewOverlay = overlay;
        overlay.setBackgroundColor(0xEE000000);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> hideImagePreview());

        BackupImageView imageView = new BackupImageView(context);
        imageView.setAspectFit(true);
        imageView.setBackgroundColor(0xFF111111);
        // swallow taps so they do not reach the overlay and close the preview
        imageView.setOnClickListener(v -> {
        });
        int targetSize = Math.max(root.getWidth(), root.getHeight());
        bindTelegramImage(imageView, message, Math.max(1, targetSize), Math.max(1, targetSize), true);
        overlay.addView(imageView, LayoutHelper.createFrame(
                FrameLayout.LayoutParams.MATCH_PARENT,
                -1.0F,
                Gravity.CENTER,
                s(12),
                s(76),
                s(12),
                s(76)
        ));

        TextView close = text(context, StringDecoder._se_v1("").intern(), 34, 0xFFFFFFFF, false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> hideImagePreview());
        overlay.addView(close, LayoutHelper.createFrame(
                s(56),
                s(56),
                Gravity.TOP | Gravity.RIGHT,
                0,
                s(42),
                s(14),
                0
        ));

        TextView download = text(context, StringDecoder._se_v1("").intern(), 15, 0xFFFFFFFF, true);
        download.setGravity(Gravity.CENTER);
        download.setBackground(roundRect(0xDD168DFF, 18, 0xFFFFFFFF));
        download.setContentDescription(StringDecoder._se_v1("").intern());
        download.setOnClickListener(v -> {
            download.setEnabled(false);
            download.setText(localImageFile(message) != null ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            bindTelegramImage(imageView, message, Math.max(1, targetSize), Math.max(1, targetSize), true, true);
        });
        overlay.addView(download, LayoutHelper.createFrame(
                s(128),
                s(42),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                0,
                0,
                0,
                s(22)
        ));
        root.addView(overlay, LayoutHelper.createFrame(
                FrameLayout.LayoutParams.MATCH_PARENT,
                -1.0F
        ));
    }

    private void showLongPressMode(Context context, int mode) {
        boolean wasShowingPanel = panelMode != 0;
        panelMode = 0;
        longPressMode = mode;
        longPressRecallSubMenuVisible = false;
        if (root == null || wasShowingPanel) {
            rebuild(context);
            return;
        }
        removeLongPressOverlay();
        buildLongPressOverlay(context);
    }

    private void showLongPressMode(Context context, int mode, View anchor) {
        captureLongPressAnchor(anchor);
        showLongPressMode(context, mode);
    }

    private void showRecallStatusSubMenu(Context context) {
        if (!canShowRecallStatusSubMenu()) {
            return;
        }
        longPressRecallSubMenuVisible = true;
        if (root != null) {
            buildLongPressOverlay(context);
        }
    }
}
