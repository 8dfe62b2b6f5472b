package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private static final HashMap<String, RedPacketRuntimeState> sharedRedPacketStates = new HashMap<>();
    private final ArrayList<Integer> multiSelectedMessageIds = new ArrayList<>();
    private final HashMap<Integer, ChatMessageItem> multiSelectMessageItems = new HashMap<>();
    private final HashMap<Integer, FrameLayout> multiSelectBubbleViews = new HashMap<>();
    private final HashMap<Integer, org.telegram.ui.Cells.ChatMessageCell> multiSelectNativeCells = new HashMap<>();
    private final HashMap<Integer, TextView> multiSelectSelectorViews = new HashMap<>();
    private final HashMap<Integer, VoicePlaybackBinding> voicePlaybackBindings = new HashMap<>();

    private FrameLayout root;
    private FrameLayout slicePanelLayer;

    private TextView topTitleTextView;
    private TextView topStatusTextView;
    private TextView multiSelectCountView;

    private int panelMode;
    private int longPressMode;
    private boolean multiSelectMode;

    private View realMessageLayerView;
    private boolean nativeChatObserversRegistered;
    private FrameLayout realPanelLayer;

    private String redPacketClaimHint(ChatMessageItem item, RedPacketPayload payload) {
        if (payload == null) {
            return "";
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, false);
        if (state == null) {
            return "";
        }
        boolean ownRedPacket = isOwnRedPacket(item, state);
        String fallbackName = StringDecoder._se_v1("").intern();
        if (ownRedPacket) {
            if (state.openedCount <= 0) {
                return "";
            }
            return firstNonEmpty(state.receiverName, fallbackName)
                    + StringDecoder._se_v1("").intern();
        }
        if (!state.opened) {
            return "";
        }
        String payer = firstNonEmpty(state.senderName, currentPeerNameForBusiness(), fallbackName);
        return StringDecoder._se_v1("").intern()
                + payer
                + StringDecoder._se_v1("").intern();
    }

    private int redPacketClaimHintExtraPx(ChatMessageItem item) {
        return TextUtils.isEmpty(redPacketClaimHint(item, item == null ? null : item.redPacketPayload())) ? 0 : 78;
    }

    private CharSequence redPacketClaimHintText(String hint) {
        SpannableString spannable = new SpannableString(hint);
        int index = hint.lastIndexOf(StringDecoder._se_v1("").intern());
        if (index >= 0) {
            spannable.setSpan(new ForegroundColorSpan(0xFFFF6C00), index, index + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private String redPacketClaimStatusText(RedPacketRuntimeState state, String originalStatus) {
        if (state == null) {
            return originalStatus;
        }
        if (state.opened || state.openedCount > 0 || state.finished && !state.isExpired()) {
            return StringDecoder._se_v1("").intern();
        }
        return originalStatus;
    }

    private boolean redPacketClaimedForCard(ChatMessageItem item, RedPacketPayload payload) {
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, false);
        return state != null && (state.opened || state.openedCount > 0 || state.finished && !state.isExpired());
    }

    private String redPacketDetailAmount(ChatMessageItem item, RedPacketPayload payload, RedPacketRuntimeState state) {
        if (item != null && item.outgoing) {
            if (state != null && !TextUtils.isEmpty(state.amountDisplay)) {
                return state.amountDisplay;
            }
            return payload.amountDisplay;
        }
        if (state != null && state.opened && !TextUtils.isEmpty(state.claimAmountDisplay)) {
            return state.claimAmountDisplay;
        }
        if (state != null && !TextUtils.isEmpty(state.amountDisplay)) {
            return state.amountDisplay;
        }
        return payload.amountDisplay;
    }

    private String redPacketDetailGreeting(RedPacketPayload payload, RedPacketRuntimeState state) {
        if (state != null && !TextUtils.isEmpty(state.greeting)) {
            return state.greeting;
        }
        return payload != null ? payload.greeting : "";
    }

    private String redPacketDetailSender(ChatMessageItem item, RedPacketPayload payload, RedPacketRuntimeState state) {
        if (item != null && item.outgoing) {
            return StringDecoder._se_v1("").intern();
        }
        if (state != null && !TextUtils.isEmpty(state.senderName)) {
            return state.senderName;
        }
        return currentPeerNameForBusiness();
    }

    private String redPacketDetailStatus(ChatMessageItem item, RedPacketRuntimeState state, boolean loading) {
        if (loading) {
            return StringDecoder._se_v1("").intern();
        }
        if (state != null && state.opened) {
            return StringDecoder._se_v1("").intern();
        }
        if (state != null && state.isExpired()) {
            return StringDecoder._se_v1("").intern();
        }
        if (redPacketFullyClaimed(state)) {
            return StringDecoder._se_v1("").intern();
        }
        if (item != null && item.outgoing) {
            return redPacketProgressText(state, StringDecoder._se_v1("").intern());
        }
        if (state != null && !TextUtils.isEmpty(state.message)) {
            return state.message;
        }
        return StringDecoder._se_v1("").intern();
    }

    private String redPacketDetailTime(ChatMessageItem item, RedPacketRuntimeState state) {
        if (state != null && !TextUtils.isEmpty(state.time)) {
            return state.time;
        }
        return item != null ? item.timeText : "";
    }

    private boolean redPacketFullyClaimed(RedPacketRuntimeState state) {
        if (state == null) {
            return false;
        }
        return Math.max(0, state.openedCount) >= Math.max(1, state.count);
    }

    private String redPacketKey(ChatMessageItem item, RedPacketPayload payload) {
        if (payload != null && !TextUtils.isEmpty(payload.redPacketId)) {
            return payload.redPacketId;
        }
        if (item != null && !TextUtils.isEmpty(item.messageId)) {
            return StringDecoder._se_v1("").intern() + item.messageId;
        }
        return "";
    }

    private String redPacketProgressText(RedPacketRuntimeState state, String fallback) {
        if (state == null) {
            return fallback;
        }
        int opened = Math.max(0, state.openedCount);
        int total = Math.max(1, state.count);
        if (state.finished) {
            return StringDecoder._se_v1("").intern() + opened + StringDecoder._se_v1("").intern() + total
                    + StringDecoder._se_v1("").intern();
        }
        if (opened <= 0 && !state.detailLoaded) {
            return fallback;
        }
        return StringDecoder._se_v1("").intern() + opened + StringDecoder._se_v1("").intern() + total
                + StringDecoder._se_v1("").intern();
    }

    private String redPacketReceiverSummary(ChatMessageItem item, RedPacketRuntimeState state) {
        if (state == null || state.openedCount <= 0) {
            return StringDecoder._se_v1("").intern();
        }
        if (!TextUtils.isEmpty(state.receiverName)) {
            String amount = TextUtils.isEmpty(state.receiverAmountDisplay) ? ""
                    : StringDecoder._se_v1("").intern() + state.receiverAmountDisplay;
            String time = TextUtils.isEmpty(state.receiverTime) ? ""
                    : StringDecoder._se_v1("").intern() + state.receiverTime;
            return state.receiverName + amount + time;
        }
        if (item != null && item.outgoing) {
            return StringDecoder._se_v1("").intern() + state.openedCount
                    + StringDecoder._se_v1("").intern() + Math.max(1, state.count)
                    + StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    private RedPacketRuntimeState redPacketRuntimeState(ChatMessageItem item, RedPacketPayload payload, boolean create) {
        String key = redPacketKey(item, payload);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        RedPacketRuntimeState state = sharedRedPacketStates.get(key);
        if (state == null && create) {
            state = new RedPacketRuntimeState();
            state.greeting = payload != null ? payload.greeting : "";
            state.redPacketId = payload != null ? payload.redPacketId : "";
            state.amountDisplay = payload != null ? payload.amountDisplay : "";
            state.claimAmountDisplay = payload != null ? payload.amountDisplay : "";
            state.count = 1;
            sharedRedPacketStates.put(key, state);
        }
        return state;
    }

    private String redPacketSenderText(ChatMessageItem item, RedPacketPayload payload) {
        if (item != null && item.outgoing) {
            return StringDecoder._se_v1("").intern();
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, false);
        String name = state != null ? state.senderName : "";
        if (TextUtils.isEmpty(name)) {
            name = currentPeerNameForBusiness();
        }
        if (TextUtils.isEmpty(name)) {
            name = StringDecoder._se_v1("").intern();
        }
        return name
                + StringDecoder._se_v1("").intern();
    }

    private String redPacketStatusLine(ChatMessageItem item, RedPacketPayload payload) {
        if (payload == null) {
            return "";
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, false);
        if (state != null && state.isExpired()) {
            return StringDecoder._se_v1("").intern();
        }
        if (state != null && (state.opened || state.openedCount > 0)) {
            return StringDecoder._se_v1("").intern();
        }
        if (state != null && state.finished) {
            return StringDecoder._se_v1("").intern();
        }
        if (item != null && item.outgoing) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    private TextView redPacketText(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView view = text(context, value, sizeDp, color, bold);
        view.setIncludeFontPadding(true);
        view.setLineSpacing(0, 1.0f);
        return view;
    }

    private void redrawRealPanelOnly(Context context) {
        if (realPanelLayer == null) {
            rebuild(context);
            return;
        }
        realPanelLayer.removeAllViews();
        drawRealPanelLayer(context);
    }

    private void redrawSliceMorePanelOnly(Context context) {
        if (slicePanelLayer == null) {
            rebuild(context);
            return;
        }
        slicePanelLayer.removeAllViews();
        int state = panelMode == 6
                ? 9
                : 8;
        List<GatSliceStateRenderer.RenderedSlice> rendered = GatSliceStateRenderer.drawChatDetailStateRegion(
                slicePanelLayer,
                context,
                state,
                1546
        );
        alignMorePanelSlices(state, rendered);
        Runnable emojiTap = () -> toggleEmojiPanel(context);
        Runnable moreTap = () -> toggleMorePanel(context);
        bindSlicesInRect(rendered, 830, 1500, 170, 260, emojiTap);
        bindSlicesInRect(rendered, 965, 1500, 160, 260, moreTap);
        trackPlusButtonSlices(rendered);
        bindMorePanelSlices(context, state, rendered);
        bindMorePanelSwipe(context, state, rendered);
        applyMorePanelGestureExclusion(slicePanelLayer);
    }

    private void refreshMessagesOrRebuild(Context context) {
        if (context == null || isImagePreviewVisible()) {
            return;
        }
        if (refreshRealMessageLayerOnly(context)) {
            return;
        }
        rebuild(context);
    }

    private boolean refreshMultiSelectViews() {
        if (!multiSelectMode || multiSelectBubbleViews.isEmpty() && multiSelectNativeCells.isEmpty()) {
            return false;
        }
        for (Integer messageId : multiSelectBubbleViews.keySet()) {
            ChatMessageItem item = multiSelectMessageItems.get(messageId);
            FrameLayout bubble = multiSelectBubbleViews.get(messageId);
            if (item == null || bubble == null) {
                continue;
            }
            boolean selected = multiSelectedMessageIds.contains(messageId);
            if (item.isRedPacket() || item.isTransfer() || item.isContactCard() || item.isGroupCard()) {
                bubble.setBackgroundColor(Color.TRANSPARENT);
            } else {
                bubble.setBackground(chatBubbleDrawable(item.outgoing, selected ? 0xFF168DFF : 0xFFC8C8C8));
            }
            TextView selector = multiSelectSelectorViews.get(messageId);
            if (selector != null) {
                selector.setText(selected ? StringDecoder._se_v1("").intern() : "");
                selector.setBackground(roundRect(selected ? 0xFF168DFF : 0xFFFFFFFF, 12, 0xFF168DFF));
            }
        }
        for (Integer messageId : multiSelectNativeCells.keySet()) {
            org.telegram.ui.Cells.ChatMessageCell view = multiSelectNativeCells.get(messageId);
            if (view == null) {
                continue;
            }
            boolean selected = multiSelectedMessageIds.contains(messageId);
            view.setChecked(selected, selected, true);
            view.setDrawSelectionBackground(selected);
            view.setCheckPressed(false, selected);
            if (view.getParent() instanceof View) {
                ((View) view.getParent()).invalidate();
            }
        }
        if (multiSelectCountView != null) {
            multiSelectCountView.setText(StringDecoder._se_v1("").intern()
                    + multiSelectedMessageIds.size()
                    + StringDecoder._se_v1("").intern());
        }
        return true;
    }

    private void refreshPrivateRestrictionUi() {
        refreshTopBarIdentity();
        if (root == null || isImagePreviewVisible()) {
            return;
        }
        rebuild(root.getContext());
    }

    private boolean refreshRealMessageLayerOnly(Context context) {
        if (root == null || context == null || !shouldUseRealChatData()) {
            return false;
        }
        if (longPressMode != 0 || realMessageLayerView == null || realMessageLayerView.getParent() != root) {
            return false;
        }
        int oldIndex = root.indexOfChild(realMessageLayerView);
        root.removeView(realMessageLayerView);
        realMessageLayerView = null;
        voicePlaybackBindings.clear();
        addRealMessageLayer(context, panelStateForMode());
        if (oldIndex >= 0 && realMessageLayerView != null && realMessageLayerView.getParent() == root) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) realMessageLayerView.getLayoutParams();
            root.removeView(realMessageLayerView);
            root.addView(realMessageLayerView, Math.min(oldIndex, root.getChildCount()), params);
        }
        return true;
    }

    private void refreshRedPacketOverlayState(Context context, FrameLayout overlay, ChatMessageItem item,
                                              RedPacketPayload payload, TextView detailHeaderView,
                                              TextView detailGreetingView,
                                              TextView detailSenderView,
                                              TextView detailRecordView,
                                              TextView detailFooterView) {
        if (TextUtils.isEmpty(redPacketKey(item, payload))) {
            return;
        }
        if (TextUtils.isEmpty(payload.redPacketId)) {
            return;
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, true);
        state.loading = true;
        renderRedPacketOverlayState(context, overlay, item, payload, detailHeaderView, detailGreetingView, detailSenderView, detailRecordView, detailFooterView);
        JSONObject input = new JSONObject();
        try {
            input.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
            input.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), input, (success, message, data) -> {
            RedPacketRuntimeState current = redPacketRuntimeState(item, payload, true);
            current.loading = false;
            if (success) {
                current.apply(data != null ? data.optJSONObject(StringDecoder._se_v1("").intern()) : null);
            } else {
                current.message = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message;
                Toast.makeText(context, GatUserMessage.forDisplay(current.message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            }
            renderRedPacketOverlayState(context, overlay, item, payload, detailHeaderView, detailGreetingView, detailSenderView, detailRecordView, detailFooterView);
        });
    }

    private void refreshTopBarIdentity() {
        if (topTitleTextView != null) {
            topTitleTextView.setText(chatTitle());
        }
        if (topStatusTextView != null) {
            topStatusTextView.setText(topStatusText());
            topStatusTextView.setTextColor(topStatusColor());
        }
    }

    private void refreshVoicePlaybackBindings(int notifyMessageId) {
        if (voicePlaybackBindings.isEmpty()) {
            return;
        }
        if (notifyMessageId > 0) {
            VoicePlaybackBinding binding = voicePlaybackBindings.get(notifyMessageId);
            if (binding != null) {
                binding.update();
            }
            return;
        }
        for (VoicePlaybackBinding binding : voicePlaybackBindings.values()) {
            binding.update();
        }
    }

    private void registerNativeChatObservers() {
        if (nativeChatObserversRegistered || !shouldUseRealChatData()) {
            return;
        }
        NotificationCenter center = getNotificationCenter();
        center.addObserver(this, NotificationCenter.messagesDidLoad);
        center.addObserver(this, NotificationCenter.didReceiveNewMessages);
        center.addObserver(this, NotificationCenter.loadingMessagesFailed);
        center.addObserver(this, NotificationCenter.updateInterfaces);
        center.addObserver(this, NotificationCenter.messagesRead);
        center.addObserver(this, NotificationCenter.messagePlayingDidStart);
        center.addObserver(this, NotificationCenter.messagePlayingPlayStateChanged);
        center.addObserver(this, NotificationCenter.messagePlayingProgressDidChanged);
        nativeChatObserversRegistered = true;
        logNativeChatDetail(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
    }

}
