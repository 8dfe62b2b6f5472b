package org.telegram.ui;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {

    public static final int MODE_SEND_NORMAL = 0;
    public static final int MODE_SEND_LUCKY = 1;
    public static final int MODE_OPEN = 2;
    public static final int MODE_DETAIL_SINGLE = 3;
    public static final int MODE_DETAIL_MULTI = 4;
    public static final int MODE_RECORD_RECEIVED = 5;
    public static final int MODE_RECORD_SENT = 6;
    public static final int MODE_GROUP_SEND_NORMAL = 7;
    public static final int MODE_GROUP_SEND_LUCKY = 8;
    public static final int MODE_PSD_SEND_PERSONAL = 20;
    public static final int MODE_PSD_SEND_GROUP = 21;
    public static final int MODE_PSD_CHAT_CLAIMED = 22;
    public static final int MODE_PSD_MORE_LEFT = 23;
    public static final int MODE_PSD_MORE_RIGHT = 24;
    public static final int MODE_PSD_OPEN_READY = 25;
    public static final int MODE_PSD_OPEN_EMPTY = 26;
    public static final int MODE_PSD_DETAIL_SINGLE = 27;
    public static final int MODE_PSD_DETAIL_GROUP_DONE = 28;
    public static final int MODE_PSD_DETAIL_GROUP_PROGRESS = 29;
    public static final int MODE_PSD_RECORD_RECEIVED = 30;
    public static final int MODE_PSD_RECORD_SENT = 31;

    private static final int DESIGN_WIDTH_DP = 375;
    private static final int DESIGN_HEIGHT_DP = 812;
    private static final int STATUS_OFFSET_DP = 38;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final int INPUT_BAR_HEIGHT_DP = 79;
    private static final int GREETING_CARD_MAX_CHARS = 9;
    private static final int GREETING_INPUT_MAX_CHARS = 10;
    private static final int RED_HEADER_FILL_COLOR = 0xffd00000;

    private static class RedPacketRecord {
        String amountDisplay;
        String name;
        String time;
        long senderUserId;
    }

    public interface RedPacketCompletionDelegate {
        void onRedPacketSent(String packetId, String peerId, String peerName, String amountDisplay,
                             String tipText, String receiverUserId, String receiverDcId, String receiverAuthKey);
    }

    private int mode;
    private float scaleFactor = 1f;
    private FrameLayout root;
    private FrameLayout content;
    private FrameLayout memberGroupFormLayer;
    private boolean memberGroupGreetingPresetCleared;
    private RedPacketDetailScrollView detailScroll;
    private Runnable pendingDetailRefresh;
    private JSONArray recipientMembersForQa;

    private String walletBalance = StringDecoder.decode("").intern();
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder.decode("").intern();
    private String peerId = StringDecoder.decode("").intern();
    private String peerName = StringDecoder.decode("").intern();
    private String groupId = "";
    private long groupChatId;
    private long exclusiveTargetUserId;
    private String exclusiveTargetName = "";
    private String memberGroupCountText = "";
    private boolean loading;
    private boolean configLoaded;
    private boolean readOnlyQaPreview;
    private boolean explicitPeer;
    private boolean submitting;
    private boolean detailLoading;
    private boolean recordsLoading;
    private boolean receivedRecordsLoaded;
    private boolean sentRecordsLoaded;
    private boolean receivedRecordsFailed;
    private boolean sentRecordsFailed;
    private int receivedRecordCount;
    private int sentRecordCount;
    private String receivedRecordTotal;
    private String sentRecordTotal = receivedRecordTotal = StringDecoder.decode("").intern();
    private RedPacketState redPacket;
    private TextView sendAmountText;
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private RedPacketCompletionDelegate redPacketCompletionDelegate;
    private GatFundsRecovery fundsRecovery;
    private GatFundsRecovery.CardPermission financialCardPermission;

    private int detailLayoutGeneration;
    private final Runnable refreshDetail = new Runnable() {
        @Override
        public void run() {
            if (isPaused() || readOnlyQaPreview || !isDetailMode()) {
                return;
            }
            refreshRedPacketDetail();
            AndroidUtilities.runOnUIThread(this, 30L * 1000L);
        }
    };
    private final List<RedPacketRecord> receivedRecords = new ArrayList<>();
    private final List<RedPacketRecord> sentRecords = new ArrayList<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    public GatRedPacketActivity() {
        this(MODE_SEND_NORMAL);
    }

    public GatRedPacketActivity(int mode) {
        this.mode = mode;
    }

    private void addChatPreview(Context context, FrameLayout target) {
        target.addView(cutImage(context, R.drawable.im_chat_avatar_nezha, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(42), Gravity.TOP | Gravity.LEFT, s(32), s(25), 0, 0));
        target.addView(simpleBubble(context, 0xffffffff), LayoutHelper.createFrame(s(86), s(44), Gravity.TOP | Gravity.LEFT, s(80), s(25), 0, 0));
        target.addView(simpleBubble(context, 0xff89ec61), LayoutHelper.createFrame(s(77), s(48), Gravity.TOP | Gravity.RIGHT, 0, s(98), s(77), 0));
        target.addView(cutImage(context, R.drawable.im_chat_avatar_duck, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(42), Gravity.TOP | Gravity.RIGHT, 0, s(100), s(25), 0));
        FrameLayout card = new FrameLayout(context);
        card.setClickable(true);
        card.setOnClickListener(v -> {
            mode = MODE_OPEN;
            rebuild(context);
        });
        target.addView(card, LayoutHelper.createFrame(s(174), s(88), Gravity.TOP | Gravity.LEFT, s(91), s(190), 0, 0));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(45), s(52), Gravity.TOP | Gravity.LEFT, s(14), s(-7), 0, 0));
        TextView greetingText = text(context, redPacketCardGreeting(StringDecoder.decode("").intern()), 12, 0xffffff00, true);
        greetingText.setSingleLine(true);
        addTo(card, greetingText, 130, 24, 58, 21);
        View divider = new View(context);
        divider.setBackgroundColor(0xffffff00);
        card.addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.TOP | Gravity.LEFT, 0, s(57), 0, 0));
        addTo(card, text(context, StringDecoder.decode("").intern(), 14, 0xffffffff, true), 100, 25, 10, 58);
        TextView amountText = text(context, StringDecoder.decode("").intern(), 13, 0xffffffff, true);
        amountText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addTo(card, amountText, 52, 24, 114, 58);
    }

    private void addGroupFormRow(Context context, FrameLayout target, String title, String value, int y, boolean arrow, boolean star) {
        FrameLayout row = new FrameLayout(context);
        row.setBackground(roundRect(0xffffffff, 18, 0xffe2e2e2));
        target.addView(row, LayoutHelper.createFrame(s(276), s(38), Gravity.TOP | Gravity.LEFT, s(24), s(y), 0, 0));
        TextView marker = text(context, star ? StringDecoder.decode("").intern() : "", 10, 0xffffffff, true);
        marker.setGravity(Gravity.CENTER);
        marker.setBackground(roundRect(0xffff2a00, 2, 0));
        row.addView(marker, LayoutHelper.createFrame(s(11), s(13), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(12), 0, 0, 0));
        TextView titleText = text(context, title, 12, 0xff000000, true);
        titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.addView(titleText, LayoutHelper.createFrame(s(90), LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, s(29), 0, 0, 0));
        TextView valueText = text(context, value, 10, 0xff777777, false);
        valueText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        row.addView(valueText, LayoutHelper.createFrame(s(128), LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.RIGHT, 0, 0, s(arrow ? 28 : 17), 0));
        if (arrow) {
            TextView arrowText = text(context, StringDecoder.decode("").intern(), 16, 0xff000000, true);
            arrowText.setGravity(Gravity.CENTER);
            row.addView(arrowText, LayoutHelper.createFrame(s(20), LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.RIGHT, 0, 0, s(8), 0));
        }
    }

    private void addGroupRedTab(Context context, FrameLayout target, String title, int x, boolean active) {
        TextView tab = text(context, title, 10, active ? 0xffffffff : 0xff000000, true);
        tab.setGravity(Gravity.CENTER);
        tab.setBackground(roundRect(active ? 0xffcf0000 : 0xffffffff, 12, 0));
        target.addView(tab, LayoutHelper.createFrame(s(86), s(22), Gravity.TOP | Gravity.LEFT, s(x), s(3), 0, 0));
    }

    private ImageView addImage(FrameLayout target, Context context, int resId, int x, int y, int width, int height, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(target, image, x, y, width, height);
        return image;
    }

    private void addLegacyRedHeaderUnderlay(Context context) {
        View header = new View(context);
        header.setBackgroundColor(RED_HEADER_FILL_COLOR);
        root.addView(header, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(92), Gravity.TOP | Gravity.LEFT));
    }

    private EditText addMemberGroupEditText(Context context, String hint, int x, int y, int width, int height, int inputType, int gravity) {
        EditText input = sendEditText(context, hint, 12, inputType, gravity);
        input.setTextColor(0xff5f5f5f);
        input.setHintTextColor(0xff9b9b9b);
        input.setIncludeFontPadding(false);
        input.setLineSpacing(0, 1f);
        input.setMinHeight(0);
        input.setMinimumHeight(0);
        input.setGravity(gravity | Gravity.CENTER_VERTICAL);
        if (readOnlyQaPreview && recipientMembersForQa == null) {
            input.setFocusable(false);
            input.setFocusableInTouchMode(false);
            input.setCursorVisible(false);
            input.setLongClickable(false);
            input.setClickable(false);
        }
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, input, x, y, width, height);
        return input;
    }

    private void addMemberGroupIcon(Context context, int resId, int x, int y, int width, int height) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, image, x, y, width, height);
    }

    private void addMemberGroupLabel(Context context, String title, int x, int y, int width, int height) {
        TextView label = text(context, title, 15, 0xff000000, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, label, x, y, width, height);
    }

    private void addMemberGroupRedPacketTab(Context context, String title, boolean active, int x, int y, int width, Runnable action) {
        TextView tab = text(context, title, 12, active ? 0xffffffff : 0xff000000, true);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setIncludeFontPadding(false);
        tab.setBackground(roundRect(active ? 0xffcf0000 : 0xffe8e8e8, 14, 0xffbebebe));
        tab.setElevation(px(2));
        tab.setClickable(true);
        tab.setOnClickListener(v -> {
            if (action != null) {
                action.run();
            }
        });
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, tab, x, y, width, 76);
        GatSliceStateRenderer.addClickPx(memberGroupFormLayer, x, y, width, 76, action);
        if (active) {
            ImageView pointer = new ImageView(context);
            pointer.setImageResource(statePointerResource(title));
            pointer.setScaleType(ImageView.ScaleType.FIT_XY);
            // Pointer is centred under the tab.
            GatSliceStateRenderer.addViewPx(memberGroupFormLayer, pointer, x + ((width - 34) / 2), y + 72, 34, 29);
        }
    }

    private TextView addMemberGroupText(Context context, String value, float xxhdpiHeight, int color, boolean bold, int gravity, int x, int y, int width, int height) {
        // Physical pixel heights are divided by 3 to get the text size.
        TextView textView = text(context, value, Math.round(xxhdpiHeight / 3.0f), color, bold);
        textView.setGravity(gravity);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, textView, x, y, width, height);
        return textView;
    }

    private void addOpenPacketPanel(FrameLayout target, Context context, boolean multi, int x, int y, View.OnClickListener open, View.OnClickListener detail) {
        RedPacketState packet = currentRedPacket();
        addPsdImage(target, context, R.drawable.im_red_open_panel, 913, 1138, x, y, ImageView.ScaleType.FIT_XY);
        addPsdText(target, context, StringDecoder.decode("").intern(), 72, 0xffff5b3e, true, Gravity.CENTER, x + 262, y + 88, 384, 69);
        addPsdText(target, context, multi ? StringDecoder.decode("").intern() : packet.greeting, 72, 0xffffff00, true, Gravity.CENTER, x + 129, y + 319, 651, 77);
        addPsdView(target, psdFixedText(context, packet.senderName + StringDecoder.decode("").intern(), 48, 0xff000000, true, Gravity.CENTER), 720, 60, x + 96, y + 490);
        if (multi) {
            TextView receivers = addPsdText(target, context, StringDecoder.decode("").intern(), 48, 0xff6f2600, true, Gravity.CENTER, x + 250, y + 739, 417, 90);
            receivers.setBackground(roundRect(0xffffd548, 15, 0));
            receivers.setClickable(true);
            receivers.setOnClickListener(detail);
        } else {
            TextView open1 = addPsdText(target, context, StringDecoder.decode("").intern(), 150, 0xff712600, true, Gravity.CENTER, x + 314, y + 685, 260, 260);
            open1.setBackground(roundRect(0xffffd548, 100, 0));
            open1.setClickable(true);
            open1.setOnClickListener(open);
        }
    }

    private void addPsdBubble(FrameLayout target, int x, int y, int width, int height, int color) {
        addPsdPill(target, x, y, width, height, 24, color, color == 0xffffffff ? 0xffd4d4d4 : 0);
    }

    private void addPsdClaimRow(Context context, int x, int y, String claim, int nameX, int nameY) {
        addPsdText(root, context, StringDecoder.decode("").intern(), 18, 0xffffffff, true, Gravity.CENTER, x, y, 40, 51).setBackground(roundRect(0xffff2a00, 1, 0));
        addPsdText(root, context, claim, 21, 0xffaa9484, false, Gravity.LEFT | Gravity.CENTER_VERTICAL, nameX, nameY, 320, 29);
    }

    private void addPsdDetailRow(FrameLayout target, Context context, String title, String subtitle, String amount, boolean draw, int x, int y) {
        addPsdImage(target, context, R.drawable.im_red_detail_row, 765, 146, x, y, ImageView.ScaleType.FIT_XY);
        addPsdView(target, psdFixedText(context, title, 42, 0xff000000, true, Gravity.CENTER_VERTICAL | Gravity.LEFT), 470, 48, x + 24, y + 8);
        addPsdView(target, psdFixedText(context, amount, 42, 0xff000000, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT), 215, 55, x + 510, y + 16);
        addPsdView(target, psdFixedText(context, subtitle, 27, 0xff000000, false, Gravity.CENTER_VERTICAL | Gravity.LEFT), draw ? 480 : 717, 36, x + 24, y + 92);
        if (draw) {
            addPsdView(target, psdFixedText(context, StringDecoder.decode("").intern(), 30, 0xffd18a00, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT), 215, 40, x + 510, y + 84);
        }
    }

    private EditText addPsdEditText(FrameLayout target, Context context, String hint, int x, int y, int width, int height, int inputType, int gravity) {
        EditText input = sendEditText(context, hint, 16, inputType, gravity);
        addPsdView(target, input, width, height, x, y);
        return input;
    }

    private void addPsdHeader(Context context, String title, int color, String action) {
        View fill = new View(context);
        fill.setBackgroundColor(RED_HEADER_FILL_COLOR);
        addPsdView(root, fill, 1125, 260, 0, 0);
        addPsdImage(root, context, R.drawable.im_red_send_header, 1125, 507, 0, 0, ImageView.ScaleType.FIT_XY);
        ImageView back = addPsdImage(root, context, R.drawable.im_red_back_arrow, 48, 63, 62, 216, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        int length = title.length();
        String matchTitle = StringDecoder.decode("").intern();
        int y = length > 5 ? 231 : (matchTitle.equals(title) ? 247 : 227);
        int width = title.length() > 5 ? 541 : (matchTitle.equals(title) ? 254 : 142);
        int x = title.length() > 5 ? 265 : (matchTitle.equals(title) ? 408 : 463);
        addPsdText(root, context, title, title.length() > 5 ? 64 : (matchTitle.equals(title) ? 58 : 48), color, true, Gravity.CENTER, x, y, width, title.length() > 5 ? 64 : 58);
        TextView button = addPsdText(root, context, action, 48, 0xffffffff, true, Gravity.CENTER, 817, StringDecoder.decode("").intern().equals(action) ? 148 : 131, 226, 67);
        button.setBackground(roundRect(0x55a00000, 3, 0x66ffffff));
        if (StringDecoder.decode("").intern().equals(action)) {
            button.setClickable(true);
            button.setOnClickListener(v -> {
                mode = MODE_PSD_RECORD_RECEIVED;
                rebuild(context);
            });
        }
    }

    private ImageView addPsdImage(FrameLayout target, Context context, int resId, int width, int height, int x, int y, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addPsdView(target, image, width, height, x, y);
        return image;
    }

    private void addPsdInputBar(Context context, int y) {
        FrameLayout bar = new FrameLayout(context);
        addPsdView(root, bar, 1125, 240, 0, y);
        bar.addView(cutImage(context, R.drawable.im_chat_input_bar_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addPsdImage(bar, context, R.drawable.im_chat_mic_icon, 103, 103, 46, 69, ImageView.ScaleType.FIT_CENTER);
        addPsdImage(bar, context, R.drawable.im_chat_input_box, 639, 100, 185, 77, ImageView.ScaleType.FIT_XY);
        addPsdImage(bar, context, R.drawable.im_chat_emoji_icon, 96, 96, 860, 79, ImageView.ScaleType.FIT_CENTER);
        addPsdImage(bar, context, R.drawable.im_chat_plus_icon, 96, 98, 989, 84, ImageView.ScaleType.FIT_CENTER);
    }

    private void addPsdInputRow(FrameLayout target, Context context, int y, int hint, String title, String r, boolean content) {
        addPsdInputRow(target, context, y, hint, title, r, content, true);
    }
}
