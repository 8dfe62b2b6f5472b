package org.telegram.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;

public class GatRedPacketActivity extends BaseFragment {
    private static final int MODE_SEND_MEMBER_RANDOM = 7;
    private static final int MODE_SEND_SINGLE = 8;

    private static class RedPacketReceiver {
        String name;
        String displayUid;
        String time;
        String amountDisplay;
        boolean bestLuck;
    }

    private float scaleFactor = 1f;
    private int mode;
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder.decode("").intern();
    private String peerId = StringDecoder.decode("").intern();
    private String peerName = StringDecoder.decode("").intern();
    private String groupId = "";
    private long groupChatId;
    private long exclusiveTargetUserId;
    private String exclusiveTargetName = "";
    private RedPacketState redPacket;
    private GatFundsRecovery fundsRecovery;
    private boolean submitting;
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private TextView sendAmountText;
    private String memberGroupCountText = "";
    private boolean memberGroupGreetingPresetCleared;
    private boolean readOnlyQaPreview;

    private EditText sendEditText(Context c, String initText, int hintSizeSp, int inputType, int gravity) {
        EditText editText = new EditText(c);
        editText.setText(normalizeAmountText(initText));
        // Plain text inputs keep the raw text, capped at 10 characters and right-aligned.
        boolean plainTextInput = inputType == InputType.TYPE_CLASS_TEXT;
        if (plainTextInput) {
            editText.setText(initText);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        }
        editText.setSingleLine(true);
        editText.setMaxLines(1);
        editText.setMinHeight(0);
        editText.setMinimumHeight(0);
        editText.setInputType(inputType);
        editText.setTextColor(0xff333333);
        editText.setHintTextColor(0xff999999);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(hintSizeSp));
        editText.setIncludeFontPadding(false);
        editText.setGravity(plainTextInput ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : gravity);
        editText.setPadding(0, 0, 0, 0);
        editText.setBackgroundColor(0);
        editText.setSelectAllOnFocus(false);
        return editText;
    }

    private void sendRedPacket(Context c, boolean adConfigured) {
        if (readOnlyQaPreview) {
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (submitting) {
            return;
        }
        if (mode == MODE_SEND_SINGLE && exclusiveTargetUserId <= 0L) {
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            openExclusiveTargetPicker(c);
            return;
        }
        syncSendInputs();
        String submitAmount = normalizeAmountForSubmit();
        if (TextUtils.isEmpty(submitAmount)) {
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        int submitCount = normalizeCountForSubmit(adConfigured);
        if (submitCount <= 0) {
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showPaymentPasswordDialog(c, adConfigured, submitAmount, submitCount);
    }

    private float sf(float sizeDp) {
        return sizeDp * scaleFactor;
    }

    private void showModal(String title, String message) {
        if (GatRealNameGate.showAuthenticationRequired(this, message)) {
            return;
        }
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decode("").intern(), null);
        showDialog(builder.create());
    }

    private void showPaymentPasswordDialog(Context c, boolean adConfigured, String submitAmount, int submitCount) {
        if (getParentActivity() == null) {
            return;
        }
        submitting = true;
        showDialog(new GatPaymentPasswordDialog(
                getParentActivity(),
                secret -> submitRedPacket(c, adConfigured, submitAmount, submitCount, secret),
                () -> submitting = false
        ));
    }

    private void showPaymentPasswordSetupDialog(String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decode("").intern());
        builder.setMessage(TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : message);
        AlertDialog.OnButtonClickListener setupClick = (dialog, which) -> presentFragment(new GatSecurityActivity().openPaymentPasswordSetup());
        builder.setPositiveButton(StringDecoder.decode("").intern(), setupClick);
        showDialog(builder.create());
    }

    private View simpleBubble(Context c, int color) {
        View view = new View(c);
        view.setBackground(roundRect(color, 6, color == 0xffffffff ? 0xffd1d1d1 : 0));
        view.setElevation(px(1));
        return view;
    }

    private int statePointerResource(String state) {
        return StringDecoder.decode("").intern().equals(state)
                ? R.drawable.im_member_group_s1_009_x254_y417_w34_h29
                : R.drawable.im_member_group_s2_008_x764_y417_w34_h29;
    }

    private void submitRedPacket(Context c, boolean adConfigured, String submitAmount, int submitCount, String paymentPassword) {
        if (readOnlyQaPreview) {
            submitting = false;
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String secret = paymentPassword == null ? "" : paymentPassword.trim();
        if (TextUtils.isEmpty(secret)) {
            submitting = false;
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        submitting = true;
        JSONObject body = new JSONObject();
        try {
            String amountKey = StringDecoder.decode("").intern();
            body.put(amountKey, submitAmount);
            String countKey = StringDecoder.decode("").intern();
            body.put(countKey, submitCount);
            String bodyGreetingKey = StringDecoder.decode("").intern();
            body.put(bodyGreetingKey, TextUtils.isEmpty(greeting) ? StringDecoder.decode("").intern() : greeting);
            String peerIdKey = StringDecoder.decode("").intern();
            body.put(peerIdKey, peerId);
            String bodyNameKey = StringDecoder.decode("").intern();
            body.put(bodyNameKey, peerName);
            String typeKey = StringDecoder.decode("").intern();
            body.put(typeKey, currentPacketType(adConfigured));
            String groupIdKey = StringDecoder.decode("").intern();
            if (!TextUtils.isEmpty(groupId)) {
                body.put(groupIdKey, groupId);
            } else if (!TextUtils.isEmpty(peerId) && peerId.startsWith(StringDecoder.decode("").intern())) {
                body.put(groupIdKey, peerId);
            }
            if (groupChatId > 0) {
                String chatIdKey = StringDecoder.decode("").intern();
                body.put(chatIdKey, groupChatId);
            }
            if (mode == MODE_SEND_SINGLE) {
                String targetIdKey = StringDecoder.decode("").intern();
                body.put(targetIdKey, String.valueOf(exclusiveTargetUserId));
                String targetNameKey = StringDecoder.decode("").intern();
                body.put(targetNameKey, exclusiveTargetName);
            }
        } catch (Exception ignored) {
            submitting = false;
            return;
        }
        if (fundsRecovery != null) {
            fundsRecovery.pay(body, secret, (response, message) -> handleRedPacketResult(c, response, message));
            return;
        }
        submitting = false;
    }

    private void switchMemberGroupRedPacketType(Context c, int sendMode) {
        syncSendInputs();
        mode = sendMode == 1 ? MODE_SEND_MEMBER_RANDOM : MODE_SEND_SINGLE;
        renderMemberGroupRedPacketForm(c, sendMode);
    }

    private void syncSendInputs() {
        if (amountInput != null && amountInput.getText() != null) {
            amount = amountInput.getText().toString().trim();
        }
        if (countInput != null && countInput.getText() != null) {
            try {
                count = Integer.parseInt(countInput.getText().toString().trim());
            } catch (Exception ignored) {
                count = 0;
            }
        }
        if (greetingInput != null && greetingInput.getText() != null) {
            greeting = normalizeGreetingInput(greetingInput.getText().toString().trim());
            if (TextUtils.isEmpty(greeting) && !isMemberGroupRedPacketSendMode()) {
                greeting = StringDecoder.decode("").intern();
            }
        }
    }

    private TextView text(Context c, String value, int sizeSp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(value);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeSp));
        tv.setTextColor(color);
        tv.setIncludeFontPadding(false);
        if (bold) {
            tv.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return tv;
    }

    private TextView topTitle(Context c, String value, int color) {
        TextView title = text(c, value, 18, color, true);
        title.setGravity(Gravity.CENTER);
        title.setClickable(true);
        return title;
    }

    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = 375f;
        }
        scaleFactor = widthDp / 375f;
    }

    private void updateSendAmountText() {
        if (sendAmountText != null) {
            sendAmountText.setText(displayAmount(amount));
        }
    }

    private void updateSendInputsFromState() {
        if (amountInput != null && !TextUtils.equals(amountInput.getText(), amount)) {
            amountInput.setText(normalizeAmountText(amount));
            amountInput.setSelection(amountInput.getText().length());
        }
        if (countInput != null) {
            String displayCount = isMemberGroupRedPacketSendMode() ? memberGroupCountText : String.valueOf(Math.max(1, count));
            if (!TextUtils.equals(countInput.getText(), displayCount)) {
                countInput.setText(displayCount);
                countInput.setSelection(countInput.getText().length());
            }
        }
        if (greetingInput != null
                && !(isMemberGroupRedPacketSendMode() && memberGroupGreetingPresetCleared && TextUtils.isEmpty(greetingInput.getText()))
                && !TextUtils.equals(greetingInput.getText(), greeting)) {
            greetingInput.setText(greeting);
            greetingInput.setSelection(greetingInput.getText().length());
        }
        updateSendAmountText();
    }

    void applyRedPacket(JSONObject object) {
        if (object == null) {
            return;
        }
        RedPacketState next = currentRedPacket();
        next.redPacketId = opt(object, StringDecoder.decode("").intern(), next.redPacketId);
        String amountKey = StringDecoder.decode("").intern();
        next.amount = opt(object, amountKey, next.amount);
        String amountDisplayKey = StringDecoder.decode("").intern();
        next.amountDisplay = opt(object, amountDisplayKey, next.amountDisplay);
        next.claimAmountDisplay = "";
        next.openedByMe = object.optBoolean(StringDecoder.decode("").intern(), false);
        next.exclusive = object.optBoolean(StringDecoder.decode("").intern(), false);
        next.exclusive = next.exclusive || object.optLong(StringDecoder.decode("").intern(), 0L) > 0L;
        next.targetName = opt(object, StringDecoder.decode("").intern(), "");
        next.targetDisplayUid = GatDisplayUid.value(object.optString(StringDecoder.decode("").intern()));
        next.greeting = opt(object, StringDecoder.decode("").intern(), next.greeting);
        next.senderName = opt(object, StringDecoder.decode("").intern(), next.senderName);
        next.senderDisplayUid = GatDisplayUid.value(object.optString(StringDecoder.decode("").intern()));
        next.status = opt(object, StringDecoder.decode("").intern(), next.status);
        String timeKey = StringDecoder.decode("").intern();
        next.time = opt(object, timeKey, next.time);
        next.count = Math.max(1, object.optInt(StringDecoder.decode("").intern(), next.count));
        // The same key serves as the flag name and as the status value.
        String expiredKey = StringDecoder.decode("").intern();
        next.expired = object.optBoolean(expiredKey, false) || expiredKey.equals(next.status);
        // An expired packet is never reported as sold out.
        if (next.expired) {
            next.soldOut = false;
        } else {
            boolean soldOutFlag = object.optBoolean(StringDecoder.decode("").intern(), false);
            String soldOutKey = StringDecoder.decode("").intern();
            next.soldOut = soldOutFlag
                || object.optBoolean(soldOutKey, false)
                || soldOutKey.equals(next.status);
        }
        JSONArray receiverList = object.optJSONArray(StringDecoder.decode("").intern());
        next.receiversLoaded = receiverList != null;
        next.receivers.clear();
        long currentUid = UserConfig.getInstance(currentAccount).getClientUserId();
        if (receiverList != null) {
            for (int i = 0; i < receiverList.length(); i++) {
                JSONObject item = receiverList.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                RedPacketReceiver receiver = new RedPacketReceiver();
                receiver.name = opt(item, StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                receiver.displayUid = GatDisplayUid.value(item.optString(StringDecoder.decode("").intern()));
                receiver.time = opt(item, timeKey, "");
                receiver.bestLuck = item.optBoolean(StringDecoder.decode("").intern(), false);
                String amountText = opt(item, amountKey, "");
                boolean noAmount = TextUtils.isEmpty(amountText);
                String placeholderAmount = StringDecoder.decode("").intern();
                receiver.amountDisplay = noAmount
                    ? opt(item, amountDisplayKey, placeholderAmount)
                    : displayAmount(amountText);
                next.receivers.add(receiver);
                if (currentUid > 0L && item.optLong(StringDecoder.decode("").intern(), 0L) == currentUid) {
                    next.openedByMe = true;
                    if (!placeholderAmount.equals(receiver.amountDisplay)) {
                        next.claimAmountDisplay = receiver.amountDisplay;
                    }
                }
            }
        }
        if (next.openedByMe && TextUtils.isEmpty(next.claimAmountDisplay)) {
            String claimedAmount = opt(object, StringDecoder.decode("").intern(), "");
            next.claimAmountDisplay = TextUtils.isEmpty(claimedAmount)
                ? opt(object, StringDecoder.decode("").intern(), "")
                : displayAmount(claimedAmount);
        }
        int loadedReceiverCount = next.receivers.size();
        next.openedCount = Math.max(0, object.optInt(StringDecoder.decode("").intern(), loadedReceiverCount));
        redPacket = next;
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    Dialog createOpenDialog(Context c, View.OnClickListener openListener) {
        return createOpenDialog(c, false, openListener, null);
    }
}
