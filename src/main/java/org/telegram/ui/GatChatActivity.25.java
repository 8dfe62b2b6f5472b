package org.telegram.ui;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import apkmanager.stringen.decode.H2725822d;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private static final HashMap<String, ArrayList<ChatMessageItem>> sharedConfirmedMessages = new HashMap<>();
    private static final HashMap<String, ArrayList<Integer>> sharedRemovedMessageIds = new HashMap<>();
    private static final HashMap<String, Integer> sharedClearedHistoryDates = new HashMap<>();

    private FrameLayout activeLongPressOverlay;
    private FrameLayout content;
    private int longPressMode;
    private int panelMode;
    private long peerUserId;
    private FrameLayout redPacketOverlay;
    private FrameLayout root;
    private boolean voiceInputMode;
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private final ArrayList<ChatMessageItem> locallyConfirmedMessages = new ArrayList<>();
    private String chatHistorySignature = "";

    private void rememberControllerConfirmedMessage(ChatMessageItem item) {
        if (item == null || item.sourceMessage == null) {
            return;
        }
        long dialogId = currentDialogId();
        if (dialogId == 0L) {
            dialogId = item.sourceMessage.dialog_id;
        }
        if (dialogId == 0L) {
            return;
        }
        item.sourceMessage.dialog_id = dialogId;
        ArrayList<MessageObject> messages = new ArrayList<>();
        messages.add(new MessageObject(UserConfig.selectedAccount, item.sourceMessage, false, true));
        MessagesController.getInstance(UserConfig.selectedAccount)
                .updateInterfaceWithMessages(dialogId, messages, 0);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private void rememberCurrentPeerForChatList() {
        if (shouldUseRealChatData() && peerUserId > 0L) {
            GatChatListActivity.rememberRecentlyTouchedPrivatePeer(UserConfig.selectedAccount, peerUserId);
        }
    }

    private void rememberLocallyConfirmedMessage(ChatMessageItem item, boolean persist) {
        removeMessageId(chatMessages, item.messageId);
        removeMessageId(locallyConfirmedMessages, item.messageId);
        chatMessages.add(item);
        locallyConfirmedMessages.add(item);
        rememberSharedConfirmedMessage(item);
        if (persist) {
            rememberPersistedConfirmedMessage(item);
            rememberCurrentPeerForChatList();
        }
        rememberControllerConfirmedMessage(item);
        Collections.sort(chatMessages, (first, second) -> {
            if (first.date != second.date) {
                return Integer.compare(first.date, second.date);
            }
            return Integer.compare(first.localOrder, second.localOrder);
        });
        if (locallyConfirmedMessages.size() > 20) {
            locallyConfirmedMessages.remove(0);
        }
    }

    private String rememberOptimisticTextSend(Context context, TLRPC.Message message) {
        ChatMessageItem item = ChatMessageItem.from(message);
        if (item == null) {
            return "";
        }
        boolean hadMessages = !chatMessages.isEmpty();
        rememberLocallyConfirmedMessage(item, false);
        chatHistorySignature = chatHistorySignature(chatMessages);
        if (root != null && !isImagePreviewVisible()) {
            appendOrRefreshLatestMessage(root.getContext(), item, hadMessages);
        } else if (context != null && !isImagePreviewVisible()) {
            appendOrRefreshLatestMessage(context, item, hadMessages);
        }
        return item.messageId;
    }

    private void rememberPersistedConfirmedMessage(ChatMessageItem item) {
        if (item == null || item.sourceMessage == null || TextUtils.isEmpty(item.messageId)
                || !H2725822d._se_v1("").intern().equals(item.messageType)) {
            return;
        }
        JSONArray array = readPersistedConfirmedArray(sharedConfirmedCacheKey());
        int messageId;
        try {
            messageId = Integer.parseInt(item.messageId);
        } catch (Exception e) {
            return;
        }
        String randomIdKey = H2725822d._se_v1("").intern();
        String messageIdKey = H2725822d._se_v1("").intern();
        // drop broken entries and earlier copies of the same message
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject entry = array.optJSONObject(i);
            if (entry == null) {
                array.remove(i);
            } else if (entry.optInt(messageIdKey, 0) == messageId || item.sourceMessage.random_id != 0L
                    && entry.optLong(randomIdKey, 0L) == item.sourceMessage.random_id) {
                array.remove(i);
            }
        }
        JSONObject object = new JSONObject();
        try {
            object.put(messageIdKey, messageId);
            object.put(H2725822d._se_v1("").intern(), item.content == null ? "" : item.content);
            object.put(H2725822d._se_v1("").intern(), item.date);
            object.put(H2725822d._se_v1("").intern(), item.outgoing);
            object.put(H2725822d._se_v1("").intern(), item.sourceMessage.unread);
            object.put(randomIdKey, item.sourceMessage.random_id);
            if (item.sourceMessage.reply_to != null && item.sourceMessage.reply_to.reply_to_msg_id > 0) {
                object.put(H2725822d._se_v1("").intern(), item.sourceMessage.reply_to.reply_to_msg_id);
                object.put(H2725822d._se_v1("").intern(), item.replySummary != null ? item.replySummary : "");
            }
            array.put(object);
        } catch (Exception e) {
            return;
        }
        while (array.length() > 40) {
            array.remove(0);
        }
        confirmedMessagePrefs().edit().putString(sharedConfirmedCacheKey(), array.toString()).apply();
    }

    static void rememberPrivateChatHistoryCleared(int account, long userId) {
        if (userId <= 0L) {
            return;
        }
        String cacheKey = sharedPrivateChatCacheKey(account, userId, "");
        int clearedDate = currentServerTime(account);
        synchronized (sharedConfirmedMessages) {
            sharedConfirmedMessages.remove(cacheKey);
        }
        clearPersistedConfirmedMessages(cacheKey);
        synchronized (sharedRemovedMessageIds) {
            sharedRemovedMessageIds.remove(cacheKey);
        }
        synchronized (sharedClearedHistoryDates) {
            sharedClearedHistoryDates.put(cacheKey, clearedDate);
        }
        clearPrivateDialogPreviewCache(account, userId);
    }

    private void rememberRemovedMessageIds(List<Integer> messageIds) {
        if (messageIds == null || messageIds.isEmpty()) {
            return;
        }
        synchronized (sharedRemovedMessageIds) {
            String cacheKey = sharedConfirmedCacheKey();
            ArrayList<Integer> removedIds = sharedRemovedMessageIds.get(cacheKey);
            if (removedIds == null) {
                removedIds = new ArrayList<>();
                sharedRemovedMessageIds.put(cacheKey, removedIds);
            }
            for (Integer messageId : messageIds) {
                if (messageId != null && !removedIds.contains(messageId)) {
                    removedIds.add(messageId);
                }
            }
            while (removedIds.size() > 200) {
                removedIds.remove(0);
            }
        }
    }

    private void rememberSharedConfirmedMessage(ChatMessageItem item) {
        if (item == null || TextUtils.isEmpty(item.messageId)) {
            return;
        }
        synchronized (sharedConfirmedMessages) {
            String cacheKey = sharedConfirmedCacheKey();
            ArrayList<ChatMessageItem> messages = sharedConfirmedMessages.get(cacheKey);
            if (messages == null) {
                messages = new ArrayList<>();
                sharedConfirmedMessages.put(cacheKey, messages);
            }
            removeMessageId(messages, item.messageId);
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (containsConfirmedMessage(Collections.singletonList(messages.get(i)), item)) {
                    messages.remove(i);
                }
            }
            messages.add(item);
            Collections.sort(messages, (first, second) -> {
                if (first.date != second.date) {
                    return Integer.compare(first.date, second.date);
                }
                return Integer.compare(first.localOrder, second.localOrder);
            });
            while (messages.size() > 40) {
                messages.remove(0);
            }
        }
    }

    private void removeControllerConfirmedMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        int id;
        try {
            id = Integer.parseInt(messageId);
        } catch (Exception e) {
            return;
        }
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        MessageObject message = controller.dialogMessagesByIds.get(id);
        if (message != null && message.messageOwner != null && message.messageOwner.random_id != 0L) {
            controller.dialogMessagesByRandomIds.remove(message.messageOwner.random_id);
        }
        controller.dialogMessagesByIds.remove(id);
        ArrayList<MessageObject> dialogMessages = controller.dialogMessage.get(currentDialogId());
        if (dialogMessages != null) {
            for (int i = dialogMessages.size() - 1; i >= 0; i--) {
                MessageObject dialogMessage = dialogMessages.get(i);
                if (dialogMessage != null && dialogMessage.getId() == id) {
                    dialogMessages.remove(i);
                }
            }
        }
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private boolean removeHiddenMessages(ArrayList<ChatMessageItem> messages) {
        boolean removed = false;
        if (messages != null && !messages.isEmpty()) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (shouldHideChatMessage(messages.get(i))) {
                    messages.remove(i);
                    removed = true;
                }
            }
        }
        return removed;
    }

    private void removeIfAttached(View view, View keep) {
        if (view != null && view != keep) {
            ViewParent parent = view.getParent();
            if (parent == root) {
                root.removeView(view);
            }
        }
    }

    private void removeLongPressOverlay() {
        if (root != null && activeLongPressOverlay != null) {
            root.removeView(activeLongPressOverlay);
        }
        activeLongPressOverlay = null;
    }

    private void removeMessageId(ArrayList<ChatMessageItem> messages, String messageId) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(messages.get(i).messageId, messageId)) {
                messages.remove(i);
            }
        }
    }

    private void removeOptimisticTextSend(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        removeMessageId(chatMessages, messageId);
        removeMessageId(locallyConfirmedMessages, messageId);
        removeSharedConfirmedMessage(messageId);
        removeControllerConfirmedMessage(messageId);
        chatHistorySignature = chatHistorySignature(chatMessages);
    }

    private void removePersistedConfirmedMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        JSONArray array = readPersistedConfirmedArray(sharedConfirmedCacheKey());
        boolean changed = false;
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject entry = array.optJSONObject(i);
            if (entry == null
                    || TextUtils.equals(String.valueOf(entry.optInt(H2725822d._se_v1("").intern(), 0)), messageId)) {
                array.remove(i);
                changed = true;
            }
        }
        if (changed) {
            confirmedMessagePrefs().edit().putString(sharedConfirmedCacheKey(), array.toString()).apply();
        }
    }

    private void removeSharedConfirmedMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        synchronized (sharedConfirmedMessages) {
            ArrayList<ChatMessageItem> messages = sharedConfirmedMessages.get(sharedConfirmedCacheKey());
            if (messages != null) {
                removeMessageId(messages, messageId);
            }
        }
        removePersistedConfirmedMessage(messageId);
    }

    private void renderRedPacketOverlayState(Context context, FrameLayout overlay, ChatMessageItem item,
            RedPacketPayload payload, TextView senderView, TextView greetingView, TextView statusView,
            TextView claimButton, TextView detailButton) {
        if (overlay == null || overlay != redPacketOverlay || payload == null) {
            return;
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, false);
        greetingView.setText(state != null && !TextUtils.isEmpty(state.greeting) ? state.greeting : payload.greeting);
        senderView.setText(redPacketSenderText(item, payload));
        boolean opened = state != null && state.opened;
        boolean expired = state != null && state.isExpired();
        boolean loading = state != null && state.loading;
        boolean fullyClaimed = redPacketFullyClaimed(state);
        String claimAmountDisplay;
        if (state != null && !TextUtils.isEmpty(state.claimAmountDisplay)) {
            claimAmountDisplay = state.claimAmountDisplay;
        } else {
            claimAmountDisplay = payload.amountDisplay;
        }
        claimButton.setVisibility(View.GONE);
        detailButton.setVisibility(View.GONE);
        detailButton.setEnabled(true);
        detailButton.setAlpha(1.0F);
        String detailText = H2725822d._se_v1("").intern();
        if (opened) {
            statusView.setText((TextUtils.isEmpty(claimAmountDisplay) ? ""
                    : claimAmountDisplay + H2725822d._se_v1("").intern())
                    + H2725822d._se_v1("").intern());
            detailButton.setText(detailText);
            detailButton.setVisibility(View.VISIBLE);
            detailButton.setOnClickListener(v -> showRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (expired) {
            statusView.setText(H2725822d._se_v1("").intern());
            detailButton.setText(detailText);
            detailButton.setVisibility(View.VISIBLE);
            detailButton.setOnClickListener(v -> showRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (loading) {
            statusView.setText(H2725822d._se_v1("").intern());
            detailButton.setText(H2725822d._se_v1("").intern());
            detailButton.setEnabled(false);
            detailButton.setAlpha(0.72F);
            detailButton.setVisibility(View.VISIBLE);
            return;
        }
        if (fullyClaimed) {
            statusView.setText(H2725822d._se_v1("").intern());
            detailButton.setText(detailText);
            detailButton.setVisibility(View.VISIBLE);
            detailButton.setOnClickListener(v -> showRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (isOwnRedPacket(item, state)) {
            statusView.setText(H2725822d._se_v1("").intern());
            detailButton.setText(detailText);
            detailButton.setVisibility(View.VISIBLE);
            detailButton.setOnClickListener(v -> showRedPacketDetailOverlay(context, item, payload));
            return;
        }
        // still claimable: only the claim button is offered
        statusView.setText(H2725822d._se_v1("").intern());
        claimButton.setVisibility(View.VISIBLE);
        claimButton.setEnabled(true);
        claimButton.setAlpha(1.0F);
        claimButton.setOnClickListener(v -> claimRedPacketFromOverlay(context, overlay, item, payload, senderView,
                greetingView, statusView, claimButton, detailButton));
    }

    private FrameLayout renderedSliceParent(List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (slices == null) {
            return null;
        }
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice != null && slice.view != null && slice.view.getParent() instanceof FrameLayout) {
                return (FrameLayout) slice.view.getParent();
            }
        }
        return null;
    }

    private void replaceChatEmojiItems(ArrayList<ChatEmojiItem> items, JSONArray array, String source) {
        items.clear();
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                items.add(ChatEmojiItem.from(object, source));
            }
        }
    }

    private void replaceMemberPinRowWithReport(Context context, FrameLayout layout,
            List<GatSliceStateRenderer.RenderedSlice> slices, int offsetX, int offsetY, int firstLeft, int firstTop,
            int firstWidth, int firstHeight, int secondLeft, int secondTop, int secondWidth, int secondHeight) {
        hideRenderedSlice(slices, firstLeft, firstTop, firstWidth, firstHeight);
        hideRenderedSlice(slices, secondLeft, secondTop, secondWidth, secondHeight);
        if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        int rowTop = Math.min(firstTop, secondTop) - 28;
        int labelWidth = Math.max(secondWidth, 162);
        TextView icon = text(context, H2725822d._se_v1("").intern(), 16, -1, true);
        icon.setGravity(17);
        GradientDrawable iconBackground = new GradientDrawable();
        iconBackground.setShape(GradientDrawable.OVAL);
        iconBackground.setColor(-45745);
        icon.setBackground(iconBackground);
        int iconSize = sourceDp(46);
        float iconHeight = sourceDp(46);
        float iconLeft = sourceDp(firstLeft + offsetX - 3);
        int shiftedTop = rowTop + offsetY;
        layout.addView(icon, LayoutHelper.createFrame(iconSize, iconHeight, 51, iconLeft, sourceDp(shiftedTop + 31), 0.0F, 0.0F));
        TextView label = text(context, H2725822d._se_v1("").intern(), 17, -16777216, true);
        label.setGravity(19);
        label.setSingleLine(true);
        layout.addView(label,
                LayoutHelper.createFrame(sourceDp(labelWidth), sourceDp(109), 51, sourceDp(secondLeft + offsetX), sourceDp(shiftedTop), 0.0F, 0.0F));
    }

    private boolean replaceMessageId(ArrayList<ChatMessageItem> messages, String messageId, ChatMessageItem replacement) {
        boolean replaced = false;
        if (messages != null && !TextUtils.isEmpty(messageId) && replacement != null) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                ChatMessageItem existing = messages.get(i);
                if (existing != null && TextUtils.equals(existing.messageId, messageId)) {
                    messages.set(i, replacement);
                    replaced = true;
                }
            }
        }
        return replaced;
    }

    private void replaceOptimisticTextSend(String optimisticId, ChatMessageItem item, boolean persist) {
        if (item == null) {
            return;
        }
        if (!TextUtils.equals(optimisticId, item.messageId)) {
            removeMessageId(chatMessages, item.messageId);
            removeMessageId(locallyConfirmedMessages, item.messageId);
        }
        boolean replacedInChat = replaceMessageId(chatMessages, optimisticId, item);
        boolean replacedInConfirmed = replaceMessageId(locallyConfirmedMessages, optimisticId, item);
        if (!replacedInChat) {
            chatMessages.add(item);
        }
        if (!replacedInConfirmed) {
            locallyConfirmedMessages.add(item);
        }
        removeSharedConfirmedMessage(optimisticId);
        removeControllerConfirmedMessage(optimisticId);
        rememberSharedConfirmedMessage(item);
        if (persist) {
            rememberPersistedConfirmedMessage(item);
            rememberCurrentPeerForChatList();
        }
        rememberControllerConfirmedMessage(item);
        sortChatMessages();
        trimLocallyConfirmedMessages();
    }

    private void requestKeyboardForInput(Context context) {
        voiceInputMode = false;
        updateVoiceInputModeViews();
        if (panelMode != 0 || longPressMode != 0) {
            panelMode = 0;
            longPressMode = 0;
            rebuild(context);
        }
        // retried while the layout settles after a rebuild
        AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 30L);
        AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 160L);
        AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 360L);
    }
}
