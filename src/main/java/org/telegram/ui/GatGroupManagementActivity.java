/*
 * Builds and drives a scrollable settings page for one group: an audit card for join review,
 * pending join requests and member invites, and a settings card of numeric rows, switch rows and a
 * link to the real-user list. The page is drawn from the fields, so every change goes through the
 * same cycle. A backend call returns a data object, applyGroupManageSettings copies it into the
 * fields, and rebuild throws the views away and builds them again from the new values.
 * settingsLoadGeneration, settingsSaving and joinRequestsLoading hold back stale or overlapping
 * replies. A static cache keeps the last known member-visibility value per group so other classes
 * can read it.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupManagementActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    /**
     * Reference screen width in dp. Every layout number below is a design value for this width,
     * scaled by scaleFactor to the real screen.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 56;
    /**
     * The page's own status strip and top bar together take 113 design dp. The scroll view is
     * pushed down by that sum so its content starts below them.
     */
    private static final int STATUS_HEIGHT_DP = 57;
    private static final int CARD_LEFT_DP = 18;
    private static final int CARD_WIDTH_DP = 339;
    /**
     * Rows on both cards are 42 design dp tall. The audit card's 126 height holds three rows and
     * the settings card's 504 height holds twelve.
     */
    private static final int AUDIT_ROW_HEIGHT_DP = 42;
    private static final int SETTINGS_ROW_HEIGHT_DP = 42;
    /**
     * The audit value cell runs from 179 to 285 and the arrow from 291 to 311. Both fit inside the
     * 339-wide card with a right inset of 28.
     */
    private static final int AUDIT_CARD_VALUE_LEFT_DP = 179;
    private static final int AUDIT_CARD_VALUE_WIDTH_DP = 106;
    private static final int AUDIT_CARD_ARROW_LEFT_DP = 291;
    private static final int AUDIT_CARD_ARROW_WIDTH_DP = 20;
    private static final int AUDIT_CARD_ARROW_HEIGHT_DP = 22;
    private static final String DEFAULT_GROUP_ID = "";
    /**
     * Shared by every instance and read from other classes through cachedMemberVisible. All access
     * is wrapped in synchronized blocks on the map itself.
     */
    private static final Map<String, Boolean> MEMBER_VISIBLE_CACHE = new HashMap<>();

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private FrameLayout root;
    private FrameLayout content;
    private ScrollView settingsScrollView;
    private float scaleFactor = 1f;
    /**
     * Bumped by each load, by setGroupContext and by onFragmentDestroy. A load reply is applied
     * only if the number it captured is still current, so a reply for an earlier group or a
     * destroyed page is dropped.
     */
    private int settingsLoadGeneration;

    private String groupId = H2725822d._se_v1("").intern();
    private long chatId;
    private String groupTitle = H2725822d._se_v1("").intern();
    private boolean settingsLoaded;
    /**
     * While true, both save overloads ignore new requests. This stops a second tap from sending a
     * conflicting update before the first reply arrives.
     */
    private boolean settingsSaving;
    private boolean inviteReviewEnabled;
    private boolean memberInviteEnabled;
    private boolean memberVisible;
    private boolean qrCodeVisible = true;
    private boolean sendCardEnabled;
    private boolean restrictMemberProfile = true;
    private boolean hideMemberCount = true;
    private boolean adminBadgeVisible = true;
    private boolean inviteNoticeEnabled = true;
    private boolean memberReduceNoticeEnabled = true;
    private String maxMembersText = H2725822d._se_v1("").intern();
    private String virtualMembersText = H2725822d._se_v1("").intern();
    /**
     * -1 means the count is not known yet. The row then shows a placeholder text instead of a
     * number.
     */
    private int realUserCount = -1;
    private String speechRateLimitText = H2725822d._se_v1("").intern();
    private String historyMessageCountText = H2725822d._se_v1("").intern();
    private int pendingJoinRequestCount;
    private boolean joinRequestsLoading;
    /**
     * Set just before the real-user page is pushed. onResume uses it to reload settings once,
     * after the user comes back.
     */
    private boolean realUsersPageOpened;
    private boolean destroyed;

    @Override
    public View createView(Context context) {
        // The fragment's view can be created again after a destroy, so the flag is cleared here
        // and callbacks from the new view are not ignored.
        destroyed = false;
        // The page draws its own status strip and top bar, so the standard action bar is kept out
        // of the fragment container.
        actionBar.setAddToContainer(false);
        // Must run before buildPage, since every toDpPx and scaleDesignPx call during the build
        // reads scaleFactor.
        updateScaleFactor();

        root = new FrameLayout(context);
        root.setBackgroundColor(0xffededed);
        buildPage(context);
        // The first build shows the field defaults. The load reply rebuilds the page with the
        // server values.
        loadGroupManageSettings(context);
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when returning from the real-user page, whose actions may change the
        // real-user count. The flag is cleared first so later resumes don't reload again.
        if (realUsersPageOpened && root != null && !destroyed) {
            realUsersPageOpened = false;
            loadGroupManageSettings(root.getContext());
        }
    }

    @Override
    public void onFragmentDestroy() {
        destroyed = true;
        // Invalidates any load still in flight; its callback compares generations and returns
        // early.
        settingsLoadGeneration++;
        super.onFragmentDestroy();
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean verticalSlide) {
        // Returning false keeps the parent tab container from sliding on gestures that start on
        // this page.
        return false;
    }

    @Override
    public String toString() {
        return H2725822d._se_v1("").intern();
    }

    /**
     * Returns this so the call can be chained after the constructor, as openRealUsers does for the
     * real-user page. Empty arguments keep the current id or title, except that a positive chatId
     * stands in for a missing groupId.
     */
    public GatGroupManagementActivity setGroupContext(String groupId, long chatId, String groupTitle) {
        // Any load already started for the previous context is invalidated.
        settingsLoadGeneration++;
        if (!TextUtils.isEmpty(groupId)) {
            this.groupId = groupId;
        } else if (chatId > 0) {
            this.groupId = String.valueOf(chatId);
        }
        this.chatId = chatId;
        if (!TextUtils.isEmpty(groupTitle)) {
            this.groupTitle = groupTitle;
        }
        return this;
    }

    private void updateScaleFactor() {
        // Screen width converted to dp. A width of 411 dp gives scaleFactor 411 / 375 ≈ 1.096.
        float scale = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // Falls back to the design width, which gives a factor of 1, when the display size is not
        // yet known.
        if (scale <= 0) {
            scale = DESIGN_WIDTH_DP;
        }
        scaleFactor = scale / DESIGN_WIDTH_DP;
    }

    /**
     * Scales a design value and then turns it into pixels. Used where a pixel size is needed
     * directly, such as padding, elevation, stroke and corner radius.
     */
    private int toDpPx(float value) {
        return AndroidUtilities.dp(value * scaleFactor);
    }

    /**
     * Negative inputs pass through unchanged, so layout constants such as MATCH_PARENT and
     * WRAP_CONTENT keep their meaning. Other values become design dp scaled to this screen,
     * rounded to whole numbers, for use in LayoutHelper frames.
     */
    private int scaleDesignPx(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    private float scaleDesignFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Row index to offset inside a card. Row 3 starts at 3 × 42 = 126 design dp.
     */
    private int rowTop(int row) {
        return row * SETTINGS_ROW_HEIGHT_DP;
    }

    private void buildPage(Context context) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        settingsScrollView = new ScrollView(context);
        settingsScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        settingsScrollView.setClipToPadding(false);
        // The bottom padding, together with setClipToPadding(false), lets the last card's shadow
        // and content scroll fully into view above the bottom margin.
        settingsScrollView.setPadding(0, 0, 0, toDpPx(24));
        root.addView(settingsScrollView, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT,
                Gravity.TOP,
                0,
                scaleDesignPx(STATUS_HEIGHT_DP + TOP_BAR_HEIGHT_DP),
                0,
                scaleDesignPx(18)));

        content = new FrameLayout(context);
        settingsScrollView.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // The cards go into the scrolling content, and the top bar goes straight into root after
        // the scroll view. Adding it last keeps the status strip and top bar drawn above the
        // scrolled content.
        buildAuditCard(context);
        buildSettingsCard(context);
        buildTopBar(context);
    }

    private void rebuild(Context context) {
        // Captured before removeAllViews, because the old scroll view is replaced by a new one in
        // buildPage.
        final int scrollY = settingsScrollView == null ? 0 : settingsScrollView.getScrollY();
        root.removeAllViews();
        root.setBackgroundColor(0xffededed);
        buildPage(context);
        final ScrollView scroll = settingsScrollView;
        // Posted so the scroll runs after the new content has been laid out. Scrolling at once
        // would be clamped against a content height of zero.
        scroll.post(() -> scroll.scrollTo(0, scrollY));
    }

    private void buildTopBar(Context context) {
        View statusBar = new View(context);
        statusBar.setBackgroundColor(0xffededed);
        addView(root, statusBar, DESIGN_WIDTH_DP, STATUS_HEIGHT_DP, 0, 0);

        View topBar = new View(context);
        topBar.setBackgroundColor(0xffffffff);
        addView(root, topBar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_HEIGHT_DP);

        addSeparator(root, STATUS_HEIGHT_DP, 0xff8a8a8a);
        addSeparator(root, STATUS_HEIGHT_DP + TOP_BAR_HEIGHT_DP, 0xff7d7d7d);

        FrameLayout back = new FrameLayout(context);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        // The 44 × 44 touch area at left 7 is larger than the 20 × 24 arrow image centered inside
        // it.
        addView(root, back, 44, 44, 7, STATUS_HEIGHT_DP + 6);
        back.addView(cutImage(context, R.drawable.im_group_info_back_arrow, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scaleDesignPx(20), scaleDesignPx(24), Gravity.CENTER));

        TextView title = text(context, H2725822d._se_v1("").intern(), 17, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        // 375 / 2 - 115 is 72 in integer math, so the 231-wide title spans 72 to 303 and stays
        // centered on the 375 design width.
        addView(root, title, 231, 26, DESIGN_WIDTH_DP / 2 - 115, STATUS_HEIGHT_DP + 16);
    }

    private void buildAuditCard(Context context) {
        // Three 42-dp rows. The settings card starts at 156, which is 16 + 126 plus a 14-dp gap.
        FrameLayout card = addCard(CARD_LEFT_DP, 16, CARD_WIDTH_DP, 126);
        addCardLabel(context, card, H2725822d._se_v1("").intern(), 18, 0, 170, AUDIT_ROW_HEIGHT_DP, 15);
        // The switch and the full-row hit area both send the negated current value. A negated
        // boolean selects the boolean overload of saveGroupManageSettings.
        addSwitch(card, 268, 12, inviteReviewEnabled, () -> saveGroupManageSettings(context, H2725822d._se_v1("").intern(), !inviteReviewEnabled));
        // The transparent hit area is added after the switch, so it sits on top of it and takes
        // taps across the whole row, switch included.
        addRowHit(card, 0, 42, H2725822d._se_v1("").intern(), () -> saveGroupManageSettings(context, H2725822d._se_v1("").intern(), !inviteReviewEnabled));
        addDashedLine(card, 7, rowTop(1), 325);

        addCardLabel(context, card, H2725822d._se_v1("").intern(), 18, rowTop(1), 150, AUDIT_ROW_HEIGHT_DP, 15);
        addAuditCardValue(context, card, pendingJoinRequestCount + H2725822d._se_v1("").intern(), rowTop(1));
        // Top offset 10 centers the 22-tall arrow in the 42-tall row: (42 - 22) / 2 = 10.
        addAuditCardArrow(context, card, rowTop(1) + 10);
        // A tap reloads the request list and opens the review dialog when the reply succeeds.
        addRowHit(card, rowTop(1), 42, H2725822d._se_v1("").intern(), () -> refreshJoinRequests(context, true));
        addDashedLine(card, 7, rowTop(2), 325);

        addCardLabel(context, card, H2725822d._se_v1("").intern(), 18, rowTop(2), 150, AUDIT_ROW_HEIGHT_DP, 15);
        addSwitch(card, 268, rowTop(2) + 12, memberInviteEnabled, () -> saveGroupManageSettings(context, H2725822d._se_v1("").intern(), !memberInviteEnabled));
        addRowHit(card, rowTop(2), 42, H2725822d._se_v1("").intern(), () -> saveGroupManageSettings(context, H2725822d._se_v1("").intern(), !memberInviteEnabled));
    }

    private void buildSettingsCard(Context context) {
        FrameLayout card = addCard(CARD_LEFT_DP, 156, CARD_WIDTH_DP, 504);

        // The numeric editor accepts 1 to 200000 for this row. The text field shown is the display
        // string, which is parsed again in the dialog.
        addEditableRow(context, card, H2725822d._se_v1("").intern(), maxMembersText, rowTop(0), () -> showNumericEditDialog(context, H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), maxMembersText, H2725822d._se_v1("").intern(), 1, 200000));
        addSettingsDivider(card, 1);

        addEditableRow(context, card, H2725822d._se_v1("").intern(), virtualMembersText, rowTop(1), () -> showNumericEditDialog(context, H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), virtualMembersText, H2725822d._se_v1("").intern(), 0, 200000));
        addSettingsDivider(card, 2);

        addCardLabel(context, card, H2725822d._se_v1("").intern(), 18, rowTop(2), 150, SETTINGS_ROW_HEIGHT_DP, 14);
        // While realUserCount is still -1, the row shows a placeholder text instead of a number.
        addAuditCardValue(context, card, realUserCount < 0 ? H2725822d._se_v1("").intern() : realUserCount + H2725822d._se_v1("").intern(), rowTop(2));
        addAuditCardArrow(context, card, rowTop(2) + 10);
        // Blocked until settings have loaded; see openRealUsers.
        addRowHit(card, rowTop(2), 42, H2725822d._se_v1("").intern(), () -> openRealUsers(context));
        addSettingsDivider(card, 3);

        addSwitchRow(context, card, H2725822d._se_v1("").intern(), rowTop(3), sendCardEnabled, () -> saveGroupManageSettings(context, H2725822d._se_v1("").intern(), !sendCardEnabled));
        addSettingsDivider(card, 4);
        addSwitchRow(context, card, H2725822d._se_v1("").intern(), rowTop(4), memberVisible, () -> saveGroupManageSettings(context, H2725822d._se_v1("").intern(), !memberVisible));
        addSettingsDivider(card, 5);
        addSwitchRow(context, card, H2725822d._se_v1("").intern(), rowTop(5), restrictMemberProfile, () -> saveGroupManageSettings(context, H2725822d._se_v1("").intern(), !restrictMemberProfile));
        addSettingsDivider(card, 6);
        addSwitchRow(context, card, H2725822d._se_v1("").intern(), rowTop(6), hideMemberCount, () -> saveGroupManageSettings(context, H2725822d._se_v1("").intern(), !hideMemberCount));
        addSettingsDivider(card, 7);
        addSwitchRow(context, card, H2725822d._se_v1("").intern(), rowTop(7), adminBadgeVisible, () -> saveGroupManageSettings(context, H2725822d._se_v1("").intern(), !adminBadgeVisible));
        addSettingsDivider(card, 8);
        addSwitchRow(context, card, H2725822d._se_v1("").intern(), rowTop(8), inviteNoticeEnabled, () -> saveGroupManageSettings(context, H2725822d._se_v1("").intern(), !inviteNoticeEnabled));
        addSettingsDivider(card, 9);
        addSwitchRow(context, card, H2725822d._se_v1("").intern(), rowTop(9), memberReduceNoticeEnabled, () -> saveGroupManageSettings(context, H2725822d._se_v1("").intern(), !memberReduceNoticeEnabled));
        addSettingsDivider(card, 10);

        // Range 1 to 10000. The value is stored on load as the raw server string, without the
        // member suffix.
        addEditableRow(context, card, H2725822d._se_v1("").intern(), speechRateLimitText, rowTop(10), () -> showNumericEditDialog(context, H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), speechRateLimitText, H2725822d._se_v1("").intern(), 1, 10000));
        addSettingsDivider(card, 11);
        addEditableRow(context, card, H2725822d._se_v1("").intern(), historyMessageCountText, rowTop(11), () -> showNumericEditDialog(context, H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), historyMessageCountText, H2725822d._se_v1("").intern(), 0, 100000));
    }

    /**
     * Makes each slice whose index matches clickable. With a null click, the slice still consumes
     * taps but does nothing.
     */
    private void bindMemberGroupManagementSlice(List<GatSliceStateRenderer.RenderedSlice> slices, int index, Runnable click) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.index != index) {
                continue;
            }
            slice.view.setClickable(true);
            slice.view.setOnClickListener(v -> {
                if (click != null) {
                    click.run();
                }
            });
        }
    }

    private void addAuditCardValue(Context context, FrameLayout card, String value, int topDp) {
        TextView right = text(context, value, 16, 0xff000000, true);
        // Right gravity and end ellipsis keep long values flush against the arrow and cut them off
        // at the cell edge.
        right.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        right.setSingleLine(true);
        right.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(right, LayoutHelper.createFrame(
                scaleDesignPx(AUDIT_CARD_VALUE_WIDTH_DP),
                scaleDesignPx(AUDIT_ROW_HEIGHT_DP),
                Gravity.LEFT | Gravity.TOP,
                scaleDesignPx(AUDIT_CARD_VALUE_LEFT_DP),
                scaleDesignPx(topDp),
                0,
                0));
    }

    private void addAuditCardArrow(Context context, FrameLayout card, int topDp) {
        card.addView(cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(
                        scaleDesignPx(AUDIT_CARD_ARROW_WIDTH_DP),
                        scaleDesignPx(AUDIT_CARD_ARROW_HEIGHT_DP),
                        Gravity.LEFT | Gravity.TOP,
                        scaleDesignPx(AUDIT_CARD_ARROW_LEFT_DP),
                        scaleDesignPx(topDp),
                        0,
                        0));
    }

    private void addSwitchRow(Context context, FrameLayout card, String label, int topDp, boolean checked, Runnable click) {
        // Labels longer than nine characters drop from size 14 to 13 so they fit the 242-dp label
        // width.
        addCardLabel(context, card, label, 18, topDp, 242, SETTINGS_ROW_HEIGHT_DP, label.length() > 9 ? 13 : 14);
        // Top offset 12 centers the 18-tall switch in the 42-tall row.
        addSwitch(card, 268, topDp + 12, checked, click);
        addRowHit(card, topDp, 42, label, click);
    }

    /**
     * The label, the value text, the edit icon and the row-wide hit area all get the same click
     * and the same accessibility label, so a tap anywhere on the row opens the editor.
     */
    private void addEditableRow(Context context, FrameLayout card, String label, String value, int topDp, Runnable click) {
        addCardLabel(context, card, label, 18, topDp, 161, SETTINGS_ROW_HEIGHT_DP, label.length() > 9 ? 13 : 14);
        TextView right = text(context, value, 15, 0xff000000, true);
        right.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        right.setSingleLine(true);
        right.setEllipsize(TextUtils.TruncateAt.END);
        String prefix = H2725822d._se_v1("").intern();
        markRowAction(right, prefix + label, click);
        // Anchored from the right: the value ends 54 dp from the card's right edge, just left of
        // the edit icon, which spans 28 to 45 dp from the right.
        card.addView(right, LayoutHelper.createFrame(
                scaleDesignPx(98),
                scaleDesignPx(SETTINGS_ROW_HEIGHT_DP),
                Gravity.TOP | Gravity.RIGHT,
                0,
                scaleDesignPx(topDp),
                scaleDesignPx(54),
                0));
        ImageView edit = cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER);
        markRowAction(edit, prefix + label, click);
        card.addView(edit, LayoutHelper.createFrame(
                scaleDesignPx(17),
                scaleDesignPx(17),
                Gravity.TOP | Gravity.RIGHT,
                0,
                scaleDesignPx(topDp + 12),
                scaleDesignPx(28),
                0));
        // Added last, so this transparent layer sits above the value and the icon in z-order.
        addRowHit(card, topDp, 42, prefix + label, click);
    }

    private void addSettingsDivider(FrameLayout card, int row) {
        addDashedLine(card, 7, rowTop(row), 325);
    }

    private FrameLayout addCard(int leftDp, int topDp, int widthDp, int heightDp) {
        FrameLayout card = new FrameLayout(root.getContext());
        card.setClipChildren(false);
        card.setClipToPadding(false);
        // A fully transparent stroke color is 0, which roundRect treats as no stroke.
        card.setBackground(roundRect(0xffffffff, 14, 0x00000000));
        card.setElevation(toDpPx(5));
        addView(content, card, widthDp, heightDp, leftDp, topDp);
        return card;
    }

    private void addCardLabel(Context context, FrameLayout parent, String text, int leftDp, int topDp, int widthDp, int heightDp, int textSizeDp) {
        TextView label = text(context, text, textSizeDp, 0xff3f3f3f, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        label.setSingleLine(true);
        parent.addView(label, LayoutHelper.createFrame(
                scaleDesignPx(widthDp),
                scaleDesignPx(heightDp),
                Gravity.LEFT | Gravity.TOP,
                scaleDesignPx(leftDp),
                scaleDesignPx(topDp),
                0,
                0));
    }

    /**
     * Overload for a switch that only displays a state; a null click leaves it without a listener.
     */
    private void addSwitch(FrameLayout parent, int leftDp, int topDp, boolean checked) {
        addSwitch(parent, leftDp, topDp, checked, null);
    }

    private void addSwitch(FrameLayout parent, int leftDp, int topDp, boolean checked, Runnable click) {
        FrameLayout switchView = new FrameLayout(parent.getContext());
        // The switch is a static drawing rebuilt on every state change, not a toggling widget.
        // Color and knob position come only from the checked value passed in.
        switchView.setBackground(roundRect(checked ? 0xff4a90f5 : 0xfff2f2f2, 9, 0xffc8c8c8));
        switchView.setElevation(toDpPx(3));
        if (click != null) {
            switchView.setClickable(true);
            switchView.setOnClickListener(v -> click.run());
        }
        parent.addView(switchView, LayoutHelper.createFrame(
                scaleDesignPx(43),
                scaleDesignPx(18),
                Gravity.LEFT | Gravity.TOP,
                scaleDesignPx(leftDp),
                scaleDesignPx(topDp),
                0,
                0));

        View knob = new View(parent.getContext());
        knob.setBackground(circleDrawable(checked ? 0xffffffff : 0xffb8b8b8, 0));
        switchView.addView(knob, LayoutHelper.createFrame(
                scaleDesignPx(11),
                scaleDesignPx(11),
                Gravity.CENTER_VERTICAL | Gravity.LEFT,
                scaleDesignPx(checked ? 27 : 7),
                0,
                0,
                0));
    }

    /**
     * sizePx is treated as a design dp size and scaled. The flag named center only switches the
     * typeface to bold; it does not set gravity.
     */
    private TextView text(Context context, String value, int sizePx, int color, boolean center) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDesignFloat(sizePx));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (center) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * A strokeColor of 0 means no border; any other value draws a 1-dp border scaled to the
     * screen.
     */
    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toDpPx(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(toDpPx(1), strokeColor);
        }
        return drawable;
    }

    private GradientDrawable circleDrawable(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (strokeColor != 0) {
            drawable.setStroke(toDpPx(1), strokeColor);
        }
        return drawable;
    }

    private void addDashedLine(FrameLayout parent, int leftDp, int topDp, int widthDp) {
        DashedLineView line = new DashedLineView(parent.getContext());
        parent.addView(line, LayoutHelper.createFrame(
                scaleDesignPx(widthDp),
                scaleDesignPx(1),
                Gravity.LEFT | Gravity.TOP,
                scaleDesignPx(leftDp),
                scaleDesignPx(topDp),
                0,
                0));
    }

    /**
     * Full design width, 1 dp tall, used for the two lines under the status strip and under the
     * top bar.
     */
    private void addSeparator(FrameLayout parent, int topDp, int color) {
        View separator = new View(parent.getContext());
        separator.setBackgroundColor(color);
        addView(parent, separator, DESIGN_WIDTH_DP, 1, 0, topDp);
    }

    /**
     * Places a child by its top-left corner using design dp for both size and position. Every
     * value is scaled by scaleDesignPx.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int leftDp, int topDp) {
        parent.addView(child, LayoutHelper.createFrame(
                scaleDesignPx(width),
                scaleDesignPx(height),
                Gravity.LEFT | Gravity.TOP,
                scaleDesignPx(leftDp),
                scaleDesignPx(topDp),
                0,
                0));
    }

    private void addRowHit(FrameLayout parent, int topDp, int heightDp, Runnable click) {
        addRowHit(parent, topDp, heightDp, null, click);
    }

    /**
     * Does nothing when there is no click, so rows without an action get no overlay that would
     * swallow taps.
     */
    private void addRowHit(FrameLayout parent, int topDp, int heightDp, String label, Runnable click) {
        if (click == null) {
            return;
        }
        FrameLayout hit = new FrameLayout(parent.getContext());
        hit.setBackgroundColor(0x00000000);
        markRowAction(hit, label, click);
        hit.setMinimumHeight(scaleDesignPx(heightDp));
        parent.addView(hit, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                scaleDesignPx(heightDp),
                Gravity.LEFT | Gravity.TOP,
                0,
                scaleDesignPx(topDp),
                0,
                0));
    }

    /**
     * Makes the view focusable and reportable to accessibility services, and gives it the row
     * label as its spoken description when a label is given.
     */
    private void markRowAction(View view, String label, Runnable click) {
        if (view == null || click == null) {
            return;
        }
        view.setClickable(true);
        view.setFocusable(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (!TextUtils.isEmpty(label)) {
            view.setContentDescription(label);
        }
        view.setOnClickListener(v -> click.run());
    }

    private void loadGroupManageSettings(Context context) {
        // The generation is taken before the early checks, so even a skipped call still
        // invalidates any earlier reply that is pending.
        final int generation = ++settingsLoadGeneration;
        final int account = getCurrentAccount();
        // Skips the request when this fragment's account is no longer the selected one, or when
        // the page is gone.
        if (account != UserConfig.selectedAccount || destroyed) {
            return;
        }
        JSONObject in = new JSONObject();
        try {
            putGroupPayload(in);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), in, (ok, message, payload) -> {
            // Drops replies for a destroyed page, for an older load or group context, or for an
            // account that is no longer selected.
            if (destroyed || generation != settingsLoadGeneration || account != UserConfig.selectedAccount) {
                return;
            }
            String failedText = H2725822d._se_v1("").intern();
            if (!ok) {
                // A server message, if present, is shown through GatUserMessage.forDisplay;
                // otherwise the generic failure text is shown.
                Toast.makeText(context, !TextUtils.isEmpty(message) ? GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()) : failedText, Toast.LENGTH_SHORT).show();
                return;
            }
            // A success reply without the data object counts as a failure, because
            // applyGroupManageSettings would have nothing to copy.
            if (payload == null || payload.optJSONObject(H2725822d._se_v1("").intern()) == null) {
                Toast.makeText(context, failedText, Toast.LENGTH_SHORT).show();
                return;
            }
            applyGroupManageSettings(payload);
            // Set before rebuild so the switch and editor handlers built next accept taps. The
            // pending-request count is then refreshed quietly, without a dialog.
            settingsLoaded = true;
            rebuild(context);
            refreshJoinRequests(context, false);
        });
    }

    private void openRealUsers(Context context) {
        // Before the first successful load, group data may be incomplete, so the call starts a
        // load, shows a notice and does not open the page.
        if (!settingsLoaded) {
            loadGroupManageSettings(context);
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        GatGroupRealUsersActivity activity = new GatGroupRealUsersActivity()
                .setGroupContext(currentGroupId(), chatId, groupTitle);
        activity.setCurrentAccount(getCurrentAccount());
        realUsersPageOpened = true;
        presentFragment(activity);
    }

    /**
     * Each field takes the server value when the key is present and otherwise keeps its current
     * value. A reply with only some keys leaves the rest of the page as it was.
     */
    private void applyGroupManageSettings(JSONObject payload) {
        if (payload == null) {
            return;
        }
        JSONObject data = payload.optJSONObject(H2725822d._se_v1("").intern());
        if (data == null) {
            return;
        }
        inviteReviewEnabled = data.optBoolean(H2725822d._se_v1("").intern(), inviteReviewEnabled);
        memberInviteEnabled = data.optBoolean(H2725822d._se_v1("").intern(), memberInviteEnabled);
        pendingJoinRequestCount = data.optInt(H2725822d._se_v1("").intern(), pendingJoinRequestCount);
        // The fallback comes from the current display text, or 1000 when that text is empty or
        // cannot be parsed. This matters only when the reply has no max-members key.
        int maxMembersFallback = numberFromText(maxMembersText, 1000);
        int maxMembers = data.optInt(H2725822d._se_v1("").intern(), maxMembersFallback);
        String peopleSuffix = H2725822d._se_v1("").intern();
        // The number is stored with a display suffix, so the field holds display text, not a bare
        // number.
        maxMembersText = maxMembers + peopleSuffix;
        int virtualMembersFallback = numberFromText(virtualMembersText, 100);
        virtualMembersText = data.optInt(H2725822d._se_v1("").intern(), virtualMembersFallback) + peopleSuffix;
        realUserCount = data.optInt(H2725822d._se_v1("").intern(), realUserCount);
        qrCodeVisible = data.optBoolean(H2725822d._se_v1("").intern(), qrCodeVisible);
        sendCardEnabled = data.optBoolean(H2725822d._se_v1("").intern(), sendCardEnabled);
        // Two keys are read in turn through jsonBoolean. The second overrides the first when
        // present and readable, and each falls back to the value so far.
        memberVisible = jsonBoolean(data, H2725822d._se_v1("").intern(), memberVisible);
        memberVisible = jsonBoolean(data, H2725822d._se_v1("").intern(), memberVisible);
        // Every apply refreshes the shared cache, so other screens see the latest visibility for
        // this group.
        cacheMemberVisible(currentGroupId(), chatId, memberVisible);
        Object restrictValue = data.opt(H2725822d._se_v1("").intern());
        // Only a real JSON boolean is taken here. Numbers and strings leave restrictMemberProfile
        // unchanged, unlike the jsonBoolean keys.
        if (restrictValue instanceof Boolean) {
            restrictMemberProfile = (Boolean) restrictValue;
        }
        hideMemberCount = jsonBoolean(data, H2725822d._se_v1("").intern(), hideMemberCount);
        boolean adminBadgeFallback = data.optBoolean(H2725822d._se_v1("").intern(), adminBadgeVisible);
        // The second key wins when present; otherwise the result of the first key, or the old
        // value, is kept.
        adminBadgeVisible = data.optBoolean(H2725822d._se_v1("").intern(), adminBadgeFallback);
        inviteNoticeEnabled = data.optBoolean(H2725822d._se_v1("").intern(), inviteNoticeEnabled);
        memberReduceNoticeEnabled = data.optBoolean(H2725822d._se_v1("").intern(), memberReduceNoticeEnabled);
        String speechRateKey = H2725822d._se_v1("").intern();
        // Changed only when the key exists, and kept as the raw server string.
        if (data.has(speechRateKey)) {
            speechRateLimitText = data.optString(speechRateKey, speechRateLimitText);
        }
        int historyFallback = numberFromText(historyMessageCountText, 0);
        // Stored with no suffix, unlike the member counts; the empty-string concatenation only
        // turns the int into text.
        historyMessageCountText = data.optInt(H2725822d._se_v1("").intern(), historyFallback) + "";
    }

    /**
     * Every request carries the current group id. The numeric chat id is added only when positive,
     * so an unset id of 0 is never sent.
     */
    private void putGroupPayload(JSONObject object) {
        if (object == null) {
            return;
        }
        try {
            object.put(H2725822d._se_v1("").intern(), currentGroupId());
            if (chatId > 0) {
                object.put(H2725822d._se_v1("").intern(), chatId);
            }
        } catch (Exception ignored) {
        }
    }

    private void refreshJoinRequests(Context context, boolean showDialogOnSuccess) {
        // Drops calls while a fetch is running, so a tap during a quiet refresh is ignored and no
        // dialog opens.
        if (joinRequestsLoading) {
            return;
        }
        joinRequestsLoading = true;
        JSONObject in = new JSONObject();
        try {
            putGroupPayload(in);
            in.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), in, (ok, message, payload) -> {
            // Cleared first so later calls work even when the reply is a failure.
            joinRequestsLoading = false;
            if (!ok) {
                // The flag also controls error reporting: quiet refreshes fail without a toast.
                if (showDialogOnSuccess) {
                    Toast.makeText(context, TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            JSONArray requests = payload == null ? null : payload.optJSONArray(H2725822d._se_v1("").intern());
            // An explicit count in the reply wins. Otherwise the array length is used: three
            // requests and no count field give 3. A null payload gives 0.
            pendingJoinRequestCount = payload != null
                    ? payload.optInt(H2725822d._se_v1("").intern(), requests == null ? 0 : requests.length())
                    : 0;
            rebuild(context);
            if (showDialogOnSuccess) {
                showJoinRequestsDialog(context, requests);
            }
        });
    }

    private void showJoinRequestsDialog(Context context, JSONArray requests) {
        if (getParentActivity() == null) {
            return;
        }
        // An empty or missing list gives a toast instead of an empty dialog.
        if (requests == null || requests.length() == 0) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }

        ScrollView scroll = new ScrollView(getParentActivity());
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout list = new LinearLayout(getParentActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(AndroidUtilities.dp(18), AndroidUtilities.dp(8), AndroidUtilities.dp(18), AndroidUtilities.dp(4));
        scroll.addView(list, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(H2725822d._se_v1("").intern());
        builder.setView(scroll);
        builder.setNegativeButton(H2725822d._se_v1("").intern(), null);
        // Created before the rows so each row's click handler can dismiss it once the last row is
        // removed.
        AlertDialog dialog = builder.create();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject item = requests.optJSONObject(i);
            // Non-object entries are skipped, so the dialog may show fewer rows than the array
            // holds.
            if (item == null) {
                continue;
            }
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            list.addView(row, new LinearLayout.LayoutParams(-1, -2));
            String requestId = item.optString(H2725822d._se_v1("").intern(), "");
            // When the name key is missing, the name falls back to a prefix plus a numeric id
            // taken from the item.
            String fallbackName = H2725822d._se_v1("").intern() + item.optLong(H2725822d._se_v1("").intern());
            String name = item.optString(H2725822d._se_v1("").intern(), fallbackName);
            String groupName = item.optString(H2725822d._se_v1("").intern(), "");
            // The item's own group name is used when present; otherwise this page's groupTitle is
            // shown.
            TextView info = text(context, name + H2725822d._se_v1("").intern() + firstNonEmpty(groupName, groupTitle), 15, 0xff000000, true);
            info.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            info.setMaxLines(2);
            info.setEllipsize(TextUtils.TruncateAt.END);
            info.setMinHeight(AndroidUtilities.dp(40));
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, -2);
            infoParams.topMargin = AndroidUtilities.dp(8);
            infoParams.bottomMargin = AndroidUtilities.dp(8);
            row.addView(info, infoParams);
            LinearLayout actionRow = new LinearLayout(getParentActivity());
            actionRow.setOrientation(LinearLayout.HORIZONTAL);
            TextView yes = actionPill(context, H2725822d._se_v1("").intern(), 0xff4a90f5, 0xffffffff);
            TextView no = actionPill(context, H2725822d._se_v1("").intern(), 0xffffffff, 0xff333333);
            // One listener serves both pills; comparing v to yes decides approve or reject. Both
            // pills are disabled while the request runs so the same request cannot be sent twice.
            View.OnClickListener action = v -> {
                yes.setEnabled(false);
                no.setEnabled(false);
                reviewJoinRequest(context, requestId, v == yes, () -> {
                    // On success only this row leaves the list. Closing the dialog waits until no
                    // rows remain.
                    list.removeView(row);
                    if (list.getChildCount() == 0) {
                        dialog.dismiss();
                    }
                }, () -> {
                    yes.setEnabled(true);
                    no.setEnabled(true);
                });
            };
            yes.setOnClickListener(action);
            no.setOnClickListener(action);
            LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(0, AndroidUtilities.dp(34), 1f);
            yesParams.rightMargin = AndroidUtilities.dp(12);
            actionRow.addView(yes, yesParams);
            actionRow.addView(no, new LinearLayout.LayoutParams(0, AndroidUtilities.dp(34), 1f));
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
            actionParams.bottomMargin = AndroidUtilities.dp(12);
            row.addView(actionRow, actionParams);
            // Uses the array index, so no divider is drawn after the last array entry.
            if (i < requests.length() - 1) {
                View sep = new View(context);
                sep.setBackgroundColor(0xffe5e5e5);
                row.addView(sep, new LinearLayout.LayoutParams(-1, Math.max(1, AndroidUtilities.dp(1))));
            }
        }
        showDialog(dialog);
    }

    private void reviewJoinRequest(Context context, String requestId, boolean approved, Runnable success, Runnable failure) {
        // An empty id is reported and runs failure straight away, which re-enables the pills
        // without a network call.
        if (TextUtils.isEmpty(requestId)) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            failure.run();
            return;
        }
        JSONObject in = new JSONObject();
        try {
            putGroupPayload(in);
            in.put(H2725822d._se_v1("").intern(), requestId);
            String decisionKey = H2725822d._se_v1("").intern();
            // the approve flag key doubles as the approved decision value
            String approveKey = H2725822d._se_v1("").intern();
            // The request sends both a decision string and a boolean flag for the same choice.
            in.put(decisionKey, approved ? approveKey : H2725822d._se_v1("").intern());
            in.put(approveKey, approved);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), in, (ok, message, payload) -> {
            Toast.makeText(context, ok ? (approved ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()) : firstNonEmpty(GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()), H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            if (ok) {
                success.run();
                // The count is lowered at once, floored at 0, so the card shows the change before
                // the refresh reply. The refresh then replaces it with the server's number.
                pendingJoinRequestCount = Math.max(0, pendingJoinRequestCount - 1);
                rebuild(context);
                refreshJoinRequests(context, false);
            } else {
                failure.run();
            }
        });
    }

    private TextView actionPill(Context context, String label, int bg, int color) {
        TextView button = text(context, label, 14, color, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(roundRect(bg, 7, 0xffb8b8b8));
        button.setClickable(true);
        return button;
    }

    /**
     * Boolean overload, used by every switch. It is guarded by settingsSaving and by
     * settingsLoaded, so a tap before the first load only shows a notice.
     */
    private void saveGroupManageSettings(Context context, String key, boolean enabled) {
        if (settingsSaving) {
            return;
        }
        if (!settingsLoaded) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        settingsSaving = true;
        JSONObject in = buildGroupManageSettingsPayload(key, enabled, null);
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), in, (ok, message, payload) -> {
            settingsSaving = false;
            String dataKey = H2725822d._se_v1("").intern();
            // For one specific key, success also needs the returned data to echo the requested
            // boolean. A missing or different value is reported, and nothing is applied or
            // rebuilt.
            if (ok && H2725822d._se_v1("").intern().equals(key)) {
                Object persisted = payload == null ? null : payload.optJSONObject(dataKey) == null
                        ? null
                        : payload.optJSONObject(dataKey).opt(key);
                if (!(persisted instanceof Boolean) || ((Boolean) persisted).booleanValue() != enabled) {
                    Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Toast.makeText(context, ok ? H2725822d._se_v1("").intern() : TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            if (ok) {
                // Returned data is applied in full when present. Without it, only three keys
                // update their field locally; other keys change nothing until the next load.
                if (payload != null && payload.optJSONObject(dataKey) != null) {
                    applyGroupManageSettings(payload);
                } else if (H2725822d._se_v1("").intern().equals(key)) {
                    memberInviteEnabled = enabled;
                } else if (H2725822d._se_v1("").intern().equals(key)) {
                    memberVisible = enabled;
                    // The shared cache is kept in step with the local change.
                    cacheMemberVisible(currentGroupId(), chatId, memberVisible);
                } else if (H2725822d._se_v1("").intern().equals(key)) {
                    hideMemberCount = enabled;
                }
                rebuild(context);
            }
        });
    }

    /**
     * String overload, reached only from the numeric editor with a value such as the number plus
     * its unit.
     */
    private void saveGroupManageSettings(Context context, String key, String value) {
        if (settingsSaving) {
            return;
        }
        if (!settingsLoaded) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        settingsSaving = true;
        JSONObject in = buildGroupManageSettingsPayload(key, null, value);
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), in, (ok, message, payload) -> {
            settingsSaving = false;
            Toast.makeText(context, ok ? H2725822d._se_v1("").intern() : TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            if (ok) {
                // The reply is applied directly. applyGroupManageSettings returns early when the
                // payload or its data object is missing, and the rebuild still runs.
                applyGroupManageSettings(payload);
                rebuild(context);
            }
        });
    }

    /**
     * Exactly one of boolValue and textValue is expected; boolValue takes precedence. With both
     * null, only the group id fields are sent.
     */
    private JSONObject buildGroupManageSettingsPayload(String key, Boolean boolValue, String textValue) {
        JSONObject in = new JSONObject();
        try {
            putGroupPayload(in);
            if (boolValue != null) {
                in.put(key, boolValue.booleanValue());
            } else if (textValue != null) {
                // One key is sent as raw text. Every other text value is parsed back into a number
                // with fallback 0, so the unit appended by the editor is dropped again.
                if (H2725822d._se_v1("").intern().equals(key)) {
                    in.put(key, textValue);
                } else {
                    in.put(key, numberFromText(textValue, 0));
                }
            }
        } catch (Exception ignored) {
        }
        return in;
    }

    private void showNumericEditDialog(Context context, String title, String key, String value, String unit, int min, int max) {
        if (getParentActivity() == null) {
            return;
        }
        FrameLayout wrapper = new FrameLayout(getParentActivity());
        wrapper.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(8), AndroidUtilities.dp(24), AndroidUtilities.dp(12));
        EditText input = new EditText(getParentActivity());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSelectAllOnFocus(true);
        // Shows the current value as a plain number, or min when the display text gives no number.
        input.setText(String.valueOf(numberFromText(value, min)));
        input.setSelection(input.length());
        wrapper.addView(input, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.LEFT | Gravity.TOP));

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setView(wrapper);
        builder.setNegativeButton(H2725822d._se_v1("").intern(), null);
        builder.setPositiveButton(H2725822d._se_v1("").intern(), (dialog, which) -> {
            // Empty or unparsable input becomes -1, which is below every min used here. With min
            // 0, an empty field is rejected as out of range instead of saved as 0.
            int next = numberFromText(input.getText() == null ? "" : input.getText().toString().trim(), -1);
            if (next < min || next > max) {
                Toast.makeText(context, H2725822d._se_v1("").intern() + min + H2725822d._se_v1("").intern() + max + H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            // The unit is appended so the String overload is chosen.
            // buildGroupManageSettingsPayload parses the number out again for numeric keys.
            saveGroupManageSettings(context, key, next + unit);
        });
        showDialog(builder.create());
    }

    /**
     * Reads loose boolean values. Missing keys and JSON null give the fallback, and booleans pass
     * through. Numbers are true when their int value is non-zero, so 2 gives true and 0.5
     * truncates to 0, giving false.
     */
    private boolean jsonBoolean(JSONObject object, String key, boolean fallback) {
        if (object == null || TextUtils.isEmpty(key) || !object.has(key) || object.isNull(key)) {
            return fallback;
        }
        Object value = object.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        // Other values are compared as trimmed lower-case text against four true and four false
        // spellings. Any other text keeps the fallback.
        String text = String.valueOf(value).trim().toLowerCase();
        if (H2725822d._se_v1("").intern().equals(text)
                || H2725822d._se_v1("").intern().equals(text)
                || H2725822d._se_v1("").intern().equals(text)
                || H2725822d._se_v1("").intern().equals(text)) {
            return true;
        }
        if (H2725822d._se_v1("").intern().equals(text)
                || H2725822d._se_v1("").intern().equals(text)
                || H2725822d._se_v1("").intern().equals(text)
                || H2725822d._se_v1("").intern().equals(text)) {
            return false;
        }
        return fallback;
    }

    /**
     * A non-empty group id wins; otherwise the key is built from the chat id, which may be 0.
     */
    private static String groupSettingsCacheKey(String groupId, long chatId) {
        if (!TextUtils.isEmpty(groupId)) {
            return H2725822d._se_v1("").intern() + groupId;
        }
        return H2725822d._se_v1("").intern() + chatId;
    }

    /**
     * With a positive chat id, the value is also stored under the key built from the chat id as
     * text. Either kind of id finds it later: group "g1" with chat 42 writes both the "g1" key and
     * the "42" key.
     */
    private static void cacheMemberVisible(String groupId, long chatId, boolean value) {
        synchronized (MEMBER_VISIBLE_CACHE) {
            MEMBER_VISIBLE_CACHE.put(groupSettingsCacheKey(groupId, chatId), value);
            if (chatId > 0) {
                MEMBER_VISIBLE_CACHE.put(groupSettingsCacheKey(String.valueOf(chatId), chatId), value);
            }
        }
    }

    /**
     * Tries the group id key first, then the chat id key when the chat id is positive. Returns
     * null when the group has not been seen.
     */
    static Boolean cachedMemberVisible(String groupId, long chatId) {
        synchronized (MEMBER_VISIBLE_CACHE) {
            Boolean value = MEMBER_VISIBLE_CACHE.get(groupSettingsCacheKey(groupId, chatId));
            if (value == null && chatId > 0) {
                value = MEMBER_VISIBLE_CACHE.get(groupSettingsCacheKey(String.valueOf(chatId), chatId));
            }
            return value;
        }
    }

    /**
     * Removes what the pattern matches and parses the rest as an int. Empty text, nothing left
     * after removal, or a parse failure such as overflow all return the fallback.
     */
    private int numberFromText(String text, int fallback) {
        if (TextUtils.isEmpty(text)) {
            return fallback;
        }
        try {
            String digits = text.replaceAll(H2725822d._se_v1("").intern(), "");
            if (!TextUtils.isEmpty(digits)) {
                return Integer.parseInt(digits);
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    private String firstNonEmpty(String first, String second) {
        return TextUtils.isEmpty(first) ? second : first;
    }

    /**
     * Falls back from the group id to the chat id as text, then to a constant. The same order is
     * used in setGroupContext.
     */
    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        if (chatId > 0) {
            return String.valueOf(chatId);
        }
        return H2725822d._se_v1("").intern();
    }

    /**
     * An inner class so it can use the page's scaleFactor through toDpPx for stroke width and dash
     * lengths.
     */
    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xffb6b6b6);
            paint.setStyle(Paint.Style.STROKE);
            // At least 1 pixel, so the line stays visible on low-density screens where the scaled
            // value rounds to 0.
            paint.setStrokeWidth(Math.max(1, toDpPx(1)));
            // Dashes of 5 dp with gaps of 4 dp, both scaled to the screen width.
            paint.setPathEffect(new DashPathEffect(new float[]{toDpPx(5), toDpPx(4)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws along the view's top edge across its full width; the view is only 1 design dp
            // tall.
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }
}
