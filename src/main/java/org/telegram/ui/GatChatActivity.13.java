package org.telegram.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.text.LineBreakConfig;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate,
        NotificationCenter.NotificationCenterDelegate {

    // Red packets currently being opened, shared across chat screens and keyed by red packet key.
    private static final HashMap<String, Boolean> sharedRedPacketOpeningStates =
            new HashMap<>();

    private boolean chatEmojiCatalogLoaded;

    private FrameLayout root;
    private FrameLayout content;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private String peerDisplayUid = "";
    private String peerName =
            "";
    private String peerRemark = "";

    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();

    private final ArrayList<ChatMessageItem> locallyConfirmedMessages = new ArrayList<>();

    private String chatHistorySignature = "";

    private int longPressMode;

    private int replyToMessageId;

    private String replyToSummary = "";

    private int longPressAnchorLeftPx = Integer.MIN_VALUE;

    private int longPressAnchorTopPx;

    private int longPressAnchorRightPx;

    private int longPressAnchorBottomPx;

    private int clampPx(int value, int min, int max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    private void clearLongPressAnchor() {
        longPressAnchorLeftPx = Integer.MIN_VALUE;
        longPressAnchorTopPx = 0;
        longPressAnchorRightPx = 0;
        longPressAnchorBottomPx = 0;
    }

    private static String chatEmojiExtension(String contentType) {
        if (StringDecoder._se_v1("").intern().equals(contentType)) {
            return StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(contentType)) {
            return StringDecoder._se_v1("").intern();
        }
        if (!StringDecoder._se_v1("").intern().equals(contentType)
                && !StringDecoder._se_v1("").intern().equals(contentType)) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    // Signature of the message list used to detect changes in the chat history.
    private String chatHistorySignature(List<ChatMessageItem> items) {
        StringBuilder out = new StringBuilder();
        for (ChatMessageItem item : items) {
            out.append(item.messageId).append('|')
                    .append(item.date).append('|')
                    .append(item.outgoing ? 1 : 0).append('|')
                    .append(item.content == null ? 0 : item.content.hashCode()).append('|')
                    .append(item.replySummary == null ? 0 : item.replySummary.hashCode()).append(';');
        }
        return out.toString();
    }

    private ArrayList<ChatMessageItem> chatItemsFromNativeObjects(ArrayList<MessageObject> source, String reason) {
        ArrayList<ChatMessageItem> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        long dialogId = currentDialogId();
        ArrayList<TLRPC.Message> rawMessages = new ArrayList<>();
        for (MessageObject object : source) {
            if (object == null || object.messageOwner == null) {
                continue;
            }
            TLRPC.Message owner = object.messageOwner;
            if (owner.dialog_id == 0) {
                owner.dialog_id = dialogId;
            }
            ChatMessageItem item = ChatMessageItem.from(owner);
            if (item == null) {
                continue;
            }
            if (shouldHideChatMessage(item)) {
                continue;
            }
            item.nativeMessageObject = object;
            result.add(item);
            rawMessages.add(owner);
        }
        logChannelDiagHistoryBackfill(reason, rawMessages, dialogId, false);
        return result;
    }

    private String chatTitle() {
        if (!TextUtils.isEmpty(peerRemark)) {
            return peerRemark;
        }
        if (!TextUtils.isEmpty(peerName)) {
            return peerName;
        }
        if (!TextUtils.isEmpty(peerDisplayUid)) {
            return peerDisplayUid;
        }
        return StringDecoder._se_v1("").intern();
    }

    // Signature of everything that affects how the messages are drawn.
    private String chatVisualSignature(List<ChatMessageItem> items) {
        StringBuilder out = new StringBuilder();
        for (ChatMessageItem item : items) {
            if (item == null) {
                continue;
            }
            out.append(item.outgoing ? 1 : 0).append('|')
                    .append(item.messageType == null ? 0 : item.messageType.hashCode()).append('|')
                    .append(item.content == null ? 0 : item.content.hashCode()).append('|')
                    .append(item.replySummary == null ? 0 : item.replySummary.hashCode()).append('|')
                    .append(item.sourceMessage != null && item.sourceMessage.unread ? 1 : 0).append('|')
                    .append(item.sourceMessage == null ? -1 : item.sourceMessage.send_state).append('|')
                    .append(messageBubbleHeightPx(item)).append(';');
        }
        return out.toString();
    }

    private void claimApprovedRedPacketFromOverlay(Context context, FrameLayout overlay,
                                                   ChatMessageItem item, RedPacketPayload payload,
                                                   TextView claimText, TextView hintText,
                                                   TextView statusText, TextView claimButton,
                                                   TextView closeButton) {
        String key = redPacketKey(item, payload);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(payload.redPacketId)) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, true);
        if (isOwnRedPacket(item, state)) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            renderRedPacketOverlayState(context, overlay, item, payload,
                    claimText, hintText, statusText, claimButton, closeButton);
            return;
        }
        if (state.opened) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            renderRedPacketOverlayState(context, overlay, item, payload,
                    claimText, hintText, statusText, claimButton, closeButton);
            return;
        }
        if (state.isExpired()) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            renderRedPacketOverlayState(context, overlay, item, payload,
                    claimText, hintText, statusText, claimButton, closeButton);
            return;
        }
        if (redPacketFullyClaimed(state)) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            renderRedPacketOverlayState(context, overlay, item, payload,
                    claimText, hintText, statusText, claimButton, closeButton);
            return;
        }

        if (Boolean.TRUE.equals(sharedRedPacketOpeningStates.get(key))) {
            return;
        }
        sharedRedPacketOpeningStates.put(key, true);
        state.loading = true;
        claimButton.setEnabled(false);
        claimButton.setAlpha(0.72f);
        statusText.setText(StringDecoder._se_v1("").intern());

        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
            body.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body, (ok, data, biz) -> {
            sharedRedPacketOpeningStates.remove(key);
            RedPacketRuntimeState nextState = redPacketRuntimeState(item, payload, true);
            nextState.loading = false;
            if (!ok) {
                String retryMessage = !TextUtils.isEmpty(data)
                        ? data : StringDecoder._se_v1("").intern();
                if (GatRealNameGate.showAuthenticationRequired(this, retryMessage)) {
                    renderRedPacketOverlayState(context, overlay, item, payload,
                            claimText, hintText, statusText, claimButton, closeButton);
                    return;
                }
                markRedPacketTerminalFailure(nextState, retryMessage);
                Toast.makeText(context, GatUserMessage.forDisplay(retryMessage,
                                StringDecoder._se_v1("").intern()),
                        Toast.LENGTH_SHORT).show();
                renderRedPacketOverlayState(context, overlay, item, payload,
                        claimText, hintText, statusText, claimButton, closeButton);
                return;
            }

            JSONObject result = biz == null ? null : biz.optJSONObject(StringDecoder._se_v1("").intern());
            nextState.apply(result);
            nextState.opened = true;
            nextState.detailLoaded = true;
            nextState.openedCount = Math.max(nextState.openedCount, 1);
            String successMessage = StringDecoder._se_v1("").intern();
            Toast.makeText(context,
                    TextUtils.isEmpty(data) ? successMessage
                            : GatUserMessage.forDisplay(data, successMessage),
                    Toast.LENGTH_SHORT).show();
            renderRedPacketOverlayState(context, overlay, item, payload,
                    claimText, hintText, statusText, claimButton, closeButton);
            if (root != null && !isImagePreviewVisible()) {
                refreshMessagesOrRebuild(root.getContext());
            }
        });
    }

    private void claimRedPacketFromOverlay(Context context, FrameLayout overlay,
                                           ChatMessageItem item, RedPacketPayload payload,
                                           TextView claimText, TextView hintText,
                                           TextView statusText, TextView claimButton,
                                           TextView closeButton) {
        GatRealNameGate.requireApproved(this,
                () -> claimApprovedRedPacketFromOverlay(context, overlay, item, payload,
                        claimText, hintText, statusText, claimButton, closeButton));
    }

    private static void clearPrivateDialogPreviewCache(int accountId, long dialogId) {
        if (dialogId <= 0) {
            return;
        }
        MessagesController controller = MessagesController.getInstance(accountId);
        ArrayList<MessageObject> dialogMessages = controller.dialogMessage.get(dialogId);
        controller.dialogMessage.remove(dialogId);
        if (dialogMessages != null) {
            for (MessageObject message : dialogMessages) {
                if (message == null || message.messageOwner == null) {
                    continue;
                }
                controller.dialogMessagesByIds.remove(message.getId());
                if (message.messageOwner.random_id != 0) {
                    controller.dialogMessagesByRandomIds.remove(message.messageOwner.random_id);
                }
            }
        }
        NotificationCenter.getInstance(accountId).postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private void clearReplyTarget() {
        replyToMessageId = 0;
        replyToSummary = "";
    }

    private void configureNativeMessageTextView(TextView view) {
        view.setIncludeFontPadding(true);
        view.setGravity(Gravity.TOP | Gravity.LEFT);
        view.setSingleLine(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setLineSpacing(0f, 1.0f);
        view.setPadding(0, 0, 0, px(4));
        view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            view.setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE);
        }
    }

    private void confirmDeleteCustomChatEmoji(Context context, ChatEmojiItem emoji) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(StringDecoder._se_v1("").intern())
                .setMessage(StringDecoder._se_v1("").intern())
                .setNegativeButton(StringDecoder._se_v1("").intern(), null);
        DialogInterface.OnClickListener listener = (dialog, which) -> protocolRepository.deleteCustomChatEmoji(emoji.id,
                (ok, message, response) -> {
                    Toast.makeText(context,
                            ok ? StringDecoder._se_v1("").intern()
                                    : TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern()
                                    : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()),
                            Toast.LENGTH_SHORT).show();
                    if (ok) {
                        chatEmojiCatalogLoaded = false;
                        loadChatEmojiCatalog(true);
                    }
                });
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), listener).show();
    }

    private static SharedPreferences confirmedMessagePrefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(
                StringDecoder._se_v1("").intern(),
                Context.MODE_PRIVATE);
    }

    private static void clearPersistedConfirmedMessages(String key) {
        confirmedMessagePrefs().edit().remove(key).apply();
    }

    // Removes a burn-after-reading message locally and deletes it on the server without revoking.
    private void consumeBurnAfterReadingMessage(ChatMessageItem item) {
        if (item == null || TextUtils.isEmpty(item.messageId)) {
            return;
        }
        int messageId;
        try {
            messageId = Integer.parseInt(item.messageId);
        } catch (Exception ignored) {
            return;
        }
        if (messageId <= 0) {
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(messageId);
        rememberRemovedMessageIds(ids);
        removeMessageId(chatMessages, item.messageId);
        removeMessageId(locallyConfirmedMessages, item.messageId);
        removeSharedConfirmedMessage(item.messageId);
        removeControllerConfirmedMessage(item.messageId);
        syncDialogPreviewFromVisibleMessages();
        if (root != null && !isImagePreviewVisible()) {
            rebuild(root.getContext());
        }

        TLRPC.TL_messages_deleteMessages request = new TLRPC.TL_messages_deleteMessages();
        request.revoke = false;
        request.id.add(messageId);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> {
            if (response instanceof TLRPC.TL_messages_affectedMessages) {
                TLRPC.TL_messages_affectedMessages affected = (TLRPC.TL_messages_affectedMessages) response;
                MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(
                        -1, affected.pts, -1, affected.pts_count);
            }
        }, ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private int contactCardAvatarRes(ContactCardPayload payload) {
        String avatarKey = payload == null || payload.avatarKey == null
                ? "" : payload.avatarKey.toLowerCase(Locale.US);
        if (avatarKey.contains(StringDecoder._se_v1("").intern())
                || avatarKey.contains(StringDecoder._se_v1("").intern())
                || avatarKey.contains(StringDecoder._se_v1("").intern())) {
            return R.drawable.im_friends_avatar_1;
        }
        if (avatarKey.contains(StringDecoder._se_v1("").intern())
                || avatarKey.contains(StringDecoder._se_v1("").intern())
                || avatarKey.contains(StringDecoder._se_v1("").intern())
                || avatarKey.contains(StringDecoder._se_v1("").intern())) {
            return R.drawable.im_friends_avatar_2;
        }
        return payload != null && payload.userId % 2 == 0
                ? R.drawable.im_friends_avatar_2 : R.drawable.im_friends_avatar_1;
    }

    private View contactPickerAvatar(Context context, ContactCardPayload payload) {
        if (payload != null) {
            View customAvatar = GatUserAvatarHelper.createUserAvatar(context, currentAccount, payload.userId, payload.displayName(),
                    px(26), px(16), true);
            if (customAvatar != null) {
                return customAvatar;
            }
        }
        return fallbackPickerAvatar(context, payload == null ? "" : payload.displayName(), 0xFF12BF83);
    }

    // A message counts as confirmed if the id, the random id, or the content near the same time matches.
    private boolean containsConfirmedMessage(List<ChatMessageItem> prefix, ChatMessageItem candidate) {
        if (candidate == null) {
            return false;
        }
        if (containsMessageId(prefix, candidate.messageId)) {
            return true;
        }
        for (ChatMessageItem item : prefix) {
            if (item == null) {
                continue;
            }
            if (hasSameRandomId(item, candidate)) {
                return true;
            }
            if (item.outgoing == candidate.outgoing
                    && TextUtils.equals(item.content, candidate.content)
                    && TextUtils.equals(item.replySummary, candidate.replySummary)
                    && Math.abs(item.date - candidate.date) <= 2) {
                return true;
            }
        }
        return false;
    }

    private boolean containsContactCard(ArrayList<ContactCardPayload> cards, long userId) {
        if (cards == null || userId <= 0) {
            return false;
        }
        for (ContactCardPayload card : cards) {
            if (card != null && card.userId == userId) {
                return true;
            }
        }
        return false;
    }

    private boolean containsGroupCard(ArrayList<GroupCardPayload> cards, long chatId) {
        if (cards == null || chatId <= 0) {
            return false;
        }
        for (GroupCardPayload card : cards) {
            if (card != null && card.chatId == chatId) {
                return true;
            }
        }
        return false;
    }

    private boolean containsMessageId(List<ChatMessageItem> source, String messageId) {
        if (TextUtils.isEmpty(messageId) || source == null) {
            return false;
        }
        for (ChatMessageItem item : source) {
            if (item != null && TextUtils.equals(item.messageId, messageId)) {
                return true;
            }
        }
        return false;
    }

    private void copySelectedMessage(Context context) {
        String copyText = currentLongPressMessageContent();
        if (TextUtils.isEmpty(copyText) || StringDecoder._se_v1("").intern().equals(copyText)) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
                StringDecoder._se_v1("").intern());
        if (clipboard == null) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
                StringDecoder._se_v1("").intern(),
                copyText));
        longPressMode = 0;
        hideRecallStatusSubMenu(context);
        rebuild(context);
        Toast.makeText(context,
                StringDecoder._se_v1("").intern(),
                Toast.LENGTH_SHORT).show();
    }
}
