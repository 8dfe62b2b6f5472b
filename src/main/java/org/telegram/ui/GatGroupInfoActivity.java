package org.telegram.ui;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.GatGroupMessageDeletion;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int STATUS_OFFSET_DP = 50;
    private static final int TOP_BAR_HEIGHT_DP = 58;
    private static final int INFO_CARD_HEIGHT_DP = 270;
    private static final int MINE_CARD_HEIGHT_DP = 168;
    private static final int MANAGE_CARD_HEIGHT_DP = 168;
    private static final int MEMBER_STRIP_HIDDEN_HEIGHT_DP = 106;
    private static final int MEMBER_STRIP_VISIBLE_HEIGHT_DP = 148;
    private static final int MEMBER_STRIP_BOTTOM_GAP_DP = 14;
    private static final int MEMBER_CLEAR_BUTTON_HEIGHT_DP = 42;
    private static final int CLEAR_HISTORY_BUTTON_HEIGHT_DP = 34;
    private static final int INFO_AVATAR_ROW_HEIGHT_DP = 60;
    private static final int INFO_ROW_HEIGHT_DP = 42;
    private static final int INFO_DETAIL_ROW_COUNT = 5;
    private static final int MENU_NONE = 0;
    private static final int MENU_OWNER = 1;
    private static final int MENU_EXIT = 2;
    private static final int MENU_ADMIN = 3;
    private long chatId;
    private float scaleFactor = 1f;
    private FrameLayout root;
    private FrameLayout content;
    private ScrollView groupInfoScrollView;
    private int menuMode = MENU_NONE;
    private boolean groupNicknameModifiedThisMonth;
    private boolean groupNicknameCanModify = true;
    private boolean editingGroupTitle = true;
    private boolean allMuted;
    private boolean memberPsdLayout;
    private boolean showMembershipActionPanel;
    private static final String DEFAULT_GROUP_ID = "";
    private static final boolean GROUP_QR_ENTRY_VISIBLE = false;
    private String groupId = StringDecoder._se_v1("").intern();
    private String groupTitle = "";
    private String groupNotice = "";
    private String groupDescription = "";
    private String groupOwner = "";
    private String groupNickname = "";
    private String groupAvatarKey = StringDecoder._se_v1("").intern();
    private String groupProfileErrorText = "";
    private boolean groupProfileLoadFailed;
    private int groupMutedCount = -1;
    private String groupMemberStatus = StringDecoder._se_v1("").intern();
    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";
    private boolean groupProfileLoading;
    private boolean groupProfileLoaded;
    private boolean groupIsOwner;
    private boolean groupIsAdmin;
    private boolean groupCanManage;
    private boolean groupCanInvite;
    private boolean groupCanClearHistoryForAll;
    private boolean groupHideMemberCount = true;
    private boolean groupCanDeleteNotices;
    private boolean canViewMemberProfiles;
    private int groupMemberCount;
    private boolean groupMemberVisible;
    private boolean groupSettingsSaving;
    private boolean groupJoinSubmitting;
    private boolean groupLifecycleSubmitting;
    private boolean groupDissolved;
    private boolean groupReportSubmitting;
    private boolean groupProfileSaving;
    private boolean groupProfileForQa;
    private boolean groupProfileNeedsRefresh;
    private boolean groupMembersLoaded;
    private int groupSettingsGeneration;
    private int groupLifecycleGeneration;
    private int groupProfileReadGeneration;
    private Runnable groupLifecycleTimeout;
    private boolean messageMuted;
    private boolean chatPinned;
    private JSONObject muteSchedule;
    private boolean clearHistorySubmitting;
    private long groupAvatarPhotoId;
    private int groupAvatarSaveGeneration;
    private boolean groupAvatarSaving;
    private ImageUpdater groupAvatarUpdater;
    private boolean introDialogVisible;
    private boolean nickDialogVisible;
    private boolean nicknameSaving;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();

    private static class GroupMemberPreview {
        final long userId;
        final String name;
        final String role;

        GroupMemberPreview(long userId, String name, String role) {
            this.userId = userId;
            this.name = name;
            this.role = role;
        }
    }

    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xffb6b6b6);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, px(1)));
            paint.setPathEffect(new DashPathEffect(new float[]{px(5), px(4)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }

    private FrameLayout addCard(int left, int top, int width, int height) {
        FrameLayout card = new FrameLayout(root.getContext());
        card.setClipChildren(false);
        card.setBackground(roundRect(Color.WHITE, 14, 0));
        card.setElevation(px(4));
        addView(content, card, width, height, left, top);
        return card;
    }

    private void addClearHistoryButton(Context context, int top) {
        if (!GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) return;
        TextView clearHistoryButton = text(context, clearHistorySubmitting
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(), 16, 0xffff0000, true);
        clearHistoryButton.setGravity(Gravity.CENTER);
        clearHistoryButton.setBackground(roundRect(Color.WHITE, 10, 0xffb8b8b8));
        clearHistoryButton.setClickable(true);
        clearHistoryButton.setOnClickListener(v -> confirmClearGroupChatHistory(context, false));
        content.addView(clearHistoryButton, LayoutHelper.createFrame(s(160), s(CLEAR_HISTORY_BUTTON_HEIGHT_DP), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, s(top), 0, 0));
    }

    private FrameLayout addDialogButton(Context context, FrameLayout panel, String text, int res, int x, int y, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> action.run());
        panel.addView(button, LayoutHelper.createFrame(s(89), s(38), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
        button.addView(cutImage(context, res, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView label = text(context, text, 22, res == R.drawable.im_group_dialog_confirm_btn ? Color.WHITE : Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        button.addView(label, LayoutHelper.createFrame(-1, -1));
        return button;
    }

    private ImageView addImage(FrameLayout parent, Context context, int res, int width, int height, int left, int top, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, res, scaleType);
        addView(parent, image, width, height, left, top);
        return image;
    }

    private void addInfoRow(Context context, FrameLayout card, String label, String value, int top, boolean editable, Runnable action) {
        addInfoRow(context, card, label, value, top, INFO_ROW_HEIGHT_DP, editable, action);
    }

    private void addInfoRow(Context context, FrameLayout card, String label, String value, int top, int height, boolean editable, Runnable action) {
        if (StringDecoder._se_v1("").intern().equals(label)
                && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        FrameLayout row = new FrameLayout(context);
        row.setClickable(action != null);
        if (action != null) {
            row.setOnClickListener(v -> action.run());
        }
        card.addView(row, LayoutHelper.createFrame(-1, s(height), Gravity.LEFT | Gravity.TOP, 0, s(top), 0, 0));

        TextView title = text(context, label, 17, 0xff6f6f6f, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(title, LayoutHelper.createFrame(s(memberPsdLayout ? 135 : 120), -1, Gravity.LEFT | Gravity.TOP, s(memberPsdLayout ? 35 : 24), 0, 0, 0));
        if (!TextUtils.isEmpty(value)) {
            TextView itemValue = text(context, value, 17, Color.BLACK, true);
            itemValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            itemValue.setSingleLine(true);
            itemValue.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(itemValue, LayoutHelper.createFrame(s(memberPsdLayout ? 118 : editable ? 135 : 169), -1, Gravity.RIGHT | Gravity.TOP, 0, 0, s(editable ? 58 : (memberPsdLayout ? 45 : 24)), 0));
        }
        if (editable) {
            ImageView edit = cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER);
            row.addView(edit, LayoutHelper.createFrame(s(24), s(24), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(28), 0));
        }
        if (top > 0) {
            View divider = new DashedLineView(context);
            card.addView(divider, LayoutHelper.createFrame(-1, 1, Gravity.LEFT | Gravity.TOP, s(10), s(top), s(10), 0));
        }
    }

    private void addMember(Context context, FrameLayout strip, int res, String name, int left, int top) {
        ImageView avatar = cutImage(context, res, ImageView.ScaleType.FIT_CENTER);
        strip.addView(avatar, LayoutHelper.createFrame(s(58), s(58), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
        TextView label = text(context, name, 18, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        strip.addView(label, LayoutHelper.createFrame(s(70), s(26), Gravity.LEFT | Gravity.TOP, s(left - 6), s(top + 73), 0, 0));
    }

    private void addMemberAction(Context context, FrameLayout strip, String name, boolean plus, int left, int top) {
        addMemberAction(context, strip, name, plus, left, top, null);
    }

    private void addMemberAction(Context context, FrameLayout strip, String name, boolean plus, int left, int top, Runnable action) {
        FrameLayout action_view = new FrameLayout(context);
        bindAction(action_view, name, action);
        int actionSize = memberPsdLayout ? 58 : 52;
        strip.addView(action_view, LayoutHelper.createFrame(s(actionSize), s(actionSize), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
        action_view.addView(cutImage(context, R.drawable.im_group_info_member_circle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(-1, -1));
        action_view.addView(cutImage(context, plus ? R.drawable.im_group_info_member_plus_h : R.drawable.im_group_info_member_minus, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(6), Gravity.CENTER));
        if (plus) {
            action_view.addView(cutImage(context, R.drawable.im_group_info_member_plus_v, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(6), s(42), Gravity.CENTER));
        }
        TextView label = text(context, name, 18, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        bindAction(label, name, action);
        strip.addView(label, LayoutHelper.createFrame(s(memberPsdLayout ? 70 : 66), s(memberPsdLayout ? 26 : 24), Gravity.LEFT | Gravity.TOP, s(left - (memberPsdLayout ? 6 : 7)), s(top + (memberPsdLayout ? 73 : 58)), 0, 0));

        View hit = new FrameLayout(context);
        bindAction(hit, name, action);
        strip.addView(hit, LayoutHelper.createFrame(s(memberPsdLayout ? 78 : 66), s(memberPsdLayout ? 112 : 94), Gravity.LEFT | Gravity.TOP, s(left - (memberPsdLayout ? 10 : 7)), s(top - 6), 0, 0));
    }

    private void addMemberStripState(Context context, FrameLayout strip, String stateText) {
        TextView state = text(context, stateText, 15, 0xff777777, false);
        state.setGravity(Gravity.CENTER);
        strip.addView(state, LayoutHelper.createFrame(-1, s(80), Gravity.LEFT | Gravity.TOP, 0, s(24), 0, 0));
    }

    private void addMenuButton(Context context, FrameLayout panel, String text, int top, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(action != null);
        if (action != null) {
            button.setOnClickListener(v -> action.run());
        }
        panel.addView(button, LayoutHelper.createFrame(s(123), s(36), Gravity.LEFT | Gravity.TOP, s(13), s(top), 0, 0));
        button.addView(cutImage(context, R.drawable.im_group_owner_menu_button, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView label = text(context, text, 19, Color.BLACK, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.addView(label, LayoutHelper.createFrame(s(90), -1, Gravity.LEFT | Gravity.TOP, s(11), 0, 0, 0));
        View arrow = circle(context, 0, 0xff777777);
        button.addView(arrow, LayoutHelper.createFrame(s(21), s(21), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(11), 0));
    }

    private void addMenuMask(Context context) {
        View mask = new View(context);
        mask.setBackgroundColor(0x99ffffff);
        mask.setClickable(true);
        mask.setOnClickListener(v -> {
            menuMode = MENU_NONE;
            rebuild(context);
        });
        root.addView(mask, LayoutHelper.createFrame(-1, -1, Gravity.LEFT | Gravity.TOP, 0, s(TOP_BAR_HEIGHT_DP + STATUS_OFFSET_DP), 0, 0));
    }

    private void addRealMember(Context context, FrameLayout strip, GroupMemberPreview member, int left, int top) {
        View avatar = realMemberAvatar(context, member);
        strip.addView(avatar, LayoutHelper.createFrame(s(52), s(52), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));

        TextView label = text(context, member.name, 15, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        strip.addView(label, LayoutHelper.createFrame(s(66), s(24), Gravity.LEFT | Gravity.TOP, s(left - 7), s(top + 58), 0, 0));
        if (canViewMemberProfiles && groupProfileLoaded && !groupProfileLoadFailed) {
            View.OnClickListener openProfile = v -> GatGroupPrivacy.openMember(
                    this, chatId, currentGroupId(), member.userId, member.name);
            avatar.setOnClickListener(openProfile);
            label.setOnClickListener(openProfile);
        }
    }

    private void addSeparator(FrameLayout card, int top, int color) {
        View separator = new View(card.getContext());
        separator.setBackgroundColor(color);
        addView(card, separator, DESIGN_WIDTH_DP, 1, 0, top);
    }

    private void addSwitch(FrameLayout card, int left, int top) {
        addSwitch(card, left, top, false, null);
    }

    private void addSwitch(FrameLayout card, int left, int top, boolean checked, Runnable action) {
        FrameLayout sw = new FrameLayout(root.getContext());
        sw.setBackground(roundRect(checked ? 0xff1976f8 : 0xfff2f2f2, 12, checked ? 0 : 0xffc8c8c8));
        sw.setElevation(px(3));
        sw.setClickable(action != null);
        sw.setSelected(checked);
        if (action != null) sw.setOnClickListener(v -> action.run());
        card.addView(sw, LayoutHelper.createFrame(s(45), s(23), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
        FrameLayout.LayoutParams knob = LayoutHelper.createFrame(s(14), s(14), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(checked ? 25 : 6), 0, 0, 0);
        View knobView = new View(root.getContext());
        knobView.setBackground(circleDrawable(checked ? Color.WHITE : 0xffbdbdbd, checked ? 0 : 0xffe0e0e0));
        sw.addView(knobView, knob);
    }

    private void addSwitchCentered(FrameLayout card, int left, int top, int height, boolean checked, Runnable action) {
        addSwitch(card, left, centeredTop(top, height, 23), checked, action);
    }

    private void addView(FrameLayout parent, View view, int width, int height, int left, int top) {
        parent.addView(view, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
    }

    private boolean applyCachedMemberVisibility() {
        Boolean cached = GatGroupManagementActivity.cachedMemberVisible(currentGroupId(), chatId);
        if (cached != null && groupMemberVisible != cached) {
            groupMemberVisible = cached;
            return true;
        }
        return false;
    }

    private void applyGroupMembers(JSONArray members) {
        groupMemberPreviews.clear();
        groupMembersLoaded = true;
        if (members == null) {
            return;
        }
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member == null) {
                continue;
            }
            long fallbackId = member.optLong(StringDecoder._se_v1("").intern(), 0L);
            long userId = member.optLong(StringDecoder._se_v1("").intern(), fallbackId);
            String name = firstNonEmpty(member.optString(StringDecoder._se_v1("").intern(), ""),
                    member.optString(StringDecoder._se_v1("").intern(), ""),
                    member.optString(StringDecoder._se_v1("").intern(), ""),
                    userId > 0L ? StringDecoder._se_v1("").intern() + userId : "");
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            GroupMemberPreview preview = new GroupMemberPreview(userId, name,
                    normalizedGroupRole(member.optString(StringDecoder._se_v1("").intern(), "")));
            // members with this role are listed first
            if (StringDecoder._se_v1("").intern().equals(preview.role)) {
                groupMemberPreviews.add(0, preview);
            } else {
                groupMemberPreviews.add(preview);
            }
        }
    }
}
