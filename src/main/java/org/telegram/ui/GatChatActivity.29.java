package org.telegram.ui;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.Collections;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private float scaleFactor = 1f;

    private FrameLayout root;
    private EditText messageInput;
    private FrameLayout redPacketOverlay;
    private FrameLayout shareCardPickerOverlay;
    private boolean globalMessageRecallAllowed;
    private boolean chatAutoRefreshActive;
    private Runnable chatAutoRefreshRunnable;
    private TextView voiceRecordHint;
    private boolean voiceRecording;
    private boolean voiceCancelRequested;
    private long voiceRecordStartedAt;
    private Runnable voiceRecordTimerRunnable;
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();

    private int sourceDp(int design) {
        return Math.round(design / 3f * scaleFactor);
    }

    private void showRedPacketDetailOverlay(Context context, ChatMessageItem message, RedPacketPayload payload) {
        if (root == null || payload == null) {
            return;
        }
        boolean createOverlay = redPacketOverlay == null || redPacketOverlay.getParent() == null;
        if (createOverlay) {
            stopChatAutoRefresh();
            redPacketOverlay = new FrameLayout(context);
        } else {
            redPacketOverlay.removeAllViews();
        }
        FrameLayout overlay = redPacketOverlay;
        overlay.setClickable(true);
        View dim = new View(context);
        dim.setBackgroundColor(0x66000000);
        dim.setOnClickListener(v -> hideRedPacketOverlay());
        overlay.addView(dim, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView panel = cutImage(context, R.drawable.im_red_detail_panel, ImageView.ScaleType.FIT_XY);
        panel.setClickable(true);
        GatSliceStateRenderer.addViewPx(overlay, panel, 92, 360, 906, 1540);

        final RedPacketRuntimeState state = redPacketRuntimeState(message, payload, true);
        final boolean loading = state != null && state.loading && !state.detailLoaded;

        final String amountText = redPacketDetailAmount(message, payload, state);
        TextView amount = redPacketText(context, loading ? StringDecoder._se_v1("").intern() : amountText, 34, 0xff000000, true);
        amount.setGravity(Gravity.CENTER);
        amount.setSingleLine(true);
        amount.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, amount, 278, 470, 560, 136);

        TextView status = redPacketText(context, redPacketDetailStatus(message, state, loading), 15, 0xff666666, true);
        status.setGravity(Gravity.CENTER);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, status, 218, 620, 690, 74);

        addRedPacketDetailLine(context, overlay, StringDecoder._se_v1("").intern(), redPacketDetailGreeting(payload, state), 760);
        addRedPacketDetailLine(context, overlay, StringDecoder._se_v1("").intern(), redPacketDetailSender(message, payload, state), 886);
        addRedPacketDetailLine(context, overlay, StringDecoder._se_v1("").intern(), redPacketDetailTime(message, state), 1012);

        final String claimStatusText = redPacketClaimStatusText(state, StringDecoder._se_v1("").intern());
        addRedPacketDetailLine(context, overlay, StringDecoder._se_v1("").intern(), claimStatusText, 1138);
        TextView statusLabel = redPacketText(context, StringDecoder._se_v1("").intern(), 16, 0xff000000, true);
        statusLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        GatSliceStateRenderer.addViewPx(overlay, statusLabel, 172, 1285, 260, 82);

        TextView receivers = redPacketText(context, redPacketReceiverSummary(message, state), 14, 0xff555555, false);
        receivers.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        receivers.setSingleLine(false);
        receivers.setMaxLines(2);
        receivers.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, receivers, 172, 1365, 762, 132);

        TextView close = redPacketText(context, StringDecoder._se_v1("").intern(), 17, 0xffffffff, true);
        close.setGravity(Gravity.CENTER);
        close.setBackground(roundRect(0xffe6412e, 18, 0));
        close.setOnClickListener(v -> hideRedPacketOverlay());
        GatSliceStateRenderer.addViewPx(overlay, close, 354, 1625, 417, 98);

        if (createOverlay) {
            root.addView(overlay, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (!TextUtils.isEmpty(payload.redPacketId) && (state == null || !state.detailLoaded)) {
            loadRedPacketDetailForOverlay(context, message, payload);
        }
    }

    private void showRedPacketOverlay(Context context, ChatMessageItem message, RedPacketPayload payload) {
        if (root == null) {
            return;
        }
        hideRedPacketOverlay();
        stopChatAutoRefresh();
        FrameLayout overlay = new FrameLayout(context);
        redPacketOverlay = overlay;
        overlay.setClickable(true);

        View dim = new View(context);
        dim.setBackgroundColor(0x66000000);
        dim.setOnClickListener(v -> hideRedPacketOverlay());
        overlay.addView(dim, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView panel = cutImage(context, R.drawable.im_red_open_panel, ImageView.ScaleType.FIT_XY);
        panel.setClickable(true);
        GatSliceStateRenderer.addViewPx(overlay, panel, 118, 615, 913, 1138);

        TextView close = redPacketText(context, StringDecoder._se_v1("").intern(), 34, 0xffffffff, false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> hideRedPacketOverlay());
        GatSliceStateRenderer.addViewPx(overlay, close, 892, 604, 96, 96);

        TextView redPacketTitle = redPacketText(context, StringDecoder._se_v1("").intern(), 22, 0xffff7a58, true);
        redPacketTitle.setGravity(Gravity.CENTER);
        redPacketTitle.setSingleLine(true);
        GatSliceStateRenderer.addViewPx(overlay, redPacketTitle, 330, 682, 464, 104);

        TextView greeting = redPacketText(context, payload.greeting, 21, 0xffffff00, true);
        greeting.setGravity(Gravity.CENTER);
        greeting.setSingleLine(true);
        greeting.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, greeting, 217, 904, 711, 130);

        TextView sender = redPacketText(context, redPacketSenderText(message, payload), 15, 0xff000000, true);
        sender.setGravity(Gravity.CENTER);
        sender.setSingleLine(true);
        sender.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, sender, 278, 1110, 568, 70);

        TextView claimHint = redPacketText(context, "", 15, 0xff6f2600, true);
        claimHint.setGravity(Gravity.CENTER);
        claimHint.setSingleLine(true);
        claimHint.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, claimHint, 246, 1228, 633, 78);

        TextView open = redPacketText(context, StringDecoder._se_v1("").intern(), 50, 0xff712500, true);
        open.setGravity(Gravity.CENTER);
        open.setBackground(roundRect(0xffffd548, 100, 0));
        open.setClickable(true);
        GatSliceStateRenderer.addViewPx(overlay, open, 432, 1300, 260, 260);

        TextView detail = redPacketText(context, StringDecoder._se_v1("").intern(), 16, 0xff6f2600, true);
        detail.setGravity(Gravity.CENTER);
        detail.setBackground(roundRect(0xffffd548, 15, 0));
        detail.setClickable(true);
        GatSliceStateRenderer.addViewPx(overlay, detail, 368, 1354, 417, 90);

        renderRedPacketOverlayState(context, overlay, message, payload, sender, greeting, claimHint, open, detail);

        root.addView(overlay, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshRedPacketOverlayState(context, overlay, message, payload, sender, greeting, claimHint, open, detail);
    }

    private void showShareCardPicker(Context context, boolean contactPicker, ArrayList<ContactCardPayload> contacts, ArrayList<GroupCardPayload> groups) {
        int count = contactPicker ? (contacts != null ? contacts.size() : 0) : (groups != null ? groups.size() : 0);
        if (count <= 0 || root == null) {
            Toast.makeText(context, contactPicker ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        hideShareCardPicker();
        final FrameLayout overlay = new FrameLayout(context);
        shareCardPickerOverlay = overlay;
        overlay.setBackgroundColor(0x66000000);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> hideShareCardPicker());

        int rowHeight = 74;
        int contentHeight = Math.min(260, Math.max(86, count * rowHeight));
        int panelHeight = contentHeight + 164;
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        panel.setBackground(roundRect(0xffffffff, 18, 0));
        panel.setElevation(px(10));
        panel.setOnClickListener(v -> {});
        overlay.addView(panel, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(panelHeight), Gravity.BOTTOM | Gravity.LEFT, s(12), 0, s(12), s(14)));

        View dragHandle = new View(context);
        dragHandle.setBackground(roundRect(0xffe4e7ed, 3, 0));
        panel.addView(dragHandle, LayoutHelper.createFrame(s(42), s(5), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(10), 0, 0));

        TextView title = text(context, contactPicker ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 18, 0xff000000, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        panel.addView(title, LayoutHelper.createFrame(s(190), s(38), Gravity.TOP | Gravity.LEFT, s(20), s(26), 0, 0));

        TextView subtitle = text(context, contactPicker ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 12, 0xff7a7f89, false);
        subtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        panel.addView(subtitle, LayoutHelper.createFrame(s(210), s(24), Gravity.TOP | Gravity.LEFT, s(20), s(60), 0, 0));

        TextView close = text(context, StringDecoder._se_v1("").intern(), 28, 0xff7a7f89, false);
        close.setGravity(Gravity.CENTER);
        close.setClickable(true);
        disableTapFeedback(close);
        close.setOnClickListener(v -> hideShareCardPicker());
        panel.addView(close, LayoutHelper.createFrame(s(48), s(48), Gravity.TOP | Gravity.RIGHT, 0, s(20), s(10), 0));

        View divider = new View(context);
        divider.setBackgroundColor(0xffe8e8e8);
        panel.addView(divider, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(1), Gravity.TOP | Gravity.LEFT, s(18), s(88), s(18), 0));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setFillViewport(false);
        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(scrollView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(contentHeight), Gravity.TOP | Gravity.LEFT, 0, s(94), 0, 0));

        if (contactPicker) {
            for (ContactCardPayload card : contacts) {
                listLayout.addView(createContactPickerRow(context, card), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(rowHeight)));
            }
        } else {
            for (GroupCardPayload card : groups) {
                listLayout.addView(createGroupPickerRow(context, card), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(rowHeight)));
            }
        }

        View bottomDivider = new View(context);
        bottomDivider.setBackgroundColor(0xfff0f1f3);
        panel.addView(bottomDivider, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(1), Gravity.TOP | Gravity.LEFT, s(18), s(contentHeight + 94), s(18), 0));

        TextView confirm = text(context, StringDecoder._se_v1("").intern(), 16, 0xff168dff, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setClickable(true);
        confirm.setBackground(roundRect(0xfff4f8ff, 18, 0xffe0ecff));
        disableTapFeedback(confirm);
        confirm.setOnClickListener(v -> hideShareCardPicker());
        panel.addView(confirm, LayoutHelper.createFrame(s(126), s(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(contentHeight + 108), 0, 0));

        root.addView(overlay, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showVoiceMessageActions(Context context, ChatMessageItem message) {
        ArrayList<String> items = new ArrayList<>();
        items.add(StringDecoder._se_v1("").intern());
        items.add(StringDecoder._se_v1("").intern());
        items.add(StringDecoder._se_v1("").intern());
        items.add(StringDecoder._se_v1("").intern());
        if (globalMessageRecallAllowed) {
            items.add(StringDecoder._se_v1("").intern());
        }
        if (message != null && !message.outgoing && GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            items.add(StringDecoder._se_v1("").intern());
        }
        new AlertDialog.Builder(context)
                .setTitle(StringDecoder._se_v1("").intern())
                .setItems(items.toArray(new CharSequence[0]), (dialog, which) -> {
                    String action = items.get(which);
                    if (StringDecoder._se_v1("").intern().equals(action)) {
                        playVoiceMessageWithRoute(context, message, false);
                    } else if (StringDecoder._se_v1("").intern().equals(action)) {
                        playVoiceMessageWithRoute(context, message, true);
                    } else if (StringDecoder._se_v1("").intern().equals(action)) {
                        transcribeVoiceMessage(context, message);
                    } else if (StringDecoder._se_v1("").intern().equals(action)) {
                        beginReplyToSelectedMessage(context);
                    } else if (StringDecoder._se_v1("").intern().equals(action)) {
                        showVoiceRecallChoice(context);
                    } else if (StringDecoder._se_v1("").intern().equals(action)) {
                        submitReportMessage(context);
                    }
                })
                .show();
    }

    private void showVoiceRecallChoice(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(StringDecoder._se_v1("").intern())
                .setItems(new String[]{
                        StringDecoder._se_v1("").intern(),
                        StringDecoder._se_v1("").intern()
                }, (dialog, which) -> {
                    boolean revokeForEveryone = which == 0;
                    revokeSelectedMessage(context, StringDecoder._se_v1("").intern(), revokeForEveryone);
                })
                .show();
    }

    private void showVoiceRecordHint(Context context) {
        hideVoiceRecordHint();
        if (root == null) {
            return;
        }
        voiceRecordHint = text(context, "", 13, 0xffffffff, true);
        voiceRecordHint.setGravity(Gravity.CENTER);
        voiceRecordHint.setSingleLine(true);
        voiceRecordHint.setBackground(roundRect(0xcc111111, 18, 0));
        int state = panelStateForMode();
        int top = stateHasRaisedInputBar(state) ? 1546 : 2200;
        top = Math.max(380, top - 288);
        GatSliceStateRenderer.addViewPx(root, voiceRecordHint, 253, top, 619, 88);
        voiceRecordHint.bringToFront();
        updateVoiceRecordDisplay();
    }

    private void sortChatMessages() {
        // Oldest first; messages with the same date keep their local order.
        Collections.sort(chatMessages, (first, second) -> {
            if (first.date != second.date) {
                return Integer.compare(first.date, second.date);
            }
            return Integer.compare(first.localOrder, second.localOrder);
        });
    }

    private void startChatAutoRefresh() {
        if (!shouldUseRealChatData()) {
            return;
        }
        stopChatAutoRefresh();
        logNativeChatDetail(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void startVoiceRecordTimer() {
        stopVoiceRecordTimer();
        AndroidUtilities.runOnUIThread(voiceRecordTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!voiceRecording) {
                    return;
                }
                updateVoiceRecordDisplay();
                AndroidUtilities.runOnUIThread(this, 200L);
            }
        });
    }

    private void startVoiceRecording(Context context) {
        if (voiceRecording) {
            return;
        }
        boolean realChatData = shouldUseRealChatData();
        String unavailableText = StringDecoder._se_v1("").intern();
        if (!realChatData) {
            Toast.makeText(context, unavailableText, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensureRecordAudioPermission(context)) {
            return;
        }
        long dialogId = currentDialogId();
        if (dialogId == 0L) {
            Toast.makeText(context, unavailableText, Toast.LENGTH_SHORT).show();
            return;
        }
        if (messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }
        voiceRecording = true;
        voiceCancelRequested = false;
        voiceRecordStartedAt = System.currentTimeMillis();
        showVoiceRecordHint(context);
        startVoiceRecordTimer();
        MediaController.getInstance().startRecording(UserConfig.selectedAccount, dialogId, null, null, null, getClassGuid(), true, null, 0, 0L, null);
    }

    // Panel states in which the input bar sits above an open panel.
    private boolean stateHasRaisedInputBar(int state) {
        return state == 3 || state == 4 || state == 5 || state == 8 || state == 9;
    }

    private void stopChatAutoRefresh() {
        chatAutoRefreshActive = false;
        if (chatAutoRefreshRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(chatAutoRefreshRunnable);
        }
    }

    private void stopVoiceRecordTimer() {
        if (voiceRecordTimerRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(voiceRecordTimerRunnable);
            voiceRecordTimerRunnable = null;
        }
    }

}
