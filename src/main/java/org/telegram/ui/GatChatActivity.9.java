package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private boolean chatHistoryLoaded;
    private boolean chatHistoryLoading;
    private ImageView gatLockButton;
    private int panelMode;
    private long peerUserId;
    private int replyToMessageId;
    private FrameLayout root;
    private boolean suppressNativeChatRefresh;
    private String peerDisplayUid = "";
    private String peerName = "";
    private String peerRemark = "";
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private String chatHistorySignature = "";
    private String chatErrorText = "";
    private String replyToSummary = "";

    private void applyNativeLoadedMessages(ArrayList<MessageObject> messages, boolean loadFlag, int loadArg) {
        chatHistoryLoading = false;
        chatHistoryLoaded = true;
        ArrayList<ChatMessageItem> items = chatItemsFromNativeObjects(messages,
                StringDecoder.decode("")
                .intern());
        mergeLocallyConfirmedMessages(items);
        applyNativeMessageItems(items,
                new StringBuilder(StringDecoder.decode("")
                .intern()).append(loadFlag)
                .append(StringDecoder.decode("").intern())
                .append(loadArg).toString(), false);
    }

    private void applyNativeMessageBubbleBackground(Context context, FrameLayout layout, boolean outgoing, boolean mediaBubble) {
        Theme.createChatResources(context, false);
        Theme.MessageDrawable drawable = new Theme.MessageDrawable(mediaBubble ? 1 : 0, outgoing, false);
        layout.setBackground(drawable);
        // keep the bubble drawable sized to the layout
        layout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.max(1, right - left);
            int height = Math.max(1, bottom - top);
            drawable.setTop(0, width, height, false, false);
            drawable.setBounds(0, 0, width, height);
        });
    }

    private void applyNativeMessageItems(ArrayList<ChatMessageItem> items, String reason, boolean newMessages) {
        reconcileOutgoingReadState(items);
        String logPrefix = StringDecoder.decode("").intern();
        String logTag = StringDecoder.decode("")
                .intern();
        if (items != null && !items.isEmpty()) {
            Collections.sort(items, (first, second) -> {
                if (first.date != second.date) {
                    return Integer.compare(first.date, second.date);
                }
                return Integer.compare(first.localOrder, second.localOrder);
            });
            String previousVisualSignature = chatVisualSignature(chatMessages);
            String previousErrorText = this.chatErrorText;
            boolean hadMessages = !chatMessages.isEmpty();
            int previousSize = chatMessages.size();
            ChatMessageItem latestItem = items.get(items.size() - 1);
            int changedCount = 0;
            for (ChatMessageItem item : items) {
                if (upsertChatMessageItem(item)) {
                    changedCount++;
                }
            }
            Collections.sort(chatMessages, (first, second) -> {
                if (first.date != second.date) {
                    return Integer.compare(first.date, second.date);
                }
                return Integer.compare(first.localOrder, second.localOrder);
            });
            chatHistorySignature = chatHistorySignature(chatMessages);
            this.chatErrorText = "";
            syncDialogPreviewFromVisibleMessages();
            markCurrentChatRead(false);
            boolean visualUnchanged = TextUtils.equals(previousVisualSignature, chatVisualSignature(chatMessages));
            boolean visualChanged = !visualUnchanged;
            logNativeChatDetail(logTag,
                    new StringBuilder(logPrefix).append(reason)
                    .append(StringDecoder.decode("").intern())
                    .append(items.size())
                    .append(StringDecoder.decode("").intern())
                    .append(changedCount).append(StringDecoder.decode("").intern())
                    .append(previousSize).append(StringDecoder.decode("").intern())
                    .append(chatMessages.size())
                    .append(StringDecoder.decode("").intern()).append(newMessages)
                    .append(StringDecoder.decode("")
                    .intern()).append(visualChanged).toString());
            if (!isImagePreviewVisible() && (!visualUnchanged || !TextUtils.isEmpty(previousErrorText))) {
                if (suppressNativeChatRefresh) {
                    logNativeChatDetail(logTag,
                            new StringBuilder(logPrefix).append(reason)
                            .append(StringDecoder.decode("")
                            .intern()).append(visualChanged).toString());
                    return;
                }
                FrameLayout root = this.root;
                Context context;
                if (root == null) {
                    context = null;
                } else {
                    context = root.getContext();
                }
                if (context == null) {
                    return;
                }
                // a single new message is appended, anything else refreshes the list
                if (newMessages && changedCount == 1) {
                    appendOrRefreshLatestMessage(context, latestItem, hadMessages);
                } else {
                    refreshMessagesOrRebuild(context);
                }
            }
            return;
        }
        String previousErrorText = this.chatErrorText;
        this.chatErrorText = "";
        logNativeChatDetail(logTag,
                new StringBuilder(logPrefix).append(reason)
                .append(StringDecoder.decode("")
                .intern()).append(!TextUtils.isEmpty(previousErrorText)).toString());
        if ((!TextUtils.isEmpty(previousErrorText) || chatHistoryLoaded && chatMessages.isEmpty()) && this.root != null
                && !isImagePreviewVisible() && !suppressNativeChatRefresh) {
            refreshMessagesOrRebuild(this.root.getContext());
        }
    }

    private void applyNativeNewMessages(ArrayList<MessageObject> messages) {
        String reason = StringDecoder.decode("")
                .intern();
        applyNativeMessageItems(chatItemsFromNativeObjects(messages, reason), reason, true);
    }

    private void applyPeerProfileUpdate(long peerUserId, String peerDisplayUid, String peerName, String remark) {
        if (peerUserId > 0L) {
            this.peerUserId = peerUserId;
        }
        if (!TextUtils.isEmpty(peerDisplayUid)) {
            this.peerDisplayUid = peerDisplayUid;
        }
        if (!TextUtils.isEmpty(peerName)) {
            this.peerName = peerName;
        }
        peerRemark = remark == null ? "" : remark;
        if (root != null && !isImagePreviewVisible()) {
            rebuild(root.getContext());
        }
    }

    private void applyRealChatOverlays(Context context, int state, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (!shouldUseRealChatData()) {
            return;
        }
        hideDefaultChatSlices(slices);
        addConfiguredChatBackgroundOverlay(context);
        int panelState = panelStateForMode();
        addRealTitleOverlay(context);
        addRealMessageLayer(context, panelState);
        buildRealBottomPanel(context, panelState);
        buildInputBar(context);
        if (state == 7 && !chatHistoryLoading && !chatHistoryLoaded) {
            loadChatHistory(false);
        }
    }

    private void applySafeTinyTextMetrics(TextView view) {
        if (view == null) {
            return;
        }
        view.setIncludeFontPadding(true);
        view.setLineSpacing(0.0F, 1.0F);
    }

    private boolean applySuccessfulTextSend(Context context, String text, long peerId, TLObject response, int replyToId,
            String replyQuote, String optimisticId) {
        TLRPC.Message message = messageFromUpdates(response, peerId);
        if (message != null && replyToId > 0 && message.reply_to == null) {
            attachLocalReplyHeader(message, replyToId, replyQuote);
        }
        normalizeOutgoingMessageDateAfterClear(message);
        boolean noOptimisticId = TextUtils.isEmpty(optimisticId);
        int sentMessageId = messageIdFromUpdates(response, peerId);
        int replacesOptimistic = 0;
        if (!noOptimisticId && message == null && sentMessageId <= 0) {
            rollbackOptimisticSend(context, text, replyToId, replyQuote, optimisticId,
                    StringDecoder.decode("").intern());
            return false;
        }
        if (message == null || TextUtils.isEmpty(message.message)) {
            message = createLocalConfirmedTextMessage(text, peerId, response, replyToId, replyQuote);
        }
        ChatMessageItem item = ChatMessageItem.from(message);
        if (item == null) {
            rollbackOptimisticSend(context, text, replyToId, replyQuote, optimisticId,
                    StringDecoder.decode("").intern());
            return false;
        }
        if (!TextUtils.isEmpty(optimisticId) && containsMessageId(chatMessages, optimisticId)) {
            replacesOptimistic = 1;
        }
        boolean hadMessages = !chatMessages.isEmpty();
        if (replacesOptimistic != 0) {
            replaceOptimisticTextSend(optimisticId, item, true);
        } else {
            rememberLocallyConfirmedMessage(item, true);
        }
        chatHistorySignature = chatHistorySignature(chatMessages);
        updateDialogPreview(message);
        processSuccessfulSendUpdates(response);
        if (replacesOptimistic == 0) {
            if (root != null && !isImagePreviewVisible()) {
                appendOrRefreshLatestMessage(root.getContext(), item, hadMessages);
            } else if (context != null && !isImagePreviewVisible()) {
                appendOrRefreshLatestMessage(context, item, hadMessages);
            }
        }
        return true;
    }

    private void applyZodiacFavoriteTabOverlay(Context context, FrameLayout layout,
            List<GatSliceStateRenderer.RenderedSlice> slices) {
        hideRenderedSlice(slices, 226, 1902, 95, 11);
        hideRenderedSlice(slices, 218, 1800, 110, 103);
        hideRenderedSlice(slices, 621, 1823, 112, 56);
        addRenderedSlice(context, layout, slices, R.drawable.im_chat_detail_s1_3_x218_y1800_w110_h103, 3, 218, 1800, 110,
                103);
        addRenderedSlice(context, layout, slices, R.drawable.im_chat_detail_s1_2_x629_y1902_w95_h11, 2, 629, 1902, 95, 11);
        addRenderedSlice(context, layout, slices, R.drawable.im_chat_detail_s1_text_2_x621_y1823_w112_h56, 2, 621, 1823,
                112, 56);
    }

    private void assertPhoneCallItemForQa(ChatMessageItem item, String expectedContent, boolean expectCompact) {
        if (item == null || !item.isPhoneCall() || !TextUtils.equals(expectedContent, item.content)
                || item.isCompactPhoneCall() != expectCompact) {
            throw new IllegalStateException(new StringBuilder(StringDecoder.decode("")
                    .intern()).append(expectedContent).toString());
        }
    }

    private void attachGatLockButton() {
        FrameLayout root = this.root;
        if (root == null) {
            return;
        }
        gatLockButton = GatLockPasswordController.addFloatingLockButton(this, root, 42, 56);
    }

    private void attachLocalReplyHeader(TLRPC.Message message, int reply_to_msg_id, String quote_text) {
        if (message != null && reply_to_msg_id > 0) {
            TLRPC.TL_messageReplyHeader header = new TLRPC.TL_messageReplyHeader();
            header.reply_to_msg_id = reply_to_msg_id;
            header.flags |= 0x10;
            if (!TextUtils.isEmpty(quote_text)) {
                header.quote = true;
                header.quote_text = quote_text;
                header.flags |= 0x40;
            }
            message.reply_to = header;
            message.flags |= 8;
        }
    }

    private void attachMoreItemTouch(Context context, View view, int panelPage, String itemKey) {
        float[] downX = new float[1];
        float[] downY = new float[1];
        view.setClickable(true);
        view.setOnTouchListener((touchedView, event) -> {
            int actionMasked = event.getActionMasked();
            if (actionMasked != MotionEvent.ACTION_DOWN) {
                if (actionMasked != MotionEvent.ACTION_UP) {
                    return true;
                }
                float deltaX = event.getRawX() - downX[0];
                // a horizontal swipe flips the more panel page instead of clicking the item
                if (isHorizontalMoreSwipe(deltaX, event.getRawY() - downY[0])) {
                    if (deltaX < 0.0F && panelPage == 8) {
                        switchMorePanelPage(context, 6);
                    } else if (deltaX > 0.0F && panelPage == 9) {
                        switchMorePanelPage(context, 2);
                    }
                    return true;
                }
                onMoreItemClicked(context, itemKey);
                return true;
            }
            downX[0] = event.getRawX();
            downY[0] = event.getRawY();
            if (touchedView.getParent() != null) {
                touchedView.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        });
    }

    private void attachMorePanelSwipe(Context context, View view, int panelPage) {
        float[] downX = new float[1];
        float[] downY = new float[1];
        view.setClickable(true);
        view.setOnTouchListener((touchedView, event) -> {
            int actionMasked = event.getActionMasked();
            if (actionMasked != MotionEvent.ACTION_DOWN) {
                if (actionMasked != MotionEvent.ACTION_UP) {
                    if (actionMasked != MotionEvent.ACTION_MOVE) {
                        return false;
                    }
                    if (isHorizontalMoreSwipe(event.getRawX() - downX[0], event.getRawY() - downY[0])) {
                        if (touchedView.getParent() != null) {
                            touchedView.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        return true;
                    }
                    return false;
                }
                float deltaX = event.getRawX() - downX[0];
                float deltaY = event.getRawY() - downY[0];
                if (Math.abs(deltaX) > px(56.0F) && Math.abs(deltaX) > Math.abs(deltaY) * 1.25F) {
                    if (deltaX < 0.0F && panelPage == 8) {
                        switchMorePanelPage(context, 6);
                        return true;
                    }
                    if (deltaX > 0.0F && panelPage == 9) {
                        switchMorePanelPage(context, 2);
                    }
                    return true;
                }
                return false;
            }
            downX[0] = event.getRawX();
            downY[0] = event.getRawY();
            if (touchedView.getParent() != null) {
                touchedView.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });
    }

    private int avatarResForKey(String key, long userId) {
        String normalizedKey;
        if (key == null) {
            normalizedKey = "";
        } else {
            normalizedKey = key.trim().toLowerCase(Locale.US);
        }
        if (!normalizedKey.contains(StringDecoder.decode("").intern())
                && !normalizedKey.contains(StringDecoder.decode("").intern())
                && !normalizedKey.contains(StringDecoder.decode("").intern())
                && !normalizedKey.contains(StringDecoder.decode("").intern())) {
            if (!normalizedKey.contains(StringDecoder.decode("").intern())
                    && !normalizedKey.contains(StringDecoder.decode("").intern())
                    && !normalizedKey.contains(StringDecoder.decode("").intern())
                    && !StringDecoder.decode("").intern().equals(normalizedKey)) {
                if (TextUtils.isEmpty(normalizedKey)) {
                    return 0;
                }
                return userId > 0L && userId % 2L == 0L ? R.drawable.im_friends_avatar_2 : R.drawable.im_friends_avatar_1;
            }
            return R.drawable.im_friends_avatar_1;
        }
        return R.drawable.im_friends_avatar_2;
    }

    private void beginReplyToSelectedMessage(Context context) {
        int messageId = currentLongPressMessageIntId();
        if (messageId <= 0) {
            Toast.makeText(context,
                    StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        replyToMessageId = messageId;
        replyToSummary = summarizeReplyContent(currentLongPressMessageContent());
        dismissLongPressOverlay();
        panelMode = 0;
        rebuild(context);
        AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 90L);
    }

    private void bindChatSliceActions(Context context, int state, List<GatSliceStateRenderer.RenderedSlice> slices) {
        bindClick(slices, 58, 208, 46, 62, this::finishFragment);
        bindClick(slices, 990, 234, 63, 20, this::openChatInfo);
        bindLongClick(slices, 284, 378, 349, 230, () -> showLongPressMode(context, 7));
        bindLongClick(slices, 501, 699, 349, 230, () -> showLongPressMode(context, 5));
        bindLongClick(slices, 433, 742, 416, 143, () -> showLongPressMode(context, 5));
        bindLongClick(slices, 199, 1025, 650, 143, () -> showLongPressMode(context, 5));
        bindVoiceInputSlices(context, slices);
        bindSlicesInRect(slices, 830, 1500, 170, 260, () -> toggleEmojiPanel(context));
        bindSlicesInRect(slices, 830, 2200, 170, 260, () -> toggleEmojiPanel(context));
        bindSlicesInRect(slices, 965, 1500, 160, 260, () -> toggleMorePanel(context));
        bindSlicesInRect(slices, 965, 2200, 160, 260, () -> toggleMorePanel(context));
        trackPlusButtonSlices(slices);
        bindEmojiPanelTabs(context, state, slices);
        bindMorePanelSlices(context, state, slices);
        addSliceMorePanelOverlay(context, state);
        applyRealChatOverlays(context, state, slices);
    }

    private void bindClick(List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height,
            Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.matches(x, y, width, height)) {
                slice.view.setClickable(true);
                slice.view.setOnClickListener(view -> action.run());
                break;
            }
        }
    }

    private void bindEmojiPanelTabs(Context context, int state, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (state != 1 && state != 2 && state != 3 && state != 4 && state != 5) {
            return;
        }
        bindSlicesInRect(slices, 0, 1780, 170, 145, () -> switchFavoritePanel(context, 3));
        bindSlicesInRect(slices, 170, 1780, 200, 145, () -> switchFavoritePanel(context, 1));
        bindSlicesInRect(slices, 370, 1780, 220, 145, () -> switchFavoritePanel(context, 4));
        bindSlicesInRect(slices, 560, 1780, 240, 145, () -> switchFavoritePanel(context, 5));
    }

    private void bindLongClick(List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height,
            Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.matches(x, y, width, height)) {
                slice.view.setLongClickable(true);
                slice.view.setOnLongClickListener(view -> {
                    captureLongPressAnchor(view);
                    action.run();
                    return true;
                });
                break;
            }
        }
    }
}
