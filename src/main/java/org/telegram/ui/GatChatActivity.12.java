package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.List;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private FrameLayout root;
    private int panelMode = 0;
    private int longPressMode = 0;
    private boolean selectedMessageOutgoing = false;
    private boolean globalMessageRecallAllowed;
    private boolean voiceRecording;
    private TextView topTitleTextView;
    private TextView topStatusTextView;
    private TextView multiSelectCountView;

    private View activeBottomPanel;
    private View inputBarView;
    private View replyPreviewView;
    private int replyToMessageId;
    private String replyToSummary = "";
    private final ArrayList<Integer> multiSelectedMessageIds = new ArrayList<>();
    private int longPressAnchorLeftPx = Integer.MIN_VALUE;
    private int longPressAnchorTopPx;
    private int longPressAnchorRightPx;
    private int longPressAnchorBottomPx;

    private void buildMorePanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundColor(Color.WHITE);
        int height = s(200);
        int panelGravity = Gravity.BOTTOM;
        root.addView(panel, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, height, panelGravity, 0, 0, 0, 0));
        activeBottomPanel = panel;

        View topLine = new View(context);
        topLine.setBackgroundColor(0xff808080);
        panel.addView(topLine, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, 1, Gravity.TOP));
        attachMorePanelSwipe(context, panel, panelMode == 6 ? 9 : 8);

        boolean shortPanel = panelMode == 6;
        if (shortPanel) {
            int saveIcon = android.R.drawable.ic_menu_save;
            int savePos = 55;
            int saveY = morePanelRowTopDp(0);
            String saveLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, saveIcon, saveLabel, savePos, saveY);

            int alarmIcon = android.R.drawable.ic_lock_idle_alarm;
            int alarmPos = 153;
            int alarmY = morePanelRowTopDp(0);
            String alarmLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, alarmIcon, alarmLabel, alarmPos, alarmY);
        } else {
            int mediaIcon = R.drawable.im_chat_more_camera;
            int mediaPos = 38;
            int mediaY = morePanelRowTopDp(0);
            String mediaLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, mediaIcon, mediaLabel, mediaPos, mediaY);

            int albumIcon = R.drawable.im_chat_more_album;
            int albumPos = 137;
            int albumY = morePanelRowTopDp(0);
            String albumLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, albumIcon, albumLabel, albumPos, albumY);

            int redPacketIcon = R.drawable.im_chat_more_redpacket;
            int redPacketPos = 237;
            int redPacketY = morePanelRowTopDp(0);
            String redPacketLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, redPacketIcon, redPacketLabel, redPacketPos, redPacketY);

            int transferIcon = R.drawable.im_chat_more_transfer;
            int transferPos = 320;
            int transferY = morePanelRowTopDp(0);
            String transferLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, transferIcon, transferLabel, transferPos, transferY);

            int callIcon = R.drawable.im_chat_more_call;
            int callPos = 38;
            int callY = morePanelRowTopDp(1);
            String callLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, callIcon, callLabel, callPos, callY);

            int contactIcon = R.drawable.im_chat_more_card;
            int contactPos = 237;
            int contactY = morePanelRowTopDp(1);
            String contactLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, contactIcon, contactLabel, contactPos, contactY);

            int sliceIcon = R.drawable.im_chat_detail_s8_2_x928_y2159_w122_h86;
            int slicePos = 320;
            int sliceY = morePanelRowTopDp(1);
            String sliceLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, sliceIcon, sliceLabel, slicePos, sliceY);
        }
    }

    private void buildMultiSelectToolbar(Context context) {
        FrameLayout toolbar = new FrameLayout(context);
        toolbar.setBackgroundColor(0xffe8f6ff);
        int toolbarGravity = Gravity.BOTTOM;
        int toolbarHeight = s(80);
        root.addView(toolbar, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, toolbarHeight, toolbarGravity, 0, 0, 0, s(panelHeightDp())));
        inputBarView = toolbar;
        applyKeyboardInsetToInputStack();
        toolbar.bringToFront();

        StringBuilder countBuilder = new StringBuilder();
        countBuilder.append(StringDecoder._se_v1("").intern());
        countBuilder.append(multiSelectedMessageIds.size());
        countBuilder.append(StringDecoder._se_v1("").intern());
        TextView count = text(context, countBuilder.toString(), 16, 0xff000000, true);
        count.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        multiSelectCountView = count;
        toolbar.addView(count, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(20), 0, s(180), 0));

        String deleteLabel = StringDecoder._se_v1("").intern();
        int deleteBg = 0xffe53935;
        int deleteFg = 0xffffffff;
        TextView delete = multiSelectButton(context, deleteLabel, deleteBg, deleteFg);
        delete.setOnClickListener(v -> deleteMultiSelectedMessages(context));
        toolbar.addView(delete, LayoutHelper.createFrame(s(76), s(40), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(102), 0));

        String cancelLabel = StringDecoder._se_v1("").intern();
        int cancelBg = 0xffffffff;
        int cancelFg = 0xff333333;
        TextView cancel = multiSelectButton(context, cancelLabel, cancelBg, cancelFg);
        cancel.setOnClickListener(v -> {
            exitMultiSelectMode();
            rebuild(context);
        });
        toolbar.addView(cancel, LayoutHelper.createFrame(s(76), s(40), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(18), 0));
    }

    private void buildRealBottomPanel(Context context, int state) {
        if (longPressMode != 0) return;
        if (panelMode == 0) return;
        if (panelMode == 3) {
            buildEmojiGridPanel(context);
            return;
        }
        if (isFavoritePanel()) {
            buildFavoritePanel(context);
            return;
        }
        if (panelMode == 2 || panelMode == 6) {
            buildMorePanel(context);
            return;
        }
        addRealPanelOverlay(context, state);
    }

    private void buildReplyPreview(Context context) {
        if (replyToMessageId <= 0) return;
        FrameLayout preview = new FrameLayout(context);
        preview.setBackground(roundRect(0xfff3f8ff, 10, 0xff91bfff));
        int previewGravity = Gravity.BOTTOM;
        root.addView(preview, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, s(42), previewGravity, s(14), 0, s(14), s(panelHeightDp() + 84)));
        replyPreviewView = preview;
        applyKeyboardInsetToInputStack();
        preview.bringToFront();

        View bar = new View(context);
        bar.setBackgroundColor(0xff168dff);
        preview.addView(bar, LayoutHelper.createFrame(s(4), s(28), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(10), 0, 0, 0));

        String replyPrefix = StringDecoder._se_v1("").intern();
        StringBuilder preText = new StringBuilder();
        preText.append(replyPrefix);
        preText.append(replyToSummary);
        int preSize = 13;
        int preColor = 0xff245e9f;
        TextView preTextView = text(context, preText.toString(), preSize, preColor, true);
        preTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        preTextView.setSingleLine(true);
        preTextView.setEllipsize(TextUtils.TruncateAt.END);
        int preWidth = FrameLayout.LayoutParams.MATCH_PARENT;
        int preHeight = FrameLayout.LayoutParams.MATCH_PARENT;
        preview.addView(preTextView, LayoutHelper.createFrame(preWidth, preHeight, Gravity.LEFT | Gravity.TOP, s(24), 0, s(44), 0));

        String replyClose = StringDecoder._se_v1("").intern();
        TextView close = text(context, replyClose, 20, 0xff245e9f, true);
        close.setGravity(Gravity.CENTER);
        close.setClickable(true);
        close.setOnClickListener(v -> {
            clearReplyTarget();
            rebuild(context);
        });
        preview.addView(close, LayoutHelper.createFrame(s(36), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
    }

    private void buildRuntimeLongPressMenu(Context context, FrameLayout overlay) {
        ChatMessageItem selectedItem = currentSelectedChatMessageItem();
        boolean outgoing = selectedItem != null ? selectedItem.outgoing : selectedMessageOutgoing;
        boolean imageMode = selectedItem != null ? selectedItem.isImage() : isImageLongPressMode();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();

        String copyLabel = StringDecoder._se_v1("").intern();
        int copyIcon = R.drawable.im_chat_longpress_icon_copy;
        addRuntimeMenuItem(labels, icons, copyLabel, copyIcon);

        if (imageMode) {
            String addedLabel = StringDecoder._se_v1("").intern();
            int addedIcon = R.drawable.im_chat_longpress_icon_add_emoji;
            addRuntimeMenuItem(labels, icons, addedLabel, addedIcon);
        }
        if (!(selectedItem != null && selectedItem.isVoiceMessage())) {
            String forwardLabel = StringDecoder._se_v1("").intern();
            int forwardIcon = R.drawable.im_chat_longpress_icon_forward;
            addRuntimeMenuItem(labels, icons, forwardLabel, forwardIcon);

            String multiLabel = StringDecoder._se_v1("").intern();
            int multiIcon = R.drawable.im_chat_longpress_icon_multi;
            addRuntimeMenuItem(labels, icons, multiLabel, multiIcon);
        }
        if (!outgoing) {
            String replyLabel = StringDecoder._se_v1("").intern();
            int replyIcon = R.drawable.im_chat_longpress_icon_reply;
            addRuntimeMenuItem(labels, icons, replyLabel, replyIcon);
        }

        String favLabel = StringDecoder._se_v1("").intern();
        int favIcon = R.drawable.im_chat_longpress_icon_favorite;
        addRuntimeMenuItem(labels, icons, favLabel, favIcon);

        String pinLabel = StringDecoder._se_v1("").intern();
        int pinIcon = R.drawable.im_chat_longpress_icon_pin;
        addRuntimeMenuItem(labels, icons, pinLabel, pinIcon);

        if (globalMessageRecallAllowed) {
            String recallLabel = StringDecoder._se_v1("").intern();
            int recallIcon = R.drawable.im_chat_longpress_icon_recall;
            addRuntimeMenuItem(labels, icons, recallLabel, recallIcon);
        }

        String deleteLabel = StringDecoder._se_v1("").intern();
        int deleteIcon = R.drawable.im_chat_longpress_icon_delete;
        addRuntimeMenuItem(labels, icons, deleteLabel, deleteIcon);
        addRuntimeMenuItem(labels, icons, StringDecoder._se_v1("").intern(), 0);
        addRuntimeLongPressPanel(context, overlay, labels, icons);
    }

    private boolean buildSlicePage(Context context) {
        int state = currentSliceState();
        List<GatSliceStateRenderer.RenderedSlice> renderedSlices = GatSliceStateRenderer.drawChatDetailState(root, context, state);
        boolean usableChatDetailSlices = hasUsableChatDetailSlices(renderedSlices);
        if (!usableChatDetailSlices && !shouldUseRealChatData()) {
            root.removeAllViews();
            return false;
        }
        if (!usableChatDetailSlices) {
            buildTopBar(context);
            addRealFallbackMessageBackground(state);
        }
        if (panelMode == 5 && state == 4) {
            applyZodiacFavoriteTabOverlay(context, root, renderedSlices);
        }
        bindChatSliceActions(context, state, renderedSlices);
        if (longPressMode != 0) {
            buildLongPressOverlay(context);
        }
        return true;
    }

    private void buildTopBar(Context context) {
        View topBg = new View(context);
        topBg.setBackgroundColor(0xfff1f1f1);
        addView(root, topBg, 375, 51, 0, 0);
        addImage(root, context, R.drawable.im_chat_detail_top_bar_bg, 375, 56, 0, 51, ImageView.ScaleType.FIT_XY);

        int titleY = Math.round(4.0f) + 51;

        FrameLayout back = new FrameLayout(context);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        int backW = 48;
        int backH = 48;
        int backX = 3;
        back.addView(cutImage(context, R.drawable.im_chat_detail_back_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(14), s(18), Gravity.CENTER));
        addView(root, back, backW, backH, backX, titleY);

        FrameLayout title = new FrameLayout(context);
        title.setClickable(true);
        title.setOnClickListener(v -> advanceLongPressMode(context));
        int titleW = 190;
        int titleH = 42;
        int titleX = 93;
        int titleYY = 66;
        addView(root, title, titleW, titleH, titleX, titleYY);
        topTitleTextView = text(context, chatTitle(), 19, 0xff000000, true);
        topTitleTextView.setGravity(Gravity.CENTER);
        topTitleTextView.setSingleLine(true);
        topTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        int titleViewW = 150;
        int titleViewH = 25;
        int titleGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        title.addView(topTitleTextView, LayoutHelper.createFrame(s(titleViewW), s(titleViewH), titleGravity));

        topStatusTextView = text(context, topStatusText(), 11, topStatusColor(), false);
        topStatusTextView.setGravity(Gravity.CENTER);
        topStatusTextView.setSingleLine(true);
        topStatusTextView.setEllipsize(TextUtils.TruncateAt.END);
        int statusW = 180;
        int statusH = 17;
        int statusYOffset = 24;
        title.addView(topStatusTextView, LayoutHelper.createFrame(s(statusW), s(statusH), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(statusYOffset), 0, 0));

        FrameLayout more = new FrameLayout(context);
        more.setClickable(true);
        more.setOnClickListener(v -> openChatInfo());
        int moreW = 56;
        int moreH = 48;
        int moreX = 304;
        addView(root, more, moreW, moreH, moreX, titleY);
        more.addView(cutImage(context, R.drawable.im_chat_detail_more_dots, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(20), s(6), Gravity.CENTER));
    }

    private static String burnAfterReadingDisplayText(String content) {
        boolean empty = TextUtils.isEmpty(content);
        String fallback = StringDecoder._se_v1("").intern();
        if (empty) {
            return fallback;
        }
        String text = content.trim();
        String burnPrefix = StringDecoder._se_v1("").intern();
        if (text.startsWith(burnPrefix)) {
            text = text.substring(6).trim();
        }
        return TextUtils.isEmpty(text) ? fallback : text;
    }

    private boolean canForwardSelectedMessage(Context context, MessageObject message) {
        if (message == null || message.messageOwner == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (message.isVoice()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (message.getId() <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (message.messageOwner.noforwards) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean canRevokeSelectedMessage(Context context) {
        if (globalMessageRecallAllowed) {
            return true;
        }
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        return false;
    }

    private boolean canShowRecallStatusSubMenu() {
        if (shouldUseRealChatData()) {
            return globalMessageRecallAllowed;
        }
        return longPressMode == 3;
    }

    private void cancelVoiceRecording() {
        if (!voiceRecording) return;
        voiceRecording = false;
        stopVoiceRecordTimer();
        hideVoiceRecordHint();
        updateVoiceInputModeViews();
        MediaController.getInstance().stopRecording(0, false, 0, false, 0L);
    }

    private void captureLongPressAnchor(View source) {
        if (source == null || root == null || root.getWidth() <= 0) {
            clearLongPressAnchor();
            return;
        }
        int[] rootLocation = new int[2];
        int[] sourceLocation = new int[2];
        root.getLocationOnScreen(rootLocation);
        source.getLocationOnScreen(sourceLocation);
        // Map screen coordinates onto the 1125 x 2436 design canvas
        float rootWidth = Math.max(1, root.getWidth());
        float scale = 1125.0f / rootWidth;
        int leftPx = Math.round((sourceLocation[0] - rootLocation[0]) * scale);
        int topPx = Math.round((sourceLocation[1] - rootLocation[1]) * scale);
        int rightPx = Math.round((sourceLocation[0] - rootLocation[0] + source.getWidth()) * scale);
        int bottomPx = Math.round((sourceLocation[1] - rootLocation[1] + source.getHeight()) * scale);
        longPressAnchorLeftPx = clampPx(leftPx, 0, 1125);
        longPressAnchorTopPx = clampPx(topPx, 0, 2436);
        longPressAnchorRightPx = clampPx(Math.max(rightPx, longPressAnchorLeftPx + 1), 0, 1125);
        longPressAnchorBottomPx = clampPx(Math.max(bottomPx, longPressAnchorTopPx + 1), 0, 2436);
    }

    private TextView cardTypeText(Context context, String value, int color) {
        TextView typeText = text(context, value, 12, color, true);
        typeText.setIncludeFontPadding(true);
        typeText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        typeText.setSingleLine(true);
        typeText.setLineSpacing(0, 1.0f);
        return typeText;
    }

    private String channelDiagPreview(String value) {
        if (value == null) {
            return "";
        }
        String compact = value.replace('\n', ' ').trim();
        return compact.length() > 48 ? compact.substring(0, 48) + StringDecoder._se_v1("").intern() : compact;
    }

    private GradientDrawable chatBubbleDrawable(boolean outgoing, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(outgoing ? 0xffddffc7 : 0xffffffff);
        float radius = px(20);
        float tail = px(4);
        // The small corner marks the side the bubble points to
        drawable.setCornerRadii(outgoing
                ? new float[]{radius, radius, radius, radius, tail, tail, radius, radius}
                : new float[]{radius, radius, radius, radius, radius, radius, tail, tail});
        if (strokeColor != 0) drawable.setStroke(px(1), strokeColor);
        return drawable;
    }

    public static String chatCardPreviewForContent(String content) {
        GatGroupBotCard groupCard = GatGroupBotCard.parse(content);
        if (groupCard != null) return groupCard.summary();
        String text = content == null ? "" : content.trim();
        GatCollectShare collectShare = GatCollectShare.parse(text);
        if (collectShare != null) return StringDecoder._se_v1("").intern() + collectShare.title;
        String headerPrefix = StringDecoder._se_v1("").intern();
        if (text.startsWith(headerPrefix)) {
            String rest = text.substring(6).trim();
            if (rest.startsWith(StringDecoder._se_v1("").intern()) || rest.startsWith(StringDecoder._se_v1("").intern())) return headerPrefix;
            return text;
        }
        FinanceOrderPayload financePayload = FinanceOrderPayload.parse(text);
        if (financePayload != null) {
            return financePayload.isWithdraw() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        }
        String labelPrefix = StringDecoder._se_v1("").intern();
        if (text.startsWith(labelPrefix)) return labelPrefix;
        String secondLabelPrefix = StringDecoder._se_v1("").intern();
        if (text.startsWith(secondLabelPrefix)) return secondLabelPrefix;
        String thirdLabelPrefix = StringDecoder._se_v1("").intern();
        if (text.startsWith(thirdLabelPrefix)) return thirdLabelPrefix;
        if (isBurnAfterReadingContent(content)) return StringDecoder._se_v1("").intern();
        if (isShakeMessageContent(content)) return StringDecoder._se_v1("").intern();
        ContactCardPayload card = ContactCardPayload.parse(content);
        if (card != null) return StringDecoder._se_v1("").intern() + card.displayName();
        GroupCardPayload groupCard2 = GroupCardPayload.parse(content);
        if (groupCard2 != null) return StringDecoder._se_v1("").intern() + groupCard2.displayTitle();
        return "";
    }
}
