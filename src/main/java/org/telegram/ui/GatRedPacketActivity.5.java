package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {

    public interface RedPacketCompletionDelegate
    {
        void onRedPacketSent(String redPacketId, String amount, String amountDisplay, String greeting, String peerId, String peerName, String sentAt, String status);
    }

    private FrameLayout root;
    private FrameLayout content;
    private RedPacketDetailScrollView detailScroll;
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private TextView sendAmountText;
    private RedPacketCompletionDelegate redPacketCompletionDelegate;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private int mode;
    private int detailLayoutGeneration;
    private RedPacketState redPacket;
    private String walletBalance = StringDecoder._se_v1("").intern();
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder._se_v1("").intern();
    private String peerId = StringDecoder._se_v1("").intern();
    private String peerName = StringDecoder._se_v1("").intern();
    private GatFundsRecovery fundsRecovery;
    private boolean explicitPeer;
    private boolean readOnlyQaPreview;
    private boolean submitting;
    private boolean loading;
    private boolean configLoaded;
    private boolean recordsLoading;
    private boolean sentRecordsFailed;
    private boolean receivedRecordsFailed;
    private boolean detailLoading;
    private Runnable pendingDetailRefresh;

    private void buildRecordPage(Context context, boolean sentMode) {
        buildPsdRecord(context, sentMode);
    }

    private void buildSendPage(Context context, boolean groupMode) {
        root.setBackgroundColor(0xfff2f2f2);
        addLegacyRedHeaderUnderlay(context);
        root.addView(cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(s(391), s(169), Gravity.LEFT | Gravity.TOP, s(-8), 0, 0, 0));
        addRedBack(context);
        TextView title = topTitle(context, StringDecoder._se_v1("").intern(), Color.WHITE);
        addView(root, title, 130, 32, 123, 39);
        title.setOnClickListener(v -> advance(context));
        TextView record = redHeaderButton(context, StringDecoder._se_v1("").intern());
        record.setOnClickListener(v -> {
            mode = 5;
            rebuild(context);
        });
        addView(root, record, 57, 24, 310, 42);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, s(92), 0, 0));
        scroll.addView(content = new FrameLayout(context), LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(690), Gravity.TOP));

        content.addView(cutImage(context, R.drawable.im_red_send_panel, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(s(324), s(615), Gravity.LEFT | Gravity.TOP, s(26), s(0), 0, 0));

        TextView target = text(context, StringDecoder._se_v1("").intern() + peerName, 12, 0xff333333, true);
        target.setGravity(Gravity.CENTER);
        target.setSingleLine(true);
        target.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, target, 160, 20, 108, 17);

        int rowY = 56;
        if (groupMode) {
            buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), rowY, true);
            rowY += 61;
        }
        buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), rowY, false);
        buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), rowY + 48, false);

        String balance = displayAmount(amount);
        sendAmountText = text(context, balance, 32, Color.BLACK, true);
        sendAmountText.setGravity(Gravity.CENTER);
        addView(content, sendAmountText, 260, 52, 58, groupMode ? 191 : 153);
        if (groupMode) {
            countInput = addSendEditText(context, content, String.valueOf(count), 185, 62, 100, 24, InputType.TYPE_CLASS_NUMBER, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
        amountInput = addSendEditText(context, content, amount, 182, rowY + 6, 105, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        configureAmountInput(amountInput);
        greetingInput = addSendEditText(context, content, greeting, 155, rowY + 54, 128, 24, InputType.TYPE_CLASS_TEXT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        bindSendInputs();

        TextView send = text(context, groupMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 15, Color.WHITE, true);
        send.setGravity(Gravity.CENTER);
        send.setClickable(true);
        send.setOnClickListener(v -> sendRedPacket(context, groupMode));
        send.setBackground(roundRect(0xffcf0000, 4, 0));
        addView(content, send, 118, 32, 129, groupMode ? 254 : 217);
    }

    private void configureAmountInput(EditText field) {
        if (field == null) {
            return;
        }
        field.setHint(StringDecoder._se_v1("").intern());
    }

    private String currentPacketType(boolean groupMode) {
        if (groupMode || mode == 21 || mode == 1) {
            return StringDecoder._se_v1("").intern();
        }
        if (mode == 7 || mode == 8) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    private boolean currentModeIsLuckyByDefault() {
        return mode == 1 || mode == 7 || mode == 21;
    }

    private RedPacketState currentRedPacket() {
        if (redPacket == null) {
            redPacket = RedPacketState.defaultState();
        }
        return redPacket;
    }

    private ImageView cutImage(Context context, int resource, ImageView.ScaleType type) {
        ImageView view = new ImageView(context);
        view.setImageResource(resource);
        view.setScaleType(type);
        return view;
    }

    private String displayAmount(String input) {
        String prefix = StringDecoder._se_v1("").intern();
        String value = normalizeAmountText(input);
        if (TextUtils.isEmpty(value)) {
            return StringDecoder._se_v1("").intern();
        }
        try {
            return prefix + String.format(Locale.US, StringDecoder._se_v1("").intern(), Double.parseDouble(value));
        } catch (Exception ignored) {
            return prefix + value;
        }
    }

    private int estimateTextWidthPx(String value, float textSizePx) {
        if (value == null) {
            return 0;
        }
        // Rough estimate: ASCII characters are narrower than other (wide) characters.
        float width = 0f;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            width += (ch <= 127 ? 0.58f : 0.98f) * textSizePx;
        }
        return Math.round(width);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    private void handleRedPacketResult(Context context, JSONObject data, String message) {
        submitting = false;
        if (isFinished || getParentActivity() == null || UserConfig.selectedAccount != currentAccount) {
            return;
        }
        if (data == null) {
            if (isPaymentPasswordSetupRequired(message)) {
                showPaymentPasswordSetupDialog(message);
            } else {
                showModal(StringDecoder._se_v1("").intern(), message == null ? StringDecoder._se_v1("").intern() : message);
            }
            return;
        }
        applyRedPacket(data);
        if (redPacketCompletionDelegate != null) {
            RedPacketState state = currentRedPacket();
            RedPacketCompletionDelegate delegate = redPacketCompletionDelegate;
            redPacketCompletionDelegate = null;
            delegate.onRedPacketSent(state.redPacketId, state.amount, state.amountDisplay, state.greeting, peerId, peerName, state.time, state.status);
            finishFragment();
            return;
        }
        mode = mode >= 20 ? 25 : 2;
        rebuild(context);
    }

    private void hideMemberGroupRedPacketStaticFields(List<GatSliceStateRenderer.RenderedSlice> slices) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            boolean staticIcon = !slice.text && (
                    slice.matches(650, 349, 247, 76)
                            || slice.matches(212, 341, 237, 76)
                            || slice.matches(764, 417, 34, 29)
                            || slice.matches(875, 501, 48, 59));
            boolean staticText = slice.text && (
                    slice.matches(385, 1103, 315, 94)
                            || slice.matches(776, 516, 70, 35)
                            || slice.matches(572, 881, 321, 36)
                            || slice.matches(797, 731, 95, 27)
                            || slice.matches(230, 876, 142, 46)
                            || slice.matches(230, 720, 191, 47)
                            || slice.matches(229, 510, 142, 46)
                            || slice.matches(700, 367, 141, 35)
                            || slice.matches(239, 359, 179, 34));
            if (staticIcon || staticText) {
                slice.view.setVisibility(View.GONE);
                slice.view.setClickable(false);
            }
        }
    }

    private void invalidateDetailRefresh() {
        detailLayoutGeneration++;
        detailLoading = false;
        AndroidUtilities.cancelRunOnUIThread(pendingDetailRefresh);
        pendingDetailRefresh = null;
        if (detailScroll != null) {
            detailScroll.touching = false;
        }
    }

    private boolean isDetailMode() {
        return mode == 3 || mode == 4 || mode == 27 || mode == 28 || mode == 29;
    }

    private boolean isGroupSendMode() {
        return mode == 1 || mode == 7 || mode == 8 || mode == 21;
    }

    private boolean isMemberGroupRedPacketSendMode() {
        return mode == 7 || mode == 8;
    }

    private boolean isPaymentPasswordSetupRequired(String message) {
        return !TextUtils.isEmpty(message) && message.contains(StringDecoder._se_v1("").intern());
    }

    private boolean isSendMode() {
        return mode == 0 || mode == 1 || mode == 7 || mode == 8 || mode == 20 || mode == 21;
    }

    private void loadRedPacketConfig(Context context) {
        if (readOnlyQaPreview || loading || configLoaded || !isSendMode()) {
            return;
        }
        loading = true;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), peerId);
            body.put(StringDecoder._se_v1("").intern(), peerName);
            body.put(StringDecoder._se_v1("").intern(), currentPacketType(currentModeIsLuckyByDefault()));
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body, (ok, message, data) -> {
            loading = false;
            if (!ok) {
                String text = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), text);
                return;
            }
            configLoaded = true;
            if (data != null) {
                walletBalance = opt(data, StringDecoder._se_v1("").intern(), walletBalance);
                if (!isMemberGroupRedPacketSendMode() && (fundsRecovery == null || fundsRecovery.original() == null)) {
                    count = Math.max(1, data.optInt(StringDecoder._se_v1("").intern(), count));
                }
                JSONObject peerParticipant = data.optJSONObject(StringDecoder._se_v1("").intern());
                if (peerParticipant != null && !explicitPeer) {
                    peerId = opt(peerParticipant, StringDecoder._se_v1("").intern(), peerId);
                    peerName = opt(peerParticipant, StringDecoder._se_v1("").intern(), peerName);
                }
                updateSendInputsFromState();
            }
        });
    }

    private void loadRedPacketDetail(android.content.Context context, int targetMode) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), currentRedPacket().redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body, (ok, message, data) -> {
            submitting = false;
            if (!ok) {
                String text = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), text);
                return;
            }
            JSONObject red = data == null ? null : data.optJSONObject(StringDecoder._se_v1("").intern());
            applyRedPacket(red);
            mode = targetMode;
            rebuild(context);
        });
    }

    private void loadRedPacketRecords(Context context, boolean received) {
        if (readOnlyQaPreview || recordsLoading || recordsLoaded(received) || recordsFailed(received)) {
            return;
        }
        recordsLoading = true;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), received ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            body.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            body.put(StringDecoder._se_v1("").intern(), 20);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body, (ok, message, data) -> {
            recordsLoading = false;
            boolean hasItems = data != null && data.optJSONArray(StringDecoder._se_v1("").intern()) != null;
            if (ok && data != null && hasItems) {
                applyRedPacketRecords(data, received);
            } else if (received) {
                receivedRecordsFailed = true;
            } else {
                sentRecordsFailed = true;
            }
            if (mode == 5 || mode == 30 || mode == 6 || mode == 31) {
                rebuild(context);
            }
        });
    }

    private String normalizeAmountForSubmit() {
        String clean = normalizeAmountText(amount);
        if (TextUtils.isEmpty(clean)) {
            return null;
        }
        try {
            double value = Double.parseDouble(clean);
            if (value <= 0) {
                return null;
            }
            return String.format(Locale.US, StringDecoder._se_v1("").intern(), value);
        } catch (Exception ignored) {
            return null;
        }
    }

    private String normalizeAmountText(String input) {
        if (input == null) {
            return "";
        }
        return input.replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "").trim();
    }

    private int normalizeCountForSubmit(boolean groupMode) {
        if (mode == 8) {
            return 1;
        }
        if (groupMode || mode == 21 || mode == 1) {
            return count <= 0 ? 0 : count;
        }
        if (mode == 7) {
            return Math.max(1, count);
        }
        return 1;
    }

    private String normalizeGreetingInput(String input) {
        if (input == null) {
            return "";
        }
        String clean = input.trim();
        if (clean.length() > 10) {
            clean = clean.substring(0, 10);
        }
        return clean;
    }

}
