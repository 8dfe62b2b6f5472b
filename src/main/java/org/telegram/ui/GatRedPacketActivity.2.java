package org.telegram.ui;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {
    private FrameLayout root;
    private String peerName = StringDecoder._se_v1("").intern();
    private int mode;
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder._se_v1("").intern();
    private boolean memberGroupGreetingPresetCleared;
    private String memberGroupCountText = "";
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private String receivedRecordTotal = StringDecoder._se_v1("").intern();
    private String sentRecordTotal = StringDecoder._se_v1("").intern();
    private int receivedRecordCount;
    private int sentRecordCount;
    private boolean receivedRecordsLoaded;
    private boolean receivedRecordsFailed;
    private boolean sentRecordsLoaded;
    private boolean sentRecordsFailed;
    private final List<RedPacketRecord> receivedRecords = new ArrayList<>();
    private final List<RedPacketRecord> sentRecords = new ArrayList<>();

    private static class RedPacketRecord {
        long senderUserId;
        String name;
        String time;
        String amountDisplay;
    }

    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
    }

    private void addPsdInputRow(FrameLayout parent, Context context, int inputX, int inputY, String title, String value, boolean greeting, boolean inputInverted) {
        addPsdPill(parent, inputX, inputY, 890, 120, 42, 0xffffffff, 0xffe3e3e3);

        addPsdText(parent, context, title, 48, 0xff000000, true, Gravity.CENTER_VERTICAL | Gravity.LEFT, inputX + 53, inputY + 38, 330, 47);
        if (inputInverted) {
            addPsdText(parent, context, value, 48, 0xff666666, true, greeting ? (Gravity.CENTER_VERTICAL | Gravity.RIGHT) : (Gravity.CENTER_VERTICAL | Gravity.LEFT), greeting ? inputX + 600 : inputX + 428, inputY + 38, greeting ? 230 : 430, 47);
        }
    }

    private void addPsdLine(FrameLayout parent, int y, int color) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(color);
        addPsdView(parent, line, 1125, 3, 0, y);
    }

    private void addPsdMoreGrid(Context context) {
        View more = new View(context);
        more.setBackgroundColor(0xffffffff);
        addPsdView(root, more, 1175, 667, -25, 1783);

        String[] labels = {
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern()
        };
        int[] icons = {
            R.drawable.im_chat_more_camera,
            R.drawable.im_chat_more_album,
            R.drawable.im_chat_more_redpacket,
            R.drawable.im_chat_more_transfer,
            R.drawable.im_chat_more_call,
            R.drawable.im_chat_more_exchange,
            R.drawable.im_chat_more_card,
            R.drawable.im_chat_more_group_card
        };
        int[] dx = {};
        int[] dy = {};
        int[] dw = {};
        int[] dh = {};
        int[] tx = {};
        int[] ty = {2003, 2003, 2003, 2003, 2318, 2318, 2318, 2318};
        int[] tw = {};
        for (int i = 0; i < labels.length; i++) {
            addPsdImage(root, context, icons[i], dw[i], dh[i], dx[i], dy[i], ImageView.ScaleType.FIT_CENTER);
            addPsdText(root, context, labels[i], 48, 0xff00186d, true, Gravity.CENTER, tx[i], ty[i], tw[i], 47);
        }
    }

    private void addPsdPeerTargetPill(Context context) {
        String target = StringDecoder._se_v1("").intern() + (TextUtils.isEmpty(peerName) ? "" : peerName);
        int w = boundedSourceWidth(target, 36, 263, 760, 96);

        addPsdPill(root, (int) (533 - w / 2), 380, w, 72, 36, 0xffffffff, 0xffd6d6d6);
        TextView target_text = psdFixedText(context, target, 36, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, target_text, Math.max(1, w - 84), 48, (int) (575 - w / 2), 392);
    }

    private void addPsdPill(FrameLayout parent, int x, int y, int w, int h, int sourceRadius, int fill, int stroke) {
        View pill = new View(parent.getContext());
        pill.setBackground(roundRect(fill, Math.max(1, Math.round(sourceRadius / 3f)), stroke));
        addPsdView(parent, pill, w, h, x, y);
    }

    private void addPsdRecordRow(FrameLayout parent, Context context, RedPacketRecord record, boolean received, int y) {
        if (received) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(record.senderUserId);
            addPsdView(parent, recordAvatar(context, user, record.senderUserId, record.name, 96), 96, 96, 8, y + 28);
        } else {
            addPsdImage(parent, context, R.drawable.im_red_mode_icon, 96, 96, 8, y + 28, ImageView.ScaleType.FIT_CENTER);
        }

        TextView name = psdFixedText(context, record.name, 39, 0xff000000, true, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addPsdView(parent, name, 345, 54, 112, y + 24);

        TextView amount = psdFixedText(context, record.amountDisplay, 42, 0xff000000, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        float amountWidth = amount.getPaint().measureText(record.amountDisplay);
        float amountTarget = AndroidUtilities.dp(s(80));
        if (amountWidth > amountTarget) {
            amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, amount.getTextSize() * amountTarget / amountWidth);
        }
        addPsdView(parent, amount, 240, 54, 488, y + 24);

        TextView time = psdFixedText(context, record.time, 30, 0xff333333, false, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addPsdView(parent, time, 600, 42, 112, y + 92);
    }

    private void addPsdRecordTab(Context context, String text, boolean selected, int x, int y) {
        FrameLayout tab = new FrameLayout(context);
        if (selected) {
            tab.addView(cutImage(context, R.drawable.im_red_record_button, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        } else {
            tab.setBackground(roundRect(0xffef2c31, 8, 0xffffffff));
            tab.setElevation(px(1));
        }
        tab.setClickable(true);
        tab.setOnClickListener(v -> {
            mode = text.contains(StringDecoder._se_v1("").intern()) ? 30 : 31;
            rebuild(context);
        });
        addPsdView(root, tab, 240, 84, x, y);

        TextView label = text(context, text, 13, 0xffffffff, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        tab.addView(label, LayoutHelper.createFrame(s(58), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(4), 0, 0, 0));

        View chevron = new RecordChevronView(context, selected);
        tab.addView(chevron, LayoutHelper.createFrame(s(selected ? 14 : 12), s(selected ? 13 : 16), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(3), 0));
    }

    private void addPsdRedCard(Context context, int x, int y, String title, String bodyOrAmount, int titleX, int titleY, int amountX, int amountY, int amountTextX, int amountTextY, int unitX, int unitY) {
        addPsdImage(root, context, R.drawable.im_group_redpacket_bg, 484, 191, x, y, ImageView.ScaleType.FIT_XY);
        addPsdImage(root, context, R.drawable.im_group_redpacket_icon, 98, 126, x + 32, y - 25, ImageView.ScaleType.FIT_CENTER);
        addPsdText(root, context, redPacketCardGreeting(title), 24, bodyOrAmount == null ? 0xffffff00 : 0xffffffff, true, Gravity.CENTER_VERTICAL | Gravity.LEFT, titleX, titleY, 302, 35);
        if (bodyOrAmount != null) {
            addPsdText(root, context, bodyOrAmount, 24, 0xffffffff, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, amountX, amountY, 168, 32);
        }
        addPsdText(root, context, StringDecoder._se_v1("").intern(), 24, bodyOrAmount == null ? 0xffff4040 : 0xffca7a6c, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, amountTextX, amountTextY, 167, 32);
        addPsdText(root, context, StringDecoder._se_v1("").intern(), 18, 0xffffffff, false, Gravity.CENTER_VERTICAL | Gravity.RIGHT, unitX, unitY, 66, 22);
    }

    private TextView addPsdSendButton(FrameLayout parent, Context context, String text, int x, int y) {
        addPsdImage(parent, context, R.drawable.im_red_send_button, 398, 124, x - 4, y - 8, ImageView.ScaleType.FIT_XY);
        TextView label = addPsdText(parent, context, text, 54, 0xffffffff, true, Gravity.CENTER, x, y, 391, 109);
        label.setBackgroundColor(0);
        label.setClickable(true);
        return label;
    }

    private TextView addPsdText(FrameLayout parent, Context context, String text, float size, int color, boolean bold, int gravity, int x, int y, int w, int h) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size / 3f));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setGravity(gravity);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }

        // Grow the box around its center when the text would not fit
        int widthPx = estimateTextWidthPx(text, size) + 28;
        int heightPx = Math.round(size * 1.25f);
        if (widthPx > w) {
            int centerX = x + w / 2;
            w = Math.min(1125, widthPx);
            x = centerX - w / 2;
        }
        if (heightPx > h) {
            int centerY = y + h / 2;
            h = heightPx;
            y = centerY - h / 2;
        }
        addPsdView(parent, view, w, h, x, y);
        return view;
    }

    // Positions and sizes are in source-image pixels, at three times the layout scale
    private void addPsdView(FrameLayout parent, View child, int w, int h, int x, int y) {
        parent.addView(
            child,
            LayoutHelper.createFrame(
                s(w / 3f),
                s(h / 3f),
                Gravity.LEFT | Gravity.TOP,
                s(x / 3f),
                s(y / 3f),
                0,
                0
            )
        );
    }

    private void addReceiveRow(Context context, FrameLayout parent, String name, String status, String amount, int y) {
        FrameLayout row = new FrameLayout(context);
        parent.addView(row, LayoutHelper.createFrame(s(257), s(57), Gravity.LEFT | Gravity.TOP, s(25), s(y), 0, 0));
        row.addView(cutImage(context, R.drawable.im_red_detail_row, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addTo(row, text(context, name, 12, 0xff000000, true), 120, 20, 12, 6);
        addTo(row, text(context, status, 9, 0xff333333, true), 150, 16, 12, 29);
        TextView amountView = text(context, amount, 12, 0xff000000, true);
        amountView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addTo(row, amountView, 90, 24, 156, 15);
    }

    private void addRedBack(Context context) {
        ImageView back = addImage(root, context, R.drawable.im_red_back_arrow, 18, 23, 21, 43, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
    }

    private EditText addSendEditText(Context context, FrameLayout parent, String hint, int x, int y, int inputWidth, int inputHeight, int paddingLeft, int paddingRight) {
        EditText input = sendEditText(context, hint, 12, paddingLeft, paddingRight);
        addTo(parent, input, inputWidth, inputHeight, x, y);
        return input;
    }

    private void addSeparator(FrameLayout parent, int y, int color) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(color);
        addView(parent, line, 375, 1, 0, y);
    }

    private void addTo(FrameLayout parent, View child, int w, int h, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(s(w), s(h), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
    }

    private void addView(FrameLayout parent, View child, int w, int h, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(s(w), s(h), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
    }

    // Overrides the source-pixel frame of specific slices; other slices keep their layout
    private void adjustMemberGroupRedPacketSpacing(List<GatSliceStateRenderer.RenderedSlice> slices) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            int x = slice.leftPx;
            int y = slice.topPx;
            int w = slice.widthPx;
            int h = slice.heightPx;
            boolean handled = true;

            if (!slice.text && slice.index == 1) {
                x = 375;
                y = 1212;
                w = 375;
                h = 108;
            } else if (!slice.text && slice.index == 2) {
                y = 818;
                h = 116;
            } else if (!slice.text && slice.index == 3) {
                y = 699;
            } else if (!slice.text && slice.index == 4) {
                x = 154;
                y = 690;
                w = 52;
                h = 64;
            } else if (!slice.text && slice.index == 5) {
                y = 664;
                h = 116;
            } else if (!slice.text && slice.index == 7) {
                y = 470;
                h = 116;
            } else if (slice.text && slice.index == 2) {
                x = 423;
                y = 1235;
                w = 280;
                h = 54;
            } else if (slice.text && slice.index == 3) {
                y = 1800;
            } else if (slice.text && slice.index == 12) {
                x = 491;
            } else if (!slice.text && slice.index == 11) {
                h = 1694;
            } else {
                handled = false;
            }

            if (handled) {
                slice.view.setLayoutParams(LayoutHelper.createFrame(s(w / 3f), s(h / 3f), Gravity.LEFT | Gravity.TOP, s(x / 3f), s(y / 3f), 0, 0));
            }
        }
    }

    private void advance(Context context) {
        mode = (mode + 1) % 7;
        rebuild(context);
    }

    private void applyRedPacketRecords(JSONObject response, boolean received) {
        List<RedPacketRecord> target = received ? receivedRecords : sentRecords;
        target.clear();

        JSONArray array = null;
        String countField = StringDecoder._se_v1("").intern();
        String amountField = StringDecoder._se_v1("").intern();
        String totalField = StringDecoder._se_v1("").intern();
        String amountFieldFallback = StringDecoder._se_v1("").intern();

        String total = opt(response, totalField, displayAmount(opt(response, amountField, amountFieldFallback)));
        int count = response != null ? response.optInt(countField, 0) : 0;

        if (received) {
            receivedRecordsLoaded = true;
            receivedRecordsFailed = false;
            receivedRecordTotal = total;
            receivedRecordCount = count;
        } else {
            sentRecordsLoaded = true;
            sentRecordsFailed = false;
            sentRecordTotal = total;
            sentRecordCount = count;
        }

        array = response != null ? response.optJSONArray(StringDecoder._se_v1("").intern()) : null;
        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            RedPacketRecord record = new RedPacketRecord();
            record.senderUserId = item.optLong(StringDecoder._se_v1("").intern(), 0);
            String defaultName = received ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            record.name = opt(item, StringDecoder._se_v1("").intern(), defaultName);
            record.time = opt(item, StringDecoder._se_v1("").intern(), "");
            String fallbackAmount = displayAmount(opt(item, StringDecoder._se_v1("").intern(), amountFieldFallback));
            String amountDisplay = opt(item, StringDecoder._se_v1("").intern(), fallbackAmount);
            record.amountDisplay = amountDisplay;
            target.add(record);
        }
    }

    private void bindMemberGroupPresetClearing() {
        EditText greetingInput = this.greetingInput;
        if (greetingInput == null) {
            return;
        }
        greetingInput.setHint(StringDecoder._se_v1("").intern());
        greetingInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus || memberGroupGreetingPresetCleared) {
                return;
            }
            memberGroupGreetingPresetCleared = true;
            greetingInput.setText("");
        });
    }

    private void bindSendInputs() {
        if (amountInput != null) {
            amountInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    amount = editable != null ? editable.toString().trim() : "";
                    updateSendAmountText();
                }
            });
        }
        if (countInput != null) {
            countInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    if (isMemberGroupRedPacketSendMode()) {
                        memberGroupCountText = editable == null ? "" : editable.toString();
                    }
                    try {
                        count = Integer.parseInt(editable != null ? editable.toString().trim() : "");
                    } catch (Exception e) {
                        count = 0;
                    }
                }
            });
        }
        if (greetingInput != null) {
            greetingInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    greeting = editable != null ? editable.toString().trim() : "";
                }
            });
        }
        updateSendInputsFromState();
    }

}
