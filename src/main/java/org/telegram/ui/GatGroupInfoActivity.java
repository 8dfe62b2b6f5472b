/*
 * Builds a group profile screen as a fragment, scaled from a 375dp design layout. Every view is
 * thrown away and recreated by rebuild from the fields, so any state change is followed by a
 * rebuild rather than by updating single views. createView computes the scale and calls rebuild to
 * show a loading state; loadGroupProfile then requests the profile, and applyGroupProfile merges
 * the JSON reply into the fields before another rebuild. User actions send their own requests and
 * rebuild or reload when answered, and a reply is dropped when a generation counter or the
 * captured client user id has changed since it was sent. One of the setGroupContext methods must
 * run before the view is created, because the load and the actions read chatId and groupId.
 */
package org.telegram.ui;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;
import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatGroupMessageDeletion;
import org.telegram.messenger.GatNotificationSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

/**
 * Acts as a main-tab fragment, as the ImageUpdater delegate that receives the picked and uploaded
 * avatar, and as an observer of member mute change notifications, which it registers in
 * onFragmentCreate.
 */
public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    /**
     * Width in design dp that every layout coordinate in this class is written for;
     * updateScaleFactor divides the real screen width by the same 375, so s() maps a design value
     * to the device.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Height of the plain band above the top bar; together with the 58dp bar it gives the 108dp
     * offset where the popup mask and the scroll view start.
     */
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
    /**
     * Values of menuMode. rebuild draws the owner popup for MENU_OWNER, the admin popup for
     * MENU_ADMIN, the one-entry exit popup for MENU_EXIT and no popup for MENU_NONE.
     */
    private static final int MENU_NONE = 0;
    private static final int MENU_OWNER = 1;
    private static final int MENU_EXIT = 2;
    private static final int MENU_ADMIN = 3;
    /**
     * Positive chat id of the group. The dialog id used for message deletion, notification
     * settings and input peers is its negation. Zero or below makes requireActiveGroup and most
     * actions stop with a toast.
     */
    private long chatId;
    /**
     * Screen width in dp divided by 375, set in createView before the first rebuild; s(), sf() and
     * px() multiply by it so the design layout fills any width.
     */
    private float scaleFactor = 1f;
    private FrameLayout root;
    private FrameLayout content;
    private ScrollView groupInfoScrollView;
    /**
     * Which popup is open. The more button sets it through menuModeForCurrentRole; the mask, the
     * menu entries and the edit actions reset it to MENU_NONE.
     */
    private int menuMode = MENU_NONE;
    private boolean groupNicknameModifiedThisMonth;
    private boolean groupNicknameCanModify = true;
    /**
     * Chooses what buildNickDialog edits and saves: true edits the group title through
     * saveGroupProfile, false edits the user's own nickname through saveGroupNickname and applies
     * the monthly lock.
     */
    private boolean editingGroupTitle = true;
    private boolean allMuted;
    /**
     * When true, rebuild draws only prepared slice states from GatSliceStateRenderer and
     * createView skips the profile load; addInfoRow and the member action tiles also use this
     * mode's wider spacing. Set by setInitialModeForQa and cleared by setGroupCardEntryContext.
     */
    private boolean memberPsdLayout;
    /**
     * Set when the screen is opened from a group card. It shows the join or open-chat button and,
     * while the profile is not loaded or the user is not an active member, the reduced card from
     * buildRestrictedGroupCardInfo without a popup menu.
     */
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
    /**
     * Number of muted members shown in the manage card; -1 means the server has not sent a value
     * and a placeholder is shown instead.
     */
    private int groupMutedCount = -1;
    /**
     * Membership status from the server. isActiveGroupMember compares it with one fixed value, and
     * groupAccessStateText, the membership button and isGroupAccessBlocked derive their state from
     * it.
     */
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
    /**
     * Starts true so the member count stays hidden until resolveHideMemberCountSetting reads a
     * server value.
     */
    private boolean groupHideMemberCount = true;
    private boolean groupCanDeleteNotices;
    private boolean canViewMemberProfiles;
    private int groupMemberCount;
    private boolean groupMemberVisible;
    /**
     * Busy flag for pin, mute and all-mute saves; while it is set those saves and loadGroupProfile
     * return early. groupJoinSubmitting, groupLifecycleSubmitting, groupReportSubmitting and
     * groupProfileSaving block a second request of their own kind in the same way.
     */
    private boolean groupSettingsSaving;
    private boolean groupJoinSubmitting;
    private boolean groupLifecycleSubmitting;
    private boolean groupDissolved;
    private boolean groupReportSubmitting;
    private boolean groupProfileSaving;
    private boolean groupProfileForQa;
    /**
     * Set when a reload was wanted but could not run, as on pause or after a mute notification;
     * onResume and the save and lifecycle callbacks check it and reload.
     */
    private boolean groupProfileNeedsRefresh;
    private boolean groupMembersLoaded;
    /**
     * Generation counters: a request captures the value when it starts, and its callback returns
     * without effect when the field has moved on. A settings save bumps groupSettingsGeneration
     * and so voids a profile read still in flight; reads bump it too, which voids pending title
     * and avatar saves that captured the older value.
     */
    private int groupSettingsGeneration;
    private int groupLifecycleGeneration;
    private int groupProfileReadGeneration;
    /**
     * Pending 15-second timeout posted by submitGroupLifecycle, kept so the reply handler and
     * onFragmentDestroy can cancel it.
     */
    private Runnable groupLifecycleTimeout;
    private boolean messageMuted;
    private boolean chatPinned;
    /**
     * Mute schedule from the settings reply; it is passed to GatGroupMuteScheduleDialog, and one
     * of its flags picks the status text in the manage card.
     */
    private JSONObject muteSchedule;
    private boolean clearHistorySubmitting;
    private long groupAvatarPhotoId;
    /**
     * Bumped on each avatar upload and on each avatar save reply, so the 20-second timeout in
     * didUploadPhoto can only report failure for the upload it was posted for.
     */
    private int groupAvatarSaveGeneration;
    private boolean groupAvatarSaving;
    private ImageUpdater groupAvatarUpdater;
    private boolean introDialogVisible;
    private boolean nickDialogVisible;
    private boolean nicknameSaving;
    /**
     * Sends business requests by method name with a JSON payload and calls back with a success
     * flag, a message and a result object.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Members parsed by applyGroupMembers, in display order; cleared on reloads, on load failures
     * and when a new group context is set.
     */
    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();

    /**
     * One tile of the member strip: the user id (0 when none was sent), a non-blank display name,
     * and the role after normalizedGroupRole.
     */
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

    /** 沿顶边绘制的水平虚线。 */
    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xffb6b6b6);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is at least one pixel so the line does not vanish when the scaled 1dp
            // rounds to zero.
            paint.setStrokeWidth(Math.max(1, px(1)));
            // Dashes of 5dp with 4dp gaps, both scaled by scaleFactor, starting at phase 0.
            paint.setPathEffect(new DashPathEffect(new float[]{px(5), px(4)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The line is drawn at y 0, so callers place the view with its top edge where the
            // divider should appear.
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }

    /**
     * Adds a white card with 14dp corners and elevation to the scroll content at design
     * coordinates; children are not clipped, so elements placed past its edge still show.
     */
    private FrameLayout addCard(int left, int top, int width, int height) {
        FrameLayout card = new FrameLayout(root.getContext());
        card.setClipChildren(false);
        card.setBackground(roundRect(Color.WHITE, 14, 0));
        card.setElevation(px(4));
        addView(content, card, width, height, left, top);
        return card;
    }

    /**
     * Adds the button that clears the user's own history (not for everyone); it adds nothing when
     * deletion is not allowed for this group's dialog.
     */
    private void addClearHistoryButton(Context context, int top) {
        if (!GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) return;
        // The label switches while a clear request runs; clearGroupChatHistoryAuthorized rebuilds
        // when the request starts and when it ends, so the text follows clearHistorySubmitting.
        TextView clearHistoryButton = text(context, clearHistorySubmitting
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(), 16, 0xffff0000, true);
        clearHistoryButton.setGravity(Gravity.CENTER);
        clearHistoryButton.setBackground(roundRect(Color.WHITE, 10, 0xffb8b8b8));
        clearHistoryButton.setClickable(true);
        clearHistoryButton.setOnClickListener(v -> confirmClearGroupChatHistory(context, false));
        content.addView(clearHistoryButton, LayoutHelper.createFrame(s(160), s(CLEAR_HISTORY_BUTTON_HEIGHT_DP), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, s(top), 0, 0));
    }

    /**
     * Builds an 89x38dp button from a background image and a centered 22dp label. The label is
     * white over the confirm image and black over any other. The button is returned so a caller
     * can disable it.
     */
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

    /**
     * Short form of addInfoRow with the standard 42dp row height.
     */
    private void addInfoRow(Context context, FrameLayout card, String label, String value, int top, boolean editable, Runnable action) {
        addInfoRow(context, card, label, value, top, INFO_ROW_HEIGHT_DP, editable, action);
    }

    private void addInfoRow(Context context, FrameLayout card, String label, String value, int top, int height, boolean editable, Runnable action) {
        // Rows whose label equals this fixed label are left out entirely while complaint reporting
        // is off for the account; confirmGroupReport checks the same switch.
        if (StringDecoder._se_v1("").intern().equals(label)
                && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        FrameLayout row = new FrameLayout(context);
        // Rows without an action get no listener and are not clickable.
        row.setClickable(action != null);
        if (action != null) {
            row.setOnClickListener(v -> action.run());
        }
        card.addView(row, LayoutHelper.createFrame(-1, s(height), Gravity.LEFT | Gravity.TOP, 0, s(top), 0, 0));

        TextView title = text(context, label, 17, 0xff6f6f6f, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Label column: 135dp wide at 35dp in memberPsdLayout, 120dp at 24dp otherwise.
        row.addView(title, LayoutHelper.createFrame(s(memberPsdLayout ? 135 : 120), -1, Gravity.LEFT | Gravity.TOP, s(memberPsdLayout ? 35 : 24), 0, 0, 0));
        // No value view is added for an empty value, so label-only rows such as switch rows and
        // the avatar row have nothing on the right.
        if (!TextUtils.isEmpty(value)) {
            TextView itemValue = text(context, value, 17, Color.BLACK, true);
            itemValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            itemValue.setSingleLine(true);
            itemValue.setEllipsize(TextUtils.TruncateAt.END);
            // The value box depends on the edit icon. With it the box is 135dp wide and ends 58dp
            // from the right, leaving room for the 24dp icon at 28dp; without it the box is 169dp
            // and ends 24dp from the edge. In memberPsdLayout the width is 118dp and the margin
            // 45dp unless the row is editable. Long values are cut with an ellipsis.
            row.addView(itemValue, LayoutHelper.createFrame(s(memberPsdLayout ? 118 : editable ? 135 : 169), -1, Gravity.RIGHT | Gravity.TOP, 0, 0, s(editable ? 58 : (memberPsdLayout ? 45 : 24)), 0));
        }
        if (editable) {
            ImageView edit = cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER);
            row.addView(edit, LayoutHelper.createFrame(s(24), s(24), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(28), 0));
        }
        // The first row (top 0) gets no divider; every other row gets a dashed line at its top
        // edge, inset 10dp on each side.
        if (top > 0) {
            View divider = new DashedLineView(context);
            card.addView(divider, LayoutHelper.createFrame(-1, 1, Gravity.LEFT | Gravity.TOP, s(10), s(top), s(10), 0));
        }
    }

    /**
     * Static tile for the memberPsdLayout branch of buildMemberStrip: a 58dp drawable avatar with
     * a 70dp name label 73dp below its top, shifted 6dp left so it is centered under the avatar.
     */
    private void addMember(Context context, FrameLayout strip, int res, String name, int left, int top) {
        ImageView avatar = cutImage(context, res, ImageView.ScaleType.FIT_CENTER);
        strip.addView(avatar, LayoutHelper.createFrame(s(58), s(58), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
        TextView label = text(context, name, 18, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        strip.addView(label, LayoutHelper.createFrame(s(70), s(26), Gravity.LEFT | Gravity.TOP, s(left - 6), s(top + 73), 0, 0));
    }

    /**
     * Tile without an action; bindAction ignores a null action, so no part of the tile becomes
     * clickable.
     */
    private void addMemberAction(Context context, FrameLayout strip, String name, boolean plus, int left, int top) {
        addMemberAction(context, strip, name, plus, left, top, null);
    }

    /**
     * Draws a plus or minus tile: a circle image with a horizontal bar and, for plus, a vertical
     * bar over it. The action is bound to the circle, the label and a larger transparent hit view,
     * so a tap anywhere on the tile area runs it.
     */
    private void addMemberAction(Context context, FrameLayout strip, String name, boolean plus, int left, int top, Runnable action) {
        FrameLayout actionView = new FrameLayout(context);
        bindAction(actionView, name, action);
        // 58dp tiles in memberPsdLayout to match the static avatars, 52dp otherwise to match
        // addRealMember.
        int actionSize = memberPsdLayout ? 58 : 52;
        strip.addView(actionView, LayoutHelper.createFrame(s(actionSize), s(actionSize), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
        actionView.addView(cutImage(context, R.drawable.im_group_info_member_circle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(-1, -1));
        actionView.addView(cutImage(context, plus ? R.drawable.im_group_info_member_plus_h : R.drawable.im_group_info_member_minus, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(6), Gravity.CENTER));
        if (plus) {
            actionView.addView(cutImage(context, R.drawable.im_group_info_member_plus_v, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(6), s(42), Gravity.CENTER));
        }
        TextView label = text(context, name, 18, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        bindAction(label, name, action);
        strip.addView(label, LayoutHelper.createFrame(s(memberPsdLayout ? 70 : 66), s(memberPsdLayout ? 26 : 24), Gravity.LEFT | Gravity.TOP, s(left - (memberPsdLayout ? 6 : 7)), s(top + (memberPsdLayout ? 73 : 58)), 0, 0));

        // Added last, so it lies above the circle and label and takes taps across the full 66x94dp
        // area (78x112dp in memberPsdLayout), starting 6dp above the tile.
        View hit = new FrameLayout(context);
        bindAction(hit, name, action);
        strip.addView(hit, LayoutHelper.createFrame(s(memberPsdLayout ? 78 : 66), s(memberPsdLayout ? 112 : 94), Gravity.LEFT | Gravity.TOP, s(left - (memberPsdLayout ? 10 : 7)), s(top - 6), 0, 0));
    }

    /**
     * Replaces the member tiles with a single centered grey message (loading, error, blocked or
     * empty), 80dp high and 24dp from the strip top.
     */
    private void addMemberStripState(Context context, FrameLayout strip, String stateText) {
        TextView state = text(context, stateText, 15, 0xff777777, false);
        state.setGravity(Gravity.CENTER);
        strip.addView(state, LayoutHelper.createFrame(-1, s(80), Gravity.LEFT | Gravity.TOP, 0, s(24), 0, 0));
    }

    /**
     * Menu entry: a 123x36dp image with a label on the left and a grey ring on the right; a null
     * action leaves it not clickable.
     */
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
        // A fill color of 0 is transparent, so only the grey stroke draws and the result is a
        // ring.
        View arrow = circle(context, 0, 0xff777777);
        button.addView(arrow, LayoutHelper.createFrame(s(21), s(21), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(11), 0));
    }

    /**
     * Covers everything from 108dp down with a translucent white layer that closes the popup when
     * tapped. It is added to root before the popup, so the popup stays on top and can still be
     * tapped.
     */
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

    /**
     * Live member tile at a slot: a 52dp avatar with a single-line ellipsized name 58dp below it,
     * 7dp wider on each side than the avatar.
     */
    private void addRealMember(Context context, FrameLayout strip, GroupMemberPreview member, int left, int top) {
        View avatar = realMemberAvatar(context, member);
        strip.addView(avatar, LayoutHelper.createFrame(s(52), s(52), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));

        TextView label = text(context, member.name, 15, Color.BLACK, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        strip.addView(label, LayoutHelper.createFrame(s(66), s(24), Gravity.LEFT | Gravity.TOP, s(left - 7), s(top + 58), 0, 0));
        // Tiles open the member profile only after a successful load and only when the profile
        // reply allowed profile viewing; otherwise tapping them does nothing.
        if (canViewMemberProfiles && groupProfileLoaded && !groupProfileLoadFailed) {
            View.OnClickListener openProfile = v -> GatGroupPrivacy.openMember(
                    this, chatId, currentGroupId(), member.userId, member.name);
            avatar.setOnClickListener(openProfile);
            label.setOnClickListener(openProfile);
        }
    }

    /**
     * A 1dp line across the full 375dp design width at the given top.
     */
    private void addSeparator(FrameLayout card, int top, int color) {
        View separator = new View(card.getContext());
        separator.setBackgroundColor(color);
        addView(card, separator, DESIGN_WIDTH_DP, 1, 0, top);
    }

    private void addSwitch(FrameLayout card, int left, int top) {
        addSwitch(card, left, top, false, null);
    }

    /**
     * Draws a 45x23dp switch: checked shows a blue track with a white knob 25dp from the left,
     * unchecked a grey bordered track with a grey knob at 6dp. The state is not toggled here; the
     * action saves the new value and the next rebuild draws it.
     */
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

    /**
     * Centers the 23dp switch vertically in a row. Example: top 42 and height 42 give 42 +
     * round(19 / 2.0) = 52.
     */
    private void addSwitchCentered(FrameLayout card, int left, int top, int height, boolean checked, Runnable action) {
        addSwitch(card, left, centeredTop(top, height, 23), checked, action);
    }

    /**
     * Adds a view at design coordinates; width, height, left and top all pass through s(), so they
     * scale with the screen.
     */
    private void addView(FrameLayout parent, View view, int width, int height, int left, int top) {
        parent.addView(view, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
    }

    /**
     * Takes the member-list visibility cached by the management screen for this group. It returns
     * true only when that changed groupMemberVisible, so callers know a rebuild is needed.
     */
    private boolean applyCachedMemberVisibility() {
        Boolean cached = GatGroupManagementActivity.cachedMemberVisible(currentGroupId(), chatId);
        if (cached != null && groupMemberVisible != cached) {
            groupMemberVisible = cached;
            return true;
        }
        return false;
    }

    /**
     * Replaces the previews with the entries of the members array. Members count as loaded even
     * when the array is null, so the strip leaves its loading state and shows an empty state
     * instead.
     */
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
            // The user id is read from one key, with a second key as fallback, and is 0 when
            // neither is present.
            long fallbackId = member.optLong(StringDecoder._se_v1("").intern(), 0L);
            long userId = member.optLong(StringDecoder._se_v1("").intern(), fallbackId);
            // The name is the first non-blank of three name fields. When all are blank and the id
            // is positive, it is a fixed prefix followed by the id, for example the prefix plus 42
            // for id 42.
            String name = firstNonEmpty(member.optString(StringDecoder._se_v1("").intern(), ""),
                    member.optString(StringDecoder._se_v1("").intern(), ""),
                    member.optString(StringDecoder._se_v1("").intern(), ""),
                    userId > 0L ? StringDecoder._se_v1("").intern() + userId : "");
            // Entries with no name and no positive id are skipped.
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            GroupMemberPreview preview = new GroupMemberPreview(userId, name,
                    normalizedGroupRole(member.optString(StringDecoder._se_v1("").intern(), "")));
            // members with this role are listed first
            if (StringDecoder._se_v1("").intern().equals(preview.role)) {
                // Each such member is inserted at index 0, so among them the last one in the array
                // is shown first.
                groupMemberPreviews.add(0, preview);
            } else {
                groupMemberPreviews.add(preview);
            }
        }
    }

    /**
     * Merges a profile reply into the fields. Most reads pass the current value as default, so
     * keys missing from a partial reply, such as the replies of save calls, keep what was there.
     * Role, permission and status fields are then derived in a fixed order, because later ones
     * depend on earlier ones.
     */
    private void applyGroupProfile(JSONObject root) {
        canViewMemberProfiles = GatGroupPrivacy.canViewProfiles(root);
        JSONObject group = root.optJSONObject(StringDecoder._se_v1("").intern());
        // The group fields may sit under either of two wrapper keys; the first one present wins.
        if (group == null) group = root.optJSONObject(StringDecoder._se_v1("").intern());
        // Falls back to the reply itself, so group is non-null from here on and the later group
        // reads cannot fail on null.
        if (group == null) group = root;
        String settingsKey = StringDecoder._se_v1("").intern();
        if (group != null) {
            groupTitle = group.optString(StringDecoder._se_v1("").intern(), groupTitle);
            groupNotice = group.optString(StringDecoder._se_v1("").intern(), groupNotice);
            groupDescription = group.optString(StringDecoder._se_v1("").intern(), groupDescription);
            groupOwner = group.optString(StringDecoder._se_v1("").intern(), groupOwner);
            groupNickname = group.optString(StringDecoder._se_v1("").intern(), groupNickname);
            groupAvatarKey = group.optString(StringDecoder._se_v1("").intern(), groupAvatarKey);
            groupAvatarPhotoId = group.optLong(StringDecoder._se_v1("").intern(), groupAvatarPhotoId);
            String memberCountKey = StringDecoder._se_v1("").intern();
            int baseMemberCount = group.optInt(memberCountKey, groupMemberCount);
            JSONObject settings = root.optJSONObject(settingsKey);
            // an explicit member count is extended by a clamped extra count from the settings object
            if (group.has(memberCountKey) && settings != null) {
                // For example, a count of 30 with an offset value of 250000 gives 30 + 200000 =
                // 200030; a negative offset adds 0.
                int memberCountOffset = Math.max(0, Math.min(200000, settings.optInt(StringDecoder._se_v1("").intern(), 0)));
                baseMemberCount += memberCountOffset;
            }
            // A sum of 0 or below keeps the earlier count.
            if (baseMemberCount > 0) groupMemberCount = baseMemberCount;
        }
        applyGroupMembers(root.optJSONArray(StringDecoder._se_v1("").intern()));
        // When neither the reply nor the context gave a positive count, the number of parsed
        // members is used.
        if (groupMembersLoaded && groupMemberCount <= 0) groupMemberCount = groupMemberPreviews.size();
        groupNickname = root.optString(StringDecoder._se_v1("").intern(), groupNickname);
        // An empty nickname falls back to the current user's display name, or stays empty when no
        // user is loaded.
        if (TextUtils.isEmpty(groupNickname)) {
            TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
            groupNickname = user == null ? "" : UserObject.getUserName(user);
        }
        // Same settings object as the one read for the count offset; pin, mute, visibility and
        // nickname lock fields change only when it is present.
        JSONObject groupSetting = root.optJSONObject(settingsKey);
        if (groupSetting != null) {
            chatPinned = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), chatPinned);
            messageMuted = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), messageMuted);
            allMuted = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), allMuted);
            groupMutedCount = groupSetting.optInt(StringDecoder._se_v1("").intern(), groupMutedCount);
            muteSchedule = groupSetting.optJSONObject(StringDecoder._se_v1("").intern());
            groupMemberVisible = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), groupMemberVisible);
            // The hide-count flag is resolved from both the group object and the settings;
            // resolveHideMemberCountSetting sets the order.
            groupHideMemberCount = resolveHideMemberCountSetting(group, groupSetting);
            groupNicknameModifiedThisMonth = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), groupNicknameModifiedThisMonth);
            // When the can-modify key is missing, it defaults to the opposite of the
            // modified-this-month flag just read.
            groupNicknameCanModify = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), !groupNicknameModifiedThisMonth);
        }
        // The value cached by the management screen overrides the visibility just parsed, so a
        // change made there still shows when this reply is older.
        applyCachedMemberVisibility();
        JSONObject groupMember = root.optJSONObject(StringDecoder._se_v1("").intern());
        String memberStatusKey = StringDecoder._se_v1("").intern();
        // The status comes from the group object, then the member object, then the settings; when
        // all are blank the previous status stays. The join request status and the reject reason
        // are chosen in the same order.
        groupMemberStatus = firstNonEmpty(group.optString(memberStatusKey, ""), groupMember != null ? groupMember.optString(memberStatusKey, "") : "", groupSetting != null ? groupSetting.optString(memberStatusKey, "") : "", groupMemberStatus);
        String groupJoinRequestValue = group.optString(StringDecoder._se_v1("").intern(), "");
        String joinRequestStatusKey = StringDecoder._se_v1("").intern();
        groupJoinRequestStatus = firstNonEmpty(groupJoinRequestValue, groupMember != null ? groupMember.optString(joinRequestStatusKey, "") : "", groupSetting != null ? groupSetting.optString(joinRequestStatusKey, "") : "", groupJoinRequestStatus);
        String rejectReasonKey = StringDecoder._se_v1("").intern();
        groupRejectReason = firstNonEmpty(group.optString(rejectReasonKey, ""), groupMember != null ? groupMember.optString(rejectReasonKey, "") : "", groupSetting != null ? groupSetting.optString(rejectReasonKey, "") : "", groupRejectReason);
        String roleKey = StringDecoder._se_v1("").intern();
        String groupMemberRole = normalizedGroupRole(firstNonEmpty(group.optString(roleKey, ""), groupMember != null ? groupMember.optString(roleKey, "") : ""));
        // Owner and admin come from explicit boolean flags in the member object when present, and
        // otherwise from comparing the normalized role with fixed role values.
        boolean derivedOwner = TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberRole);
        groupIsOwner = jsonBoolean(groupMember, StringDecoder._se_v1("").intern(), derivedOwner);
        boolean derivedAdmin = TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberRole);
        groupIsAdmin = jsonBoolean(groupMember, StringDecoder._se_v1("").intern(), derivedAdmin);
        boolean privileged = groupIsOwner || groupIsAdmin;
        String manageKey = StringDecoder._se_v1("").intern();
        // The manage permission is read from the member object, then the group, then defaults to
        // being owner or admin. Owners can manage regardless; admins also need the permission.
        boolean groupManagePermission = jsonBoolean(groupMember, manageKey, jsonBoolean(group, manageKey, privileged));
        groupCanManage = groupIsOwner || (groupIsAdmin && groupManagePermission);
        groupCanDeleteNotices = group.optBoolean(StringDecoder._se_v1("").intern(), groupCanManage);
        groupCanClearHistoryForAll = group.optBoolean(StringDecoder._se_v1("").intern(), false);
        // Invite rights start from manage rights or the previous invite value. A settings flag can
        // override that, then an invite key in the settings, then the same key in the member
        // object, which has the last word.
        boolean derivedCanInvite = groupCanManage || groupCanInvite;
        derivedCanInvite = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), derivedCanInvite);
        String inviteKey = StringDecoder._se_v1("").intern();
        groupCanInvite = jsonBoolean(groupMember, inviteKey, jsonBoolean(groupSetting, inviteKey, derivedCanInvite));
        // the same string serves as the flag key and as the dissolved member status
        String dissolvedKey = StringDecoder._se_v1("").intern();
        groupDissolved = jsonBoolean(groupMember, dissolvedKey, dissolvedKey.equals(groupMemberStatus));
    }

    /**
     * Puts the screen into its error state. Members count as loaded, so the strip shows the error
     * rather than loading; previews are cleared; and the reason, or a fixed text when it is blank,
     * is kept for the strip and for requireActiveGroup. Rebuilds only when the view exists.
     */
    private void applyGroupProfileLoadFailure(android.content.Context context, String reason) {
        groupProfileLoadFailed = true;
        groupMembersLoaded = true;
        groupMemberPreviews.clear();
        groupProfileErrorText = firstNonEmpty(reason, StringDecoder._se_v1("").intern());
        if (fragmentView != null) rebuild(context);
    }

    /**
     * First character of the trimmed name for a fallback avatar; a fixed text when the name is
     * null, empty or whitespace only.
     */
    private String avatarInitial(String value) {
        boolean empty = TextUtils.isEmpty(value);
        String fallback = StringDecoder._se_v1("").intern();
        if (empty) return fallback;
        String trimmed = value.trim();
        if (trimmed.length() == 0) return fallback;
        return trimmed.substring(0, 1);
    }
    /**
     * Makes a view clickable and focusable, exposes it to accessibility with the description as
     * its label, and runs the action on tap. A null view or action does nothing, so the view keeps
     * its earlier state.
     */
    private void bindAction(View view, String description, Runnable action) {
        if (view == null || action == null) return;
        view.setClickable(true);
        view.setFocusable(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (!TextUtils.isEmpty(description)) view.setContentDescription(description);
        view.setOnClickListener(view1 -> action.run());

    }
    /**
     * Binds the action to every rendered slice whose index matches, since the renderer returns the
     * slices as a flat list. A null action gives a clickable slice that does nothing.
     */
    private void bindMemberGroupInfoSlice(java.util.List<GatSliceStateRenderer.RenderedSlice> renderedSlices, int index, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : renderedSlices) {
            if (slice.index != index) continue;
            slice.view.setClickable(true);
            slice.view.setOnClickListener(view -> {
                if (action != null) action.run();
            });
        }
    }
    /**
     * Bottom gap of the scroll view: the navigation bar height in dp, but at least 18dp.
     */
    private int bottomScrollViewportInsetDp() {
        return Math.max(18, safeBottomDp());
    }

    /**
     * Admin popup: mask, pointer and a 149x98dp panel with two entries. The gravity value 51 is
     * Gravity.LEFT | Gravity.TOP; the pointer at 331dp sits under the more button, which spans 312
     * to 370dp.
     */
    private void buildAdminMenu(Context context) {
        addMenuMask(context);
        root.addView(cutImage(context, R.drawable.im_group_owner_menu_triangle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(18), 51, s(331), s(102), 0, 0));
        FrameLayout menu = new FrameLayout(context);
        addView(root, menu, 149, 98, 215, 124);
        menu.addView(cutImage(context, R.drawable.im_group_owner_menu_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        addMenuButton(context, menu, StringDecoder._se_v1("").intern(), 14, () -> {
            menuMode = MENU_NONE;
            // The menu is closed first. Without manage rights, requireGroupManage shows its toast
            // and the rebuild removes the popup.
            if (requireGroupManage(context, StringDecoder._se_v1("").intern())) presentFragment(new GatGroupManagementActivity().setGroupContext(currentGroupId(), chatId, groupTitle));
            else rebuild(context);
        });
        // The second entry opens the confirmation for a fixed lifecycle action through
        // showGroupLifecycleConfirm.
        addMenuButton(context, menu, StringDecoder._se_v1("").intern(), 56, () -> showGroupLifecycleConfirm(context, StringDecoder._se_v1("").intern()));
    }
    /**
     * Full-screen translucent layer under the edit dialogs; tapping it closes both dialogs and
     * rebuilds, which drops any unsaved text.
     */
    private void buildDialogMask(Context context) {
        View mask = new View(context);
        mask.setBackgroundColor(0xAAFFFFFF);
        mask.setClickable(true);
        mask.setOnClickListener(view -> {
            introDialogVisible = false;
            nickDialogVisible = false;
            rebuild(context);
        });
        root.addView(mask, LayoutHelper.createFrame(-1, -1));
    }
    /**
     * Exit popup for users without a manager role: a 55dp-high outlined panel with one entry that
     * opens the confirmation for a fixed action; its label differs in memberPsdLayout.
     */
    private void buildExitMenu(Context context) {
        addMenuMask(context);
        root.addView(cutImage(context, R.drawable.im_group_owner_menu_triangle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(18), 51, s(331), s(102), 0, 0));
        FrameLayout menu = new FrameLayout(context);
        addView(root, menu, 149, 55, 215, 124);
        menu.setBackground(roundRect(0xffffffff, 10, 0xff777777));
        menu.setElevation(px(5));
        addMenuButton(context, menu, memberPsdLayout ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 10, () -> showGroupLifecycleConfirm(context, StringDecoder._se_v1("").intern()));
    }

    /**
     * 群资料卡片：头像、成员数、群名称、群介绍、群公告、群主。
     */
    private void buildInfoCard(Context context) {
        // The card sits 14dp below the member strip and moves down 58dp when the membership button
        // is shown. Row 0 is the 60dp avatar row; rows 1 to 5 split the other 210dp into 42dp rows
        // with tops at 60, 102, 144, 186 and 228.
        FrameLayout panel = addCard(15, infoCardTopDp() + membershipPanelOffsetDp(), 345, 270);
        boolean canEdit = canEditGroupProfile();
        int nameTop = infoCardRowTop(0);
        int nameHeight = infoCardRowHeight(0);
        // Only users with manage actions can tap the avatar to change it; handleGroupAvatarClick
        // checks their rights again.
        Runnable avatarAction = canEdit ? () -> handleGroupAvatarClick(context) : null;
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), "", nameTop, nameHeight, false, avatarAction);
        View avatarView = groupAvatarView(context, 42);
        if (canEdit)
            bindAction(avatarView, StringDecoder._se_v1("").intern(), () -> handleGroupAvatarClick(context));
        // With the edit icon at 293dp the avatar moves left to 245dp; without the icon it sits at
        // 279dp.
        panel.addView(avatarView, LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(canEdit ? 245 : 279), s(centeredTop(nameTop, nameHeight, 42)), 0, 0));
        if (canEdit) {
            ImageView edit = cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER);
            bindAction(edit, StringDecoder._se_v1("").intern(), () -> handleGroupAvatarClick(context));
            panel.addView(edit, LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.TOP, s(293), s(centeredTop(nameTop, nameHeight, 24)), 0, 0));
        }
        // Empty when the count is hidden or unknown, so that row shows only its label.
        String memberSummary = groupMemberCountText();
        int f1Top = infoCardRowTop(1);
        int f1Height = infoCardRowHeight(1);
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), memberSummary, f1Top, f1Height, false, null);
        String nameValue = groupTitle;
        int f2Top = infoCardRowTop(2);
        int f2Height = infoCardRowHeight(2);
        // Editing the name opens the shared nick dialog in title mode. Rights are checked again at
        // tap time, because they may have changed since the card was built.
        Runnable nameAction = canEdit ? () -> {
            if (!requireGroupManage(context, StringDecoder._se_v1("").intern()))
                return;
            menuMode = MENU_NONE;
            editingGroupTitle = true;
            nickDialogVisible = true;
            introDialogVisible = false;
            rebuild(context);
        } : null;
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), nameValue, f2Top, f2Height, canEdit, nameAction);
        String introValue = groupDescription;
        int f3Top = infoCardRowTop(3);
        int f3Height = infoCardRowHeight(3);
        Runnable introAction = canEdit ? () -> {
            if (!requireGroupManage(context, StringDecoder._se_v1("").intern()))
                return;
            menuMode = MENU_NONE;
            introDialogVisible = true;
            nickDialogVisible = false;
            rebuild(context);
        } : () -> showGroupDescription(context);
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), introValue, f3Top, f3Height, canEdit, introAction);
        String noticeValue = groupNoticeSummary();
        int f5Top = infoCardRowTop(4);
        int f5Height = infoCardRowHeight(4);
        // The notice row opens the notice editor for editors and for users allowed to delete
        // notices, and the read-only announcement screen for everyone else.
        Runnable noticeAction = () -> {
            if (canEdit || groupCanDeleteNotices) {
                presentFragment(new GatGroupNoticeActivity().setGroupContext(currentGroupId(), chatId, groupTitle));
            } else {
                presentFragment(new GatGroupAnnouncementActivity().setGroupContext(currentGroupId(), chatId));
            }
        };
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), noticeValue, f5Top, f5Height, canEdit, noticeAction);
        String creatorName = groupOwner;
        int qrTop = infoCardRowTop(5);
        int qrHeight = infoCardRowHeight(5);
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), creatorName, qrTop, qrHeight, false, null);
    }

    /** 群介绍编辑弹窗；面板设为可点击以拦截点击。 */
    private void buildIntroDialog(Context context) {
        // The mask is added first so it lies under the dialog panel.
        buildDialogMask(context);
        FrameLayout dialog = new FrameLayout(context);
        dialog.setClickable(true);
        root.addView(dialog, LayoutHelper.createFrame(s(352), s(324), Gravity.CENTER));
        dialog.addView(cutImage(context, R.drawable.im_group_intro_dialog_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView title = text(context, StringDecoder._se_v1("").intern(), 24, 0xFF000000, true);
        title.setGravity(Gravity.CENTER);
        dialog.addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(38), Gravity.LEFT | Gravity.TOP, 0, s(12), 0, 0));
        FrameLayout indent = new FrameLayout(context);
        dialog.addView(indent, LayoutHelper.createFrame(s(292), s(175), Gravity.LEFT | Gravity.TOP, s(30), s(55), 0, 0));
        indent.addView(cutImage(context, R.drawable.im_group_intro_text_box, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Multi-line box prefilled with the current description, showing up to five lines.
        EditText body = new EditText(context);
        body.setText(groupDescription);
        body.setHint(StringDecoder._se_v1("").intern());
        body.setHintTextColor(0xFF777777);
        body.setTextColor(0xFF000000);
        body.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(19.0F));
        body.setGravity(Gravity.LEFT | Gravity.TOP);
        body.setIncludeFontPadding(false);
        body.setBackgroundColor(Color.TRANSPARENT);
        body.setPadding(0, 0, 0, 0);
        body.setSingleLine(false);
        body.setMaxLines(5);
        indent.addView(body, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(12), s(14), s(12), s(12)));
        for (int i = 0; i < 3; i++) {
            indent.addView(new DashedLineView(context), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1, Gravity.LEFT | Gravity.TOP, s(8), s(52 + i * 43), s(8), 0));
        }
        // The counter shows the stored description's length, not the live input, capped at 500: a
        // 620-character description shows 500.
        TextView counter = text(context, Math.min(groupDescription.length(), 500) + StringDecoder._se_v1("").intern(), 17, 0xFF777777, true);
        counter.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        dialog.addView(counter, LayoutHelper.createFrame(s(80), s(28), Gravity.RIGHT | Gravity.TOP, 0, s(236), s(30), 0));
        addDialogButton(context, dialog, StringDecoder._se_v1("").intern(), R.drawable.im_group_dialog_cancel_btn, 55, 274, () -> {
            // Hides the keyboard before rebuild removes the EditText it belongs to.
            AndroidUtilities.hideKeyboard(body);
            introDialogVisible = false;
            rebuild(context);
        });
        // Sends the edited text as intro with photo null, so the photo key is left out. The dialog
        // closes in the reply handler, and only on success.
        addDialogButton(context, dialog, StringDecoder._se_v1("").intern(), R.drawable.im_group_dialog_confirm_btn, 208, 274, () -> saveGroupProfile(context, StringDecoder._se_v1("").intern(), null, body.getText().toString()));
    }

    /**
     * Card for managers only, with four 42dp rows (168dp split by evenRowTop): all-mute switch,
     * mute schedule, muted member list and group settings.
     */
    private void buildManageCard(Context context) {
        if (!shouldShowManageCard())
            return;
        FrameLayout panel = addCard(15, manageCardTopDp(), 345, 168);
        int muteTop = evenRowTop(168, 4, 0);
        int muteHeight = evenRowHeight(168, 4, 0);
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), "", muteTop, muteHeight, false, null);
        // The switch asks for the opposite of the current value; toggleGroupAllMuted checks rights
        // before saving.
        addSwitchCentered(panel, 272, muteTop, muteHeight, allMuted, () -> toggleGroupAllMuted(context, !allMuted));
        int scheduleTop = evenRowTop(168, 4, 1);
        int scheduleHeight = evenRowHeight(168, 4, 1);
        // Schedule row: checks rights at tap time, then opens the schedule dialog with the current
        // schedule and a payload naming this group. When the dialog reports back, the profile is
        // reloaded to pick up the new schedule.
        Runnable scheduleAction = () -> {
            if (!requireGroupManage(context, StringDecoder._se_v1("").intern()))
                return;
            JSONObject payload = new JSONObject();
            try {
                putGroupPayload(payload);
            } catch (Exception ignored) {
            }
            GatGroupMuteScheduleDialog.show(this, muteSchedule, protocolRepository, payload, (saved, message, result) -> {
                reloadGroupProfile(context);
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            });
        };
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), "", scheduleTop, scheduleHeight, false, scheduleAction);
        // The text on the right follows a flag in the schedule object; a missing schedule counts
        // as off.
        TextView scheduleStatus = text(context, muteSchedule != null && muteSchedule.optBoolean(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 17, 0xFF000000, true);
        scheduleStatus.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        String scheduleLabel = StringDecoder._se_v1("").intern();
        bindAction(scheduleStatus, scheduleLabel, scheduleAction);
        panel.addView(scheduleStatus, LayoutHelper.createFrame(s(100), s(scheduleHeight), Gravity.RIGHT | Gravity.TOP, 0, s(scheduleTop), s(60), 0));
        ImageView scheduleArrow = cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER);
        bindAction(scheduleArrow, scheduleLabel, scheduleAction);
        panel.addView(scheduleArrow, LayoutHelper.createFrame(s(24), s(27), Gravity.RIGHT | Gravity.TOP, 0, s(centeredTop(scheduleTop, scheduleHeight, 27)), s(28), 0));
        int mutedListTop = evenRowTop(168, 4, 2);
        int mutedListHeight = evenRowHeight(168, 4, 2);
        Runnable mutedMembersAction = () -> openMembersPage(context, 2);
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), "", mutedListTop, mutedListHeight, false, mutedMembersAction);
        // -1 shows a placeholder; any other value is shown as the number with a fixed suffix, for
        // example 3 followed by the suffix.
        TextView mutedStatus = text(context, groupMutedCount < 0 ? StringDecoder._se_v1("").intern() : groupMutedCount + StringDecoder._se_v1("").intern(), 17, 0xFF000000, true);
        mutedStatus.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        String mutedLabel = StringDecoder._se_v1("").intern();
        bindAction(mutedStatus, mutedLabel, mutedMembersAction);
        panel.addView(mutedStatus, LayoutHelper.createFrame(s(100), s(mutedListHeight), Gravity.RIGHT | Gravity.TOP, 0, s(mutedListTop), s(60), 0));
        ImageView mutedArrow = cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER);
        bindAction(mutedArrow, mutedLabel, () -> openMembersPage(context, 2));
        panel.addView(mutedArrow, LayoutHelper.createFrame(s(24), s(27), Gravity.RIGHT | Gravity.TOP, 0, s(centeredTop(mutedListTop, mutedListHeight, 27)), s(28), 0));
        int settingsTop = evenRowTop(168, 4, 3);
        int settingsHeight = evenRowHeight(168, 4, 3);
        // Unlike the other rows, this one checks manage actions and blocked access directly and
        // shows the access text, not a rights message.
        Runnable settingsAction = () -> {
            if (!canUseGroupManageActions() || isGroupAccessBlocked()) {
                Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
                return;
            }
            presentFragment(new GatGroupManagementActivity().setGroupContext(currentGroupId(), chatId, groupTitle));
        };
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), "", settingsTop, settingsHeight, false, settingsAction);
        panel.addView(cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(24), s(27), Gravity.RIGHT | Gravity.TOP, 0, s(centeredTop(settingsTop, settingsHeight, 27)), s(28), 0));
    }

    /**
     * Draws prepared slice images for memberPsdLayout. Mode 6 first draws state 5 as a base and
     * then its own overlay on top; taps are bound by slice index.
     */
    private void buildMemberGroupInfoSliceState(Context context, int mode) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        if (mode == 6)
            GatSliceStateRenderer.drawMemberGroupPageState(root, context, 5);
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, mode);
        // In state 5, slice 24 closes the screen and slice 23 opens the exit menu; in the overlay
        // state, slices 6 and 1 close the screen and slice 3 closes the menu.
        if (mode == 5) {
            bindMemberGroupInfoSlice(slices, 24, this::finishFragment);
            bindMemberGroupInfoSlice(slices, 23, () -> {
                menuMode = MENU_EXIT;
                rebuild(context);
            });
        } else {
            bindMemberGroupInfoSlice(slices, 6, this::finishFragment);
            bindMemberGroupInfoSlice(slices, 3, () -> {
                menuMode = MENU_NONE;
                rebuild(context);
            });
            bindMemberGroupInfoSlice(slices, 1, this::finishFragment);
        }
    }

    /**
     * Fixed two-card layout with 39dp rows: group fields with a static avatar circle, then
     * personal settings with pin and mute switches, and the clear-history button at 423dp.
     */
    private void buildMemberPsdInfoContent(Context context) {
        FrameLayout info = addCard(15, 25, 345, 195);
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), "", 0, false, null);
        info.addView(circleText(context, StringDecoder._se_v1("").intern(), 26, 0xFFFFFFFF, 0xFF0066FF), LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(258), s(14), 0, 0));
        info.addView(cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.TOP, s(309), s(22), 0, 0));
        String managedGroupTitle = groupTitle;
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), managedGroupTitle, 39, true, null);
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), "", 78, true, null);
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), "", 117, true, null);
        String managedOwner = groupOwner;
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), managedOwner, 156, false, null);

        FrameLayout setting = addCard(15, 247, 345, 156);
        String managedNickname = groupNickname;
        Runnable personalNameAction = () -> {
            menuMode = MENU_NONE;
            editingGroupTitle = false;
            nickDialogVisible = true;
            introDialogVisible = false;
            rebuild(context);
        };
        addInfoRow(context, setting, StringDecoder._se_v1("").intern(), managedNickname, 0, true, personalNameAction);
        addInfoRow(context, setting, StringDecoder._se_v1("").intern(), "", 39, false, null);
        // The switches sit 9dp below their row tops, for example 39 + 9 = 48.
        addSwitch(setting, 270, 48, chatPinned, () -> {
            boolean nextValue = !chatPinned;
            saveGroupSettings(context, StringDecoder._se_v1("").intern(), nextValue);
        });
        addInfoRow(context, setting, StringDecoder._se_v1("").intern(), "", 78, false, null);
        addSwitch(setting, 270, 87, messageMuted, () -> {
            boolean nextValue = !messageMuted;
            saveGroupSettings(context, StringDecoder._se_v1("").intern(), nextValue);
        });
        addInfoRow(context, setting, StringDecoder._se_v1("").intern(), "", 117, false, null);
        addClearHistoryButton(context, 423);
    }

    /**
     * Member strip across the full width: 148dp tall when the all-members link is shown, 106dp
     * otherwise.
     */
    private void buildMemberStrip(Context context) {
        FrameLayout strip = new FrameLayout(context);
        strip.setClipChildren(false);
        strip.setBackground(roundRect(Color.WHITE, 0, 0));
        strip.setElevation(px(4));
        addView(content, strip, 375, memberStripHeightDp(), 0, 0);
        if (memberPsdLayout) {
            addMember(context, strip, R.drawable.im_chat_avatar_nezha, StringDecoder.decode("").intern(), 30, 18);
            addMember(context, strip, R.drawable.im_chat_avatar_duck, StringDecoder.decode("").intern(), 98, 18);
            addMember(context, strip, R.drawable.im_chat_avatar_duck, StringDecoder.decode("").intern(), 166, 18);
            addMemberAction(context, strip, StringDecoder.decode("").intern(), true, 234, 18);
            addMemberAction(context, strip, StringDecoder.decode("").intern(), false, 302, 18);
        } else {
            buildRealMemberStrip(context, strip);
        }
        // Users who may not see the full member list get no link, and memberStripHeightDp shrinks
        // the strip to 106dp to match.
        if (!shouldShowAllMembersEntry()) {
            return;
        }
        TextView all = text(context, StringDecoder.decode("").intern(), 18, Color.BLACK, true);
        all.setGravity(Gravity.CENTER);
        bindAction(all, StringDecoder.decode("").intern(), () -> openMembersPage(context, 0));
        strip.addView(all, LayoutHelper.createFrame(s(375), s(28), Gravity.LEFT | Gravity.TOP, 0, s(110), 0, 0));
        ImageView arrow = cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER);
        bindAction(arrow, StringDecoder.decode("").intern(), () -> openMembersPage(context, 0));
        strip.addView(arrow, LayoutHelper.createFrame(s(24), s(26), Gravity.LEFT | Gravity.TOP, s(260), s(111), 0, 0));
        // Transparent hit area over the bottom 44dp of the strip, above the text and arrow, so the
        // whole band opens the list.
        FrameLayout allHit = new FrameLayout(context);
        bindAction(allHit, StringDecoder.decode("").intern(), () -> openMembersPage(context, 0));
        strip.addView(allHit, LayoutHelper.createFrame(-1, s(44), Gravity.LEFT | Gravity.TOP, 0, s(104), 0, 0));
    }

    /**
     * Join or open-chat button. Its label, color and tap result come from the membership helpers,
     * so they agree on the current state.
     */
    private void buildMembershipActionPanel(Context context) {
        if (!shouldShowMembershipActionPanel()) {
            return;
        }

        TextView joinPanel = text(context, membershipActionTitle(), 17, Color.WHITE, true);
        joinPanel.setGravity(Gravity.CENTER);
        joinPanel.setSingleLine(true);
        joinPanel.setEllipsize(TextUtils.TruncateAt.END);
        joinPanel.setPadding(px(12), 0, px(12), 0);
        // Blue when membershipActionEnabled is true and grey otherwise; it stays clickable either
        // way, and handleMembershipAction explains the state with a toast.
        joinPanel.setBackground(roundRect(membershipActionEnabled() ? 0xff1976f8 : 0xffb8b8b8, 8, 0));
        joinPanel.setClickable(true);
        joinPanel.setOnClickListener(view -> handleMembershipAction(context));
        // In the restricted card view the button sits 18dp from the top, above the card at 72dp;
        // otherwise it sits 8dp below the member strip.
        int panelTop = isRestrictedGroupCardView() ? 18 : (memberStripHeightDp() + 8);
        content.addView(joinPanel, LayoutHelper.createFrame(s(210), s(38), Gravity.LEFT | Gravity.TOP, s(82), s(panelTop), 0, 0));
    }

    /**
     * Personal settings card with four 42dp rows: nickname, pin, mute, and a last row that starts
     * the report flow; a clear-history button follows it.
     */
    private void buildMineCard(Context context) {
        FrameLayout card = addCard(15, mineCardTopDp(), 345, 168);
        int rows = 4;
        // The nickname row opens the nick dialog in nickname mode only after requireActiveGroup
        // passes.
        addInfoRow(context, card, StringDecoder.decode("").intern(), groupNickname, evenRowTop(168, rows, 0), evenRowHeight(168, rows, 0), true, () -> {
            if (!requireActiveGroup(context)) {
                return;
            }
            menuMode = MENU_NONE;
            editingGroupTitle = false;
            nickDialogVisible = true;
            introDialogVisible = false;
            rebuild(context);
        });
        addInfoRow(context, card, StringDecoder.decode("").intern(), "", evenRowTop(168, rows, 1), evenRowHeight(168, rows, 1), false, null);
        addSwitchCentered(card, 272, evenRowTop(168, rows, 1), evenRowHeight(168, rows, 1), chatPinned, () -> {
            boolean pinned = !chatPinned;
            saveGroupSettings(context, StringDecoder.decode("").intern(), pinned);
        });
        addInfoRow(context, card, StringDecoder.decode("").intern(), "", evenRowTop(168, rows, 2), evenRowHeight(168, rows, 2), false, null);
        addSwitchCentered(card, 272, evenRowTop(168, rows, 2), evenRowHeight(168, rows, 2), messageMuted, () -> {
            boolean muted = !messageMuted;
            saveGroupSettings(context, StringDecoder.decode("").intern(), muted);
        });
        addInfoRow(context, card, StringDecoder.decode("").intern(), "", evenRowTop(168, rows, rows - 1), evenRowHeight(168, rows, rows - 1), false, () -> confirmGroupReport(context));
        // A full-width 345x42dp button that clears history for everyone appears only for an active
        // member with the server's permission and with deletion allowed. Otherwise the smaller
        // own-history button is added, which addClearHistoryButton also leaves out when deletion
        // is not allowed.
        if (hasActiveLoadedGroupProfile() && groupCanClearHistoryForAll && GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) {
            TextView clearHistory = text(context, StringDecoder.decode("").intern(), 16, Color.RED, true);
            clearHistory.setGravity(Gravity.CENTER);
            clearHistory.setTextColor(Color.WHITE);
            clearHistory.setSingleLine(true);
            clearHistory.setBackground(roundRect(0xffe60012, 10, 0));
            clearHistory.setClickable(true);
            clearHistory.setOnClickListener(view -> confirmClearGroupChatHistory(context, true));
            content.addView(clearHistory, LayoutHelper.createFrame(s(345), s(42), Gravity.LEFT | Gravity.TOP, s(15), s(clearHistoryButtonTopDp()), 0, 0));
        } else {
            addClearHistoryButton(context, clearHistoryButtonTopDp());
        }
    }

    /**
     * Shared dialog for the group title and the user's nickname. Nickname mode is 30dp taller to
     * fit the hint line at 109dp, and moves the buttons from 120dp to 150dp.
     */
    private void buildNickDialog(Context context) {
        buildDialogMask(context);

        // Locked only when editing the nickname and the server says it cannot be changed; the
        // title is not locked here.
        boolean locked = !editingGroupTitle && !groupNicknameCanModify;
        int panelHeight = editingGroupTitle ? 174 : 204;
        int buttonTop = editingGroupTitle ? 120 : 150;
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        root.addView(panel, LayoutHelper.createFrame(s(278), s(panelHeight), Gravity.CENTER));

        ImageView panelBg = cutImage(context, R.drawable.im_group_nick_dialog_panel, ImageView.ScaleType.FIT_XY);
        panel.addView(panelBg, LayoutHelper.createFrame(-1, -1.0f));

        TextView title = text(context, editingGroupTitle
                ? StringDecoder.decode("").intern()
                : StringDecoder.decode("").intern(), 24, Color.BLACK, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, LayoutHelper.createFrame(-1, s(34), Gravity.LEFT | Gravity.TOP, 0, s(12), 0, 0));

        ImageView inputBg = cutImage(context, R.drawable.im_group_nick_input_bg, ImageView.ScaleType.FIT_XY);
        panel.addView(inputBg, LayoutHelper.createFrame(s(237), s(52), Gravity.LEFT | Gravity.TOP, s(20), s(55), 0, 0));

        EditText input = new EditText(context);
        input.setText(editingGroupTitle ? groupTitle : groupNickname);
        input.setSingleLine(true);
        input.setTextColor(Color.BLACK);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(20));
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setIncludeFontPadding(false);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(0, 0, 0, 0);
        panel.addView(input, LayoutHelper.createFrame(s(210), s(38), Gravity.LEFT | Gravity.TOP, s(33), s(62), 0, 0));

        if (!editingGroupTitle) {
            TextView lockHint = text(context, locked
                    ? StringDecoder.decode("").intern()
                    : StringDecoder.decode("").intern(), 15, locked ? 0xffe24a4a : 0xff777777, false);
            lockHint.setGravity(Gravity.CENTER);
            panel.addView(lockHint, LayoutHelper.createFrame(-1, s(28), Gravity.LEFT | Gravity.TOP, 0, s(109), 0, 0));
            // A locked nickname disables the input, and further down the save button is disabled
            // and dimmed.
            input.setEnabled(!locked);
        }

        addDialogButton(context, panel, StringDecoder.decode("").intern(), R.drawable.im_group_dialog_cancel_btn, 23, buttonTop, () -> {
            AndroidUtilities.hideKeyboard(input);
            nickDialogVisible = false;
            rebuild(context);
        });
        FrameLayout save = addDialogButton(context, panel, StringDecoder.decode("").intern(), R.drawable.im_group_dialog_confirm_btn, 166, buttonTop, () -> {
            String value = input.getText().toString();
            if (editingGroupTitle) {
                saveGroupProfile(context, StringDecoder.decode("").intern(), value, null);
            } else {
                saveGroupNickname(context, value);
            }
        });
        if (locked) {
            save.setEnabled(false);
            save.setAlpha(0.45f);
        }
    }

    /**
     * Owner popup: mask, pointer and a 149x98dp panel with two entries. The first opens the
     * members page in mode 4, which openMembersPage allows only for owners; the second asks to
     * confirm a fixed lifecycle action.
     */
    private void buildOwnerMenu(Context context) {
        addMenuMask(context);
        ImageView tri = cutImage(context, R.drawable.im_group_owner_menu_triangle, ImageView.ScaleType.FIT_CENTER);
        root.addView(tri, LayoutHelper.createFrame(s(22), s(18), Gravity.LEFT | Gravity.TOP, s(331), s(102), 0, 0));

        FrameLayout menu = new FrameLayout(context);
        addView(root, menu, 149, 98, 215, 124);
        ImageView menuBg = cutImage(context, R.drawable.im_group_owner_menu_bg, ImageView.ScaleType.FIT_XY);
        menu.addView(menuBg, LayoutHelper.createFrame(-1, -1.0f));
        addMenuButton(context, menu, StringDecoder.decode("").intern(), 14, () -> openMembersPage(context, 4));
        addMenuButton(context, menu, StringDecoder.decode("").intern(), 56, () -> showGroupLifecycleConfirm(context, StringDecoder.decode("").intern()));
    }

    /**
     * Fills the strip with live members. The checks run in order: a missing chat id, blocked
     * access, a load failure and members not yet loaded each show a message instead of tiles.
     */
    private void buildRealMemberStrip(Context context, FrameLayout strip) {
        if (chatId <= 0) {
            addMemberStripState(context, strip, StringDecoder.decode("").intern());
            return;
        }
        if (isGroupAccessBlocked()) {
            addMemberStripState(context, strip, groupAccessStateText());
            return;
        }
        if ( groupProfileLoadFailed ) {
            String error = firstNonEmpty(groupProfileErrorText, StringDecoder.decode("").intern());
            addMemberStripState(context, strip, error);
            return;
        }
        if (!groupMembersLoaded) {
            addMemberStripState(context, strip, StringDecoder.decode("").intern());
            return;
        }

        // Five tile positions 70dp apart across the 375dp width.
        int[] slots = {22, 92, 162, 232, 302};
        boolean canManage = canUseGroupManageActions();
        boolean canInvite = canManage || groupCanInvite;
        // Action buttons take slots away from member avatars.
        int maxAvatars = 5 - (canInvite ? 1 : 0) - (canManage ? 1 : 0);
        int index = 0;
        for (GroupMemberPreview member : groupMemberPreviews) {
            if (index >= maxAvatars) {
                break;
            }
            if (member == null) {
                continue;
            }
            // When the full list is hidden from this user, only members whose role equals one of
            // two fixed roles are shown.
            if (!shouldShowAllMembersEntry()
                    && !StringDecoder.decode("").intern().equals(member.role)
                    && !StringDecoder.decode("").intern().equals(member.role)) {
                continue;
            }
            addRealMember(context, strip, member, slots[index], 16);
            index++;
        }
        // With no visible member and no invite tile, a message is shown instead; its text depends
        // on whether the full list is available.
        if (index == 0 && !canInvite) {
            addMemberStripState(context, strip, shouldShowAllMembersEntry()
                    ? StringDecoder.decode("").intern()
                    : StringDecoder.decode("").intern());
            return;
        }
        // Action tiles take the next free slots, so they follow straight after the last avatar.
        if (canInvite && index < 5) {
            addMemberAction(context, strip, StringDecoder.decode("").intern(), true, slots[index], 16, () -> openMembersPage(context, 3));
            index++;
        }
        if (canManage && index < 5) {
            addMemberAction(context, strip, StringDecoder.decode("").intern(), false, slots[index], 16, () -> openMembersPage(context, 1));
        }
    }

    /**
     * Reduced card for non-members who came from a group card: avatar row, optional member count,
     * title, description (tap for the full text) and owner. No row can be edited.
     */
    private void buildRestrictedGroupCardInfo(Context context) {
        boolean showMemberCount = groupProfileLoaded && !groupHideMemberCount;
        int rows = showMemberCount ? 5 : 4;
        // First row is 60dp high, the following rows 42dp each.
        FrameLayout card = addCard(15, 72, 345, 60 + (rows - 1) * 42);
        int rowIndex = 0;
        addInfoRow(context, card, StringDecoder.decode("").intern(), "", rowIndex * 42, 60, false, null);
        card.addView(groupAvatarView(context, 42), LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(258), s(centeredTop(rowIndex * 42, 60, 42)), 0, 0));
        rowIndex++;

        if (showMemberCount) {
            // Row tops follow 60 + (rowIndex - 1) * 42; rowIndex 2, for example, sits at 102dp.
            addInfoRow(context, card, StringDecoder.decode("").intern(), groupMemberCountText(), 60 + (rowIndex - 1) * 42, 42, false, null);
            rowIndex++;
        }
        addInfoRow(context, card, StringDecoder.decode("").intern(), groupTitle, 60 + (rowIndex - 1) * 42, 42, false, null);
        rowIndex++;
        addInfoRow(context, card, StringDecoder.decode("").intern(), groupDescription, 60 + (rowIndex - 1) * 42, 42, false, () -> showGroupDescription(context));
        rowIndex++;
        addInfoRow(context, card, StringDecoder.decode("").intern(), groupOwner, 60 + (rowIndex - 1) * 42, 42, false, null);
    }

    /**
     * Creates the scroll view, from 108dp down to the bottom inset, and the content frame inside
     * it, then builds one of three layouts: the fixed memberPsdLayout cards, the restricted card
     * for non-members, or the full strip and cards.
     */
    private void buildScrollableContent(Context context) {
        ScrollView scroll = new ScrollView(context);
        groupInfoScrollView = scroll;
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        // Bottom padding with clipToPadding off lets the last card scroll clear of the screen
        // edge.
        scroll.setPadding(0, 0, 0, px(24));
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(scroll, LayoutHelper.createFrame(-1, -1, Gravity.LEFT | Gravity.TOP, 0, s(108), 0, s(bottomScrollViewportInsetDp())));

        content = new FrameLayout(context);
        content.setBackgroundColor(0xffededed);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        if (memberPsdLayout) {
            buildMemberPsdInfoContent(context);
            return;
        }
        if (isRestrictedGroupCardView()) {
            buildMembershipActionPanel(context);
            buildRestrictedGroupCardInfo(context);
            return;
        }
        // The build order only sets drawing order; each piece computes its own absolute top from
        // the offset helpers.
        buildMemberStrip(context);
        buildMembershipActionPanel(context);
        buildInfoCard(context);
        buildManageCard(context);
        buildMineCard(context);
    }

    /**
     * Top bar drawn on root, above the scroll view: a grey 50dp band, a white 58dp bar with
     * separators at 50dp and 108dp, a back button, a centered title and, outside the restricted
     * view, the more button.
     */
    private void buildTopBar(Context context) {
        View topLine = new View(context);
        topLine.setBackgroundColor(0xfff1f1f1);
        addView(root, topLine, 375, 50, 0, 0);

        View topWhite = new View(context);
        topWhite.setBackgroundColor(Color.WHITE);
        addView(root, topWhite, 375, 58, 0, 50);

        addSeparator(root, 50, 0xff8a8a8a);
        addSeparator(root, 108, 0xff7d7d7d);

        FrameLayout back = new FrameLayout(context);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addView(root, back, 64, 58, 0, 50);
        back.addView(cutImage(context, R.drawable.im_group_info_back_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(18), s(23), Gravity.LEFT | Gravity.TOP, s(21), s(20), 0, 0));

        TextView topTitle = text(context, StringDecoder.decode("").intern(), 22, Color.BLACK, true);
        topTitle.setGravity(Gravity.CENTER);
        addView(root, topTitle, 375, 58, 0, 50);

        // The restricted view has no popup menu, so the more button is left out.
        if (isRestrictedGroupCardView()) {
            return;
        }

        FrameLayout menuHit = new FrameLayout(context);
        menuHit.setClickable(true);
        menuHit.setOnClickListener(v -> {
            // Tapping toggles the popup: closed opens the menu for the current role, open closes
            // it. Either way both edit dialogs close.
            menuMode = menuMode == MENU_NONE ? menuModeForCurrentRole() : MENU_NONE;
            introDialogVisible = false;
            nickDialogVisible = false;
            rebuild(context);
        });
        TextView moreText = text(context, StringDecoder.decode("").intern(), 28, Color.BLACK, true);
        moreText.setGravity(Gravity.CENTER);
        moreText.setSingleLine(true);
        moreText.setIncludeFontPadding(false);
        menuHit.addView(moreText, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
        addView(root, menuHit, 58, 58, 312, 50);
    }

    /**
     * Editing the group profile is allowed exactly when manage actions are.
     */
    private boolean canEditGroupProfile() {
        return canUseGroupManageActions();
    }

    /**
     * Requires a loaded profile, active membership, the manage flag and the owner or admin flag,
     * all together.
     */
    private boolean canUseGroupManageActions() {
        return hasActiveLoadedGroupProfile() && groupCanManage && (groupIsOwner || groupIsAdmin);
    }

    /**
     * Checks for an active group, then whether the full member list is visible to this user; if
     * not, a toast explains and false is returned.
     */
    private boolean canViewGroupMembers(Context context) {
        if (!requireActiveGroup(context)) {
            return false;
        }
        if (shouldShowAllMembersEntry()) {
            return true;
        }
        Toast.makeText(context,
                StringDecoder._se_v1("")
                .intern(), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Top that centers an item of the given size in a band; an item larger than the band starts at
     * the band top rather than above it. Example: a 60dp band from 0 with a 42dp avatar gives 0 +
     * round(18 / 2.0) = 9.
     */
    private int centeredTop(int start, int available, int size) {
        return start + Math.max(0, Math.round((available - size) / 2.0F));
    }

    // Returns the cached chat, or registers a placeholder chat built from the group profile.
    private TLRPC.Chat chatForAvatar() {
        // No placeholder is made without a positive chat id.
        if (chatId <= 0L) {
            return null;
        }
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(chatId);
        if (chat != null) {
            return chat;
        }
        TLRPC.Chat placeholderChat = new TLRPC.TL_chat();
        placeholderChat.id = chatId;
        // The placeholder title falls back to a fixed text when the group title is blank, and the
        // count is clamped to at least 0.
        placeholderChat.title = firstNonEmpty(groupTitle, StringDecoder._se_v1("").intern());
        placeholderChat.participants_count = Math.max(0, groupMemberCount);
        // Stored in the messages controller so later getChat calls for this id find it.
        MessagesController.getInstance(currentAccount).putChat(placeholderChat, false);
        return placeholderChat;
    }

    private View circle(Context context, int color, int strokeColor) {
        View view = new View(context);
        view.setBackground(circleDrawable(color, strokeColor));
        return view;
    }

    /**
     * Oval drawable; a stroke color of 0 means no border, and a fill color of 0 is transparent.
     */
    private GradientDrawable circleDrawable(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (strokeColor != 0) {
            drawable.setStroke(px(1.0F), strokeColor);
        }
        return drawable;
    }

    /**
     * Centered bold text on a filled circle, used for avatar initials.
     */
    private TextView circleText(Context context, String label, int textSize, int textColor, int backgroundColor) {
        TextView view = text(context, label, textSize, textColor, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(circleDrawable(backgroundColor, 0));
        return view;
    }

    /**
     * Captures chatId and passes authorize a check that the fragment is not paused or finished and
     * still shows the same chat, together with two actions: success runs the actual clear, denial
     * shows a toast.
     */
    private void clearGroupChatHistory(Context context, boolean forEveryone) {
        long chatId = this.chatId;
        GatGroupMessageDeletion.authorize(currentAccount, -chatId,
                () -> !isPaused() && !isFinished && this.chatId == chatId,
                () -> clearGroupChatHistoryAuthorized(context, forEveryone),
                () -> Toast.makeText(context,
                StringDecoder._se_v1("")
                .intern(), Toast.LENGTH_SHORT).show());
    }

    /**
     * Sends the delete-history request once these hold: no request is running, access is not
     * blocked, clearing for everyone is allowed by the server when asked for, and the dialog has a
     * chat or channel peer.
     */
    private void clearGroupChatHistoryAuthorized(Context context, boolean forEveryone) {
        if (clearHistorySubmitting) {
            return;
        }
        if (isGroupAccessBlocked()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (forEveryone && !groupCanClearHistoryForAll) {
            Toast.makeText(context,
                    "",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        long chatId = this.chatId;
        String failureText = StringDecoder._se_v1("").intern();
        if (chatId <= 0L) {
            Toast.makeText(context, failureText, Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.InputPeer inputPeer = getMessagesController().getInputPeer(-this.chatId);
        if (!(inputPeer instanceof TLRPC.TL_inputPeerChat) && !(inputPeer instanceof TLRPC.TL_inputPeerChannel)) {
            Toast.makeText(context, failureText, Toast.LENGTH_SHORT).show();
            return;
        }
        // Marks the request as running and rebuilds so the button label changes; the client user
        // id is captured so a reply after an account switch is ignored.
        clearHistorySubmitting = true;
        long clientUserId = getUserConfig().getClientUserId();
        rebuild(context);
        boolean isChannel = inputPeer instanceof TLRPC.TL_inputPeerChannel;
        TLObject request;
        // Channels and basic groups need different requests; max_id Integer.MAX_VALUE covers every
        // message, and for_everyone or revoke carries the user's choice.
        if (isChannel) {
            TLRPC.TL_channels_deleteHistory history = new TLRPC.TL_channels_deleteHistory();
            request = history;
            history.channel = MessagesController.getInputChannel(inputPeer);
            history.max_id = Integer.MAX_VALUE;
            history.for_everyone = forEveryone;
        } else {
            TLRPC.TL_messages_deleteHistory history = new TLRPC.TL_messages_deleteHistory();
            history.peer = inputPeer;
            history.max_id = Integer.MAX_VALUE;
            history.just_clear = true;
            history.revoke = forEveryone;
            request = history;
        }
        long dialogId = -this.chatId;
        getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Cleared before anything else, so the button works again whatever the outcome.
            clearHistorySubmitting = false;
            // Ignore the result if the account was switched meanwhile.
            if (currentAccount == UserConfig.selectedAccount && clientUserId == getUserConfig().getClientUserId()) {
                if (error == null
                        && (isChannel ? response instanceof TLRPC.Updates : response instanceof TLRPC.TL_messages_affectedHistory)) {
                    if (isChannel) {
                        getMessagesController().processUpdates((TLRPC.Updates) response, false);
                    } else {
                        TLRPC.TL_messages_affectedHistory affectedHistory = (TLRPC.TL_messages_affectedHistory) response;
                        // For basic groups, the returned pts is passed on so the local update
                        // sequence stays in step.
                        getMessagesController().processNewDifferenceParams(-1, affectedHistory.pts, -1, affectedHistory.pts_count);
                    }
                    // Local history and the chat list are refreshed; clearing for everyone also
                    // sends a notice through syncClearGroupHistoryAction.
                    getMessagesStorage().onDeleteQueryComplete(dialogId);
                    getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                    if (forEveryone) {
                        syncClearGroupHistoryAction(context);
                    }
                    rebuild(context);
                    Toast.makeText(context,
                            forEveryone
                            ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // On failure, shows the server text through GatUserMessage when there is one, and
                // a fixed text otherwise.
                rebuild(context);
                Toast.makeText(context,
                        error != null && error.text != null
                        ? GatUserMessage.forDisplay(error.text,
                        StringDecoder._se_v1("")
                        .intern()) : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
        }), 2);
    }

    /**
     * The button sits 184dp below the top of the mine card: the 168dp card plus a 16dp gap.
     */
    private int clearHistoryButtonTopDp() {
        return mineCardTopDp() + 184;
    }

    /**
     * Asks for confirmation before clearing; the title, message and button differ between own
     * history and clearing for everyone. Returns silently when deletion is not allowed for the
     * dialog.
     */
    private void confirmClearGroupChatHistory(Context context, boolean forEveryone) {
        if (!GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) {
            return;
        }
        if (clearHistorySubmitting) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(forEveryone ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern());
        builder.setMessage(forEveryone
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("")
                .intern());
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(forEveryone ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(),
                (dialog, which) -> clearGroupChatHistory(context, forEveryone));
        showDialog(builder.create());
    }

    /**
     * Confirms and sends a report for this group. Nothing happens when reporting is off, for the
     * QA profile, when the group is not active, or while a report is running.
     */
    private void confirmGroupReport(Context context) {
        if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        if (!groupProfileForQa && requireActiveGroup(context) && !groupReportSubmitting) {
            // The chat and user captured here are compared again in the confirm handler and in the
            // reply, so switching chat or account in between drops the report or its toast.
            long chatId = this.chatId;
            long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(StringDecoder._se_v1("").intern());
            builder.setMessage(StringDecoder._se_v1("")
                    .intern());
            builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
            AlertDialog.OnButtonClickListener listener = (dialog, which) -> {
                if (!groupReportSubmitting && !groupProfileForQa && this.chatId == chatId
                        && currentAccount == UserConfig.selectedAccount && clientUserId > 0L
                        && UserConfig.getInstance(currentAccount).getClientUserId() == clientUserId
                        && requireActiveGroup(context)) {
                    JSONObject payload = new JSONObject();
                    putGroupPayload(payload);
                    // Set before the request so a second confirm is ignored; the reply clears it
                    // whatever the result.
                    groupReportSubmitting = true;
                    GatNativeChat.request(this, "", payload, (success, message, result) -> {
                        groupReportSubmitting = false;
                        if (!isPaused() && getParentActivity() != null && this.chatId == chatId
                                && currentAccount == UserConfig.selectedAccount
                                && UserConfig.getInstance(currentAccount).getClientUserId() == clientUserId) {
                            Toast.makeText(context,
                                    success
                                    ? StringDecoder._se_v1("")
                                    .intern()
                                    : firstNonEmpty(GatUserMessage.forDisplay(message,
                                    StringDecoder._se_v1("")
                                    .intern()),
                                    StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            };
            builder.setPositiveButton(StringDecoder._se_v1("").intern(), listener);
            showDialog(builder.create());
        }
    }

    /**
     * Photo id of the group avatar: the chat's own photo id when it has a non-empty photo with a
     * positive id, otherwise the id taken from the profile.
     */
    private long currentChatPhotoId() {
        TLRPC.Chat chat = chatForAvatar();
        if (chat != null && chat.photo != null && !(chat.photo instanceof TLRPC.TL_chatPhotoEmpty)) {
            return chat.photo.photo_id > 0L ? chat.photo.photo_id : groupAvatarPhotoId;
        }
        return groupAvatarPhotoId;
    }

    /**
     * The explicit group id, else the chat id as text, else a fixed text when neither exists.
     */
    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        long chatId = this.chatId;
        if (chatId > 0L) {
            return String.valueOf(chatId);
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Member count in order of preference: the loaded profile's count, the number of loaded
     * previews, the cached chat's participant count, then the raw field, which may be 0.
     */
    private int currentGroupMemberCount() {
        if (groupProfileLoaded) {
            int groupMemberCount = this.groupMemberCount;
            if (groupMemberCount > 0) {
                return groupMemberCount;
            }
        }
        if (groupMembersLoaded && !groupMemberPreviews.isEmpty()) {
            return groupMemberPreviews.size();
        }
        if (chatId > 0L) {
            TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId);
            if (chat != null && chat.participants_count > 0) {
                return chat.participants_count;
            }
        }
        return this.groupMemberCount;
    }

    /**
     * Never negative, and 0 before a scroll view exists.
     */
    private int currentScrollY() {
        ScrollView groupInfoScrollView = this.groupInfoScrollView;
        return groupInfoScrollView != null ? Math.max(0, groupInfoScrollView.getScrollY()) : 0;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(scaleType);
        return view;
    }

    /**
     * Created on the first avatar tap and reused after that; video selection is off and this
     * fragment is the delegate, so results arrive in didUploadPhoto.
     */
    private void ensureGroupAvatarUpdater() {
        if (groupAvatarUpdater != null) {
            return;
        }
        (groupAvatarUpdater = new ImageUpdater(false, 2, false)).setCanSelectVideo(false);
        groupAvatarUpdater.parentFragment = this;
        groupAvatarUpdater.setDelegate(this);
    }

    /**
     * Heights are differences of rounded tops, so the rows always add up to the total. Example:
     * 210dp in 4 rows gives tops 0, 53, 105, 158 and 210, and heights 53, 52, 53 and 52.
     */
    private int evenRowHeight(int total, int rows, int index) {
        if (rows <= 0) {
            return total;
        }
        return evenRowTop(total, rows, index + 1) - evenRowTop(total, rows, index);
    }

    // Top offset of row index when total is split evenly into rows.
    private int evenRowTop(int total, int rows, int index) {
        // Index 0 and a row count of 0 or below both give 0; an index equal to rows gives the
        // total.
        if (rows > 0 && index > 0) {
            return Math.round((float) (total * index) / rows);
        }
        return 0;
    }

    /**
     * Returns the first value that is non-blank after trimming, in its trimmed form, or an empty
     * string when there is none.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String trimmed;
            if (value == null) {
                trimmed = "";
            } else {
                trimmed = value.trim();
            }
            if (!TextUtils.isEmpty(trimmed)) {
                return trimmed;
            }
        }
        return "";
    }

    /**
     * Message explaining blocked access, chosen in order: the dissolved flag or a first fixed
     * status; two more fixed statuses; a pending join in either status field; a rejected join,
     * with the reject reason appended when there is one; any other state gets a general text.
     */
    private String groupAccessStateText() {
        if (!groupDissolved
                && !TextUtils.equals(StringDecoder._se_v1("").intern(),
                this.groupMemberStatus)) {
            if (TextUtils.equals(StringDecoder._se_v1("").intern(),
                    this.groupMemberStatus)) {
                return StringDecoder._se_v1("").intern();
            }
            if (TextUtils.equals(StringDecoder._se_v1("").intern(), this.groupMemberStatus)) {
                return StringDecoder._se_v1("").intern();
            }
            String groupMemberStatus = this.groupMemberStatus;
            String pendingStatus = StringDecoder._se_v1("").intern();
            if (!TextUtils.equals(pendingStatus, groupMemberStatus) && !TextUtils.equals(pendingStatus, groupJoinRequestStatus)) {
                String rejectedStatus = StringDecoder._se_v1("").intern();
                if (!TextUtils.equals(rejectedStatus, groupMemberStatus) && !TextUtils.equals(rejectedStatus, groupJoinRequestStatus)) {
                    return StringDecoder._se_v1("").intern();
                }
                if (!TextUtils.isEmpty(groupRejectReason)) {
                    return new StringBuilder(StringDecoder._se_v1("")
                            .intern()).append(groupRejectReason).toString();
                }
                return StringDecoder._se_v1("").intern();
            }
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    private int groupAvatarColor() {
        if (!TextUtils.isEmpty(groupAvatarKey)
                && !StringDecoder._se_v1("")
                .intern().equals(groupAvatarKey)) {
            int index = (groupAvatarKey.hashCode() & 0x7fffffff) % 6;
            return (new int[]{})[index];
        }
        return -16750849;
    }

    /**
     * A corner radius of half the size makes the avatar round.
     */
    private View groupAvatarView(Context context, int size) {
        return GatGroupAvatarHelper.createGroupAvatar(context, currentAccount, chatId, groupTitle, groupAvatarKey, size,
                px(size / 2.0F), px(18.0F));
    }

    /**
     * Refreshes the cached visibility first, then returns an empty string when the count is hidden
     * or not positive, and otherwise the count with a fixed suffix.
     */
    private String groupMemberCountText() {
        applyCachedMemberVisibility();
        boolean groupHideMemberCount = this.groupHideMemberCount;
        String emptyText = "";
        if (groupHideMemberCount) {
            return "";
        }
        int currentGroupMemberCount = currentGroupMemberCount();
        return currentGroupMemberCount > 0 ? currentGroupMemberCount + StringDecoder._se_v1("").intern() : emptyText;
    }

    // Single-line notice, cut to five code points.
    private String groupNoticeSummary() {
        String groupNotice = this.groupNotice;
        String summary;
        if (groupNotice == null) {
            summary = "";
        } else {
            // Line breaks become spaces so the summary fits on one row.
            summary = groupNotice.replace('\n', ' ').replace('\r', ' ').trim();
        }
        if (TextUtils.isEmpty(summary)) {
            return "";
        }
        // Counts code points, so a character outside the basic plane counts once.
        if (summary.codePointCount(0, summary.length()) <= 5) {
            return summary;
        }
        // Example: a seven-character notice keeps its first five characters plus the fixed suffix;
        // offsetByCodePoints keeps surrogate pairs whole.
        return summary.substring(0, summary.offsetByCodePoints(0, 5)).trim() + StringDecoder._se_v1("").intern();
    }

    /**
     * Avatar tap: refuses while an earlier avatar is still saving, checks manage rights, then
     * opens the gallery through the avatar updater, creating it if needed.
     */
    private void handleGroupAvatarClick(Context context) {
        if (groupAvatarSaving) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!requireGroupManage(context, StringDecoder._se_v1("").intern())) {
            return;
        }
        ensureGroupAvatarUpdater();
        groupAvatarUpdater.openGallery();
    }

  /**
   * Row heights of the info card: 60dp for the avatar row, then 210dp split into five rows of
   * 42dp.
   */
  private int infoCardRowHeight(int index) {
    return index > 0 ? evenRowHeight(210, 5, index - 1) : 60;
  }

  /**
   * Row tops: 0 for the avatar row, then 60 plus the even split; index 3 gives 60 + 84 = 144.
   */
  private int infoCardRowTop(int index) {
    return index <= 0 ? 0 : evenRowTop(210, 5, index - 1) + 60;
  }

  /**
   * 14dp below the member strip: 162dp with the 148dp strip, 120dp with the 106dp strip.
   */
  private int infoCardTopDp() {
    return memberStripHeightDp() + 14;
  }

  /**
   * The 270dp info card plus a 14dp gap; for example 162 + 284 = 446dp without the membership
   * button.
   */
  private int manageCardTopDp() {
    return infoCardTopDp() + 284 + membershipPanelOffsetDp();
  }

  /**
   * The mine card follows the manage card (168dp plus a 14dp gap), or takes its place when the
   * manage card is hidden.
   */
  private int mineCardTopDp() {
    int manageCardTopDp = manageCardTopDp();
    return shouldShowManageCard() ? manageCardTopDp + 182 : manageCardTopDp;
  }

  private int memberStripHeightDp() {
    return shouldShowAllMembersEntry() ? 148 : 106;
  }

  /**
   * The 38dp membership button and its gaps push the cards below it down by 58dp.
   */
  private int membershipPanelOffsetDp() {
    return shouldShowMembershipActionPanel() ? 58 : 0;
  }

  /**
   * Fallback avatar color by user id: id 12 gives 12 % 5 = 2, the third color; ids of 0 or below
   * use the first.
   */
  private int memberAvatarColor(long userId) {
    return (new int[]{0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5})[userId > 0L ? (int) (Math.abs(userId) % 5) : 0];
  }

  /**
   * The restricted view needs the card entry flag and either no loaded profile yet or no active
   * membership.
   */
  private boolean isRestrictedGroupCardView() {
    return showMembershipActionPanel && (!groupProfileLoaded || !isActiveGroupMember());
  }

  private boolean isCurrentUserGroupManagerRole() {
    return isManagerInfoRole();
  }

  /**
   * The owner role counts only on a loaded profile of an active member.
   */
  private boolean isOwnerInfoRole() {
    return hasActiveLoadedGroupProfile() && groupIsOwner;
  }

  /**
   * Admin excludes owners, so at most one of the two role helpers is true.
   */
  private boolean isAdminInfoRole() {
    return hasActiveLoadedGroupProfile() && !groupIsOwner && groupIsAdmin;
  }

  private boolean isManagerInfoRole() {
    return isOwnerInfoRole() || isAdminInfoRole();
  }

  /**
   * Lenient boolean read. A missing key or JSON null gives the fallback; Booleans are used as they
   * are; numbers are true when their int value is non-zero (0.5 truncates to 0, so false); strings
   * are trimmed, lowercased and matched against four true and four false spellings; anything else
   * gives the fallback.
   */
  private boolean jsonBoolean(JSONObject object, String key, boolean fallback) {
    if (object == null || TextUtils.isEmpty(key) || !object.has(key) || object.isNull(key)) {
      return fallback;
    }
    Object value = object.opt(key);
    if (value instanceof Boolean) return (Boolean) value;
    if (value instanceof Number) return ((Number) value).intValue() != 0;
    String text = String.valueOf(value).trim().toLowerCase();
    if (StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)) return true;
    if (StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)) return false;
    return fallback;
  }

  /**
   * Blocked when the group is dissolved, or once the profile has loaded and the status is not the
   * active one; before loading, only the dissolved flag counts.
   */
  private boolean isGroupAccessBlocked() {
    return groupDissolved
        || (groupProfileLoaded
            && !TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus));
  }

  private boolean hasActiveLoadedGroupProfile() {
    return groupProfileLoaded && isActiveGroupMember();
  }

  /**
   * Active membership is an exact match with one fixed status; hasActiveLoadedGroupProfile, the
   * role helpers and the membership button all depend on it.
   */
  private boolean isActiveGroupMember() {
    return TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus);
  }

  /**
   * Starts one profile read unless a profile is loaded, a read is running or a settings save is in
   * flight. Bumping both generation counters voids replies of older reads and pending title and
   * avatar saves; the reply is also dropped after an account switch.
   */
  private void loadGroupProfile(Context context) {
    if (groupProfileLoaded
        || groupProfileLoading
        || groupSettingsSaving) {
      return;
    }
    groupProfileLoading = true;
    groupProfileNeedsRefresh = false;
    final int requestGeneration = ++groupProfileReadGeneration;
    final int settingsSnapshot = ++groupSettingsGeneration;
    final long accountSnapshot = UserConfig.getInstance(currentAccount).getClientUserId();
    JSONObject payload = new JSONObject();
    try {
      putGroupPayload(payload);
    } catch (Exception ignored) {
    }
    protocolRepository.invokeBizRaw(
        StringDecoder._se_v1("").intern(),
        payload,
        (success, message, result) -> {
          // Drop responses that belong to an outdated request or another account.
          if (requestGeneration != groupProfileReadGeneration
              || settingsSnapshot != groupSettingsGeneration
              || accountSnapshot != UserConfig.getInstance(currentAccount).getClientUserId()
              || currentAccount != UserConfig.selectedAccount) {
            return;
          }
          // Only the current read gets this far, so only it clears the loading flag.
          groupProfileLoading = false;
          groupProfileLoaded = success;
          if (success && result != null) {
            groupProfileLoadFailed = false;
            groupProfileErrorText = "";
            applyGroupProfile(result);
            JSONObject group = result.optJSONObject(StringDecoder._se_v1("").intern());
            // When the group object carries a certain key, the parsed mute flag is copied into the
            // local notification settings for this dialog.
            if (group != null && group.has(StringDecoder._se_v1("").intern())) {
              GatNotificationSettings.setDialogMuted(currentAccount, -chatId, messageMuted);
            }
            if (fragmentView != null) {
              rebuild(context);
            }
            return;
          }
          // On failure, the message becomes the error text shown in the strip and by
          // requireActiveGroup.
          applyGroupProfileLoadFailure(context, message);
        });
  }

  /**
   * Same guards, generation handling and reply handling as loadGroupProfile, sent to a different
   * business method.
   */
  private void loadGroupAdminDashboard(Context context) {
    if (groupProfileLoaded
        || groupProfileLoading
        || groupSettingsSaving) {
      return;
    }
    groupProfileLoading = true;
    groupProfileNeedsRefresh = false;
    final int requestGeneration = ++groupProfileReadGeneration;
    final int settingsSnapshot = ++groupSettingsGeneration;
    final long accountSnapshot = UserConfig.getInstance(currentAccount).getClientUserId();
    JSONObject payload = new JSONObject();
    try {
      putGroupPayload(payload);
    } catch (Exception ignored) {
    }
    protocolRepository.invokeBizRaw(
        StringDecoder._se_v1("").intern(),
        payload,
        (success, message, result) -> {
          // Drop responses that belong to an outdated request or another account.
          if (requestGeneration != groupProfileReadGeneration
              || settingsSnapshot != groupSettingsGeneration
              || accountSnapshot != UserConfig.getInstance(currentAccount).getClientUserId()
              || currentAccount != UserConfig.selectedAccount) {
            return;
          }
          groupProfileLoading = false;
          groupProfileLoaded = success;
          if (success && result != null) {
            groupProfileLoadFailed = false;
            groupProfileErrorText = "";
            applyGroupProfile(result);
            JSONObject group = result.optJSONObject(StringDecoder._se_v1("").intern());
            if (group != null && group.has(StringDecoder._se_v1("").intern())) {
              GatNotificationSettings.setDialogMuted(currentAccount, -chatId, messageMuted);
            }
            if (fragmentView != null) {
              rebuild(context);
            }
            return;
          }
          applyGroupProfileLoadFailure(context, message);
        });
  }

  /**
   * Names the group in a request: the group id always, the chat id only when positive. A null
   * payload is ignored.
   */
  private void putGroupPayload(JSONObject payload) {
    if (payload == null) {
      return;
    }
    try {
      payload.put(StringDecoder._se_v1("").intern(), currentGroupId());
      if (chatId > 0) {
        payload.put(StringDecoder._se_v1("").intern(), chatId);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Enabled state of the membership button. It is off while loading or submitting and before the
   * first reply. It is on after a failed load, where a tap retries, and for active members, where
   * a tap opens the chat. Otherwise it is on unless the group is dissolved, the status is one of
   * two fixed values, or a join is pending.
   */
  private boolean membershipActionEnabled() {
    if (groupProfileLoading || groupJoinSubmitting || (!groupProfileLoaded && !groupProfileLoadFailed)) {
      return false;
    }
    if (chatId <= 0) {
      return false;
    }
    if (groupProfileLoadFailed) {
      return true;
    }
    if (isActiveGroupMember()) {
      return true;
    }
    return !groupDissolved
        && !TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)
        && !TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)
        && !isJoinPending();
  }

  /**
   * Button text, checked in the same order as handleMembershipAction so the label matches what a
   * tap does.
   */
  private String membershipActionTitle() {
    String loadingTitle = StringDecoder._se_v1("").intern();
    if (groupProfileLoading) {
      return loadingTitle;
    }
    if (groupJoinSubmitting) {
      return StringDecoder._se_v1("").intern();
    }
    if (!groupProfileLoaded && !groupProfileLoadFailed) {
      return loadingTitle;
    }
    if (groupProfileLoadFailed) {
      return StringDecoder._se_v1("").intern();
    }
    if (chatId <= 0) {
      return StringDecoder._se_v1("").intern();
    }
    if (isActiveGroupMember()) {
      return StringDecoder._se_v1("").intern();
    }
    if (groupDissolved || TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)) {
      return StringDecoder._se_v1("").intern();
    }
    if (TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)) {
      return StringDecoder._se_v1("").intern();
    }
    if (isJoinPending()) {
      return StringDecoder._se_v1("").intern();
    }
    if (isJoinRejected()) {
      return StringDecoder._se_v1("").intern();
    }
    return StringDecoder._se_v1("").intern();
  }

  /**
   * Tap on the membership button: loading shows a toast, a failed load reloads, active members
   * open the chat, blocked or pending states explain with a toast, and everyone else sends a join
   * request.
   */
  private void handleMembershipAction(Context context) {
    if (groupProfileLoading) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    if (groupProfileLoadFailed) {
      reloadGroupProfile(context);
      return;
    }
    if (chatId <= 0) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    if (isActiveGroupMember()) {
      openGroupChat(context);
      return;
    }
    if (groupDissolved
        || TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    if (TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    if (isJoinPending()) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    submitGroupJoinRequest(context);
  }

  /**
   * Pending when either the member status or the join request status equals a fixed pending value.
   */
  private boolean isJoinPending() {
    String pendingStatus = StringDecoder._se_v1("").intern();
    return TextUtils.equals(pendingStatus, groupMemberStatus)
        || TextUtils.equals(pendingStatus, groupJoinRequestStatus);
  }

  private boolean isJoinRejected() {
    String rejectedStatus = StringDecoder._se_v1("").intern();
    return TextUtils.equals(rejectedStatus, groupMemberStatus)
        || TextUtils.equals(rejectedStatus, groupJoinRequestStatus);
  }

  /**
   * Maps role spellings onto three canonical roles. Matches are tried against the trimmed
   * lowercased value and against the raw text, so labels that lowercasing would change still
   * match.
   */
  private String normalizedGroupRole(String role) {
    String normalized = role == null ? "" : role.trim().toLowerCase();
    // Each canonical role is matched by its normalized spellings and by its raw labels.
    String canonical = StringDecoder._se_v1("").intern();
    if (canonical.equals(normalized)
        || StringDecoder._se_v1("").intern().equals(normalized)
        || StringDecoder._se_v1("").intern().equals(role)) {
      return canonical;
    }
    canonical = StringDecoder._se_v1("").intern();
    if (canonical.equals(normalized)
        || StringDecoder._se_v1("").intern().equals(normalized)
        || StringDecoder._se_v1("").intern().equals(normalized)
        || StringDecoder._se_v1("").intern().equals(role)
        || StringDecoder._se_v1("").intern().equals(role)) {
      return canonical;
    }
    canonical = StringDecoder._se_v1("").intern();
    if (canonical.equals(normalized)
        || StringDecoder._se_v1("").intern().equals(normalized)
        || StringDecoder._se_v1("").intern().equals(role)
        || StringDecoder._se_v1("").intern().equals(role)) {
      return canonical;
    }
    // An unknown role comes back trimmed and lowercased.
    return normalized;
  }

  /**
   * Opens the members screen after checks that depend on the mode: modes 1 and 2 need manage
   * rights, mode 4 owner rights, mode 0 a visible list, and mode 3 invite or manage rights. The
   * screen receives this user's manage and owner flags.
   */
  private void openMembersPage(Context context, int mode) {
    if (!requireActiveGroup(context)) {
      return;
    }
    if (mode == 1 && !requireGroupManage(context, StringDecoder._se_v1("").intern())) {
      return;
    }
    if (mode == 4 && !requireGroupOwner(context, StringDecoder._se_v1("").intern())) {
      return;
    }
    if (mode == 2 && !requireGroupManage(context, StringDecoder._se_v1("").intern())) {
      return;
    }
    if (mode == 0 && !canViewGroupMembers(context)) {
      return;
    }
    if (mode == 3 && !groupCanInvite && !canUseGroupManageActions()) {
      Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
      return;
    }
    presentFragment(
        new GatGroupMembersActivity()
            .setGroupContext(currentGroupId(), chatId, groupTitle)
            .setMode(mode)
            .setActorPermissions(canUseGroupManageActions(), groupIsOwner));
  }

  /**
   * Owner popup for owners, admin popup for admins, exit popup for everyone else.
   */
  private int menuModeForCurrentRole() {
    if (isOwnerInfoRole()) {
      return MENU_OWNER;
    }
    if (isManagerInfoRole()) {
      return MENU_ADMIN;
    }
    return MENU_EXIT;
  }

  /**
   * Records the group as recently used for the chat list, then opens the chat with its title, or a
   * fixed fallback when the title is blank.
   */
  private void openGroupChat(Context context) {
    if (chatId <= 0) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    GatChatListActivity.rememberRecentlyTouchedGroupPeer(UserConfig.selectedAccount, chatId);
    GatNativeChat.openGroup(
        this, currentGroupId(), chatId, firstNonEmpty(groupTitle, StringDecoder._se_v1("").intern()));
  }

  /**
   * Converts design dp to pixels by scaling first. Example: 10dp at scale 1.1 becomes dp(11).
   */
  private int px(float dpSize) {
    return AndroidUtilities.dp(dpSize * scaleFactor);
  }

    /**
     * Avatar for a member tile. Without a positive id it draws an initial on a colored circle.
     * Otherwise it uses the cached user; then, for the user's own id, the current user, which it
     * also caches; then a user built from the preview name, so AvatarDrawable can still draw
     * initials.
     */
    private View realMemberAvatar(Context context, GroupMemberPreview preview) {
        if (preview == null || preview.userId <= 0) {
            return circleText(context, avatarInitial(preview == null ? "" : preview.name), 22, -1, memberAvatarColor(preview == null ? 0 : preview.userId));
        }
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(preview.userId);
        if (user == null && preview.userId == UserConfig.getInstance(currentAccount).getClientUserId()) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user != null) MessagesController.getInstance(currentAccount).putUser(user, false);
        }
        if (user == null) {
            user = new TLRPC.TL_user();
            user.id = preview.userId;
            user.first_name = firstNonEmpty(preview.name, StringDecoder.decode("").intern());
            user.last_name = "";
        }
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(px(20));
        avatarDrawable.setInfo(currentAccount, user);
        BackupImageView avatar = new BackupImageView(context);
        avatar.getImageReceiver().setCurrentAccount(currentAccount);
        avatar.setRoundRadius(px(26));
        avatar.setForUserOrChat(user, avatarDrawable);
        return avatar;
    }

    /**
     * Redraws the whole screen from the fields. It saves the scroll offset, clears root and adds
     * layers in drawing order: content, top bar, popup menu, then dialogs. memberPsdLayout draws
     * only slices. The offset is restored after layout.
     */
    private void rebuild(Context context) {
        int savedScrollY = currentScrollY();
        root.removeAllViews();
        root.setBackgroundColor(-1184275);
        // Cleared so currentScrollY and restoreScrollY do not use the detached view;
        // buildScrollableContent sets the new one.
        groupInfoScrollView = null;
        if (memberPsdLayout) {
            buildMemberGroupInfoSliceState(context, menuMode == MENU_EXIT ? 6 : 5);
            return;
        }
        buildScrollableContent(context);
        buildTopBar(context);
        if (menuMode == MENU_OWNER) buildOwnerMenu(context);
        else if (menuMode == MENU_ADMIN) buildAdminMenu(context);
        else if (menuMode == MENU_EXIT) buildExitMenu(context);
        if (introDialogVisible) buildIntroDialog(context);
        if (nickDialogVisible) buildNickDialog(context);
        restoreScrollY(savedScrollY);
    }

    /**
     * Resets the loaded state and previews so the guard in loadGroupProfile lets a new read
     * through; loadGroupProfile still returns early while a settings save runs.
     */
    private void reloadGroupProfile(Context context) {
        groupProfileLoaded = false;
        groupProfileLoading = false;
        groupProfileLoadFailed = false;
        groupMembersLoaded = false;
        groupProfileErrorText = "";
        groupMemberPreviews.clear();
        if (memberPsdLayout) {
            loadGroupProfile(context);
        } else {
            loadGroupProfile(context);
        }
    }

    /**
     * Gate for actions on the group, checked in order: a valid chat id, no load running, no load
     * failure, access not blocked. Each failed check shows its own toast and returns false.
     */
    private boolean requireActiveGroup(Context context) {
        if (chatId <= 0) {
            android.widget.Toast.makeText(context, StringDecoder.decode("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (groupProfileLoading) {
            android.widget.Toast.makeText(context, StringDecoder.decode("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (groupProfileLoadFailed) {
            android.widget.Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(groupProfileErrorText, StringDecoder.decode("").intern()), StringDecoder.decode("").intern()), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (isGroupAccessBlocked()) {
            android.widget.Toast.makeText(context, groupAccessStateText(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Adds checks for a loaded profile and the manage flag; when an action name is given, it is
     * appended to the refusal text.
     */
    private boolean requireGroupManage(Context context, String action) {
        if (!requireActiveGroup(context)) return false;
        if (!groupProfileLoaded) {
            android.widget.Toast.makeText(context, StringDecoder.decode("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!groupCanManage) {
            android.widget.Toast.makeText(context, TextUtils.isEmpty(action) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern() + action, android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Runs the manage checks first, then requires the owner flag.
     */
    private boolean requireGroupOwner(Context context, String action) {
        if (!requireGroupManage(context, action)) return false;
        if (!groupIsOwner) {
            android.widget.Toast.makeText(context, TextUtils.isEmpty(action) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern() + action, android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // Later sources override earlier ones; the last key, when present, holds the inverted value.
    private boolean resolveHideMemberCountSetting(JSONObject source, JSONObject data) {
        // Starts from the current value, so the result stays the same when none of the keys is
        // present.
        boolean resolved = this.groupHideMemberCount;
        String key = StringDecoder.decode("").intern();
        resolved = jsonBoolean(source, key, resolved);
        resolved = jsonBoolean(data, key, resolved);
        resolved = jsonBoolean(data, StringDecoder.decode("").intern(), resolved);
        if (data != null) {
            String invertedKey = StringDecoder.decode("").intern();
            if (data.has(invertedKey)) {
                // The inverted key's value is negated; passing !resolved as the fallback leaves
                // resolved unchanged when that value cannot be read. Example: a true inverted
                // value gives false.
                resolved = !jsonBoolean(data, invertedKey, !resolved);
            }
        }
        return resolved;
    }

    /**
     * Posted so the scroll happens after the new content is laid out; an offset of 0 needs no
     * restore.
     */
    private void restoreScrollY(int value) {
        if (value <= 0 || groupInfoScrollView == null) return;
        final ScrollView content = groupInfoScrollView;
        content.post(() -> content.scrollTo(0, value));
    }

    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        if (strokeColor != 0) drawable.setStroke(px(1), strokeColor);
        return drawable;
    }

    /**
     * Scales design dp by scaleFactor and rounds. Negative values pass through so LayoutHelper
     * constants such as -1 (match parent) stay intact. Example: 100 at scale 1.04 is 104.
     */
    private int s(int value) {
        if (value < 0) return value;
        return Math.round(value * scaleFactor);
    }

    /**
     * Navigation bar height in dp; 0 when the height is unknown or the density is not positive.
     */
    private int safeBottomDp() {
        if (AndroidUtilities.navigationBarHeight <= 0 || AndroidUtilities.density <= 0f) return 0;
        return Math.round(AndroidUtilities.navigationBarHeight / AndroidUtilities.density);
    }

    /**
     * Runs after changeChatAvatar completes and sends the new avatar, with the current chat photo
     * id, to the business server. Skips when no user is logged in or the account has changed.
     */
    private void saveGroupAvatarProfile() {
        String photoIdPrefix = StringDecoder.decode("").intern();
        long savedClientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (savedClientUserId <= 0 || currentAccount != UserConfig.selectedAccount) return;
        int settingsGeneration = groupSettingsGeneration;
        Context context = getParentActivity();
        JSONObject profileData = new JSONObject();
        long photoId = currentChatPhotoId();
        try {
            putGroupPayload(profileData);
            profileData.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            // Photo fields go in only for a positive id: the raw id, and the id with a fixed
            // prefix.
            if (photoId > 0) {
                profileData.put(StringDecoder.decode("").intern(), photoId);
                profileData.put(StringDecoder.decode("").intern(), photoIdPrefix + photoId);
            }
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), profileData, (success, message, result) -> {
            Context toastContext = context;
            if (savedClientUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) return;
            // Clears the saving flag and bumps the generation, so the 20-second timeout from
            // didUploadPhoto stays silent.
            groupAvatarSaving = false;
            groupAvatarSaveGeneration++;
            // Drop the result if the group settings changed while the request was running.
            if (settingsGeneration != groupSettingsGeneration) return;
            if (success && result != null) {
                applyGroupProfile(result);
                // Other screens are told to refresh avatars and the chat list.
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_AVATAR);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
                if (fragmentView != null) rebuild(fragmentView.getContext());
            }
            // Falls back to the current activity when none was available when the request was
            // sent.
            if (toastContext == null) toastContext = getParentActivity();
            if (toastContext != null) {
                android.widget.Toast.makeText(toastContext, success ? StringDecoder.decode("").intern() : firstNonEmpty(GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), StringDecoder.decode("").intern()), android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the new all-mute value before sending, so the switch flips at once; a failure restores
     * the old value.
     */
    private void saveGroupManageAllMuted(Context context, boolean enabled) {
        if (groupSettingsSaving) return;
        boolean oldValue = allMuted;
        allMuted = enabled;
        rebuild(context);
        groupSettingsSaving = true;
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decode("").intern(), enabled);
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), data, (success, message, result) -> {
            groupSettingsSaving = false;
            if (success && result != null) {
                JSONObject state = result.optJSONObject(StringDecoder.decode("").intern());
                // On success, the reply's state object decides the value and defaults to the
                // requested one; a success without a result keeps the requested value.
                allMuted = state != null ? state.optBoolean(StringDecoder.decode("").intern(), enabled) : enabled;
                reloadGroupProfile(context);
            } else if (success) {
                allMuted = enabled;
                reloadGroupProfile(context);
            } else {
                allMuted = oldValue;
                rebuild(context);
            }
            // A refresh requested meanwhile, for example by onPause or a mute notification, runs
            // now if the fragment is in front.
            if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) reloadGroupProfile(context);
            android.widget.Toast.makeText(context, success ? enabled ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern() : firstNonEmpty(GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), StringDecoder.decode("").intern()), android.widget.Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Saves the user's own nickname. It is refused while a save runs, when the monthly lock is
     * set, or when the group is not active. The dialog closes only on a successful reply with
     * data.
     */
    private void saveGroupNickname(Context context, String nickname) {
        if (nicknameSaving) return;
        if (!groupNicknameCanModify) {
            android.widget.Toast.makeText(context, StringDecoder.decode("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if (!requireActiveGroup(context)) return;
        nicknameSaving = true;
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decode("").intern(), nickname);
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), data, (success, message, result) -> {
            nicknameSaving = false;
            if (success && result != null) {
                applyGroupProfile(result);
                nickDialogVisible = false;
                rebuild(context);
            }
            android.widget.Toast.makeText(context, success ? StringDecoder.decode("").intern() : TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), android.widget.Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Saves group profile fields. name is always sent; photo and intro only when non-null, so each
     * caller changes just its own field. The reply is dropped after an account switch or when the
     * settings generation changed in between.
     */
    private void saveGroupProfile(Context context, String name, String photo, String intro) {
        if (groupProfileSaving) return;
        if (!requireGroupManage(context, StringDecoder.decode("").intern())) return;
        long savedClientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (savedClientUserId <= 0 || currentAccount != UserConfig.selectedAccount) return;
        int settingsGeneration = groupSettingsGeneration;
        groupProfileSaving = true;
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decode("").intern(), name);
            if (photo != null) data.put("", photo);
            if (intro != null) data.put("", intro);
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw("", data, (success, message, result) -> {
            if (savedClientUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) return;
            groupProfileSaving = false;
            // Drop the result if the group settings changed while the request was running.
            if (settingsGeneration != groupSettingsGeneration) return;
            if (success && result != null) {
                applyGroupProfile(result);
                introDialogVisible = false;
                nickDialogVisible = false;
                rebuild(context);
            }
            android.widget.Toast.makeText(context, success ? StringDecoder.decode("").intern() : TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), android.widget.Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Saves the pin or mute switch. The new value is applied and stored for the chat list at once,
     * and rolled back if the request fails. The generation counter drops stale replies and voids a
     * profile read still running.
     */
    private void saveGroupSettings(Context context, String field, boolean value) {
        if (groupSettingsSaving || !requireActiveGroup(context)) {
            return;
        }
        final long requestUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (requestUserId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        final int generation = ++groupSettingsGeneration;
        // The read voided by the new generation can no longer clear this flag itself, so it is
        // cleared here.
        groupProfileLoading = false;
        final boolean previousPinned = chatPinned;
        final boolean previousMuted = messageMuted;
        if (H2725822d._se_v1("").intern().equals(field)) {
            chatPinned = value;
            GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        } else if (H2725822d._se_v1("").intern().equals(field)) {
            messageMuted = value;
            GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        }
        rebuild(context);
        groupSettingsSaving = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            // The payload carries the field name under a fixed key and the value under the field
            // name itself.
            payload.put(H2725822d._se_v1("").intern(), field);
            payload.put(field, value);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", payload, (requestSuccess, requestError, result) -> {
            if (generation != groupSettingsGeneration
                || requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()
                || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupSettingsSaving = false;
            // Bumped again so any callback still holding the earlier generation is ignored.
            groupSettingsGeneration++;
            String muteKey = H2725822d._se_v1("").intern();
            String pinKey = H2725822d._se_v1("").intern();
            if (requestSuccess && result != null) {
                applyGroupProfile(result);
                JSONObject settings = result.optJSONObject(H2725822d._se_v1("").intern());
                // The chat list keeps its optimistic value unless the reply holds a real boolean,
                // which applyGroupProfile has just copied into the field.
                if (settings != null && settings.opt(pinKey) instanceof Boolean) {
                    GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
                }
                if (settings != null && settings.opt(muteKey) instanceof Boolean) {
                    GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
                }
            } else if (!requestSuccess) {
                if (pinKey.equals(field)) {
                    chatPinned = previousPinned;
                    GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
                } else if (muteKey.equals(field)) {
                    messageMuted = previousMuted;
                    GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
                }
            }
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            rebuild(context);
            if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) {
                reloadGroupProfile(context);
            }
            Toast.makeText(context, requestSuccess ? H2725822d._se_v1("").intern() : (TextUtils.isEmpty(requestError) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(requestError, H2725822d._se_v1("").intern())), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Scales a design text size; it is used with COMPLEX_UNIT_DIP, so fonts grow and shrink with
     * the layout.
     */
    private float sf(float value) {
        return value * scaleFactor;
    }

    /**
     * The full member list link shows for owners and admins, or when the group makes the member
     * list visible.
     */
    private boolean shouldShowAllMembersEntry() {
        return isManagerInfoRole() || groupMemberVisible;
    }

    private boolean shouldShowManageCard() {
        return isManagerInfoRole();
    }

    /**
     * Shown when opened from a group card, or when the loaded profile says the user is not an
     * active member.
     */
    private boolean shouldShowMembershipActionPanel() {
        return showMembershipActionPanel || (groupProfileLoaded && !isActiveGroupMember());
    }

    /**
     * Read-only description dialog; an empty description is replaced by a fixed text.
     */
    private void showGroupDescription(Context context) {
        showDialog(new AlertDialog.Builder(context)
            .setTitle(H2725822d._se_v1("").intern())
            .setMessage(TextUtils.isEmpty(groupDescription) ? H2725822d._se_v1("").intern() : groupDescription)
            .setPositiveButton(H2725822d._se_v1("").intern(), null)
            .create());
    }

    /**
     * Confirmation for lifecycle actions. One fixed action is open to any active member; every
     * other action needs owner rights. The title, message and button text follow the same split.
     */
    private void showGroupLifecycleConfirm(Context context, String action) {
        if (!requireActiveGroup(context)) {
            return;
        }
        boolean skipOwnerCheck = H2725822d._se_v1("").intern().equals(action);
        String ownerActionTitle = H2725822d._se_v1("").intern();
        if (!skipOwnerCheck && !requireGroupOwner(context, ownerActionTitle)) {
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(skipOwnerCheck ? H2725822d._se_v1("").intern() : ownerActionTitle);
        builder.setMessage(skipOwnerCheck ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern());
        builder.setNegativeButton(H2725822d._se_v1("").intern(), null);
        builder.setPositiveButton(skipOwnerCheck ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(), (dialog, which) -> submitGroupLifecycle(context, action));
        showDialog(builder.create());
    }

    /**
     * Shows the group id after a fixed prefix in a simple alert.
     */
    private void showGroupQrDialog(Context context) {
        if (!requireActiveGroup(context)) {
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(H2725822d._se_v1("").intern());
        builder.setMessage(new StringBuilder(H2725822d._se_v1("").intern()).append(currentGroupId()).toString());
        builder.setPositiveButton(H2725822d._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Sends a join request; while one is running, or when the chat id is missing, a toast answers
     * instead.
     */
    private void submitGroupJoinRequest(Context context) {
        String requestNoPrefix = H2725822d._se_v1("").intern();
        if (groupJoinSubmitting) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (chatId <= 0) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        groupJoinSubmitting = true;
        rebuild(context);
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            // The source value depends on whether the screen was opened from a group card.
            payload.put(H2725822d._se_v1("").intern(), showMembershipActionPanel ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern());
            payload.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            // Request number: a fixed prefix, the chat id, a separator and the current time in
            // milliseconds, so repeated taps produce different numbers.
            payload.put(H2725822d._se_v1("").intern(), new StringBuilder(requestNoPrefix).append(chatId).append(H2725822d._se_v1("").intern()).append(System.currentTimeMillis()).toString());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), payload, (success, errorText, result) -> {
            groupJoinSubmitting = false;
            if (success && result != null) {
                String statusKey = H2725822d._se_v1("").intern();
                // The status is read from the reply, and from a nested profile object when that is
                // blank.
                String status = result.optString(statusKey, "");
                JSONObject profile = result.optJSONObject(H2725822d._se_v1("").intern());
                if (profile != null) {
                    status = firstNonEmpty(status, profile.optString(statusKey, ""));
                }
                // One returned status sets the member status to a fixed value and clears the
                // request status; any other status writes a fixed value into both fields. In both
                // cases the profile is then reloaded to confirm it.
                if (TextUtils.equals(H2725822d._se_v1("").intern(), status)) {
                    groupMemberStatus = H2725822d._se_v1("").intern();
                    groupJoinRequestStatus = "";
                } else {
                    groupJoinRequestStatus = groupMemberStatus = H2725822d._se_v1("").intern();
                }
                groupRejectReason = "";
                reloadGroupProfile(context);
            } else if (fragmentView != null) {
                rebuild(context);
            }
            Toast.makeText(context,
                success ? H2725822d._se_v1("").intern() : firstNonEmpty(GatUserMessage.forDisplay(errorText, H2725822d._se_v1("").intern()), H2725822d._se_v1("").intern()),
                Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Sends a lifecycle action after the checks, guarded by a 15-second timeout; the shared
     * generation counter lets only the first of timeout and reply take effect.
     */
    private void submitGroupLifecycle(Context context, String action) {
        if (groupLifecycleSubmitting) {
            return;
        }
        if (!requireActiveGroup(context)) {
            return;
        }
        // One fixed action needs owner rights again here, in case they changed after the
        // confirmation.
        if (H2725822d._se_v1("").intern().equals(action) && !requireGroupOwner(context, H2725822d._se_v1("").intern())) {
            return;
        }
        long requestUserId = getUserConfig().getClientUserId();
        if (requestUserId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        long requestChatId = chatId;
        if (requestChatId <= 0) {
            return;
        }
        String requestGroupId = currentGroupId();
        int generation = ++groupLifecycleGeneration;
        groupLifecycleSubmitting = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(H2725822d._se_v1("").intern(), action);
        } catch (Exception ignored) {
        }
        // Timeout: bumps the generation so a late reply is ignored, clears the busy flag, rebuilds
        // and tells the user.
        groupLifecycleTimeout = () -> {
            if (generation != groupLifecycleGeneration
                || requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            groupLifecycleGeneration++;
            groupLifecycleSubmitting = false;
            groupLifecycleTimeout = null;
            rebuild(context);
            if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) {
                reloadGroupProfile(context);
            }
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        };
        AndroidUtilities.runOnUIThread(groupLifecycleTimeout, 15000L);
        GatNativeChat.request(this, H2725822d._se_v1("").intern(), payload, (success, errorText, result) -> {
            if (generation != groupLifecycleGeneration) {
                return;
            }
            // The reply arrived first, so the pending timeout is cancelled.
            clearGroupLifecycleTimeout();
            groupLifecycleSubmitting = false;
            if (requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()
                || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            if (success && result != null) {
                groupProfileForQa = false;
                // Voids any profile read in flight and marks the profile as not loaded, so the
                // next load fetches the new state.
                groupProfileReadGeneration++;
                groupProfileLoading = false;
                groupProfileLoaded = false;
                // After one fixed action the group leaves this user's view: its guidance is
                // forgotten, a shared call through GatNativeChat.invokeOnShared is made, with a
                // missing or flagged result reported to GatAppConfig, the dialog is removed, open
                // chats close, and the screen finishes if the account has not changed.
                if (H2725822d._se_v1("").intern().equals(action)) {
                    GatChatListActivity.forgetGroupChatGuidance(currentAccount, requestChatId);
                    GatNativeChat.invokeOnShared(currentAccount, H2725822d._se_v1("").intern(),
                        requestGroupId, H2725822d._se_v1("").intern(), null, null, (sharedResult, sharedError) -> {
                        if (sharedResult == null || sharedResult.has(H2725822d._se_v1("").intern())) {
                            GatAppConfig.reportLocalMaintenanceFailure(H2725822d._se_v1("").intern(),
                                H2725822d._se_v1("").intern(), sharedResult != null ? sharedResult.optString(H2725822d._se_v1("").intern()) : sharedError);
                        }
                    });
                    getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                    removeSelfFromChatList(requestChatId, true);
                    Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    finishForCurrentAccount(requestUserId);
                    return;
                }
                // For the other actions, the first-entry guidance is updated from the reply and
                // the profile is reloaded.
                GatChatListActivity.syncGroupChatFirstEntryGuidance(currentAccount, requestChatId, result.optJSONObject(H2725822d._se_v1("").intern()));
                getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                reloadGroupProfile(context);
                Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            } else {
                rebuild(context);
                if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) {
                    reloadGroupProfile(context);
                }
                Toast.makeText(context,
                    firstNonEmpty(GatUserMessage.forDisplay(errorText, H2725822d._se_v1("").intern()), H2725822d._se_v1("").intern()),
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void clearGroupLifecycleTimeout() {
        AndroidUtilities.cancelRunOnUIThread(groupLifecycleTimeout);
        groupLifecycleTimeout = null;
    }

    /**
     * Removes the group dialog for the current user and asks open chat screens for this dialog to
     * close.
     */
    private void removeSelfFromChatList(long targetChatId, boolean closeChat) {
        getMessagesController().removeGroupDialogAfterMembershipEnded(targetChatId, getUserConfig().getClientUserId(), false);
        getNotificationCenter().postNotificationName(NotificationCenter.closeChatActivity, -targetChatId, closeChat);
    }

    /**
     * Finishes only when the account that sent the request is still the current one.
     */
    private void finishForCurrentAccount(long requestUserId) {
        if (requestUserId == getUserConfig().getClientUserId() && currentAccount == UserConfig.selectedAccount) {
            finishFragment();
        }
    }

    /**
     * After clearing for everyone, sends a record with a client message id made of a fixed prefix
     * and the current time; only failures are shown.
     */
    private void syncClearGroupHistoryAction(Context context) {
        String clientMsgId = H2725822d._se_v1("").intern() + System.currentTimeMillis();
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(H2725822d._se_v1("").intern(), clientMsgId);
            payload.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            payload.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            payload.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", payload, (success, errorText, result) -> {
            if (!success) {
                Toast.makeText(context, TextUtils.isEmpty(errorText) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(errorText, H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Text view factory: a scaled dp size, no font padding so text centers exactly in fixed-height
     * rows, and an optional bold typeface.
     */
    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    /**
     * Checks manage rights, with an action name that depends on the direction, then saves.
     */
    private void toggleGroupAllMuted(Context context, boolean muted) {
        if (!requireGroupManage(context, muted ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern())) {
            return;
        }
        saveGroupManageAllMuted(context, muted);
    }

    /**
     * The scale is the screen width in dp over 375: a 1080px screen at density 2.625 is about
     * 411dp, a scale of about 1.1. A width of zero or below falls back to scale 1.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0f) {
            width = 375f;
        }
        scaleFactor = width / 375f;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent event, boolean backward) {
        // Returns false for every event and direction.
        return false;
    }

    /**
     * The scale is set first because rebuild uses it, and rebuild shows the loading state before
     * the profile read starts. The complaint report listener rebuilds when that switch changes, so
     * rows that depend on it appear or disappear.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        GatProtocolRepository.listenComplaintReport(currentAccount, root, () -> rebuild(context));
        root.setBackgroundColor(0xffededed);
        rebuild(context);
        if (!memberPsdLayout) {
            loadGroupProfile(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Reacts only to a mute change in this chat for the current user. It voids any running read
     * and marks a refresh; the reload runs now if the fragment is in front, and otherwise in
     * onResume.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id != NotificationCenter.gatGroupMemberMuteChanged || account != currentAccount
            || args.length < 2 || !(args[0] instanceof Long) || ((Long) args[0]) != chatId
            || !(args[1] instanceof Long) || ((Long) args[1]) != getUserConfig().getClientUserId()
            || groupProfileForQa || isFinished) {
            return;
        }
        groupProfileReadGeneration++;
        groupProfileLoading = false;
        groupProfileNeedsRefresh = true;
        if (account == UserConfig.selectedAccount && !isPaused() && fragmentView != null) {
            reloadGroupProfile(fragmentView.getContext());
        }
    }

    @Override
    public void didStartUpload(boolean isVideo, boolean isSecret) {
        ImageUpdater.ImageUpdaterDelegate.super.didStartUpload(isVideo, isSecret);
    }

    @Override
    public void didUploadFailed() {
        if (getParentActivity() != null) {
            Toast.makeText(getParentActivity(), StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Upload result, handled on the UI thread. When nothing was uploaded, a toast explains.
     * Otherwise the chat avatar is changed and saveGroupAvatarProfile runs when that completes; a
     * 20-second timer reports failure if no save reply has arrived by then.
     */
    @Override
    public void didUploadPhoto(TLRPC.InputFile file, TLRPC.InputFile video, double videoStartTimestamp, String videoPath, TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize, boolean isVideo, TLRPC.VideoSize videoSize) {
        AndroidUtilities.runOnUIThread(() -> {
            if (file == null && video == null && videoSize == null) {
                Activity parentActivity = getParentActivity();
                if (parentActivity != null) {
                    Toast.makeText(parentActivity, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            groupAvatarSaving = true;
            int generation = ++groupAvatarSaveGeneration;
            MessagesController.getInstance(currentAccount).changeChatAvatar(chatId, null, file, video, videoSize, videoStartTimestamp, videoPath, smallSize != null ? smallSize.location : null, bigSize != null ? bigSize.location : null, this::saveGroupAvatarProfile);
            // Report a failure if the avatar save has not completed in time
            AndroidUtilities.runOnUIThread(() -> {
                if (!groupAvatarSaving || groupAvatarSaveGeneration != generation) {
                    return;
                }
                groupAvatarSaving = false;
                Activity activity = getParentActivity();
                if (activity != null) {
                    Toast.makeText(activity, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                }
            }, 20_000L);
        });
    }

    @Override
    public PhotoViewer.PlaceProviderObject getCloseIntoObject() {
        return ImageUpdater.ImageUpdaterDelegate.super.getCloseIntoObject();
    }

    @Override
    public BlurredBackgroundSourceRenderNode getGlassSource() {
        return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
    }

    @Override
    public String getInitialSearchString() {
        return ImageUpdater.ImageUpdaterDelegate.super.getInitialSearchString();
    }

    /**
     * Gallery and camera results go to the avatar updater when one exists.
     */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onFragmentCreate() {
        if (!super.onFragmentCreate()) return false;
        // Paired with the removal in onFragmentDestroy.
        getNotificationCenter().addObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        return true;
    }

    /**
     * Bumps all generation counters so replies that arrive after destruction return early, and
     * cancels the lifecycle timeout.
     */
    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        groupProfileReadGeneration++;
        groupLifecycleGeneration++;
        AndroidUtilities.cancelRunOnUIThread(groupLifecycleTimeout);
        groupSettingsGeneration++;
        super.onFragmentDestroy();
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.clear();
            groupAvatarUpdater = null;
        }
    }

    @Override
    public void onParentScrollToTop() {
        MainTabsActivity.TabFragmentDelegate.super.onParentScrollToTop();
    }

    @Override
    public void onPause() {
        // Voids the running read, whose rebuild would happen off screen, and marks a refresh for
        // onResume.
        super.onPause();
        groupProfileReadGeneration++;
        groupProfileLoading = false;
        groupProfileNeedsRefresh = true;
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a fixed business request for this group and records the reply (null on failure)
        // with GatGroupMessageDeletion, then rebuilds so the clear-history buttons, which
        // GatGroupMessageDeletion.canDelete gates, are drawn again.
        if (!groupProfileForQa && chatId > 0) {
            JSONObject payload = new JSONObject();
            try {
                putGroupPayload(payload);
            } catch (Exception ignored) {
            }
            protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), payload, (ok, msg, resp) -> {
                if (isPaused() || isFinished || fragmentView == null) {
                    return;
                }
                GatGroupMessageDeletion.record(currentAccount, getUserConfig().getClientUserId(), StringDecoder.decode("").intern(), payload, ok ? resp : null);
                rebuild(fragmentView.getContext());
            });
        }
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onResume();
        }
        // A visibility change made in the management screen shows at once.
        if (applyCachedMemberVisibility() && fragmentView != null) {
            rebuild(fragmentView.getContext());
        }
        // Reloads when a refresh is pending or a finished profile is on screen, so changes made in
        // other screens appear; a read already running is left alone.
        if (!groupProfileForQa && fragmentView != null && (groupProfileNeedsRefresh || (groupProfileLoaded && !groupProfileLoading))) {
            reloadGroupProfile(fragmentView.getContext());
        }
    }

    @Override
    public void onUploadProgressChanged(float progress) {
        ImageUpdater.ImageUpdaterDelegate.super.onUploadProgressChanged(progress);
    }

    @Override
    public int parentTabsDimColor() {
        return MainTabsActivity.TabFragmentDelegate.super.parentTabsDimColor();
    }

    /**
     * Entry from a group card: sets the context with a member count hint, turns on the membership
     * button, and switches off the static layout and any popup.
     */
    public GatGroupInfoActivity setGroupCardEntryContext(String id, long groupChatId, String title, int memberCount) {
        setGroupContext(id, groupChatId, title, memberCount);
        showMembershipActionPanel = true;
        memberPsdLayout = false;
        menuMode = MENU_NONE;
        return this;
    }

    /**
     * Sets the group. A non-empty id wins; otherwise a positive chat id is used as the id. For a
     * positive chat id, all profile-derived state is reset so nothing from an earlier group shows.
     * An empty title keeps the previous one.
     */
    public GatGroupInfoActivity setGroupContext(String id, long groupChatId, String title) {
        if (!TextUtils.isEmpty(id)) {
            groupId = id;
        } else if (groupChatId > 0) {
            groupId = String.valueOf(groupChatId);
        }
        chatId = groupChatId;
        if (!TextUtils.isEmpty(title)) {
            groupTitle = title;
        }
        if (groupChatId > 0) {
            groupNotice = "";
            groupDescription = "";
            groupOwner = "";
            groupNickname = "";
            groupNicknameModifiedThisMonth = false;
            groupNicknameCanModify = true;
            groupAvatarKey = StringDecoder.decode("").intern();
            groupAvatarPhotoId = 0;
            groupMutedCount = -1;
            groupProfileLoaded = false;
            groupProfileLoading = false;
            groupProfileLoadFailed = false;
            groupMembersLoaded = false;
            groupProfileErrorText = "";
            groupCanManage = false;
            groupIsOwner = false;
            groupIsAdmin = false;
            groupCanInvite = false;
            groupDissolved = false;
            groupMemberVisible = false;
            groupHideMemberCount = true;
            groupMemberStatus = StringDecoder.decode("").intern();
            groupJoinRequestStatus = "";
            groupRejectReason = "";
            groupMemberPreviews.clear();
        }
        return this;
    }

    /**
     * Member count hint used until the profile arrives; 0 or below is ignored.
     */
    public GatGroupInfoActivity setGroupContext(String id, long groupChatId, String title, int memberCount) {
        setGroupContext(id, groupChatId, title);
        if (memberCount > 0) {
            groupMemberCount = memberCount;
        }
        return this;
    }

    /**
     * Shows a given profile without a network load: a fixed chat id, the data applied directly,
     * and the profile marked as loaded. groupProfileForQa then stops onResume, reports and mute
     * notifications from sending requests.
     */
    public GatGroupInfoActivity setGroupProfileForQa(JSONObject data) {
        setGroupContext(StringDecoder.decode("").intern(), 9906001L, "");
        groupProfileForQa = true;
        applyGroupProfile(data);
        groupProfileLoaded = true;
        return this;
    }

    /**
     * The mode string selects the static layout by prefix, and which popup or dialog is open at
     * first.
     */
    public GatGroupInfoActivity setInitialModeForQa(String mode) {
        memberPsdLayout = mode != null && mode.startsWith(StringDecoder.decode("").intern());
        if (StringDecoder.decode("").intern().equals(mode) || StringDecoder.decode("").intern().equals(mode)) {
            menuMode = MENU_EXIT;
        } else if (StringDecoder.decode("").intern().equals(mode)) {
            menuMode = MENU_OWNER;
        } else {
            menuMode = MENU_NONE;
        }
        introDialogVisible = StringDecoder.decode("").intern().equals(mode);
        nickDialogVisible = StringDecoder.decode("").intern().equals(mode);
        return this;
    }

    public GatGroupInfoActivity setShowMembershipActionPanel(boolean show) {
        showMembershipActionPanel = show;
        return this;
    }

    @Override
    public boolean shouldDimParentTabs() {
        return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs();
    }

    @Override
    public boolean supportsBulletin() {
        return ImageUpdater.ImageUpdaterDelegate.super.supportsBulletin();
    }

    @Override
    public String toString() {
        return StringDecoder.decode("").intern();
    }

    // Called when a membership change request got no answer in time; reloads the profile.
    void onGroupLifecycleTimeout(int generation, long requestAccountUserId, Context context) {
        // Applies only to the latest lifecycle request of the same account while the fragment is
        // alive.
        if (generation != groupLifecycleGeneration || isFinished || requestAccountUserId != getUserConfig().getClientUserId() || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        groupLifecycleGeneration++;
        groupLifecycleSubmitting = false;
        groupProfileLoaded = false;
        Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        // Marks the profile as not loaded and loads it again to learn whether the action took
        // effect.
        loadGroupProfile(context);
    }

    // Handles the server answer to a membership change request.
    void onGroupLifecycleResult(int generation, long requestAccountUserId, String finalAction, long targetChatId, String requestedGroupId, Context context, boolean ok, String msg, JSONObject data) {
        // Same guard as the timeout: only the latest request of the same account counts.
        if (generation != groupLifecycleGeneration || isFinished || requestAccountUserId != getUserConfig().getClientUserId() || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        groupLifecycleSubmitting = false;
        AndroidUtilities.cancelRunOnUIThread(groupLifecycleTimeout);
        String dialogAction = StringDecoder.decode("").intern();
        boolean isDialogAction = dialogAction.equals(finalAction);
        String dialogStatus = StringDecoder.decode("").intern();
        String otherStatus = StringDecoder.decode("").intern();
        String expectedStatus = isDialogAction ? dialogStatus : otherStatus;
        // Accepted only when the reply names the same chat id, the group id matches the requested
        // one or a prefix plus the chat id, and the status equals the one expected for the action;
        // the status and the dissolved flag are then set from it.
        if (ok && data != null && data.optLong(StringDecoder.decode("").intern()) == targetChatId) {
            String resultKey = StringDecoder.decode("").intern();
            if ((requestedGroupId.equals(data.optString(resultKey)) || (StringDecoder.decode("").intern() + targetChatId).equals(data.optString(resultKey))) && expectedStatus.equals(data.optString(StringDecoder.decode("").intern()))) {
                groupMemberStatus = expectedStatus;
                groupDissolved = otherStatus.equals(expectedStatus);
                if (dialogAction.equals(finalAction)) {
                    // For the dialog action, removing the dialog and closing the screen wait until
                    // the membership dialog is dismissed, and happen only if the account has not
                    // changed.
                    showDialog(GatNativeChat.createGroupMembershipDialog(this, dialogStatus), dialog -> {
                        if (requestAccountUserId != getUserConfig().getClientUserId() || currentAccount != UserConfig.selectedAccount) {
                            return;
                        }
                        getMessagesController().removeGroupDialogAfterMembershipEnded(targetChatId, requestAccountUserId, false);
                        getNotificationCenter().postNotificationName(NotificationCenter.closeChatActivity, -targetChatId, true);
                        finishFragment();
                        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                    });
                } else {
                    Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                    getMessagesController().removeGroupDialogAfterMembershipEnded(targetChatId, requestAccountUserId, false);
                    getNotificationCenter().postNotificationName(NotificationCenter.closeChatActivity, -targetChatId, true);
                    finishFragment();
                }
                return;
            }
        }
        // Any other reply shows the server message, unless it is blank or equals a fixed value,
        // and then reloads the profile.
        Toast.makeText(context, !TextUtils.isEmpty(msg) && !StringDecoder.decode("").intern().equals(msg) ? GatUserMessage.forDisplay(msg, StringDecoder.decode("").intern()) : StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        groupProfileLoaded = false;
        loadGroupProfile(context);
    }
}
