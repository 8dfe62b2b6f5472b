package org.telegram.ui;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatChatMessageScrollView;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private float scaleFactor = 1f;

    private FrameLayout root;
    private GatChatMessageScrollView realMessageScrollView;
    private LinearLayout realMessageContentView;
    private EditText messageInput;

    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private boolean chatHistoryLoading;
    private boolean chatHistoryLoaded;
    private int nativeChatLoadIndex;
    private boolean suppressNativeChatRefresh;
    private String chatErrorText = "";
    private String draftText = "";
    private boolean burnAfterReadingDraftMode;
    private long peerUserId;

    private int replyToMessageId;
    private String replyToSummary = "";
    private int longPressMode;

    private boolean qaMatchPsdMessages;
    private boolean chatListRestoreRequested;

    private boolean chatEmojiCatalogLoaded;
    private boolean chatEmojiSubmitting;

    private int panelMode;
    private boolean voiceInputMode;
    private boolean multiSelectMode;

    private void requestNativeChatMessages(boolean forceReload, String source) {
        if (!shouldUseRealChatData()) {
            return;
        }
        final String phase = H2725822d._se_v1("").intern();
        final String tag = H2725822d._se_v1("").intern();
        if (chatHistoryLoading || (chatHistoryLoaded && !forceReload)) {
            logNativeChatDetail(tag, H2725822d._se_v1("").intern() + source + phase + forceReload
                    + H2725822d._se_v1("").intern() + chatHistoryLoading
                    + H2725822d._se_v1("").intern() + chatHistoryLoaded);
            return;
        }
        long dialogId = currentDialogId();
        if (dialogId == 0) {
            chatErrorText = H2725822d._se_v1("").intern();
            chatHistoryLoaded = true;
            logNativeChatDetail(tag, H2725822d._se_v1("").intern() + source);
            return;
        }
        chatHistoryLoading = true;
        chatErrorText = "";
        int req = ++nativeChatLoadIndex;
        logNativeChatDetail(tag, H2725822d._se_v1("").intern() + source + phase + forceReload
                + H2725822d._se_v1("").intern() + dialogId
                + H2725822d._se_v1("").intern() + req);
        MessagesController.getInstance(UserConfig.selectedAccount).loadMessages(
                dialogId,
                0,
                false,
                30,
                0,
                0,
                true,
                0,
                classGuid,
                0,
                0,
                0,
                0,
                0,
                req,
                false
        );
    }

    private void resizeRealMessageContent() {
        if (realMessageContentView == null) {
            return;
        }
        realMessageContentView.requestLayout();
    }

    private long resolveGroupCardChatId(GroupCardPayload payload) {
        if (payload == null) {
            return 0L;
        }
        if (payload.chatId > 0L) {
            return payload.chatId;
        }
        long explicitGroupId = parseFlexibleLong(payload.groupId);
        if (explicitGroupId > 0L) {
            return explicitGroupId;
        }
        String targetTitle = payload.displayTitle();
        if (TextUtils.isEmpty(targetTitle)) {
            return 0L;
        }
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.Dialog> dialogs = messagesController.getDialogs(0);
        if (dialogs == null || dialogs.isEmpty()) {
            dialogs = messagesController.getAllDialogs();
        }
        if (dialogs == null || dialogs.isEmpty()) {
            return 0L;
        }
        String normalizedTargetTitle = normalizedCardTitle(targetTitle);
        for (TLRPC.Dialog dialog : dialogs) {
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) || !DialogObject.isChatDialog(dialogId)) {
                continue;
            }
            long chatId = -dialogId;
            TLRPC.Chat chat = chatId > 0 ? messagesController.getChat(chatId) : null;
            if (chat != null && TextUtils.equals(normalizedCardTitle(chat.title), normalizedTargetTitle)) {
                return chatId;
            }
        }
        return 0L;
    }

    private void restoreCurrentChatListEntry() {
        if (chatListRestoreRequested || peerUserId <= 0) {
            return;
        }
        if (qaMatchPsdMessages) {
            return;
        }
        chatListRestoreRequested = true;
        GatChatListActivity.rememberRecentlyTouchedPrivatePeer(currentAccount, peerUserId);
        protocolRepository.restoreChatDialog(H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern() + peerUserId, peerUserId, 0L,
                (ok, message, data) -> FileLog.d(H2725822d._se_v1("").intern() + peerUserId
                        + H2725822d._se_v1("").intern() + ok + "" + message));
    }

    private void restoreMessageInputFocusAfterRebuild(boolean shouldRestore, boolean showKeyboard) {
        if (!shouldRestore) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (messageInput == null
                    || panelMode != 0
                    || longPressMode != 0
                    || voiceInputMode
                    || multiSelectMode) {
                return;
            }
            messageInput.requestFocus();
            messageInput.requestFocusFromTouch();
            if (showKeyboard) {
                keepRealMessagesAtBottomDuringKeyboardTransition();
                AndroidUtilities.showKeyboard(messageInput);
            }
        }, 60L);
    }

    private void revokeSelectedMessage(Context context, String chatId) {
        revokeSelectedMessage(context, chatId, true);
    }

    private void revokeSelectedMessage(Context context, String chatId, boolean showConfirm) {
        deleteOrRevokeSelectedMessage(context, true, TextUtils.isEmpty(chatId) ? H2725822d._se_v1("").intern() : chatId, showConfirm);
    }

    private void rollbackOptimisticSend(Context context, String restoredDraft, int restoredReplyToMessageId,
                                        String restoredReplySummary, String historyKey, String toastMessage) {
        removeOptimisticTextSend(historyKey);
        boolean restoreBurnDraft = isBurnAfterReadingContent(restoredDraft);
        draftText = restoreBurnDraft ? burnAfterReadingDisplayText(restoredDraft) : restoredDraft != null ? restoredDraft : "";
        burnAfterReadingDraftMode = restoreBurnDraft;
        replyToMessageId = restoredReplyToMessageId;
        replyToSummary = restoredReplySummary != null ? restoredReplySummary : "";
        if (context != null) {
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
        }
        if (root != null && !isImagePreviewVisible()) {
            refreshMessagesOrRebuild(root.getContext());
        } else if (context != null && !isImagePreviewVisible()) {
            refreshMessagesOrRebuild(context);
        }
    }

    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    private int s(int size) {
        if (size < 0) {
            return size;
        }
        return Math.round(size * scaleFactor);
    }

    private int safeBottomDp() {
        if (AndroidUtilities.navigationBarHeight <= 0 || AndroidUtilities.density <= 0) {
            return 0;
        }
        return Math.round(AndroidUtilities.navigationBarHeight / AndroidUtilities.density);
    }

    private void saveCustomEmoji(Context context, File file, Uri uri, String mimeHint) {
        chatEmojiSubmitting = true;
        Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        final String resolvedMime = normalizeChatEmojiMime(mimeHint, file == null ? null : file.getName());
        Utilities.globalQueue.postRunnable(() -> {
            GatChatImageUtils.PreparedImage prepared = null;
            try (InputStream inputStream = file != null
                    ? new FileInputStream(file)
                    : ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri)) {
                prepared = GatChatImageUtils.prepareFavoriteImage(inputStream, resolvedMime, 1536 * 1024);
            } catch (Exception e) {
                FileLog.e(e);
            }
            final GatChatImageUtils.PreparedImage readyImage = prepared;
            AndroidUtilities.runOnUIThread(() -> {
                if (readyImage == null || readyImage.bytes.length == 0) {
                    chatEmojiSubmitting = false;
                    Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    return;
                }
                protocolRepository.addCustomChatEmoji("", Base64.encodeToString(readyImage.bytes, Base64.NO_WRAP), readyImage.mimeType, (ok, message, data) -> {
                    chatEmojiSubmitting = false;
                    Toast.makeText(context, ok ? H2725822d._se_v1("").intern() : TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                    if (ok) {
                        chatEmojiCatalogLoaded = false;
                        loadChatEmojiCatalog(true);
                    }
                });
            });
        });
    }

    private void saveCustomEmojiFromFile(Context context, File file, String mimeHint) {
        if (file == null || !file.exists() || file.length() <= 0 || chatEmojiSubmitting) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        saveCustomEmoji(context, file, null, mimeHint);
    }

    private void saveCustomEmojiFromUri(Context context, Uri uri) {
        if (uri == null || chatEmojiSubmitting) {
            return;
        }
        saveCustomEmoji(context, null, uri, context.getContentResolver().getType(uri));
    }

    private void scheduleChatHistoryRefresh(long delayMs) {
        String detail = H2725822d._se_v1("").intern() + delayMs + H2725822d._se_v1("").intern();
        logNativeChatDetail(H2725822d._se_v1("").intern(), detail);
        AndroidUtilities.runOnUIThread(() -> requestNativeChatMessages(true, H2725822d._se_v1("").intern() + delayMs),
                delayMs);
    }

    private void scrollRealMessagesToBottom() {
        if (realMessageScrollView != null && realMessageContentView != null) {
            realMessageScrollView.pinToBottomOnNextLayout();
        }
    }

    private void seedFinanceOrderCardForQa() {
        int now = (int) (System.currentTimeMillis() / 1000L);
        String sender = H2725822d._se_v1("").intern();
        String content = H2725822d._se_v1("").intern();
        String title = H2725822d._se_v1("").intern();
        String timeLabel = H2725822d._se_v1("").intern();
        ChatMessageItem item = new ChatMessageItem(sender, content, title, "", timeLabel, "", true, now, 1, null, null);
        chatMessages.clear();
        chatMessages.add(item);
        FinanceOrderRuntimeState state = financeOrderRuntimeState(item.financeOrderPayload(), true);
        if (state != null) {
            state.loaded = true;
            state.loading = true;
            state.viewerRole = H2725822d._se_v1("").intern();
            state.method = H2725822d._se_v1("").intern();
            state.amountDisplay = H2725822d._se_v1("").intern();
        }
        chatHistoryLoading = false;
        chatHistoryLoaded = true;
    }

    private void seedNativeChatMessagesFromDialogCache(String source, boolean syncCallback) {
        long dialogId = currentDialogId();
        if (dialogId == 0) {
            return;
        }
        ArrayList<MessageObject> messages = MessagesController.getInstance(UserConfig.selectedAccount).dialogMessage.get(dialogId);
        String detail = H2725822d._se_v1("").intern();
        final String tag = H2725822d._se_v1("").intern();
        if (messages == null || messages.isEmpty()) {
            logNativeChatDetail(tag, detail + source + H2725822d._se_v1("").intern());
            return;
        }
        logNativeChatDetail(tag, detail + source + H2725822d._se_v1("").intern() + messages.size()
                + H2725822d._se_v1("").intern() + syncCallback);
        // Refresh suppression only holds while the cached items are applied.
        boolean previous = suppressNativeChatRefresh;
        suppressNativeChatRefresh = !syncCallback;
        ArrayList<ChatMessageItem> items = chatItemsFromNativeObjects(messages, tag);
        applyNativeMessageItems(items, H2725822d._se_v1("").intern() + source, false);
        suppressNativeChatRefresh = previous;
    }

}
