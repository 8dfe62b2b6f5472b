package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private FrameLayout root;
    private FrameLayout imagePreviewOverlay;
    private FrameLayout redPacketOverlay;
    private FrameLayout shareCardPickerOverlay;
    private FrameLayout activeLongPressOverlay;
    private FrameLayout burnAfterReadingOverlay;
    private ChatMessageItem burnAfterReadingOverlayItem;
    private EditText messageInput;
    private TextView voiceRecordHint;
    private boolean voiceRecording;
    private boolean voiceCancelRequested;
    private boolean multiSelectMode;
    private boolean forwardSubmitting;
    private float voiceTouchDownY;
    private int panelMode;
    private long peerUserId;
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private String draftText = "";
    private int longPressAnchorLeftPx = Integer.MIN_VALUE;
    private boolean longPressRecallSubMenuVisible;
    private final ArrayList<View> plusButtonSliceViews = new ArrayList<>();

    private boolean isEmojiPanelHeaderForegroundSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null
                && slice.widthPx < 320
                && slice.heightPx < 150
                && slice.topPx >= 1780
                && slice.topPx < 1930;
    }

    private boolean isEmojiFavoriteContentSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null
                && slice.widthPx <= 460
                && slice.heightPx <= 170
                && slice.topPx >= 1930
                && slice.topPx <= 2165;
    }

    private boolean isEmojiPanelHeaderBackgroundSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null
                && slice.leftPx == 0
                && slice.topPx >= 1780
                && slice.topPx <= 1786
                && slice.widthPx >= 1000
                && slice.heightPx >= 120
                && slice.heightPx <= 160;
    }

    private boolean isEmojiPanelMode(int mode) {
        return mode == 3 || mode == 1 || mode == 4 || mode == 5;
    }

    private boolean isFavoritePanel() {
        return panelMode == 1 || panelMode == 4 || panelMode == 5;
    }

    private boolean isEmptyUserProfilePhoto(TLRPC.User user) {
        return user == null || user.photo == null || user.photo instanceof TLRPC.TL_userProfilePhotoEmpty;
    }

    private boolean hasUsableChatDetailSlices(List<GatSliceStateRenderer.RenderedSlice> rendered) {
        return rendered != null && rendered.size() >= 8;
    }

    private void hideDefaultChatSlices(List<GatSliceStateRenderer.RenderedSlice> hidden) {
        hideRenderedSlice(hidden, 41, 389, 206, 215);
        hideRenderedSlice(hidden, 284, 378, 349, 230);
        hideRenderedSlice(hidden, 501, 699, 349, 230);
        hideRenderedSlice(hidden, 892, 704, 212, 212);
        hideRenderedSlice(hidden, 873, 982, 248, 248);
        hideRenderedSlice(hidden, 957, 1017, 80, 82);
        hideRenderedSlice(hidden, 921, 1135, 155, 46);
        hideRenderedSlice(hidden, 512, 210, 94, 45);
        hideRenderedSlice(hidden, 527, 271, 71, 35);
        hideInputChromeSlices(hidden, 2200);
    }

    private void hideInputChromeSlices(List<GatSliceStateRenderer.RenderedSlice> hidden, int startY) {
        if (hidden == null) {
            return;
        }
        // Slices whose top lies in [startY, endY) belong to the input chrome band
        int endY = startY + 260;
        if (startY == 1546) {
            endY = 1783;
        }
        for (int i = hidden.size() - 1; i >= 0; i--) {
            GatSliceStateRenderer.RenderedSlice r = hidden.get(i);
            if (r.topPx >= startY && r.topPx < endY) {
                plusButtonSliceViews.remove(r.view);
                r.view.setVisibility(View.GONE);
                hidden.remove(i);
            }
        }
    }

    private void hideRealPanelInputChrome(List<GatSliceStateRenderer.RenderedSlice> hidden) {
        hideInputChromeSlices(hidden, 1546);
    }

    private void hideRenderedSlice(List<GatSliceStateRenderer.RenderedSlice> rendered, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
        for (int i = rendered.size() - 1; i >= 0; i--) {
            GatSliceStateRenderer.RenderedSlice r = rendered.get(i);
            if (r.matches(sourceX, sourceY, sourceWidth, sourceHeight)) {
                r.view.setVisibility(View.GONE);
                rendered.remove(i);
            }
        }
    }

    private void hideMoreItemSlices(List<GatSliceStateRenderer.RenderedSlice> rendered, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
        if (rendered == null) {
            return;
        }
        for (int i = rendered.size() - 1; i >= 0; i--) {
            GatSliceStateRenderer.RenderedSlice r = rendered.get(i);
            if (r.widthPx > sourceWidth || r.heightPx > sourceHeight) {
                continue;
            }
            if (!r.centerIn(sourceX, sourceY, sourceWidth, sourceHeight)) {
                continue;
            }
            r.view.setVisibility(View.GONE);
            rendered.remove(i);
        }
    }

    private static boolean isBurnAfterReadingContent(String normalized) {
        return normalized != null && normalized.trim().startsWith(StringDecoder.decode("").intern());
    }

    private boolean hasLongPressAnchor() {
        return longPressAnchorLeftPx != Integer.MIN_VALUE;
    }

    private void hideImagePreview() {
        boolean wasVisible = isImagePreviewVisible();
        if (imagePreviewOverlay != null && imagePreviewOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) imagePreviewOverlay.getParent()).removeView(imagePreviewOverlay);
        }
        imagePreviewOverlay = null;
        if (wasVisible) {
            startChatAutoRefresh();
        }
    }

    private void hideRedPacketOverlay() {
        boolean wasVisible = isRedPacketOverlayVisible();
        if (redPacketOverlay != null && redPacketOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) redPacketOverlay.getParent()).removeView(redPacketOverlay);
        }
        redPacketOverlay = null;
        if (wasVisible) {
            startChatAutoRefresh();
        }
    }

    private void hideShareCardPicker() {
        if (shareCardPickerOverlay != null && shareCardPickerOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) shareCardPickerOverlay.getParent()).removeView(shareCardPickerOverlay);
        }
        shareCardPickerOverlay = null;
    }

    private void hideVoiceRecordHint() {
        if (voiceRecordHint != null && voiceRecordHint.getParent() instanceof FrameLayout) {
            ((FrameLayout) voiceRecordHint.getParent()).removeView(voiceRecordHint);
        }
        voiceRecordHint = null;
    }

    private void hideBurnAfterReadingOverlay(boolean consume) {
        boolean wasVisible = burnAfterReadingOverlay != null && burnAfterReadingOverlay.getParent() != null;
        ChatMessageItem item = burnAfterReadingOverlayItem;
        if (burnAfterReadingOverlay != null && burnAfterReadingOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) burnAfterReadingOverlay.getParent()).removeView(burnAfterReadingOverlay);
        }
        burnAfterReadingOverlay = null;
        burnAfterReadingOverlayItem = null;
        if (consume) {
            consumeBurnAfterReadingMessage(item);
        }
        if (wasVisible) {
            startChatAutoRefresh();
        }
    }

    private void hideRecallStatusSubMenu(Context context) {
        if (!longPressRecallSubMenuVisible) {
            return;
        }
        longPressRecallSubMenuVisible = false;
        if (root != null && activeLongPressOverlay != null) {
            buildLongPressOverlay(context);
        }
    }

    private void forwardSelectedMessage(Context context, DialogsActivity previousFragment, MessageObject message, ArrayList<MessagesStorage.TopicKey> selectedDialogs, CharSequence caption, boolean notify, int scheduleDate, int scheduleRepeatPeriod) {
        if (!canForwardSelectedMessage(context, message)) {
            return;
        }
        ArrayList<TLRPC.InputPeer> peers = new ArrayList<>(selectedDialogs.size());
        for (MessagesStorage.TopicKey target : selectedDialogs) {
            TLRPC.InputPeer peer = MessagesController.getInstance(UserConfig.selectedAccount).getInputPeer(target.dialogId);
            if (peer == null || DialogObject.getPeerDialogId(peer) == 0) {
                Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            peers.add(peer);
        }
        forwardSubmitting = true;
        final int[] remaining = new int[]{selectedDialogs.size()};
        final int[] failed = new int[]{0};
        final String[] firstError = new String[]{null};
        TLRPC.InputPeer fromPeer = forwardSourcePeer(message);
        for (int i = 0; i < selectedDialogs.size(); i++) {
            final MessagesStorage.TopicKey target = selectedDialogs.get(i);
            TLRPC.TL_messages_forwardMessages req = new TLRPC.TL_messages_forwardMessages();
            req.drop_author = true;
            req.to_peer = peers.get(i);
            req.from_peer = fromPeer;
            req.id.add(message.getId());
            req.random_id.add(Utilities.random.nextLong());
            req.silent = !notify || MessagesController.getNotificationsSettings(UserConfig.selectedAccount).getBoolean(StringDecoder.decode("").intern() + target.dialogId, false);
            if (scheduleDate != 0) {
                req.schedule_date = scheduleDate;
                req.flags |= 1024;
                if (scheduleRepeatPeriod != 0) {
                    req.schedule_repeat_period = scheduleRepeatPeriod;
                    req.flags |= 16777216;
                }
            }
            ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (error != null) {
                    failed[0]++;
                    if (firstError[0] == null) {
                        firstError[0] = error.text;
                    }
                }
                remaining[0]--;
                if (remaining[0] != 0) {
                    return;
                }
                forwardSubmitting = false;
                if (previousFragment != null) {
                    previousFragment.removeSelfFromStack();
                }
                if (failed[0] == 0) {
                    Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, firstError[0] == null ? StringDecoder.decode("").intern() : firstError[0], Toast.LENGTH_SHORT).show();
                }
            }), 66);
        }
    }

    private TLRPC.InputPeer forwardSourcePeer(MessageObject message) {
        TLRPC.Message raw = message == null ? null : message.messageOwner;
        if (raw != null && raw.peer_id instanceof TLRPC.TL_peerChannel) {
            TLRPC.TL_inputPeerChannel peer = new TLRPC.TL_inputPeerChannel();
            peer.channel_id = raw.peer_id.channel_id;
            TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(raw.peer_id.channel_id);
            if (chat != null) {
                peer.access_hash = chat.access_hash;
            }
            return peer;
        }
        return new TLRPC.TL_inputPeerEmpty();
    }

    private ArrayList<MessagesStorage.TopicKey> forwardTargets(ArrayList<MessagesStorage.TopicKey> selectedDialogs) {
        ArrayList<MessagesStorage.TopicKey> result = new ArrayList<>();
        if (selectedDialogs == null) {
            return result;
        }
        for (MessagesStorage.TopicKey key : selectedDialogs) {
            if (key == null || key.dialogId == 0 || key.topicId != 0) {
                continue;
            }
            result.add(key);
        }
        return result;
    }

    private View groupPickerAvatar(Context context, GroupCardPayload card) {
        long chatId = resolveGroupCardChatId(card);
        return GatGroupAvatarHelper.createGroupAvatar(
                context,
                currentAccount,
                chatId,
                card == null ? StringDecoder.decode("").intern() : card.displayTitle(),
                card == null ? "" : card.avatarKey,
                52,
                px(26),
                px(15));
    }

    private String groupPickerSubtitle(GroupCardPayload card) {
        return card == null || card.memberCount <= 0 ? StringDecoder.decode("").intern() : card.memberCount + StringDecoder.decode("").intern();
    }

    private void handleMessageBubbleClick(Context context, ChatMessageItem message) {
        if (message == null) {
            return;
        }
        if (multiSelectMode) {
            toggleMultiSelectedMessage(context, message);
        } else if (message.isPhoneCall()) {
            openPrivateCallEntry(context, message.isVideoPhoneCall());
        } else if (message.isImage()) {
            showImagePreview(context, message.sourceMessage);
        } else if (message.isRedPacket()) {
            openRedPacketMessage(context, message);
        } else if (message.isTransfer()) {
            openTransferMessage(context, message);
        } else if (message.isFinanceOrder()) {
            openFinanceOrderMessage(context, message);
        } else if (message.isContactCard()) {
            openContactCardMessage(context, message);
        } else if (message.isGroupCard()) {
            openGroupCardMessage(context, message);
        } else if (message.isFile()) {
            openFileMessage(context, message);
        } else if (message.isBurnAfterReading()) {
            openBurnAfterReadingMessage(context, message);
        } else if (message.isPlayableAudio()) {
            MessageObject playbackMessage = message.playbackMessage;
            MediaController mediaController = MediaController.getInstance();
            if (mediaController.isPlayingMessage(playbackMessage) && !mediaController.isMessagePaused()) {
                mediaController.pauseMessage(playbackMessage);
            } else if (!mediaController.playMessage(playbackMessage)) {
                Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private int[] imageBubbleSizePx(ChatMessageItem item) {
        int[] fitted = GatChatImageUtils.fittedMessageSize(
                item == null ? null : item.sourceMessage,
                660,
                660,
                300,
                260,
                484,
                334);
        return new int[]{
                fitted[0] + 36,
                fitted[1] + 96 + (item != null && item.hasReplySummary() ? 64 : 0)
        };
    }

    private boolean handleVoiceTouch(Context context, MotionEvent event) {
        if (event == null) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                voiceTouchDownY = event.getRawY();
                voiceCancelRequested = false;
                startVoiceRecording(context);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (voiceRecording) {
                    // Sliding up far enough from the touch-down point requests cancellation
                    boolean cancel = voiceTouchDownY - event.getRawY() >= AndroidUtilities.dp(60);
                    if (voiceCancelRequested != cancel) {
                        voiceCancelRequested = cancel;
                        updateVoiceRecordDisplay();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (voiceRecording) {
                    voiceCancelRequested = voiceTouchDownY - event.getRawY() >= AndroidUtilities.dp(60);
                }
                finishVoiceRecording(context, !voiceCancelRequested);
                return true;
            case MotionEvent.ACTION_CANCEL:
                finishVoiceRecording(context, false);
                return true;
            default:
                return true;
        }
    }

    private boolean isBottomPanelLayerTouchY(MotionEvent event) {
        return event.getY() >= AndroidUtilities.dp(sourceDp(1500));
    }

    private String inputPeerSummary(TLRPC.InputPeer peer) {
        if (peer == null) {
            return "";
        }
        String separator = StringDecoder.decode("").intern();
        if (peer instanceof TLRPC.TL_inputPeerUser) {
            TLRPC.TL_inputPeerUser user = (TLRPC.TL_inputPeerUser) peer;
            return StringDecoder.decode("").intern() + user.user_id + separator + user.access_hash;
        }
        if (peer instanceof TLRPC.TL_inputPeerChannel) {
            TLRPC.TL_inputPeerChannel channel = (TLRPC.TL_inputPeerChannel) peer;
            return StringDecoder.decode("").intern() + channel.channel_id + separator + channel.access_hash;
        }
        if (peer instanceof TLRPC.TL_inputPeerChat) {
            return StringDecoder.decode("").intern() + ((TLRPC.TL_inputPeerChat) peer).chat_id;
        }
        return peer.getClass().getSimpleName();
    }

    private boolean isGlobalRecallAccountType(String type) {
        String normalized = type == null ? "" : type.trim().toLowerCase(Locale.US);
        return normalized.equals(StringDecoder.decode("").intern())
                || normalized.equals(StringDecoder.decode("").intern())
                || normalized.contains(StringDecoder.decode("").intern())
                || normalized.equals(StringDecoder.decode("").intern())
                || normalized.equals(StringDecoder.decode("").intern())
                || normalized.equals(StringDecoder.decode("").intern())
                || normalized.contains(StringDecoder.decode("").intern());
    }

    private boolean isChannelDiagText(String text) {
        return text != null && text.trim().startsWith(StringDecoder.decode("").intern());
    }

    private void insertDraftText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (messageInput == null) {
            draftText = (draftText == null ? "" : draftText) + text;
            return;
        }
        int start = Math.max(0, messageInput.getSelectionStart());
        int end = Math.max(0, messageInput.getSelectionEnd());
        int min = Math.min(start, end);
        int max = Math.max(start, end);
        messageInput.getText().replace(min, max, text);
        messageInput.setSelection(min + text.length());
        draftText = messageInput.getText().toString();
        updateInlineSendButtonVisibility();
    }

    private int indexOfEquivalentMessage(ChatMessageItem candidate) {
        if (candidate == null) {
            return -1;
        }
        for (int a = 0; a < chatMessages.size(); a++) {
            ChatMessageItem old = chatMessages.get(a);
            if (old == null) {
                continue;
            }
            if (!TextUtils.isEmpty(candidate.messageId) && TextUtils.equals(old.messageId, candidate.messageId)) {
                return a;
            }
            if (hasSameRandomId(old, candidate)) {
                return a;
            }
            if (old.outgoing == candidate.outgoing
                    && TextUtils.equals(old.content, candidate.content)
                    && TextUtils.equals(old.replySummary, candidate.replySummary)
                    && Math.abs(old.date - candidate.date) <= 2) {
                return a;
            }
        }
        return -1;
    }

    private boolean hasSameRandomId(ChatMessageItem old, ChatMessageItem candidate) {
        return old != null
                && candidate != null
                && old.sourceMessage != null
                && candidate.sourceMessage != null
                && old.sourceMessage.random_id != 0
                && old.sourceMessage.random_id == candidate.sourceMessage.random_id;
    }

    private TLRPC.InputPeer inputPeerForCurrentChat() {
        if (peerUserId <= 0) {
            return null;
        }
        return MessagesController.getInstance(UserConfig.selectedAccount).getInputPeer(peerUserId);
    }

    private int inputStackBottomMarginPx(int sourceGapDp) {
        return AndroidUtilities.dp(s(sourceGapDp));
    }

    private static boolean hasImageMedia(TLRPC.Message message) {
        return messagePhoto(message) != null || messageImageDocument(message) != null;
    }

}
