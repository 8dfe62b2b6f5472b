/*
 * A fixed-layout exchange screen whose coordinates are in a 375 dp design space, scaled to the
 * display width. It has a hall section (balance blocks, three primary tabs, and an order panel
 * with a filter header and scrolling rows) and, only in preview mode, a mall section hosting an
 * embedded GatMallActivity. Loads go loadExchangeHall, then (preview only) a hall request and
 * applyExchangeHall, then loadExchangeOrders, applyOrders/orderFromJson, and a full rebuild by
 * buildPage. Generation counters drop stale callbacks, 20 s timeouts clear loading flags, and a 10
 * s poll silently refreshes rows while resumed. qaMode picks both the highlighted tab or filter
 * and the status sent to the server.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RadialProgressView;

/**
 * Every build method adds views at absolute design-dp positions inside FrameLayouts, so moving one
 * element means editing its numeric coordinates rather than a layout rule.
 */
public class GatExchangeHallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Values of selectedSection; only the preview build creates separate hall and mall containers,
     * so outside preview the page always stays in the hall section.
     */
    private static final int SECTION_HALL = 0;
    private static final int SECTION_MALL = 1;

    /**
     * Values of qaMode; public so callers can pass them to setInitialModeForQa and
     * requestRefreshAfterCoinOrderChanged.
     */
    public static final int MODE_TRADE = 0;
    public static final int MODE_ORDER_PROCESSING = 1;
    public static final int MODE_ORDER_DONE = 2;
    public static final int MODE_ORDER_CANCELLED = 3;
    public static final int MODE_SELL = 4;
    /**
     * Reference width for all coordinates: updateScaleFactor maps 375 design dp to the real
     * display width.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_OFFSET_DP = 38;
    private static final int TITLE_BAR_HEIGHT_DP = 47;
    private static final float PRIMARY_TAB_BAR_LEFT_DP = 9f;
    private static final float NORMALIZED_PX_TO_DP = 0.3472222f;
    private static final float PRIMARY_TAB_BUTTON_TOP_OFFSET_DP = 8.5f;
    private static final float PRIMARY_TAB_POINTER_WIDTH_DP = 15f;
    private static final float PRIMARY_TAB_POINTER_HEIGHT_DP = 13.333333f;
    private static final float PRIMARY_TAB_POINTER_TOP_OFFSET_DP = 29f;
    private static final float PRIMARY_TAB_BAR_WIDTH_DP = 358f;
    private static final float PRIMARY_TAB_BAR_HEIGHT_DP = 49f;
    private static final float PRIMARY_TAB_BUTTON_WIDTH_DP = 96f;
    private static final float PRIMARY_TAB_BUTTON_HEIGHT_DP = 32f;
    /**
     * primaryTabLeft divides the 358 dp bar into this many equal slots, each about 119.33 dp wide.
     */
    private static final int PRIMARY_TAB_COUNT = 3;
    private static final float TOP_MODE_POINTER_WIDTH_DP = 16.666666f;
    private static final float TOP_MODE_POINTER_HEIGHT_DP = 15f;
    private static final float TOP_MODE_POINTER_OVERLAP_DP = 4f;
    private static final float ORDER_PANEL_LEFT_DP = 10f;
    private static final float ORDER_PANEL_WIDTH_DP = 360f;
    private static final float ORDER_PANEL_HEIGHT_DP = 402f;
    private static final float ORDER_FILTER_HEADER_LEFT_DP = 12.333333f;
    private static final float ORDER_FILTER_HEADER_WIDTH_DP = 352.33334f;
    private static final float ORDER_FILTER_HEADER_HEIGHT_DP = 39.333332f;
    private static final float ORDER_FILTER_HEADER_TOP_OFFSET_DP = 0.6666667f;
    private static final float TRADE_PANEL_BACKGROUND_HEIGHT_DP = 399.6667f;
    private static final float TRADE_PANEL_BACKGROUND_WIDTH_DP = 352.33334f;
    private static final float TRADE_HEADER_BAR_HEIGHT_DP = 20.666668f;
    private static final float TRADE_HEADER_TOP_INSET_DP = 10.666667f;
    private static final float TRADE_NOTICE_BUTTON_WIDTH_DP = 53.333336f;
    private static final float TRADE_NOTICE_BUTTON_HEIGHT_DP = 17.333334f;
    private static final float TRADE_SLICE_SCALE_DP = 1f / 3f;

    private static final int TOP_MODE_BUTTON_WIDTH_DP = 74;
    private static final int TOP_MODE_BUTTON_HEIGHT_DP = 28;
    private static final float TOP_MODE_POINTER_CLEARANCE_DP = 11f;
    private static final int TOP_MODE_BUTTON_TEXT_DP = 12;

    private static final int ORDER_PANEL_TOP_DP = 301;
    private static final int BALANCE_HERO_TOP_DP = 80;
    private static final int MIDDLE_TABS_TOP_DP = 241;

    private static final int MODE_STRIP_HEIGHT_DP = 33;

    private static final float BALANCE_VALUE_MIN_WIDTH_DP = 52f;
    private static final float BALANCE_VALUE_HEIGHT_DP = 20f;
    private static final float BALANCE_VALUE_HORIZONTAL_PADDING_DP = 8f;

    /**
     * Multiplier from design dp to layout dp; it stays 1 until createView calls updateScaleFactor,
     * so views must not be built before that.
     */
    private float scaleFactor = 1f;
    /**
     * Static, so it is shared by every instance of this screen; -1 means no request. It is set by
     * requestRefreshAfterCoinOrderChanged and consumed by applyPendingRefreshMode.
     */
    private static int pendingRefreshMode = -1;

    /**
     * Target container for the add helpers; rebuildHallBody temporarily points it at
     * hallBodyContainer so the same helpers fill the hall body.
     */
    private FrameLayout content;
    /**
     * Held only so onPause and onFragmentDestroy can stop the paid-order observation that onResume
     * started.
     */
    private GatExchangeUnread exchangeBadgeState;
    /**
     * Created lazily by ensureMallBody the first time the mall section is shown, and cleared on
     * destroy.
     */
    private GatMallActivity embeddedMallActivity;
    /**
     * Created only by buildHybridDynamicPage; while either container is null, visibility toggles
     * and bottom-inset updates do nothing.
     */
    private FrameLayout hallBodyContainer;
    private FrameLayout mallBodyContainer;
    private FrameLayout hallModeButton;
    private FrameLayout mallModeButton;
    private ImageView topModePointer;
    /**
     * Kept so updatePaidOrderDots can recolor these two dots without a rebuild; the done and
     * cancelled dots are not kept and only change when the page is rebuilt.
     */
    private View myOrdersDot;
    private View processingOrdersDot;
    /**
     * Non-null only while a manual refresh with a progress dialog runs; cancelExchangeRefresh and
     * finishExchangeRefresh use it as the in-progress flag.
     */
    private AlertDialog refreshDialog;
    /**
     * Kept so each pending timeout can be removed from the UI thread queue before a new one is
     * posted or when the screen goes away.
     */
    private Runnable refreshTimeout;
    private Runnable orderPollTimeout;
    private Runnable hallPollTimeout;
    /**
     * Replaced on every buildPage, so the silent poll reads its scroll offset before rebuilding
     * and restores it on the new instance.
     */
    private ScrollView orderScrollView;
    /**
     * Set only by setInitialModeForQa; it switches to demo rows, the two-section layout, the real
     * hall request and the mode buttons.
     */
    private boolean qaPreview;
    private int qaMode = MODE_ORDER_PROCESSING;
    private int selectedSection = SECTION_HALL;
    /**
     * Set while a request is in flight; the poll and onResume skip new loads while either flag is
     * set.
     */
    private boolean loadingHall;
    private boolean loadingOrders;
    /**
     * False until the first onResume ends, so the reload branch there runs only on later resumes.
     */
    private boolean hasResumed;
    /**
     * Each request captures the incremented value; its callback and timeout return early once the
     * counter has moved on, which is how cancellation and newer requests make older responses be
     * ignored.
     */
    private int hallGeneration;
    private int ordersGeneration;
    /**
     * True once loadedOrders holds a server response; outside preview, ordersForMode shows no rows
     * until it is set.
     */
    private boolean hasLoadedOrders;
    /**
     * Shown by buildBalanceOverlay and replaced field by field in applyExchangeHall, keeping the
     * previous text when a key is missing.
     */
    private String walletBalance = StringDecoder.decode("").intern();
    private String lockedBalance = StringDecoder.decode("").intern();
    private String sellableBalance = StringDecoder.decode("").intern();
    /**
     * Reused in place: applyOrders clears and refills it, and ordersForMode returns this same list
     * object rather than a copy.
     */
    private final ArrayList<OrderItem> loadedOrders = new ArrayList<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final GatRecordClearController recordClearController = new GatRecordClearController(this);

    /**
     * Reposts itself every 10 s while the fragment is resumed, not finished, not in preview and
     * has a view; once any condition fails it stops rescheduling, and onResume posts it again.
     */
    private final Runnable orderPoll = new Runnable() {
        @Override
        public void run() {
            if (!isPaused() && !isFinished && !qaPreview && fragmentView != null) {
                // Skips a tick while another load is running so the silent request does not bump
                // ordersGeneration and void that load; silent mode keeps the current rows on
                // screen.
                if (selectedSection == SECTION_HALL && !loadingHall && !loadingOrders) {
                    loadExchangeOrders(fragmentView.getContext(), false, true);
                }
                // Rescheduled even when the tick skipped loading, so polling resumes once the
                // other load finishes.
                AndroidUtilities.runOnUIThread(this, 10000);
            }
        }
    };

    /**
     * View model for one order row; addDynamicOrderRow chooses background, icons and buttons
     * purely from these fields.
     */
    private static class OrderItem {
        final String orderId;
        final String side;
        /**
         * When true the row uses the blue background; otherwise the drawable id in
         * orangeBackground is used.
         */
        final boolean blue;
        final boolean positive;
        final String amount;
        final boolean wechat;
        final boolean alipay;
        final String splitLabel;
        final String actionLabel;
        final boolean actionBlue;
        final boolean showConfirmCancel;
        /**
         * A drawable resource id, not a color; it is read only when blue is false.
         */
        final int orangeBackground;
        final String time;
        /**
         * Mutable and filled after construction by orderFromJson; canCancel stays true unless the
         * server sends an allowed-methods list without the cancel method.
         */
        boolean canCancel = true;
        int unreadCount;
        boolean sellerPaid;

        /**
         * Used for demo rows: order id and time fall back to decoded constants and side is empty,
         * so these rows never send a side to the server.
         */
        OrderItem(boolean blue, boolean positive, String amount, boolean wechat, boolean alipay,
                   String splitLabel, String actionLabel, boolean actionBlue, boolean showConfirmCancel,
                   int orangeBackground) {
            this(StringDecoder.decode("").intern(), "",
                blue, positive, amount, wechat, alipay, splitLabel, actionLabel, actionBlue,
                showConfirmCancel, orangeBackground, StringDecoder.decode("").intern());
        }

        OrderItem(String orderId, String side, boolean blue, boolean positive, String amount,
                   boolean wechat, boolean alipay, String splitLabel, String actionLabel, boolean actionBlue,
                   boolean showConfirmCancel, int orangeBackground, String time) {
            this.orderId = orderId;
            this.side = side;
            this.blue = blue;
            this.positive = positive;
            this.amount = amount;
            this.wechat = wechat;
            this.alipay = alipay;
            this.splitLabel = splitLabel;
            this.actionLabel = actionLabel;
            this.actionBlue = actionBlue;
            this.showConfirmCancel = showConfirmCancel;
            this.orangeBackground = orangeBackground;
            this.time = time;
        }
    }

    /**
     * Order matters: the scale factor must be known before any s() or sf() call, and readQaMode
     * must run before buildPage decides the layout.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        readQaMode(context);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        // Header background height follows the status bar via topBackgroundHeightDp, so it covers
        // both the system bar area and the 47 dp title bar.
        root.addView(cutImage(context, R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY),
            LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(topBackgroundHeightDp()),
                Gravity.TOP | Gravity.LEFT, 0, 0, 0, 0));
        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Clearing the container references forces the preview path of buildPage to build both
        // sections from scratch when the view is recreated, instead of reusing views from a
        // discarded hierarchy.
        hallBodyContainer = null;
        mallBodyContainer = null;
        hallModeButton = null;
        mallModeButton = null;
        topModePointer = null;
        embeddedMallActivity = null;
        buildPage(context);
        // Uses the cached navigation bar height until the insets listener delivers the real bottom
        // inset.
        updateMallBottomInset(AndroidUtilities.navigationBarHeight);
        // Reserves room for the larger of navigation bar and display cutout bottom inset, and
        // returns the insets unchanged so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            updateMallBottomInset(insets.getInsets(
                WindowInsetsCompat.Type.navigationBars() |
                    WindowInsetsCompat.Type.displayCutout()).bottom);
            return insets;
        });
        // Outside preview the first load starts here; in preview the demo rows are shown and no
        // request is made until refresh or a mode change.
        if (!qaPreview && selectedSection == SECTION_HALL) {
            loadExchangeHall(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Status bar height in dp, never below 38, plus the 47 dp title bar; for example 144 px at
     * density 3 gives 48 + 47 = 95, while a shorter bar still gives 38 + 47 = 85.
     */
    private int topBackgroundHeightDp() {
        // Guards the division below when density is not yet known.
        if (AndroidUtilities.density <= 0f) {
            return 38 + 47;
        }
        int statusBarDp = Math.max(38, (int) Math.ceil(AndroidUtilities.statusBarHeight / AndroidUtilities.density));
        return statusBarDp + 47;
    }

    /**
     * Keeps the mall body clear of the bottom tab bar and system insets.
     */
    private void updateMallBottomInset(int navigationBarBottomInsetPx) {
        if (mallBodyContainer == null) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mallBodyContainer.getLayoutParams();
        int bottomInset = GatBottomTabBar.getContentBottomReservePx(navigationBarBottomInsetPx);
        // Layout params are rewritten only when the margin changes, so repeated inset dispatches
        // do not trigger extra layout passes.
        if (params.bottomMargin != bottomInset) {
            params.bottomMargin = bottomInset;
            mallBodyContainer.setLayoutParams(params);
        }
    }

    /**
     * Only a GatQaHostActivity host can pick a starting mode from a stored preference string; an
     * unknown or empty value leaves qaMode unchanged, and this method never sets qaPreview itself.
     */
    private void readQaMode(Context context) {
        if (qaPreview || !(context instanceof GatQaHostActivity)) {
            return;
        }
        String mode = context.getSharedPreferences(StringDecoder.decode("").intern(), Context.MODE_PRIVATE).getString(StringDecoder.decode("").intern(), "");
        if (StringDecoder.decode("").intern().equals(mode)) {
            qaMode = MODE_TRADE;
        } else if (StringDecoder.decode("").intern().equals(mode)) {
            qaMode = MODE_ORDER_DONE;
        } else if (StringDecoder.decode("").intern().equals(mode)) {
            qaMode = MODE_ORDER_CANCELLED;
        } else if (StringDecoder.decode("").intern().equals(mode)) {
            qaMode = MODE_ORDER_PROCESSING;
        } else if (StringDecoder.decode("").intern().equals(mode)) {
            qaMode = MODE_SELL;
        }
    }

    /**
     * Three paths: outside preview it clears content and builds a single hall page; in preview the
     * first call builds both sections; later preview calls rebuild only the hall body so the
     * embedded mall view and its state survive.
     */
    private void buildPage(Context context) {
        if (!qaPreview) {
            // Trade and sell modes have no view outside preview, so any other mode falls back to
            // the processing filter.
            if (!isOrderMode()) {
                qaMode = MODE_ORDER_PROCESSING;
            }
            // Outside preview the mall section cannot be reached, so the section is reset to hall
            // on every rebuild.
            selectedSection = SECTION_HALL;
            content.removeAllViews();
            buildTopChrome(context, TOP_OFFSET_DP);
            TextView title = text(context,
                StringDecoder.decode("").intern(),
                12, 0xff666666, false);
            title.setGravity(Gravity.CENTER);
            addViewF(content, title, DESIGN_WIDTH_DP, 32, 0, 85);
            buildDynamicOrderPanel(context, 121);
        } else if (hallBodyContainer == null || mallBodyContainer == null) {
            buildHybridDynamicPage(context);
        } else {
            rebuildHallBody(context);
            applySectionVisibility(context);
        }
    }

    /**
     * Both containers start 129 design dp down, below the title bar, mode band and shadow band;
     * top chrome is added last so it draws above both containers.
     */
    private void buildHybridDynamicPage(Context context) {
        content.removeAllViews();
        hallBodyContainer = new FrameLayout(context);
        // Fixed 900 dp height; the order list scrolls inside its own ScrollView, not this
        // container.
        addViewF(content, hallBodyContainer, DESIGN_WIDTH_DP, 900, 0, 129);
        mallBodyContainer = new FrameLayout(context);
        // Uses LayoutHelper directly because the size is MATCH_PARENT, which addViewF would scale
        // like a number; the top margin is pre-scaled with sf.
        content.addView(mallBodyContainer, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 0,
            sf(129), 0, 0));
        buildTopChrome(context, TOP_OFFSET_DP);
        rebuildHallBody(context);
        applySectionVisibility(context);
    }

    /**
     * Coordinates passed in here are relative to the container top, so 0 in this body sits 129
     * design dp below the screen top.
     */
    private void rebuildHallBody(Context context) {
        if (hallBodyContainer == null) {
            return;
        }
        hallBodyContainer.removeAllViews();
        // content is swapped so every add helper writes into the hall container; it must be
        // restored afterwards or later chrome updates would land in the wrong parent.
        FrameLayout parent = content;
        content = hallBodyContainer;
        addImageF(content, context, R.drawable.im_exchange_balance_wave,
            417, 209, -32, 0, ImageView.ScaleType.FIT_XY);
        // The wave image is added first so the balance text and tabs draw on top of it.
        buildBalanceOverlay(context, 0);
        buildMiddleTabsOverlay(context, 135.27777f);
        buildDynamicOrderPanel(context, 221);
        content = parent;
    }

    /**
     * Small icons get invisible 72 × 47 dp hit views, so taps near the icon still count; outside
     * preview it stops after the title, in preview it also adds the mode band and the hall/mall
     * buttons.
     */
    private void buildTopChrome(Context context, float topDesign) {
        addImageF(content, context, R.drawable.im_main_back_arrow,
            18, 15.67f, 20.67f, topDesign + 9.66f, ImageView.ScaleType.FIT_CENTER);
        TextView skipBack = text(context,
            StringDecoder.decode("").intern(),
            9.33f, 0xffffffff, true);
        skipBack.setGravity(Gravity.CENTER);
        addViewF(content, skipBack, 24, 13.0f, 19.33f, topDesign + 25.83f);
        // The content description changes with preview mode, so accessibility tools can tell the
        // two back behaviors apart.
        View backHit = new View(context);
        backHit.setContentDescription(qaPreview ? StringDecoder.decode("").intern() :
            StringDecoder.decode("").intern());
        backHit.setOnClickListener(v -> navigateBack());
        addViewF(content, backHit, 72, 47, 0, topDesign);

        addImageF(content, context, R.drawable.im_main_refresh,
            16, 17.67f, 330.33f, topDesign + 7.33f, ImageView.ScaleType.FIT_CENTER);
        TextView refreshLabel = text(context,
            StringDecoder.decode("").intern(),
            9.33f, 0xffffffff, true);
        refreshLabel.setGravity(Gravity.CENTER);
        addViewF(content, refreshLabel, 24, 13.0f, 325.67f, topDesign + 25.83f);
        View refreshHit = new View(context);
        refreshHit.setContentDescription(StringDecoder.decode("").intern());
        // In preview the tap is ignored; otherwise the hall section reloads with a progress dialog
        // and the mall section asks the embedded page to refresh.
        refreshHit.setOnClickListener(v -> {
            if (qaPreview) {
                return;
            }
            if (selectedSection == SECTION_HALL) {
                loadExchangeHall(context, true);
            } else if (embeddedMallActivity != null) {
                embeddedMallActivity.refreshPage();
            }
        });
        addViewF(content, refreshHit, 72, 47, 303, topDesign);

        // Letter spacing and a 2 px scaled drop shadow keep the white title readable over the
        // header image.
        TextView title = text(context,
            qaPreview ? StringDecoder.decode("").intern() :
                StringDecoder.decode("").intern(),
            20, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(0.18f);
        title.setShadowLayer(px(2), px(2), px(2), 0x99000000);
        addViewF(content, title, 180, 34, 98, topDesign + 6);

        if (!qaPreview) {
            return;
        }

        // Two white bands, 33 and 11 dp tall, form the strip behind the mode buttons; the pointer
        // later overlaps the first band's bottom edge.
        View modeBand = new View(context);
        modeBand.setBackgroundColor(0xffffffff);
        addViewF(content, modeBand, DESIGN_WIDTH_DP, 33, 0, topDesign + 47);
        View shadowBand = new View(context);
        shadowBand.setBackgroundColor(0xffffffff);
        addViewF(content, shadowBand, DESIGN_WIDTH_DP, 11, 0, topDesign + 47 + 33);

        // Centers the 28 dp buttons in the 33 dp band; with topDesign 38 this is round(38 + 47 +
        // 2.5) = 88.
        int modeBtnTop = Math.round(topDesign + 47 + 2.50f);

        // The selected flag only sets the initial look; applySectionVisibility later restyles both
        // buttons through updateModeButton.
        boolean hallSelected = selectedSection == SECTION_HALL;
        hallModeButton = textButton(context, StringDecoder.decode("").intern(),
            TOP_MODE_BUTTON_WIDTH_DP, TOP_MODE_BUTTON_HEIGHT_DP, 79, modeBtnTop, hallSelected);
        hallModeButton.setOnClickListener(v -> selectSection(context, SECTION_HALL));

        boolean mallSelected = selectedSection == SECTION_MALL;
        mallModeButton = textButton(context, StringDecoder.decode("").intern(),
            TOP_MODE_BUTTON_WIDTH_DP, TOP_MODE_BUTTON_HEIGHT_DP, 238, modeBtnTop, mallSelected);
        mallModeButton.setOnClickListener(v -> selectSection(context, SECTION_MALL));

        // Added after the buttons so the pointer image draws over them.
        addTopModePointer(context, topDesign);
    }

    /**
     * Each block takes a label x, a minimum value width and a slot: the value box is centered in
     * design space and clamped inside the slot, wallet across 12–363, locked across 12–175.5 and
     * sellable across 187.5–363.
     */
    private void buildBalanceOverlay(Context context, float topDesign) {
        String wallet = walletBalance;
        addBalanceBlockF(context, StringDecoder.decode("").intern(), wallet, 162, topDesign + 27, BALANCE_VALUE_MIN_WIDTH_DP,
            12, 363);
        String locked = lockedBalance;
        addBalanceBlockF(context, StringDecoder.decode("").intern(), locked, 79, topDesign + 78, BALANCE_VALUE_MIN_WIDTH_DP,
            12, 175.5f);
        String sellable = sellableBalance;
        addBalanceBlockF(context, StringDecoder.decode("").intern(), sellable, 217.5f,
            topDesign + 78, 81, 187.5f, 363);
    }

    /**
     * The bar sits 29 dp below topDesign and the buttons 8.5 dp below the bar; with topDesign
     * 135.28 that is a bar at 164.28 and buttons at 172.78.
     */
    private void buildMiddleTabsOverlay(Context context, float topDesign) {
        float tabTop = topDesign + 29;
        addImageF(content, context, R.drawable.im_exchange_tab_bar,
            PRIMARY_TAB_BAR_WIDTH_DP, PRIMARY_TAB_BAR_HEIGHT_DP,
            PRIMARY_TAB_BAR_LEFT_DP, tabTop, ImageView.ScaleType.FIT_XY);

        // Any of the three order filters highlights the middle tab, so the processing, done and
        // cancelled modes all share it.
        boolean orderSelected = isOrderMode();
        boolean sellSelected = qaMode == MODE_SELL;
        boolean tradeSelected = qaMode == MODE_TRADE;
        float primaryButtonWidth = 96;
        float primaryButtonHeight = 32;
        // Tab lefts come from primaryTabLeft, giving about 20.67, 140 and 259.33 dp for the three
        // slots.
        float primaryButtonTop = primaryTabTop(tabTop);
        float tradeLeft = primaryTabLeft(0);
        float orderListLeft = primaryTabLeft(1);
        float listedSellLeft = primaryTabLeft(2);
        addSegmentTabF(context, tradeSelected ? R.drawable.im_exchange_tab_selected : R.drawable.im_exchange_tab_left,
            StringDecoder.decode("").intern(),
            primaryButtonWidth, primaryButtonHeight, tradeLeft, primaryButtonTop, tradeSelected);
        addSegmentTabF(context, orderSelected ? R.drawable.im_exchange_tab_selected : R.drawable.im_exchange_tab_left,
            StringDecoder.decode("").intern(),
            primaryButtonWidth, primaryButtonHeight, orderListLeft, primaryButtonTop, orderSelected);
        addSellTabF(context, sellSelected ? R.drawable.im_exchange_tab_selected : R.drawable.im_exchange_tab_right,
            primaryButtonWidth, primaryButtonHeight, listedSellLeft, primaryButtonTop, sellSelected);

        // Any mode that is neither trade nor sell puts the pointer under the middle tab.
        float pointerLeft = tradeSelected ? tradeLeft : (sellSelected ? listedSellLeft : orderListLeft);
        // Centers the 15 dp pointer under the 96 dp button: an offset of (96 − 15) / 2 = 40.5 dp.
        addImageF(content, context, R.drawable.im_exchange_tab_pointer,
            PRIMARY_TAB_POINTER_WIDTH_DP, PRIMARY_TAB_POINTER_HEIGHT_DP,
            pointerLeft + (primaryButtonWidth - PRIMARY_TAB_POINTER_WIDTH_DP) / 2.0f,
            primaryButtonTop + PRIMARY_TAB_POINTER_TOP_OFFSET_DP,
            ImageView.ScaleType.FIT_XY);

        // Hit areas extend 3 dp past each button edge, giving 102 × 38 dp targets.
        float hitTop = primaryButtonTop - 3;
        addModeHit(context, tradeLeft - 3, hitTop, primaryButtonWidth + 6, primaryButtonHeight + 6, MODE_TRADE);
        addModeHit(context, orderListLeft - 3, hitTop, primaryButtonWidth + 6, primaryButtonHeight + 6, MODE_ORDER_PROCESSING);
        addModeHit(context, listedSellLeft - 3, hitTop, primaryButtonWidth + 6, primaryButtonHeight + 6, MODE_SELL);

        // The dot sits 8 dp inside the right edge of the middle tab; its initial visibility uses
        // only the unread count.
        GatExchangeUnread unread = GatExchangeUnread.forAccount(currentAccount);
        myOrdersDot = addUnreadDot(context, content, orderListLeft + primaryButtonWidth - 8,
            primaryButtonTop + 1, unread.count > 0, StringDecoder.decode("").intern());
        // Recolors the just-created dot right away, because addUnreadDot alone never shows the
        // paid-order state.
        updatePaidOrderDots();
    }

    /**
     * Draws the panel background, a mode-specific header and a ScrollView of rows starting 47 dp
     * below topDesign; rows are 66 dp tall with a 7 dp gap, and an empty list shows a loading or
     * empty label 166 dp down.
     */
    private void buildDynamicOrderPanel(Context context, float topDesign) {
        // The trade background is slightly narrower and offset from the standard panel, so the two
        // modes use different drawables and positions.
        if (qaMode == MODE_TRADE) {
            addImageF(content, context, R.drawable.im_exchange_trade_panel_background,
                TRADE_PANEL_BACKGROUND_WIDTH_DP, TRADE_PANEL_BACKGROUND_HEIGHT_DP,
                13.833328f, topDesign + 1.1666565f,
                ImageView.ScaleType.FIT_XY);
        } else {
            addImageF(content, context, R.drawable.im_exchange_order_panel,
                ORDER_PANEL_WIDTH_DP, ORDER_PANEL_HEIGHT_DP,
                ORDER_PANEL_LEFT_DP, topDesign, ImageView.ScaleType.FIT_XY);
        }
        // Outside preview qaMode is always an order mode here, so the trade header and the sell
        // layout only appear in preview.
        if (qaMode == MODE_TRADE) {
            addTradeHeader(context, topDesign);
        } else if (isOrderMode()) {
            addImageF(content, context, R.drawable.im_exchange_order_filter_bg,
                ORDER_FILTER_HEADER_WIDTH_DP, ORDER_FILTER_HEADER_HEIGHT_DP, ORDER_FILTER_HEADER_LEFT_DP,
                topDesign + ORDER_FILTER_HEADER_TOP_OFFSET_DP, ImageView.ScaleType.FIT_XY);
            // addFilterF subtracts 2, so the filters sit 12 dp below the panel top.
            float filterTop = topDesign + 14;
            boolean selected = qaMode == MODE_ORDER_PROCESSING;
            addFilterF(context, StringDecoder.decode("").intern(), 47, filterTop, selected);
            selected = qaMode == MODE_ORDER_DONE;
            addFilterF(context, StringDecoder.decode("").intern(), 147, filterTop, selected);
            selected = qaMode == MODE_ORDER_CANCELLED;
            addFilterF(context, StringDecoder.decode("").intern(), 246, filterTop, selected);
            GatExchangeUnread unread = GatExchangeUnread.forAccount(currentAccount);
            float dotTop = topDesign + 11;
            // The processing dot is kept for recoloring; the done and cancelled dots below are not
            // kept, so their state only changes on rebuild.
            processingOrdersDot = addUnreadDot(context, content, 110, dotTop,
                unread.processing > 0, StringDecoder.decode("").intern());
            updatePaidOrderDots();
            addUnreadDot(context, content, 195, dotTop,
                unread.done > 0, StringDecoder.decode("").intern());
            addUnreadDot(context, content, 294, dotTop,
                unread.cancelled > 0, StringDecoder.decode("").intern());
            // The clear control exists only in preview and only for finished or cancelled orders.
            if (qaPreview && (qaMode == MODE_ORDER_DONE || qaMode == MODE_ORDER_CANCELLED)) {
                addClearButtonF(context, 306, topDesign + 29);
            }
        }

        // Hit views are separate from the filter visuals; the processing hit is 66 dp wide to
        // match the wider filter that addFilterF gives one label.
        if (isOrderMode()) {
            float headerButtonTop = topDesign + 10;
            float buttonHeight = 25;
            addHeaderHit(context, 47, headerButtonTop, 66, buttonHeight, MODE_ORDER_PROCESSING);
            addHeaderHit(context, 147, headerButtonTop, 53, buttonHeight, MODE_ORDER_DONE);
            addHeaderHit(context, 246, headerButtonTop, 53, buttonHeight, MODE_ORDER_CANCELLED);
        }

        // A fresh ScrollView on each build; the old one leaves with the removed views, so its
        // scroll position must be carried over by the caller.
        orderScrollView = new ScrollView(context);
        orderScrollView.setFillViewport(false);
        orderScrollView.setClipToPadding(false);
        orderScrollView.setVerticalScrollBarEnabled(false);
        orderScrollView.setHorizontalScrollBarEnabled(false);
        orderScrollView.setVerticalFadingEdgeEnabled(false);
        orderScrollView.setHorizontalFadingEdgeEnabled(false);
        orderScrollView.setFadingEdgeLength(0);
        orderScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Rows start 47 dp under the panel top, below the filter header.
        float rowTop = topDesign + 47;
        addViewF(content, orderScrollView, 332, 345, 19, rowTop);

        FrameLayout rows = new FrameLayout(context);
        List<OrderItem> orders = ordersForMode();
        // 73 dp per row; four orders give a 292 dp scroll content before scaling.
        int rowHeight = 66 + 7;
        int rowsHeight = orders.size() * rowHeight;
        orderScrollView.addView(rows, LayoutHelper.createScroll(ViewGroup.LayoutParams.MATCH_PARENT,
            s(rowsHeight), Gravity.TOP));
        for (int i = 0; i < orders.size(); i++) {
            addDynamicOrderRow(context, rows, orders.get(i), i * rowHeight);
        }
        // While loadingOrders is set the label reads as loading; otherwise it is the empty-list
        // text.
        if (orders.isEmpty()) {
            addEmptyStateF(context, loadingOrders
                    ? StringDecoder.decode("").intern()
                    : StringDecoder.decode("").intern(),
                topDesign + 166);
        }
    }

    /**
     * Builds the header with absolute tops (top bar at TOP_OFFSET_DP, title at 44) and integer
     * coordinates rounded by s(), unlike buildTopChrome which takes the top as a parameter.
     */
    private void buildTop(Context context) {
        addImage(content, context, R.drawable.im_main_top_bg, DESIGN_WIDTH_DP, 47, 0, TOP_OFFSET_DP, ImageView.ScaleType.FIT_XY);
        ImageView back = addImage(content, context, R.drawable.im_exchange_back_arrow, 17, 20, 20, 56, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> navigateBack());
        TextView title = text(context,
            qaPreview ? StringDecoder.decode("").intern() :
                StringDecoder.decode("").intern(),
            20, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(0.18f);
        title.setShadowLayer(px(2), px(2), px(2), 0x99000000);
        addView(content, title, 180, 34, 98, 44);

        // As in buildTopChrome, the mode band and section buttons appear only in preview.
        if (!qaPreview) {
            return;
        }

        View modeBand = new View(context);
        modeBand.setBackgroundColor(0xffffffff);
        addView(content, modeBand, DESIGN_WIDTH_DP, 33, 0, 85);
        View shadowBand = new View(context);
        shadowBand.setBackgroundColor(0xffffffff);
        addViewF(content, shadowBand, DESIGN_WIDTH_DP, 11, 0, 118);

        boolean hallSelected = selectedSection == SECTION_HALL;
        hallModeButton = textButton(context, StringDecoder.decode("").intern(),
            TOP_MODE_BUTTON_WIDTH_DP, TOP_MODE_BUTTON_HEIGHT_DP, 79, 91, hallSelected);
        hallModeButton.setOnClickListener(v -> selectSection(context, SECTION_HALL));

        boolean mallSelected = selectedSection == SECTION_MALL;
        mallModeButton = textButton(context, StringDecoder.decode("").intern(),
            TOP_MODE_BUTTON_WIDTH_DP, TOP_MODE_BUTTON_HEIGHT_DP, 238, 91, mallSelected);
        mallModeButton.setOnClickListener(v -> selectSection(context, SECTION_MALL));

        addTopModePointer(context, TOP_OFFSET_DP);
    }

    /**
     * The pointer's top is the bottom of the 33 dp band minus a 4 dp overlap, so its tip sits
     * across the band edge.
     */
    private void addTopModePointer(Context context, float topDesign) {
        topModePointer = addImageF(content, context, R.drawable.im_exchange_mode_pointer,
            TOP_MODE_POINTER_WIDTH_DP, TOP_MODE_POINTER_HEIGHT_DP, topModePointerLeft(),
            topDesign + 47 + 33 - TOP_MODE_POINTER_OVERLAP_DP, ImageView.ScaleType.FIT_XY);
    }

    /**
     * Centers the 16.67 dp pointer under the selected 74 dp button: hall gives 79 + 37 − 8.33 =
     * 107.67 dp, mall gives 238 + 37 − 8.33 = 266.67 dp.
     */
    private float topModePointerLeft() {
        float centeredButtonLeft = selectedSection == SECTION_MALL ? 238 : 79;
        float slotCenter = centeredButtonLeft + TOP_MODE_BUTTON_WIDTH_DP / 2.0f;
        return slotCenter - TOP_MODE_POINTER_WIDTH_DP / 2.0f;
    }

    /**
     * Fixed-position balance blocks with absolute tops and decoded placeholder values for wallet
     * and locked; only the sellable value comes from a field.
     */
    private void buildBalanceHero(Context context) {
        addImage(content, context, R.drawable.im_exchange_balance_wave, 417, 209, -32, 118, ImageView.ScaleType.FIT_XY);
        addBalanceBlockF(context, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 162, 145,
            BALANCE_VALUE_MIN_WIDTH_DP, 12, 363);
        addBalanceBlockF(context, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 79, 196,
            BALANCE_VALUE_MIN_WIDTH_DP, 12, 175.5f);
        String sellBalance = sellableBalance;
        addBalanceBlockF(context, StringDecoder.decode("").intern(), sellBalance, 217, 196,
            BALANCE_VALUE_MIN_WIDTH_DP + 29, 187.5f, 363);
    }

    /**
     * Static tab strip with the middle tab always drawn selected; only the sell slot gets a hit
     * view, and it opens the sell page.
     */
    private void buildMiddleTabs(Context context) {
        addImageF(content, context, R.drawable.im_exchange_tab_bar,
            PRIMARY_TAB_BAR_WIDTH_DP, PRIMARY_TAB_BAR_HEIGHT_DP,
            PRIMARY_TAB_BAR_LEFT_DP, 279, ImageView.ScaleType.FIT_XY);
        float tabTop = primaryTabTop(279);
        float tradeLeft = primaryTabLeft(0);
        float historyLeft = primaryTabLeft(1);
        float listLeft = primaryTabLeft(2);
        addSegmentTabF(context, R.drawable.im_exchange_tab_left,
            StringDecoder.decode("").intern(),
            96, 32, tradeLeft, tabTop, false);
        addSegmentTabF(context, R.drawable.im_exchange_tab_selected,
            StringDecoder.decode("").intern(),
            96, 32, historyLeft, tabTop, true);
        addSellTabF(context, R.drawable.im_exchange_tab_right, 96, 32, listLeft, tabTop, false);
        // The hit is 6 dp larger than the 96 × 32 tab and shifted 3 dp up and left so it surrounds
        // the tab.
        View sell = new View(context);
        sell.setClickable(true);
        sell.setOnClickListener(v -> openSellCoinPage());
        addViewF(content, sell, 102, 38, listLeft - 3, tabTop - 3);
    }

    /**
     * Fixed panel with hard-coded filters, a clear control and four sample rows at absolute tops.
     */
    private void buildOrderPanel(Context context) {
        addImage(content, context, R.drawable.im_exchange_order_panel, 360, 402, 10, 339, ImageView.ScaleType.FIT_XY);
        addFilter(context, StringDecoder.decode("").intern(), 47, 351, true);
        addFilter(context, StringDecoder.decode("").intern(), 147, 351, false);
        addFilter(context, StringDecoder.decode("").intern(), 246, 351, false);

        FrameLayout clear = new FrameLayout(context);
        addView(content, clear, 47, 15, 306, 361);
        clear.addView(cutImage(context, R.drawable.im_exchange_clear_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        clear.addView(cutImage(context, R.drawable.im_exchange_clear_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(9), s(9), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(4), 0, 0, 0));
        TextView clearText = text(context,
            StringDecoder.decode("").intern(),
            8, 0xffffffff, true);
        clearText.setGravity(Gravity.CENTER_VERTICAL);
        clear.addView(clearText, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, s(13), 0, 0, 0));

        // Each addOrderRow call offsets its own views from top, so these tops are 72–73 dp apart
        // like the dynamic rows.
        addOrderRow(context, true, true, 348, StringDecoder.decode("").intern(), true, false,
            true);
        addOrderRow(context, false, false, 421, StringDecoder.decode("").intern(), true, false,
            false);
        addOrderRow(context, true, true, 493, StringDecoder.decode("").intern(), true, true,
            true);
        addOrderRow(context, false, false, 566, StringDecoder.decode("").intern(), true, true,
            false);
    }

    /**
     * Unlike addModeHit, it does not skip the current mode, so tapping the selected filter still
     * rebuilds or reloads.
     */
    private void addHeaderHit(Context context, float x, float y, float w, float h, int mode) {
        View hit = new View(context);
        hit.setClickable(true);
        // In preview the demo rows are rebuilt for the new mode; otherwise a server load starts,
        // which also cancels any progress refresh.
        hit.setOnClickListener(v -> {
            qaMode = mode;
            if (qaPreview) {
                buildPage(context);
            } else {
                loadExchangeOrders(context);
            }
        });
        addViewF(content, hit, w, h, x, y);
    }

    /**
     * Text size is in dip multiplied by scaleFactor, so text grows with screen width like the
     * layout; font padding is off so text fits tight fixed-height boxes.
     */
    private TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView tv = new TextView(context);
        tv.setText(value);
        tv.setTextColor(color);
        // sf is used rather than px because setTextSize with COMPLEX_UNIT_DIP applies the density
        // itself.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size));
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(false);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return tv;
    }

    /**
     * Coordinates are integers rounded through s(); the label must stay child 0 because
     * updateModeButton restyles it by index.
     */
    private FrameLayout textButton(Context context, String value, int w, int h, int x, int y, boolean selected) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        addView(content, button, w, h, x, y);
        button.setBackground(labelBackground(selected ? 0xff58aef4 : 0xfff6f6f6,
            px(3), selected ? 0xffffffff : 0xff777777));
        TextView label = text(context, value, TOP_MODE_BUTTON_TEXT_DP, selected ? 0xffffffff : 0xff0036b8, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        label.setPadding(px(8), 0, px(8), 0);
        label.setLetterSpacing(0.0f);
        label.setShadowLayer(px(1), px(1), px(1), selected ? 0x66000000 : 0x22000000);
        button.addView(label, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    /**
     * The label is valueW + 18 dp wide and moved 9 dp left so it centers over the value; the value
     * sits in a frame spanning the whole slot whose onMeasure sizes and places the value box.
     */
    private void addBalanceBlockF(Context context, String label, String value, float x, float y, float valueW,
                                  float slotLeft, float slotRight) {
        // The one-pixel white shadow below gives the dark red label an embossed look on the wave
        // background.
        TextView title = text(context, label, 11, 0xff7e0000, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(1), 0, px(1), 0xffffffff);
        addViewF(content, title, valueW + 18, 18, x - 9, y);
        TextView valueView = text(context, value, 13, 0xff000000, true);
        valueView.setGravity(Gravity.CENTER);
        valueView.setSingleLine(true);
        valueView.setPadding(px(BALANCE_VALUE_HORIZONTAL_PADDING_DP), 0, px(BALANCE_VALUE_HORIZONTAL_PADDING_DP), 0);
        valueView.setMinHeight(px(BALANCE_VALUE_HEIGHT_DP));
        valueView.setBackground(labelBackground(0xffffffff, px(3), 0xff555555));
        // Measurement is redone on every layout pass, so a new balance string is sized correctly
        // once the view is measured again.
        FrameLayout valueFrame = new FrameLayout(context) {
            private final Paint valuePaint = new Paint();

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // parentWidth is the slot width in pixels, which bounds the value box.
                int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                String text = valueView.getText().toString();
                // Copies the current text paint but resets the horizontal scale, so the natural
                // text width is measured rather than a width already shrunk on an earlier pass.
                valuePaint.set(valueView.getPaint());
                valuePaint.setTextScaleX(1.0f);
                float textWidth = valuePaint.measureText(text);
                // Adds the compound padding and one extra pixel of rounding slack to the
                // rounded-up text width.
                int measuredTextWidth = (int) Math.ceil(textWidth) +
                    valueView.getCompoundPaddingLeft() + valueView.getCompoundPaddingRight() + 1;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) valueView.getLayoutParams();
                // The box is at least the larger of valueW and 52 dp, grows to fit the text, and
                // never exceeds the slot; for example an 81 dp minimum stays 81 dp for short text.
                lp.width = Math.min(parentWidth, Math.max(px(Math.max(valueW, BALANCE_VALUE_MIN_WIDTH_DP)),
                    measuredTextWidth));
                // The box centers on x + valueW / 2 measured from the slot's left edge; for the
                // wallet block that is 162 + 26 − 12 = 176 dp, minus half the box width in pixels.
                int centeredLeft = px(x + valueW / 2.0f - slotLeft) - lp.width / 2;
                // Clamps the box so it stays fully inside the slot even when centering would push
                // it past an edge.
                lp.leftMargin = Math.max(0, Math.min(parentWidth - lp.width, centeredLeft));
                // Width left for glyphs after padding and slack, never below one pixel so the fit
                // test stays meaningful.
                float availableWidth = Math.max(1, lp.width - valueView.getCompoundPaddingLeft() -
                    valueView.getCompoundPaddingRight() - 1);
                float scaleX = 1.0f;
                if (textWidth > availableWidth) {
                    // narrow the text horizontally until it fits the value box
                    float low = 0.0f;
                    float high = 1.0f;
                    // Eight halvings of the scale range give a resolution of 1/256; low always
                    // holds the largest tested scale whose text fits, so the value shrinks as
                    // little as possible.
                    for (int i = 0; i < 8; i++) {
                        float candidate = (low + high) / 2.0f;
                        valuePaint.setTextScaleX(candidate);
                        if (valuePaint.measureText(text) <= availableWidth) {
                            low = candidate;
                        } else {
                            high = candidate;
                        }
                    }
                    scaleX = low;
                }
                // Set only on a real change, because setTextScaleX requests another layout and
                // setting it on every pass would keep re-measuring.
                if (Math.abs(valueView.getTextScaleX() - scaleX) > 0.0001f) {
                    valueView.setTextScaleX(scaleX);
                }
                // Called after the layout params are updated so the child is measured with its new
                // width and margin in the same pass.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // WRAP_CONTENT is only the starting size; onMeasure replaces the width on every pass.
        valueFrame.addView(valueView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // The frame spans the slot from slotLeft to slotRight and sits 25 dp under the label top.
        content.addView(valueFrame, LayoutHelper.createFrame((slotRight - slotLeft) * scaleFactor,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT,
            slotLeft * scaleFactor, (y + 25) * scaleFactor, 0, 0));
    }

    /**
     * Shared factory for every image in the page; callers pick the scale type, FIT_XY for
     * stretched art and FIT_CENTER for icons.
     */
    private ImageView cutImage(Context context, int res, ImageView.ScaleType type) {
        ImageView image = new ImageView(context);
        image.setImageResource(res);
        image.setScaleType(type);
        return image;
    }

    private ImageView addImage(FrameLayout parent, Context context, int res, int w, int h, int x, int y, ImageView.ScaleType type) {
        ImageView image = cutImage(context, res, type);
        addView(parent, image, w, h, x, y);
        return image;
    }

    private ImageView addImageF(FrameLayout parent, Context context, int res, float w, float h, float x, float y, ImageView.ScaleType type) {
        ImageView image = cutImage(context, res, type);
        addViewF(parent, image, w, h, x, y);
        return image;
    }

    /**
     * Integer variant: each value is rounded through s(), which passes -1 and -2 through so
     * MATCH_PARENT and WRAP_CONTENT still work.
     */
    private void addView(FrameLayout parent, View view, int w, int h, int x, int y) {
        parent.addView(view, LayoutHelper.createFrame(s(w), s(h), Gravity.TOP | Gravity.LEFT, s(x), s(y), 0, 0));
    }

    /**
     * Float variant: every value is multiplied by scaleFactor without rounding, so it suits only
     * explicit design sizes, not the MATCH_PARENT or WRAP_CONTENT constants.
     */
    private void addViewF(FrameLayout parent, View view, float w, float h, float x, float y) {
        parent.addView(view, LayoutHelper.createFrame(w * scaleFactor, h * scaleFactor, Gravity.TOP | Gravity.LEFT,
            x * scaleFactor, y * scaleFactor, 0, 0));
    }

    /**
     * Trade mode header: the two notice buttons are placed 10.67 dp below the panel top.
     */
    private void addTradeHeader(Context context, float topDesign) {
        float rowTop = topDesign + TRADE_HEADER_TOP_INSET_DP;
        addExchangeNoticeButton(context, rowTop);
    }

    /**
     * Two 92 × 30 dp buttons at x 90 and 218; the left one opens the notice dialog and the right
     * one opens the help list.
     */
    private void addExchangeNoticeButton(Context context, float rowTop) {
        float buttonW = 92;
        float sellX = 90;
        float buyX = 218;
        float buttonH = 30;
        // Buttons start 5 dp above the header row so their 30 dp height centers on it.
        float buttonTop = rowTop - 5;

        FrameLayout sell = new FrameLayout(context);
        sell.setClickable(true);
        sell.setOnClickListener(v -> showExchangeNotice());
        addViewF(content, sell, buttonW, buttonH, sellX, buttonTop);
        sell.addView(cutImage(context, R.drawable.im_exchange_notice_button_bg,
            ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView sellText = text(context,
            StringDecoder.decode("").intern(),
            13, 0xff111111, true);
        sellText.setGravity(Gravity.CENTER_VERTICAL);
        sellText.setSingleLine(true);
        sellText.setIncludeFontPadding(false);
        sellText.setTextScaleX(0.95f);
        sell.addView(sellText, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT,
            s(9), 0, 0, 0));
        ImageView arrow = cutImage(context, R.drawable.msg_arrowright, ImageView.ScaleType.FIT_CENTER);
        arrow.setColorFilter(0xff111111);
        sell.addView(arrow, LayoutHelper.createFrame(sf(24), sf(24), Gravity.RIGHT | Gravity.CENTER_VERTICAL,
            0, 0, sf(5), 0));

        // This button uses the drawable as its own background instead of a child image, so its
        // text and icon draw directly on it.
        FrameLayout buy = new FrameLayout(context);
        buy.setBackgroundResource(R.drawable.im_exchange_notice_button_bg);
        buy.setOnClickListener(v -> showExchangeHelp());
        addViewF(content, buy, buttonW, buttonH, buyX, buttonTop);
        TextView buyText = text(context,
            StringDecoder.decode("").intern(),
            13, 0xff111111, true);
        buyText.setGravity(Gravity.CENTER_VERTICAL);
        buyText.setSingleLine(true);
        buyText.setTextScaleX(0.95f);
        buy.addView(buyText, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT,
            s(9), 0, 0, 0));
        ImageView icon = cutImage(context, R.drawable.msg_help, ImageView.ScaleType.FIT_CENTER);
        icon.setColorFilter(0xff111111);
        buy.addView(icon, LayoutHelper.createFrame(sf(18), sf(18), Gravity.RIGHT | Gravity.CENTER_VERTICAL,
            0, 0, sf(8), 0));
    }

    /**
     * Long notice text is wrapped in a padded ScrollView with a light blue vertical gradient so it
     * can scroll inside the dialog.
     */
    private void showExchangeNotice() {
        if (getParentActivity() == null) {
            return;
        }
        Activity activity = getParentActivity();
        ScrollView scroll = new ScrollView(activity);
        scroll.setPadding(px(16), px(12), px(16), px(12));
        // The gradient runs top to bottom between two light blues.
        scroll.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xffe5f6ff, 0xffbedbfc }));
        TextView body = text(activity,
            StringDecoder.decode("").intern(),
            15, 0xff9b2525, false);
        body.setLineSpacing(px(4), 1.0f);
        scroll.addView(body, LayoutHelper.createScroll(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        showDialog(new AlertDialog.Builder(activity)
            .setTitle(StringDecoder.decode("").intern())
            .setView(scroll)
            .setPositiveButton(StringDecoder.decode("").intern(), null)
            .create());
    }

    /**
     * Invisible 84 × 33 dp tap target at x 145, 10 dp below the given row top, that opens the same
     * notice as the left button.
     */
    private void addExchangeNoticeHit(Context context, float rowTop) {
        float buttonW = 84;
        float buttonH = 33;
        float buttonLeft = 145;
        View hit = new View(context);
        hit.setClickable(true);
        hit.setOnClickListener(v -> showExchangeNotice());
        addViewF(content, hit, buttonW, buttonH, buttonLeft, rowTop + 10);
    }

    /**
     * The sell slot never changes qaMode; it only opens the sell page, which outside preview shows
     * a modal instead.
     */
    private void addModeHit(Context context, float x, float y, float w, float h, int mode) {
        View hit = new View(context);
        hit.setClickable(true);
        hit.setOnClickListener(v -> {
            // Returns before the mode checks, so the highlighted tab stays on its previous mode.
            if (mode == MODE_SELL) {
                openSellCoinPage();
                return;
            }
            // Tapping the already selected tab does nothing here, unlike the filter hits in
            // addHeaderHit.
            if (qaMode == mode) {
                return;
            }
            qaMode = mode;
            if (qaPreview) {
                buildPage(context);
            } else {
                loadExchangeOrders(context);
            }
        });
        addViewF(content, hit, w, h, x, y);
    }

    /**
     * Item 0 shows fixed help text; any other item shows the text returned by
     * GatBuyCoinActivity.sellCoinHelpText.
     */
    private void showExchangeHelp() {
        if (getParentActivity() == null) {
            return;
        }
        showDialog(new AlertDialog.Builder(getParentActivity())
            .setTitle(StringDecoder.decode("").intern())
            .setItems(new CharSequence[] {
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern() },
                (dialog, which) -> {
                    // which is the tapped item index in the list passed to setItems.
                    if (which == 0) {
                        showModal(StringDecoder.decode("").intern(),
                            StringDecoder.decode("").intern());
                    } else {
                        showModal(StringDecoder.decode("").intern(), GatBuyCoinActivity.sellCoinHelpText());
                    }
                })
            .setNegativeButton(StringDecoder.decode("").intern(), null)
            .create());
    }

    /**
     * Quietly does nothing while the fragment has no parent activity, so callbacks arriving after
     * detach need no extra check.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decode("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * A 7 × 7 dp red oval; GONE rather than INVISIBLE when hidden, though in a FrameLayout with
     * absolute margins this does not shift other views.
     */
    private View addUnreadDot(Context context, FrameLayout parent, float x, float y, boolean visible, String contentDescription) {
        View dot = new View(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(0xffff0000);
        dot.setBackground(shape);
        dot.setContentDescription(contentDescription);
        // The caller receives the dot so it can recolor or hide it later; the background must stay
        // a GradientDrawable because updatePaidOrderDot casts it.
        dot.setVisibility(visible ? View.VISIBLE : View.GONE);
        addViewF(parent, dot, 7, 7, x, y);
        return dot;
    }

    /**
     * y is the row top inside the rows frame; views are added in drawing order, so the action
     * buttons on the right are added after the 224 dp detail hit and receive their own taps.
     */
    private void addDynamicOrderRow(Context context, FrameLayout parent, OrderItem order, int y) {
        addImage(parent, context, order.blue
                ? R.drawable.im_exchange_order_row_blue
                : order.orangeBackground,
            332, 66, 0, y, ImageView.ScaleType.FIT_XY);
        // The unread dot sits 319 dp from the row's left edge and is hidden while the seller has
        // paid, even when unread messages exist.
        addUnreadDot(context, parent, ORDER_PANEL_WIDTH_DP - 41, y + 5,
            order.unreadCount > 0 && !order.sellerPaid,
            StringDecoder.decode("").intern());
        // A row whose action label equals this decoded label gets the purchase button below
        // instead of the detail hit.
        String buyAction = StringDecoder.decode("").intern();
        if (!buyAction.equals(order.actionLabel)) {
            addOrderDetailHit(context, parent, order, y);
        }
        // The order icon is added after the detail hit, so it draws above it while taps still
        // reach the hit view.
        addImage(parent, context, R.drawable.im_exchange_order_icon, 34, 29, 11, y + 17, ImageView.ScaleType.FIT_CENTER);
        // Paid badge: a green 88 × 16 dp pill near the top right of the row.
        if (order.sellerPaid) {
            TextView paid = text(context,
                StringDecoder.decode("").intern(),
                10, 0xffffffff, true);
            paid.setGravity(Gravity.CENTER);
            paid.setSingleLine(true);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xff15803d);
            // The corner radius passes the scaled value through s() and then AndroidUtilities.dp,
            // converting to pixels.
            background.setCornerRadius(AndroidUtilities.dp(s(4)));
            paid.setBackground(background);
            addView(parent, paid, 88, 16, 226, y + 3);
        }

        // Positive amounts are drawn in dark red and others in black; a slight horizontal squeeze
        // keeps long amounts inside the 100 dp box.
        TextView amount = text(context, order.amount, 18, order.positive ? 0xff990000 : 0xff000000, true);
        amount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        amount.setTextScaleX(0.94f);
        addView(parent, amount, 100, 28, 71, y + 18);
        TextView time = text(context, order.time, 8, 0xff333333, false);
        time.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(parent, time, 120, 16, 16, y + 45);

        // With both payment icons the pair starts at 158 and 186 (28 dp apart); a single icon sits
        // alone at 170.
        int iconX = order.wechat && order.alipay ? 158 : 170;
        if (order.wechat) {
            addImage(parent, context, R.drawable.im_exchange_wechat, 21, 21, iconX, y + 23, ImageView.ScaleType.FIT_CENTER);
            iconX += 28;
        }
        if (order.alipay) {
            addImage(parent, context, R.drawable.im_exchange_alipay, 21, 21, iconX, y + 23, ImageView.ScaleType.FIT_CENTER);
        }

        // Three outcomes: the purchase label gets a button and returns, any other label becomes a
        // pill that opens the order detail, and a null label with showConfirmCancel gets confirm
        // and cancel buttons.
        if (order.actionLabel != null) {
            if (buyAction.equals(order.actionLabel)) {
                FrameLayout button = new FrameLayout(context);
                button.setClickable(true);
                button.setOnClickListener(v -> openBuyCoinFromOrder(order));
                addView(parent, button, 52, 33, 276, y + 13);
                button.addView(cutImage(context, R.drawable.im_exchange_purchase_button_bg,
                        ImageView.ScaleType.FIT_XY),
                    LayoutHelper.createFrame(s(42), s(27), Gravity.CENTER));
                TextView label = text(context, order.actionLabel,
                    13, 0xffffffff, true);
                label.setGravity(Gravity.CENTER);
                button.addView(label, LayoutHelper.createFrame(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return;
            }
            // Blue pill for one status and red for the rest, as decided by actionBlue in
            // orderFromJson.
            TextView action = text(context, order.actionLabel, 13, 0xffffffff, true);
            action.setGravity(Gravity.CENTER);
            action.setSingleLine(true);
            action.setBackgroundResource(order.actionBlue
                ? R.drawable.im_exchange_action_cancel
                : R.drawable.im_exchange_status_red);
            action.setOnClickListener(v -> openExchangeOrderDetail(order));
            // One label is wider; its pill is 68 dp wide at x 254, so its right edge stays at 322
            // like the 52 dp pill at 270.
            boolean wide = StringDecoder.decode("").intern().equals(order.actionLabel);
            // When the paid badge is shown the pill moves 5 dp lower (from y + 18 to y + 23) to
            // sit below it.
            addView(parent, action, wide ? 68 : 52, 27, wide ? 254 : 270,
                y + (order.sellerPaid ? 23 : 18));
        } else if (order.showConfirmCancel) {
            TextView confirm = text(context,
                StringDecoder.decode("").intern(), 13, 0xffffffff, true);
            confirm.setGravity(Gravity.CENTER);
            confirm.setBackgroundResource(R.drawable.im_exchange_action_confirm);
            confirm.setClickable(true);
            confirm.setOnClickListener(v -> confirmExchangeOrder(context, order));
            addView(parent, confirm, 44, 26, 274, y + 23);
            TextView cancel = text(context,
                StringDecoder.decode("").intern(), 13, 0xffffffff, true);
            cancel.setGravity(Gravity.CENTER);
            cancel.setBackgroundResource(R.drawable.im_exchange_action_cancel);
            cancel.setClickable(true);
            cancel.setOnClickListener(v -> cancelExchangeOrder(context, order));
            // The cancel view is always built but only attached when canCancel is true, so the
            // button disappears when the server disallows cancelling.
            if (order.canCancel) {
                addView(parent, cancel, 44, 26, 220, y + 23);
            }
        }
    }

    /**
     * Confirming asks first in a dialog and only then sends the update; cancelling in
     * cancelExchangeOrder sends at once.
     */
    private void confirmExchangeOrder(Context context, OrderItem order) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(StringDecoder.decode("").intern())
            .setMessage(StringDecoder.decode("").intern())
            .setNegativeButton(StringDecoder.decode("").intern(), null)
            .setPositiveButton(StringDecoder.decode("").intern(), (d, w) -> updateExchangeOrder(context,
                StringDecoder.decode("").intern(), order))
            .create();
        showDialog(dialog);
    }

    /**
     * Sends the cancel method for the order without a confirmation dialog.
     */
    private void cancelExchangeOrder(Context context, OrderItem order) {
        updateExchangeOrder(context, StringDecoder.decode("").intern(), order);
    }

    /**
     * Sends the order id, the side when known, and the status of the current mode; on success the
     * unread tracker is told about the finished order and the list reloads, and on failure a
     * message shows only when the server gave one.
     */
    private void updateExchangeOrder(Context context, String method, OrderItem order) {
        String title = StringDecoder.decode("").intern();
        // Demo rows built by the short constructor may lack a real id, so this check stops the
        // request before it is built.
        if (order == null || TextUtils.isEmpty(order.orderId)) {
            showModal(title, StringDecoder.decode("").intern());
            return;
        }
        // JSON building is wrapped in try because JSONObject.put declares a checked exception; a
        // failure shows an error instead of sending.
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decode("").intern(), order.orderId);
            if (!TextUtils.isEmpty(order.side)) {
                params.put(StringDecoder.decode("").intern(), order.side);
            }
            params.put(StringDecoder.decode("").intern(), statusForMode());
        } catch (Exception e) {
            showModal(title, StringDecoder.decode("").intern());
            return;
        }
        // Captured before the request so the tracker is updated for the account that placed it,
        // even if the user changes later.
        long clientUserId = getUserConfig().getClientUserId();
        protocolRepository.invokeBizRaw(method, params, (ok, message, data) -> {
            // The whole-list reload also cancels any running progress refresh.
            if (ok) {
                GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(clientUserId,
                    order.orderId, data != null ? data.optJSONObject(StringDecoder.decode("").intern()) : null);
                loadExchangeOrders(context);
            } else if (!TextUtils.isEmpty(message)) {
                showModal(StringDecoder.decode("").intern(), GatUserMessage.forDisplay(message,
                    StringDecoder.decode("").intern()));
            }
        });
    }

    /**
     * A 47 × 15 dp clear control with background, icon and label that opens the clear-records
     * flow.
     */
    private void addClearButtonF(Context context, float x, float y) {
        FrameLayout clear = new FrameLayout(context);
        clear.setClickable(true);
        clear.setOnClickListener(v -> clearExchangeOrders(context));
        addViewF(content, clear, 47, 15, x, y);
        clear.addView(cutImage(context, R.drawable.im_exchange_clear_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        clear.addView(cutImage(context, R.drawable.im_exchange_clear_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(9), s(9), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(4), 0, 0, 0));
        TextView label = text(context,
            StringDecoder.decode("").intern(), 8, 0xffffffff, true);
        label.setGravity(Gravity.CENTER_VERTICAL);
        clear.addView(label, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, s(13), 0, 0, 0));
    }

    /**
     * The controller shows its own flow; after a clear it runs the callback, which reloads the
     * order list.
     */
    private void clearExchangeOrders(Context context) {
        recordClearController.show(context, StringDecoder.decode("").intern(), qaPreview,
            () -> loadExchangeOrders(context));
    }

    /**
     * Tapping the current section does nothing; otherwise any progress refresh is dropped first so
     * its dialog does not outlive the switch.
     */
    private void selectSection(Context context, int section) {
        if (selectedSection == section) {
            return;
        }
        // Must run before the section changes, because the refresh callbacks check selectedSection
        // to decide whether to show results.
        cancelExchangeRefresh();
        selectedSection = section;
        // A mode requested by another screen while the mall was showing is applied when the user
        // returns to the hall.
        if (selectedSection == SECTION_HALL) {
            applyPendingRefreshMode();
        }
        applySectionVisibility(context);
        // Each switch to the mall resets the embedded page to its default view.
        if (selectedSection == SECTION_MALL && embeddedMallActivity != null) {
            embeddedMallActivity.showDefaultMallPage();
        }
        // Only non-preview hall returns trigger a reload; in preview the demo rows stay as they
        // are.
        if (selectedSection == SECTION_HALL && !qaPreview) {
            loadExchangeHall(context);
        }
    }

    /**
     * Builds the mall body on first use, then toggles the two containers and restyles the buttons
     * and pointer for the current section.
     */
    private void applySectionVisibility(Context context) {
        if (selectedSection == SECTION_MALL) {
            ensureMallBody(context);
        }
        if (hallBodyContainer != null) {
            hallBodyContainer.setVisibility(selectedSection == SECTION_HALL ? View.VISIBLE : View.GONE);
        }
        if (mallBodyContainer != null) {
            mallBodyContainer.setVisibility(selectedSection == SECTION_MALL ? View.VISIBLE : View.GONE);
        }
        updateModeButton(hallModeButton, selectedSection == SECTION_HALL);
        updateModeButton(mallModeButton, selectedSection == SECTION_MALL);
        updateTopModePointer();
    }

    /**
     * Needs the mall container and builds the embedded page at most once per view; the parent
     * layout is set before createView so the embedded fragment can present and close screens.
     */
    private void ensureMallBody(Context context) {
        if (mallBodyContainer == null || embeddedMallActivity != null) {
            return;
        }
        embeddedMallActivity = new GatMallActivity().setEmbeddedMode();
        // The embedded page shares this fragment's parent layout instead of being pushed as its
        // own screen.
        embeddedMallActivity.setParentLayout(getParentLayout());
        View mallView = embeddedMallActivity.createView(context);
        mallBodyContainer.addView(mallView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Restyles a mode button in place; the label must be child 0, as textButton builds it.
     */
    private void updateModeButton(FrameLayout button, boolean selected) {
        if (button == null) {
            return;
        }
        button.setBackground(labelBackground(selected ? 0xff58aef4 : 0xfff6f6f6,
            px(3), selected ? 0xffffffff : 0xff777777));
        // Buttons without a TextView first child keep their new background but no label restyling.
        if (button.getChildCount() <= 0 || !(button.getChildAt(0) instanceof TextView)) {
            return;
        }
        TextView label = (TextView) button.getChildAt(0);
        label.setTextColor(selected ? 0xffffffff : 0xff0036b8);
        label.setShadowLayer(px(1), px(1), px(1), selected ? 0x66000000 : 0x22000000);
    }

    /**
     * Integer variant of the segment tab; coordinates are rounded through s().
     */
    private void addSegmentTab(Context context, int res, String label, int w, int h, int x, int y, boolean active) {
        FrameLayout tab = new FrameLayout(context);
        addView(content, tab, w, h, x, y);
        tab.addView(cutImage(context, res, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView text = text(context, label, 15, active ? 0xffffffff : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        text.setLetterSpacing(0.3f);
        text.setShadowLayer(px(1), px(1), px(1), active ? 0x66000000 : 0x22000000);
        tab.addView(text, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Float variant used by the dynamic tab strip; active tabs get white text and a darker shadow.
     */
    private void addSegmentTabF(Context context, int res, String label, float slotWidth, float slotHeight, float slotLeft, float top, boolean active) {
        FrameLayout tab = new FrameLayout(context);
        addViewF(content, tab, slotWidth, slotHeight, slotLeft, top);
        tab.addView(cutImage(context, res, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView text = text(context, label, 15, active ? 0xffffffff : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        text.setLetterSpacing(0.3f);
        text.setShadowLayer(px(1), px(1), px(1), active ? 0x66000000 : 0x22000000);
        tab.addView(text, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The label fills the left 76 dp starting 4 dp in, and a 10 dp plus icon sits at x 82, 6 dp
     * down, inside the 96 dp tab.
     */
    private void addSellTabF(Context context, int res, float slotWidth, float slotHeight, float slotLeft, float slotTop, boolean active) {
        FrameLayout tab = new FrameLayout(context);
        addViewF(content, tab, slotWidth, slotHeight, slotLeft, slotTop);
        tab.addView(cutImage(context, res, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView label = text(context,
            StringDecoder.decode("").intern(),
            15, active ? 0xffffffff : 0xff0036b8, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        label.setLetterSpacing(0.0f);
        label.setTextScaleX(0.94f);
        label.setShadowLayer(px(1), px(1), px(1), active ? 0x66000000 : 0x22000000);
        // Fixed label width so the narrowed text does not run under the plus icon.
        tab.addView(label, LayoutHelper.createFrame(s(76), ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.TOP | Gravity.LEFT, s(4), 0, 0, 0));
        tab.addView(cutImage(context, R.drawable.im_exchange_sell_plus, ImageView.ScaleType.FIT_CENTER),
            LayoutHelper.createFrame(s(10), s(10),
                Gravity.TOP | Gravity.LEFT, s(82), s(6), 0, 0));
    }

    /**
     * 32 × 15 dp bordered chip; it is clickable only when a listener is passed.
     */
    private void addSplitLabel(Context context, FrameLayout parent, String status, float x, float y, View.OnClickListener click) {
        TextView label = text(context, normalizedSplitLabel(status), 8, 0xff333333, false);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        label.setBackground(splitLabelBackground());
        if (click != null) {
            label.setClickable(true);
            label.setOnClickListener(click);
        }
        addViewF(parent, label, 32, 15, x, y);
    }

    /**
     * Any status containing the decoded marker maps to one label, and everything else, including
     * null, maps to the other.
     */
    private String normalizedSplitLabel(String status) {
        if (status != null && status.contains(StringDecoder.decode("").intern())) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern();
    }

    /**
     * White fill with a thin grey outline and 1.5 dp corners.
     */
    private GradientDrawable splitLabelBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffffffff);
        background.setCornerRadius(px(1.5f));
        background.setStroke(px(0.6f), 0xffd4d4d4);
        return background;
    }

    /**
     * The order counts as a sell when its side equals a decoded value or its amount starts with a
     * decoded prefix; alipay wins over wechat when both are set.
     */
    private void openExchangeOrderDetail(OrderItem order) {
        if (order == null || TextUtils.isEmpty(order.orderId)) {
            showModal(StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
            return;
        }
        // Only the alipay flag is checked, so an order with both methods opens with the alipay
        // platform.
        String platform = order.alipay ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
        boolean sell = StringDecoder.decode("").intern().equals(order.side) ||
            order.amount.startsWith(StringDecoder.decode("").intern());
        GatBuyCoinActivity activity = new GatBuyCoinActivity()
            .setExistingOrder(sell, order.orderId, order.amount, platform);
        // In preview the detail opens directly in mode 4 for sells or 2 for buys.
        if (qaPreview) {
            activity.setInitialModeForQa(sell ? 4 : 2);
        }
        activity.setCurrentAccount(currentAccount);
        presentFragment(activity);
    }

    /**
     * Outside preview this only shows a modal and returns; in preview it opens the coin page in
     * mode 3.
     */
    private void openSellCoinPage() {
        if (!qaPreview) {
            showModal(StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
            return;
        }
        GatBuyCoinActivity activity = new GatBuyCoinActivity(3);
        if (qaPreview) {
            activity.setInitialModeForQa(3);
        }
        activity.setCurrentAccount(currentAccount);
        presentFragment(activity);
    }

    /**
     * Outside preview only a modal is shown; in preview the source order opens in the buy flow.
     */
    private void openBuyCoinFromOrder(OrderItem order) {
        if (!qaPreview) {
            showModal(StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
            return;
        }
        presentBuyCoinOrder(order);
    }

    /**
     * An order is treated as split when its split label contains the decoded marker; preview then
     * starts in mode 1, otherwise 0.
     */
    private void presentBuyCoinOrder(OrderItem order) {
        String platform = order.alipay ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
        // A null split label counts as not split.
        boolean splitOrder = order.splitLabel != null && order.splitLabel.contains(StringDecoder.decode("").intern());
        GatBuyCoinActivity activity = new GatBuyCoinActivity().setSourceOrder(order.orderId, order.amount,
            splitOrder, platform);
        if (qaPreview) {
            activity.setInitialModeForQa(splitOrder ? 1 : 0);
        }
        activity.setCurrentAccount(currentAccount);
        presentFragment(activity);
    }

    /**
     * The hit covers the left 224 dp of the 332 dp row, leaving the right side for action buttons.
     */
    private void addOrderDetailHit(Context context, FrameLayout parent, OrderItem order, int y) {
        View hit = new View(context);
        hit.setClickable(true);
        hit.setOnClickListener(v -> openExchangeOrderDetail(order));
        addView(parent, hit, 224, 66, 0, y);
    }

    /**
     * Integer filter chip; when selected, a 12 dp pointer is placed 20 dp in, close to the center
     * of the 53 dp chip.
     */
    private void addFilter(Context context, String label, int x, int y, boolean selected) {
        FrameLayout filter = new FrameLayout(context);
        addView(content, filter, 53, 20, x, y - 2);
        filter.addView(cutImage(context, selected ? R.drawable.im_exchange_filter_selected : R.drawable.im_exchange_filter_normal, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView text = text(context, label, 12, selected ? 0xffffffff : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        filter.addView(text, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (selected) {
            // The pointer goes into content, not the chip, so it can extend below the chip's 20 dp
            // height.
            addImage(content, context, R.drawable.im_exchange_filter_pointer, 12, 11, x + 20, y + 17, ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * One decoded label gets a 66 dp chip instead of 53 dp, and the pointer is centered for either
     * width: 20.5 dp in for 53 and 27 dp in for 66.
     */
    private void addFilterF(Context context, String label, float x, float y, boolean selected) {
        FrameLayout filter = new FrameLayout(context);
        // The width choice must match addHeaderHit's 66 dp processing hit so taps line up with the
        // chip.
        float width = StringDecoder.decode("").intern().equals(label) ? 66 : 53;
        addViewF(content, filter, width, 20, x, y - 2);
        filter.addView(cutImage(context, selected ? R.drawable.im_exchange_filter_selected : R.drawable.im_exchange_filter_normal, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView text = text(context, label, 12, selected ? 0xffffffff : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        filter.addView(text, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (selected) {
            // Pointer centered below the chip, 17 dp under its y.
            addImageF(content, context, R.drawable.im_exchange_filter_pointer, 12, 11, x + (width - 12) / 2.0f, y + 17, ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Fixed sample row where every view is offset from top; it draws into content directly rather
     * than into a scroll list.
     */
    private void addOrderRow(Context context, boolean blue, boolean payable, int top,
                             String amount, boolean wechat, boolean alipay, boolean statusOnly) {
        // Blue rows use the blue background; non-blue rows use orange_a when payable and orange_b
        // when not.
        int bg = blue ? R.drawable.im_exchange_order_row_blue : R.drawable.im_exchange_order_row_orange_a;
        if (!blue && !payable) {
            bg = R.drawable.im_exchange_order_row_orange_b;
        }
        addImage(content, context, bg, 332, 66, 19, top + 38, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_exchange_order_icon, 34, 29, 30, top + 55, ImageView.ScaleType.FIT_CENTER);
        TextView amountView = text(context, amount, 18, payable ? 0xff990000 : 0xff000000, true);
        amountView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, amountView, 100, 28, 90, top + 56);
        TextView timeText = text(context,
            StringDecoder.decode("").intern(),
            8, 0xff333333, false);
        timeText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, timeText, 120, 16, 31, top + 83);
        int iconX = 189;
        if (wechat) {
            addImage(content, context, R.drawable.im_exchange_wechat, 21, 21, iconX, top + 61, ImageView.ScaleType.FIT_CENTER);
            iconX += 28;
        }
        if (alipay) {
            addImage(content, context, R.drawable.im_exchange_alipay, 21, 21, iconX, top + 61, ImageView.ScaleType.FIT_CENTER);
        }
        addSplitLabel(context, content, StringDecoder.decode("").intern(), 246, top + 63, null);

        // A status-only row gets a red pill; otherwise a confirm button with a smaller cancel
        // button below it.
        if (statusOnly) {
            TextView status = text(context,
                StringDecoder.decode("").intern(), 14, 0xffffffff, true);
            status.setGravity(Gravity.CENTER);
            status.setBackgroundResource(R.drawable.im_exchange_status_red);
            addView(content, status, 52, 27, 291, top + 56);
        } else {
            TextView confirm = text(context,
                StringDecoder.decode("").intern(),
                13, 0xffffffff, true);
            confirm.setGravity(Gravity.CENTER);
            confirm.setBackgroundResource(R.drawable.im_exchange_action_confirm);
            addView(content, confirm, 51, 22, 291, top + 49);
            TextView cancel = text(context,
                StringDecoder.decode("").intern(), 10, 0xffffffff, true);
            cancel.setGravity(Gravity.CENTER);
            cancel.setBackgroundResource(R.drawable.im_exchange_action_cancel);
            addView(content, cancel, 36, 20, 299, top + 78);
        }
    }

    /**
     * Centered grey text spanning the 332 dp list width at the given top.
     */
    private void addEmptyStateF(Context context, String label, float y) {
        TextView text = text(context, label, 15, 0xff777777, true);
        text.setGravity(Gravity.CENTER);
        addViewF(content, text, 332, 36, 19, y);
    }

    /**
     * The radius is already in pixels, while the stroke is always 1 dp scaled through px().
     */
    private GradientDrawable labelBackground(int color, int radius, int stroke) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(radius);
        background.setStroke(px(1), stroke);
        return background;
    }

    /**
     * Only trade mode filters rows; an item is hidden when its side matches either decoded value,
     * unless the boolean flag checked first is true.
     */
    private boolean shouldHidePlatformSellFromTrade(JSONObject item) {
        if (qaMode != MODE_TRADE || item == null) {
            return false;
        }
        String side = item.optString(StringDecoder.decode("").intern(), "");
        // A true flag keeps the item whatever its side.
        if (item.optBoolean(StringDecoder.decode("").intern(), false)) {
            return false;
        }
        return StringDecoder.decode("").intern().equals(side) ||
            StringDecoder.decode("").intern().equals(side);
    }

    /**
     * Outside preview it returns an empty list while loading or before the first response, which
     * makes buildDynamicOrderPanel show the empty-state label.
     */
    private List<OrderItem> ordersForMode() {
        if (!qaPreview && (loadingOrders || !hasLoadedOrders)) {
            return new ArrayList<>();
        }
        // Returns the live field, so a caller that changed this list would change the stored
        // orders.
        if (hasLoadedOrders) {
            return loadedOrders;
        }
        return demoOrdersForMode();
    }

    /**
     * Fixed rows per mode: three for trade, four for done, three for cancelled, three for sell,
     * and four for the default processing mode; nothing here comes from the server.
     */
    private List<OrderItem> demoOrdersForMode() {
        ArrayList<OrderItem> result = new ArrayList<>();
        if (qaMode == MODE_TRADE) {
            result.add(new OrderItem(true, false,
                StringDecoder.decode("").intern(), true, false,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                false, false, R.drawable.im_exchange_order_row_blue));
            result.add(new OrderItem(true, false,
                StringDecoder.decode("").intern(), false, true,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                false, false, R.drawable.im_exchange_order_row_blue));
            result.add(new OrderItem(true, false,
                StringDecoder.decode("").intern(), true, true,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                false, false, R.drawable.im_exchange_order_row_blue));
            return result;
        }
        if (qaMode == MODE_ORDER_DONE) {
            result.add(new OrderItem(true, true,
                StringDecoder.decode("").intern(), true, false,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                false, false, R.drawable.im_exchange_order_row_blue));
            result.add(new OrderItem(false, false,
                StringDecoder.decode("").intern(), true, false,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                false, false, R.drawable.im_exchange_order_row_orange_b));
            result.add(new OrderItem(true, true,
                StringDecoder.decode("").intern(), true, true,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                false, false, R.drawable.im_exchange_order_row_blue));
            result.add(new OrderItem(false, false,
                StringDecoder.decode("").intern(), true, true,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                false, false, R.drawable.im_exchange_order_row_orange_b));
            return result;
        }
        if (qaMode == MODE_ORDER_CANCELLED) {
            result.add(new OrderItem(false, false,
                StringDecoder.decode("").intern(), true, false,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                true, false, R.drawable.im_exchange_order_row_orange_b));
            result.add(new OrderItem(false, false,
                StringDecoder.decode("").intern(), true, true,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                true, false, R.drawable.im_exchange_order_row_orange_b));
            result.add(new OrderItem(true, true,
                StringDecoder.decode("").intern(), true, true,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                true, false, R.drawable.im_exchange_order_row_blue));
            return result;
        }
        if (qaMode == MODE_SELL) {
            // Sell demo rows have a null action label and showConfirmCancel true, so each draws
            // confirm and cancel buttons.
            result.add(new OrderItem(false, false,
                StringDecoder.decode("").intern(), true, false,
                StringDecoder.decode("").intern(),
                null, false, true, R.drawable.im_exchange_order_row_orange_b));
            result.add(new OrderItem(false, false,
                StringDecoder.decode("").intern(), false, true,
                StringDecoder.decode("").intern(),
                null, false, true, R.drawable.im_exchange_order_row_orange_b));
            result.add(new OrderItem(false, false,
                StringDecoder.decode("").intern(), true, true,
                StringDecoder.decode("").intern(),
                null, false, true, R.drawable.im_exchange_order_row_orange_b));
            return result;
        }
        // Processing demo alternates blue rows with action labels and orange rows with confirm and
        // cancel buttons.
        result.add(new OrderItem(true, true,
            StringDecoder.decode("").intern(), true, false,
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            false, false, R.drawable.im_exchange_order_row_blue));
        result.add(new OrderItem(false, false,
            StringDecoder.decode("").intern(), true, false,
            StringDecoder.decode("").intern(),
            null, false, true, R.drawable.im_exchange_order_row_orange_b));
        result.add(new OrderItem(true, true,
            StringDecoder.decode("").intern(), true, true,
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            false, false, R.drawable.im_exchange_order_row_blue));
        result.add(new OrderItem(false, false,
            StringDecoder.decode("").intern(), true, true,
            StringDecoder.decode("").intern(),
            null, false, true, R.drawable.im_exchange_order_row_orange_b));
        return result;
    }

    /**
     * Centers each 96 dp button in its third of the bar: slot 0 gives 9 + 59.67 − 48 = 20.67 dp,
     * slot 1 gives 140 dp, slot 2 gives 259.33 dp.
     */
    private static float primaryTabLeft(int index) {
        // Out-of-range indexes are clamped to the first or last slot.
        int tabIndex = Math.max(0, Math.min(index, PRIMARY_TAB_COUNT - 1));
        float slotWidth = PRIMARY_TAB_BAR_WIDTH_DP / PRIMARY_TAB_COUNT;
        float buttonCenter = PRIMARY_TAB_BAR_LEFT_DP + slotWidth * (tabIndex + 0.5f);
        return buttonCenter - PRIMARY_TAB_BUTTON_WIDTH_DP / 2.0f;
    }

    /**
     * Buttons sit 8.5 dp below the bar top so they center in the 49 dp bar.
     */
    private static float primaryTabTop(float barTopDp) {
        return barTopDp + PRIMARY_TAB_BUTTON_TOP_OFFSET_DP;
    }

    /**
     * True for the three filter modes that the middle tab and filter header represent.
     */
    private boolean isOrderMode() {
        return qaMode == MODE_ORDER_PROCESSING ||
            qaMode == MODE_ORDER_DONE ||
            qaMode == MODE_ORDER_CANCELLED;
    }

    /**
     * Maps qaMode to the status string sent with requests; processing and any unknown mode share
     * the last return.
     */
    private String statusForMode() {
        if (qaMode == MODE_TRADE) {
            return StringDecoder.decode("").intern();
        }
        if (qaMode == MODE_ORDER_DONE) {
            return StringDecoder.decode("").intern();
        }
        if (qaMode == MODE_ORDER_CANCELLED) {
            return StringDecoder.decode("").intern();
        }
        if (qaMode == MODE_SELL) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern();
    }

    /**
     * Fallback action label used when the server sends none; three known statuses have their own
     * label and any other status gets the last one.
     */
    private String labelForStatus(String status) {
        if (StringDecoder.decode("").intern().equals(status)) {
            return StringDecoder.decode("").intern();
        }
        if (StringDecoder.decode("").intern().equals(status)) {
            return StringDecoder.decode("").intern();
        }
        if (StringDecoder.decode("").intern().equals(status)) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern();
    }

    private void loadExchangeHall(Context context) {
        loadExchangeHall(context, false);
    }

    /**
     * Outside preview this only reloads the order list; in preview it requests the hall first and
     * always chains into the order load.
     */
    private void loadExchangeHall(Context context, boolean showProgress) {
        // The order reload it calls also dismisses any progress dialog, so a manual refresh
        // outside preview shows no progress dialog.
        if (!qaPreview) {
            loadExchangeOrders(context);
            return;
        }
        // A running progress refresh blocks every new hall load, and a plain load is skipped while
        // another hall load is active.
        if (isFinished || refreshDialog != null || !showProgress && loadingHall) {
            return;
        }
        // A progress refresh needs a resumed fragment, an activity for the dialog and the hall
        // section, because its result is shown as a dialog.
        if (showProgress && (isPaused() || getParentActivity() == null || selectedSection != SECTION_HALL)) {
            return;
        }
        // Bumping both counters makes any older hall or order callback still in flight return
        // without effect.
        int generation = ++hallGeneration;
        ordersGeneration++;
        loadingHall = true;
        if (showProgress) {
            // A 24 dp spinner inside an alert with 48 dp of view padding.
            RadialProgressView progressView = new RadialProgressView(context);
            progressView.setSize(AndroidUtilities.dp(24));
            AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(StringDecoder.decode("").intern())
                .setMessage(StringDecoder.decode("").intern())
                .setView(progressView, 48)
                .create();
            refreshDialog = dialog;
            // The dismiss listener cancels only if this dialog is still the current one, so
            // dismissing an old dialog cannot cancel a newer refresh.
            if (showDialog(dialog, di -> {
                if (di == refreshDialog) {
                    cancelExchangeRefresh();
                }
            }) == null) {
                // showDialog returns null when it did not show the dialog; the refresh is dropped
                // instead of waiting on an invisible dialog.
                cancelExchangeRefresh();
                return;
            }
            // Outside taps are ignored so the dialog ends only by result, timeout or back.
            refreshDialog.setCanceledOnTouchOutside(false);
            refreshTimeout = () -> finishExchangeRefresh(false);
            AndroidUtilities.runOnUIThread(refreshTimeout, 20000);
        }
        // Removes the previous hall timeout so only the latest request's 20 s limit is pending.
        AndroidUtilities.cancelRunOnUIThread(hallPollTimeout);
        // On timeout the generation moves on so a late response is ignored, the loading flag
        // clears, and a progress refresh shows the retry dialog.
        hallPollTimeout = () -> {
            if (generation != hallGeneration) {
                return;
            }
            hallGeneration++;
            loadingHall = false;
            if (showProgress) {
                finishExchangeRefresh(false);
            }
        };
        AndroidUtilities.runOnUIThread(hallPollTimeout, 20000);
        // Captured so a response arriving after the account or user changed is dropped.
        long requestClientUserId = getUserConfig().getClientUserId();
        GatExchangeUnread unread = GatExchangeUnread.forAccount(currentAccount);
        // The baseline from begin is handed back to apply, letting the unread tracker relate this
        // response to when the request started.
        long unreadBaseline = unread.begin();
        GatNativeChat.request(this, "", null,
            (ok, message, data) -> {
                // Drops responses from superseded requests, finished fragments, or another account
                // or user.
                if (generation != hallGeneration || isFinished ||
                    currentAccount != UserConfig.selectedAccount ||
                    requestClientUserId != getUserConfig().getClientUserId()) {
                    return;
                }
                // If the user closed the progress dialog meanwhile, the refresh is torn down
                // instead of applying data.
                if (showProgress && (refreshDialog == null || !refreshDialog.isShowing())) {
                    cancelExchangeRefresh();
                    return;
                }
                // A response arrived in time, so the pending timeout must not fire later.
                AndroidUtilities.cancelRunOnUIThread(hallPollTimeout);
                loadingHall = false;
                // Computed only for progress refreshes: the body must have one of two keys plus
                // two more; plain loads accept any non-null data.
                boolean hasHallBody = showProgress && ok && data != null &&
                    (data.has(StringDecoder.decode("").intern()) ||
                        data.has(StringDecoder.decode("").intern())) &&
                    data.has(StringDecoder.decode("").intern()) &&
                    data.has(StringDecoder.decode("").intern());
                // A failed progress refresh shows the retry dialog and stops before loading
                // orders; a failed plain load shows the server message if any and still loads
                // orders.
                if (!ok || data == null || showProgress && !hasHallBody) {
                    if (showProgress) {
                        finishExchangeRefresh(false);
                        return;
                    } else if (!TextUtils.isEmpty(message)) {
                        String title = StringDecoder.decode("").intern();
                        showModal(title, GatUserMessage.forDisplay(message,
                            StringDecoder.decode("").intern()));
                    }
                } else {
                    // Balances and unread counts update before the order load so the rebuild after
                    // orders shows both.
                    applyExchangeHall(data);
                    unread.apply(unreadBaseline,
                        data.optJSONObject(StringDecoder.decode("").intern()));
                }
                // With showProgress the order response, not this one, completes the dialog.
                loadExchangeOrders(context, showProgress);
            });
    }

    /**
     * Entry point for user actions: it first drops any progress refresh, then starts a plain,
     * non-silent load.
     */
    private void loadExchangeOrders(Context context) {
        cancelExchangeRefresh();
        loadExchangeOrders(context, false);
    }

    private void loadExchangeOrders(Context context, boolean finishRefresh) {
        loadExchangeOrders(context, finishRefresh, false);
    }

    /**
     * Does nothing unless a progress refresh is active; otherwise both counters move on and both
     * flags clear, so every in-flight callback and timeout of that refresh does nothing.
     */
    private void cancelExchangeRefresh() {
        if (refreshDialog == null) {
            return;
        }
        // Also drops plain loads that were in flight alongside the refresh.
        hallGeneration++;
        ordersGeneration++;
        loadingHall = false;
        loadingOrders = false;
        AndroidUtilities.cancelRunOnUIThread(refreshTimeout);
        refreshTimeout = null;
        // The field is cleared before dismiss, so the dismiss listener's identity check fails and
        // does not re-enter this method.
        AlertDialog dialog = refreshDialog;
        refreshDialog = null;
        dialog.dismiss();
        // Rebuilds so the loading label and any half-applied state are replaced by the current
        // data.
        if (content != null && !isFinished) {
            buildPage(content.getContext());
        }
    }

    /**
     * Ends a progress refresh and, if its dialog was showing and the screen is still the resumed
     * hall, shows a success notice or a retry dialog.
     */
    private void finishExchangeRefresh(boolean succeeded) {
        AlertDialog dialog = refreshDialog;
        if (dialog == null) {
            return;
        }
        // Read before cancelExchangeRefresh dismisses the dialog, because that call would make it
        // false.
        boolean wasShowing = dialog.isShowing();
        cancelExchangeRefresh();
        // No result dialog appears when the progress dialog was already gone or the user has left
        // the hall screen.
        if (!wasShowing || isFinished || isPaused() || getParentActivity() == null ||
            selectedSection != SECTION_HALL) {
            return;
        }
        Context alertContext = getParentActivity();
        // Success only shows a notice; the data was applied by the callbacks before this point.
        if (succeeded) {
            showModal(StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
            return;
        }
        // Retry starts a new progress refresh through loadExchangeHall in the activity context.
        AlertDialog retryDialog = new AlertDialog.Builder(alertContext)
            .setTitle(StringDecoder.decode("").intern())
            .setMessage(StringDecoder.decode("").intern())
            .setNegativeButton(StringDecoder.decode("").intern(), null)
            .setPositiveButton(StringDecoder.decode("").intern(), (d, w) -> loadExchangeHall(alertContext, true))
            .create();
        showDialog(retryDialog);
    }

    /**
     * Main order load. silent keeps current rows and suppresses error messages; finishRefresh
     * routes the outcome to the progress dialog instead of a direct rebuild.
     */
    private void loadExchangeOrders(Context context, boolean finishRefresh, boolean silent) {
        if (isFinished || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        // Outside preview the request always uses an order-filter status, even when a trade or
        // sell mode was requested.
        if (!qaPreview && !isOrderMode()) {
            qaMode = MODE_ORDER_PROCESSING;
        }
        // Paid-order state is refreshed with every order load, including the silent poll.
        GatExchangeUnread.forAccount(currentAccount).refreshPaidOrders(this);
        long requestClientUserId = getUserConfig().getClientUserId();
        // A new generation voids any earlier order response and timeout.
        int generation = ++ordersGeneration;
        String status = statusForMode();
        loadingOrders = true;
        // A non-silent load clears the old rows so the page shows the loading state instead of
        // stale orders for a different filter.
        if (!silent) {
            hasLoadedOrders = false;
            loadedOrders.clear();
        }
        // Request parameters are the mode status, a boolean flag and the numbers 0 and 20, under
        // decoded keys.
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decode("").intern(), status);
            params.put(StringDecoder.decode("").intern(), true);
            params.put(StringDecoder.decode("").intern(), 0);
            params.put(StringDecoder.decode("").intern(), 20);
        } catch (Exception e) {
            loadingOrders = false;
            if (finishRefresh) {
                finishExchangeRefresh(false);
            } else {
                showModal(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern());
            }
            return;
        }
        // Rebuild now so the filter highlight and loading label appear before the response; silent
        // loads keep the current rows on screen.
        if (!silent) {
            buildPage(context);
        }
        GatExchangeUnread unread = GatExchangeUnread.forAccount(currentAccount);
        long unreadBaseline = unread.begin();
        // Only one order timeout is pending at a time; the previous one is removed before the new
        // one is posted.
        AndroidUtilities.cancelRunOnUIThread(orderPollTimeout);
        // After 20 s without a response the generation moves on and the loading flag clears; it
        // does not rebuild, and only a progress refresh gets the retry dialog.
        orderPollTimeout = () -> {
            if (generation != ordersGeneration) {
                return;
            }
            ordersGeneration++;
            loadingOrders = false;
            if (finishRefresh) {
                finishExchangeRefresh(false);
            }
        };
        AndroidUtilities.runOnUIThread(orderPollTimeout, 20000);
        // Runs for every order response, whichever of the three entry points started the load.
        GatProtocolRepository.BizRawCallback orderCallback = (ok, message, data) -> {
            // Also drops the response if qaMode changed to a different status while the request
            // was in flight.
            if (generation != ordersGeneration || isFinished || !status.equals(statusForMode()) ||
                currentAccount != UserConfig.selectedAccount ||
                requestClientUserId != getUserConfig().getClientUserId()) {
                return;
            }
            // A progress refresh whose dialog was closed meanwhile is torn down without applying
            // the rows.
            if (finishRefresh && (refreshDialog == null || !refreshDialog.isShowing())) {
                cancelExchangeRefresh();
                return;
            }
            AndroidUtilities.cancelRunOnUIThread(orderPollTimeout);
            loadingOrders = false;
            // A missing data object or missing array both count as failure below.
            JSONArray orders = data != null ? data.optJSONArray(StringDecoder.decode("").intern()) : null;
            // On success rows and unread counts are replaced; on failure a message appears only
            // for plain, non-silent loads with a server message.
            if (ok && orders != null) {
                applyOrders(orders);
                unread.apply(unreadBaseline,
                    data.optJSONObject(StringDecoder.decode("").intern()));
            } else if (!finishRefresh && !silent && !TextUtils.isEmpty(message)) {
                String title = StringDecoder.decode("").intern();
                showModal(title, GatUserMessage.forDisplay(message,
                    StringDecoder.decode("").intern()));
            }
            // Progress refreshes hand off to finishExchangeRefresh, which rebuilds through
            // cancelExchangeRefresh; non-silent loads always rebuild, silent ones only on success.
            if (finishRefresh) {
                finishExchangeRefresh(ok && orders != null);
            } else if (content != null && (!silent || ok && orders != null)) {
                // The offset is read before buildPage because buildPage replaces orderScrollView
                // with a new instance.
                int scrollY = orderScrollView == null ? 0 : orderScrollView.getScrollY();
                buildPage(context);
                // Only silent polls restore the position; a user-started load starts at the top.
                if (silent && orderScrollView != null) {
                    orderScrollView.scrollTo(0, scrollY);
                }
            }
        };
        GatNativeChat.request(this, StringDecoder.decode("").intern(), params,
            orderCallback);
    }

    /**
     * Replaces the stored rows with the parsed array, skipping null entries and trade rows that
     * shouldHidePlatformSellFromTrade rejects.
     */
    private void applyOrders(JSONArray orders) {
        if (orders == null) {
            return;
        }
        // Set even when every entry is skipped, so an empty response shows the empty label rather
        // than loading.
        hasLoadedOrders = true;
        loadedOrders.clear();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject item = orders.optJSONObject(i);
            if (item == null || shouldHidePlatformSellFromTrade(item)) {
                continue;
            }
            loadedOrders.add(orderFromJson(item));
        }
    }

    /**
     * Turns one server object into a row, deriving any missing field from others or from the
     * current mode; the exact keys are decoded constants.
     */
    private OrderItem orderFromJson(JSONObject item) {
        // A missing status falls back to the status of the current mode, which also drives the
        // fallback label below.
        String status = item.optString(StringDecoder.decode("").intern(), statusForMode());
        String actionLabel = item.optString(StringDecoder.decode("").intern(), "");
        // In trade mode the label is overridden when the first flag is true or the second flag is
        // false; the second flag counts as true when absent.
        if (qaMode == MODE_TRADE &&
            (item.optBoolean(StringDecoder.decode("").intern(), false) ||
                !item.optBoolean(StringDecoder.decode("").intern(), true))) {
            actionLabel = StringDecoder.decode("").intern();
        }
        // An empty label, from the server or from the override, falls back to labelForStatus.
        if (TextUtils.isEmpty(actionLabel)) {
            actionLabel = labelForStatus(status);
        }
        String signKey = StringDecoder.decode("").intern();
        // Confirm and cancel show only for one decoded status, and then only when the boolean key
        // is true; without that key it defaults to whether the sign field is negative (default 1,
        // so false).
        boolean showConfirmCancel = StringDecoder.decode("").intern().equals(status) &&
            item.optBoolean(StringDecoder.decode("").intern(), item.optInt(signKey, 1) < 0);
        // A null action label is what makes addDynamicOrderRow draw the confirm and cancel pair.
        if (showConfirmCancel) {
            actionLabel = null;
        }
        // A payment-method array, when present, decides both icons by exact membership.
        JSONArray paymentMethods = item.optJSONArray(StringDecoder.decode("").intern());
        String wechatMethod = StringDecoder.decode("").intern();
        boolean wechat = hasMethod(paymentMethods, wechatMethod);
        String alipayMethod = StringDecoder.decode("").intern();
        boolean alipay = hasMethod(paymentMethods, alipayMethod);
        // Without the array, boolean keys decide each icon; their defaults come from a tag string,
        // and an empty tag defaults to the wechat icon alone.
        if (paymentMethods == null) {
            String tag = item.optString(StringDecoder.decode("").intern(), "");
            String methodTag = item.optString(StringDecoder.decode("").intern(), tag);
            // methodTag falls back to the first tag field, so either field can name the method.
            wechat = item.optBoolean(wechatMethod, wechatMethod.equals(methodTag) || TextUtils.isEmpty(methodTag));
            alipay = item.optBoolean(alipayMethod, alipayMethod.equals(methodTag));
        }
        String amountKey = StringDecoder.decode("").intern();
        // The sign field decides direction; when absent it defaults to -1 if the amount starts
        // with the decoded prefix, else 1; for example an absent sign with a prefixed amount gives
        // -1, so positive is false.
        boolean positive = item.optInt(signKey,
            item.optString(amountKey, "").startsWith(StringDecoder.decode("").intern()) ? -1 : 1) >= 0;
        // Rows are blue when positive or when the status matches one decoded value; other rows use
        // orangeBackground.
        boolean blue = positive || StringDecoder.decode("").intern().equals(status);
        String fallbackOrderId = item.optString(StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern());
        // The order id falls back to a second key, then to a decoded default, so a row always has
        // some id string.
        String orderId = item.optString(StringDecoder.decode("").intern(), fallbackOrderId);
        String side = item.optString(StringDecoder.decode("").intern(), "");
        String amount = item.optString(amountKey,
            positive ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
        String splitLabel = item.optString(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        boolean actionBlue = StringDecoder.decode("").intern().equals(status);
        int orangeBackground = positive ? R.drawable.im_exchange_order_row_orange_a
            : R.drawable.im_exchange_order_row_orange_b;
        String fallbackTime = item.optString(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        String time = item.optString(StringDecoder.decode("").intern(), fallbackTime);
        OrderItem order = new OrderItem(orderId, side, blue, positive, amount,
            wechat, alipay, splitLabel, actionLabel, actionBlue,
            showConfirmCancel, orangeBackground, time);
        // A missing or negative unread count becomes 0, which hides the row dot.
        order.unreadCount = Math.max(0, item.optInt(StringDecoder.decode("").intern()));
        order.sellerPaid = GatExchangeUnread.isPaidSellOrder(item);
        String allowedMethods = StringDecoder.decode("").intern();
        // canCancel changes only when the server sends the allowed-methods key; then it is true
        // only if the list contains the cancel method.
        if (item.has(allowedMethods)) {
            order.canCancel = hasMethod(item.optJSONArray(allowedMethods),
                StringDecoder.decode("").intern());
        }
        return order;
    }

    /**
     * Exact string match against each entry; a null array means the method is absent.
     */
    private boolean hasMethod(JSONArray methods, String method) {
        if (methods == null) {
            return false;
        }
        for (int i = 0; i < methods.length(); i++) {
            String value = methods.optString(i);
            if (method.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the trade and three order modes are accepted; sell or any other value is discarded, and
     * the request is always consumed.
     */
    private void applyPendingRefreshMode() {
        if (pendingRefreshMode == MODE_TRADE || pendingRefreshMode == MODE_ORDER_PROCESSING ||
            pendingRefreshMode == MODE_ORDER_DONE || pendingRefreshMode == MODE_ORDER_CANCELLED) {
            qaMode = pendingRefreshMode;
        }
        // Cleared in every case so one request is applied at most once, by whichever instance gets
        // it first.
        pendingRefreshMode = -1;
    }

    /**
     * Static so another screen can leave a request without a reference to this fragment; it takes
     * effect on the next onResume or hall section switch.
     */
    public static void requestRefreshAfterCoinOrderChanged(int mode) {
        pendingRefreshMode = mode;
    }

    /**
     * Each balance keeps its previous text when its key is missing; the wallet reads two keys in
     * turn, so the second wins when both exist.
     */
    private void applyExchangeHall(JSONObject hall) {
        walletBalance = hall.optString(StringDecoder.decode("").intern(),
            walletBalance);
        // This second read overrides the first when its key is present.
        walletBalance = hall.optString(StringDecoder.decode("").intern(),
            walletBalance);
        lockedBalance = hall.optString(StringDecoder.decode("").intern(),
            lockedBalance);
        // The sellable value is trimmed and kept only if it matches the decoded pattern; otherwise
        // a decoded fallback replaces it instead of keeping the previous value.
        String sell = hall.optString(StringDecoder.decode("").intern(), "").trim();
        sellableBalance = sell.matches(StringDecoder.decode("").intern()) ? sell :
            StringDecoder.decode("").intern();
    }

    /**
     * Both stored dots are recolored from the tracker: the order tab uses the total count and the
     * processing filter its own count.
     */
    private void updatePaidOrderDots() {
        GatExchangeUnread unread = GatExchangeUnread.forAccount(currentAccount);
        updatePaidOrderDot(myOrdersDot, unread.count > 0, unread.hasPaidSellOrder,
            StringDecoder.decode("").intern());
        updatePaidOrderDot(processingOrdersDot, unread.processing > 0, unread.hasPaidSellOrder,
            StringDecoder.decode("").intern());
    }

    /**
     * A green dot means a paid sell order and red means unread orders; it shows if either is true,
     * and the accessibility text gets a suffix for the paid state.
     */
    private void updatePaidOrderDot(View dot, boolean mineVisible, boolean paidVisible, String label) {
        if (dot == null) {
            return;
        }
        ((GradientDrawable) dot.getBackground()).setColor(
            paidVisible ? 0xff15803d : 0xffff0000);
        // The background cast relies on addUnreadDot having set a GradientDrawable.
        dot.setVisibility(mineVisible || paidVisible ? View.VISIBLE : View.GONE);
        dot.setContentDescription(label + (paidVisible
            ? StringDecoder.decode("").intern()
            : StringDecoder.decode("").intern()));
    }

    /**
     * Outside preview it just closes the fragment; in preview it switches the main tabs to tab 0
     * instead.
     */
    private void navigateBack() {
        if (!qaPreview) {
            finishFragment();
            return;
        }
        // When the tabs screen is in the stack, it switches to tab 0 and closes this fragment
        // without animation, but only if it is on top.
        if (getParentLayout() != null) {
            MainTabsActivity tabs = getParentLayout().findFragment(MainTabsActivity.class);
            if (tabs != null) {
                tabs.openTab(0, true);
                // Other fragments may sit above this one, in which case it stays open under them.
                if (getParentLayout().getLastFragment() == this) {
                    finishFragment(false);
                }
                return;
            }
        }
        // With no tabs screen found, the navigator is tried, and the fragment closes normally if
        // it cannot open the tab.
        if (!GatMainTabsNavigator.openMainTab(this, 0)) {
            finishFragment();
        }
    }

    /**
     * Converts design dp to pixels and scales; at density 3 with scaleFactor 1.1, px(3) gives
     * round(9 × 1.1) = 10.
     */
    private int px(float dp) {
        return Math.round(AndroidUtilities.dp(dp) * scaleFactor);
    }

    /**
     * Scales and rounds integer design values but keeps -1 and -2 (MATCH_PARENT, WRAP_CONTENT) as
     * they are; for example 66 at 1.2 becomes 79.
     */
    private int s(int value) {
        return value != -1 && value != -2 ? Math.round(value * scaleFactor) : value;
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    /**
     * Ratio of display width to 375 dp in pixels; a 1080 px screen at density 2.75 gives about
     * 1080 / 1032 ≈ 1.05, and an unknown width gives exactly 1.
     */
    private void updateScaleFactor() {
        int width = AndroidUtilities.displaySize.x;
        scaleFactor = (float) (width <= 0 ? AndroidUtilities.dp(DESIGN_WIDTH_DP) : width) / AndroidUtilities.dp(DESIGN_WIDTH_DP);
    }

    /**
     * Moves the existing pointer to the selected button without a rebuild.
     */
    private void updateTopModePointer() {
        if (topModePointer != null && topModePointer.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topModePointer.getLayoutParams();
            params.leftMargin = px(topModePointerLeft());
            topModePointer.setLayoutParams(params);
            // Brought to front so the pointer draws over the section containers added earlier.
            topModePointer.bringToFront();
        }
    }

    /**
     * Always false, so the parent tab pager never slides away while this screen handles a gesture.
     */
    @Override
    public boolean canParentTabsSlide(MotionEvent event, boolean forward) {
        return false;
    }

    /**
     * Returns a decoded constant instead of the Java class name.
     */
    public String getClassName() {
        return StringDecoder.decode("").intern();
    }

    /**
     * Stops observation and every pending runnable, ends any refresh, and moves both counters on
     * so callbacks arriving after destroy do nothing.
     */
    @Override
    public void onFragmentDestroy() {
        if (exchangeBadgeState != null) {
            exchangeBadgeState.stopObservingPaidOrders(this);
        }
        AndroidUtilities.cancelRunOnUIThread(orderPoll);
        AndroidUtilities.cancelRunOnUIThread(orderPollTimeout);
        AndroidUtilities.cancelRunOnUIThread(hallPollTimeout);
        cancelExchangeRefresh();
        // Bumped even when no refresh was active, so plain loads in flight are voided too.
        hallGeneration++;
        ordersGeneration++;
        // The embedded mall's views are cleared because that page was never pushed onto the stack,
        // so the stack would not clean it up.
        if (embeddedMallActivity != null) {
            embeddedMallActivity.clearViews();
            embeddedMallActivity = null;
        }
        super.onFragmentDestroy();
    }

    @Override
    public void onParentScrollToTop() {
        if (selectedSection == SECTION_MALL && embeddedMallActivity != null) {
            embeddedMallActivity.onParentScrollToTop();
            return;
        }
        if (orderScrollView != null) {
            orderScrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Also clears both loading flags, so onResume can start a fresh load instead of waiting for a
     * response that will now be ignored.
     */
    @Override
    public void onPause() {
        if (exchangeBadgeState != null) {
            exchangeBadgeState.stopObservingPaidOrders(this);
        }
        AndroidUtilities.cancelRunOnUIThread(orderPoll);
        AndroidUtilities.cancelRunOnUIThread(orderPollTimeout);
        AndroidUtilities.cancelRunOnUIThread(hallPollTimeout);
        // Voids hall and order requests in flight; their responses are ignored after pause.
        hallGeneration++;
        loadingHall = false;
        ordersGeneration++;
        loadingOrders = false;
        cancelExchangeRefresh();
        super.onPause();
    }

    /**
     * Each resume restarts paid-order observation and polling, then may reload; when several
     * branches fire, each order load bumps ordersGeneration, so only the last request's response
     * is applied.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Preview mode never observes paid orders, so its dots keep their build-time state.
        if (!qaPreview) {
            exchangeBadgeState = GatExchangeUnread.forAccount(currentAccount);
            exchangeBadgeState.observePaidOrders(this, this::updatePaidOrderDots);
        }
        // On later resumes in the hall with no pending request, a non-order mode is reset to
        // processing and reloaded.
        if (hasResumed && !qaPreview && fragmentView != null && selectedSection == SECTION_HALL
            && pendingRefreshMode < 0 && !isOrderMode()) {
            qaMode = MODE_ORDER_PROCESSING;
            loadExchangeOrders(fragmentView.getContext());
        }
        hasResumed = true;
        // Removes any pending poll before reposting, so only one poll chain runs.
        AndroidUtilities.cancelRunOnUIThread(orderPoll);
        if (!qaPreview) {
            AndroidUtilities.runOnUIThread(orderPoll, 10000);
        }
        // A resume while in the mall resets the embedded page to its default view.
        if (!qaPreview && selectedSection == SECTION_MALL && embeddedMallActivity != null) {
            embeddedMallActivity.showDefaultMallPage();
        }
        // After a record clear elsewhere, both the order list and the mall's cleared records
        // reload.
        if (!qaPreview && fragmentView != null && recordClearController.consumeRefresh()) {
            loadExchangeOrders(fragmentView.getContext());
            if (embeddedMallActivity != null) {
                embeddedMallActivity.refreshClearedRecords();
            }
        }
        // A pending mode request is applied and loaded; otherwise the hall loads only if no rows
        // were received yet and nothing is loading.
        if (!qaPreview && fragmentView != null && selectedSection == SECTION_HALL) {
            if (pendingRefreshMode >= 0) {
                applyPendingRefreshMode();
                loadExchangeHall(fragmentView.getContext());
            } else if (!hasLoadedOrders && !loadingHall && !loadingOrders) {
                loadExchangeHall(fragmentView.getContext());
            }
        }
    }

    /**
     * Must be called before createView; it turns on preview mode, seeds a decoded sellable value,
     * and returns this for chaining.
     */
    public GatExchangeHallActivity setInitialModeForQa(int mode) {
        qaPreview = true;
        sellableBalance = StringDecoder.decode("").intern();
        qaMode = mode;
        return this;
    }

    /**
     * Starts on the processing filter; returns this for chaining.
     */
    public GatExchangeHallActivity setInitialMyOrders() {
        qaMode = MODE_ORDER_PROCESSING;
        return this;
    }

    /**
     * Only the preview build creates the mall section; outside preview buildPage resets the
     * section to hall.
     */
    public GatExchangeHallActivity setInitialSectionMall() {
        selectedSection = SECTION_MALL;
        return this;
    }

    /**
     * Builds a trade-mode preview with the demo rows plus one parsed row at the top; preview mode
     * must be set first because orderFromJson reads qaMode.
     */
    GatExchangeHallActivity setOwnSellOrderForQa() {
        setInitialModeForQa(MODE_TRADE);
        // Demo rows are copied in because hasLoadedOrders will be true, which makes ordersForMode
        // return loadedOrders instead of generating demos.
        loadedOrders.addAll(demoOrdersForMode());
        try {
            // The parsed row goes to index 0 so it is listed first.
            loadedOrders.add(0, orderFromJson(new JSONObject(StringDecoder.decode("").intern())));
            hasLoadedOrders = true;
            return this;
        } catch (Exception e) {
            // A JSON parse failure is rethrown unchecked, so a broken constant fails at setup
            // rather than showing a partial list.
            throw new IllegalStateException(e);
        }
    }
}
