package org.telegram.ui;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private final ArrayList<Integer> multiSelectedMessageIds = new ArrayList<>();
    private int longPressMode;
    private boolean qaMatchPsdMessages;
    private int panelMode;
    private FrameLayout root;
    private long peerUserId;
    private EditText messageInput;
    private boolean messageActionSubmitting;
    private boolean longPressRecallSubMenuVisible;
    private int qaChatState = 0;
    private String peerDisplayUid = "";
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private String draftText = "";
    private String selectedMessageId = "";
    private String selectedMessageType = StringDecoder.decode("").intern();
    private String selectedMessageContent = "";

    private FrameLayout createContactPickerRow(Context context, ContactCardPayload contact) {
        FrameLayout row = createShareCardPickerRow(context);
        row.addView(contactPickerAvatar(context, contact), LayoutHelper.createFrame(s(52), s(52), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(20), 0, 0, 0));
        TextView name = text(context, contact.displayName(), 16, 0xff000000, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(name, LayoutHelper.createFrame(s(208), s(44), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(88), 0, 0, 0));
        TextView add = text(context, StringDecoder.decode("").intern(), 13, 0xff168dff, true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(roundRect(0xffeaf4ff, 14, 0));
        row.addView(add, LayoutHelper.createFrame(s(58), s(30), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(20), 0));
        row.setOnClickListener(v -> {
            hideShareCardPicker();
            sendContactCardMessage(context, contact);
        });
        return row;
    }

    private FrameLayout createGroupPickerRow(Context context, GroupCardPayload group) {
        FrameLayout row = createShareCardPickerRow(context);
        row.addView(groupPickerAvatar(context, group), LayoutHelper.createFrame(s(52), s(52), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(20), 0, 0, 0));
        TextView title = text(context, group.displayTitle(), 16, 0xff000000, true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, LayoutHelper.createFrame(s(208), s(28), Gravity.TOP | Gravity.LEFT, s(88), s(14), 0, 0));
        TextView subtitle = text(context, groupPickerSubtitle(group), 12, 0xff687083, false);
        subtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(subtitle, LayoutHelper.createFrame(s(206), s(24), Gravity.TOP | Gravity.LEFT, s(88), s(42), 0, 0));
        TextView add = text(context, StringDecoder.decode("").intern(), 13, 0xff168dff, true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(roundRect(0xffeaf4ff, 14, 0));
        row.addView(add, LayoutHelper.createFrame(s(58), s(30), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(20), 0));
        row.setOnClickListener(v -> {
            hideShareCardPicker();
            sendGroupCardMessage(context, group);
        });
        return row;
    }

    private TLRPC.Message createLocalConfirmedTextMessage(String text, long randomId, TLObject response, int replyToId, String replyText) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = nextConfirmedMessageId(messageIdFromUpdates(response, randomId));
        message.local_id = message.id;
        message.dialog_id = peerUserId;
        message.out = true;
        message.unread = true;
        message.media_unread = false;
        message.message = text == null ? "" : text;
        message.date = dateFromUpdates(response);
        message.random_id = randomId;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = peerUserId;
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;
        attachLocalReplyHeader(message, replyToId, replyText);
        normalizeOutgoingMessageDateAfterClear(message);
        return message;
    }

    private ChatMessageItem createNativeMessageForQa(int id, boolean outgoing, boolean unread, String content, int date) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.local_id = id;
        message.dialog_id = peerUserId;
        message.out = outgoing;
        message.unread = unread;
        message.message = content;
        message.date = date;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = outgoing ? Math.max(1, UserConfig.getInstance(currentAccount).getClientUserId()) : peerUserId;
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = outgoing ? peerUserId : Math.max(1, UserConfig.getInstance(currentAccount).getClientUserId());
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;
        return ChatMessageItem.from(message);
    }

    private ChatMessageItem createNativePhotoMessageForQa(int id, boolean outgoing, boolean unread, int date) {
        ChatMessageItem item = createNativeMessageForQa(id, outgoing, unread, StringDecoder.decode("").intern(), date);
        TLRPC.Message message = item.sourceMessage;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_MEDIA;
        TLRPC.TL_messageMediaPhoto photoMedia = new TLRPC.TL_messageMediaPhoto();
        photoMedia.flags |= 1 | 2;
        TLRPC.TL_photo photo = new TLRPC.TL_photo();
        photo.id = id;
        photo.file_reference = new byte[0];
        photo.date = date;
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.type = StringDecoder.decode("").intern();
        size.w = 500;
        size.h = 302;
        size.location = new TLRPC.TL_fileLocationUnavailable();
        photo.sizes.add(size);
        photoMedia.photo = photo;
        message.media = photoMedia;
        item = ChatMessageItem.from(message);
        item.qaUseCustomPhoto = true;
        return item;
    }

    private ChatMessageItem createNativeStickerMessageForQa(int id, boolean outgoing, boolean unread, int date) {
        ChatMessageItem item = createNativeMessageForQa(id, outgoing, unread, StringDecoder.decode("").intern(), date);
        TLRPC.Message message = item.sourceMessage;
        message.message = "";
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_MEDIA;
        message.attachPath = materializeNativeStickerForQa();
        TLRPC.TL_messageMediaDocument documentMedia = new TLRPC.TL_messageMediaDocument();
        documentMedia.flags |= 1 | 2;
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = id;
        document.file_reference = new byte[0];
        document.date = date;
        document.mime_type = StringDecoder.decode("").intern();
        if (!TextUtils.isEmpty(message.attachPath)) {
            File stickerFile = new File(message.attachPath);
            document.size = stickerFile.length();
        }
        TLRPC.TL_documentAttributeSticker stickerAttribute = new TLRPC.TL_documentAttributeSticker();
        stickerAttribute.alt = StringDecoder.decode("").intern();
        stickerAttribute.stickerset = new TLRPC.TL_inputStickerSetEmpty();
        document.attributes.add(stickerAttribute);
        TLRPC.TL_documentAttributeImageSize imageSize = new TLRPC.TL_documentAttributeImageSize();
        imageSize.w = 512;
        imageSize.h = 512;
        document.attributes.add(imageSize);
        documentMedia.document = document;
        message.media = documentMedia;
        return ChatMessageItem.from(message);
    }

    private FrameLayout createShareCardPickerRow(Context context) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setBackgroundColor(0xffffffff);
        disableTapFeedback(row);
        View divider = new View(context);
        divider.setBackgroundColor(0xfff0f1f3);
        row.addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.BOTTOM | Gravity.LEFT, s(88), 0, s(18), 0));
        return row;
    }

    private String currentChatId() {
        return peerUserId > 0 ? String.valueOf(peerUserId) : (!TextUtils.isEmpty(peerDisplayUid) ? peerDisplayUid : StringDecoder.decode("").intern());
    }

    private long currentDialogId() {
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            return 0;
        }
        long dialogId = DialogObject.getPeerDialogId(peer);
        return dialogId == 0 && peer instanceof TLRPC.TL_inputPeerSelf ? peerUserId : dialogId;
    }

    private String currentDraftText() {
        if (messageInput != null) {
            draftText = messageInput.getText() == null ? "" : messageInput.getText().toString();
        }
        return draftText == null ? "" : draftText.trim();
    }

    private String currentLongPressMessageContent() {
        if (!TextUtils.isEmpty(selectedMessageContent)) {
            String preview = chatCardPreviewForContent(selectedMessageContent);
            return TextUtils.isEmpty(preview) ? selectedMessageContent : preview;
        }
        if (isImageLongPressMode()) {
            return StringDecoder.decode("").intern();
        }
        return qaMatchPsdMessages ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
    }

    private String currentLongPressMessageId() {
        if (!TextUtils.isEmpty(selectedMessageId)) {
            return selectedMessageId;
        }
        return isImageLongPressMode() ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
    }

    private int currentLongPressMessageIntId() {
        try {
            return Integer.parseInt(currentLongPressMessageId());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String currentLongPressMessageType() {
        if (!TextUtils.isEmpty(selectedMessageType)) {
            return selectedMessageType;
        }
        return isImageLongPressMode() ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
    }

    private String currentPeerIdForBusiness() {
        if (!TextUtils.isEmpty(peerDisplayUid)) {
            return peerDisplayUid;
        }
        return peerUserId > 0 ? String.valueOf(peerUserId) : currentChatId();
    }

    private String currentPeerNameForBusiness() {
        String title = chatTitle();
        if (TextUtils.isEmpty(title) || StringDecoder.decode("").intern().equals(title)) {
            return currentPeerIdForBusiness();
        }
        return title;
    }

    private String currentPeerNumericIdForBusiness() {
        return peerUserId > 0 ? String.valueOf(peerUserId) : currentPeerIdForBusiness();
    }

    private ChatMessageItem currentSelectedChatMessageItem() {
        String target = currentLongPressMessageId();
        if (TextUtils.isEmpty(target)) {
            return null;
        }
        for (ChatMessageItem item : chatMessages) {
            if (item != null && TextUtils.equals(item.messageId, target)) {
                return item;
            }
        }
        return null;
    }

    private MessageObject currentSelectedMessageObject() {
        String target = currentLongPressMessageId();
        for (ChatMessageItem item : chatMessages) {
            if (item != null && item.sourceMessage != null && TextUtils.equals(item.messageId, target)) {
                return new MessageObject(UserConfig.selectedAccount, item.sourceMessage, false, true);
            }
        }
        return null;
    }

    private int currentServerTime() {
        int time = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
        return time <= 0 ? (int) (System.currentTimeMillis() / 1000) : time;
    }

    private static int currentServerTime(int account) {
        int time = ConnectionsManager.getInstance(account).getCurrentTime();
        return time <= 0 ? (int) (System.currentTimeMillis() / 1000) : time;
    }

    // Maps the QA chat state onto the shown slice; otherwise falls back to the panel state.
    private int currentSliceState() {
        if (qaChatState == 2) {
            return 1;
        }
        if (qaChatState == 1) {
            return 2;
        }
        if (qaChatState == 3) {
            return 6;
        }
        if (shouldUseRealChatData()) {
            return 7;
        }
        int panelState = panelStateForMode();
        if (!shouldUseRealChatData() && (panelState == 8 || panelState == 9)) {
            return 8;
        }
        return panelState;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    private int dateFromUpdates(TLObject response) {
        if (response instanceof TLRPC.TL_updateShortSentMessage) {
            TLRPC.TL_updateShortSentMessage sent = (TLRPC.TL_updateShortSentMessage) response;
            if (sent.date > 0) {
                return sent.date;
            }
        }
        if (response instanceof TLRPC.Updates) {
            TLRPC.Updates updates = (TLRPC.Updates) response;
            if (updates.date > 0) {
                return updates.date;
            }
            for (TLRPC.Update update : updates.updates) {
                if (update instanceof TLRPC.TL_updateNewMessage) {
                    TLRPC.Message message = ((TLRPC.TL_updateNewMessage) update).message;
                    if (message != null && message.date > 0) {
                        return message.date;
                    }
                }
            }
        }
        int now = ConnectionsManager.getInstance(UserConfig.selectedAccount).getCurrentTime();
        return now <= 0 ? (int) (System.currentTimeMillis() / 1000) : now;
    }

    private void deleteMultiSelectedMessages(Context context) {
        if (messageActionSubmitting) {
            return;
        }
        if (multiSelectedMessageIds.isEmpty()) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>(multiSelectedMessageIds);
        messageActionSubmitting = true;
        TLRPC.TL_messages_deleteMessages req = new TLRPC.TL_messages_deleteMessages();
        req.revoke = false;
        req.id.addAll(ids);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            messageActionSubmitting = false;
            if (error != null) {
                Toast.makeText(context, error.text != null ? GatUserMessage.forDisplay(error.text, StringDecoder.decode("").intern()) : StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            exitMultiSelectMode();
            applyMessagesRemoval(ids, response);
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void deleteOrRevokeSelectedMessage(Context context, boolean revoke, String successMessage) {
        deleteOrRevokeSelectedMessage(context, revoke, successMessage, false);
    }

    private void deleteOrRevokeSelectedMessage(Context context, boolean revoke, String successMessage, boolean sendRecallNotice) {
        if (messageActionSubmitting) {
            return;
        }
        int messageId = currentLongPressMessageIntId();
        if (messageId <= 0) {
            Toast.makeText(context, revoke ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (revoke && !canRevokeSelectedMessage(context)) {
            return;
        }
        messageActionSubmitting = true;
        TLRPC.TL_messages_deleteMessages req = new TLRPC.TL_messages_deleteMessages();
        req.revoke = revoke;
        req.id.add(messageId);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            messageActionSubmitting = false;
            if (error != null) {
                Toast.makeText(context, error.text != null ? GatUserMessage.forDisplay(error.text, StringDecoder.decode("").intern()) : (revoke ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            applyMessageRemoval(messageId, response);
            dismissLongPressOverlay();
            if (revoke && sendRecallNotice) {
                sendRecallNotice();
            }
            Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void deleteSelectedMessage(Context context) {
        deleteOrRevokeSelectedMessage(context, false, StringDecoder.decode("").intern());
    }

    private void disableTapFeedback(View view) {
        if (view == null) {
            return;
        }
        view.setSoundEffectsEnabled(false);
        view.setHapticFeedbackEnabled(false);
        view.setFocusable(false);
        view.setPressed(false);
        view.setStateListAnimator(null);
        view.setForeground(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    private void dismissLongPressOverlay() {
        longPressMode = 0;
        longPressRecallSubMenuVisible = false;
        clearLongPressAnchor();
        removeLongPressOverlay();
    }

    private void dismissMorePanel(Context context) {
        panelMode = 0;
        longPressMode = 0;
        if (root != null && context != null && !isImagePreviewVisible()) {
            rebuild(context);
        }
    }
}
