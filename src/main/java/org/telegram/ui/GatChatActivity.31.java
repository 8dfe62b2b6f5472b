package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.Collections;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatChatMessageScrollView;
import org.telegram.ui.Components.SizeNotifierFrameLayout;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private float scaleFactor = 1f;

    private EditText messageInput;
    private GatChatMessageScrollView realMessageScrollView;
    private FrameLayout root;
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private final ArrayList<ChatMessageItem> locallyConfirmedMessages = new ArrayList<>();
    private final ArrayList<View> plusButtonSliceViews = new ArrayList<>();
    private String chatErrorText = "";
    private boolean chatHistoryLoading;
    private boolean chatHistoryLoaded;
    private boolean chatSendSubmitting;
    private boolean qaFocusInputOnCreate;
    private boolean qaNativeMessageLayoutPreview;
    private boolean qaPhoneCallHistoryPreview;
    private boolean qaFinanceOrderCardPreview;
    private boolean qaTransferCardPreview;
    private boolean qaMatchPsdMessages;
    private long peerUserId;
    private boolean nativeChatObserversRegistered;
    private boolean blockedByPeer;
    private boolean mutedByPeer;
    private View inlineSendButton;
    private int longPressMode;
    private int panelMode;
    private TextView voiceInputButton;
    private TextView voiceRecordHint;
    private boolean voiceInputMode;
    private boolean voiceRecording;
    private boolean voiceCancelRequested;
    private long voiceRecordStartedAt;

    private void unregisterNativeChatObservers() {
        if (!nativeChatObserversRegistered) {
            return;
        }
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().removeObserver(this, NotificationCenter.loadingMessagesFailed);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesRead);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagePlayingDidStart);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagePlayingPlayStateChanged);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagePlayingProgressDidChanged);
        nativeChatObserversRegistered = false;
        logNativeChatDetail(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void updateDialogPreview(TLRPC.Message message) {
        if (message == null) {
            return;
        }
        normalizeOutgoingMessageDateAfterClear(message);
        long dialogId = message.dialog_id != 0 ? message.dialog_id : currentDialogId();
        if (dialogId == 0 && peerUserId > 0) {
            dialogId = peerUserId;
        }
        if (dialogId == 0) {
            return;
        }
        message.dialog_id = dialogId;
        ArrayList<MessageObject> messageObjects = new ArrayList<>();
        MessageObject messageObject = new MessageObject(UserConfig.selectedAccount, message, false, true);
        messageObjects.add(messageObject);
            MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
            controller.dialogMessage.put(dialogId, messageObjects);
            controller.dialogMessagesByIds.put(messageObject.getId(), messageObject);
            if (message.random_id != 0) {
                controller.dialogMessagesByRandomIds.put(message.random_id, messageObject);
            }
        controller.updateInterfaceWithMessages(dialogId, messageObjects, 0);
        rememberCurrentPeerForChatList();
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private void updateInlineSendButtonVisibility() {
        if (inlineSendButton == null) {
            return;
        }
        boolean visible = !voiceInputMode && !TextUtils.isEmpty(currentDraftText());
        inlineSendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        inlineSendButton.setEnabled(!chatSendSubmitting);
        for (View plusView : plusButtonSliceViews) {
            if (plusView != null) {
                plusView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    private void updateScaleFactor() {
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        scaleFactor = screenWidthDp <= 0 ? 1f : screenWidthDp / 375f;
    }

    private void updateVoiceInputModeViews() {
        if (messageInput != null) {
            messageInput.setVisibility(voiceInputMode ? View.GONE : View.VISIBLE);
        }
        if (voiceInputButton != null) {
            voiceInputButton.setVisibility(voiceInputMode ? View.VISIBLE : View.GONE);
            voiceInputButton.setText(voiceRecording ? (formatVoiceRecordElapsed(voiceRecordStartedAt) + StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern());
        }
        updateInlineSendButtonVisibility();
    }

    private void updateVoiceRecordDisplay() {
        String elapsed = formatVoiceRecordElapsed(voiceRecordStartedAt);
        String display = voiceCancelRequested ? (elapsed + StringDecoder._se_v1("").intern()) : (elapsed + StringDecoder._se_v1("").intern());
        if (voiceRecordHint != null) {
            voiceRecordHint.setText(display);
        }
        if (voiceInputButton != null) {
            voiceInputButton.setText(voiceRecording ? display : StringDecoder._se_v1("").intern());
        }
    }

    private boolean upsertChatMessageItem(ChatMessageItem next) {
        if (next == null) {
            return false;
        }
        int index = indexOfEquivalentMessage(next);
        if (index >= 0) {
            ChatMessageItem current = chatMessages.get(index);
            if (TextUtils.equals(chatVisualSignature(Collections.singletonList(current)), chatVisualSignature(Collections.singletonList(next)))
                    && TextUtils.equals(current.messageId, next.messageId)
                    && current.date == next.date) {
                return false;
            }
            chatMessages.set(index, next);
            removeMessageId(locallyConfirmedMessages, current.messageId);
            removeSharedConfirmedMessage(current.messageId);
            return true;
        }
        chatMessages.add(next);
        return true;
    }

    private String userFacingPrivateChatError(String text) {
        String value = text == null ? "" : text.trim();
        if (value.contains(StringDecoder._se_v1("").intern())) {
            blockedByPeer = true;
            refreshPrivateRestrictionUi();
        return StringDecoder._se_v1("").intern();
        }
        if (value.contains(StringDecoder._se_v1("").intern())) {
            mutedByPeer = true;
            refreshPrivateRestrictionUi();
            return StringDecoder._se_v1("").intern();
        }
        return GatUserMessage.forDisplay(value, StringDecoder._se_v1("").intern());
    }

    private boolean usesTallChatArtboardCoordinates() {
        return qaMatchPsdMessages && (
                panelMode == 3
                        || isFavoritePanel()
        );
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        return false;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        SizeNotifierFrameLayout frameLayout = new SizeNotifierFrameLayout(context);
        frameLayout.setOccupyStatusBar(false);
        frameLayout.setDelegate((keyboardHeight, isWidthGreater) -> {
            if (realMessageScrollView != null) {
                realMessageScrollView.preserveBottomOnViewportChange();
            }
        });
        root = frameLayout;
        GatProtocolRepository.listenComplaintReport(currentAccount, root, () -> {
            if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
                longPressMode = 0;
            }
            rebuild(context);
        });
        root.setBackgroundColor(Color.WHITE);
        if (qaNativeMessageLayoutPreview) {
            seedNativeMessageLayoutForQa();
        } else if (qaPhoneCallHistoryPreview) {
            seedPhoneCallHistoryForQa();
        } else if (qaFinanceOrderCardPreview) {
            seedFinanceOrderCardForQa();
        } else if (qaTransferCardPreview) {
            seedTransferCardForQa();
        } else {
            registerNativeChatObservers();
            seedNativeChatMessagesFromDialogCache(StringDecoder._se_v1("").intern(), false);
            requestNativeChatMessages(false, StringDecoder._se_v1("").intern());
        }
        rebuild(context);
        if (!isIsolatedMessagePreview()) {
            restoreCurrentChatListEntry();
            loadMessageActionPermissions(false);
            loadPrivateChatSettings(false);
            markCurrentChatRead(false);
            markBusinessDialogRead(false);
            loadChatInputPanelConfig(false);
            startChatAutoRefresh();
        }
        if (qaFocusInputOnCreate) {
            AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 450);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (account != UserConfig.selectedAccount || !shouldUseRealChatData()) {
            return;
        }
        if (id == NotificationCenter.messagePlayingDidStart) {
            refreshVoicePlaybackBindings(0);
            return;
        }
        if (id == NotificationCenter.messagePlayingPlayStateChanged || id == NotificationCenter.messagePlayingProgressDidChanged) {
            Object trackMessage = args == null || args.length <= 0 ? null : args[0];
            refreshVoicePlaybackBindings(trackMessage instanceof Integer ? (Integer) trackMessage : 0);
            return;
        }
        if (id == NotificationCenter.updateInterfaces) {
            Object mask = args != null && args.length > 0 ? args[0] : null;
            int flags = mask instanceof Integer ? (Integer) mask : 0;
            if ((flags & (MessagesController.UPDATE_MASK_NAME | MessagesController.UPDATE_MASK_STATUS)) != 0) {
                refreshTopBarIdentity();
            }
            return;
        }
        if (id == NotificationCenter.messagesRead) {
            LongSparseIntArray readMessages = args != null && args.length > 1 && args[1] instanceof LongSparseIntArray ? (LongSparseIntArray) args[1] : null;
            if (markOutgoingMessagesRead(readMessages) && root != null && !isImagePreviewVisible()) {
                refreshMessagesOrRebuild(root.getContext());
            }
            return;
        }
        if (id == NotificationCenter.messagesDidLoad) {
            String separator = StringDecoder._se_v1("").intern();
            String enter = StringDecoder._se_v1("").intern();
            String phase = StringDecoder._se_v1("").intern();
            if (args == null || args.length < 15 || !(args[10] instanceof Integer)) {
                logNativeChatDetail(phase, enter);
                return;
            }
            if (((Integer) args[10]) != classGuid) {
                return;
            }
            long dialogId = args.length > 0 && args[0] instanceof Long ? (Long) args[0] : 0;
            int count = args.length > 1 && args[1] instanceof Integer ? (Integer) args[1] : 0;
            boolean isCache = args.length > 3 && args[3] instanceof Boolean && (Boolean) args[3];
            int fromInitialInlineFetch = args.length > 8 && args[8] instanceof Integer ? (Integer) args[8] : 0;
            boolean fetchAfterCleanup = args.length > 9 && args[9] instanceof Boolean && (Boolean) args[9];
            int filterMode = args.length > 11 && args[11] instanceof Integer ? (Integer) args[11] : 0;
            int waitForThread = args.length > 14 && args[14] instanceof Integer ? (Integer) args[14] : 0;
            if (dialogId != currentDialogId()) {
                logNativeChatDetail(phase, StringDecoder._se_v1("").intern() + dialogId);
                return;
            }
            ArrayList<MessageObject> messageObjects = args.length > 2 && args[2] instanceof ArrayList ? (ArrayList<MessageObject>) args[2] : null;
            logNativeChatDetail(phase, StringDecoder._se_v1("").intern() + count + StringDecoder._se_v1("").intern() + (messageObjects == null ? 0 : messageObjects.size()) + StringDecoder._se_v1("").intern() + isCache + StringDecoder._se_v1("").intern() + fromInitialInlineFetch + StringDecoder._se_v1("").intern() + filterMode + StringDecoder._se_v1("").intern() + fetchAfterCleanup + separator + waitForThread);
            applyNativeLoadedMessages(messageObjects, isCache, filterMode);
            return;
        }
        if (id == NotificationCenter.didReceiveNewMessages) {
            String separator = StringDecoder._se_v1("").intern();
            String enter = StringDecoder._se_v1("").intern();
            String phase = StringDecoder._se_v1("").intern();
            if (args == null || args.length < 4) {
                logNativeChatDetail(phase, enter);
                return;
            }
            long dialogId = args[0] instanceof Long ? (Long) args[0] : 0;
            if (dialogId != currentDialogId()) {
                return;
            }
            boolean isCache = args[2] instanceof Boolean && (Boolean) args[2];
            int classGuid = args[3] instanceof Integer ? (Integer) args[3] : 0;
            @SuppressWarnings("unchecked")
            ArrayList<MessageObject> messageObjects = args[1] instanceof ArrayList ? (ArrayList<MessageObject>) args[1] : null;
            logNativeChatDetail(phase, StringDecoder._se_v1("").intern() + (messageObjects == null ? 0 : messageObjects.size()) + StringDecoder._se_v1("").intern() + isCache + separator + classGuid);
            if (!isCache && classGuid == 0) {
                applyNativeNewMessages(messageObjects);
            }
            return;
        }
        if (id == NotificationCenter.loadingMessagesFailed) {
            if (args == null || args.length < 1 || !(args[0] instanceof Integer) || ((Integer) args[0]) != classGuid) {
                return;
            }
            chatHistoryLoading = false;
            chatHistoryLoaded = true;
            chatErrorText = StringDecoder._se_v1("").intern();
            logNativeChatDetail(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + args.length);
            if (root != null && !isImagePreviewVisible()) {
                refreshMessagesOrRebuild(root.getContext());
            }
        }
    }

}
