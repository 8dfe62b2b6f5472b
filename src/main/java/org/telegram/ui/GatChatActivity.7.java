package org.telegram.ui;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private View activeBottomPanel;
    private FrameLayout content;
    private boolean globalMessageRecallAllowed;
    private int longPressAnchorBottomPx;
    private int longPressAnchorRightPx;
    private int longPressAnchorTopPx;
    private int longPressMode;
    private boolean longPressRecallSubMenuVisible;
    private int panelMode;
    private boolean qaMatchPsdMessages;
    private FrameLayout realPanelLayer;
    private FrameLayout root;
    private FrameLayout slicePanelLayer;
    private TextView topStatusTextView;
    private TextView topTitleTextView;
    private int longPressAnchorLeftPx = Integer.MIN_VALUE;

    private void addRealPanelOverlay(Context context, int focusedChild) {
        realPanelLayer = null;
        if (panelMode == 0 || focusedChild == 7) {
            return;
        }
        realPanelLayer = new MorePanelSwipeFrameLayout(context);
        realPanelLayer.setClipChildren(false);
        realPanelLayer.setClipToPadding(false);
        root.addView(realPanelLayer, LayoutHelper.createFrame(-1, -1));
        activeBottomPanel = realPanelLayer;
        drawRealPanelLayer(context);
    }

    private void addRealTitleOverlay(Context context) {
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(0xffffffff);
        layout.setClickable(true);
        layout.setOnClickListener(v -> openChatInfo());
        GatSliceStateRenderer.addViewPx(root, layout, 330, 186, 465, 130);

        topTitleTextView = text(context, chatTitle(), 19, 0xff000000, true);
        topTitleTextView.setGravity(Gravity.CENTER);
        topTitleTextView.setSingleLine(true);
        topTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(topTitleTextView, LayoutHelper.createFrame(-1, s(25), Gravity.TOP | Gravity.CENTER_HORIZONTAL, s(20), s(1), s(20), 0));

        topStatusTextView = text(context, topStatusText(), 11, topStatusColor(), false);
        topStatusTextView.setGravity(Gravity.CENTER);
        topStatusTextView.setSingleLine(true);
        topStatusTextView.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(topStatusTextView, LayoutHelper.createFrame(-1, s(17), Gravity.TOP | Gravity.CENTER_HORIZONTAL, s(8), s(24), s(8), 0));
    }

    private void addRedPacketDetailLine(Context context, FrameLayout parent, String label, String value, int topPx) {
        TextView labelView = redPacketText(context, label, 14, 0xff666666, false);
        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        GatSliceStateRenderer.addViewPx(parent, labelView, 172, topPx, 180, 74);
        TextView valueView = redPacketText(context, TextUtils.isEmpty(value) ? StringDecoder.decode("").intern() : value, 14, 0xff000000, true);
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(parent, valueView, 350, topPx, 584, 74);
        View line = new View(context);
        line.setBackgroundColor(0xffe8e8e8);
        GatSliceStateRenderer.addViewPx(parent, line, 172, topPx + 88, 762, 2);
    }

    private void addRedPacketMessageContent(Context context, FrameLayout content, ChatMessageItem item, int contentWidthPx, int cardHeightPx) {
        RedPacketPayload payload = item.redPacketPayload();
        if (payload == null) {
            return;
        }
        ensureRedPacketDetailForCard(context, item, payload);
        final int statusHeightPx = 78;
        final int replyOffsetPx = item.hasReplySummary() ? statusHeightPx : 0;
        final String claimHint = redPacketClaimHint(item, payload);
        final int claimHintHeightPx = TextUtils.isEmpty(claimHint) ? 0 : statusHeightPx;
        final int resolvedCardHeightPx = Math.max(286, cardHeightPx - replyOffsetPx - claimHintHeightPx);
        final int cardWidthPx = contentWidthPx;
        boolean claimed = redPacketClaimedForCard(item, payload);
        FrameLayout card = new FrameLayout(context);
        card.setBackgroundColor(0x00000000);
        card.setElevation(px(2));
        card.setClipChildren(false);
        card.setClipToPadding(false);
        GatSliceStateRenderer.addViewPx(content, card, 0, replyOffsetPx, cardWidthPx, resolvedCardHeightPx);
        ImageView bg = cutImage(context, R.drawable.im_group_redpacket_bg, ImageView.ScaleType.FIT_XY);
        bg.setAlpha(claimed ? 0.58f : 1.0f);
        GatSliceStateRenderer.addViewPx(card, bg, 0, 0, cardWidthPx, resolvedCardHeightPx);
        GatSliceStateRenderer.addViewPx(card, cutImage(context, R.drawable.im_group_redpacket_icon, ImageView.ScaleType.FIT_CENTER), 30, 36, 96, 122);
        TextView greeting = text(context, redPacketCardGreeting(payload.greeting), 12, claimed ? 0xfffff4ec : 0xffffff00, true);
        greeting.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        greeting.setSingleLine(true);
        greeting.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, greeting, 142, 38, cardWidthPx - 174, 48);
        TextView status = text(context, redPacketStatusLine(item, payload), 10, 0xffffffff, false);
        status.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, status, 142, 104, cardWidthPx - 174, 36);
        View divider = new View(context);
        divider.setBackgroundColor(claimed ? 0x88ffd65f : 0xccffd65f);
        GatSliceStateRenderer.addViewPx(card, divider, 0, resolvedCardHeightPx - 74, cardWidthPx, 3);
        TextView service = text(context, StringDecoder.decode("").intern(), 10, 0xffffffff, true);
        service.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        service.setSingleLine(true);
        GatSliceStateRenderer.addViewPx(card, service, 34, resolvedCardHeightPx - 58, 210, 34);
        TextView time = text(context, item.timeText, 10, 0xffffffff, true);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        GatSliceStateRenderer.addViewPx(card, time, contentWidthPx - 126, resolvedCardHeightPx - 58, 96, 34);
        if (!TextUtils.isEmpty(claimHint)) {
            int hintY = replyOffsetPx + resolvedCardHeightPx;
            GatSliceStateRenderer.addViewPx(content, cutImage(context, R.drawable.im_red_chat_icon_small, ImageView.ScaleType.FIT_CENTER), 46, hintY + 12, 46, 58);
            TextView hint = text(context, "", 11, 0xff6f6f6f, true);
            hint.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            hint.setSingleLine(true);
            hint.setEllipsize(TextUtils.TruncateAt.END);
            hint.setText(redPacketClaimHintText(claimHint));
            GatSliceStateRenderer.addViewPx(content, hint, 108, hintY + 10, contentWidthPx - 118, 62);
        }
    }

    private void addRenderedSlice(Context context, FrameLayout layer, List<GatSliceStateRenderer.RenderedSlice> out, int resId, int sliceId, int xPx, int yPx, int wPx, int hPx) {
        ImageView image = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(layer, image, xPx, yPx, wPx, hPx);
        out.add(new GatSliceStateRenderer.RenderedSlice(image, false, sliceId, xPx, yPx, wPx, hPx));
    }

    private void addRightMessage(Context context, int yPx, String text) {
        int avatarBaseYPx = yPx + 4;
        View avatar = addAvatar(content, context, R.drawable.im_chat_avatar_duck, 69, 69, qaMatchPsdMessages ? 277 : 291, qaMatchPsdMessages ? yPx + 1 : avatarBaseYPx);
        bindMessageAvatarClick(context, avatar, true);
        FrameLayout bubble = new FrameLayout(context);
        content.addView(bubble, LayoutHelper.createFrame(s(115), s(72), Gravity.TOP | Gravity.RIGHT, 0, s(yPx), s(92), 0));
        bubble.setClickable(true);
        bubble.setOnLongClickListener(v -> {
            showLongPressMode(context, 7, v);
            return true;
        });
        bubble.setBackground(chatBubbleDrawable(true, 0));
        bubble.setElevation(px(2));
        if (!TextUtils.isEmpty(text)) {
            TextView label = text(context, text, 16, 0xff000000, true);
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            bubble.addView(label, LayoutHelper.createFrame(s(84), -1, Gravity.TOP | Gravity.RIGHT, 0, 0, s(18), 0));
        } else if (panelMode == 3) {
            TextView err = text(context, StringDecoder.decode("").intern(), 12, 0xff1b7b16, true);
            err.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            bubble.addView(err, LayoutHelper.createFrame(-1, s(24), Gravity.BOTTOM | Gravity.RIGHT, 0, 0, s(8), s(5)));
        }
    }

    private void addRuntimeLongPressPanel(Context context, FrameLayout layer, ArrayList<String> labels, ArrayList<Integer> icons) {
        final int itemHeight = 39;
        int panelHeightPx = 12 + labels.size() * itemHeight;
        final int panelWidthPx = 142;
        int desiredLeft = (hasLongPressAnchor()
                ? (longPressAnchorLeftPx + longPressAnchorRightPx) / 6
                : 188) - 71; // align drawer center with bubble center
        int bubbleTop = hasLongPressAnchor() ? longPressAnchorTopPx / 3 : 300;
        int bubbleBottom = hasLongPressAnchor() ? longPressAnchorBottomPx / 3 : 340;
        int left = Math.max(6, Math.min(227, desiredLeft));
        int aboveTop = bubbleTop - panelHeightPx - 8;
        int top = Math.max(107, Math.min(730 - panelHeightPx, aboveTop < 107 ? bubbleBottom + 8 : aboveTop));
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xfff8f8f8, 9, 0xff666666));
        panel.setElevation(px(8));
        panel.setClickable(true);
        layer.addView(panel, LayoutHelper.createFrame(s(panelWidthPx), s(panelHeightPx), Gravity.TOP | Gravity.LEFT, s(left), s(top), 0, 0));
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            FrameLayout row = new FrameLayout(context);
            row.setClickable(true);
            disableTapFeedback(row);
            row.setOnClickListener(v -> onLongPressMenuClicked(context, label));
            panel.addView(row, LayoutHelper.createFrame(-1, s(itemHeight), Gravity.TOP | Gravity.LEFT, 0, s(6 + i * itemHeight), 0, 0));
            View iconView;
            if (StringDecoder.decode("").intern().equals(label)) {
                TextView icon = text(context, StringDecoder.decode("").intern(), 16, 0xffffffff, true);
                icon.setGravity(Gravity.CENTER);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(0xffff4d4f);
                icon.setBackground(circle);
                iconView = icon;
            } else {
                iconView = cutImage(context, icons.get(i), ImageView.ScaleType.FIT_CENTER);
            }
            row.addView(iconView, LayoutHelper.createFrame(s(24), s(24), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(12), 0, 0, 0));
            TextView text = text(context, label, 17, 0xff000000, true);
            text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            text.setSingleLine(true);
            row.addView(text, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT, s(45), 0, s(8), 0));
        }
        if (longPressRecallSubMenuVisible && globalMessageRecallAllowed) {
            addRuntimeRecallStatusPanel(context, layer, left, top, panelWidthPx, labels.indexOf(StringDecoder.decode("").intern()), itemHeight);
        }
    }

    private void addRuntimeMenuItem(ArrayList<String> labels, ArrayList<Integer> icons, String label, int iconId) {
        if (StringDecoder.decode("").intern().equals(label) && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        labels.add(label);
        icons.add(iconId);
    }

    private void addRuntimeRecallStatusPanel(Context context, FrameLayout layer, int playPanelLeftPx, int playPanelTopPx, int playPanelWidthPx, int triggerIndex, int itemHeightPx) {
        if (triggerIndex < 0) {
            return;
        }
        final int width = 62;
        final int height = 76;
        int desiredLeft = playPanelLeftPx + playPanelWidthPx + 5;
        if (desiredLeft + width > 414 - 43) {
            desiredLeft = Math.max(4, playPanelLeftPx - width - 5);
        }
        int top = playPanelTopPx + 6 + triggerIndex * itemHeightPx;
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xfff8f8f8, 8, 0xff666666));
        panel.setElevation(px(9));
        panel.setClickable(true);
        layer.addView(panel, LayoutHelper.createFrame(s(width), s(height), Gravity.TOP | Gravity.LEFT, s(desiredLeft), s(top), 0, 0));
        String[] statusLabels = new String[]{"", ""};
        for (int i = 0; i < statusLabels.length; i++) {
            final String label = statusLabels[i];
            TextView item = text(context, label, 16, 0xff000000, true);
            item.setGravity(Gravity.CENTER);
            item.setClickable(true);
            disableTapFeedback(item);
            item.setOnClickListener(v -> onLongPressMenuClicked(context, label));
            panel.addView(item, LayoutHelper.createFrame(-1, s(36), Gravity.TOP, 0, s(2 + i * 36), 0, 0));
        }
    }

    private void addSelectedEmojiTabLine(Context context, FrameLayout layer, int tab) {
        int left = 45;
        if (tab == 1) {
            left = 45 + 181;
        } else if (tab == 2) {
            left = 45 + 381;
        } else if (tab == 3) {
            left = 45 + 584;
        }
        addPanelSlicePx(context, layer, R.drawable.im_chat_detail_s2_2_x629_y1902_w95_h11, left, 119, 95, 11);
    }

    private void addSelectedImageToCustomEmoji(Context context) {
        ChatMessageItem item = currentSelectedChatMessageItem();
        if (item == null || item.sourceMessage == null || !hasImageMedia(item.sourceMessage)) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        File file = localImageFile(item.sourceMessage);
        TLRPC.Document document = messageImageDocument(item.sourceMessage);
        String mime = document == null ? StringDecoder.decode("").intern() : document.mime_type;
        longPressMode = 0;
        saveCustomEmojiFromFile(context, file, mime);
    }

    private void addSendFailureNotice(Context context, String text) {
        FrameLayout mark = new FrameLayout(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xffff5555);
        circle.setStroke(px(2), 0xffffffff);
        mark.setBackground(circle);
        content.addView(mark, LayoutHelper.createFrame(s(20), s(20), Gravity.TOP | Gravity.LEFT, s(148), s(189), 0, 0));

        TextView x = text(context, StringDecoder.decode("").intern(), 15, 0xffffffff, true);
        x.setGravity(Gravity.CENTER);
        mark.addView(x, LayoutHelper.createFrame(-1, -1));

        TextView label = text(context, text, 13, 0xff666666, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        content.addView(label, LayoutHelper.createFrame(-1, s(24), Gravity.TOP | Gravity.LEFT, 0, s(215), 0, 0));
    }

    private void addShakeMessageContent(Context context, FrameLayout content, ChatMessageItem item, int contentWidthPx, int cardHeightPx) {
        maybeVibrateForIncomingShake(context, item);
        int replyPx = item.hasReplySummary() ? 70 : 0;
        TextView text = text(context, item.outgoing ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 13, 0xff8a8a8a, false);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(content, text, 0, replyPx, contentWidthPx, Math.max(72, cardHeightPx - replyPx));
    }

    private void addSliceMorePanelOverlay(Context context, int focusedChild) {
        if (shouldUseRealChatData() || !(panelMode == 2 || panelMode == 6)) {
            return;
        }
        if (focusedChild != 8 && focusedChild != 9) {
            return;
        }
        slicePanelLayer = new MorePanelSwipeFrameLayout(context);
        slicePanelLayer.setClipChildren(false);
        slicePanelLayer.setClipToPadding(false);
        root.addView(slicePanelLayer, LayoutHelper.createFrame(-1, -1));
        activeBottomPanel = slicePanelLayer;
        redrawSliceMorePanelOnly(context);
    }

    private void addTransferMessageContent(Context context, FrameLayout content, ChatMessageItem item, int contentWidthPx, int cardHeightPx) {
        TransferPayload payload = item.transferPayload();
        if (payload == null) {
            return;
        }

        int statusHeightPx = 78;
        int replyOffsetPx = item.hasReplySummary() ? statusHeightPx : 0;
        final int resolvedCardHeightPx = Math.max(276, cardHeightPx - replyOffsetPx);
        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(0xffff9f18, 14, 0x00000000));
        card.setElevation(px(2));
        card.setClickable(false);
        card.setClipToOutline(true);
        GatSliceStateRenderer.addViewPx(content, card, 0, replyOffsetPx, contentWidthPx, resolvedCardHeightPx);
        GatSliceStateRenderer.addViewPx(card, cutImage(context, R.drawable.im_transfer_card_icon, ImageView.ScaleType.FIT_CENTER), 28, 34, 116, 96);

        TextView amount = text(context, payload.amountDisplay, 18, 0xffffffff, true);
        amount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        amount.setSingleLine(true);
        amount.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, amount, 160, 34, contentWidthPx - 190, 54);

        View dashedLine = new View(context);
        dashedLine.setBackgroundColor(0x88ffffff);
        GatSliceStateRenderer.addViewPx(card, dashedLine, 158, 96, contentWidthPx - 176, 2);

        boolean hasUserMemo = payload.hasUserMemo();
        if (hasUserMemo) {
            TextView memo = text(context, payload.memo, 12, 0xffffffff, true);
            memo.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            memo.setSingleLine(true);
            memo.setEllipsize(TextUtils.TruncateAt.END);
            GatSliceStateRenderer.addViewPx(card, memo, 160, 105, contentWidthPx - 190, 44);
        }

        TextView status = text(context, payload.displayStatusLine(item.outgoing), hasUserMemo ? 10 : 12, hasUserMemo ? 0xfffff0d8 : 0xffffffff, false);
        status.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, status, 160, hasUserMemo ? 151 : 110, contentWidthPx - 190, hasUserMemo ? 36 : 42);

        View serviceLine = new View(context);
        serviceLine.setBackgroundColor(0x26ffffff);
        GatSliceStateRenderer.addViewPx(card, serviceLine, 0, resolvedCardHeightPx - 66, contentWidthPx, 50);

        TextView service = text(context, StringDecoder.decode("").intern(), 11, 0xfffff0d8, false);
        service.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        service.setSingleLine(true);
        GatSliceStateRenderer.addViewPx(card, service, 32, resolvedCardHeightPx - 62, 180, 38);

        TextView time = text(context, item.timeText, 11, 0xffffffff, false);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        GatSliceStateRenderer.addViewPx(card, time, contentWidthPx - 126, resolvedCardHeightPx - 62, 96, 38);
    }

    private void addView(FrameLayout parent, View view, int wPx, int hPx, int xPx, int yPx) {
        parent.addView(view, LayoutHelper.createFrame(s(wPx), s(hPx), Gravity.TOP | Gravity.LEFT, s(xPx), s(yPx), 0, 0));
    }
}
