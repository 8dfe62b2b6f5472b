package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.List;

import org.json.JSONArray;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {
    private FrameLayout root;
    private FrameLayout content;
    private RedPacketDetailScrollView detailScroll;
    private int mode;
    private boolean readOnlyQaPreview;
    private JSONArray recipientMembersForQa;
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder.decode("").intern();
    private String peerName = StringDecoder.decode("").intern();
    private String groupId = "";
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private TextView sendAmountText;

    private static class RedPacketReceiver {
        String name;
        String amountDisplay;
        String time;
        String displayUid;
        boolean bestLuck;

        RedPacketReceiver() {}
    }

    // Makes every visible slice with the given index clickable and runs the action on click.
    private void bindSlice(List<GatSliceStateRenderer.RenderedSlice> slices, int index, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.index == index && slice.view.getVisibility() == View.VISIBLE) {
                slice.view.setClickable(true);
                slice.view.setOnClickListener(v -> {
                    if (action != null) {
                        action.run();
                    }
                });
            }
        }
    }

    private int boundedSourceWidth(String text, float textSizeSp, int minWidth, int maxWidth, int padding) {
        int width = Math.max(minWidth, Math.min(maxWidth, estimateTextWidthPx(text, textSizeSp) + padding));
        return width;
    }

    private void buildChatTop(Context context, String title, String action) {
        View status = new View(context);
        status.setBackgroundColor(0xFFF1F1F1);
        addView(root, status, 375, 38, 0, 0);
        View header = new View(context);
        header.setBackgroundColor(Color.WHITE);
        addView(root, header, 375, 55, 0, 38);
        addSeparator(root, 38, 0xFF8A8A8A);
        addSeparator(root, 93, 0xFF7D7D7D);
        ImageView back = addImage(root, context, R.drawable.im_chat_back_arrow, 18, 23, 21, 56, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        TextView titleView = text(context, title, 18, 0xFF000000, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setClickable(true);
        titleView.setOnClickListener(v -> advance(context));
        addView(root, titleView, 130, 25, 123, 50);
        TextView actionView = text(context, action, 9, 0xFF777777, true);
        actionView.setGravity(Gravity.CENTER);
        addView(root, actionView, 140, 15, 118, 75);
        TextView more = text(context, StringDecoder.decode("").intern(), 24, 0xFF000000, true);
        more.setGravity(Gravity.CENTER);
        more.setSingleLine(true);
        addView(root, more, 48, 28, 317, 56);
    }

    private void buildDetailPage(Context context, boolean group) {
        RedPacketState item = currentRedPacket();
        root.setBackgroundColor(0xFFCFCFCF);
        addLegacyRedHeaderUnderlay(context);
        root.addView(cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(s(391), s(169), Gravity.TOP | Gravity.LEFT, s(-8), 0, 0, 0));
        addRedBack(context);

        TextView title = topTitle(context, item.greeting, 0xFFFFFF00);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(15f));
        addView(root, title, 190, 28, 92, 43);
        title.setOnClickListener(v -> advance(context));

        TextView action = redHeaderButton(context, StringDecoder.decode("").intern());
        action.setOnClickListener(v -> {
            mode = 5;
            rebuild(context);
        });
        addView(root, action, 57, 24, 310, 42);

        FrameLayout panel = new FrameLayout(context);
        root.addView(panel, LayoutHelper.createFrame(s(307), s(579), Gravity.LEFT | Gravity.TOP, s(34), s(115), 0, 0));
        panel.addView(cutImage(context, R.drawable.im_red_detail_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        if (group) {
            TextView groupLine = text(context, StringDecoder.decode("").intern() + (TextUtils.isEmpty(groupId) ? StringDecoder.decode("").intern() : peerName + StringDecoder.decode("").intern()), 14, 0xFF000000, true);
            groupLine.setGravity(Gravity.CENTER);
            addTo(panel, groupLine, 230, 24, 38, 45);
        }

        TextView amountView = text(context, item.displayClaimAmount(), 28, 0xFF000000, true);
        amountView.setGravity(Gravity.CENTER);
        addTo(panel, amountView, 220, 44, 43, group ? 84 : 70);
        TextView sender = text(context, item.senderName + StringDecoder.decode("").intern(), 12, 0xFF000000, true);
        sender.setGravity(Gravity.CENTER);
        addTo(panel, sender, 210, 22, 48, group ? 137 : 126);
        TextView state = text(context, item.claimStatusText(), 11, 0xFF777777, true);
        state.setGravity(Gravity.CENTER);
        addTo(panel, state, 210, 20, 48, group ? 166 : 155);

        List<RedPacketReceiver> receivers = item.receivers;
        int listStart = group ? 222 : 213;
        if (receivers.isEmpty()) {
            TextView emptyHint = text(context, item.emptyReceiversText(), 12, 0xFF777777, false);
            emptyHint.setGravity(Gravity.CENTER);
            addTo(panel, emptyHint, 257, 30, 25, listStart);
        }

        RedPacketDetailScrollView scroll = new RedPacketDetailScrollView(context);
        FrameLayout list = new FrameLayout(context);
        scroll.addView(list, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(Math.max(1, receivers.size()) * 61), Gravity.TOP));
        scroll.setClipBounds(new Rect(0, 0, AndroidUtilities.dp(s(307)), AndroidUtilities.dp(s(300))));
        addTo(panel, scroll, 307, 300, 0, listStart);
        for (int i = 0; i < receivers.size(); i++) {
            RedPacketReceiver receiver = receivers.get(i);
            addReceiveRow(context, list, receiver.name, receiver.time, receiver.amountDisplay, i * 61);
        }
        detailScroll = scroll;
    }

    private void buildFormRow(Context context, String label, String value, int top, boolean showStatusIcon) {
        FrameLayout row = new FrameLayout(context);
        row.setBackground(roundRect(0xFFFFFFFF, 6, 0xFFD9D9D9));
        row.setElevation(px(1));
        addView(content, row, 300, 36, 38, top);
        if (label.startsWith(StringDecoder.decode("").intern())) {
            row.addView(cutImage(context, R.drawable.im_red_mode_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(22), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(12), 0, 0, 0));
            addTo(row, text(context, label, 13, 0xFF000000, true), 120, 24, 39, 6);
        } else {
            addTo(row, text(context, label, 13, 0xFF000000, true), 120, 24, 13, 6);
        }
        TextView valueView = text(context, value, 12, 0xFF333333, true);
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addTo(row, valueView, 164, 24, 118, 6);
        if (showStatusIcon) {
            TextView icon = text(context, StringDecoder.decode("").intern(), 14, 0xFF000000, true);
            icon.setGravity(Gravity.CENTER);
            addTo(row, icon, 24, 24, 269, 6);
        }
    }

    private void buildGroupSendPage(Context context, boolean group) {
        root.setBackgroundColor(0xFFF2F2F2);
        addLegacyRedHeaderUnderlay(context);
        root.addView(cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(s(391), s(169), Gravity.TOP | Gravity.LEFT, s(-8), 0, 0, 0));
        addRedBack(context);
        TextView title = topTitle(context, StringDecoder.decode("").intern(), 0xFFFFFFFF);
        addView(root, title, 130, 32, 123, 39);

        FrameLayout tabs = new FrameLayout(context);
        addView(root, tabs, 184, 28, 96, 92);
        addGroupRedTab(context, tabs, StringDecoder.decode("").intern(), 0, group);
        addGroupRedTab(context, tabs, StringDecoder.decode("").intern(), 98, !group);

        FrameLayout panel = new FrameLayout(context);
        addView(root, panel, 324, 620, 26, 115);
        panel.addView(cutImage(context, R.drawable.im_red_send_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        if (group) {
            addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 24, true, false);
            addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 84, true, true);
            addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 150, false, true);
        } else {
            addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 24, true, false);
            addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 88, false, true);
        }
        addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), group ? 207 : 150, false, false);

        sendAmountText = text(context, displayAmount(amount), 32, 0xFF000000, true);
        sendAmountText.setGravity(Gravity.CENTER);
        addTo(panel, sendAmountText, 260, 52, 32, group ? 296 : 246);

        if (group) {
            countInput = addSendEditText(context, panel, String.valueOf(count), 175, 91, 108, 24, InputType.TYPE_CLASS_NUMBER, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            amountInput = addSendEditText(context, panel, amount, 165, 157, 118, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            configureAmountInput(amountInput);
            greetingInput = addSendEditText(context, panel, greeting, 110, 214, 172, 24, InputType.TYPE_CLASS_TEXT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else {
            amountInput = addSendEditText(context, panel, amount, 165, 95, 118, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            configureAmountInput(amountInput);
            greetingInput = addSendEditText(context, panel, greeting, 110, 157, 172, 24, InputType.TYPE_CLASS_TEXT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
        bindSendInputs();

        TextView send = text(context, StringDecoder.decode("").intern(), 15, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER);
        send.setBackground(roundRect(0xFFCF0000, 5, 0));
        send.setClickable(true);
        send.setOnClickListener(v -> sendRedPacket(context, group));
        addTo(panel, send, 118, 32, 103, group ? 368 : 318);

        TextView hint = text(context, StringDecoder.decode("").intern(), 9, 0xFF777777, false);
        hint.setGravity(Gravity.CENTER);
        addTo(panel, hint, 230, 22, 47, 543);
    }

    private void buildInputBar(Context context) {
        FrameLayout bar = new FrameLayout(context);
        bar.setClipChildren(false);
        root.addView(bar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(79), Gravity.BOTTOM, 0, 0, 0, s(safeBottomDp())));
        bar.addView(cutImage(context, R.drawable.im_chat_input_bar_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        bar.addView(cutImage(context, R.drawable.im_chat_mic_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(42), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(16), 0, 0, 0));
        FrameLayout box = new FrameLayout(context);
        bar.addView(box, LayoutHelper.createFrame(s(212), s(34), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(62), 0, 0, 0));
        box.addView(cutImage(context, R.drawable.im_chat_input_box, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        bar.addView(cutImage(context, R.drawable.im_chat_emoji_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(41), s(41), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(286), 0, 0, 0));
        bar.addView(cutImage(context, R.drawable.im_chat_plus_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(41), s(41), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(7), 0));
    }

    private void buildMemberGroupRedPacketSliceState(Context context, int state) {
        root.setBackgroundColor(0xFFF2F2F2);
        // Read-only preview without recipients: only show the requested state and allow closing.
        if (readOnlyQaPreview && recipientMembersForQa == null) {
            List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, state);
            if (state == 1) {
                for (GatSliceStateRenderer.RenderedSlice slice : slices) {
                    if ((!slice.text && slice.index == 1) || (slice.text && slice.matches(783, 625, 163, 35))) {
                        slice.view.setVisibility(View.GONE);
                    }
                }
            }
            bindSlice(slices, state == 1 ? 13 : 12, this::finishFragment);
            return;
        }
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, 2);
        prepareMemberGroupRedPacketForm(context, slices, state);
        bindSlice(slices, 12, this::finishFragment);
        bindSlice(slices, 1, () -> sendRedPacket(context, mode == 7));
    }

    private void buildOpenPacketPage(Context context) {
        RedPacketState item = currentRedPacket();
        root.setBackgroundColor(0xFFFFFFFF);
        buildChatTop(context, StringDecoder.decode("").intern(), StringDecoder.decode("").intern());

        FrameLayout chatArea = new FrameLayout(context);
        chatArea.setBackgroundColor(0xFFEDEDED);
        root.addView(chatArea, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, s(93), 0, s(safeBottomDp() + 79)));
        addChatPreview(context, chatArea);
        buildInputBar(context);

        View dim = new View(context);
        dim.setBackgroundColor(0x22FFFFFF);
        root.addView(dim, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        root.addView(panel, LayoutHelper.createFrame(s(304), s(379), Gravity.LEFT | Gravity.TOP, s(36), s(145), 0, 0));
        panel.addView(cutImage(context, R.drawable.im_red_open_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView title = text(context, StringDecoder.decode("").intern(), 19, 0xFFFFE24B, true);
        title.setGravity(Gravity.CENTER);
        addTo(panel, title, 240, 30, 32, 25);
        TextView bless = text(context, redPacketCardGreeting(item.greeting), 15, 0xFFFFE24B, true);
        bless.setGravity(Gravity.CENTER);
        addTo(panel, bless, 240, 24, 32, 79);
        TextView who = text(context, item.senderName + StringDecoder.decode("").intern(), 13, 0xFF4B2B24, true);
        who.setGravity(Gravity.CENTER);
        addTo(panel, who, 220, 24, 42, 124);

        TextView open = text(context, StringDecoder.decode("").intern(), 32, 0xFF4B2B24, true);
        open.setGravity(Gravity.CENTER);
        open.setClickable(true);
        open.setOnClickListener(v -> openRedPacket(context, 3));
        open.setBackground(roundRect(0xFFFFD447, 40, 0));
        addTo(panel, open, 72, 72, 116, 201);
    }

    private void buildPsdChatBase(Context context, String title, String status, boolean groupInput) {
        root.setBackgroundColor(0xFFEDEDED);
        View header = new View(context);
        header.setBackgroundColor(0xFFF1F1F1);
        addPsdView(root, header, 1125, 153, 0, 0);
        View nav = new View(context);
        nav.setBackgroundColor(0xFFFFFFFF);
        addPsdView(root, nav, 1125, 169, 0, 153);
        addPsdLine(root, 153, 0xFF888888);
        addPsdLine(root, 322, 0xFF888888);

        addPsdImage(root, context, R.drawable.im_chat_back_arrow, 48, 63, 57, 219, ImageView.ScaleType.FIT_CENTER).setOnClickListener(v -> finishFragment());
        addPsdText(root, context, title, 48f, 0xFF000000, true, Gravity.CENTER, 475, 183, 180, 48);
        addPsdText(root, context, status, 36f, 0xFF777777, true, Gravity.CENTER, 468, 244, 190, 39);
        addPsdText(root, context, StringDecoder.decode("").intern(), 66f, 0xFF000000, true, Gravity.CENTER, 955, 204, 120, 60);

        addPsdInputBar(context, groupInput ? 1545 : 2203);
    }

    private void buildPsdChatClaimed(Context context) {
        String you = StringDecoder.decode("").intern();
        buildPsdChatBase(context, StringDecoder.decode("").intern(), you, false);

        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 33, 362, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 279, 354, 343, 214, 0xFFFFFFFF);
        addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 884, 677, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 496, 675, 343, 214, 0xFF6FEA51);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 33, 979, ImageView.ScaleType.FIT_CENTER);

        addPsdRedCard(context, 255, 1012, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 402, 1031, 403, 1087, 288, 1154, 651, 1171);
        addPsdClaimRow(context, 328, 1227, StringDecoder.decode("").intern(), 386, 1240);
    }

}
