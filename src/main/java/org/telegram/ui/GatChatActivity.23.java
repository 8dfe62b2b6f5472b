package org.telegram.ui;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.GatChatMessageScrollView;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private View activeBottomPanel;
    private FrameLayout activeLongPressOverlay;
    private boolean blockedByPeer;
    private FrameLayout burnAfterReadingOverlay;
    private ChatMessageItem burnAfterReadingOverlayItem;
    private FrameLayout content;
    private ImageView gatLockButton;
    private FrameLayout imagePreviewOverlay;
    private View inlineSendButton;
    private View inputBarView;
    private int longPressMode;
    private EditText messageInput;
    private boolean mutedByPeer;
    private int panelMode;
    private View panelSeamCover;
    private boolean peerBlocked;
    private long peerUserId;
    private int realMessageBottomInsetPx;
    private LinearLayout realMessageContentView;
    private View realMessageLayerView;
    private int realMessageNextTopPx;
    private GatChatMessageScrollView realMessageScrollView;
    private FrameLayout realPanelLayer;
    private FrameLayout redPacketOverlay;
    private View replyPreviewView;
    private FrameLayout root;
    private FrameLayout shareCardPickerOverlay;
    private FrameLayout slicePanelLayer;
    private TextView topStatusTextView;
    private TextView topTitleTextView;
    private TextView voiceInputButton;
    private long appliedAppearanceRevision = -1L;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private float scaleFactor = 1.0F;
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private final ArrayList<ChatMessageItem> locallyConfirmedMessages = new ArrayList<>();
    private String chatHistorySignature = "";
    private final ArrayList<View> plusButtonSliceViews = new ArrayList<>();
    private final HashMap<Integer, VoicePlaybackBinding> voicePlaybackBindings = new HashMap<>();

    private void openTransferEntry(Context context) {
        GatRealNameGate.requireApproved(this, () -> openApprovedTransferEntry(context));
    }

    private void openTransferMessage(Context context, ChatMessageItem item) {
        TransferPayload payload = item == null ? null : item.transferPayload();
        if (payload == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String targetId = TextUtils.isEmpty(payload.targetUserId) ? currentPeerNumericIdForBusiness() : payload.targetUserId;
        presentFragment(new GatTransferActivity(3)
            .setTarget(targetId, payload.targetName)
            .setTransferSnapshot(payload.orderId, payload.amountDisplay, targetId, payload.targetName, item.timeText, StringDecoder._se_v1("").intern()));
    }

    private void openVoiceCallEntry(Context context) {
        openPrivateCallEntry(context, false);
    }

    private GradientDrawable ovalDrawable(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    private int panelHeightDp() {
        return panelHeightForMode(panelMode);
    }

    private int panelHeightForMode(int mode) {
        if (mode == 0) {
            return 0;
        }
        return 200;
    }

    private int panelStateForMode() {
        int panelMode = this.panelMode;
        if (panelMode == 3) {
            return 5;
        }
        if (panelMode == 4) {
            return 3;
        }
        if (panelMode == 1 || panelMode == 5) {
            return 4;
        }
        if (panelMode == 6) {
            return 9;
        }
        return panelMode == 2 ? 8 : 7;
    }

    private static long parseFlexibleLong(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        String out = value.trim();
        // Strip a known prefix before parsing the numeric part
        if (out.startsWith(StringDecoder._se_v1("").intern())) {
            out = out.substring(5);
        } else if (out.startsWith(StringDecoder._se_v1("").intern())) {
            out = out.substring(6);
        } else if (out.startsWith(StringDecoder._se_v1("").intern())) {
            out = out.substring(5);
        }
        try {
            return Long.parseLong(out);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private String peerSummary(TLRPC.Peer peer) {
        if (peer == null) {
            return "";
        }
        if (peer.user_id != 0) {
            return StringDecoder._se_v1("").intern() + peer.user_id;
        }
        if (peer.chat_id != 0) {
            return StringDecoder._se_v1("").intern() + peer.chat_id;
        }
        if (peer.channel_id != 0) {
            return StringDecoder._se_v1("").intern() + peer.channel_id;
        }
        return peer.getClass().getSimpleName();
    }

    private void performFinanceOrderAction(Context context, ChatMessageItem item, FinanceOrderPayload payload, String action) {
        FinanceOrderRuntimeState state = financeOrderRuntimeState(payload, true);
        if (state.loading || !state.allows(action)) {
            return;
        }
        state.loading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), payload.cardId);
            params.put(StringDecoder._se_v1("").intern(), payload.orderNo);
            params.put(StringDecoder._se_v1("").intern(), payload.kind);
        } catch (Exception ignored) {
        }
        String method;
        if (StringDecoder._se_v1("").intern().equals(action)) {
            method = StringDecoder._se_v1("").intern();
        } else if (StringDecoder._se_v1("").intern().equals(action)) {
            method = StringDecoder._se_v1("").intern();
        } else {
            method = StringDecoder._se_v1("").intern();
        }
        protocolRepository.invokeBizRaw(method, params, (ok, message, json) -> {
            FinanceOrderRuntimeState next = financeOrderRuntimeState(payload, true);
            next.loading = false;
            next.loaded = true;
            next.lastRequestMs = System.currentTimeMillis();
            if (ok && json != null) {
                next.apply(json.optJSONObject(StringDecoder._se_v1("").intern()));
            }
            String msg;
            if (ok) {
                msg = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message;
            } else {
                msg = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message;
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            if (root != null && !isImagePreviewVisible()) {
                refreshMessagesOrRebuild(root.getContext());
            }
        });
    }

    private void persistSelectedPhotoAccess(Intent data, ArrayList<Uri> uris) {
        if (data == null) {
            return;
        }
        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if ((takeFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            return;
        }
        for (Uri uri : uris) {
            try {
                ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }
    }

    private ChatMessageItem persistedConfirmedItem(JSONObject item) {
        if (item == null) {
            return null;
        }
        int id = item.optInt(StringDecoder._se_v1("").intern(), 0);
        String text = item.optString(StringDecoder._se_v1("").intern(), "");
        if (id <= 0 || TextUtils.isEmpty(text)) {
            return null;
        }
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.local_id = id;
        message.dialog_id = currentDialogId();
        if (message.dialog_id == 0L) {
            message.dialog_id = peerUserId;
        }
        message.out = item.optBoolean(StringDecoder._se_v1("").intern(), true);
        message.unread = item.optBoolean(StringDecoder._se_v1("").intern(), true);
        message.media_unread = false;
        message.message = text;
        int serverTime = currentServerTime(UserConfig.selectedAccount);
        message.date = item.optInt(StringDecoder._se_v1("").intern(), serverTime);
        message.random_id = item.optLong(StringDecoder._se_v1("").intern(), 0L);
        message.flags |= 0x100;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = peerUserId;
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;
        attachLocalReplyHeader(message,
            item.optInt(StringDecoder._se_v1("").intern(), 0),
            item.optString(StringDecoder._se_v1("").intern(), ""));
        return ChatMessageItem.from(message);
    }

    private ChatMessageItem phoneCallItemForQa(int id, int date, boolean out, TLRPC.PhoneCallDiscardReason reason, Integer durationSec, boolean video) {
        TLRPC.TL_messageService message = new TLRPC.TL_messageService();
        message.id = id;
        message.date = date;
        message.out = out;
        TLRPC.TL_messageActionPhoneCall action = new TLRPC.TL_messageActionPhoneCall();
        action.call_id = 100L + id;
        action.reason = reason;
        action.video = video;
        // 1 = has reason, 2 = has duration, 4 = video call
        action.flags = (reason != null ? 1 : 0)
            | (durationSec != null ? 2 : 0)
            | (video ? 4 : 0);
        if (durationSec != null) {
            action.duration = durationSec;
        }
        message.action = action;
        return ChatMessageItem.from(message);
    }

    private void playVoiceMessageWithRoute(Context context, ChatMessageItem item, boolean useEarpiece) {
        if (item == null || item.playbackMessage == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        MediaController controller = MediaController.getInstance();
        boolean alreadyPlaying = controller.isPlayingMessage(item.playbackMessage) && !controller.isMessagePaused();
        controller.setVoicePlaybackUseEarpiece(useEarpiece);
        if (!alreadyPlaying && !controller.playMessage(item.playbackMessage)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private String privateChatSendRestrictionText() {
        if (blockedByPeer) {
            return StringDecoder._se_v1("").intern();
        }
        if (mutedByPeer) {
            return StringDecoder._se_v1("").intern();
        }
        if (peerBlocked) {
            return StringDecoder._se_v1("").intern();
        }
        return "";
    }

    private void processSuccessfulSendUpdates(TLObject response) {
        if (response instanceof TLRPC.TL_updateShortSentMessage) {
            TLRPC.TL_updateShortSentMessage shortMessage = (TLRPC.TL_updateShortSentMessage) response;
            MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(-1, shortMessage.pts, shortMessage.date, shortMessage.pts_count);
        } else if (response instanceof TLRPC.Updates) {
            MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false);
        }
    }

    private void pruneHiddenMessagesAndRefresh() {
        if (!shouldUseRealChatData()) {
            return;
        }
        boolean changed = false;
        changed |= removeHiddenMessages(chatMessages);
        changed |= removeHiddenMessages(locallyConfirmedMessages);
        if (!changed) {
            return;
        }
        chatHistorySignature = chatHistorySignature(chatMessages);
        syncDialogPreviewFromVisibleMessages();
        if (root != null && !isImagePreviewVisible()) {
            refreshMessagesOrRebuild(root.getContext());
        }
    }

    private int px(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    private JSONArray readPersistedConfirmedArray(String key) {
        String raw = confirmedMessagePrefs().getString(key, "");
        if (TextUtils.isEmpty(raw)) {
            return new JSONArray();
        }
        try {
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private ArrayList<ChatMessageItem> readPersistedConfirmedMessages(String key) {
        ArrayList<ChatMessageItem> out = new ArrayList<>();
        JSONArray history = readPersistedConfirmedArray(key);
        for (int i = 0; i < history.length(); i++) {
            ChatMessageItem item = persistedConfirmedItem(history.optJSONObject(i));
            if (item != null && !shouldHideChatMessage(item)) {
                out.add(item);
            }
        }
        return out;
    }

    private View realChatUserAvatar(Context context, boolean self, float sizeDp) {
        long userId = self ? UserConfig.getInstance(currentAccount).getClientUserId() : peerUserId;
        if (userId <= 0) {
            return null;
        }
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(userId);
        if (user == null && self) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user != null) {
                MessagesController.getInstance(currentAccount).putUser(user, false);
            }
        }
        if (!self && (user == null || isEmptyUserProfilePhoto(user))) {
            View groupAvatar = localPeerAvatarForKey(context);
            if (groupAvatar != null) {
                return groupAvatar;
            }
        }
        if (user == null) {
            user = new TLRPC.TL_user();
            user.id = userId;
            user.first_name = firstNonEmpty(self ? StringDecoder._se_v1("").intern() : chatTitle(), String.valueOf(userId));
            user.last_name = "";
        }
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(px(24));
        avatarDrawable.setInfo(currentAccount, user);
        BackupImageView avatar = new BackupImageView(context);
        avatar.getImageReceiver().setCurrentAccount(currentAccount);
        avatar.setRoundRadius(px(sizeDp));
        avatar.setForUserOrChat(user, avatarDrawable);
        return avatar;
    }

    private void rebuild(Context context) {
        boolean hadFocus = shouldRestoreMessageInputFocusAfterRebuild();
        boolean hadIme = hadFocus && isMessageImeVisible();
        boolean restoreFocus = hadFocus && (hadIme || AndroidUtilities.usingHardwareInput);
        root.removeAllViews();
        appliedAppearanceRevision = GatChatAppearanceSettings.getRevision(currentAccount);
        gatLockButton = null;
        plusButtonSliceViews.clear();
        inlineSendButton = null;
        voiceInputButton = null;
        realPanelLayer = null;
        slicePanelLayer = null;
        activeBottomPanel = null;
        inputBarView = null;
        panelSeamCover = null;
        replyPreviewView = null;
        content = null;
        realMessageLayerView = null;
        realMessageScrollView = null;
        realMessageContentView = null;
        realMessageNextTopPx = 0;
        realMessageBottomInsetPx = 0;
        voicePlaybackBindings.clear();
        messageInput = null;
        topTitleTextView = null;
        topStatusTextView = null;
        activeLongPressOverlay = null;
        imagePreviewOverlay = null;
        redPacketOverlay = null;
        shareCardPickerOverlay = null;
        burnAfterReadingOverlay = null;
        burnAfterReadingOverlayItem = null;
        if (buildSlicePage(context)) {
            attachGatLockButton();
            restoreMessageInputFocusAfterRebuild(restoreFocus, hadIme);
            return;
        }
        buildTopBar(context);
        buildMessageArea(context);
        buildInputBar(context);
        if (longPressMode == 0 && isFavoritePanel()) {
            buildFavoritePanel(context);
        } else if (longPressMode == 0 && panelMode == 3) {
            buildEmojiGridPanel(context);
        } else if (longPressMode == 0 && (panelMode == 2 || panelMode == 6)) {
            buildMorePanel(context);
        }
        if (longPressMode != 0) {
            buildLongPressOverlay(context);
        }
        attachGatLockButton();
        restoreMessageInputFocusAfterRebuild(restoreFocus, hadIme);
    }

    private void reconcileOutgoingReadState(List<ChatMessageItem> items) {
        long dialogId = currentDialogId();
        if (items == null || items.isEmpty() || dialogId == 0) {
            return;
        }
        Integer readOutbox = MessagesController.getInstance(UserConfig.selectedAccount).dialogs_read_outbox_max.get(dialogId);
        if (readOutbox != null) {
            markOutgoingMessagesRead(items, readOutbox, false);
        }
    }

    private String redPacketCardGreeting(String greeting) {
        String value = greeting == null ? "" : greeting.trim();
        if (value.length() > 9) {
            return value.substring(0, 9) + StringDecoder._se_v1("").intern();
        }
        return value;
    }
}
