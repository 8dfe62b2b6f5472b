package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {

    private static class RedPacketRecord {
        String name;
        String time;
        String amountDisplay;
        long senderUserId;
    }

    private FrameLayout root;
    private FrameLayout memberGroupFormLayer;
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private TextView sendAmountText;
    private RedPacketDetailScrollView detailScroll;
    private boolean readOnlyQaPreview;
    private JSONArray recipientMembersForQa;
    private Runnable pendingDetailRefresh;
    private int detailLayoutGeneration;
    private boolean detailLoading;
    private int mode;
    private float scaleFactor = 1f;
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder.decode("").intern();
    private String peerId = StringDecoder.decode("").intern();
    private String peerName = StringDecoder.decode("").intern();
    private long groupChatId;
    private String groupId = "";
    private long exclusiveTargetUserId;
    private String exclusiveTargetName = "";
    private String memberGroupCountText = "";
    private int sentRecordCount;
    private int receivedRecordCount;
    private String sentRecordTotal = StringDecoder.decode("").intern();
    private String receivedRecordTotal = sentRecordTotal;
    private boolean sentRecordsLoaded;
    private boolean receivedRecordsLoaded;
    private boolean sentRecordsFailed;
    private boolean receivedRecordsFailed;
    private boolean submitting;
    private final List<RedPacketRecord> sentRecords = new ArrayList<>();
    private final List<RedPacketRecord> receivedRecords = new ArrayList<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private void overlayMemberGroupRedPacketTabs(Context context, int selectedMode) {
        addMemberGroupRedPacketTab(context, StringDecoder.decode("").intern(),
                selectedMode == 1, 210, 344, 240, () -> {
                    if (selectedMode != 1) switchMemberGroupRedPacketType(context, 1);
                });
        addMemberGroupRedPacketTab(context, StringDecoder.decode("").intern(),
                selectedMode == 2, 675, 344, 240, () -> {
                    if (selectedMode != 2) switchMemberGroupRedPacketType(context, 2);
                });
    }

    private void overlayMemberGroupSendInputs(Context context, int type) {
        if (type == 1) {
            addMemberGroupIcon(context, R.drawable.im_member_group_s1_007_x146_y519_w57_h70, 154, 496, 52, 64);
            addMemberGroupLabel(context, StringDecoder.decode("").intern(),
                    230, 492, 250, 72);
            addMemberGroupLabel(context, StringDecoder.decode("").intern(),
                    230, 686, 260, 72);
            countInput = addMemberGroupEditText(context, memberGroupCountText, 520, 474, 370, 108,
                    InputType.TYPE_CLASS_NUMBER, 21);
            countInput.setHint(StringDecoder.decode("").intern());
            TextView audienceUnit = text(context, StringDecoder.decode("").intern(), 14,
                    Color.BLACK, true);
            audienceUnit.setGravity(Gravity.CENTER);
            audienceUnit.setSingleLine(true);
            audienceUnit.setIncludeFontPadding(false);
            GatSliceStateRenderer.addViewPx(memberGroupFormLayer, audienceUnit, 895, 493, 55, 70);
            amountInput = addMemberGroupEditText(context, amount, 615, 683, 285, 78,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
            amountInput.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
            configureAmountInput(amountInput);
            greetingInput = addMemberGroupEditText(context, greeting, 435, 837, 520, 78,
                    InputType.TYPE_CLASS_TEXT, 21);
            sendAmountText = addMemberGroupText(context, displayAmount(amount), 108f, Color.BLACK,
                    true, Gravity.CENTER, 338, 1000, 450, 132);
        } else if (type == 2) {
            addMemberGroupLabel(context, StringDecoder.decode("").intern(),
                    230, 492, 260, 72);
            addMemberGroupLabel(context, StringDecoder.decode("").intern(),
                    230, 686, 300, 72);
            amountInput = addMemberGroupEditText(context, amount, 615, 683, 285, 78,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
            amountInput.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
            configureAmountInput(amountInput);
            greetingInput = addMemberGroupEditText(context, greeting, 435, 837, 520, 78,
                    InputType.TYPE_CLASS_TEXT, 21);
            sendAmountText = addMemberGroupText(context, displayAmount(amount), 108f, Color.BLACK,
                    true, Gravity.CENTER, 338, 1000, 450, 132);
        }
        addMemberGroupLabel(context, StringDecoder.decode("").intern(), 230, 840, 230, 72);
        bindSendInputs();
        bindMemberGroupPresetClearing();
    }

    private void prepareMemberGroupRedPacketForm(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, int type) {
        hideMemberGroupRedPacketStaticFields(slices);
        adjustMemberGroupRedPacketSpacing(slices);
        memberGroupFormLayer = new FrameLayout(context);
        memberGroupFormLayer.setClipChildren(false);
        memberGroupFormLayer.setClipToPadding(false);
        root.addView(memberGroupFormLayer, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        renderMemberGroupRedPacketForm(context, type);
    }

    private void overlayExclusiveTarget(Context context) {
        TextView targetText = text(context, exclusiveTargetUserId > 0 ? exclusiveTargetName :
                StringDecoder.decode("").intern(), 12, 0xff5f5f5f, false);
        targetText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        targetText.setSingleLine(true);
        targetText.setIncludeFontPadding(false);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, targetText, 520, 492, 330, 72);
        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.im_member_group_s2_006_x875_y501_w48_h59);
        arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, arrow, 875, 499, 48, 59);
        GatSliceStateRenderer.addClickPx(memberGroupFormLayer, 108, 470, 894, 116,
                () -> openExclusiveTargetPicker(context));
    }

    private void openExclusiveTargetPicker(Context context) {
        if (readOnlyQaPreview && recipientMembersForQa == null) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (groupChatId <= 0 && TextUtils.isEmpty(groupId)) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        syncSendInputs();
        AndroidUtilities.hideKeyboard(root);
        GatGroupTransferActivity picker = new GatGroupTransferActivity(0)
                .setGroupContext(groupId, groupChatId, peerName)
                .setMemberSelectionDelegate((userId, userName) -> {
                    exclusiveTargetUserId = Long.parseLong(userId.trim());
                    exclusiveTargetName = userName;
                    count = 1;
                    renderMemberGroupRedPacketForm(context, 2);
                });
        if (recipientMembersForQa != null)
            picker.setMembersForQa(recipientMembersForQa);
        presentFragment(picker);
    }

    private void openRedPacket(Context context, int detailMode) {
        if (readOnlyQaPreview) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (submitting) return;
        submitting = true;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decode("").intern(), currentRedPacket().redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), request, (success, error, response) -> {
            if (!success) {
                submitting = false;
                String message = !TextUtils.isEmpty(error)
                        ? GatUserMessage.forDisplay(error, StringDecoder.decode("").intern())
                        : StringDecoder.decode("").intern();
                showModal(StringDecoder.decode("").intern(), message);
                return;
            }
            applyRedPacket(response != null ? response.optJSONObject(StringDecoder.decode("").intern()) : null);
            loadRedPacketDetail(context, detailMode);
        });
    }

    private String opt(JSONObject value, String name, String fallback) {
        if (value == null) return fallback;
        String result = value.optString(name, "");
        return result.length() > 0 ? result : fallback;
    }

    private TextView psdFixedText(Context context, String value, float textSize, int color,
                                  boolean bold, int gravity) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(textSize / 3f));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(true);
        textView.setGravity(gravity);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return textView;
    }

    private void rebuild(Context context) {
        invalidateDetailRefresh();
        detailScroll = null;
        root.removeAllViews();
        amountInput = null;
        countInput = null;
        greetingInput = null;
        sendAmountText = null;
        memberGroupFormLayer = null;
        if (mode == 7) {
            buildMemberGroupRedPacketSliceState(context, 1);
        } else if (mode == 8) {
            buildMemberGroupRedPacketSliceState(context, 2);
        } else if (mode >= 20) {
            buildPsdRedPacketPage(context);
        } else if (mode == 0) {
            buildSendPage(context, false);
        } else if (mode == 1) {
            buildSendPage(context, true);
        } else if (mode == 2) {
            buildOpenPacketPage(context);
        } else if (mode == 3) {
            buildDetailPage(context, false);
        } else if (mode == 4) {
            buildDetailPage(context, true);
        } else if (mode == 5) {
            buildRecordPage(context, true);
        } else {
            buildRecordPage(context, false);
        }
    }

    private void renderMemberGroupRedPacketForm(Context context, int type) {
        if (memberGroupFormLayer == null) return;
        memberGroupFormLayer.removeAllViews();
        amountInput = null;
        countInput = null;
        greetingInput = null;
        sendAmountText = null;
        overlayMemberGroupRedPacketTabs(context, type);
        overlayMemberGroupSendInputs(context, type);
        if (type == 2) overlayExclusiveTarget(context);
    }

    private BackupImageView recordAvatar(Context context, TLRPC.User currentUser,
                                         long userId, String name, int sizePx) {
        BackupImageView avatar = new BackupImageView(context);
        float size = sizePx;
        avatar.setRoundRadius(AndroidUtilities.dp(s(size / 6f)));
        AvatarDrawable drawable = new AvatarDrawable();
        drawable.setTextSize(AndroidUtilities.dp(s(size / 8f)));
        if (currentUser != null) {
            drawable.setInfo(currentAccount, currentUser);
            avatar.setForUserOrChat(currentUser, drawable);
        } else {
            drawable.setInfo(userId, name, null);
            avatar.setImageDrawable(drawable);
        }
        return avatar;
    }

    private List<RedPacketRecord> recordsFor(boolean received) {
        return received ? receivedRecords : sentRecords;
    }

    private boolean recordsLoaded(boolean received) {
        return received ? receivedRecordsLoaded : sentRecordsLoaded;
    }

    private int recordCount(boolean received) {
        if (!recordsLoaded(received)) return 0;
        return received ? receivedRecordCount : sentRecordCount;
    }

    private String recordTotal(boolean received) {
        if (!recordsLoaded(received)) return StringDecoder.decode("").intern();
        return received ? receivedRecordTotal : sentRecordTotal;
    }

    private boolean recordsFailed(boolean received) {
        return received ? receivedRecordsFailed : sentRecordsFailed;
    }

    private long recoveryDialogId() {
        if (groupChatId > 0) return -groupChatId;
        try { return Long.parseLong(peerId); }
        catch (Exception ignored) { return 0; }
    }

    private TextView redHeaderButton(Context context, String value) {
        TextView button = text(context, value, 11, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setClickable(true);
        button.setBackground(roundRect(0x66b00000, 3, 0x66ffffff));
        return button;
    }

    // Cards show at most nine characters of the greeting.
    private String redPacketCardGreeting(String value) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() > 9 ? trimmed.substring(0, 9) + StringDecoder.decode("").intern() : trimmed;
    }

    private void refreshRedPacketDetail() {
        if (root == null || isPaused() || isFinished || !isDetailMode()) return;
        String packetId = currentRedPacket().redPacketId;
        if (detailLoading || TextUtils.isEmpty(packetId)) return;
        int generation = detailLayoutGeneration;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decode("").intern(), packetId);
        } catch (Exception ignored) {
            return;
        }
        detailLoading = true;
        GatProtocolRepository.BizRawCallback callback = (success, error, response) -> {
            if (generation != detailLayoutGeneration) return;
            JSONObject detail = response == null ? null :
                    response.optJSONObject(StringDecoder.decode("").intern());
            if (!isPaused() && !isFinished && isDetailMode() && packetId.equals(currentRedPacket().redPacketId)
                    && success && detail != null
                    && packetId.equals(detail.optString(StringDecoder.decode("").intern()))) {
                // Waits while the user scrolls, then rebuilds and restores the scroll position.
                (pendingDetailRefresh = new Runnable() {
                    @Override
                    public void run() {
                        if (generation != detailLayoutGeneration) return;
                        if (isPaused() || isFinished || !isDetailMode()
                                || !packetId.equals(currentRedPacket().redPacketId)) {
                            invalidateDetailRefresh();
                            return;
                        }
                        if (detailScroll != null && detailScroll.isInteracting()) {
                            AndroidUtilities.runOnUIThread(this, 150L);
                            return;
                        }
                        int scrollY = detailScroll == null ? 0 : detailScroll.retainedScrollY();
                        applyRedPacket(detail);
                        rebuild(root.getContext());
                        RedPacketDetailScrollView scroll = detailScroll;
                        if (scroll == null) return;
                        scroll.pendingScrollY = scrollY;
                        int restoredGeneration = detailLayoutGeneration;
                        int gestureGeneration = scroll.gestureGeneration;
                        scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                if (right <= left || bottom <= top) return;
                                scroll.removeOnLayoutChangeListener(this);
                                if (restoredGeneration == detailLayoutGeneration && detailScroll == scroll
                                        && !isPaused() && !isFinished
                                        && gestureGeneration == scroll.gestureGeneration)
                                    scroll.scrollTo(0, scrollY);
                                scroll.pendingScrollY = -1;
                            }
                        });
                    }
                }).run();
                return;
            }
            detailLoading = false;
        };
        GatNativeChat.request(this, StringDecoder.decode("").intern(), request, callback);
    }

    private GradientDrawable roundRect(int color, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radius));
        if (Color.alpha(strokeColor) != 0) drawable.setStroke(px(1), strokeColor);
        return drawable;
    }

    private int px(int value) {
        return AndroidUtilities.dp(s(value));
    }

    private int s(float value) {
        if (value < 0f) return Math.round(value);
        return Math.round(value * scaleFactor);
    }

    private int s(int value) {
        if (value < 0) return value;
        return Math.round(value * scaleFactor);
    }

    private int safeBottomDp() {
        if (AndroidUtilities.navigationBarHeight > 0 && !(AndroidUtilities.density <= 0f))
            return Math.round(AndroidUtilities.navigationBarHeight / AndroidUtilities.density);
        return 0;
    }
}
