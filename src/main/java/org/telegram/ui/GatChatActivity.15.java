package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private static final HashMap<String, FinanceOrderRuntimeState> sharedFinanceOrderStates = new HashMap<>();

    private int longPressMode;

    private boolean longPressRecallSubMenuVisible;

    private EditText messageInput;

    private boolean multiSelectMode;

    private int panelMode;

    private boolean pendingVideoCallAfterPermission;

    private boolean pendingVoiceCallAfterPermission;

    private FrameLayout realPanelLayer;

    private FrameLayout root;

    private long voiceRecordStartedAt;

    private boolean voiceRecording;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private final ArrayList<Integer> multiSelectedMessageIds = new ArrayList<>();

    private void drawRealPanelLayer(Context context) {
        int panelState = panelStateForMode();
        if (panelState == 7) {
            return;
        }
        FrameLayout layer = realPanelLayer;
        if (layer == null) {
            return;
        }
        List<GatSliceStateRenderer.RenderedSlice> panelSlices = GatSliceStateRenderer.drawChatDetailStateRegion(layer, context, panelState, 1546);
        hideRealPanelInputChrome(panelSlices);
        if (panelMode == 5 && panelState == 4) {
            applyZodiacFavoriteTabOverlay(context, realPanelLayer, panelSlices);
        }
        expandEmojiPanelHeader(context, realPanelLayer, panelState, panelSlices);
        alignEmojiPanelSlices(panelState, panelSlices);
        alignEmojiFavoriteContentSlices(panelState, panelSlices);
        alignMorePanelSlices(panelState, panelSlices);
        bindSlicesInRect(
                panelSlices,
                830,
                1500,
                170,
                260,
                () -> toggleEmojiPanel(context)
        );
        bindSlicesInRect(
                panelSlices,
                965,
                1500,
                160,
                260,
                () -> toggleMorePanel(context)
        );
        trackPlusButtonSlices(panelSlices);
        bindEmojiPanelTabs(context, panelState, panelSlices);
        bindMorePanelSlices(context, panelState, panelSlices);
        bindMorePanelSwipe(context, panelState, panelSlices);
        addWechatEmojiGrid(context, panelSlices);
        applyMorePanelGestureExclusion(realPanelLayer);
        updateInlineSendButtonVisibility();
    }

    private boolean ensurePrivatePeerForMoreAction(Context context, boolean businessAction) {
        if (!shouldUseRealChatData()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        String restriction = businessAction ? privateChatSendRestrictionText() : "";
        if (!TextUtils.isEmpty(restriction)) {
            Toast.makeText(context, restriction, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean ensureRecordAudioPermission(Context context) {
        Activity activity = getParentActivity();
        if (activity == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        String permission = StringDecoder._se_v1("")
                .intern();
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{permission}, 6402);
        Toast.makeText(context, StringDecoder._se_v1("").intern(),
                Toast.LENGTH_SHORT).show();
        return false;
    }

    private void ensureRedPacketDetailForCard(Context context, ChatMessageItem item, RedPacketPayload payload) {
        if (payload == null || TextUtils.isEmpty(payload.redPacketId)) {
            return;
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, true);
        if (state == null || state.loading) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean unclaimedOutgoing = item != null && item.outgoing && !redPacketClaimedForCard(item, payload);
        // Skip when the detail is already loaded (unless an own packet is still unclaimed)
        // or when a request was made less than 10 seconds ago.
        if ((state.detailLoaded && !unclaimedOutgoing)
                || (state.lastCardDetailRequestMs > 0 && now - state.lastCardDetailRequestMs < 10000)) {
            return;
        }
        boolean beforeClaimed = redPacketClaimedForCard(item, payload);
        state.lastCardDetailRequestMs = now;
        state.loading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("")
                    .intern(), payload.redPacketId);
            params.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("")
                .intern(), params, (success, message, data) -> {
            RedPacketRuntimeState currentState = redPacketRuntimeState(item, payload, true);
            if (currentState == null) {
                return;
            }
            currentState.loading = false;
            if (success) {
                currentState.apply(data == null ? null : data.optJSONObject(StringDecoder._se_v1("")
                        .intern()));
            } else if (!TextUtils.isEmpty(message)) {
                currentState.message = message;
            }
            if (root != null && !isRedPacketOverlayVisible()
                    && beforeClaimed != redPacketClaimedForCard(item, payload)) {
                refreshMessagesOrRebuild(root.getContext());
            }
        });
    }

    private boolean ensureVoiceCallAudioPermission(Context context, boolean video) {
        Activity activity = getParentActivity();
        if (activity == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        String permission = StringDecoder._se_v1("")
                .intern();
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        pendingVoiceCallAfterPermission = true;
        pendingVideoCallAfterPermission = video;
        activity.requestPermissions(new String[]{permission}, 6402);
        Toast.makeText(context, StringDecoder._se_v1("").intern(),
                Toast.LENGTH_SHORT).show();
        return false;
    }

    private void enterMultiSelectMode(Context context) {
        ChatMessageItem selectedItem = currentSelectedChatMessageItem();
        if (selectedItem != null && selectedItem.isVoiceMessage()) {
            return;
        }
        int messageId = currentLongPressMessageIntId();
        if (messageId <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        multiSelectMode = true;
        if (messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }
        panelMode = 0;
        longPressMode = 0;
        longPressRecallSubMenuVisible = false;
        multiSelectedMessageIds.clear();
        multiSelectedMessageIds.add(messageId);
        rebuild(context);
    }

    private void exitMultiSelectMode() {
        multiSelectMode = false;
        multiSelectedMessageIds.clear();
    }

    private void expandEmojiPanelHeader(Context context, FrameLayout layer, int panelState, List<GatSliceStateRenderer.RenderedSlice> panelSlices) {
        if (panelState < 1 || panelState > 5 || panelSlices == null) {
            return;
        }
        for (int i = panelSlices.size() - 1; i >= 0; i--) {
            GatSliceStateRenderer.RenderedSlice slice = panelSlices.get(i);
            if (isEmojiPanelHeaderBackgroundSlice(slice)) {
                slice.view.setVisibility(View.GONE);
                panelSlices.remove(i);
            }
        }
        View cover = new View(context);
        cover.setBackgroundColor(0xff808080);
        GatSliceStateRenderer.addViewPx(layer, cover, 0, 1983, 1125, 3);
    }

    private TextView fallbackPickerAvatar(Context context, String name, int color) {
        String safe = firstNonEmpty(name, StringDecoder._se_v1("").intern());
        TextView label = text(context, safe.length() > 1 ? safe.substring(0, 1) : safe, 20, 0xffffffff, true);
        label.setGravity(Gravity.CENTER);
        label.setBackground(ovalDrawable(color, 0));
        return label;
    }

    private String financeOrderCustomerHint(String method, boolean completed) {
        String normalized = normalizeFinanceOrderMethod(method);
        String cny = StringDecoder._se_v1("").intern();
        String usd = StringDecoder._se_v1("").intern();
        String usdt = StringDecoder._se_v1("").intern();
        if (completed) {
            if (usdt.equals(normalized)) return StringDecoder._se_v1("").intern();
            if (usd.equals(normalized)) return StringDecoder._se_v1("").intern();
            if (cny.equals(normalized)) return StringDecoder._se_v1("").intern();
            return StringDecoder._se_v1("").intern();
        }
        if (usdt.equals(normalized)) return StringDecoder._se_v1("").intern();
        if (usd.equals(normalized)) return StringDecoder._se_v1("").intern();
        if (cny.equals(normalized)) return StringDecoder._se_v1("").intern();
        return StringDecoder._se_v1("").intern();
    }

    private int financeOrderMethodIcon(String method) {
        String normalized = normalizeFinanceOrderMethod(method);
        if (StringDecoder._se_v1("").intern().equals(normalized)) return R.drawable.im_bind_alipay_icon;
        if (StringDecoder._se_v1("").intern().equals(normalized)) return R.drawable.im_bind_bank_icon;
        if (StringDecoder._se_v1("").intern().equals(normalized)) return R.drawable.im_bind_usdt_icon;
        return R.drawable.im_bind_wechat_icon;
    }

    private String financeOrderMethodLabel(String method) {
        String normalized = normalizeFinanceOrderMethod(method);
        if (normalized.equals(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (normalized.equals(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (normalized.equals(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    private String financeOrderPrimaryAction(FinanceOrderRuntimeState state) {
        if (state == null || !state.loaded || state.loading) {
            return "";
        }
        String pay = StringDecoder._se_v1("").intern();
        if (state.allows(pay)) {
            return pay;
        }
        String cancel = StringDecoder._se_v1("").intern();
        if (state.allows(cancel)) {
            return cancel;
        }
        String receipt = StringDecoder._se_v1("").intern();
        if (state.allows(receipt)) {
            return receipt;
        }
        return "";
    }

    private FinanceOrderRuntimeState financeOrderRuntimeState(FinanceOrderPayload payload, boolean create) {
        if (payload == null || TextUtils.isEmpty(payload.cardId)) {
            return null;
        }
        FinanceOrderRuntimeState state = sharedFinanceOrderStates.get(payload.cardId);
        if (state == null && create) {
            state = new FinanceOrderRuntimeState();
            state.amountDisplay = payload.amountDisplay();
            sharedFinanceOrderStates.put(payload.cardId, state);
        }
        return state;
    }

    private void finishVoiceRecording(Context context, boolean send) {
        if (!voiceRecording) {
            return;
        }
        long durationMillis = System.currentTimeMillis() - voiceRecordStartedAt;
        voiceRecording = false;
        stopVoiceRecordTimer();
        hideVoiceRecordHint();
        updateVoiceInputModeViews();
        if (!send) {
            MediaController.getInstance().stopRecording(0, false, 0, false, 0);
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (durationMillis < 800) {
            MediaController.getInstance().stopRecording(0, false, 0, false, 0);
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaController.getInstance().stopRecording(1, true, 0, false, 0);
        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
        scheduleChatHistoryRefresh(1200);
        scheduleChatHistoryRefresh(3200);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private void focusMessageInputAndShowKeyboard() {
        if (messageInput == null) {
            return;
        }
        keepRealMessagesAtBottomDuringKeyboardTransition();
        messageInput.bringToFront();
        messageInput.setFocusable(true);
        messageInput.setFocusableInTouchMode(true);
        messageInput.requestFocus();
        messageInput.requestFocusFromTouch();
        AndroidUtilities.showKeyboard(messageInput);
        InputMethodManager imm = (InputMethodManager) messageInput.getContext().getSystemService(StringDecoder._se_v1("")
                .intern());
        if (imm != null) {
            imm.restartInput(messageInput);
            messageInput.postDelayed(() -> imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT), 60);
            messageInput.postDelayed(() -> imm.showSoftInput(messageInput, InputMethodManager.SHOW_FORCED), 180);
        }
    }

    private String formatBusinessAmount(String amount) {
        if (TextUtils.isEmpty(amount)) {
            return StringDecoder._se_v1("").intern();
        }
        String yuan = StringDecoder._se_v1("").intern();
        String value = amount.replace(yuan, "").replace(StringDecoder._se_v1("").intern(), "").trim();
        return yuan + (TextUtils.isEmpty(value) ? StringDecoder._se_v1("").intern() : value);
    }

    private String formatPeerOfflineTime(int lastSeenSeconds, int nowSeconds) {
        long lastSeenMillis = lastSeenSeconds * 1000L;
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(lastSeenMillis);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowSeconds * 1000L);
        SimpleDateFormat timeFormat = new SimpleDateFormat(StringDecoder._se_v1("").intern(), Locale.CHINA);
        if (last.get(Calendar.YEAR) == now.get(Calendar.YEAR) && last.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return timeFormat.format(new Date(lastSeenMillis));
        }
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (last.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && last.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return StringDecoder._se_v1("").intern() + timeFormat.format(new Date(lastSeenMillis));
        }
        String datePattern = last.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.CHINA);
        return dateFormat.format(new Date(lastSeenMillis));
    }

    private static String formatVoiceRecordElapsed(long startedAtMillis) {
        long elapsedMillis = Math.max(0, System.currentTimeMillis() - startedAtMillis);
        long seconds = elapsedMillis / 1000;
        return String.format(
                Locale.getDefault(),
                "",
                seconds / 60,
                seconds % 60
        );
    }

}
