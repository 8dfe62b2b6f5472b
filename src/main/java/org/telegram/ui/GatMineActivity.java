/*
 * Builds the "mine" tab as a fixed-layout page. Every view is placed by absolute design
 * coordinates in 3x pixels, converted to dp and scaled by screen width against a 375 dp design.
 * createView assembles a scrolling content frame (background, profile header, action rows, logout,
 * version line) and two overlay layers above it, one for the header menu and one for a share
 * panel. Header values come first from a per-account SharedPreferences cache, then from the
 * mine-home request, and are refreshed by NotificationCenter name and user updates; a revision
 * counter turns stale responses into a fresh request. A QA state, reachable only inside
 * GatQaHostActivity, substitutes fixed placeholder values and skips loading and caching.
 */
package org.telegram.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatMineActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    /**
     * Reference width in dp of the design; scaleFactor is the screen width in dp divided by this.
     */
    private static final float DESIGN_WIDTH_DP = 375f;
    /**
     * Extra downward shift in design px that headerTop adds to header elements on top of
     * TOP_STRETCH_PX.
     */
    private static final float HEADER_CARD_OFFSET_PX = 30f;
    /**
     * Shift in design px added to every stretched top coordinate, so header, menu and list items
     * sit 74 px (about 24.7 dp before scaling) below their raw design position.
     */
    private static final float TOP_STRETCH_PX = 74f;
    private static final float MENU_ARROW_TOP_PX = 70f;
    private static final float MENU_ARROW_LEFT_PX = 1010f;
    private static final float MENU_PANEL_TOP_PX = 100f;
    private static final float MENU_PANEL_LEFT_PX = 780f;
    private static final float MENU_ROW_WIDTH_PX = 290f;
    private static final float MENU_ROW_HEIGHT_PX = 78f;
    /**
     * First menu row top before stretching; buildMenu turns it into 113 + 74 = 187 design px, with
     * the second row 82 px below.
     */
    private static final float MENU_FIRST_ROW_TOP_PX = 113f;
    private static final float MENU_ROW_STEP_PX = 82f;
    private static final String CACHE_NICKNAME = "";
    private static final String CACHE_MEMBER_ID = "";
    private static final String CACHE_VIP_LEVEL = "";
    private static final String CACHE_IDENTITY_BADGE = "";
    private static final String MINE_HOME_CACHE_PREFS = "";
    private static final String QA_PREFS = "";

    /**
     * Issues the mine-home and share-app requests; results return through (ok, message, data)
     * callbacks.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private ScrollView scrollView;
    private TextView nameView;
    private ImageView nameBadgeView;
    private ImageView vipBadgeView;
    private ImageView idBadgeView;
    private TextView vipView;
    private TextView membershipView;
    private TextView idLabelView;
    private TextView idValueView;
    private TextView inviteMenuTextView;
    private BackupImageView mineAvatarView;
    private View nameHitView;
    private FrameLayout menuOverlayLayer;
    private FrameLayout sharePanelLayer;
    private FrameLayout menuGroup;

    /**
     * Label of the invite menu row. applyInviteMenuQaState resets it, applyMineHome may replace it
     * with server text, and performHeaderInviteAction compares it to choose the invite-code screen
     * mode.
     */
    private String inviteMenuText = StringDecoder._se_v1("").intern();
    /**
     * Cleared only when the mine-home invite item says so; while false, the invite action shows a
     * toast instead of navigating.
     */
    private boolean inviteMenuEnabled = true;
    /**
     * Multiplier from design dp to device dp; stays 1 until updateScaleFactor runs at the start of
     * createView, so no view may be laid out before that call.
     */
    private float scaleFactor = 1f;
    /**
     * Whether the header dropdown is open; rebuildMenuOverlay reads it to decide whether to add
     * the dim overlay and the menu group.
     */
    private boolean menuVisible;
    /**
     * Set once a mine-home response carrying a user object has been applied; from then on onResume
     * stops re-applying cached values over fresher ones.
     */
    private boolean mineHomeLoaded;
    /**
     * Prevents concurrent mine-home requests; cleared at the start of the callback whatever the
     * outcome.
     */
    private boolean mineHomeRequestInFlight;
    /**
     * Incremented whenever the local profile changes through a name or user notification; a
     * mine-home response started under an older value is discarded and the request repeated.
     */
    private int profileRevision;
    /**
     * Badge definition from the server or the cache; when null, or in QA state, updateVipBadge
     * falls back to a badge built from the legacy VIP level string.
     */
    private GatIdentityBadge mineIdentityBadge;

    // Design coordinates are in 3x pixels.
    private float pxToDp(float px) {
        // For example 196 design px becomes 65.33 dp before scaling.
        return px / 3f;
    }

    private float scaleTextPx(float px) {
        // Font sizes are already given in dp, so they are only scaled, not divided by 3.
        return px * scaleFactor;
    }

    private float scalePx(float px) {
        // Negative values pass through unchanged, so negative size sentinels handed to
        // LayoutHelper are not multiplied; only zero and positive values are scaled.
        return px < 0f ? px : px * scaleFactor;
    }

    private float safeTextHeightPx(TextView view, float designHeightPx) {
        float textSizePx = view.getTextSize();
        // Converts the rendered text size back into unscaled design px (divide by density and
        // scaleFactor, multiply by 3) and allows 1.45 line heights. At density 3, scale 1 and 15
        // dp text: 45 / 3 / 1 * 3 * 1.45 = 65.25 design px. The 0.1 floor keeps the divisor above
        // zero.
        float textHeightPx = textSizePx / AndroidUtilities.density / Math.max(0.1f, scaleFactor) * 3f * 1.45f;
        // The box is never shorter than its design height; with the example above and a design
        // height of 46, the box becomes 65.25 px.
        return Math.max(designHeightPx, textHeightPx);
    }

    private float topStretch(float top) {
        return top + TOP_STRETCH_PX;
    }

    private float headerTop(float top) {
        // For example headerTop(76) = 76 + 74 + 30 = 180 design px.
        return topStretch(top) + HEADER_CARD_OFFSET_PX;
    }

    // Rows below the first one are spread slightly further apart.
    private float actionListStretch(float top) {
        // Tops of 419 or 442 only get +74 (493, 516). The last row at 1822 gets 1822 + 74 + 1380 *
        // 47 / 1380 = 1943, so rows between 442 and 1822 gain up to 47 extra px in proportion to
        // their distance below 442.
        return top + TOP_STRETCH_PX + Math.max(0f, top - 442f) * 47f / 1380f;
    }

    private void updateScaleFactor() {
        // displaySize is in px, so dividing by density gives the width in dp; 411 dp yields
        // scaleFactor 411 / 375 ≈ 1.096.
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // If the display size has not been measured yet (zero width), the design width is used, so
        // scaleFactor becomes exactly 1 rather than 0.
        float baseWidth = screenWidthDp > 0f ? screenWidthDp : DESIGN_WIDTH_DP;
        scaleFactor = baseWidth / DESIGN_WIDTH_DP;
    }

    @Override
    public View createView(Context context) {
        // The fragment draws its own header, so the action bar is not placed in the container.
        actionBar.setAddToContainer(false);
        // Must run before any layout call, since every position below goes through scalePx.
        updateScaleFactor();
        // Sets inviteMenuText and menuVisible before rebuildMenuOverlay reads them further down.
        applyInviteMenuQaState();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        FrameLayout.LayoutParams scrollParams = LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT);
        // The initial bottom reserve uses the known navigation bar height; the insets listener
        // below replaces it once real insets arrive.
        scrollParams.bottomMargin = GatBottomTabBar.getContentBottomReservePx(AndroidUtilities.navigationBarHeight);
        root.addView(scrollView, scrollParams);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // Takes the combined navigation-bar and display-cutout bottom inset, recomputes the
            // reserve and reapplies the params; the insets are returned unconsumed so other views
            // still receive them.
            int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout()).bottom;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
            params.bottomMargin = GatBottomTabBar.getContentBottomReservePx(bottom);
            scrollView.setLayoutParams(params);
            return insets;
        });

        // Content height in dp is the bottom of the version line plus a 20 dp margin:
        // actionListStretch(419) + 1885 + 36 + 54 = 493 + 1975 = 2468 design px = 822.67 dp, plus
        // 20 gives 842.67 dp before scaling.
        float footerBottom = pxToDp(actionListStretch(419f) + 1885f + 36f + 54f) + 20f;
        FrameLayout content = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Height is forced to the scaled footer bottom whatever the parent asks; at scale
                // 1.096 that is round(923.6) = 924 dp.
                int height = Math.round(scalePx(footerBottom));
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(height), MeasureSpec.EXACTLY));
            }
        };
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, Math.round(scalePx(footerBottom)), Gravity.TOP));

        // Call order sets drawing order: background slices first, then the header, then the action
        // list, each drawn over the earlier ones.
        buildBackground(context, content);
        buildHeader(context, content);
        buildActionList(context, content);

        // The menu layer is a sibling of the scroll view, so it stays fixed while the content
        // scrolls.
        menuOverlayLayer = new FrameLayout(context);
        root.addView(menuOverlayLayer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        rebuildMenuOverlay(context);

        // Added last so it covers the menu layer; it starts hidden and is filled on demand by
        // showSharePanel.
        sharePanelLayer = new FrameLayout(context);
        sharePanelLayer.setVisibility(View.GONE);
        root.addView(sharePanelLayer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // Started only after all header views exist, because the response callback writes into
        // them.
        loadMineHome();
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Returns a width in design px: the measured text width converted back to unscaled design px,
     * plus padding, clamped to [min, max]. With min 77, max 220 and padding 16, a 50 px text gives
     * 77 and a 250 px text gives 220. Empty text returns the minimum; if max is below min, the
     * minimum wins because Math.max is applied last.
     */
    private float dynamicBadgeWidthPx(TextView textView, float minWidthPx, float maxWidthPx, float paddingPx) {
        CharSequence value = textView.getText();
        if (TextUtils.isEmpty(value)) {
            return minWidthPx;
        }
        float textWidthPx = textView.getPaint().measureText(value, 0, value.length()) / AndroidUtilities.density / Math.max(0.1f, scaleFactor) * 3f;
        return Math.max(minWidthPx, Math.min(maxWidthPx, textWidthPx + paddingPx));
    }

    /**
     * Full-page background first, then the top band over it; both are stretched with FIT_XY to
     * their design boxes.
     */
    private void buildBackground(Context context, FrameLayout content) {
        addSlice(content, context, R.drawable.im_mine_s1_001, 0f, 0f, 1125f, 2700f, ImageView.ScaleType.FIT_XY);
        addSlice(content, context, R.drawable.im_mine_s1_002, 0f, 0f, 1125f, 415f, ImageView.ScaleType.FIT_XY);
    }

    private void buildHeader(Context context, FrameLayout content) {
        // Static avatar frame; addMineAvatar places the real avatar in exactly the same 196 x 196
        // box above it.
        addSlice(content, context, R.drawable.im_mine_s1_010, 55f, headerTop(76f), 196f, 196f, ImageView.ScaleType.FIT_CENTER);
        addMineAvatar(context, content);
        // These badge frames are provisional; updateHeaderBadgeFrames at the end of this method
        // resizes them to fit their text.
        nameBadgeView = addSlice(content, context, R.drawable.im_mine_s1_007, 269f, headerTop(91f), 120f, 65f, ImageView.ScaleType.FIT_XY);
        vipBadgeView = addSlice(content, context, R.drawable.im_mine_s1_009, 419f, headerTop(92f), 77f, 33f, ImageView.ScaleType.FIT_XY);
        idBadgeView = addSlice(content, context, R.drawable.im_mine_s1_008, 353f, headerTop(191f), 259f, 65f, ImageView.ScaleType.FIT_XY);

        nameView = text(context, getInitialDisplayName(), 15, Color.BLACK, true);
        nameView.setGravity(Gravity.CENTER);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        addTextView(content, nameView, 269f, headerTop(98f), 120f, 46f);

        // VIP and membership texts start empty and are filled by updateVipBadge below.
        vipView = text(context, "", 10, Color.RED, true);
        vipView.setGravity(Gravity.CENTER);
        vipView.setSingleLine();
        vipView.setEllipsize(TextUtils.TruncateAt.END);
        vipView.setTextScaleX(.9f);
        addTextView(content, vipView, 424f, headerTop(95f), 67f, 25f);
        membershipView = text(context, "", 10, 0xffd48806, true);
        membershipView.setGravity(Gravity.CENTER);
        membershipView.setSingleLine();
        membershipView.setEllipsize(TextUtils.TruncateAt.END);
        addTextView(content, membershipView, 506f, headerTop(92f), 90f, 33f);
        membershipView.setOnClickListener(v -> openSelfProfile());
        // The cached identity badge must be loaded before updateVipBadge, so that it, rather than
        // the legacy fallback, styles the initial header.
        mineIdentityBadge = cachedIdentityBadge();
        updateVipBadge(getInitialVipLevel());
        vipView.setOnClickListener(v -> openSelfProfile());
        vipBadgeView.setOnClickListener(v -> openSelfProfile());

        idLabelView = text(context, StringDecoder._se_v1("").intern(), 16, Color.WHITE, true);
        idLabelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addTextView(content, idLabelView, 277f, headerTop(203f), 58f, 37f);

        idValueView = text(context, getInitialDisplayId(), 16, Color.BLACK, true);
        idValueView.setGravity(Gravity.CENTER);
        idValueView.setSingleLine();
        idValueView.setEllipsize(TextUtils.TruncateAt.END);
        addTextView(content, idValueView, 365f, headerTop(202f), 228f, 38f);

        // Invisible tap target over the name badge; it is resized with the badge so the whole pill
        // opens the profile.
        nameHitView = new View(context);
        nameHitView.setClickable(true);
        nameHitView.setOnClickListener(v -> openSelfProfile());
        addView(content, nameHitView, 120f, 65f, 269f, headerTop(91f));
        // Visibility first hides empty values, then frames are sized from the current text.
        updateHeaderValueVisibility();
        updateHeaderBadgeFrames();
    }

    private void addMineAvatar(Context context, FrameLayout content) {
        // No avatar view is created in QA state or when no user is known; only the static frame
        // slice shows then.
        if (isMineQaPsdState()) {
            return;
        }
        TLRPC.User user = currentUser();
        if (user == null) {
            return;
        }

        mineAvatarView = new BackupImageView(context);
        bindMineAvatar(mineAvatarView, user);
        mineAvatarView.setClickable(true);
        mineAvatarView.setOnClickListener(v -> openSelfProfile());
        addView(content, mineAvatarView, 196f, 196f, 55f, headerTop(76f));
    }

    private void bindMineAvatar(BackupImageView imageView, TLRPC.User user) {
        // Accepts the null view left by addMineAvatar, so onResume and notifications can call this
        // unconditionally.
        if (imageView == null || user == null) {
            return;
        }

        // A radius of 98 design px is half the 196 box, so the image is clipped to a circle;
        // fallback letters are 54 design px.
        imageView.setRoundRadius(AndroidUtilities.dp(scalePx(pxToDp(98f))));
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(AndroidUtilities.dp(scalePx(pxToDp(54f))));
        avatarDrawable.setInfo(currentAccount, user);
        imageView.setForUserOrChat(user, avatarDrawable);
    }

    private void buildActionList(Context context, FrameLayout content) {
        // Card background behind all seven rows; its top uses the same stretch as the rows so they
        // stay inside it.
        addSlice(content, context, R.drawable.im_mine_s1_011, 67f, actionListStretch(419f), 1009f, 1885f, ImageView.ScaleType.FIT_XY);

        // Each row passes design coordinates for the ramp background, an optional hover icon, the
        // trailing active icon and the title; addActionRow applies the vertical stretch. This
        // first row opens its screen only through GatRealNameGate.requireApproved, while the other
        // rows navigate directly.
        addActionRow(context, content, StringDecoder._se_v1("").intern(), R.drawable.im_mine_s1_012, R.drawable.im_mine_s1_020, R.drawable.im_mine_s1_032,
            95f, 442f, 948f, 176f,
            153f, 481f, 98f, 87f,
            941f, 497f, 48f, 59f,
            306f, 502f, 46f,
            v -> GatRealNameGate.requireApproved(this, () -> presentFragment(new GatServiceActivity())));
        addActionRow(context, content, StringDecoder._se_v1("").intern(), R.drawable.im_mine_s1_013, R.drawable.im_mine_s1_019, R.drawable.im_mine_s1_031,
            95f, 664f, 948f, 176f,
            164f, 692f, 95f, 106f,
            941f, 719f, 48f, 59f,
            316f, 722f, 46f,
            v -> presentFragment(new GatCollectActivity()));
        addActionRow(context, content, StringDecoder._se_v1("").intern(), R.drawable.im_mine_s1_014, R.drawable.im_mine_s1_021, R.drawable.im_mine_s1_026,
            95f, 890f, 948f, 176f,
            153f, 909f, 109f, 117f,
            941f, 945f, 48f, 59f,
            306f, 946f, 46f,
            v -> presentFragment(new GatMallActivity()));
        addActionRow(context, content, StringDecoder._se_v1("").intern(), R.drawable.im_mine_s1_015, R.drawable.im_mine_s1_022, R.drawable.im_mine_s1_027,
            95f, 1112f, 948f, 176f,
            153f, 1145f, 98f, 98f,
            941f, 1166f, 48f, 59f,
            306f, 1172f, 46f,
            v -> presentFragment(new GatAccountSecurityActivity()));
        addActionRow(context, content, StringDecoder._se_v1("").intern(), R.drawable.im_mine_s1_016, R.drawable.im_mine_s1_023, R.drawable.im_mine_s1_028,
            95f, 1345f, 948f, 176f,
            164f, 1374f, 76f, 108f,
            941f, 1400f, 48f, 59f,
            306f, 1404f, 47f,
            v -> presentFragment(new GatLockPasswordActivity()));
        addActionRow(context, content, StringDecoder._se_v1("").intern(), R.drawable.im_mine_s1_017, R.drawable.im_mine_s1_025, R.drawable.im_mine_s1_029,
            95f, 1587f, 948f, 176f,
            168f, 1619f, 88f, 101f,
            941f, 1642f, 48f, 59f,
            305f, 1646f, 46f,
            v -> presentFragment(new GatDeviceManagementActivity()));
        addActionRow(context, content, StringDecoder._se_v1("").intern(), R.drawable.im_mine_s1_018, R.drawable.im_mine_s1_024, R.drawable.im_mine_s1_030,
            95f, 1822f, 948f, 176f,
            164f, 1861f, 87f, 87f,
            941f, 1877f, 48f, 59f,
            305f, 1882f, 44f,
            v -> presentFragment(new GatSettingsActivity()));

        // The y of 2057 stretches to about 2057 + 74 + 55 = 2186 design px, since 1615 * 47 / 1380
        // ≈ 55.
        addLogoutButton(context, content, 302f, 2057f, 520f, 120f);
        // The version line is added only for a non-empty build version; its top (493 + 1885 + 36 =
        // 2414) and height 54 are the values createView uses for footerBottom.
        if (!TextUtils.isEmpty(BuildVars.BUILD_VERSION_STRING)) {
            TextView versionView = text(context, StringDecoder._se_v1("").intern() + BuildVars.BUILD_VERSION_STRING, 12, 0xff888888, false);
            versionView.setGravity(Gravity.CENTER);
            versionView.setSingleLine();
            addTextView(content, versionView, 72f, actionListStretch(419f) + 1885f + 36f, 981f, 54f);
        }
    }

    private void addLogoutButton(Context context, FrameLayout content, float x, float y, float width, float height) {
        TextView logoutButton = text(context, StringDecoder._se_v1("").intern(), 16, Color.BLACK, true);
        logoutButton.setGravity(Gravity.CENTER);
        logoutButton.setSingleLine();
        logoutButton.setClickable(true);
        // Goes through requestLogout so the user confirms before performLogout runs.
        logoutButton.setOnClickListener(v -> requestLogout(context));

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(AndroidUtilities.dp(scalePx(8f)));
        // The stroke is at least 1 px, so the outline does not vanish when dp rounding yields 0.
        shape.setStroke(Math.max(1, AndroidUtilities.dp(scalePx(1f))), 0xff666666);
        logoutButton.setBackground(shape);
        logoutButton.setElevation(AndroidUtilities.dp(scalePx(2f)));
        // Only the top coordinate is stretched; x and size stay plain design values.
        addView(content, logoutButton, width, height, x, actionListStretch(y));
    }

    /**
     * Width wraps the text up to maxWidth, height uses the safe text height, and the top shifts by
     * half the difference to keep the text centred on the design box; a 46 px box with a 65.25 px
     * safe height moves up 9.625 px.
     */
    private void addDynamicWidthTextView(FrameLayout content, TextView view, float x, float y, float maxWidth, float heightPx) {
        float measuredHeightPx = safeTextHeightPx(view, heightPx);
        // maxWidth is at least 1 design px, so a negative budget never becomes a negative limit.
        view.setMaxWidth(AndroidUtilities.dp(scalePx(pxToDp(Math.max(1f, maxWidth)))));
        content.addView(view, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, scalePx(pxToDp(measuredHeightPx)), Gravity.TOP | Gravity.LEFT,
            scalePx(pxToDp(x)), scalePx(pxToDp(y + (heightPx - measuredHeightPx) / 2f)), 0f, 0f));
    }

    /**
     * Creates the image view and places it at the design frame; it is returned so callers can keep
     * or restyle it.
     */
    private ImageView addSlice(FrameLayout content, Context context, int drawable, float x, float y, float width, float height, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, drawable, scaleType);
        addView(content, imageView, width, height, x, y);
        return imageView;
    }

    private void addActionRow(Context context, FrameLayout content, String title, int initial, int hover, int active, float rampX, float rampY, float rampW, float rampH, float hoverX, float hoverY, float hoverW, float hoverH, float activeX, float activeY, float activeW, float activeH, float textX, float textY, float textHeight, View.OnClickListener listener) {
        // All four tops go through actionListStretch; x values and sizes stay in design px.
        float rampTop = actionListStretch(rampY);
        float hoverTop = actionListStretch(hoverY);
        float activeTop = actionListStretch(activeY);
        float textTop = actionListStretch(textY);

        addSlice(content, context, initial, rampX, rampTop, rampW, rampH, ImageView.ScaleType.FIT_XY);
        // A zero hover resource skips the middle icon.
        if (hover != 0) {
            addSlice(content, context, hover, hoverX, hoverTop, hoverW, hoverH, ImageView.ScaleType.FIT_CENTER);
        }
        addSlice(content, context, active, activeX, activeTop, activeW, activeH, ImageView.ScaleType.FIT_CENTER);

        TextView textView = text(context, title, 16, Color.BLACK, true);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setSingleLine();
        // The title's width budget ends 24 px before the trailing icon: 941 - 306 - 24 = 611
        // design px for the first row.
        addDynamicWidthTextView(content, textView, textX, textTop, activeX - textX - 24f, textHeight);

        // Added last, so it lies over the ramp, icons and title and catches taps across the whole
        // ramp box.
        FrameLayout clickLayer = new FrameLayout(context);
        clickLayer.setClickable(true);
        clickLayer.setOnClickListener(listener);
        addView(content, clickLayer, rampW, rampH, rampX, rampTop);
    }

    private void buildMenu(Context context, FrameLayout content) {
        // The group spans the top 1125 x 464 design px at 0, 0, so its children's coordinates
        // match positions in the overlay layer.
        menuGroup = new FrameLayout(context);
        addView(content, menuGroup, 1125f, 464f, 0f, 0f);

        float rowTop = topStretch(MENU_FIRST_ROW_TOP_PX);
        // Pointer arrow and panel background at the header-menu position, both shifted by
        // TOP_STRETCH_PX.
        addSlice(menuGroup, context, R.drawable.im_chat_list_s4_021, 1010f, topStretch(70f), 41f, 35f, ImageView.ScaleType.FIT_CENTER);
        addSlice(menuGroup, context, R.drawable.im_chat_list_s4_019, 780f, topStretch(100f), 310f, 180f, ImageView.ScaleType.FIT_XY);
        // Two 290 x 78 rows, 82 px apart, starting at 187 design px; the first uses the current
        // inviteMenuText, so a server label appears on the next rebuild.
        addMenuButton(context, inviteMenuText, R.drawable.im_chat_list_s4_016, 790f, rowTop, 290f, 78f);
        addMenuButton(context, StringDecoder._se_v1("").intern(), R.drawable.im_chat_list_s4_013, 790f, rowTop + 82f, 290f, 78f);
        // buildMenu is called only while menuVisible is true, so this resolves to VISIBLE in
        // practice.
        menuGroup.setVisibility(menuVisible ? View.VISIBLE : View.GONE);
    }

    private void addMenuButton(Context context, String title, int drawable, float x, float y, float width, float height) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        // The action is chosen by comparing the title with fixed labels: either of the two invite
        // labels opens the invite flow, and two further labels trigger share and logout. A title
        // matching none still yields a clickable button with no listener.
        String inviteTitle = StringDecoder._se_v1("").intern();
        String inviteAltTitle = StringDecoder._se_v1("").intern();
        if (inviteTitle.equals(title) || inviteAltTitle.equals(title)) {
            button.setOnClickListener(v -> {
                // Each action closes the menu first, so the overlay is rebuilt without the group
                // before navigating or showing a dialog.
                closeMenu();
                performHeaderInviteAction();
            });
        } else if (StringDecoder._se_v1("").intern().equals(title)) {
            button.setOnClickListener(v -> {
                closeMenu();
                requestShareApp(context);
            });
        } else if (StringDecoder._se_v1("").intern().equals(title)) {
            button.setOnClickListener(v -> {
                closeMenu();
                requestLogout(context);
            });
        }
        addView(menuGroup, button, width, height, x, y);
        ImageView bg = cutImage(context, drawable, ImageView.ScaleType.FIT_XY);
        button.addView(bg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The label is a sibling of the button inside menuGroup, laid out on the same frame and
        // added after it, so it draws over the background image.
        TextView textView = text(context, title, 12, Color.BLACK, true);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine();
        addTextView(menuGroup, textView, x, y, width, height);
        // Keeps the invite label so applyMineHome can change its text in place; each rebuild
        // replaces this reference.
        if (inviteTitle.equals(title) || inviteAltTitle.equals(title)) {
            inviteMenuTextView = textView;
        }
    }

    private void showSharePanel(Context context, String nickname, String memberId, String inviteCode) {
        if (sharePanelLayer == null) {
            return;
        }

        // Earlier contents are cleared so repeated opens never stack panels, and the layer is
        // raised above its siblings.
        sharePanelLayer.removeAllViews();
        sharePanelLayer.setVisibility(View.VISIBLE);
        sharePanelLayer.bringToFront();
        // Full-screen catcher: any tap outside the panel dismisses both the menu and the panel.
        View overlay = new View(context);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> dismissTransientOverlays());
        sharePanelLayer.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout panel = new FrameLayout(context);
        // Clickable so taps on the panel are consumed instead of reaching the dismissing overlay
        // behind it.
        panel.setClickable(true);
        addView(sharePanelLayer, panel, 1045f, 292f, 40f, topStretch(260f));
        addSlice(panel, context, R.drawable.im_mine_share_panel, 0f, 0f, 1045f, 292f, ImageView.ScaleType.FIT_XY);

        String[] labels = {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()};
        String[] values = {cleanShareValue(nickname), cleanShareValue(memberId), cleanShareValue(inviteCode)};
        // Three columns side by side: starts 0, 335 and 728 with widths 335, 393 and 317, so each
        // begins where the previous ends, and they total 1045, the panel width.
        float[] centers = {0f, 335f, 728f};
        float[] widths = {335f, 393f, 317f};

        for (int i = 0; i < labels.length; i++) {
            float center = centers[i];
            float width = widths[i];

            TextView label = text(context, labels[i], 15, Color.WHITE, false);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine();
            addTextView(panel, label, center, 43f, width, 80f);

            // Empty values show a grey placeholder, while copyShareValue still receives the empty
            // value and reports that nothing was copied.
            TextView value = text(context, TextUtils.isEmpty(values[i]) ? StringDecoder._se_v1("").intern() : values[i], 13,
                TextUtils.isEmpty(values[i]) ? 0xff888888 : Color.BLACK, false);
            value.setGravity(Gravity.CENTER);
            value.setSingleLine();
            value.setEllipsize(TextUtils.TruncateAt.END);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later the value shrinks from 13 to 9 in steps of 1 (unit 1 is dip)
                // before it ellipsizes.
                value.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, 1);
            }
            // The value is inset 10 px on each side of its column.
            addTextView(panel, value, center + 10f, 123f, width - 20f, 72f);

            FrameLayout copyButton = new FrameLayout(context);
            copyButton.setClickable(true);
            // Effectively final copy of the loop index for the lambda, which cannot capture the
            // changing i.
            final int index = i;
            copyButton.setOnClickListener(v -> copyShareValue(context, labels[index], values[index]));
            addView(panel, copyButton, width, 74f, center, 195f);

            ImageView copyIcon = cutImage(context, R.drawable.im_mine_share_copy, ImageView.ScaleType.FIT_CENTER);
            // The icon is centred horizontally in the copy button: (335 - 42) / 2 = 146.5 px in
            // the first column.
            addView(copyButton, copyIcon, 42f, 49f, (width - 42f) / 2f, 10f);
        }
    }

    private void hideSharePanel() {
        if (sharePanelLayer == null) {
            return;
        }

        // Removing the children as well as hiding the layer keeps it empty until the next
        // showSharePanel.
        sharePanelLayer.removeAllViews();
        sharePanelLayer.setVisibility(View.GONE);
    }

    private String cleanShareValue(String value) {
        // Null becomes empty and surrounding whitespace is removed, so blank values count as
        // missing.
        return value == null ? "" : value.trim();
    }

    private void copyShareValue(Context context, String label, String value) {
        // Nothing is copied for an empty value; a toast made of a fixed prefix plus the label
        // tells the user.
        if (TextUtils.isEmpty(value)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern() + label, Toast.LENGTH_SHORT).show();
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(StringDecoder._se_v1("").intern());
        // Returns silently if the service lookup yields null.
        if (clipboard == null) {
            return;
        }

        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        Toast.makeText(context, label + StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
    }

    private void toggleMenu() {
        // The whole overlay is rebuilt from the new flag rather than just toggling visibility.
        menuVisible = !menuVisible;
        if (menuOverlayLayer != null) {
            rebuildMenuOverlay(menuOverlayLayer.getContext());
        }
    }

    private void closeMenu() {
        // No-op when the menu is already closed, which avoids a needless rebuild from onPause or
        // overlay taps.
        if (!menuVisible) {
            return;
        }

        menuVisible = false;
        if (menuOverlayLayer != null) {
            rebuildMenuOverlay(menuOverlayLayer.getContext());
        }
    }

    /**
     * Closes both transient layers; called by the dim overlays, onPause and onBackPressed.
     */
    void dismissTransientOverlays() {
        closeMenu();
        hideSharePanel();
    }

    private void rebuildMenuOverlay(Context context) {
        if (menuOverlayLayer == null) {
            return;
        }

        // Every rebuild starts from an empty layer, so views from the previous state never linger.
        menuOverlayLayer.removeAllViews();
        // Outside GatQaHostActivity this layer stays empty, so menuVisible has no visible effect
        // here.
        if (!shouldRenderLocalHeaderMenu()) {
            return;
        }
        // The dim catcher is added before the button and menu, so those stay above it and still
        // receive taps.
        if (menuVisible) {
            View overlay = new View(context);
            overlay.setClickable(true);
            overlay.setFocusable(true);
            overlay.setOnClickListener(v -> dismissTransientOverlays());
            menuOverlayLayer.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }

        // The toggle button at the top right is present whether or not the menu is open.
        ImageView menuButton = addSlice(menuOverlayLayer, context, R.drawable.im_mine_s1_003, 990f, topStretch(22f), 92f, 82f, ImageView.ScaleType.FIT_CENTER);
        menuButton.setClickable(true);
        menuButton.setFocusable(true);
        menuButton.setOnClickListener(v -> toggleMenu());

        if (menuVisible) {
            buildMenu(context, menuOverlayLayer);
        }
    }

    private void requestLogout(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = StringDecoder._se_v1("").intern();
        builder.setTitle(title);
        builder.setMessage(StringDecoder._se_v1("").intern());
        // The confirm button reuses the title text and calls performLogout(1) on this fragment's
        // account; the negative button gets no listener.
        builder.setPositiveButton(title, (dialog, which) -> MessagesController.getInstance(currentAccount).performLogout(1));
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    private void requestShareApp(Context context) {
        // Request with no parameters; the callback shows either a toast or the share panel.
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, message, data) -> {
            if (!ok || data == null) {
                // A server message is passed through GatUserMessage.forDisplay with a fixed
                // fallback; without a message, a fixed error text is shown.
                Toast.makeText(context, message != null && message.length() > 0 ? GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }

            // A missing user object leaves all three values empty, which the panel shows as
            // placeholders.
            JSONObject user = data.optJSONObject(StringDecoder._se_v1("").intern());
            String nickname = user != null ? user.optString(StringDecoder._se_v1("").intern(), "") : "";
            String memberId = user != null ? user.optString(StringDecoder._se_v1("").intern(), "") : "";
            String inviteCode = "";
            if (user != null) {
                // The invite code is read from one field, using a second field's value when the
                // first is absent.
                String fallback = user.optString(StringDecoder._se_v1("").intern(), "");
                inviteCode = user.optString(StringDecoder._se_v1("").intern(), fallback);
            }

            showSharePanel(context, nickname, memberId, inviteCode);
        });
    }

    public void performHeaderInviteAction() {
        // When disabled, the action shows a toast (only if attached to an activity) and does
        // nothing else.
        if (!inviteMenuEnabled) {
            if (getParentActivity() != null) {
                Toast.makeText(getParentActivity(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Mode 0 is used only when the current label equals a fixed text; any other label,
        // including server-provided ones, opens mode 1.
        if (StringDecoder._se_v1("").intern().equals(inviteMenuText)) {
            presentFragment(new GatInviteCodeActivity(0));
        } else {
            presentFragment(new GatInviteCodeActivity(1));
        }
    }

    /**
     * Current invite label, including any server text applied by applyMineHome.
     */
    public String getHeaderMenuInviteText() {
        return inviteMenuText;
    }

    public void performHeaderShareAction(Context context) {
        requestShareApp(context);
    }

    public void performHeaderLogoutAction(Context context) {
        requestLogout(context);
    }

    /**
     * Same as tapping the local menu button: flips menuVisible and rebuilds the overlay.
     */
    public void toggleHeaderMenuFromParent() {
        toggleMenu();
    }

    private void addTextView(FrameLayout content, TextView textView, float x, float y, float width, float height) {
        // Keeps the text centred on its design box when the font needs more height than designed;
        // the box grows equally upward and downward.
        float measuredHeightPx = safeTextHeightPx(textView, height);
        addView(content, textView, width, measuredHeightPx, x, y + (height - measuredHeightPx) / 2f);
    }

    private TextView text(Context context, String value, float sizePx, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        // The size is design dp times scaleFactor; 16 at scale 1.096 gives about 17.5 dp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleTextPx(sizePx));
        textView.setTextColor(color);
        // Font padding is off, so the rendered height stays close to the 1.45 line-height estimate
        // in safeTextHeightPx.
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold());
        }
        return textView;
    }

    private ImageView cutImage(Context context, int drawable, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(drawable);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private void addView(FrameLayout parent, View child, float width, float height, float x, float y) {
        // Every size and margin goes through pxToDp and then scalePx; x = 269 at scale 1.096 gives
        // 89.67 * 1.096 ≈ 98.3 dp from the left.
        parent.addView(child, LayoutHelper.createFrame(scalePx(pxToDp(width)), scalePx(pxToDp(height)), Gravity.TOP | Gravity.LEFT,
            scalePx(pxToDp(x)), scalePx(pxToDp(y)), 0f, 0f));
    }

    private void updateViewFrame(View view, float widthPx, float heightPx, float xPx, float yPx) {
        // Replaces the layout params wholesale, so the view keeps only the new frame with top-left
        // gravity.
        view.setLayoutParams(LayoutHelper.createFrame(scalePx(pxToDp(widthPx)), scalePx(pxToDp(heightPx)),
            Gravity.TOP | Gravity.LEFT, scalePx(pxToDp(xPx)), scalePx(pxToDp(yPx)), 0f, 0f));
    }

    private void updateTextViewFrame(TextView view, float xPx, float yPx, float widthPx, float heightPx) {
        // Same centring rule as addTextView, applied to a view that is already attached.
        float measuredHeightPx = safeTextHeightPx(view, heightPx);
        updateViewFrame(view, widthPx, measuredHeightPx, xPx, yPx + (heightPx - measuredHeightPx) / 2f);
    }

    private void updateHeaderBadgeFrames() {
        // Skips until the header views have been created.
        if (nameBadgeView == null || nameView == null || vipBadgeView == null || vipView == null || idBadgeView == null || idValueView == null) {
            return;
        }

        float vipWidthPx = dynamicBadgeWidthPx(vipView, 77f, 220f, 16f);
        float membershipWidthPx = TextUtils.isEmpty(membershipView.getText()) ? 0f : dynamicBadgeWidthPx(membershipView, 90f, 180f, 16f);
        // Right limit for the name, VIP and membership run: 1125 - 124 - 240 = 761 design px.
        float rightGuardPx = 1125f - 124f - 240f;
        float vipStartPx = 419f;
        // With VIP 77 and no membership this is min(390, 761 - 77) = 390; with a 90 px membership
        // it is min(390, 761 - 77 - 102) = 390; with VIP 220 and membership 180 it drops to 761 -
        // 220 - 192 = 349.
        float availableNameWidthPx = Math.min(390f, rightGuardPx - vipWidthPx - (membershipWidthPx > 0f ? membershipWidthPx + 12f : 0f));
        // The name pill is its text plus 42 px, at least 120 px and at most the available width;
        // badge, text and tap target all take this width.
        float nameWidthPx = dynamicBadgeWidthPx(nameView, 120f, availableNameWidthPx, 42f);
        updateViewFrame(nameBadgeView, nameWidthPx, 65f, 269f, headerTop(91f));
        updateTextViewFrame(nameView, 269f, headerTop(98f), nameWidthPx, 46f);
        updateViewFrame(nameHitView, nameWidthPx, 65f, 269f, headerTop(91f));

        // The VIP pill follows the name with a 30 px gap but never starts before 419; a 120 px
        // name gives 419, a 390 px name gives 689.
        float vipXPx = Math.max(vipStartPx, 269f + nameWidthPx + 30f);
        updateViewFrame(vipBadgeView, vipWidthPx, 33f, vipXPx, headerTop(92f));
        updateTextViewFrame(vipView, vipXPx + 5f, headerTop(95f), vipWidthPx - 10f, 25f);
        // Membership sits 12 px after the VIP pill; with empty text its width is 0.
        updateTextViewFrame(membershipView, vipXPx + vipWidthPx + 12f, headerTop(92f), membershipWidthPx, 33f);

        // The ID pill is 259 to 560 px wide; its value text starts 12 px in and ends 19 px before
        // the pill's end (width minus 31, at least 1).
        float idWidthPx = dynamicBadgeWidthPx(idValueView, 259f, 560f, 52f);
        updateViewFrame(idBadgeView, idWidthPx, 65f, 353f, headerTop(191f));
        updateTextViewFrame(idValueView, 365f, headerTop(202f), Math.max(1f, idWidthPx - 31f), 38f);
    }

    private void updateHeaderValueVisibility() {
        // In QA state all three groups show even when empty; otherwise each group shows only when
        // its text is non-empty.
        boolean hasName = isMineQaPsdState() || (nameView != null && !TextUtils.isEmpty(nameView.getText()));
        boolean hasVip = isMineQaPsdState() || (vipView != null && !TextUtils.isEmpty(vipView.getText()));
        boolean hasId = isMineQaPsdState() || (idValueView != null && !TextUtils.isEmpty(idValueView.getText()));

        setViewVisible(nameBadgeView, hasName);
        setViewVisible(nameView, hasName);
        setViewVisible(nameHitView, hasName);
        setViewVisible(vipBadgeView, hasVip);
        setViewVisible(vipView, hasVip);
        // Membership depends only on its own text, so clearing it in updateVipBadge hides it.
        setViewVisible(membershipView, membershipView != null && !TextUtils.isEmpty(membershipView.getText()));
        setViewVisible(idLabelView, hasId);
        setViewVisible(idBadgeView, hasId);
        setViewVisible(idValueView, hasId);
    }

    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            // Uses GONE rather than INVISIBLE, so hidden views take no space.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private TLRPC.User currentUser() {
        // Prefers MessagesController's copy of the own user and falls back to UserConfig's stored
        // user; the result may still be null.
        long userId = UserConfig.getInstance(currentAccount).getClientUserId();
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(userId);
        return user != null ? user : UserConfig.getInstance(currentAccount).getCurrentUser();
    }

    private String getInitialDisplayName() {
        String placeholderName = StringDecoder._se_v1("").intern();
        // QA state always shows the fixed placeholder name.
        if (isMineQaPsdState()) {
            return placeholderName;
        }
        String cachedNickname = getCachedMineHeaderValue(StringDecoder._se_v1("").intern());
        // A cached nickname is used unless it is empty or equals the placeholder; otherwise the
        // account's own display name is used.
        if (!TextUtils.isEmpty(cachedNickname) && !placeholderName.equals(cachedNickname)) {
            return cachedNickname;
        }
        return userDisplayName(currentUser());
    }

    private String getInitialDisplayId() {
        if (isMineQaPsdState()) {
            return StringDecoder._se_v1("").intern();
        }
        // The cached member id is formatted through GatDisplayUid.value; an empty cache goes
        // through the same call.
        return GatDisplayUid.value(getCachedMineHeaderValue(StringDecoder._se_v1("").intern()));
    }

    private String getInitialVipLevel() {
        return isMineQaPsdState() ? StringDecoder._se_v1("").intern() : getCachedMineHeaderValue(StringDecoder._se_v1("").intern());
    }

    private void applyCachedMineHeader() {
        // QA state keeps its fixed values.
        if (isMineQaPsdState()) {
            return;
        }
        mineIdentityBadge = cachedIdentityBadge();
        // Passes false so re-showing cached values does not write them back.
        applyMineHeaderValues(
            getCachedMineHeaderValue(StringDecoder._se_v1("").intern()),
            getCachedMineHeaderValue(StringDecoder._se_v1("").intern()),
            getCachedMineHeaderValue(StringDecoder._se_v1("").intern()),
            false
        );
    }

    private void applyInviteMenuQaState() {
        String defaultInviteText = StringDecoder._se_v1("").intern();
        // Outside QA state, or without an application context, the default label is used and the
        // menu starts closed.
        if (!isMineQaPsdState() || ApplicationLoader.applicationContext == null) {
            inviteMenuText = defaultInviteText;
            menuVisible = false;
            return;
        }

        // In QA state, the label and the initial open state come from a dedicated preferences
        // file.
        SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
        inviteMenuText = preferences.getString(StringDecoder._se_v1("").intern(), defaultInviteText);
        menuVisible = preferences.getBoolean(StringDecoder._se_v1("").intern(), false);
    }

    private boolean isMineQaPsdState() {
        // QA state requires the GatQaHostActivity host; release builds also require a specific
        // package name, which debug builds skip, and finally a boolean preference must be set.
        if (!(getParentActivity() instanceof GatQaHostActivity)) {
            return false;
        }
        if (!BuildVars.DEBUG_VERSION) {
            if (ApplicationLoader.applicationContext == null) {
                return false;
            }
            String packageName = ApplicationLoader.applicationContext.getPackageName();
            if (!StringDecoder._se_v1("").intern().equals(packageName)) {
                return false;
            }
        }
        return ApplicationLoader.applicationContext != null
            && ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE).getBoolean(StringDecoder._se_v1("").intern(), false);
    }

    private boolean shouldRenderLocalHeaderMenu() {
        // Only the QA host shows this fragment's own menu button.
        return getParentActivity() instanceof GatQaHostActivity;
    }

    private void loadMineHome() {
        // Skips in QA state, while a request is pending, or when this fragment's account is not
        // the selected one.
        if (isMineQaPsdState() || mineHomeRequestInFlight || currentAccount != UserConfig.selectedAccount) {
            return;
        }

        mineHomeRequestInFlight = true;
        // Snapshot of the revision and user id, used to validate the response.
        final int requestRevision = profileRevision;
        final long requestUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        protocolRepository.getMineHome((ok, message, data) -> {
            // Cleared before any early return, so a discarded response never blocks later loads.
            mineHomeRequestInFlight = false;
            // Dropped if the fragment finished, or if the selected account or that account's user
            // id changed meanwhile.
            if (isFinished || currentAccount != UserConfig.selectedAccount || requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            // A profile change happened while the request was in flight (say revision 3 at the
            // start, 4 now), so the data may predate it; a new request under revision 4 is made
            // instead of applying this one.
            if (requestRevision != profileRevision) {
                loadMineHome();
                return;
            }
            // Failures leave the current header untouched.
            if (ok && data != null) {
                applyMineHome(data);
            }
        });
    }

    private void applyMineHome(JSONObject data) {
        JSONObject user = data.optJSONObject(StringDecoder._se_v1("").intern());
        if (user != null) {
            String nickname = user.optString(StringDecoder._se_v1("").intern(), "");
            // The member id is formatted by GatDisplayUid.value from three candidate fields.
            String memberId = GatDisplayUid.value(
                user.optString(StringDecoder._se_v1("").intern(), ""),
                user.optString(StringDecoder._se_v1("").intern(), ""),
                user.optString(StringDecoder._se_v1("").intern(), "")
            );
            // The VIP level is read from one of two keys, chosen by whether a field holds Boolean
            // true; any other value, including a string, selects the second key.
            Object vipValue = user.opt(StringDecoder._se_v1("").intern());
            String vipLevel = user.optString(Boolean.TRUE.equals(vipValue)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(), "");

            // Set before applyMineHeaderValues so updateVipBadge and cacheMineHeader see the new
            // badge.
            mineIdentityBadge = GatIdentityBadge.fromJson(user);
            applyMineHeaderValues(nickname, memberId, vipLevel, true);
            // Set only when the user object exists, so a response without it keeps onResume
            // applying the cache.
            mineHomeLoaded = true;
        }

        JSONArray items = data.optJSONArray(StringDecoder._se_v1("").intern());
        if (items == null) {
            return;
        }

        // Looks for the first item whose type field matches a fixed value; the method returns
        // after that item, so later matches are ignored.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !StringDecoder._se_v1("").intern().equals(item.optString(StringDecoder._se_v1("").intern()))) {
                continue;
            }
            // Enabled defaults to true when the field is absent; an empty text keeps the previous
            // label.
            inviteMenuEnabled = item.optBoolean(StringDecoder._se_v1("").intern(), true);
            String text = item.optString(StringDecoder._se_v1("").intern(), "");
            if (!TextUtils.isEmpty(text)) {
                inviteMenuText = text;
                // Updates the open menu's label in place; a closed menu picks up inviteMenuText on
                // its next rebuild.
                if (inviteMenuTextView != null) {
                    inviteMenuTextView.setText(text);
                }
            }
            return;
        }
    }

    private void applyMineHeaderValues(String nickname, String memberId, String vipLevel, boolean cacheResult) {
        String displayName = displayMineNickname(nickname);
        // An empty name or id never overwrites existing text, so a partial response keeps earlier
        // values.
        if (!TextUtils.isEmpty(displayName) && nameView != null) {
            nameView.setText(displayName);
        }
        if (!TextUtils.isEmpty(memberId) && idValueView != null) {
            idValueView.setText(memberId);
        }
        // The VIP badge is always re-applied, even for an empty level.
        updateVipBadge(vipLevel);
        if (cacheResult) {
            cacheMineHeader(displayName, memberId, vipLevel);
        }
        // Visibility and frames run last because both depend on the texts just set.
        updateHeaderValueVisibility();
        updateHeaderBadgeFrames();
    }

    private String displayMineNickname(String nickname) {
        String placeholderName = StringDecoder._se_v1("").intern();
        // Any value other than the placeholder, even an empty one, is returned unchanged.
        if (!placeholderName.equals(nickname)) {
            return nickname;
        }
        String userName = userDisplayName(currentUser());
        // For the placeholder, the account's own name is used if it is non-empty and not itself
        // the placeholder; otherwise the placeholder stays.
        return !TextUtils.isEmpty(userName) && !placeholderName.equals(userName) ? userName : nickname;
    }

    private void updateVipBadge(String vipLevel) {
        if (vipView == null || vipBadgeView == null) {
            return;
        }

        // A server or cached badge is used outside QA state; otherwise a legacy badge is derived
        // from the normalised level.
        GatIdentityBadge badge = mineIdentityBadge != null && !isMineQaPsdState() ? mineIdentityBadge : GatIdentityBadge.fromLegacy(normalizedVipLevel(vipLevel));
        // Membership badges are replaced by their membership form for this level.
        if (badge.isMembershipBadge()) {
            badge = badge.membershipBadge(vipLevel);
        }
        // Only badges with a separate VIP fill the membership pill; others clear it, and
        // updateHeaderValueVisibility then hides it.
        membershipView.setText(badge.hasSeparateVip() ? badge.membershipBadge(vipLevel).name : "");
        if (badge.hasSeparateVip()) {
            GatIdentityBadge membershipBadge = badge.membershipBadge(vipLevel);
            membershipView.setTextColor(membershipBadge.textColor);
            GradientDrawable membershipBackground = new GradientDrawable();
            membershipBackground.setColor(membershipBadge.bgColor);
            membershipBackground.setCornerRadius(AndroidUtilities.dp(scalePx(2f)));
            // The membership pill always gets a 1 dp border; the VIP pill below gets one only when
            // the badge defines a border colour.
            membershipBackground.setStroke(AndroidUtilities.dp(1f), membershipBadge.borderColor);
            membershipView.setBackground(membershipBackground);
        }
        vipView.setText(badge.name);
        vipView.setTextColor(badge.textColor);
        // The slice image is cleared, so the drawn rounded rectangle alone forms the VIP pill.
        vipBadgeView.setImageResource(0);
        GradientDrawable vipBackground = new GradientDrawable();
        vipBackground.setColor(badge.bgColor);
        vipBackground.setCornerRadius(AndroidUtilities.dp(scalePx(2f)));
        if (badge.hasBorderColor) {
            vipBackground.setStroke(AndroidUtilities.dp(1f), badge.borderColor);
        }
        vipBadgeView.setBackground(vipBackground);
    }

    /**
     * Maps a raw level to one of two fixed levels or to an empty string; static and
     * package-visible, so it needs no instance.
     */
    static String normalizedVipLevel(String vipLevel) {
        // Null or whitespace-only input becomes empty, which maps to the default level.
        String value = vipLevel == null ? "" : vipLevel.trim();
        String defaultLevel = StringDecoder._se_v1("").intern();
        if (value.isEmpty()) {
            return defaultLevel;
        }
        String positiveLevel = StringDecoder._se_v1("").intern();
        // Two spellings, compared case-insensitively, give the positive level.
        if (positiveLevel.equalsIgnoreCase(value) || StringDecoder._se_v1("").intern().equalsIgnoreCase(value)) {
            return positiveLevel;
        }
        // A set of known values give the default level; all but the last are compared
        // case-sensitively.
        if (defaultLevel.equals(value) || StringDecoder._se_v1("").intern().equals(value) || StringDecoder._se_v1("").intern().equals(value)
            || StringDecoder._se_v1("").intern().equals(value) || StringDecoder._se_v1("").intern().equals(value)
            || StringDecoder._se_v1("").intern().equalsIgnoreCase(value)) {
            return defaultLevel;
        }

        // A three-character prefix, matched in any case, is dropped before the pattern check.
        if (value.regionMatches(true, 0, StringDecoder._se_v1("").intern(), 0, 3)) {
            value = value.substring(3);
        }
        // When the remainder matches the pattern, it is parsed: above 0 gives the positive level,
        // otherwise the default. Anything not matching returns empty.
        if (value.matches(StringDecoder._se_v1("").intern())) {
            return Integer.parseInt(value) > 0 ? positiveLevel : defaultLevel;
        }
        return "";
    }

    private GatIdentityBadge cachedIdentityBadge() {
        String identityKey = StringDecoder._se_v1("").intern();
        String memberKey = StringDecoder._se_v1("").intern();
        // Reads the JSON written by cacheMineHeader; when nothing is cached, null is returned and
        // the legacy path applies.
        String rawIdentity = getCachedMineHeaderValue(StringDecoder._se_v1("").intern());
        if (TextUtils.isEmpty(rawIdentity)) {
            return null;
        }

        try {
            JSONObject identity = new JSONObject(rawIdentity);
            // Rebuilds a user-shaped object, with the cached identity nested under a key and two
            // of its fields copied to the top level, so GatIdentityBadge.fromJson reads it like a
            // server user.
            JSONObject user = new JSONObject().put(StringDecoder._se_v1("").intern(), identity);
            if (identity.has(memberKey)) {
                user.put(memberKey, identity.opt(memberKey));
            }
            if (identity.has(identityKey)) {
                user.put(identityKey, identity.opt(identityKey));
            }
            return GatIdentityBadge.fromJson(user);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void cacheMineHeader(String nickname, String memberId, String vipLevel) {
        // Prefix placed before the hex colour strings; 0xffd48806, for instance, is stored as the
        // prefix followed by ffd48806.
        String colorPrefix = StringDecoder._se_v1("").intern();
        // Nothing is cached without an application context or in QA state.
        if (ApplicationLoader.applicationContext == null || isMineQaPsdState()) {
            return;
        }
        String nicknameKey = mineHeaderCacheKey(StringDecoder._se_v1("").intern());
        String memberIdKey = mineHeaderCacheKey(StringDecoder._se_v1("").intern());
        String vipLevelName = StringDecoder._se_v1("").intern();
        String vipKey = mineHeaderCacheKey(vipLevelName);
        // Empty keys mean there is no current user, so nothing is written.
        if (TextUtils.isEmpty(nicknameKey) || TextUtils.isEmpty(memberIdKey) || TextUtils.isEmpty(vipKey)) {
            return;
        }

        SharedPreferences.Editor editor = ApplicationLoader.applicationContext
            .getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE)
            .edit();
        // An empty nickname or member id leaves the earlier cached value in place.
        if (!TextUtils.isEmpty(nickname)) {
            editor.putString(nicknameKey, nickname);
        }
        if (!TextUtils.isEmpty(memberId)) {
            editor.putString(memberIdKey, memberId);
        }
        // The VIP level is always written, trimmed, with null stored as empty.
        editor.putString(vipKey, vipLevel == null ? "" : vipLevel.trim());
        // The badge is stored with its name, code, VIP flag, membership name and colours, the
        // border colour only when present. A JSON failure skips the badge, but the other values
        // are still saved.
        if (mineIdentityBadge != null) {
            try {
                JSONObject identity = new JSONObject();
                identity.put(StringDecoder._se_v1("").intern(), mineIdentityBadge.name);
                identity.put(StringDecoder._se_v1("").intern(), mineIdentityBadge.code);
                identity.put(StringDecoder._se_v1("").intern(), mineIdentityBadge.hasVip());
                identity.put(vipLevelName, mineIdentityBadge.hasVip() ? mineIdentityBadge.membershipBadge("").name : "");
                identity.put(StringDecoder._se_v1("").intern(), colorPrefix + Integer.toHexString(mineIdentityBadge.bgColor));
                identity.put(StringDecoder._se_v1("").intern(), colorPrefix + Integer.toHexString(mineIdentityBadge.textColor));
                if (mineIdentityBadge.hasBorderColor) {
                    identity.put(StringDecoder._se_v1("").intern(), colorPrefix + Integer.toHexString(mineIdentityBadge.borderColor));
                }
                editor.putString(mineHeaderCacheKey(StringDecoder._se_v1("").intern()), identity.toString());
            } catch (Exception ignored) {
            }
        }
        // Writes asynchronously; readers in this process see the new values at once through the
        // in-memory preferences.
        editor.apply();
    }

    private String getCachedMineHeaderValue(String suffix) {
        if (ApplicationLoader.applicationContext == null) {
            return "";
        }

        // Without a current user the key is empty and an empty string is returned.
        String key = mineHeaderCacheKey(suffix);
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return ApplicationLoader.applicationContext
            .getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE)
            .getString(key, "");
    }

    private String mineHeaderCacheKey(String suffix) {
        TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
        // No user, or user id 0, yields an empty key, which every caller treats as no cache.
        if (user == null || user.id == 0) {
            return "";
        }
        String separator = StringDecoder._se_v1("").intern();
        // Keys are scoped by account index and user id, so accounts never share cached header
        // values.
        return currentAccount + separator + user.id + separator + suffix;
    }

    private String userDisplayName(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        String first = user.first_name == null ? "" : user.first_name.trim();
        String last = user.last_name == null ? "" : user.last_name.trim();
        // First and last name are joined by a separator and then trimmed, so a missing part leaves
        // no stray separator at either end.
        String full = (first + StringDecoder._se_v1("").intern() + last).trim();
        // Falls back in order: full name, username, phone, then an id-based label for positive
        // ids; empty if all are empty.
        return firstNonEmpty(full, user.username, user.phone, user.id > 0 ? StringDecoder._se_v1("").intern() + user.id : "");
    }

    private String firstNonEmpty(String... values) {
        // A null array yields empty; otherwise the first non-empty argument is returned.
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private void openSelfProfile() {
        // Opens the settings screen directly on the profile; the account is set before presenting,
        // so it shows this fragment's account.
        GatSettingsActivity profileActivity = new GatSettingsActivity().openProfileDirectly();
        profileActivity.setCurrentAccount(currentAccount);
        presentFragment(profileActivity);
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        // Tab swiping is blocked while the share panel is visible, so swipes inside it do not
        // switch tabs.
        return sharePanelLayer == null || sharePanelLayer.getVisibility() != View.VISIBLE;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the avatar, which may have changed while the fragment was paused.
        bindMineAvatar(mineAvatarView, currentUser());
        // The cache is re-applied only until a server response has been applied.
        if (!mineHomeLoaded) {
            applyCachedMineHeader();
        }
        // Refreshes on every resume; loadMineHome ignores the call while a request is pending.
        loadMineHome();
    }

    @Override
    public void onPause() {
        // Closes the overlays before pausing, so they are not showing on return.
        dismissTransientOverlays();
        super.onPause();
    }

    @Override
    public void onParentScrollToTop() {
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public boolean onBackPressed(boolean pressed) {
        // An open menu or a visible share panel consumes the back press: both are dismissed and
        // false is returned instead of delegating to the base handling.
        if (menuVisible || sharePanelLayer != null && sharePanelLayer.getVisibility() == View.VISIBLE) {
            dismissTransientOverlays();
            return false;
        }
        return super.onBackPressed(pressed);
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    @Override
    public boolean onFragmentCreate() {
        // The same two ids are removed in onFragmentDestroy.
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().addObserver(this, NotificationCenter.mainUserInfoChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().removeObserver(this, NotificationCenter.mainUserInfoChanged);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Ignores other accounts, finished fragments, and calls that arrive before createView has
        // built the header.
        if (account != currentAccount || isFinished || nameView == null) {
            return;
        }
        // QA state keeps its placeholder header.
        if (isMineQaPsdState()) {
            return;
        }

        long userId = UserConfig.getInstance(currentAccount).getClientUserId();
        String name = null;
        boolean userInfoUpdated = false;
        if (id == NotificationCenter.updateInterfaces) {
            // args[0] is read as the update mask, defaulting to 0.
            int mask = args.length > 0 && args[0] instanceof Integer ? (Integer) args[0] : 0;
            // With an update list, a name update for the own user yields the formatted name, and a
            // user update for the own user marks a full reload.
            if (args.length > 1 && args[1] instanceof ArrayList) {
                ArrayList<?> updates = (ArrayList<?>) args[1];
                for (Object update : updates) {
                    if (update instanceof TLRPC.TL_updateUserName) {
                        TLRPC.TL_updateUserName userNameUpdate = (TLRPC.TL_updateUserName) update;
                        if (userNameUpdate.user_id == userId) {
                            name = ContactsController.formatName(userNameUpdate.first_name, userNameUpdate.last_name);
                        }
                    } else if (update instanceof TLRPC.TL_updateUser && ((TLRPC.TL_updateUser) update).user_id == userId) {
                        userInfoUpdated = true;
                    }
                }
            } else if ((mask & MessagesController.UPDATE_MASK_NAME) != 0) {
                // Without a list, the name bit alone re-reads the name from the current user.
                name = userDisplayName(currentUser());
            }

            // Continues only when the mask carries the name or avatar bit, or a user update for
            // the own user was seen.
            if ((mask & (MessagesController.UPDATE_MASK_NAME | MessagesController.UPDATE_MASK_AVATAR)) == 0 && !userInfoUpdated) {
                return;
            }
        } else if (id == NotificationCenter.mainUserInfoChanged) {
            // A main-user change always re-reads the display name.
            name = userDisplayName(currentUser());
        } else {
            return;
        }

        // The avatar is rebound for every accepted notification.
        bindMineAvatar(mineAvatarView, currentUser());
        if (!TextUtils.isEmpty(name)) {
            // The increment makes any in-flight mine-home response be discarded and re-requested,
            // so it cannot overwrite the new name.
            profileRevision++;
            nameView.setText(name);
            // Caches the new name while re-saving the member id and VIP level read back from the
            // cache.
            cacheMineHeader(name, getCachedMineHeaderValue(StringDecoder._se_v1("").intern()), getCachedMineHeaderValue(StringDecoder._se_v1("").intern()));
            updateHeaderValueVisibility();
            updateHeaderBadgeFrames();
        }
        if (userInfoUpdated) {
            // If a request is already pending, loadMineHome returns early, and the incremented
            // revision makes the pending response trigger the reload instead.
            profileRevision++;
            loadMineHome();
        }
    }
}
