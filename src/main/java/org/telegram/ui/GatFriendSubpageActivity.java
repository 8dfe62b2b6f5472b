/*
 * Shows one of the friend subpages chosen by the constructor mode: pending friend requests,
 * groups, the blacklist or the blocked list. createView reads a preferences flag, draws a sliced
 * image page through GatSliceStateRenderer, and then places live rows, badges and click targets
 * over it at pixel coordinates. loadCurrentModeData fetches rows through GatProtocolRepository.
 * Each apply method refills a row list, sets its loaded flag and calls rebuildContent, which
 * empties the content layer and redraws the whole page from the current fields. Group loading
 * falls back to the messages controller's dialog list, and a generation counter drops stale
 * callbacks. While the page is resumed with the tab bar shown, a 5-second loop refreshes a
 * main-tab visibility setting.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.H2725822d;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Registers for updateInterfaces in onFragmentCreate and unregisters in onFragmentDestroy, so the
 * request and list modes can redraw when shared interface data changes.
 */
public class GatFriendSubpageActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Besides the data request, the mode selects the slice page, the title text and which overlay
     * builder buildSlicePage calls.
     */
    public static final int MODE_REQUESTS = 0;
    public static final int MODE_GROUPS = 1;
    public static final int MODE_BLACKLIST = 2;
    public static final int MODE_BLOCKED = 3;
    /**
     * MODE_MUTED has the same value as MODE_BLOCKED, so passing either constant gives the
     * blocked-list behaviour in every branch.
     */
    @Deprecated
    public static final int MODE_MUTED = 3;

    /**
     * Layout constants are design dp on a 375 dp wide screen. scaleInt and dpToPx multiply them by
     * scaleFactor, so on a 375 dp screen they are drawn unchanged.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int STATUS_OFFSET_DP = 55;
    private static final int SLICE_STATUS_OFFSET_DP = 38;
    private static final int TOP_BAR_HEIGHT_DP = 47;
    private static final int CARD_LEFT_DP = 21;
    private static final int CARD_WIDTH_DP = 340;
    private static final int CARD_HEIGHT_DP = 69;
    private static final int PANEL_LEFT_DP = 16;
    private static final int PANEL_TOP_DP = 108;
    private static final int PANEL_WIDTH_DP = 351;
    private static final int PANEL_HEIGHT_DP = 632;
    private static final int GROUP_SLICE_ROW_COUNT = 3;
    private static final int GROUP_EXTRA_FIRST_TOP_DP = 342;
    private static final int GROUP_EXTRA_ROW_STEP_DP = 74;
    private static final int GROUP_AVATAR_SOURCE_LEFT_PX = 109;
    private static final int GROUP_AVATAR_SOURCE_WIDTH_PX = 148;
    private static final int GROUP_AVATAR_SOURCE_HEIGHT_PX = 147;
    private static final long DYNAMIC_FALLBACK_DELAY_MS = 2500L;

    /**
     * Fixed at construction. The drawing, loading, avatar refresh and notification handling
     * branches all read it.
     */
    private final int mode;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * The row lists are refilled only by the apply methods and shrunk only by the remove methods.
     * The matching loaded flag tells drawing code whether to use these lists or the fixed built-in
     * rows.
     */
    private final List<FriendRequestRow> requestRows = new ArrayList<>();
    private final List<GroupRow> groupRows = new ArrayList<>();
    private final List<BlacklistRow> blacklistRows = new ArrayList<>();

    /**
     * Holds every page view apart from the tab bar. rebuildContent empties and redraws it. It
     * stays null until createView runs, so delayed callbacks check it before drawing.
     */
    private FrameLayout content;
    /**
     * Screen width in dp divided by 375, set by updateScaleFactor. For example, a 411 dp wide
     * screen gives about 1.096, so a 100 dp design box becomes about 110 dp.
     */
    private float scaleFactor = 1f;
    /**
     * True while a request, blacklist or unblock call is pending. Each of those handlers returns
     * early while it is set, so a second tap cannot send a duplicate call. The callbacks clear it
     * whether or not the call succeeded.
     */
    private boolean savingAction;
    /**
     * Set by readQaState. When true, the page shows fixed built-in rows, loadCurrentModeData sends
     * nothing, and updateInterfaces notifications do not redraw the page.
     */
    private boolean qaMatchPsd;
    /**
     * Each loaded flag becomes true as soon as the matching apply method receives an array, even
     * an empty one. From then on, drawing uses the loaded list and can show the empty-state text.
     */
    private boolean blacklistDataLoaded;
    private boolean requestDataLoaded;
    private boolean groupDataLoaded;
    // Bumped per group load so stale callbacks and timers are ignored.
    private int groupLoadGeneration;
    /**
     * Only one group timeout is pending at a time, because scheduleGroupLoadTimeout cancels the
     * previous one before posting.
     */
    private Runnable groupLoadTimeoutRunnable;
    /**
     * Visibility of the two fixed rows when no data is loaded. readQaState sets these flags, and
     * the remove methods clear them when one of the fixed ids 984305 or 20002 is removed.
     */
    private boolean firstBlacklistVisible;
    private boolean secondBlacklistVisible;
    private boolean firstRequestVisible;
    private boolean secondRequestVisible;
    /**
     * Defaults to true. Call setShowBottomTabBar before createView and onResume, since both read
     * this flag to decide on the tab bar and the refresh loop.
     */
    private boolean showBottomTabBar = true;
    /**
     * rebuildContent recreates the scroll views and their containers on every redraw; these fields
     * point at the latest ones.
     */
    private ScrollView groupRowsScroll;
    private FrameLayout groupRowsContainer;
    private ScrollView privateSettingRowsScroll;
    private FrameLayout privateSettingRowsContainer;
    /**
     * Incremented for each visibility request, when the timeout fires and on cancel. A response
     * whose captured generation no longer matches is ignored.
     */
    private int mainTabVisibilityGeneration;
    /**
     * Prevents overlapping visibility requests. It is cleared by the response, by the 20-second
     * timeout or by cancelMainTabVisibilityRefresh.
     */
    private boolean mainTabVisibilityRequestInFlight;
    private Runnable mainTabVisibilityTimeout;
    /**
     * A self-rescheduling loop: each run loads visibility and posts itself again after 5000 ms.
     * The guard stops the loop when the fragment is paused or finished, the tab bar is hidden,
     * there is no activity, or this is not the selected account.
     */
    private final Runnable mainTabVisibilityRefresh = new Runnable() {
        @Override
        public void run() {
            if (isPaused() || isFinished || !showBottomTabBar || getParentActivity() == null ||
                    currentAccount != UserConfig.selectedAccount) {
                return;
            }
            loadMainTabVisibility();
            // The loop reposts only after the guard passes, so one failed check ends it until
            // onResume starts it again.
            AndroidUtilities.runOnUIThread(this, 5000);
        }
    };

    /**
     * The mode is stored unchecked. loadCurrentModeData sends any value other than 0 or 1 down the
     * list-request branch.
     */
    public GatFriendSubpageActivity(int mode) {
        this.mode = mode;
    }

    @Override
    public View createView(Context context) {
        // Keeps the shared action bar out of the container. The back action comes instead from the
        // slice that buildSlicePage binds to finishFragment.
        actionBar.setAddToContainer(false);
        // Must run before any view is sized, because every addView, scaleInt and dpToPx call reads
        // scaleFactor.
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Shifts the whole content layer down 17 design dp (scaled), leaving the root's white
        // background above it.
        content.setTranslationY(dpToPx(17));
        // Runs before the first draw because qaMatchPsd and the fixed-row flags decide which row
        // slots buildSlicePage fills.
        readQaState(context);
        buildSlicePage(context);
        if (showBottomTabBar) {
            // The tab bar is added to the root rather than to content, so removeAllViews in
            // rebuildContent leaves it in place.
            GatMainTabsNavigator.attachBottomTabBar(context, root, this, 4);
        }
        // Loading starts after the first draw. Results arrive in callbacks that redraw the page
        // through rebuildContent.
        loadCurrentModeData(context);
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Stops the refresh loop and bumps the generation, so a visibility response still pending
        // is dropped.
        cancelMainTabVisibilityRefresh();
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        cancelMainTabVisibilityRefresh();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels any queued copy before running, so repeated resumes never leave two loops
        // posted.
        AndroidUtilities.cancelRunOnUIThread(mainTabVisibilityRefresh);
        if (showBottomTabBar) {
            mainTabVisibilityRefresh.run();
        }
    }

    public GatFriendSubpageActivity setShowBottomTabBar(boolean value) {
        showBottomTabBar = value;
        return this;
    }

    @Override
    public String toString() {
        return H2725822d._se_v1("").intern();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Redraws only the request and list modes, only after createView, only for this account,
        // and only when qaMatchPsd is false. Group pages redraw from their own load and avatar
        // timers instead.
        if (account == currentAccount && id == NotificationCenter.updateInterfaces && content != null && !qaMatchPsd &&
                (mode == MODE_REQUESTS || mode == MODE_BLACKLIST || mode == MODE_BLOCKED)) {
            rebuildContent(content.getContext());
        }
    }

    /**
     * Draws the slice page and places interactive views over it. createView and every
     * rebuildContent call it on an empty content layer, so it rebuilds everything from fields and
     * keeps nothing from the previous draw.
     */
    private void buildSlicePage(Context context) {
        // Requests, groups and blacklist map to slice pages 1, 2 and 3. Blocked also maps to 3, so
        // the blacklist and blocked pages share the same artwork.
        int sliceMode = mode == MODE_BLOCKED ? 3 : mode + 1;
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawAddFriendState(content, context, sliceMode, true);
        // Binds only the slice drawn exactly at 76,161 with size 48 by 59 pixels, making it the
        // back control.
        bindSliceClick(slices, 76, 161, 48, 59, view -> finishFragment());
        // Hides every slice whose centre falls in the 300-pixel band starting at y 2240 across the
        // 1125-pixel width.
        hideSliceArea(slices, 0, 2240, 1125, 300);

        if (mode == MODE_BLACKLIST || mode == MODE_BLOCKED) {
            // Hides only small title slices, at most 360 by 100 pixels, so the page background
            // stays. The title is then drawn as text, letting blocked and blacklist show different
            // titles over shared artwork.
            hideSmallSlicesInArea(slices, 360, 125, 405, 110, 360, 100);
            TextView titleText = text(context,
                    mode == MODE_BLOCKED ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(), 18,
                    0xffffffff, true);
            titleText.setGravity(Gravity.CENTER);
            titleText.setShadowLayer(dpToPx(2f), dpToPx(1f), dpToPx(2f), 0xff1d4bb0);
            GatSliceStateRenderer.addViewPx(content, titleText, 400, 145, 325, 71);
        }

        if (mode == MODE_REQUESTS || mode == MODE_GROUPS) {
            // Request and group pages get an icon at the top right that opens the older full list
            // screen for that mode.
            ImageView legacyList = cutImage(context, mode == MODE_REQUESTS ? R.drawable.msg_addcontact : R.drawable.msg_groups, ImageView.ScaleType.CENTER);
            legacyList.setOnClickListener(v -> presentFragment(mode == MODE_REQUESTS ? new NewFriendsActivity() : new MyGroupsActivity()));
            GatSliceStateRenderer.addViewPx(content, legacyList, 985, 135, 110, 110);
        }

        if (mode == MODE_REQUESTS) {
            addRequestSliceActions(context, slices);
        } else if (mode == MODE_GROUPS) {
            addGroupSliceActions(context, slices);
        } else if (mode == MODE_BLACKLIST || mode == MODE_BLOCKED) {
            addBlacklistSliceActions(context, slices);
        }
    }

    /**
     * Matches slice bounds exactly, so only a slice drawn at these precise coordinates is bound.
     * bindSliceAreaClick matches by centre instead.
     */
    private void bindSliceClick(List<GatSliceStateRenderer.RenderedSlice> slices, int xPx, int yPx, int widthPx, int heightPx,
            View.OnClickListener listener) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.matches(xPx, yPx, widthPx, heightPx)) {
                bindSlice(slice, listener);
            }
        }
    }

    /**
     * Makes the slice image itself the tap target and marks it important for accessibility, so
     * assistive services report the tap area.
     */
    private void bindSlice(GatSliceStateRenderer.RenderedSlice slice, View.OnClickListener listener) {
        slice.view.setClickable(true);
        slice.view.setOnClickListener(listener);
        slice.view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Binds every slice whose centre lies in the rectangle, so a button drawn as several slices
     * becomes clickable across all of them.
     */
    private void bindSliceAreaClick(List<GatSliceStateRenderer.RenderedSlice> slices, int xPx, int yPx, int widthPx, int heightPx,
            View.OnClickListener listener) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.centerIn(xPx, yPx, widthPx, heightPx)) {
                bindSlice(slice, listener);
            }
        }
    }

    /**
     * Works by centre, so a slice that extends outside the rectangle is still hidden when its
     * centre is inside.
     */
    private void hideSliceArea(List<GatSliceStateRenderer.RenderedSlice> slices, int xPx, int yPx, int widthPx, int heightPx) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.centerIn(xPx, yPx, widthPx, heightPx)) {
                slice.view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The request page has two row slots, at y 350 and 571, each filled from loaded data or
     * hidden. isRequestRowVisible requires requestDataLoaded, so the fixed-row flags never fill
     * these slots and no row shows before the first response.
     */
    private void addRequestSliceActions(Context context, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (isRequestRowVisible(0)) {
            final FriendRequestRow row = requestRowAt(0);
            addRequestDynamicOverlay(context, slices, row, 0);
            // The slice button at x 700 rejects (accept false) and the one at x 891 accepts. Both
            // capture this row's request id and target id.
            bindSliceAreaClick(slices, 700, 411, 151, 60, view -> handleFriendRequest(context, row, false));
            bindSliceAreaClick(slices, 891, 413, 150, 59, view -> handleFriendRequest(context, row, true));
        } else {
            hideSliceArea(slices, 54, 350, 1020, 207);
        }
        if (isRequestRowVisible(1)) {
            final FriendRequestRow row = requestRowAt(1);
            addRequestDynamicOverlay(context, slices, row, 1);
            bindSliceAreaClick(slices, 700, 623, 151, 60, view -> handleFriendRequest(context, row, false));
            bindSliceAreaClick(slices, 891, 625, 150, 59, view -> handleFriendRequest(context, row, true));
        } else {
            hideSliceArea(slices, 54, 571, 1020, 207);
        }
        // The empty text appears only after a load has finished, not while the request is still
        // pending.
        if (requestDataLoaded && requestRows.isEmpty()) {
            addEmptyState(context, H2725822d._se_v1("").intern());
        }
    }

    /**
     * Hides placeholder text slices in the row, then draws the avatar, name badge, identity badges
     * and message line. All positions are pixels from the row top, which is 350 for row 0 and 571
     * for row 1.
     */
    private void addRequestDynamicOverlay(Context context, List<GatSliceStateRenderer.RenderedSlice> slices,
            FriendRequestRow row, int rowIndex) {
        int baseY = rowIndex == 0 ? 350 : 571;
        hideSmallSlicesInArea(slices, 250, baseY + 30, 380, 155, 520, 75);
        String uid = row.targetUserId > 0 ? String.valueOf(row.targetUserId) : "";
        // The name falls back to the display uid, then to the numeric id, then to a fixed label.
        // safeText trims each value, so values that are only whitespace also fall through.
        String displayName = safeText(row.name, safeText(row.displayUid, safeText(uid, H2725822d._se_v1("").intern())));
        int avatarTopY = baseY + 25;
        // The slice's placeholder avatar is hidden only when a real avatar view was created;
        // otherwise the artwork stays visible.
        if (addRealUserAvatarPx(context, row.targetUserId, displayName, 109, avatarTopY, 148, 147)) {
            hideSmallSlicesInArea(slices, 90, baseY + 18, 190, 170, 180, 180);
        }

        int nameTopY = baseY + 37;
        // For example, a five-letter ASCII name gives 28 + 5 × 24 = 148 pixels, which is inside
        // the 91 to 300 clamp.
        int nameWidth = dynamicBadgeWidthPx(displayName, 91, 300);
        // Names wider than 110 pixels switch to the wider remark background so the text is not
        // squeezed.
        GatSliceStateRenderer.addViewPx(content, badgeText(context, displayName, 14, 0xff000000,
                nameWidth > 110 ? R.drawable.im_friends_remark_bg : R.drawable.im_friends_name_bg), 264, nameTopY, nameWidth, 49);
        // The rank badge starts 10 pixels to the right of the name badge and 2 pixels lower.
        addRequestRankBadgePx(context, row.identityBadge, 264 + nameWidth + 10, baseY + 39);

        TextView messageText = text(context, requestMessageLine(row), 10, 0xff000000, false);
        // Gravity 19 is CENTER_VERTICAL (16) plus LEFT (3): the text is vertically centred and
        // left-aligned.
        messageText.setGravity(19);
        messageText.setSingleLine(true);
        messageText.setEllipsize(TextUtils.TruncateAt.END);
        messageText.setBackgroundResource(R.drawable.im_friend_sub_message_bg);
        messageText.setPadding(dpToPx(3), 0, dpToPx(3), 0);
        alignFramedText(messageText);
        GatSliceStateRenderer.addViewPx(content, messageText, 263, baseY + 121, 481, 56);
    }

    /**
     * Converts badge widths from dp to slice pixels by multiplying by 3. The rank badge is
     * shortened so that it, the 9-pixel gap and any membership badge end by x 780. For example, at
     * x 650 with a 90-pixel rank badge and a 60-pixel membership badge, the visible width is
     * min(90, 780 − 650 − 69) = 61.
     */
    private void addRequestRankBadgePx(Context context, GatIdentityBadge badge, int xPx, int yPx) {
        TextView rank = identityBadgeView(context, badge);
        int rankWidthPx = identityBadgeWidthDp(badge) * 3;
        GatIdentityBadge membershipBadge = badge.hasSeparateVip() ? badge.membershipBadge("") : null;
        int membershipWidthPx = membershipBadge == null ? 0 : identityBadgeWidthDp(membershipBadge) * 3;
        int wVisible = Math.min(rankWidthPx, 780 - xPx - (membershipBadge == null ? 0 : membershipWidthPx + 9));
        GatSliceStateRenderer.addViewPx(content, rank, xPx, yPx, wVisible, 27);
        if (membershipBadge != null) {
            GatSliceStateRenderer.addViewPx(content, identityBadgeView(context, membershipBadge), xPx + wVisible + 9, yPx,
                    membershipWidthPx, 27);
        }
    }

    /**
     * Estimates the width from the text: a 28-pixel base, plus 44 pixels per code point above 127
     * and 24 per ASCII code point, clamped to the range. Stepping by code point counts a surrogate
     * pair once. Two CJK characters give 28 + 88 = 116.
     */
    private int dynamicBadgeWidthPx(String text, int minWidth, int maxWidth) {
        String value = safeText(text, "");
        int width = 28;
        for (int i = 0; i < value.length(); ) {
            int code = value.codePointAt(i);
            width += code > 127 ? 44 : 24;
            i += Character.charCount(code);
        }
        return Math.min(maxWidth, Math.max(minWidth, width));
    }

    /**
     * The same estimate on the design-dp scale: a 10 dp base, 15 per non-ASCII code point and 8
     * per ASCII one. A four-letter ASCII title gives 10 + 32 = 42 dp, which is then clamped.
     */
    private int dynamicBadgeWidthDp(String text, int minWidth, int maxWidth) {
        String value = safeText(text, "");
        int width = 10;
        for (int i = 0; i < value.length(); ) {
            int code = value.codePointAt(i);
            width += code > 127 ? 15 : 8;
            i += Character.charCount(code);
        }
        return Math.min(maxWidth, Math.max(minWidth, width));
    }

    /**
     * Before loading, fills the two slice slots from the fixed rows and swaps each slot's switch
     * for a remove button. After loading, hides both slots and draws every row in a scroll view,
     * or the empty text if there are none.
     */
    private void addBlacklistSliceActions(Context context, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (!blacklistDataLoaded) {
            if (isBlacklistRowVisible(0)) {
                BlacklistRow row = blacklistRowAt(0);
                addBlacklistDynamicOverlay(context, slices, row, 0);
                replaceBlacklistSwitchWithButton(context, slices, row, 350);
            } else {
                hideSliceArea(slices, 54, 350, 1020, 207);
            }
            if (isBlacklistRowVisible(1)) {
                BlacklistRow row = blacklistRowAt(1);
                addBlacklistDynamicOverlay(context, slices, row, 1);
                replaceBlacklistSwitchWithButton(context, slices, row, 571);
            } else {
                hideSliceArea(slices, 54, 571, 1020, 207);
            }
            return;
        }

        hideSliceArea(slices, 54, 350, 1020, 207);
        hideSliceArea(slices, 54, 571, 1020, 207);
        if (blacklistRows.isEmpty()) {
            addEmptyState(context, mode == MODE_BLOCKED ? "" : "");
        } else {
            addScrollablePrivateSettingRows(context);
        }
    }

    /**
     * Unlike request rows, the name badge starts at x 252 and a uid line replaces the message
     * line. The rank badge uses the same clipping as on the request page.
     */
    private void addBlacklistDynamicOverlay(Context context, List<GatSliceStateRenderer.RenderedSlice> slices,
            BlacklistRow row, int rowIndex) {
        int baseY = rowIndex == 0 ? 350 : 571;
        int avatarTopY = baseY + 25;
        hideSmallSlicesInArea(slices, 230, avatarTopY, 320, 120, 280, 80);
        String name = safeText(row.name, safeText(row.displayUid, H2725822d._se_v1("").intern()));
        if (addRealUserAvatarPx(context, row.targetUserId, name, 109, avatarTopY, 148, 147)) {
            hideSmallSlicesInArea(slices, 90, baseY + 18, 190, 170, 180, 180);
        }

        int nameWidth = dynamicBadgeWidthPx(name, 91, 300);
        GatSliceStateRenderer.addViewPx(content, badgeText(context, name, 14, 0xff000000,
                nameWidth > 110 ? R.drawable.im_friends_remark_bg : R.drawable.im_friends_name_bg), 252, baseY + 36, nameWidth, 49);
        addRequestRankBadgePx(context, row.identityBadge, 252 + nameWidth + 10, baseY + 39);

        TextView uidText = text(context, uidLine(row.displayUid, row.targetUserId), 9, 0xff555555, false);
        uidText.setGravity(19);
        uidText.setSingleLine(true);
        uidText.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(content, uidText, 252, baseY + 92, 360, 36);
    }

    /**
     * Hides the switch slices centred in the row's right-hand area and puts a remove button 66
     * pixels below the row top.
     */
    private void replaceBlacklistSwitchWithButton(Context context, List<GatSliceStateRenderer.RenderedSlice> slices,
            BlacklistRow row, int baseY) {
        hideSliceArea(slices, 850, baseY + 55, 190, 100);
        FrameLayout removeButton = createRemoveListButton(context, row.targetUserId, row.name);
        GatSliceStateRenderer.addViewPx(content, removeButton, 774, baseY + 66, 240, 78);
    }

    /**
     * The label and accessibility description depend on the mode. A tap opens
     * confirmRemoveFromList, which chooses between unblocking and removing from the blacklist.
     */
    private FrameLayout createRemoveListButton(Context context, long targetUserId, String displayName) {
        String name = safeText(displayName, H2725822d._se_v1("").intern());
        String actionText = mode == MODE_BLOCKED ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern();
        FrameLayout button = new FrameLayout(context);
        button.setBackground(roundRect(0xff4a96f5, 6));
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(actionText + H2725822d._se_v1("").intern() + name);
        button.setElevation(dpToPx(1f));
        // Captures the name after the fallback has been applied, so the confirmation dialog always
        // has a name to show.
        button.setOnClickListener(view -> confirmRemoveFromList(context, targetUserId, name));
        TextView label = text(context, actionText, 10, 0xffffffff, true);
        centerFramedText(label);
        button.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return button;
    }

    /**
     * Ignores taps while another action is saving or when there is no activity. Blocked mode
     * confirms through unblockFriend. Blacklist mode confirms through setFriendBlacklisted with
     * false.
     */
    private void confirmRemoveFromList(Context context, long targetUserId, String displayName) {
        if (savingAction || getParentActivity() == null) {
            return;
        }
        String name = safeText(displayName, H2725822d._se_v1("").intern());
        String confirmText = H2725822d._se_v1("").intern();
        String cancelText = H2725822d._se_v1("").intern();
        if (mode == MODE_BLOCKED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
            builder.setTitle(H2725822d._se_v1("").intern());
            builder.setMessage(H2725822d._se_v1("").intern() + name + H2725822d._se_v1("").intern());
            builder.setNegativeButton(cancelText, null);
            builder.setPositiveButton(confirmText, (dialog, which) -> unblockFriend(context, targetUserId, name));
            showDialog(builder.create());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        String title = H2725822d._se_v1("").intern();
        builder.setTitle(title);
        // The title string is reused as the suffix after the name in the message body.
        builder.setMessage(H2725822d._se_v1("").intern() + name + title);
        builder.setNegativeButton(cancelText, null);
        builder.setPositiveButton(confirmText, (dialog, which) -> setFriendBlacklisted(context, targetUserId, name, false));
        showDialog(builder.create());
    }

    /**
     * Before loading, the three slots (y 350, 571 and 801) are filled only when qaMatchPsd is
     * true; otherwise they are hidden and a loading label is shown. After loading, all three slots
     * are hidden and the real rows are drawn in a scroll view, or the empty text if there are
     * none.
     */
    private void addGroupSliceActions(Context context, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (!groupDataLoaded) {
            addGroupSliceAction(context, slices, 0, 54, 350, 1020, 207);
            addGroupSliceAction(context, slices, 1, 54, 571, 1020, 207);
            addGroupSliceAction(context, slices, 2, 54, 801, 1020, 207);
            if (!qaMatchPsd) {
                addLoadingState(context, H2725822d._se_v1("").intern());
            }
            return;
        }

        hideSliceArea(slices, 54, 350, 1020, 207);
        hideSliceArea(slices, 54, 571, 1020, 207);
        hideSliceArea(slices, 54, 801, 1020, 207);
        if (groupRows.isEmpty()) {
            addEmptyState(content.getContext(), H2725822d._se_v1("").intern());
        } else {
            addScrollableGroupRows(context);
        }
    }

    /**
     * Fills one slot from groupRowAt and makes the whole slot open that group's chat, or hides the
     * slot when it has no row.
     */
    private void addGroupSliceAction(Context context, List<GatSliceStateRenderer.RenderedSlice> slices,
            int rowIndex, int xPx, int yPx, int widthPx, int heightPx) {
        if (isGroupRowVisible(rowIndex)) {
            final GroupRow row = groupRowAt(rowIndex);
            addGroupDynamicOverlay(context, slices, row, rowIndex);
            bindSliceAreaClick(slices, xPx, yPx, widthPx, heightPx, view -> presentGroupChat(row));
        } else {
            hideSliceArea(slices, xPx, yPx, widthPx, heightPx);
        }
    }

    /**
     * Row tops are 350, 571 and 801 for indexes 0, 1 and 2. Row 1's avatar sits 2 pixels lower
     * than in the other rows.
     */
    private void addGroupDynamicOverlay(Context context, List<GatSliceStateRenderer.RenderedSlice> slices,
            GroupRow row, int groupIndex) {
        int baseY = groupIndex == 0 ? 350 : groupIndex == 1 ? 571 : 801;
        int avatarY = baseY + 25;
        int roleY = baseY + 116;

        hideSmallSlicesInArea(slices, 250, avatarY, 320, 155, 280, 80);
        if (addRealGroupAvatarPx(context, row, 109, groupIndex == 1 ? baseY + 27 : avatarY, 148, 147)) {
            hideSmallSlicesInArea(slices, 90, baseY + 18, 190, 170, 180, 180);
        }
        String title = safeText(row.title, H2725822d._se_v1("").intern());
        int titleWidth = dynamicBadgeWidthPx(title, 111, 320);
        GatSliceStateRenderer.addViewPx(content, badgeText(context, title, 13, 0xff000000, R.drawable.im_friends_remark_bg),
                310, baseY + 37, titleWidth, 49);
        // The role badge sits 116 pixels below the row top, one pixel right of the title badge.
        addGroupRoleBadgePx(context, groupRoleLabel(row), 311, roleY, row.owner, row.admin);
    }

    /**
     * Owners get badge artwork. Admins get a blue rounded rectangle and members a grey one. In
     * every case the label is a separate centred TextView drawn over the badge.
     */
    private void addGroupRoleBadgePx(Context context, String label, int xPx, int yPx, boolean owner, boolean admin) {
        if (owner) {
            ImageView badge = cutImage(context, R.drawable.im_friend_sub_group_owner_badge, ImageView.ScaleType.FIT_XY);
            GatSliceStateRenderer.addViewPx(content, badge, xPx, yPx, 66, 41);
        } else {
            TextView badge = text(context, "", 8, 0xffffffff, true);
            badge.setBackground(roundRect(admin ? 0xff008cff : 0xff8d8d8d, 2));
            GatSliceStateRenderer.addViewPx(content, badge, xPx, yPx, 66, 41);
        }
        TextView text = text(context, label, 8, 0xffffffff, true);
        text.setGravity(Gravity.CENTER);
        centerFramedText(text);
        GatSliceStateRenderer.addViewPx(content, text, xPx, yPx, 66, 41);
    }

    /**
     * Owner takes priority over admin when both are set. A null row gets the member label.
     */
    private String groupRoleLabel(GroupRow row) {
        if (row != null && row.owner) {
            return H2725822d._se_v1("").intern();
        }
        if (row != null && row.admin) {
            return H2725822d._se_v1("").intern();
        }
        return H2725822d._se_v1("").intern();
    }

    /**
     * A radius of wPx/6 dp is half the width after converting at three pixels per dp. For a
     * 148-pixel avatar that is about 24.7 dp, which makes the avatar round.
     */
    private boolean addRealGroupAvatarPx(Context context, GroupRow row, int xPx, int yPx, int wPx, int hPx) {
        View avatar = realGroupAvatar(context, row, wPx / 6f);
        if (avatar == null) {
            return false;
        }
        GatSliceStateRenderer.addViewPx(content, avatar, xPx, yPx, wPx, hPx);
        return true;
    }

    /**
     * A radius of half the smaller side makes the avatar a circle. For 49 by 49 dp it is 24.5 dp.
     */
    private boolean addRealGroupAvatarDp(FrameLayout parent, Context context, GroupRow row, int wDp, int hDp, int xDp,
            int yDp) {
        View avatar = realGroupAvatar(context, row, Math.min(wDp, hDp) / 2f);
        if (avatar == null) {
            return false;
        }
        addView(parent, avatar, wDp, hDp, xDp, yDp);
        return true;
    }

    /**
     * Returns false when the helper creates no view, so the caller keeps its slice or resource
     * avatar. The radius uses the same wPx/6 rule as the group version.
     */
    private boolean addRealUserAvatarPx(Context context, long targetUserId, String displayName, int xPx, int yPx, int wPx,
            int hPx) {
        View avatar = GatUserAvatarHelper.createUserAvatar(context, currentAccount, targetUserId, displayName,
                dpToPx(wPx / 6.0f), dpToPx(18), true);
        if (avatar == null) {
            return false;
        }
        GatSliceStateRenderer.addViewPx(content, avatar, xPx, yPx, wPx, hPx);
        return true;
    }

    private boolean addRealUserAvatarDp(FrameLayout parent, Context context, long targetUserId, String displayName,
            int wDp, int hDp, int xDp, int yDp) {
        View avatar = GatUserAvatarHelper.createUserAvatar(context, currentAccount, targetUserId, displayName,
                dpToPx(Math.min(wDp, hDp) / 2.0f), dpToPx(18), true);
        if (avatar == null) {
            return false;
        }
        addView(parent, avatar, wDp, hDp, xDp, yDp);
        return true;
    }

    /**
     * Returns null for a missing row or a non-positive id. Otherwise it uses the controller's
     * cached chat photo at small size. If the chat is unknown, has no photo, or yields no image
     * location, it uses the avatar-key fallback.
     */
    private View realGroupAvatar(Context context, GroupRow row, float radiusDp) {
        if (row == null || row.groupId <= 0) {
            return null;
        }
        MessagesController controller = getMessagesController();
        TLRPC.Chat chat = controller.getChat(row.groupId);
        if (chat == null || chat.photo == null || chat.photo instanceof TLRPC.TL_chatPhotoEmpty) {
            return groupAvatarKeyFallback(context, row, radiusDp);
        }
        ImageLocation location = ImageLocation.getForChat(chat, ImageLocation.TYPE_SMALL);
        if (location == null) {
            return groupAvatarKeyFallback(context, row, radiusDp);
        }
        BackupImageView imageView = new BackupImageView(context);
        imageView.getImageReceiver().setCurrentAccount(currentAccount);
        imageView.setRoundRadius(dpToPx(radiusDp));
        imageView.setImage(location, H2725822d._se_v1("").intern(), (Drawable) null, chat);
        return imageView;
    }

    /**
     * Returns null for an empty or default key, so the caller keeps its built-in artwork.
     * Otherwise it tries the stored avatar for the key at size 64, then a coloured oval showing
     * the title's first character.
     */
    private View groupAvatarKeyFallback(Context context, GroupRow row, float radiusDp) {
        if (row == null || isDefaultGroupAvatarKey(row.avatarKey)) {
            return null;
        }
        View keyImage = GatGroupPendingAvatarStore.createAvatarView(context, currentAccount, row.avatarKey, 64, dpToPx(radiusDp));
        if (keyImage != null) {
            return keyImage;
        }
        // The font is 75% of the radius but at least 16. For a 24.5 dp radius, round(18.375) gives
        // 18.
        TextView tile = text(context, avatarInitial(row.title), Math.max(16, Math.round(radiusDp * 0.75f)), 0xffffffff, true);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(oval(groupAvatarColor(row.avatarKey)));
        return tile;
    }

    private boolean isDefaultGroupAvatarKey(String key) {
        return TextUtils.isEmpty(key) || H2725822d._se_v1("").intern().equals(key);
    }

    /**
     * Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is 0 to 5 even for
     * negative hash codes. String.hashCode is fixed for equal text, so the same key always gets
     * the same colour.
     */
    private int groupAvatarColor(String key) {
        int index = (safeText(key, H2725822d._se_v1("").intern()).hashCode() & Integer.MAX_VALUE) % 6;
        return (new int[]{0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd})[index];
    }

    /**
     * Takes the first UTF-16 char. Math.min keeps substring in range when the text is empty.
     */
    private String avatarInitial(String value) {
        String text = safeText(value, H2725822d._se_v1("").intern());
        return text.substring(0, Math.min(1, text.length()));
    }

    /**
     * Skips the redraw if a newer group load has started, the mode is not groups, data is not
     * loaded, or the view is gone.
     */
    private void scheduleGroupAvatarRebuild(Context context, int generation, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            if (generation != groupLoadGeneration || mode != MODE_GROUPS || !groupDataLoaded || content == null) {
                return;
            }
            rebuildContent(context);
        }, delayMs);
    }

    /**
     * The scroll view fills the panel from 108 dp down. Its inner height is the larger of the
     * panel height and 74 dp per row plus 28. For example, 12 rows need 916 dp, more than the 632
     * dp maximum, so the list scrolls.
     */
    private void addScrollableGroupRows(Context context) {
        if (!groupDataLoaded || groupRows.isEmpty()) {
            return;
        }
        groupRowsScroll = new ScrollView(context);
        groupRowsScroll.setFillViewport(false);
        groupRowsScroll.setClipChildren(true);
        groupRowsScroll.setClipToPadding(true);
        groupRowsScroll.setVerticalScrollBarEnabled(false);
        groupRowsScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        addView(content, groupRowsScroll, DESIGN_WIDTH_DP, panelHeightDp(), 0, PANEL_TOP_DP);

        groupRowsContainer = new FrameLayout(context);
        groupRowsContainer.setClipChildren(false);
        groupRowsContainer.setClipToPadding(false);
        int designContentHeight = Math.max(panelHeightDp(), groupRows.size() * 74 + 28);
        groupRowsScroll.addView(groupRowsContainer, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, scaleInt(designContentHeight),
                Gravity.TOP));

        for (int i = 0; i < groupRows.size(); i++) {
            final GroupRow row = groupRows.get(i);
            // Row i sits at 74 × i + 10 dp, the same 74 dp step used for the content height.
            addGroupRow(context, groupRowsContainer, i * 74 + 10, row, () -> presentGroupChat(row));
        }
    }

    /**
     * Before loading, only the three fixed rows can show, and only when qaMatchPsd is true.
     */
    private boolean isGroupRowVisible(int index) {
        if (groupDataLoaded) {
            return index < groupRows.size();
        }
        return qaMatchPsd && index < 3;
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    private int scaleInt(int value) {
        // Negative values are returned unchanged, so size sentinels passed as negative numbers are
        // never scaled.
        return value < 0 ? value : Math.round(value * scaleFactor);
    }

    /**
     * Scales before converting. At scaleFactor 1.2, a 10 dp value becomes AndroidUtilities.dp(12).
     */
    private int dpToPx(float value) {
        return AndroidUtilities.dp(value * scaleFactor);
    }

    /**
     * Screen height in dp, minus 76 with the tab bar or 20 without, divided by the scale, minus
     * the 108 dp top, clamped to 520..632. For example, an 800 dp screen at scale 1 with the tab
     * bar gives 800 − 76 − 108 = 616. A zero height returns 632.
     */
    private int panelHeightDp() {
        float heightDp = AndroidUtilities.displaySize.y / AndroidUtilities.density;
        if (heightDp <= 0f) {
            return PANEL_HEIGHT_DP;
        }
        return Math.min(PANEL_HEIGHT_DP,
                Math.max(520, Math.round((heightDp - (showBottomTabBar ? 76f : 20f)) / scaleFactor) - PANEL_TOP_DP));
    }

    /**
     * A zero width falls back to 375, which gives a scale of 1 instead of zero-sized views.
     */
    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0f) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    /**
     * The text size is scaled like the layout. Font padding is turned off so the text fits the
     * tight badge heights.
     */
    private TextView text(Context context, String text, int sizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeDp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Clears padding and any translation left by alignFramedText, so the text is centred exactly
     * within its frame.
     */
    private void centerFramedText(TextView textView) {
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 0, 0, 0);
        textView.setTranslationY(0);
    }

    /**
     * Lifts the text one scaled dp to centre it visually on the badge background images.
     */
    private void alignFramedText(TextView textView) {
        textView.setTranslationY(-dpToPx(1));
    }

    private GradientDrawable roundRect(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(radiusDp));
        return drawable;
    }

    private GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Width is 7 dp per character plus 8, clamped to 21..80. A three-character name gives 29 dp.
     */
    private int identityBadgeWidthDp(GatIdentityBadge badge) {
        return Math.max(21, Math.min(80, badge.name.length() * 7 + 8));
    }

    /**
     * Adds a 1 dp border only when the badge has a border colour. Long names are cut with an
     * ellipsis on one line.
     */
    private TextView identityBadgeView(Context context, GatIdentityBadge badge) {
        TextView view = text(context, badge.name, 7, badge.textColor, true);
        centerFramedText(view);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        GradientDrawable badgeBg = roundRect(badge.bgColor, 2);
        if (badge.hasBorderColor) {
            badgeBg.setStroke(dpToPx(1), badge.borderColor);
        }
        view.setBackground(badgeBg);
        return view;
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int w, int h, int x, int y,
            ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, w, h, x, y);
        return image;
    }

    /**
     * Width, height and position are design dp, scaled and pinned to the top-left of the parent.
     */
    private void addView(FrameLayout parent, View child, int w, int h, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(scaleInt(w), scaleInt(h), Gravity.LEFT | Gravity.TOP, scaleInt(x),
                scaleInt(y), 0, 0));
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    private TextView badgeText(Context context, String value, int sizeDp, int color, int backgroundResId) {
        TextView textView = text(context, value, sizeDp, color, true);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setBackgroundResource(backgroundResId);
        alignFramedText(textView);
        return textView;
    }

    /**
     * Draws a white status band 55 dp high, the 47 dp top bar image, a back arrow with a 48 dp tap
     * target that closes the fragment, and a centred title from title().
     */
    private void buildTopBar(Context context) {
        View statusBg = new View(context);
        statusBg.setBackgroundColor(0xffffffff);
        addView(content, statusBg, DESIGN_WIDTH_DP, STATUS_OFFSET_DP, 0, 0);
        addImage(content, context, R.drawable.im_friend_sub_top_bar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP,
                ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_friend_sub_back_arrow, 14, 18, 26, 71, ImageView.ScaleType.FIT_CENTER);
        View back = new View(context);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addView(content, back, 48, 48, 8, STATUS_OFFSET_DP);
        TextView title = text(context, title(), 20, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(dpToPx(2), dpToPx(1), dpToPx(2), 0xff1d4bb0);
        addView(content, title, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    /**
     * The empty-state and loading texts use the same 340 by 48 dp box at y 300 and differ only in
     * size.
     */
    private void addEmptyState(Context context, String value) {
        TextView empty = text(context, value, 17, 0xff8a8a8a, true);
        empty.setGravity(Gravity.CENTER);
        addView(content, empty, 340, 48, 18, 300);
    }

    private void addLoadingState(Context context, String value) {
        TextView loading = text(context, value, 15, 0xff8a8a8a, true);
        loading.setGravity(Gravity.CENTER);
        addView(content, loading, 340, 48, 18, 300);
    }

    /**
     * With loaded data, draws one card per row from y 120, stepping 73 dp. Otherwise the two
     * fixed-row flags decide which fixed cards appear.
     */
    private void buildRequests(Context context) {
        if (requestDataLoaded) {
            int y = 120;
            for (FriendRequestRow row : requestRows) {
                addRequestRow(context, y, row.targetUserId, avatarForKey(row.avatarKey, row.vip), row.name, row.identityBadge, row.message);
                y += 73;
            }
            return;
        }
        if (firstRequestVisible) {
            String message = H2725822d._se_v1("").intern();
            addRequestRow(context, 120, 984305, R.drawable.im_friends_avatar_1, H2725822d._se_v1("").intern(), true, message);
        }
        if (secondRequestVisible) {
            String message = H2725822d._se_v1("").intern();
            addRequestRow(context, 193, 20002, R.drawable.im_friends_avatar_2, H2725822d._se_v1("").intern(), false, message);
        }
    }

    /**
     * With loaded data, draws one card per row from y 118, stepping 74 dp. Otherwise it draws
     * three fixed rows that open chats 1001, 1002 and 1003.
     */
    private void buildGroups(Context context) {
        if (groupDataLoaded) {
            int y = 118;
            for (GroupRow row : groupRows) {
                addGroupRow(context, y, row, () -> presentGroupChat(row));
                y += 74;
            }
            return;
        }
        addGroupRow(context, 118, H2725822d._se_v1("").intern(), true, false, () -> {
            String title = H2725822d._se_v1("").intern();
            GatNativeChat.openGroup(this, H2725822d._se_v1("").intern(), 1001, title);
        });
        addGroupRow(context, 192, H2725822d._se_v1("").intern(), false, true, () -> {
            String title = H2725822d._se_v1("").intern();
            GatNativeChat.openGroup(this, H2725822d._se_v1("").intern(), 1002, title);
        });
        addGroupRow(context, 267, H2725822d._se_v1("").intern(), false, false, () -> {
            String title = H2725822d._se_v1("").intern();
            GatNativeChat.openGroup(this, H2725822d._se_v1("").intern(), 1003, title);
        });
    }

    /**
     * A null row opens chat 1001 with an empty title. Otherwise the chat is opened by the row's id
     * and title.
     */
    private void presentGroupChat(GroupRow row) {
        if (row == null) {
            GatNativeChat.openGroup(this, H2725822d._se_v1("").intern(), 1001, "");
            return;
        }
        GatNativeChat.openGroup(this, groupIdString(row.groupId), row.groupId, row.title);
    }

    /**
     * Non-positive ids give an empty string; otherwise the id is appended after a fixed prefix.
     */
    private String groupIdString(long groupId) {
        if (groupId <= 0) {
            return "";
        }
        return H2725822d._se_v1("").intern() + groupId;
    }

    private void buildBlacklist(Context context) {
        if (blacklistDataLoaded) {
            int y = 118;
            for (BlacklistRow row : blacklistRows) {
                addBlacklistRow(context, content, y, row.targetUserId, avatarForKey(row.avatarKey, row.vip), row.name, row.identityBadge);
                y += 74;
            }
            return;
        }
        if (firstBlacklistVisible) {
            addBlacklistRow(context, 118, 984305, R.drawable.im_friends_avatar_1, H2725822d._se_v1("").intern(), true);
        }
        if (secondBlacklistVisible) {
            addBlacklistRow(context, 192, 20002, R.drawable.im_friends_avatar_2, H2725822d._se_v1("").intern(), false);
        }
    }

    private void addGroupRow(Context context, int y, String title, boolean owner, boolean admin, Runnable onClick) {
        addGroupRow(context, content, y, title, owner, admin, null, onClick);
    }

    private void addGroupRow(Context context, int y, GroupRow row, Runnable onClick) {
        addGroupRow(context, content, y, row, onClick);
    }

    /**
     * The GroupRow form takes the title, owner and admin from the row. A null row becomes an
     * untitled member row.
     */
    private void addGroupRow(Context context, FrameLayout parent, int y, GroupRow row, Runnable onClick) {
        addGroupRow(context, parent, y, safeText(row == null ? "" : row.title, H2725822d._se_v1("").intern()),
                row != null && row.owner, row != null && row.admin, row, onClick);
    }

    private void addGroupRow(Context context, FrameLayout parent, int y, String title, boolean owner, boolean admin,
            GroupRow row, Runnable onClick) {
        // The whole card is the tap target. A null onClick makes the tap do nothing.
        FrameLayout card = addCard(context, parent, y);
        card.setClickable(true);
        card.setOnClickListener(view -> {
            if (onClick != null) {
                onClick.run();
            }
        });
        // The default group artwork is drawn first. A real avatar, when one can be made, is added
        // on top at the same spot.
        addImage(card, context, R.drawable.im_friend_sub_group_avatar, 49, 49, 14, 10, ImageView.ScaleType.FIT_CENTER);
        addRealGroupAvatarDp(card, context, row, 49, 49, 14, 10);
        String displayTitle = safeText(title, H2725822d._se_v1("").intern());
        // The title badge width comes from dynamicBadgeWidthDp, clamped to 37..120 dp.
        addView(card, badgeText(context, displayTitle, 13, 0xff000000, R.drawable.im_friends_remark_bg),
                dynamicBadgeWidthDp(displayTitle, 37, 120), 18, 83, 16);
        if (owner) {
            addImage(card, context, R.drawable.im_friend_sub_group_owner_badge, 22, 14, 84, 45, ImageView.ScaleType.FIT_CENTER);
            TextView ownerText = text(context, H2725822d._se_v1("").intern(), 7, 0xffffffff, true);
            ownerText.setGravity(Gravity.CENTER);
            centerFramedText(ownerText);
            addView(card, ownerText, 22, 14, 84, 45);
        } else {
            TextView role = text(context, H2725822d._se_v1("").intern(), 8, 0xffffffff, true);
            role.setGravity(Gravity.CENTER);
            // Replaces the text set at construction with the admin or member label.
            role.setText(admin ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern());
            role.setBackground(roundRect(admin ? 0xff008cff : 0xff8d8d8d, 2));
            centerFramedText(role);
            addView(card, role, 22, 14, 84, 45);
        }
    }

    private void addBlacklistRow(Context context, int y, long targetUserId, int avatarResId, String name, boolean vip) {
        addBlacklistRow(context, content, y, targetUserId, avatarResId, name,
                GatIdentityBadge.fromLegacy(vip ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()));
    }

    /**
     * Uses the resource avatar only when no real avatar view is made. The rank badge starts at 116
     * dp for names longer than two characters and at 104 otherwise, which is 4 dp past
     * addNameBadge's 45 or 33 dp badge at x 67.
     */
    private void addBlacklistRow(Context context, FrameLayout parent, int y, long targetUserId, int avatarResId, String name,
            GatIdentityBadge badge) {
        FrameLayout card = addCard(context, parent, y);
        if (!addRealUserAvatarDp(card, context, targetUserId, name, 49, 49, 14, 10)) {
            addImage(card, context, avatarResId, 49, 49, 14, 10, ImageView.ScaleType.FIT_CENTER);
        }
        addNameBadge(context, card, name, 67, 16);
        addRankBadge(context, card, badge, name.length() > 2 ? 116 : 104, 17);
        // Each list card gets its own remove button, 80 by 26 dp, near the right edge.
        addView(card, createRemoveListButton(context, targetUserId, name), 80, 26, 243, 22);
    }

    private void addRequestRow(Context context, int y, long targetUserId, int avatarResId, String name, boolean vip, String message) {
        addRequestRow(context, y, targetUserId, avatarResId, name,
                GatIdentityBadge.fromLegacy(vip ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()), message);
    }

    private void addRequestRow(Context context, int y, long targetUserId, int avatarResId, String name, GatIdentityBadge badge,
            String message) {
        FrameLayout card = addCard(context, y);
        if (!addRealUserAvatarDp(card, context, targetUserId, name, 49, 49, 14, 5)) {
            addImage(card, context, avatarResId, 49, 49, 14, 5, ImageView.ScaleType.FIT_CENTER);
        }
        addNameBadge(context, card, name, 67, 8);
        addRankBadge(context, card, badge, name.length() > 2 ? 116 : 104, 8);
        TextView messageText = text(context, message, 10, 0xff000000, false);
        messageText.setGravity(19);
        messageText.setSingleLine(true);
        messageText.setBackgroundResource(R.drawable.im_friend_sub_message_bg);
        messageText.setPadding(dpToPx(3), 0, dpToPx(3), 0);
        alignFramedText(messageText);
        addView(card, messageText, 159, 16, 67, 37);
        // The white button at x 213 rejects and the blue button at x 275 accepts. Both call
        // handleFriendRequest with request id 0, so removal matches by target id.
        addSmallButton(context, card, H2725822d._se_v1("").intern(), false, 213, 17,
                () -> handleFriendRequest(context, targetUserId, name, false));
        addSmallButton(context, card, H2725822d._se_v1("").intern(), true, 275, 17,
                () -> handleFriendRequest(context, targetUserId, name, true));
    }

    private FrameLayout addCard(Context context, int y) {
        return addCard(context, content, y);
    }

    /**
     * Each card is 340 by 69 dp at x 21, with its background image stretched to fill it.
     */
    private FrameLayout addCard(Context context, FrameLayout parent, int y) {
        FrameLayout card = new FrameLayout(context);
        addView(parent, card, CARD_WIDTH_DP, CARD_HEIGHT_DP, CARD_LEFT_DP, y);
        card.addView(cutImage(context, R.drawable.im_friend_sub_card, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return card;
    }

    private void addSmallButton(Context context, FrameLayout card, String value, boolean primary, int x, int y, Runnable onClick) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> onClick.run());
        addView(card, button, 48, 18, x, y);
        button.addView(cutImage(context, primary ? R.drawable.im_friend_sub_button_blue : R.drawable.im_friend_sub_button_white,
                ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView buttonText = text(context, value, 14, primary ? 0xff002b9b : 0xff555555, true);
        buttonText.setGravity(Gravity.CENTER);
        alignFramedText(buttonText);
        button.addView(buttonText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    /**
     * Any key other than the three listed values gets artwork based on the vip flag. Those three
     * keys always get the second image.
     */
    private int avatarForKey(String key, boolean vip) {
        if (!H2725822d._se_v1("").intern().equals(key)
                && !H2725822d._se_v1("").intern().equals(key)
                && !H2725822d._se_v1("").intern().equals(key)) {
            return vip ? R.drawable.im_friends_avatar_1 : R.drawable.im_friends_avatar_2;
        }
        return R.drawable.im_friends_avatar_2;
    }

    private String title() {
        if (mode == MODE_REQUESTS) {
            return H2725822d._se_v1("").intern();
        }
        if (mode == MODE_GROUPS) {
            return H2725822d._se_v1("").intern();
        }
        return mode == MODE_BLOCKED ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern();
    }

    /**
     * Fixed rows are used only when both preference flags are true. The first flag is removed
     * after it is read, so it affects a single createView; the second flag is left in place.
     */
    private void readQaState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(H2725822d._se_v1("").intern(), Context.MODE_PRIVATE);
        String stateKey = H2725822d._se_v1("").intern();
        boolean hasVisibleState = prefs.getBoolean(stateKey, false);
        qaMatchPsd = hasVisibleState && prefs.getBoolean(H2725822d._se_v1("").intern(), false);
        if (qaMatchPsd) {
            if (mode == MODE_REQUESTS) {
                firstRequestVisible = true;
                secondRequestVisible = true;
            } else if (mode == MODE_BLACKLIST || mode == MODE_BLOCKED) {
                firstBlacklistVisible = true;
                secondBlacklistVisible = true;
            }
        }
        if (hasVisibleState) {
            prefs.edit().remove(stateKey).apply();
        }
    }

    private void addNameBadge(Context context, FrameLayout card, String name, int x, int y) {
        int w = name.length() > 2 ? 45 : 33;
        addView(card, badgeText(context, name, 14, 0xff000000, name.length() > 2 ? R.drawable.im_friends_remark_bg : R.drawable.im_friends_name_bg), w, 18, x, y);
    }

    private void addRankBadge(Context context, FrameLayout card, GatIdentityBadge badge, int x, int y) {
        GatIdentityBadge membershipBadge = badge.hasSeparateVip() ? badge.membershipBadge("") : null;
        int membershipWidth = membershipBadge == null ? 0 : identityBadgeWidthDp(membershipBadge);
        int rankWidth = Math.min(identityBadgeWidthDp(badge), 209 - x - (membershipBadge == null ? 0 : membershipWidth + 3));
        addView(card, identityBadgeView(context, badge), rankWidth, 9, x, y);
        if (membershipBadge != null) {
            addView(card, identityBadgeView(context, membershipBadge), membershipWidth, 9, x + rankWidth + 3, y);
        }
    }

    /**
     * Returns empty when GatDisplayUid gives nothing, so callers can leave the uid prefix out.
     */
    private String uidLine(String rawUid, long targetUserId) {
        String uid = GatDisplayUid.value(rawUid);
        return TextUtils.isEmpty(uid) ? "" : H2725822d._se_v1("").intern() + uid;
    }

    /**
     * Joins the uid line and the message with a separator, or returns the message alone when there
     * is no uid.
     */
    private String requestMessageLine(FriendRequestRow row) {
        String uid = uidLine(row.displayUid, row.targetUserId);
        String message = safeText(row.message, H2725822d._se_v1("").intern());
        if (TextUtils.isEmpty(uid)) {
            return message;
        }
        return uid + H2725822d._se_v1("").intern() + message;
    }

    /**
     * Sends nothing when qaMatchPsd is true. The request mode asks for 20 items and publishes the
     * badge count. The group mode starts a generation-guarded load with a 2.5 s timeout. All other
     * modes load the list and show an error dialog on failure.
     */
    private void loadCurrentModeData(Context context) {
        if (qaMatchPsd) {
            return;
        }
        if (mode == MODE_REQUESTS) {
            JSONObject payload = new JSONObject();
            try {
                payload.put(H2725822d._se_v1("").intern(), "");
                payload.put(H2725822d._se_v1("").intern(), 20);
            } catch (Exception ignored) {
            }
            protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), payload, (success, message, data) -> {
                // On failure the request page keeps its current rows and shows no message.
                if (!success || data == null) {
                    return;
                }
                JSONArray array = data.optJSONArray(H2725822d._se_v1("").intern());
                int total = array == null ? 0 : array.length();
                // A total count from the server replaces the array length when present. Negative
                // values become 0.
                total = Math.max(0, data.optInt(H2725822d._se_v1("").intern(), total));
                getNotificationCenter().postNotificationName(NotificationCenter.friendRequestBadgeChanged, total);
                applyFriendRequests(context, array);
            });
        } else if (mode == MODE_GROUPS) {
            // A new generation makes callbacks, retries and timers from earlier group loads
            // no-ops.
            final int generation = ++groupLoadGeneration;
            scheduleGroupLoadTimeout(context, generation, false);
            protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), null, (success, message, data) -> {
                // The generation changes only when a new load starts. A late response therefore
                // still applies after the timeout has moved to the dialog fallback, and it cancels
                // whatever timeout is pending.
                if (generation != groupLoadGeneration) {
                    return;
                }
                cancelGroupLoadTimeout();
                // A missing or empty array counts as a miss and moves to the dialog-list fallback.
                JSONArray array = success && data != null ? data.optJSONArray(H2725822d._se_v1("").intern()) : null;
                if (array != null && array.length() > 0) {
                    applyGroups(context, array);
                } else {
                    loadGroupsFromChatList(context, generation);
                }
            });
        } else {
            protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), null, (success, message, data) -> {
                if (success && data != null) {
                    applyBlacklist(context, data.optJSONArray(H2725822d._se_v1("").intern()));
                } else {
                    // Failure still marks the list as loaded with no rows, so the empty text shows
                    // behind the error dialog.
                    applyBlacklist(context, new JSONArray());
                    String fallback = H2725822d._se_v1("").intern();
                    showModal(H2725822d._se_v1("").intern(),
                            TextUtils.isEmpty(message) ? fallback : GatUserMessage.forDisplay(message, fallback));
                }
            });
        }
    }

    /**
     * The first stage fires after 2500 ms and moves to the dialog fallback. The fallback stage
     * fires after 9000 ms and applies an empty list, which ends the loading state. Neither acts if
     * a newer load has started, the mode changed, or data is already loaded.
     */
    private void scheduleGroupLoadTimeout(Context context, int generation, boolean fromLegacyFallback) {
        cancelGroupLoadTimeout();
        groupLoadTimeoutRunnable = () -> {
            if (generation != groupLoadGeneration || mode != MODE_GROUPS || groupDataLoaded) {
                return;
            }
            if (fromLegacyFallback) {
                applyGroups(context, new JSONArray());
            } else {
                loadGroupsFromChatList(context, generation);
            }
        };
        AndroidUtilities.runOnUIThread(groupLoadTimeoutRunnable, fromLegacyFallback ? 9000 : 2500);
    }

    private void cancelGroupLoadTimeout() {
        if (groupLoadTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(groupLoadTimeoutRunnable);
            groupLoadTimeoutRunnable = null;
        }
    }

    /**
     * Arms the 9-second timeout, then tries the cached dialogs at once. If there are none, it asks
     * the controller for up to 100 dialogs (unless a load is already running) and retries after 1,
     * 3 and 6 seconds.
     */
    private void loadGroupsFromChatList(Context context, int generation) {
        if (generation != groupLoadGeneration) {
            return;
        }
        scheduleGroupLoadTimeout(context, generation, true);
        if (applyGroupsFromMtprotoDialogs(context)) {
            cancelGroupLoadTimeout();
            return;
        }
        MessagesController controller = getMessagesController();
        if (!controller.isLoadingDialogs(0)) {
            controller.loadDialogs(0, 0, 100, true);
        }
        scheduleGroupMtprotoRetry(context, generation, 1000);
        scheduleGroupMtprotoRetry(context, generation, 3000);
        scheduleGroupMtprotoRetry(context, generation, 6000);
    }

    private void scheduleGroupMtprotoRetry(Context context, int generation, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            if (generation != groupLoadGeneration) {
                return;
            }
            // A successful retry cancels the final timeout so it cannot replace the rows with an
            // empty list.
            if (applyGroupsFromMtprotoDialogs(context)) {
                cancelGroupLoadTimeout();
            }
        }, delayMs);
    }

    /**
     * Returns false without touching state when there are no dialogs. When dialogs exist but none
     * is a group, the page is still marked loaded and shows the empty text, and false is returned
     * so the retries keep checking.
     */
    private boolean applyGroupsFromMtprotoDialogs(Context context) {
        ArrayList<TLRPC.Dialog> dialogs = mtprotoDialogs();
        if (dialogs == null || dialogs.isEmpty()) {
            return false;
        }
        groupDataLoaded = true;
        groupRows.clear();
        MessagesController controller = getMessagesController();
        for (int i = 0; i < dialogs.size(); i++) {
            TLRPC.Dialog dialog = dialogs.get(i);
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            // Uses the stored dialog id, or derives it from the peer when the id is zero.
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            // Keeps only chat dialogs and skips folders and encrypted chats. Negating the dialog
            // id gives the positive chat id that getChat expects.
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) ||
                    !DialogObject.isChatDialog(dialogId)) {
                continue;
            }
            long chatId = -dialogId;
            TLRPC.Chat chat = controller.getChat(chatId);
            if (chat == null) {
                continue;
            }
            GroupRow row = new GroupRow();
            row.groupId = chatId;
            row.title = safeText(chat.title, H2725822d._se_v1("").intern());
            // The dialog list has no role data here, so every row gets the fixed avatar key and
            // the member role.
            row.avatarKey = H2725822d._se_v1("").intern();
            row.memberCount = Math.max(0, chat.participants_count);
            row.owner = false;
            row.admin = false;
            groupRows.add(row);
        }
        markVisibleGroupsSeen();
        requestGroupAvatarRefresh(context);
        rebuildContent(context);
        return !groupRows.isEmpty();
    }

    /**
     * A null array leaves state unchanged. Items are kept only if their status equals the pending
     * value (a missing status counts as pending) and their target id is positive. Name, uid and
     * message are normalised on the way in.
     */
    private void applyFriendRequests(Context context, JSONArray items) {
        if (items != null) {
            requestDataLoaded = true;
            requestRows.clear();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String statusKey = H2725822d._se_v1("").intern();
                String pendingStatus = H2725822d._se_v1("").intern();
                if (!pendingStatus.equals(item.optString(statusKey, pendingStatus))) {
                    continue;
                }
                FriendRequestRow row = new FriendRequestRow();
                row.requestId = item.optLong(H2725822d._se_v1("").intern(), 0);
                String targetKey = H2725822d._se_v1("").intern();
                String fallbackTargetKey = H2725822d._se_v1("").intern();
                // Falls back to the second key when the first is missing. If the first key is
                // present but not positive, the second key is read again. For example, a first key
                // of 0 and a second key of 42 give 42.
                row.targetUserId = item.optLong(targetKey, item.optLong(fallbackTargetKey, 0));
                if (row.targetUserId <= 0) {
                    row.targetUserId = item.optLong(fallbackTargetKey, 0);
                }
                row.name = item.optString(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                row.displayUid = item.optString(H2725822d._se_v1("").intern(), "");
                // The uid comes from the second key when the first is empty, and is then
                // normalised by GatDisplayUid.
                if (TextUtils.isEmpty(row.displayUid)) {
                    row.displayUid = item.optString(H2725822d._se_v1("").intern(), "");
                }
                row.displayUid = GatDisplayUid.value(row.displayUid);
                row.message = item.optString(H2725822d._se_v1("").intern(), "");
                // Empty or default greeting messages are replaced by a fixed line before display.
                if (isDefaultFriendRequestMessage(row.message)) {
                    row.message = H2725822d._se_v1("").intern();
                }
                row.avatarKey = item.optString(H2725822d._se_v1("").intern(), "");
                row.vipLevel = item.optString(H2725822d._se_v1("").intern(), "");
                // The vip flag is set by a level that isVipLevel accepts or by an explicit
                // boolean.
                row.vip = isVipLevel(row.vipLevel) || item.optBoolean(H2725822d._se_v1("").intern(), false);
                row.identityBadge = GatIdentityBadge.fromJson(item);
                if (row.targetUserId > 0) {
                    requestRows.add(row);
                }
            }
            requestUserAvatarRefresh(context);
            rebuildContent(context);
        }
    }

    /**
     * Empty text counts as the default. So does an exact match, or text that starts with a given
     * prefix and contains the default message.
     */
    private boolean isDefaultFriendRequestMessage(String value) {
        String text = safeText(value, "");
        if (text.isEmpty()) {
            return true;
        }
        String defaultMessage = H2725822d._se_v1("").intern();
        return defaultMessage.equals(text) ||
                (text.startsWith(H2725822d._se_v1("").intern()) && text.contains(defaultMessage));
    }

    /**
     * Items whose flag is false are skipped; a missing flag counts as true. A non-positive target
     * id also drops the item.
     */
    private void applyBlacklist(Context context, JSONArray items) {
        if (items != null) {
            blacklistDataLoaded = true;
            blacklistRows.clear();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || !item.optBoolean(H2725822d._se_v1("").intern(), true)) {
                    continue;
                }
                BlacklistRow row = new BlacklistRow();
                row.targetUserId = item.optLong(H2725822d._se_v1("").intern(), 0);
                row.name = item.optString(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                row.displayUid = item.optString(H2725822d._se_v1("").intern(), "");
                row.avatarKey = item.optString(H2725822d._se_v1("").intern(), "");
                row.vipLevel = item.optString(H2725822d._se_v1("").intern(), "");
                row.vip = isVipLevel(row.vipLevel) || item.optBoolean(H2725822d._se_v1("").intern(), false);
                row.identityBadge = GatIdentityBadge.fromJson(item);
                if (row.targetUserId > 0) {
                    blacklistRows.add(row);
                }
            }
            requestUserAvatarRefresh(context);
            rebuildContent(context);
        }
    }

    /**
     * Rows are kept even with a non-positive id. Such rows get no real avatar, and
     * markVisibleGroupsSeen and the avatar refresh skip them.
     */
    private void applyGroups(Context context, JSONArray items) {
        if (items != null) {
            groupDataLoaded = true;
            groupRows.clear();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                GroupRow row = new GroupRow();
                row.groupId = item.optLong(H2725822d._se_v1("").intern(), 0);
                row.title = item.optString(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                row.avatarKey = item.optString(H2725822d._se_v1("").intern(), "");
                row.memberCount = item.optInt(H2725822d._se_v1("").intern(), 0);
                String role = item.optString(H2725822d._se_v1("").intern(), "");
                // The owner and admin flags come from comparing the role string with two fixed
                // values, so an unknown role gives a member.
                row.owner = H2725822d._se_v1("").intern().equals(role);
                row.admin = H2725822d._se_v1("").intern().equals(role);
                groupRows.add(row);
            }
            markVisibleGroupsSeen();
            requestGroupAvatarRefresh(context);
            rebuildContent(context);
        }
    }

    /**
     * Unlike applyGroups, this marks groups as loaded even for a null array, keeps only one dialog
     * type, and drops rows without a positive id.
     */
    private void applyGroupsFromChatDialogs(Context context, JSONArray items) {
        groupDataLoaded = true;
        groupRows.clear();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String type = item.optString(H2725822d._se_v1("").intern(), "");
                if (!H2725822d._se_v1("").intern().equals(type)) {
                    continue;
                }
                GroupRow row = new GroupRow();
                row.groupId = groupIdFromDialog(item);
                row.title = item.optString(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                row.avatarKey = item.optString(H2725822d._se_v1("").intern(), "");
                row.memberCount = item.optInt(H2725822d._se_v1("").intern(), 0);
                row.owner = false;
                row.admin = false;
                if (row.groupId > 0) {
                    groupRows.add(row);
                }
            }
        }
        markVisibleGroupsSeen();
        requestGroupAvatarRefresh(context);
        rebuildContent(context);
    }

    /**
     * For each group whose cached chat has no photo, it requests full chat info. If any request
     * was made, it redraws after 1 and 3 seconds, tied to the current generation.
     */
    private void requestGroupAvatarRefresh(Context context) {
        if (mode != MODE_GROUPS || groupRows.isEmpty()) {
            return;
        }
        MessagesController controller = getMessagesController();
        boolean requested = false;
        for (GroupRow row : groupRows) {
            if (row == null || row.groupId <= 0) {
                continue;
            }
            TLRPC.Chat chat = controller.getChat(row.groupId);
            if (chat == null || chat.photo == null || chat.photo instanceof TLRPC.TL_chatPhotoEmpty) {
                controller.loadFullChat(row.groupId, 0, true);
                requested = true;
            }
        }
        if (!requested) {
            return;
        }
        int generation = groupLoadGeneration;
        scheduleGroupAvatarRebuild(context, generation, 1000);
        scheduleGroupAvatarRebuild(context, generation, 3000);
    }

    /**
     * Reloads only users the helper already knows; unknown users trigger nothing. If any reload
     * was requested, it redraws after 1 and 3 seconds.
     */
    private void requestUserAvatarRefresh(Context context) {
        if (qaMatchPsd || mode == MODE_GROUPS) {
            return;
        }
        boolean requested = false;
        if (mode == MODE_REQUESTS) {
            for (FriendRequestRow row : requestRows) {
                if (row == null || row.targetUserId <= 0 || !GatUserAvatarHelper.hasUser(currentAccount, row.targetUserId)) {
                    continue;
                }
                GatUserAvatarHelper.reloadUserIfKnown(currentAccount, row.targetUserId);
                requested = true;
            }
        } else if (mode == MODE_BLACKLIST || mode == MODE_BLOCKED) {
            for (BlacklistRow row : blacklistRows) {
                if (row == null || row.targetUserId <= 0 || !GatUserAvatarHelper.hasUser(currentAccount, row.targetUserId)) {
                    continue;
                }
                GatUserAvatarHelper.reloadUserIfKnown(currentAccount, row.targetUserId);
                requested = true;
            }
        }
        if (!requested) {
            return;
        }
        scheduleUserAvatarRebuild(context, 1000);
        scheduleUserAvatarRebuild(context, 3000);
    }

    /**
     * The delayed redraw is dropped if the view is gone, qaMatchPsd is true, or this is a group
     * page.
     */
    private void scheduleUserAvatarRebuild(Context context, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            if (content == null || qaMatchPsd || mode == MODE_GROUPS) {
                return;
            }
            rebuildContent(context);
        }, delayMs);
    }

    /**
     * Uses the folder-0 dialog list, or all dialogs when that list is null or empty.
     */
    private ArrayList<TLRPC.Dialog> mtprotoDialogs() {
        MessagesController controller = getMessagesController();
        ArrayList<TLRPC.Dialog> dialogs = controller.getDialogs(0);
        if (dialogs == null || dialogs.isEmpty()) {
            dialogs = controller.getAllDialogs();
        }
        return dialogs;
    }

    /**
     * Collects positive group ids without duplicates and passes the list on, even when it is
     * empty.
     */
    private void markVisibleGroupsSeen() {
        ArrayList<Long> ids = new ArrayList<>();
        for (GroupRow row : groupRows) {
            if (row != null && row.groupId > 0 && !ids.contains(row.groupId)) {
                ids.add(row.groupId);
            }
        }
        GatFriendsActivity.markGroupIdsSeen(currentAccount, ids);
    }

    /**
     * The second key overrides the first when present. If neither is positive, the third string is
     * parsed after dropping a six-character prefix when it starts with the marker. Text that
     * cannot be parsed gives 0.
     */
    private long groupIdFromDialog(JSONObject item) {
        long value = item.optLong(H2725822d._se_v1("").intern(), 0);
        value = item.optLong(H2725822d._se_v1("").intern(), value);
        if (value > 0) {
            return value;
        }
        String rawId = item.optString(H2725822d._se_v1("").intern(), "");
        if (rawId.startsWith(H2725822d._se_v1("").intern())) {
            rawId = rawId.substring(6);
        }
        try {
            return Long.parseLong(rawId);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * After trimming, the value must start with the level prefix and must not equal, ignoring
     * case, one excluded value.
     */
    private boolean isVipLevel(String value) {
        String text = value == null ? "" : value.trim();
        return text.startsWith(H2725822d._se_v1("").intern())
                && !H2725822d._se_v1("").intern().equalsIgnoreCase(text);
    }

    private boolean isRequestRowVisible(int index) {
        return requestDataLoaded && index < requestRows.size();
    }

    /**
     * Before loading, the fixed-row flags decide visibility. Index 0 uses the first flag and any
     * other index uses the second.
     */
    private boolean isBlacklistRowVisible(int index) {
        if (blacklistDataLoaded) {
            return index < blacklistRows.size();
        }
        return index == 0 ? firstBlacklistVisible : secondBlacklistVisible;
    }

    /**
     * Returns the loaded row when it exists. Otherwise it builds a fixed row: index 0 gets id
     * 984305 and vip; any other index gets id 20002.
     */
    private FriendRequestRow requestRowAt(int index) {
        if (requestDataLoaded && index < requestRows.size()) {
            return requestRows.get(index);
        }
        FriendRequestRow row = new FriendRequestRow();
        String message = H2725822d._se_v1("").intern();
        if (index == 0) {
            row.targetUserId = 984305;
            row.name = H2725822d._se_v1("").intern();
            row.message = message;
            row.vip = true;
        } else {
            row.targetUserId = 20002;
            row.name = H2725822d._se_v1("").intern();
            row.message = message;
        }
        return row;
    }

    private BlacklistRow blacklistRowAt(int index) {
        if (blacklistDataLoaded && index < blacklistRows.size()) {
            return blacklistRows.get(index);
        }
        BlacklistRow row = new BlacklistRow();
        if (index == 0) {
            row.targetUserId = 984305;
            row.name = H2725822d._se_v1("").intern();
            row.vip = true;
        } else {
            row.targetUserId = 20002;
            row.name = H2725822d._se_v1("").intern();
        }
        return row;
    }

    /**
     * Returns the loaded row when it exists. Otherwise it builds a fixed group: 1001 as owner,
     * 1002 as admin, or 1003 as member.
     */
    private GroupRow groupRowAt(int index) {
        if (groupDataLoaded && index < groupRows.size()) {
            return groupRows.get(index);
        }
        GroupRow row = new GroupRow();
        if (index == 0) {
            row.groupId = 1001;
            row.title = H2725822d._se_v1("").intern();
            row.owner = true;
        } else if (index == 1) {
            row.groupId = 1002;
            row.title = H2725822d._se_v1("").intern();
            row.admin = true;
        } else {
            row.groupId = 1003;
            row.title = H2725822d._se_v1("").intern();
        }
        return row;
    }

    /**
     * Trims the value; null, empty or whitespace-only text returns the fallback. The fallback
     * itself is not checked.
     */
    private String safeText(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        return text.isEmpty() ? fallback : text;
    }

    /**
     * Captures the account and user id, so a response that arrives after an account switch or
     * logout is ignored. A 20-second timeout clears the in-flight flag and bumps the generation,
     * so a late answer is dropped. Only a Boolean visible value is stored, under a key ending with
     * the user id.
     */
    private void loadMainTabVisibility() {
        if (mainTabVisibilityRequestInFlight || isPaused() || isFinished || !showBottomTabBar ||
                getParentActivity() == null || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put(H2725822d._se_v1("").intern(), true);
        } catch (Exception ignored) {
            return;
        }
        final int accountAtRequest = currentAccount;
        final long userAtRequest = UserConfig.getInstance(accountAtRequest).getClientUserId();
        final int generation = ++mainTabVisibilityGeneration;
        mainTabVisibilityRequestInFlight = true;
        mainTabVisibilityTimeout = () -> {
            if (generation != mainTabVisibilityGeneration) {
                return;
            }
            mainTabVisibilityGeneration++;
            mainTabVisibilityRequestInFlight = false;
        };
        AndroidUtilities.runOnUIThread(mainTabVisibilityTimeout, 20000);
        GatNativeChat.request(this, H2725822d._se_v1("").intern(), body, (success, message, data) -> {
            if (generation != mainTabVisibilityGeneration || isPaused() || isFinished ||
                    currentAccount != accountAtRequest || accountAtRequest != UserConfig.selectedAccount ||
                    userAtRequest != UserConfig.getInstance(accountAtRequest).getClientUserId()) {
                return;
            }
            AndroidUtilities.cancelRunOnUIThread(mainTabVisibilityTimeout);
            mainTabVisibilityRequestInFlight = false;
            // The in-flight flag is cleared even on failure, so the next 5-second tick can retry.
            if (!success || data == null) {
                return;
            }
            JSONArray tabs = data.optJSONArray(H2725822d._se_v1("").intern());
            if (tabs == null) {
                return;
            }
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.optJSONObject(i);
                if (tab != null) {
                    String tabKey = tab.optString(H2725822d._se_v1("").intern());
                    if (H2725822d._se_v1("").intern().equals(tabKey)) {
                        Object rawVisible = tab.opt(H2725822d._se_v1("").intern());
                        if (rawVisible instanceof Boolean) {
                            MessagesController.getMainSettings(accountAtRequest).edit()
                                    .putBoolean(H2725822d._se_v1("").intern() + userAtRequest, (Boolean) rawVisible).apply();
                        }
                        // Stops at the first tab whose key matches, whether or not its value was
                        // stored.
                        return;
                    }
                }
            }
        });
    }

    /**
     * Cancels both the loop and the timeout, then bumps the generation, so a pending response is
     * ignored and a new request can start.
     */
    private void cancelMainTabVisibilityRefresh() {
        AndroidUtilities.cancelRunOnUIThread(mainTabVisibilityRefresh);
        AndroidUtilities.cancelRunOnUIThread(mainTabVisibilityTimeout);
        mainTabVisibilityGeneration++;
        mainTabVisibilityRequestInFlight = false;
    }

    /**
     * Same layout as the group scroll view: panel height from panelHeightDp, and 74 dp per card
     * from y 10 with 28 dp extra.
     */
    private void addScrollablePrivateSettingRows(Context context) {
        privateSettingRowsScroll = new ScrollView(context);
        privateSettingRowsScroll.setFillViewport(false);
        privateSettingRowsScroll.setClipChildren(true);
        privateSettingRowsScroll.setClipToPadding(true);
        privateSettingRowsScroll.setVerticalScrollBarEnabled(false);
        privateSettingRowsScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        addView(content, privateSettingRowsScroll, DESIGN_WIDTH_DP, panelHeightDp(), 0, PANEL_TOP_DP);

        privateSettingRowsContainer = new FrameLayout(context);
        privateSettingRowsContainer.setClipChildren(false);
        privateSettingRowsContainer.setClipToPadding(false);
        int designContentHeight = Math.max(panelHeightDp(), blacklistRows.size() * 74 + 28);
        privateSettingRowsScroll.addView(privateSettingRowsContainer,
                LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, scaleInt(designContentHeight), Gravity.TOP));

        for (int i = 0; i < blacklistRows.size(); i++) {
            BlacklistRow row = blacklistRows.get(i);
            addBlacklistRow(context, privateSettingRowsContainer, i * 74 + 10, row.targetUserId,
                    avatarForKey(row.avatarKey, row.vip), row.name, row.identityBadge);
        }
    }

    /**
     * Hides only slices that are no larger than the size limits and whose centre is in the area,
     * so large background slices overlapping the area stay visible.
     */
    private void hideSmallSlicesInArea(List<GatSliceStateRenderer.RenderedSlice> slices, int xPx, int yPx, int widthPx, int heightPx,
            int maxWidthPx, int maxHeightPx) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.widthPx > maxWidthPx || slice.heightPx > maxHeightPx) {
                continue;
            }
            if (slice.centerIn(xPx, yPx, widthPx, heightPx)) {
                slice.view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a row with request id 0, so the request is sent and removed by target id alone.
     */
    private void handleFriendRequest(Context context, long targetUserId, String name, boolean accept) {
        FriendRequestRow row = new FriendRequestRow();
        row.targetUserId = targetUserId;
        row.name = name;
        handleFriendRequest(context, row, accept);
    }

    /**
     * Removes rows that match a positive request id, and also every row for the target user. It
     * walks backwards so removing an element does not skip the next one. Before loading, only the
     * fixed rows' flags are cleared.
     */
    private void removeRequestRow(long requestId, long targetUserId) {
        if (requestDataLoaded) {
            for (int i = requestRows.size() - 1; i >= 0; i--) {
                FriendRequestRow row = requestRows.get(i);
                if ((requestId > 0 && row.requestId == requestId) || row.targetUserId == targetUserId) {
                    requestRows.remove(i);
                }
            }
        } else if (targetUserId == 984305) {
            firstRequestVisible = false;
        } else if (targetUserId == 20002) {
            secondRequestVisible = false;
        }
    }

    /**
     * Sends the request id only when it is positive. On success it marks the friend list for
     * refresh when accepting, removes the row, and publishes the remaining count (or the server's
     * count) with the accept flag. A result dialog shows whether the call succeeded or failed.
     */
    private void handleFriendRequest(Context context, FriendRequestRow row, boolean accept) {
        if (savingAction) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            if (row.requestId > 0) {
                payload.put(H2725822d._se_v1("").intern(), row.requestId);
            }
            payload.put(H2725822d._se_v1("").intern(), row.targetUserId);
            payload.put(H2725822d._se_v1("").intern(), accept ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern());
        } catch (Exception ignored) {
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }
        savingAction = true;
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), payload, (success, message, data) -> {
            savingAction = false;
            if (success) {
                if (accept) {
                    GatFriendsActivity.markFriendListRefreshPending();
                }
                removeRequestRow(row.requestId, row.targetUserId);
                int badgeCount = requestRows.size();
                if (data != null) {
                    badgeCount = Math.max(0, data.optInt(H2725822d._se_v1("").intern(), badgeCount));
                }
                getNotificationCenter().postNotificationName(NotificationCenter.friendRequestBadgeChanged, badgeCount, accept);
                rebuildContent(context);
            }
            String safeName = safeText(row.name, "");
            String fallback = accept ? "" + safeName + "" : "" + safeName + "";
            showModal("", TextUtils.isEmpty(message) ? fallback : GatUserMessage.forDisplay(message, fallback));
        });
    }

    /**
     * Only a successful un-blacklist removes the row locally; a successful blacklist call changes
     * no local list.
     */
    private void setFriendBlacklisted(Context context, long targetUserId, String name, boolean blacklisted) {
        if (savingAction) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(H2725822d._se_v1("").intern(), targetUserId);
            payload.put(H2725822d._se_v1("").intern(), blacklisted);
        } catch (Exception ignored) {
            showModal("", "");
            return;
        }
        savingAction = true;
        protocolRepository.invokeBizRaw("", payload, (success, message, data) -> {
            savingAction = false;
            if (success && !blacklisted) {
                removeBlacklistRow(targetUserId);
                rebuildContent(context);
            }
            String prefix = H2725822d._se_v1("").intern();
            String fallback = prefix + name + (blacklisted ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern());
            showModal(H2725822d._se_v1("").intern(),
                    TextUtils.isEmpty(message) ? fallback : GatUserMessage.forDisplay(message, fallback));
        });
    }

    /**
     * Saves private chat settings with the user id as both number and string and a false flag. On
     * success it removes the row, redraws, and asks dialogs to reload.
     */
    private void unblockFriend(Context context, long targetUserId, String name) {
        if (savingAction) {
            return;
        }
        savingAction = true;
        protocolRepository.savePrivateChatSettings(targetUserId, String.valueOf(targetUserId), null, null, false, null,
                (success, message, data) -> {
            savingAction = false;
            if (success) {
                removeBlacklistRow(targetUserId);
                rebuildContent(context);
                getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            }
            String summary = success
                    ? H2725822d._se_v1("").intern() + name + H2725822d._se_v1("").intern()
                    : H2725822d._se_v1("").intern();
            showModal(H2725822d._se_v1("").intern(),
                    TextUtils.isEmpty(message) ? summary : GatUserMessage.forDisplay(message, summary));
        });
    }

    /**
     * Removes every loaded row for the user. Before loading, it clears the flag of the matching
     * fixed row instead.
     */
    private void removeBlacklistRow(long targetUserId) {
        if (blacklistDataLoaded) {
            for (int i = blacklistRows.size() - 1; i >= 0; i--) {
                if (blacklistRows.get(i).targetUserId == targetUserId) {
                    blacklistRows.remove(i);
                }
            }
        } else if (targetUserId == 984305) {
            firstBlacklistVisible = false;
        } else if (targetUserId == 20002) {
            secondBlacklistVisible = false;
        }
    }

    /**
     * A full redraw from the current fields. The scroll views are rebuilt, so list scroll
     * positions reset to the top.
     */
    private void rebuildContent(Context context) {
        if (content == null) {
            return;
        }
        content.removeAllViews();
        buildSlicePage(context);
    }

    /**
     * Does nothing without an activity; otherwise it shows a dialog with a single dismiss button.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(H2725822d._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Filled by applyFriendRequests, or by requestRowAt for fixed rows. identityBadge starts as
     * GatIdentityBadge.user() until fromJson replaces it, and badge drawing reads identityBadge
     * rather than vipLevel.
     */
    private static class FriendRequestRow {
        long requestId;
        String name;
        String displayUid;
        String message;
        long targetUserId;
        String avatarKey;
        String vipLevel;
        boolean vip;
        GatIdentityBadge identityBadge = GatIdentityBadge.user();
    }

    /**
     * Filled by applyBlacklist, or by blacklistRowAt for fixed rows. avatarForKey reads vip and
     * avatarKey, while the badges read identityBadge.
     */
    private static class BlacklistRow {
        long targetUserId;
        String name;
        String displayUid;
        String avatarKey;
        String vipLevel;
        boolean vip;
        GatIdentityBadge identityBadge = GatIdentityBadge.user();
    }

    /**
     * groupId is positive for real groups. owner and admin pick the role badge, with owner taking
     * priority.
     */
    private static class GroupRow {
        long groupId;
        String title;
        String avatarKey;
        int memberCount;
        boolean owner;
        boolean admin;
    }
}
