package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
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
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {
    private FrameLayout root;
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private RedPacketDetailScrollView detailScroll;
    private TextView sendAmountText;

    private int mode;
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder.decode("").intern();
    private String peerName = StringDecoder.decode("").intern();
    private String groupId = "";
    private boolean sentRecordsFailed;
    private boolean receivedRecordsFailed;

    private static class RedPacketReceiver {
        String name;
        String time;
        String amountDisplay;
        boolean bestLuck;
        String displayUid;

        RedPacketReceiver() {
        }
    }

    private static class RedPacketRecord {
        String name;
        String amountDisplay;
        String time;
        long senderUserId;
    }

    // Picks the page to draw for the current mode; anything unknown falls back to the personal send page.
    private void buildPsdRedPacketPage(Context context) {
        if (mode == 21) {
            buildPsdSendGroup(context);
        } else if (mode == 22) {
            buildPsdChatClaimed(context);
        } else if (mode == 23) {
            buildPsdMorePanel(context, false);
        } else if (mode == 24) {
            buildPsdMorePanel(context, true);
        } else if (mode == 25) {
            buildPsdOpenPacket(context, false);
        } else if (mode == 26) {
            buildPsdOpenPacket(context, true);
        } else if (mode == 27) {
            buildPsdDetail(context, 0);
        } else if (mode == 28) {
            buildPsdDetail(context, 1);
        } else if (mode == 29) {
            buildPsdDetail(context, 2);
        } else if (mode == 30) {
            buildPsdRecord(context, true);
        } else if (mode == 31) {
            buildPsdRecord(context, false);
        } else {
            buildPsdSendPersonal(context);
        }
    }

    private void buildPsdSendPersonal(Context context) {
        root.setBackgroundColor(0xfff2f2f2);
        String subtitle = StringDecoder.decode("").intern();
        addPsdHeader(context, StringDecoder.decode("").intern(), 0xffFFFFFF, subtitle);
        addPsdImage(root, context, R.drawable.im_red_send_panel, 973, 1844, 67, 329, ImageView.ScaleType.FIT_XY);
        addPsdPeerTargetPill(context);

        addPsdInputRow(root, context, 106, 545, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), true, false);
        addPsdInputRow(root, context, 106, 724, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), false, false);

        amountInput = addPsdEditText(root, context, amount, 680, 583, 260, 62, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
        configureAmountInput(amountInput);
        greetingInput = addPsdEditText(root, context, greeting, 444, 762, 520, 62, InputType.TYPE_CLASS_TEXT, 19);
        sendAmountText = addPsdText(root, context, displayAmount(amount), 120, 0xff000000, true, Gravity.CENTER, 345, 933, 435, 116);
        bindSendInputs();
        TextView send = addPsdSendButton(root, context, StringDecoder.decode("").intern(), 367, 1211);
        send.setOnClickListener(v -> sendRedPacket(context, false));
    }

    private void buildPsdSendGroup(Context context) {
        root.setBackgroundColor(0xfff2f2f2);
        String subtitle = StringDecoder.decode("").intern();
        addPsdHeader(context, StringDecoder.decode("").intern(), 0xffFFFFFF, subtitle);
        addPsdImage(root, context, R.drawable.im_red_send_panel, 973, 1844, 67, 329, ImageView.ScaleType.FIT_XY);

        addPsdPill(root, 402, 380, 263, 72, 36, 0xffFFFFFF, 0xffd6d6d6);
        addPsdText(root, context, StringDecoder.decode("").intern(), 36, 0xff333333, true, Gravity.CENTER, 444, 399, 178, 34);

        String countHint = StringDecoder.decode("").intern();
        addPsdInputRow(root, context, 106, 545, StringDecoder.decode("").intern(), countHint, true);
        addPsdInputRow(root, context, 106, 784, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), true, false);
        TextView packetType = addPsdText(root, context, StringDecoder.decode("").intern(), 48, 0xffffffff, true, Gravity.CENTER, 145, 805, 75, 75);
        packetType.setBackground(roundRect(0xffffb800, 4, 0));
        addPsdInputRow(root, context, 106, 963, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), false, false);

        countInput = addPsdEditText(root, context, String.valueOf(count), 735, 583, 210, 62, InputType.TYPE_CLASS_NUMBER, 21);
        countInput.setHint(StringDecoder.decode("").intern());
        amountInput = addPsdEditText(root, context, amount, 680, 822, 260, 62, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
        configureAmountInput(amountInput);
        greetingInput = addPsdEditText(root, context, greeting, 534, 1001, 430, 62, InputType.TYPE_CLASS_TEXT, 19);
        sendAmountText = addPsdText(root, context, displayAmount(amount), 120, 0xff000000, true, Gravity.CENTER, 345, 1172, 435, 116);
        bindSendInputs();
        TextView send = addPsdSendButton(root, context, StringDecoder.decode("").intern(), 367, 1427);
        send.setOnClickListener(v -> sendRedPacket(context, true));
    }

    private void buildPsdMorePanel(Context context, boolean own) {
        buildPsdChatBase(context, own ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), true);
        if (own) {
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 212, 212, 46, 395, ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 287, 381, 343, 214, 0xffffffff);

            addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 206, 215, 903, 704, ImageView.ScaleType.FIT_CENTER);
            addPsdRedCard(context, 377, 706, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 524, 727, 524, 773 + 10, 410, 848, 773, 850 + 15);
            addPsdClaimRow(context, 463, 931, StringDecoder.decode("").intern(), 522, 944);
        } else {
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 389, ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 287, 381, 343, 214, 0xffffffff);

            addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 892, 704, ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 504, 702, 343, 214, 0xff6fea51);

            addPsdRedCard(context, 287, 1012, StringDecoder.decode("").intern(), null, 434, 1053, 0, 0, 320, 1154, 687, 1167);
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 1006, ImageView.ScaleType.FIT_CENTER);
        }
        addPsdMoreGrid(context);
    }

    private void buildPsdOpenPacket(Context context, boolean claimed) {
        String subtitle = StringDecoder.decode("").intern();
        buildPsdChatBase(context, StringDecoder.decode("").intern(), subtitle, false);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 389, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 287, 381, 343, 214, 0xffffffff);

        addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 892, 704, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 504, 702, 343, 214, 0xff6fea51);

        addPsdRedCard(context, 287, 1012, StringDecoder.decode("").intern(), null, 434, 1053, 0, 0, 320, 1154, 687, 1167);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 1006, ImageView.ScaleType.FIT_CENTER);

        // Translucent overlay dimming the chat behind the open-packet panel
        View shade = new View(context);
        shade.setBackgroundColor(0x66ffffff);
        root.addView(shade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        addOpenPacketPanel(root, context, claimed, 118, 615, v -> openRedPacket(context, TextUtils.isEmpty(groupId) ? 27 : 29), v -> loadRedPacketDetail(context, 28));
    }

    private void buildPsdDetail(Context context, int source) {
        RedPacketState state = currentRedPacket();
        root.setBackgroundColor(0xffcfcfcf);
        addPsdHeader(context, state.greeting, 0xffffff00, StringDecoder.decode("").intern());
        if (source == 0) {
            buildPsdSingleDetail(context, state);
            return;
        }
        root.addView(cutImage(context, R.drawable.im_red_detail_panel, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(s(302), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(36.333332F), s(113.333336F), 0, s(24)));
        String groupTitle = TextUtils.isEmpty(groupId) ? StringDecoder.decode("").intern() : peerName + StringDecoder.decode("").intern();
        TextView groupText = psdFixedText(context, StringDecoder.decode("").intern() + groupTitle, 42, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, groupText, 700, 66, 212, 510);
        TextView amountText = psdFixedText(context, state.displayClaimAmount(), 108, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, amountText, 750, 138, 188, 620);
        int nameAvatarBottom = 810;
        int statusTop = 910;
        if (state.exclusive) {
            String targetName = StringDecoder.decode("").intern() + (TextUtils.isEmpty(state.targetName) ? StringDecoder.decode("").intern() : state.targetName);
            TextView targetText = psdFixedText(context, targetName, 36, 0xff000000, true, Gravity.CENTER);
            targetText.setContentDescription(targetName);
            addPsdView(root, targetText, 780, 42, 172, 762);
            nameAvatarBottom = 846;
            statusTop = 940;
        }
        TextView senderText = psdFixedText(context, state.senderName + StringDecoder.decode("").intern(), 42, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, senderText, 780, 48, 172, nameAvatarBottom);
        TextView statusText = psdFixedText(context, state.claimStatusText(), 39, 0xff666666, true, Gravity.CENTER);
        addPsdView(root, statusText, 650, 60, 238, statusTop);
        String receivedText = state.progressText() + StringDecoder.decode("").intern() + state.amountDisplay;
        TextView progressText = psdFixedText(context, receivedText, 33, 0xff666666, false, Gravity.CENTER);
        addPsdView(root, progressText, 765, 54, 180, 1010);
        List<RedPacketReceiver> receivers = state.receivers;
        if (receivers.isEmpty()) {
            TextView emptyText = psdFixedText(context, state.emptyReceiversText(), 36, 0xff666666, false, Gravity.CENTER);
            addPsdView(root, emptyText, 765, 90, 180, 1100);
        }
        // Receivers are listed in a scroll area laid over the detail panel
        RedPacketDetailScrollView scrollView = new RedPacketDetailScrollView(context);
        FrameLayout content = new FrameLayout(context);
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(Math.max(1, receivers.size()) * 164 / 3.0F), Gravity.TOP));
        root.addView(scrollView, LayoutHelper.createFrame(s(255), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(60), s(366.66666F), 0, s(76)));
        int y = 0;
        for (int i = 0; i < receivers.size(); i++) {
            RedPacketReceiver receiver = receivers.get(i);
            addPsdDetailRow(content, context, receiver.name, receiver.time, receiver.amountDisplay, receiver.bestLuck, 0, y);
            y += 164;
        }
        detailScroll = scrollView;
    }

    private void buildPsdSingleDetail(Context context, RedPacketState state) {
        addPsdImage(root, context, R.drawable.im_red_detail_panel, 906, 1450, 109, 340, ImageView.ScaleType.FIT_XY);
        TextView amountText = psdFixedText(context, state.displayClaimAmount(), 108, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, amountText, 750, 138, 188, 570);
        TextView senderText = psdFixedText(context, state.senderName + StringDecoder.decode("").intern(), 42, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, senderText, 780, 48, 172, 776);
        TextView statusText = psdFixedText(context, state.claimStatusText(), 39, 0xff666666, true, Gravity.CENTER);
        addPsdView(root, statusText, 650, 60, 238, 884);
        List<RedPacketReceiver> receivers = state.receivers;
        if (!receivers.isEmpty()) {
            RedPacketReceiver receiver = receivers.get(0);
            addPsdDetailRow(root, context, receiver.name, receiver.time, receiver.amountDisplay, false, 180, 1030);
        } else {
            TextView emptyText = psdFixedText(context, state.emptyReceiversText(), 36, 0xff666666, false, Gravity.CENTER);
            addPsdView(root, emptyText, 765, 90, 180, 1030);
        }
    }

    private void buildPsdRecord(Context context, boolean received) {
        Theme.createCommonResources(context);
        root.setBackgroundColor(0xffcfcfcf);
        String subtitle = StringDecoder.decode("").intern();
        addPsdHeader(context, StringDecoder.decode("").intern(), 0xffffffff, subtitle);
        addPsdImage(root, context, R.drawable.im_red_record_panel, 906, 1470, 109, 340, ImageView.ScaleType.FIT_XY);
        addPsdRecordTab(context, StringDecoder.decode("").intern(), received, 175, 410);
        addPsdRecordTab(context, StringDecoder.decode("").intern(), !received, 715, 410);

        long uid = UserConfig.getInstance(currentAccount).getClientUserId();
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(uid);
        if (user == null) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
        }
        String userName = user == null ? StringDecoder.decode("").intern() : UserObject.getUserName(user);
        addPsdView(root, recordAvatar(context, user, uid, userName, 168), 168, 168, 478, 548);
        TextView nameText = psdFixedText(context, userName + (received ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern()), 42, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, nameText, 765, 60, 180, 750);
        TextView totalText = psdFixedText(context, recordTotal(received), 102, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, totalText, 765, 126, 180, 838);
        String countText;
        if (recordsLoaded(received)) {
            countText = (received ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern()) + recordCount(received) + StringDecoder.decode("").intern();
        } else {
            countText = recordsFailed(received) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
        }
        TextView countTitle = psdFixedText(context, countText, 39, 0xff666666, true, Gravity.CENTER);
        addPsdView(root, countTitle, 765, 54, 180, 983);

        addPsdImage(root, context, R.drawable.im_red_record_list, 770, 560, 176, 1100, ImageView.ScaleType.FIT_XY);
        int listTop = 1100;
        List<RedPacketRecord> records = recordsFor(received);
        if (records.isEmpty()) {
            String empty = recordsLoaded(received) ? StringDecoder.decode("").intern() : recordsFailed(received) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
            TextView emptyText = psdFixedText(context, empty, 39, 0xff666666, false, Gravity.CENTER);
            addPsdView(root, emptyText, 690, 90, 215, 1305);
            if (recordsFailed(received)) {
                // Tapping the failure text clears the failed flag and rebuilds the page to retry
                emptyText.setOnClickListener(v -> {
                    if (received) {
                        receivedRecordsFailed = false;
                    } else {
                        sentRecordsFailed = false;
                    }
                    rebuild(context);
                });
            }
        } else {
            ScrollView scrollView = new ScrollView(context);
            FrameLayout listContent = new FrameLayout(context);
            scrollView.addView(listContent, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(records.size() * 158 / 3.0F), Gravity.TOP));
            scrollView.setClipBounds(new Rect(0, 0, AndroidUtilities.dp(s(251.33333F)), AndroidUtilities.dp(s(180))));
            addPsdView(root, scrollView, 754, 540, 184, listTop + 8);
            int y = 0;
            for (int i = 0; i < records.size(); i++) {
                addPsdRecordRow(listContent, context, records.get(i), received, y);
                if (i < records.size() - 1) {
                    View dash = new DashedDividerView(context);
                    addPsdView(listContent, dash, 724, 3, 15, y + 156);
                }
                y += 158;
            }
        }
        loadRedPacketRecords(context, received);
    }

    private class DashedDividerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedDividerView(Context context) {
            super(context);
            paint.setColor(0xff888888);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, px(1)));
            paint.setPathEffect(new DashPathEffect(new float[]{px(4), px(3)}, 0));
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
        }
    }

}
