package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private final boolean online;

    private FrameLayout root;
    private EditText messageInput;

    private FrameLayout realPanelLayer;
    private FrameLayout slicePanelLayer;
    private View activeBottomPanel;
    private View inputBarView;

    private int qaChatState = 0;
    private int panelMode;
    private int longPressMode;
    private boolean voiceInputMode;
    private boolean mutedByPeer;
    private boolean peerBlocked;
    private boolean blockedByPeer;
    private boolean bizActionSubmitting;

    private long peerUserId;
    private String peerDisplayUid = "";
    private String peerName = "";
    private String peerRemark = "";

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private final ArrayList<ChatMessageItem> locallyConfirmedMessages = new ArrayList<>();
    private final ArrayList<Integer> multiSelectedMessageIds = new ArrayList<>();

    private final ArrayList<View> plusButtonSliceViews = new ArrayList<>();

    private void submitCollectMessage(Context ctx) {
        if (bizActionSubmitting) {
            return;
        }

        String type = currentLongPressMessageType();
        if (
                !StringDecoder.decode("").intern().equals(type)
                        && !StringDecoder.decode("").intern().equals(type)
                        && !StringDecoder.decode("").intern().equals(type)
                        && !StringDecoder.decode("").intern().equals(type)
                        && !StringDecoder.decode("").intern().equals(type)
        ) {
            Toast.makeText(ctx, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }

        bizActionSubmitting = true;

        JSONObject data = new JSONObject();
        try {
            // The owner is the author of the selected message.
            ChatMessageItem selected = currentSelectedChatMessageItem();
            long ownerUid = selected != null && selected.outgoing
                    ? UserConfig.getInstance(currentAccount).getClientUserId()
                    : peerUserId;

            data.put(StringDecoder.decode("").intern(), currentChatId());
            data.put(StringDecoder.decode("").intern(), ownerUid);
            data.put(StringDecoder.decode("").intern(), peerDisplayUid);
            data.put(StringDecoder.decode("").intern(), peerName);
            data.put(StringDecoder.decode("").intern(), peerRemark);
            data.put(StringDecoder.decode("").intern(), currentLongPressMessageId());
            data.put(StringDecoder.decode("").intern(), type);
            data.put(StringDecoder.decode("").intern(), currentLongPressMessageContent());
        } catch (Exception ignored) {
        }

        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), data, (ok, error, resultJson) -> {
            bizActionSubmitting = false;

            Toast.makeText(
                    ctx,
                    ok
                            ? StringDecoder.decode("").intern()
                            : (TextUtils.isEmpty(error)
                            ? StringDecoder.decode("").intern()
                            : GatUserMessage.forDisplay(error, StringDecoder.decode("").intern())),
                    Toast.LENGTH_SHORT
            ).show();

            if (ok) {
                longPressMode = 0;
                rebuild(ctx);
            }
        });
    }

    private void submitReportMessage(Context ctx) {
        if (bizActionSubmitting) {
            return;
        }

        bizActionSubmitting = true;

        JSONObject data = new JSONObject();
        try {
            data.put(StringDecoder.decode("").intern(), currentChatId());
            data.put(StringDecoder.decode("").intern(), peerUserId);
            data.put(StringDecoder.decode("").intern(), currentLongPressMessageId());
            data.put(StringDecoder.decode("").intern(), currentLongPressMessageType());
            data.put(StringDecoder.decode("").intern(), currentLongPressMessageContent());
            data.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            data.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        } catch (Exception ignored) {
        }

        protocolRepository.invokeBizRaw("", data, (ok, error, resultJson) -> {
            bizActionSubmitting = false;

            Toast.makeText(
                    ctx,
                    ok
                            ? StringDecoder.decode("").intern()
                            : (TextUtils.isEmpty(error)
                            ? StringDecoder.decode("").intern()
                            : GatUserMessage.forDisplay(error, StringDecoder.decode("").intern())),
                    Toast.LENGTH_SHORT
            ).show();

            if (ok) {
                longPressMode = 0;
                rebuild(ctx);
            }
        });
    }

    private String summarizeReplyContent(String content) {
        String text = content == null ? "" : content.trim();
        String preview = chatCardPreviewForContent(text);
        if (!TextUtils.isEmpty(preview)) {
            text = preview;
        }
        if (TextUtils.isEmpty(text)) {
            text = StringDecoder.decode("").intern();
        }
        text = text.replace('\n', ' ');
        if (text.length() > 24) {
            text = text.substring(0, 24) + StringDecoder.decode("").intern();
        }
        return text;
    }

    private boolean swapBottomPanelOnly(Context ctx, int oldMode, int newMode) {
        if (
                !shouldUseRealChatData()
                        || root == null
                        || ctx == null
                        || longPressMode != 0
                        || oldMode == newMode
                        || oldMode == 0
                        || newMode == 0
                        || panelHeightForMode(oldMode) != panelHeightForMode(newMode)
                        || panelHeightForMode(newMode) <= 0
                        || inputBarView == null
        ) {
            return false;
        }

        View oldPanel = activeBottomPanel;
        FrameLayout oldReal = realPanelLayer;
        FrameLayout oldSlice = slicePanelLayer;

        activeBottomPanel = null;
        realPanelLayer = null;
        slicePanelLayer = null;

        buildRealBottomPanel(ctx, panelStateForMode());

        removeIfAttached(oldPanel, activeBottomPanel);
        removeIfAttached(oldReal, activeBottomPanel);
        removeIfAttached(oldSlice, activeBottomPanel);

        bringInputStackToFront();
        updateInlineSendButtonVisibility();
        return true;
    }

    private void switchFavoritePanel(Context ctx, int nextMode) {
        int oldMode = panelMode;
        if (panelMode == nextMode && shouldUseRealChatData()) {
            return;
        }
        panelMode = nextMode;
        longPressMode = 0;

        if (swapBottomPanelOnly(ctx, oldMode, nextMode)) {
            return;
        }

        rebuild(ctx);
    }

    private void switchMorePanelPage(Context ctx, int nextMode) {
        if (panelMode == nextMode) {
            return;
        }

        panelMode = nextMode;
        longPressMode = 0;

        if (shouldUseRealChatData() && realPanelLayer != null) {
            redrawRealPanelOnly(ctx);
        } else if (!shouldUseRealChatData() && slicePanelLayer != null) {
            redrawSliceMorePanelOnly(ctx);
        } else {
            rebuild(ctx);
        }
    }

    private void syncDialogPreviewFromVisibleMessages() {
        long peerId = currentDialogId();
        if (peerId == 0) {
            return;
        }
        int account = UserConfig.selectedAccount;

        TLRPC.Message latest = null;
        for (int a = chatMessages.size() - 1; a >= 0; a--) {
            ChatMessageItem visible = chatMessages.get(a);
            if (visible == null || shouldHideChatMessage(visible) || visible.sourceMessage == null) {
                continue;
            }
            latest = visible.sourceMessage;
            break;
        }

        if (latest == null) {
            clearPrivateDialogPreviewCache(account, peerUserId);
            return;
        }

        latest.dialog_id = peerId;

        logChannelDiagHistoryBackfill(StringDecoder.decode("").intern(), latest, peerId, chatMessages.size(), false);

        rememberCurrentPeerForChatList();
        ArrayList<MessageObject> objects = new ArrayList<>();
        MessageObject object = new MessageObject(account, latest, false, true);
        objects.add(object);
        MessagesController controller = MessagesController.getInstance(account);
        ArrayList<MessageObject> oldObjects = controller.dialogMessage.get(peerId);
        controller.dialogMessage.put(peerId, objects);
        if (oldObjects != null) {
            for (MessageObject oldObject : oldObjects) {
                if (oldObject != null
                        && oldObject.messageOwner != null
                        && oldObject.getId() != object.getId()) {
                    controller.dialogMessagesByIds.remove(oldObject.getId());
                    if (oldObject.messageOwner.random_id != 0) {
                        controller.dialogMessagesByRandomIds.remove(oldObject.messageOwner.random_id);
                    }
                }
            }
        }
        controller.dialogMessagesByIds.put(object.getId(), object);
        if (latest.random_id != 0) {
            controller.dialogMessagesByRandomIds.put(latest.random_id, object);
        }
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private TextView text(Context ctx, String value, int size, int color, boolean bold) {
        TextView view = new TextView(ctx);
        view.setText(value);
        view.setTextSize(1, sf(size * GatChatAppearanceSettings.getFontScale(currentAccount)));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    private void toggleEmojiPanel(Context ctx) {
        int oldMode = panelMode;
        voiceInputMode = false;
        int nextMode = panelMode == 3 ? 0 : 3;
        if (nextMode != 0 && messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }

        panelMode = nextMode;
        longPressMode = 0;
        if (swapBottomPanelOnly(ctx, oldMode, nextMode)) {
            return;
        }
        rebuild(ctx);
    }

    private void toggleMorePanel(Context ctx) {
        int oldMode = panelMode;
        voiceInputMode = false;
        if (shouldUseRealChatData() && !TextUtils.isEmpty(currentDraftText())) {
            sendCurrentDraft(ctx);
            return;
        }
        if (panelMode != 2 && panelMode != 6 && messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }

        int requestedMode = (panelMode == 2 || panelMode == 6)
                ? 0
                : 2;

        panelMode = requestedMode;
        longPressMode = 0;
        if (requestedMode == 2) {
            loadChatInputPanelConfig(false);
        }
        if (swapBottomPanelOnly(ctx, oldMode, panelMode)) {
            return;
        }
        rebuild(ctx);
    }

    private void toggleMultiSelectedMessage(Context ctx, ChatMessageItem item) {
        if (item != null && item.isVoiceMessage()) {
            return;
        }
        int mid = messageIntId(item);
        if (mid <= 0) {
            return;
        }
        if (multiSelectedMessageIds.contains(mid)) {
            if (multiSelectedMessageIds.size() <= 1) {
                Toast.makeText(ctx, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            multiSelectedMessageIds.remove(Integer.valueOf(mid));
        } else {
            multiSelectedMessageIds.add(mid);
        }
        if (refreshMultiSelectViews()) {
            return;
        }
        rebuild(ctx);
    }

    private void toggleVoiceInputMode(Context ctx) {
        voiceInputMode = !voiceInputMode;
        if (messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }
        panelMode = 0;
        longPressMode = 0;
        rebuild(ctx);
        if (!voiceInputMode) {
            AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 80);
        }
    }

    private int topStatusColor() {
        if (qaChatState == 1 || qaChatState == 2 || peerBlocked || blockedByPeer || GatBlockedUsers.hidesPresence(currentAccount, peerUserId)) {
            return 0xFF888888;
        }

        if (mutedByPeer) {
            return 0xFFD00000;
        }

        return isPeerActuallyOnline() && qaChatState == 0 ? 0xFF008800 : 0xFF777777;
    }

    private String topStatusText() {
        if (qaChatState == 1 || qaChatState == 2 || peerBlocked || blockedByPeer || GatBlockedUsers.hidesPresence(currentAccount, peerUserId)) {
            return StringDecoder.decode("").intern();
        }

        if (mutedByPeer) {
            return StringDecoder.decode("").intern();
        }

        if (!shouldUseRealChatData()) {
            return online ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
        }

        TLRPC.User chatUser = MessagesController.getInstance(currentAccount).getUser(peerUserId);
        if (chatUser == null || chatUser.status == null || UserObject.isDeleted(chatUser)) {
            return StringDecoder.decode("").intern();
        }
        int now = currentServerTime();
        if (isPeerActuallyOnline(chatUser, now)) {
            return StringDecoder.decode("").intern();
        } else if (chatUser.status instanceof TLRPC.TL_userStatusOffline) {
            int wasOnline = chatUser.status.expires;
            if (wasOnline > 0) {
                return StringDecoder.decode("").intern() + formatPeerOfflineTime(wasOnline, now);
            }
        }
        return StringDecoder.decode("").intern();
    }

    // Remembers small slices centred on one of the plus button positions.
    private void trackPlusButtonSlices(List<GatSliceStateRenderer.RenderedSlice> rendered) {
        for (GatSliceStateRenderer.RenderedSlice item : rendered) {
            if (item.widthPx <= 160 && item.heightPx <= 260 && (item.centerIn(965, 1500, 160, 260) || item.centerIn(965, 2200, 160, 260))) {
                if (!plusButtonSliceViews.contains(item.view)) {
                    plusButtonSliceViews.add(item.view);
                }
            }
        }
    }

    private void transcribeVoiceMessage(Context ctx, ChatMessageItem item) {
        if (item == null || !item.isPlayableAudio() || item.sourceMessage == null) {
            Toast.makeText(ctx, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(item.sourceMessage.voiceTranscription) && item.sourceMessage.voiceTranscriptionFinal) {
            item.sourceMessage.voiceTranscriptionOpen = true;
            MessagesStorage.getInstance(UserConfig.selectedAccount).updateMessageVoiceTranscriptionOpen(peerUserId, item.sourceMessage.id, item.sourceMessage);
            rebuild(ctx);
            return;
        }
        TLRPC.InputPeer inputPeer = inputPeerForCurrentChat();
        if (inputPeer == null || item.sourceMessage.id <= 0) {
            Toast.makeText(ctx, "", Toast.LENGTH_SHORT).show();
            return;
        }

        TLRPC.TL_messages_transcribeAudio req = new TLRPC.TL_messages_transcribeAudio();
        req.peer = inputPeer;
        req.msg_id = item.sourceMessage.id;
        Toast.makeText(ctx, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.TL_messages_transcribedAudio) {
                TLRPC.TL_messages_transcribedAudio result = (TLRPC.TL_messages_transcribedAudio) response;
                item.sourceMessage.voiceTranscription = result.text == null ? "" : result.text;
                item.sourceMessage.voiceTranscriptionId = result.transcription_id;
                item.sourceMessage.voiceTranscriptionOpen = true;
                item.sourceMessage.voiceTranscriptionFinal = !result.pending;
                MessagesStorage.getInstance(UserConfig.selectedAccount).updateMessageVoiceTranscription(peerUserId, item.sourceMessage.id, item.sourceMessage.voiceTranscription, item.sourceMessage);
                NotificationCenter.getInstance(UserConfig.selectedAccount).postNotificationName(NotificationCenter.voiceTranscriptionUpdate, item.playbackMessage);
                rebuild(ctx);
                Toast.makeText(ctx, result.pending ? "" : "", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ctx, "", Toast.LENGTH_LONG).show();
            }
        }), 2);
    }

    private void trimLocallyConfirmedMessages() {
        while (locallyConfirmedMessages.size() > 20) {
            locallyConfirmedMessages.remove(0);
        }
    }
}
