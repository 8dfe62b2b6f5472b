package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.GatChatMessageScrollView;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate,
        NotificationCenter.NotificationCenterDelegate {

    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();

    private FrameLayout root;
    private FrameLayout content;

    private boolean chatHistoryLoaded;
    private boolean chatHistoryLoading;

    private String chatErrorText = "";
    private boolean multiSelectMode;

    private int realMessageBottomInsetPx;
    private LinearLayout realMessageContentView;
    private View realMessageLayerView;
    private int realMessageNextTopPx;
    private GatChatMessageScrollView realMessageScrollView;

    private final HashMap<Integer, ChatMessageItem> multiSelectMessageItems = new HashMap<>();

    private final HashMap<Integer, FrameLayout> multiSelectBubbleViews = new HashMap<>();

    private final HashMap<Integer, ChatMessageCell> multiSelectNativeCells = new HashMap<>();

    private final HashMap<Integer, TextView> multiSelectSelectorViews = new HashMap<>();

    private static final class NativeTextBubbleMetrics {
        final int widthPx;
        final int heightPx;
        final int textWidthPx;
        final int textTopPx;
        final int textHeightPx;
        final int footerTopPx;

        NativeTextBubbleMetrics(int widthPx, int heightPx, int textWidthPx, int textTopPx, int textHeightPx, int footerTopPx) {
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.textWidthPx = textWidthPx;
            this.textTopPx = textTopPx;
            this.textHeightPx = textHeightPx;
            this.footerTopPx = footerTopPx;
        }
    }

    private void addRealMessageBubble(Context context, FrameLayout parent, ChatMessageItem message, int topPx, int heightPx) {
        if (message != null && message.isRecallNotice()) {
            TextView notice = text(context, message.recallNoticeText(), 12, 0xFF777777, false);
            notice.setGravity(Gravity.CENTER);
            GatSliceStateRenderer.addViewPx(parent, notice, 120, topPx, 885, heightPx);
            return;
        }
        boolean outgoing = message.outgoing;
        int avatarX = outgoing ? 969 : 24;
        boolean phoneCall = message.isPhoneCall();
        boolean redPacket = message.isRedPacket();
        boolean transfer = message.isTransfer();
        boolean financeOrder = message.isFinanceOrder();
        boolean contactCard = message.isContactCard();
        boolean groupCard = message.isGroupCard();
        boolean file = message.isFile();
        boolean burnAfterReading = message.isBurnAfterReading();
        boolean shakeMessage = message.isShakeMessage();
        // Card-like messages draw their own background and skip the text footer
        boolean specialMessage = redPacket || transfer || financeOrder || contactCard || groupCard || file || burnAfterReading || shakeMessage;
        int bubbleWidth = redPacket || transfer ? 520 : financeOrder ? 720 : contactCard || groupCard ? 550 : file ? 520 : burnAfterReading ? 500 : shakeMessage ? 500 : phoneCall ? message.phoneCallBubbleWidthPx() : message.isImage() ? imageBubbleSizePx(message)[0] : message.isVoiceMessage() ? 520 : nativeTextBubbleMetrics(message).widthPx;
        int bubbleX = shakeMessage ? (1125 - bubbleWidth) / 2 : outgoing ? 951 - bubbleWidth : 174;
        if (!shakeMessage) {
            int avatarTopPx = Math.max(0, heightPx - 132);
            View avatarView = addMessageAvatarPx(context, parent, outgoing, outgoing ? R.drawable.im_chat_avatar_duck : R.drawable.im_chat_avatar_nezha, avatarX, topPx + avatarTopPx, 132, 132);
            bindMessageAvatarClick(context, avatarView, outgoing);
        }

        FrameLayout bubble = new FrameLayout(context);
        boolean multiSelected = isMultiSelected(message);
        if (specialMessage) {
            bubble.setBackgroundColor(Color.TRANSPARENT);
        } else if (phoneCall && outgoing) {
            bubble.setBackgroundResource(message.isCompactPhoneCall() ? R.drawable.im_chat_detail_s6_10_x433_y742_w416_h143 : R.drawable.im_chat_detail_s6_7_x199_y1025_w650_h143);
        } else {
            applyNativeMessageBubbleBackground(context, bubble, outgoing, message.isImage());
        }
        bubble.setClickable(true);
        disableTapFeedback(bubble);
        bubble.setOnClickListener(v -> handleMessageBubbleClick(context, message));
        bubble.setOnLongClickListener(v -> {
            selectLongPressMessage(message);
            if (message.isPlayableAudio()) {
                showVoiceMessageActions(context, message);
                return true;
            }
            showLongPressMode(context, longPressModeForMessage(message), v);
            return true;
        });
        GatSliceStateRenderer.addViewPx(parent, bubble, bubbleX, topPx, bubbleWidth, heightPx);
        if (!specialMessage && multiSelected) {
            View selectedOverlay = new View(context);
            selectedOverlay.setBackground(roundRect(Color.TRANSPARENT, 18, 0xFF168DFF));
            bubble.addView(selectedOverlay, LayoutHelper.createFrame(-1, -1));
        }
        int messageId = messageIntId(message);
        if (multiSelectMode && messageId > 0 && !message.isVoiceMessage()) {
            multiSelectMessageItems.put(messageId, message);
            multiSelectBubbleViews.put(messageId, bubble);
        }

        boolean hasDuration = message.hasDuration();
        if (message.hasReplySummary()) {
            View replyPipe = new View(context);
            replyPipe.setBackgroundColor(0xFF1E88FF);
            GatSliceStateRenderer.addViewPx(bubble, replyPipe, 30, 26, 6, 42);
            TextView replyText = text(context, message.replySummary, 12, 0xFF2F5F9F, true);
            replyText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            replyText.setSingleLine(true);
            replyText.setEllipsize(TextUtils.TruncateAt.END);
            GatSliceStateRenderer.addViewPx(bubble, replyText, 48, 24, bubbleWidth - 86, 46);
        }

        if (phoneCall) {
            addPhoneCallMessageContent(context, bubble, message, bubbleWidth);
        } else if (redPacket) {
            addRedPacketMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (transfer) {
            addTransferMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (financeOrder) {
            addFinanceOrderMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (contactCard) {
            addContactCardMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (groupCard) {
            addGroupCardMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (file) {
            addFileMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (burnAfterReading) {
            addBurnAfterReadingMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (shakeMessage) {
            addShakeMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (message.isVoiceMessage()) {
            addVoiceMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (message.isImage()) {
            addImageMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else {
            NativeTextBubbleMetrics textMetrics = nativeTextBubbleMetrics(message);
            TextView content = text(context, message.content, 16, Theme.getColor(outgoing ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn), false);
            configureNativeMessageTextView(content);
            GatSliceStateRenderer.addViewPx(bubble, content, 36, textMetrics.textTopPx, textMetrics.textWidthPx, textMetrics.textHeightPx);
        }
        if (!specialMessage && hasDuration && !message.isVoiceMessage() && !phoneCall) {
            TextView duration = text(context, message.durationText, 12, 0xFF5C5C5C, false);
            duration.setGravity(Gravity.LEFT);
            GatSliceStateRenderer.addViewPx(bubble, duration, 42, heightPx - 76, 120, 40);
        }
        if (!specialMessage && !message.isVoiceMessage() && !phoneCall) {
            int timeRightInset = outgoing ? 54 : 0;
            int timeColor = Theme.getColor(outgoing ? Theme.key_chat_outTimeText : Theme.key_chat_inTimeText);
            TextView time = text(context, message.timeText, 11, timeColor, false);
            time.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            GatSliceStateRenderer.addViewPx(bubble, time, 36, nativeTextBubbleMetrics(message).footerTopPx, bubbleWidth - 78 - timeRightInset, 39);
            addOutgoingReadReceipt(context, bubble, message, bubbleWidth, heightPx);
        }
        if (multiSelectMode && !message.isVoiceMessage()) {
            String selectorText = multiSelected ? StringDecoder.decode("").intern() : "";
            TextView selector = text(context, selectorText, 16, 0xFFFFFFFF, true);
            selector.setGravity(Gravity.CENTER);
            selector.setBackground(roundRect(multiSelected ? 0xFF168DFF : 0xFFFFFFFF, 12, 0xFF168DFF));
            selector.setClickable(true);
            selector.setOnClickListener(v -> toggleMultiSelectedMessage(context, message));
            disableTapFeedback(selector);
            if (messageId > 0) {
                multiSelectSelectorViews.put(messageId, selector);
            }
            int selectorX = outgoing ? bubbleX - 46 : bubbleX + bubbleWidth + 16;
            GatSliceStateRenderer.addViewPx(parent, selector, selectorX, topPx + Math.max(24, heightPx / 2 - 18), 36, 36);
        }
    }

    private void addRealMessageLayer(Context context, int messageShiftPx) {
        multiSelectMessageItems.clear();
        multiSelectBubbleViews.clear();
        multiSelectNativeCells.clear();
        multiSelectSelectorViews.clear();
        realMessageScrollView = null;
        realMessageContentView = null;
        realMessageNextTopPx = 0;
        realMessageBottomInsetPx = 0;
        FrameLayout layer = new FrameLayout(context);
        layer.setClipChildren(false);
        layer.setClipToPadding(false);
        FrameLayout.LayoutParams layerParams = new FrameLayout.LayoutParams(-1, -1, Gravity.LEFT | Gravity.TOP);
        layerParams.topMargin = AndroidUtilities.dp(s(108));
        layerParams.bottomMargin = inputStackBottomMarginPx(panelHeightDp() + 80);
        root.addView(layer, layerParams);
        content = layer;
        realMessageLayerView = layer;

        if (chatMessages.isEmpty() && (chatHistoryLoading || !chatHistoryLoaded)) {
            return;
        }
        if (!TextUtils.isEmpty(chatErrorText) && chatMessages.isEmpty()) {
            addCenteredStateText(context, layer, chatErrorText);
            return;
        }
        if (chatMessages.isEmpty()) {
            addCenteredStateText(context, layer, StringDecoder.decode("").intern());
            return;
        }

        GatChatMessageScrollView scrollView = new GatChatMessageScrollView(context);
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setVerticalScrollBarEnabled(false);
        layer.addView(scrollView, LayoutHelper.createFrame(-1, -1));

        LinearLayout messagesLayout = new LinearLayout(context);
        messagesLayout.setOrientation(LinearLayout.VERTICAL);
        messagesLayout.setClipChildren(false);
        messagesLayout.setClipToPadding(false);
        messagesLayout.setPadding(0, AndroidUtilities.dp(sourceDp(51)), 0, AndroidUtilities.dp(sourceDp(192)));
        Theme.createChatResources(context, false);
        for (ChatMessageItem message : chatMessages) {
            addRealMessageRow(context, messagesLayout, message);
        }
        scrollView.addView(messagesLayout, new FrameLayout.LayoutParams(-1, -2));
        realMessageScrollView = scrollView;
        realMessageContentView = messagesLayout;
        realMessageNextTopPx = 0;
        realMessageBottomInsetPx = 192;
        scrollView.pinToBottomOnNextLayout();
    }

}
