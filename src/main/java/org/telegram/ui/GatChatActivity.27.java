package org.telegram.ui;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private boolean burnAfterReadingDraftMode;
    private boolean chatEmojiSubmitting;
    private boolean chatHistoryLoaded;
    private boolean chatHistoryLoading;
    private boolean chatSendSubmitting;
    private EditText messageInput;
    private int panelMode;
    private int replyToMessageId;
    private FrameLayout root;
    private int selectedMessageDate;
    private boolean selectedMessageOutgoing;
    private String qaTransferCardMemo = "";
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private final ArrayList<ChatEmojiItem> customChatEmojis = new ArrayList<>();
    private final ArrayList<ChatEmojiItem> numberChatEmojis = new ArrayList<>();
    private final ArrayList<ChatEmojiItem> zodiacChatEmojis = new ArrayList<>();
    private String chatHistorySignature = "";
    private String draftText = "";
    private String selectedMessageId = "";
    private String selectedMessageType = StringDecoder._se_v1("").intern();
    private String selectedMessageContent = "";
    private String replyToSummary = "";

    private void seedNativeMessageLayoutForQa() {
        chatMessages.clear();
        int now = (int) (System.currentTimeMillis() / 1000L);
        chatMessages.add(createNativeMessageForQa(920001, false, false, StringDecoder._se_v1("").intern(), now - 300));
        chatMessages.add(createNativeMessageForQa(920002, true, true, StringDecoder._se_v1("").intern(), now - 240));
        chatMessages.add(createNativeMessageForQa(920003, true, false, StringDecoder._se_v1("").intern(), now - 180));
        chatMessages.add(createNativeMessageForQa(920004, false, false, StringDecoder._se_v1("").intern(), now - 120));
        chatMessages.add(createNativePhotoMessageForQa(920005, true, true, now - 60));
        chatMessages.add(createNativeStickerMessageForQa(920006, false, false, now));
        chatHistoryLoading = false;
        chatHistoryLoaded = true;
        chatHistorySignature = chatHistorySignature(chatMessages);
    }

    private void seedPhoneCallHistoryForQa() {
        chatMessages.clear();
        int now = (int) (System.currentTimeMillis() / 1000L);
        ChatMessageItem missedCall = phoneCallItemForQa(
                1,
                now - 404,
                true,
                new TLRPC.TL_phoneCallDiscardReasonMissed(),
                null,
                false
        );
        ChatMessageItem completedCall = phoneCallItemForQa(
                2,
                now,
                true,
                new TLRPC.TL_phoneCallDiscardReasonHangup(),
                404,
                false
        );
        assertPhoneCallItemForQa(missedCall, StringDecoder._se_v1("").intern(), true);
        assertPhoneCallItemForQa(completedCall, StringDecoder._se_v1("").intern(), false);
        assertPhoneCallItemForQa(phoneCallItemForQa(3, now, true, new TLRPC.TL_phoneCallDiscardReasonHangup(), 0, false), StringDecoder._se_v1("").intern(), false);
        assertPhoneCallItemForQa(phoneCallItemForQa(4, now, false, new TLRPC.TL_phoneCallDiscardReasonMissed(), null, false), StringDecoder._se_v1("").intern(), false);
        assertPhoneCallItemForQa(phoneCallItemForQa(5, now, false, new TLRPC.TL_phoneCallDiscardReasonBusy(), null, false), StringDecoder._se_v1("").intern(), false);
        assertPhoneCallItemForQa(phoneCallItemForQa(6, now, true, new TLRPC.TL_phoneCallDiscardReasonMissed(), null, true), StringDecoder._se_v1("").intern(), false);
        chatMessages.add(missedCall);
        chatMessages.add(completedCall);
        chatHistoryLoading = false;
        chatHistoryLoaded = true;
    }

    private void seedTransferCardForQa() {
        StringBuilder transferCard = new StringBuilder(StringDecoder._se_v1("").intern());
        if (!TextUtils.isEmpty(qaTransferCardMemo)) {
            transferCard.append(StringDecoder._se_v1("").intern())
                    .append(qaTransferCardMemo);
        }
        transferCard.append(StringDecoder._se_v1("").intern());
        chatMessages.clear();
        chatMessages.add(new ChatMessageItem(
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                transferCard.toString(),
                "",
                StringDecoder._se_v1("").intern(),
                "",
                true,
                (int) (System.currentTimeMillis() / 1000L),
                1,
                null,
                null
        ));
        chatHistoryLoading = false;
        chatHistoryLoaded = true;
    }

    private void selectLongPressMessage(ChatMessageItem item) {
        if (item == null) {
            selectedMessageId = "";
            selectedMessageType = StringDecoder._se_v1("").intern();
            selectedMessageContent = "";
            selectedMessageOutgoing = false;
            selectedMessageDate = 0;
            return;
        }
        selectedMessageId = item.messageId;
        selectedMessageType = item.messageType;
        selectedMessageContent = item.content;
        selectedMessageOutgoing = item.outgoing;
        selectedMessageDate = item.date;
    }

    private int selectedFavoriteTab() {
        if (panelMode == 4) {
            return 2;
        }
        if (panelMode == 5) {
            return 3;
        }
        return panelMode == 1
                ? 1
                : 0;
    }

    private ArrayList<ChatEmojiItem> selectedChatEmojiItems() {
        if (panelMode == 4) {
            return numberChatEmojis;
        }
        if (panelMode == 5) {
            return zodiacChatEmojis;
        }
        return customChatEmojis;
    }

    private ArrayList<Uri> selectedPhotoUris(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount() && uris.size() < 9; i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        Uri fallback = data.getData();
        if (fallback != null && !uris.contains(fallback) && uris.size() < 9) {
            uris.add(fallback);
        }
        return uris;
    }

    private void sendBusinessResultMessage(Context context, String text, String okMessage) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            if (context != null) {
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = text;
        request.no_webpage = true;
        request.random_id = nextRandomId();
        long requestRandomId = request.random_id;
        logSendMessageRequest(StringDecoder._se_v1("").intern(), peer, text, requestRandomId, 0);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            logSendMessageResult(StringDecoder._se_v1("").intern(), response, error, requestRandomId);
            if (error != null) {
                if (context != null) {
                    Toast.makeText(context, StringDecoder._se_v1("").intern() + userFacingPrivateChatError(error.text), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            boolean synced = applySuccessfulTextSend(context, text, requestRandomId, response, 0, "", "");
            if (context != null) {
                Toast.makeText(context, synced ? okMessage : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            if (synced) {
                chatHistoryLoaded = false;
                scheduleChatHistoryRefresh(900L);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendGroupCardMessage(Context context, GroupCardPayload payload) {
        if (payload == null || payload.chatId <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        sendPanelCardMessage(context, payload.toMessageContent(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void sendContactCardMessage(Context context, ContactCardPayload payload) {
        if (payload == null || payload.userId <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        sendPanelCardMessage(context, payload.toMessageContent(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void sendChatEmoji(Context context, ChatEmojiItem item) {
        if (item == null || chatEmojiSubmitting) {
            return;
        }
        chatEmojiSubmitting = true;
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        Utilities.globalQueue.postRunnable(() -> {
            File file = materializeChatEmoji(item);
            boolean gif = StringDecoder._se_v1("").intern().equals(item.mimeType);
            File stickerFile = gif ? null : materializeNativeChatSticker(file);
            AndroidUtilities.runOnUIThread(() -> {
                Context sendContext = context;
                chatEmojiSubmitting = false;
                if (root != null) {
                    sendContext = root.getContext();
                }
                if (file == null || !file.exists() || file.length() <= 0) {
                    Toast.makeText(sendContext, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (gif) {
                    sendChatEmojiDocument(sendContext, file, item.mimeType);
                } else if (stickerFile != null) {
                    sendNativeChatSticker(sendContext, stickerFile);
                } else {
                    Toast.makeText(sendContext, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void sendChatEmojiDocument(Context context, File file, String mime) {
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        long dialogId = peer == null ? 0 : DialogObject.getPeerDialogId(peer);
        if (dialogId == 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        panelMode = 0;
        SendMessagesHelper.prepareSendingDocument(
                getAccountInstance(),
                file.getAbsolutePath(),
                file.getAbsolutePath(),
                null,
                null,
                mime,
                dialogId,
                null,
                null,
                null,
                null,
                null,
                true,
                0,
                null,
                null,
                0,
                false
        );
        chatHistoryLoaded = false;
        scheduleChatHistoryRefresh(900L);
        scheduleChatHistoryRefresh(2500L);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        rebuild(context);
    }

    private void sendCurrentDraft(Context context) {
        if (chatSendSubmitting) {
            return;
        }
        String text = currentDraftText();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String restriction = privateChatSendRestrictionText();
        if (!TextUtils.isEmpty(restriction)) {
            Toast.makeText(context, restriction, Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean burnAfterReading = burnAfterReadingDraftMode;
        String outgoingText = text;
        if (burnAfterReading) {
            outgoingText = StringDecoder._se_v1("").intern() + text;
        }
        chatSendSubmitting = true;
        if (messageInput != null) {
            messageInput.setEnabled(false);
        }
        updateInlineSendButtonVisibility();
        TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = outgoingText;
        request.no_webpage = true;
        request.clear_draft = true;
        request.random_id = nextRandomId();
        long requestRandomId = request.random_id;
        int outgoingReplyId = replyToMessageId;
        String outgoingReplyContent = replyToSummary;
        if (outgoingReplyId > 0) {
            request.reply_to = SendMessagesHelper.getInstance(UserConfig.selectedAccount).createReplyInput(outgoingReplyId);
            if (!TextUtils.isEmpty(outgoingReplyContent) && request.reply_to instanceof TLRPC.TL_inputReplyToMessage) {
                ((TLRPC.TL_inputReplyToMessage) request.reply_to).quote_text = outgoingReplyContent;
                request.reply_to.flags |= 4;
                ((TLRPC.TL_inputReplyToMessage) request.reply_to).quote_offset = 0;
                request.reply_to.flags |= 16;
            }
            request.flags |= 1;
        }
        TLRPC.Message localMessage = createLocalConfirmedTextMessage(outgoingText, requestRandomId, null, outgoingReplyId, outgoingReplyContent);
        logSendMessageRequest(StringDecoder._se_v1("").intern(), peer, outgoingText, requestRandomId, outgoingReplyId);
        draftText = "";
        burnAfterReadingDraftMode = false;
        clearReplyTarget();
        if (messageInput != null) {
            messageInput.setText("");
        }
        String optimisticKey = rememberOptimisticTextSend(context, localMessage);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            chatSendSubmitting = false;
            if (messageInput != null) {
                messageInput.setEnabled(true);
                AndroidUtilities.runOnUIThread(() -> messageInput.requestFocus(), 40);
            }
            logSendMessageResult(StringDecoder._se_v1("").intern(), response, error, requestRandomId);
            if (error != null) {
                removeOptimisticTextSend(optimisticKey, requestRandomId);
                draftText = text;
                burnAfterReadingDraftMode = burnAfterReading;
                replyToMessageId = outgoingReplyId;
                replyToSummary = outgoingReplyContent;
                if (messageInput != null && TextUtils.isEmpty(messageInput.getText())) {
                    messageInput.setText(text);
                    messageInput.setSelection(messageInput.getText().length());
                }
                updateInlineSendButtonVisibility();
                Toast.makeText(context, StringDecoder._se_v1("").intern() + userFacingPrivateChatError(error.text), Toast.LENGTH_SHORT).show();
                return;
            }
            boolean synced = applySuccessfulTextSend(context, text, requestRandomId, response, outgoingReplyId, outgoingReplyContent, optimisticKey);
            updateInlineSendButtonVisibility();
            Toast.makeText(context, synced ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            if (synced) {
                chatHistoryLoaded = false;
                scheduleChatHistoryRefresh(900L);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

}
