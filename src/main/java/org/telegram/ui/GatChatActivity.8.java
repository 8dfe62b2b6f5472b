package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatChatMessageScrollView;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private static final String[] EMOJI_VALUES;

    private FrameLayout root;
    private FrameLayout content;
    private View inputBarView;
    private View replyPreviewView;
    private FrameLayout realPanelLayer;
    private LinearLayout realMessageContentView;
    private GatChatMessageScrollView realMessageScrollView;

    private int qaChatState = 0;
    private int panelMode;
    private int longPressMode;
    private boolean longPressRecallSubMenuVisible;
    private boolean multiSelectMode;
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private final ArrayList<ChatMessageItem> locallyConfirmedMessages = new ArrayList<>();
    private boolean chatHistoryLoaded;
    private String chatHistorySignature = "";

    private int longPressAnchorLeftPx = Integer.MIN_VALUE;
    private int longPressAnchorTopPx;
    private int longPressAnchorRightPx;
    private int longPressAnchorBottomPx;

    private final HashMap<Integer, VoicePlaybackBinding> voicePlaybackBindings = new HashMap<>();

    private void addVoiceMessageContent(Context context, FrameLayout page, ChatMessageItem item, int bubbleWidth, int bubbleHeight) {
        int y = item.hasReplySummary() ? 64 : 0;
        int bubbleColor = item.outgoing ? 0xFF2BBE35 : 0xFF168DFF;
        int indicatorColor = item.outgoing ? 0xFF8FD294 : 0xFF8ABBE5;
        FrameLayout play = new FrameLayout(context);
        play.setBackground(ovalDrawable(bubbleColor, 0));
        play.setClickable(false);
        ImageView playButton = cutImage(context, R.drawable.msg_round_play_m, ImageView.ScaleType.FIT_CENTER);
        playButton.setColorFilter(Color.WHITE);
        play.addView(playButton, LayoutHelper.createFrame(24, 24, Gravity.CENTER));
        GatSliceStateRenderer.addViewPx(page, play, 30, y + 27, 126, 126);

        VoiceWaveformView waveform = new VoiceWaveformView(context);
        waveform.setWaveform(item.playbackMessage != null ? item.playbackMessage.getWaveform() : null, messageIntId(item));
        waveform.setColors(indicatorColor, bubbleColor);
        GatSliceStateRenderer.addViewPx(page, waveform, 176, y + 30, bubbleWidth - 210, 64);

        TextView duration = text(context, item.durationText, 12, 0xFF5C5C5C, false);
        duration.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        GatSliceStateRenderer.addViewPx(page, duration, 176, y + 92, 118, 42);
        int metaRight = item.outgoing ? 42 : 0;
        TextView time = text(context, item.timeText, 12, 0xFF5C5C5C, false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        GatSliceStateRenderer.addViewPx(page, time, bubbleWidth - 220, bubbleHeight - 69, 154 - metaRight, 42);
        addOutgoingReadReceipt(context, page, item, bubbleWidth, bubbleHeight);

        int messageId = messageIntId(item);
        if (messageId > 0) {
            VoicePlaybackBinding binding = new VoicePlaybackBinding(item, playButton, waveform, duration);
            voicePlaybackBindings.put(messageId, binding);
            binding.update();
        }
    }

    private void addWechatEmojiGrid(Context context, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (panelMode != 3) {
            return;
        }
        for (int i = slices.size() - 1; i >= 0; --i) {
            GatSliceStateRenderer.RenderedSlice slice = slices.get(i);
            if (slice.topPx >= 1930 && slice.widthPx >= 120 && slice.widthPx <= 160 && slice.heightPx >= 120 && slice.heightPx <= 150) {
                slice.view.setVisibility(View.GONE);
                slices.remove(i);
            }
        }

        FrameLayout area = new FrameLayout(context);
        area.setBackgroundColor(Color.WHITE);
        area.setClipChildren(true);
        area.setClipToPadding(true);
        GatSliceStateRenderer.addViewPx(realPanelLayer, area, 0, 1999, 1125, 646);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setClipChildren(true);
        scrollView.setClipToPadding(true);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        area.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        FrameLayout grid = new FrameLayout(context);
        grid.setClipChildren(true);
        grid.setClipToPadding(true);
        scrollView.addView(grid, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, sourceDp(((int) Math.ceil(EMOJI_VALUES.length / 6f)) * 150 + 31), Gravity.TOP));
        for (int i = 0; i < EMOJI_VALUES.length; ++i) {
            String emoji = EMOJI_VALUES[i];
            TextView tv = text(context, emoji, 35, Color.BLACK, false);
            tv.setGravity(Gravity.CENTER);
            tv.setClickable(true);
            tv.setOnClickListener(v -> insertDraftText(emoji));
            GatSliceStateRenderer.addViewPx(grid, tv, (i % 6) * 187, 7 + (i / 6) * 150, 187, 130);
        }
    }

    private void advanceLongPressMode(Context context) {
        panelMode = 0;
        longPressMode++;
        longPressRecallSubMenuVisible = false;
        if (longPressMode > 8) {
            longPressMode = 0;
            clearLongPressAnchor();
        }
        rebuild(context);
    }

    private void alignEmojiFavoriteContentSlices(int mode, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (mode < 1 || mode > 4 || slices == null) {
            return;
        }
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (isEmojiFavoriteContentSlice(slice)) {
                moveRenderedSlicePx(slice, slice.leftPx, slice.topPx + 72);
            }
        }
    }

    private void alignEmojiPanelSlices(int mode, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (mode < 1 || mode > 5 || slices == null) {
            return;
        }
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (isEmojiPanelHeaderForegroundSlice(slice)) {
                moveRenderedSlicePx(slice, slice.leftPx, slice.topPx + 48);
            }
        }
    }

    private void alignMemberLongPressPointer(List<GatSliceStateRenderer.RenderedSlice> slices, int mode, int bodyLeftPx, int bodyTopPx) {
        if (!hasLongPressAnchor()) {
            return;
        }
        int[] body = memberLongPressMenuBoundsPx(mode);
        int adjustedBodyTopPx = body[1] + bodyTopPx;
        int bodyBottomPx = adjustedBodyTopPx + body[3];
        int adjustedBodyLeftPx = body[0] + bodyLeftPx;
        int bodyRightPx = adjustedBodyLeftPx + body[2];
        int anchorCenterX = (longPressAnchorLeftPx + longPressAnchorRightPx) / 2;
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (mode < 3 && isMemberLongPressTopPointerSlice(slice)) {
                int desiredX = anchorCenterX - slice.widthPx / 2;
                int minX = adjustedBodyLeftPx + 18;
                int maxX = bodyRightPx - slice.widthPx - 18;
                int pointerX = clampPx(desiredX, minX, maxX);
                // The menu sits above the anchor, so the pointer is flipped to point down at it.
                boolean pointUp = bodyBottomPx < longPressAnchorTopPx;
                int pointerY = pointUp ? bodyBottomPx - slice.heightPx : adjustedBodyTopPx;
                slice.view.setRotation(pointUp ? 180f : 0f);
                moveRenderedSlicePx(slice, pointerX, pointerY);
                return;
            }
            if (isMemberLongPressRightPointerSlice(slice)) {
                slice.view.setVisibility(View.GONE);
                return;
            }
        }
    }

    private void alignMorePanelSlices(int mode, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if ((mode != 8 && mode != 9) || slices == null) {
            return;
        }
        int morePanelSafeLiftPx = morePanelSafeLiftPx();
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            int adjustedTopPx = slice.topPx;
            if (isMorePanelFirstRowForegroundSlice(slice)) {
                adjustedTopPx += 36;
            }
            if (morePanelSafeLiftPx > 0 && isMorePanelSafeAreaSlice(mode, slice)) {
                adjustedTopPx -= morePanelSafeLiftPx;
            }
            if (adjustedTopPx != slice.topPx) {
                moveRenderedSlicePx(slice, slice.leftPx, adjustedTopPx);
            }
        }
    }

    private int anchoredLongPressMenuTopPx(int menuHeightPx, int minTopPx, int maxTopPx) {
        int anchorCenterY = (longPressAnchorTopPx + longPressAnchorBottomPx) / 2;
        int bodyCenterY = (minTopPx + 2200) / 2;
        int downwardTopPx = longPressAnchorBottomPx + 12;
        int upwardTopPx = longPressAnchorTopPx - menuHeightPx - 12;
        // Open below an anchor in the upper half and above one in the lower half,
        // falling back to the other side when the preferred one is out of bounds.
        int desiredTopPx = anchorCenterY <= bodyCenterY ? downwardTopPx : upwardTopPx;
        int alternateTopPx = anchorCenterY <= bodyCenterY ? upwardTopPx : downwardTopPx;
        if ((desiredTopPx < minTopPx || desiredTopPx > maxTopPx) && (alternateTopPx >= minTopPx && alternateTopPx <= maxTopPx)) {
            desiredTopPx = alternateTopPx;
        }
        return clampPx(desiredTopPx, minTopPx, maxTopPx);
    }

    private boolean appendLatestMessageBubble(Context context, ChatMessageItem item) {
        if (context == null || item == null || realMessageContentView == null || realMessageScrollView == null || !shouldUseRealChatData() || isImagePreviewVisible() || longPressMode != 0 || multiSelectMode || chatMessages.isEmpty()) {
            return false;
        }
        ChatMessageItem latest = chatMessages.get(chatMessages.size() - 1);
        if (latest == null || !TextUtils.equals(latest.messageId, item.messageId)) {
            return false;
        }
        addRealMessageRow(context, realMessageContentView, item);
        resizeRealMessageContent();
        scrollRealMessagesToBottom();
        return true;
    }

    private void appendOrRefreshLatestMessage(Context context, ChatMessageItem item, boolean sendPressedAnimation) {
        if (context == null || isImagePreviewVisible()) {
            return;
        }
        if (sendPressedAnimation && appendLatestMessageBubble(context, item)) {
            return;
        }
        refreshMessagesOrRebuild(context);
    }

    private void applyInitialPanel(String from) {
        if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = 3;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = 4;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = 5;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = 5;
            qaChatState = 1;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = 5;
            qaChatState = 2;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = 0;
            qaChatState = 3;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = 1;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = 2;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = 6;
        } else {
            panelMode = 0;
        }
        longPressMode = 0;
    }

    private void applyKeyboardInsetToInputStack() {
        if (content != null && content.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
            params.bottomMargin = inputStackBottomMarginPx(panelHeightDp() + 80);
            content.setLayoutParams(params);
        }
        if (inputBarView != null && inputBarView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inputBarView.getLayoutParams();
            params.bottomMargin = inputStackBottomMarginPx(panelHeightDp());
            inputBarView.setLayoutParams(params);
        }
        if (replyPreviewView != null && replyPreviewView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) replyPreviewView.getLayoutParams();
            params.bottomMargin = inputStackBottomMarginPx(panelHeightDp() + 84);
            replyPreviewView.setLayoutParams(params);
        }
    }

    private void applyMemberReportMenuEntry(Context context, FrameLayout page, List<GatSliceStateRenderer.RenderedSlice> slices, int mode, int bodyLeftPx, int bodyTopPx) {
        if (mode == 3) {
            replaceMemberPinRowWithReport(context, page, slices, bodyLeftPx, bodyTopPx, 208, 1187, 40, 57, 295, 1193, 93, 44);
        } else if (mode == 4) {
            replaceMemberPinRowWithReport(context, page, slices, bodyLeftPx, bodyTopPx, 207, 1166, 40, 57, 297, 1167, 93, 44);
        }
    }

    private void applyMessageRemoval(int messageId, TLObject response) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(messageId);
        applyMessagesRemoval(ids, response);
    }

    private void applyMessagesRemoval(List<Integer> messageIds, TLObject response) {
        if (messageIds == null || messageIds.isEmpty()) {
            return;
        }
        rememberRemovedMessageIds(messageIds);

        for (Integer messageId : messageIds) {
            if (messageId == null) {
                continue;
            }
            removeMessageId(chatMessages, String.valueOf(messageId));
            removeMessageId(locallyConfirmedMessages, String.valueOf(messageId));
            removeSharedConfirmedMessage(String.valueOf(messageId));
            removeControllerConfirmedMessage(String.valueOf(messageId));
        }
        chatHistorySignature = chatHistorySignature(chatMessages);
        if (response instanceof TLRPC.TL_messages_affectedMessages) {
            TLRPC.TL_messages_affectedMessages affected = (TLRPC.TL_messages_affectedMessages) response;
            MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
        }
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        chatHistoryLoaded = false;
        syncDialogPreviewFromVisibleMessages();
        scheduleChatHistoryRefresh(900L);
        if (root != null && !isImagePreviewVisible()) {
            refreshMessagesOrRebuild(root.getContext());
        }
    }

    private void applyMorePanelGestureExclusion(View target) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || target == null) {
            return;
        }
        target.post(() -> {
            int exclusionTop = AndroidUtilities.dp(sourceDp(1546));
            ArrayList<Rect> rects = new ArrayList<>(1);
            rects.add(new Rect(0, exclusionTop, target.getWidth(), target.getHeight()));
            target.setSystemGestureExclusionRects(rects);
        });
    }
}
