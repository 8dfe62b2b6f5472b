/*
 * Builds a scaled wallet-and-services screen from image slices placed on a 3x pixel design grid,
 * and fetches wallet balances and a recharge permission from the server. Each layout call turns
 * design pixels into dp with pxToDp and multiplies by scaleFactor, so the 375 dp design width
 * fills the screen width. render clears the content frame and rebuilds it from selectedServiceTab,
 * balanceVisible and the two balance strings, so every state change sets a field and then calls
 * render. updateScaleFactor must run before any building, and the recharge check uses a generation
 * counter that cancelRechargeAccessCheck bumps on pause, destroy and switching tabs.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatServiceActivity extends BaseFragment {
    /**
     * 375 dp equals the 1125 px design width divided by 3, so a slice 1125 px wide spans the whole
     * screen once scaled.
     */
    private static final float DESIGN_WIDTH_DP = 375f;
    /**
     * Fixed height of the scrollable content frame in design dp, multiplied by scaleFactor in
     * createView; content placed below it is clipped.
     */
    private static final float CONTENT_HEIGHT_DP = 812f;

    /**
     * Tab geometry is given in 3x design pixels, like every other coordinate on this screen, and
     * goes through pxToDp and scaleSize in addView.
     */
    private static final float SERVICE_SWITCH_Y_PX = 374f;
    private static final float SERVICE_SWITCH_WALLET_X_PX = 93f;
    private static final float SERVICE_SWITCH_WALLET_W_PX = 320f;
    private static final float SERVICE_SWITCH_YCB_X_PX = 780f;
    private static final float SERVICE_SWITCH_YCB_W_PX = 246f;
    private static final float SERVICE_SWITCH_TAB_H_PX = 97f;
    private static final int SERVICE_TAB_WALLET = 0;
    private static final int SERVICE_TAB_YCB = 1;
    private static final int SERVICE_SWITCH_TEXT_BLUE = 0xff001dba;

    /**
     * Screen width in dp divided by DESIGN_WIDTH_DP; it stays 1 until updateScaleFactor runs, so
     * views built earlier would not be scaled.
     */
    private float scaleFactor = 1f;
    /**
     * Frame inside the ScrollView that render clears and refills; it is null until createView
     * runs, which the balance callbacks check before rendering.
     */
    private FrameLayout content;
    /**
     * One instance held for the fragment's lifetime, so each switch to its tab asks the same
     * object for a fresh embedded view.
     */
    private final GatYingCaiBaoActivity yingCaiBaoState = new GatYingCaiBaoActivity();

    /**
     * Balance strings shown in the two balance boxes; they are replaced by applyWalletSummary on
     * success or by a placeholder while no summary has loaded.
     */
    private String walletBalanceText = StringDecoder._se_v1("").intern();
    private String withdrawableBalanceText = StringDecoder._se_v1("").intern();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private int selectedServiceTab = SERVICE_TAB_WALLET;
    /**
     * Incremented for each new recharge check and on every cancel; a pending timeout or response
     * whose captured value no longer matches is ignored.
     */
    private int rechargeAccessGeneration;
    private boolean rechargeAccessLoading;
    /**
     * The pending 15 second timeout, kept so cancelRechargeAccessCheck can remove it from the UI
     * thread queue.
     */
    private Runnable rechargeAccessTimeout;
    private boolean balanceVisible = true;
    /**
     * Prevents overlapping summary requests; createView and onResume both call loadWalletSummary,
     * and the second call returns early while the first is still pending.
     */
    private boolean walletSummaryRequestInFlight;
    /**
     * Set after the first successful summary; afterwards, errors keep the shown balances and only
     * show a dialog instead of overwriting them.
     */
    private boolean walletSummaryLoaded;
    private static final String BALANCE_LOADING_TEXT = "";
    private static final String BALANCE_ERROR_TEXT = "";

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    @Override
    public View createView(Context context) {
        // The action bar is not added to the container because the top bar is drawn from image
        // slices inside the content frame.
        actionBar.setAddToContainer(false);
        // Must come before any view is built, because every size and text size below is multiplied
        // by scaleFactor.
        updateScaleFactor();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);

        ScrollView scrollView = new ScrollView(context);
        // With fillViewport off the content keeps its fixed scaled height, so the ScrollView
        // scrolls whenever that height exceeds the screen.
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        content = new FrameLayout(context);
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, Math.round(scaleSize(CONTENT_HEIGHT_DP)), Gravity.TOP));
        // Builds the views from current state first, so the loading request can render again with
        // real balances when its callback arrives.
        render(context);
        loadWalletSummary();

        fragmentView = root;
        return fragmentView;
    }

    private void render(Context context) {
        // Every rebuild starts from an empty frame; without this, each toggle or balance update
        // would stack a new copy of the whole layout.
        content.removeAllViews();
        content.setBackgroundColor(0xffffffff);
        buildTopBar(context);
        // The YCB tab replaces both the wallet and list panels with the embedded view, while the
        // top bar stays in both states.
        if (selectedServiceTab == SERVICE_TAB_YCB) {
            buildYingCaiBaoPanel(context);
        } else {
            buildWalletPanel(context);
            buildListPanel(context);
        }
    }

    private void buildTopBar(Context context) {
        // The bar image starts at design y 175 and is 166 px tall, so everything below is laid out
        // from y 341 onward.
        addSlice(content, context, R.drawable.im_mine_s2_002, 0f, 175f, 1125f, 166f, ImageView.ScaleType.FIT_XY);

        FrameLayout backButton = new FrameLayout(context);
        backButton.setClickable(true);
        backButton.setOnClickListener(v -> handleBackPressed());
        // The back button is a 260 by 166 px transparent frame covering the left part of the bar,
        // larger than the icon to give a wide touch target.
        addView(content, backButton, 260f, 166f, 0f, 175f);
        ImageView backIcon = cutImage(context, R.drawable.im_mine_s2_003, ImageView.ScaleType.FIT_CENTER);
        backButton.addView(backIcon, LayoutHelper.createFrame(scaleSize(pxToDp(48f)), scaleSize(pxToDp(59f)), Gravity.LEFT | Gravity.TOP, scaleSize(pxToDp(49f)), scaleSize(pxToDp(50f)), 0, 0));

        TextView title = text(context, StringDecoder._se_v1("").intern(), 16f, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        // Shadow radius and offset are design values scaled and then converted to pixels through
        // designPxToDp.
        title.setShadowLayer(designPxToDp(2), 0f, designPxToDp(1), 0x99000000);
        addTextView(content, title, 507f, 226f, 114f, 56f);
    }

    /**
     * When this screen is the only fragment in the stack, closing it would leave nothing behind,
     * so it is replaced with the main tabs opened on the profile tab; otherwise the fragment
     * simply finishes.
     */
    private void handleBackPressed() {
        if (getParentLayout() != null) {
            if (getParentLayout().getFragmentStack().size() <= 1) {
                presentFragment(new MainTabsActivity().setInitialTab(GatBottomTabBar.POSITION_PROFILE), true);
            } else {
                finishFragment();
            }
        } else if (getParentActivity() != null) {
            getParentActivity().finish();
        }
    }

    private void buildWalletPanel(Context context) {
        addSlice(content, context, R.drawable.im_mine_s2_001, 24f, 355f, 1089f, 653f, ImageView.ScaleType.FIT_XY);
        addServiceSwitchTabs(context);
        addSlice(content, context, R.drawable.im_mine_s2_014, 88f, 471f, 955f, 361f, ImageView.ScaleType.FIT_XY);

        // The balance area has three click targets that all toggle visibility: this eye slice, the
        // smaller eye image below and a hit area over both.
        ImageView eye = addSlice(content, context, R.drawable.im_mine_s2_015, 506f, 519f, 118f, 121f, ImageView.ScaleType.FIT_CENTER);
        eye.setClickable(true);
        eye.setOnClickListener(v -> toggleBalanceVisibility(context));

        addText(content, context, StringDecoder._se_v1("").intern(), 12f, 0xff000000, true, 224f, 586f, 143f, 35f, Gravity.CENTER);
        addText(content, context, StringDecoder._se_v1("").intern(), 12f, 0xff000000, true, 728f, 585f, 179f, 35f, Gravity.CENTER);
        String hiddenBalanceText = StringDecoder._se_v1("").intern();
        // Both boxes show the same hidden text when balances are hidden; the stored balance
        // strings stay unchanged so toggling back restores them.
        addBalanceBox(context, balanceVisible ? walletBalanceText : hiddenBalanceText, 175f, 635f, 256f, 79f, 203f, 659f, 25f, 29f, 239f, 658f, 158f, 27f);
        addBalanceBox(context, balanceVisible ? withdrawableBalanceText : hiddenBalanceText, 692f, 635f, 255f, 79f, 720f, 659f, 25f, 28f, 758f, 660f, 156f, 27f);
        // The open and closed eye images differ in size, so the position and box change with the
        // state, for example 65 by 34 px when visible and 64 by 22 px when hidden.
        int eyeImageRes = balanceVisible ? R.drawable.im_mine_s2_017 : R.drawable.im_mine_s3_035;
        ImageView eyeOpen = addSlice(content, context, eyeImageRes, balanceVisible ? 533f : 530f, balanceVisible ? 661f : 667f, balanceVisible ? 65f : 64f, balanceVisible ? 34f : 22f, ImageView.ScaleType.FIT_CENTER);
        eyeOpen.setClickable(true);
        eyeOpen.setOnClickListener(v -> toggleBalanceVisibility(context));
        // Added after the images, so in the FrameLayout it sits on top and receives taps over the
        // eye region first.
        addHitArea(506f, 640f, 118f, 82f, v -> toggleBalanceVisibility(context));

        // Recharge goes through openRecharge's server check, while the second button opens the
        // withdraw screen with false and no check.
        addButton(context, R.drawable.im_mine_s2_009, StringDecoder._se_v1("").intern(), 16f, 0xff8b0000, 260f, 859f, 186f, 97f, 300f, 884f, 103f, 46f, v -> openRecharge());
        addButton(context, R.drawable.im_mine_s2_010, StringDecoder._se_v1("").intern(), 16f, 0xff005cbb, 627f, 859f, 186f, 97f, 666f, 884f, 104f, 46f, v -> presentFragment(new GatRechargeWithdrawActivity(false)));

        addSlice(content, context, R.drawable.im_mine_s2_011, 906f, 931f, 178f, 59f, ImageView.ScaleType.FIT_XY);
        addSlice(content, context, R.drawable.im_mine_s2_012, 1039f, 941f, 33f, 39f, ImageView.ScaleType.FIT_CENTER);
        addText(content, context, StringDecoder._se_v1("").intern(), 10f, 0xff000000, true, 921f, 944f, 120f, 29f, Gravity.CENTER);
        // The conversion link is made of a pill image, an arrow and a label, with one hit area
        // covering the full 178 by 59 px pill.
        addHitArea(906f, 931f, 178f, 59f, v -> presentFragment(new GatBalanceConversionActivity()));
    }

    /**
     * The callback passed to the embedded view is how it returns to the wallet tab: it switches
     * the tab, rebuilds and refreshes balances.
     */
    private void buildYingCaiBaoPanel(Context context) {
        View serviceView = yingCaiBaoState.createEmbeddedServiceView(context, this, () -> {
            selectedServiceTab = SERVICE_TAB_WALLET;
            render(context);
            loadWalletSummary();
        });
        // The embedded view gets the full scaled content height, matching the frame's own height
        // from createView.
        content.addView(serviceView, LayoutHelper.createFrame((float) LayoutHelper.MATCH_PARENT, scaleSize(CONTENT_HEIGHT_DP), Gravity.TOP | Gravity.LEFT));
    }

    /**
     * These tabs are only built inside the wallet panel, so when they are created the wallet tab
     * is the selected one.
     */
    private void addServiceSwitchTabs(Context context) {
        boolean walletSelected = selectedServiceTab == SERVICE_TAB_WALLET;
        addServiceSwitchTab(
                context,
                StringDecoder._se_v1("").intern(),
                walletSelected,
                SERVICE_SWITCH_WALLET_X_PX,
                SERVICE_SWITCH_Y_PX,
                SERVICE_SWITCH_WALLET_W_PX,
                R.drawable.im_mine_s2_004,
                R.drawable.im_mine_s2_005,
                55f,
                46f,
                () -> {
                    // Tapping the wallet tab while it is already shown only refreshes the
                    // balances; rendering follows when the summary callback applies its result.
                    selectedServiceTab = SERVICE_TAB_WALLET;
                    loadWalletSummary();
                }
        );

        boolean ycbSelected = selectedServiceTab == SERVICE_TAB_YCB;
        addServiceSwitchTab(
                context,
                StringDecoder._se_v1("").intern(),
                ycbSelected,
                SERVICE_SWITCH_YCB_X_PX,
                SERVICE_SWITCH_Y_PX,
                SERVICE_SWITCH_YCB_W_PX,
                R.drawable.im_mine_s2_006,
                R.drawable.im_mine_s2_008,
                46f,
                55f,
                () -> {
                    // The check skips redundant rebuilds; a pending recharge check is cancelled
                    // before switching so its response cannot act on the other tab.
                    if (selectedServiceTab != SERVICE_TAB_YCB) {
                        cancelRechargeAccessCheck();
                        selectedServiceTab = SERVICE_TAB_YCB;
                        render(context);
                    }
                }
        );
    }

    /**
     * Builds one tab as a frame with a stretched background and a centered row holding the label
     * and a small icon; only the label color reflects the selection.
     */
    private void addServiceSwitchTab(Context context, String title, boolean selected, float x, float y, float width, int bgRes, int iconRes, float iconWidth, float iconHeight, Runnable click) {
        FrameLayout tab = new FrameLayout(context);
        tab.setClickable(true);
        tab.setOnClickListener(v -> {
            if (click != null) {
                click.run();
            }
        });
        ImageView bg = cutImage(context, bgRes, ImageView.ScaleType.FIT_XY);
        tab.addView(bg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // This local variable hides the content field, which is why the last line of this method
        // writes this.content to add the tab to the screen.
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        tab.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView label = text(context, title, 16f, selected ? 0xffffffff : SERVICE_SWITCH_TEXT_BLUE, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine();
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        content.addView(label, labelParams);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // Icon size uses the same design-pixel conversion, for example 55 px becomes 18.33 dp
        // times scaleFactor, rounded to whole pixels.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Math.round(scaleSize(pxToDp(iconWidth))), Math.round(scaleSize(pxToDp(iconHeight))));
        iconParams.leftMargin = Math.round(scaleSize(pxToDp(10f)));
        content.addView(icon, iconParams);

        addView(this.content, tab, width, SERVICE_SWITCH_TAB_H_PX, x, y);
    }

    /**
     * Four rows spaced 230 design px apart from y 1131 sit on one background slice 1325 px tall
     * that ends at y 2371.
     */
    private void buildListPanel(Context context) {
        addSlice(content, context, R.drawable.im_mine_s2_019, 24f, 1046f, 1091f, 1325f, ImageView.ScaleType.FIT_XY);
        addServiceRow(context, R.drawable.im_mine_s2_027, R.drawable.im_mine_s2_031, R.drawable.im_mine_s2_028, StringDecoder._se_v1("").intern(),
                89f, 1131f, 948f, 176f, 144f, 1169f, 109f, 98f, 919f, 1183f, 48f, 59f, 293f, 1191f, 199f, 46f,
                v -> presentFragment(new GatAccountRealNameChangeActivity()));
        addServiceRow(context, R.drawable.im_mine_s2_020, R.drawable.im_mine_s2_026, R.drawable.im_mine_s2_021, StringDecoder._se_v1("").intern(),
                89f, 1361f, 948f, 176f, 147f, 1388f, 104f, 114f, 919f, 1416f, 48f, 59f, 294f, 1420f, 198f, 47f,
                v -> presentFragment(new GatPaymentActivity(20)));
        // This row hands the navigation to GatRealNameGate.requireApproved as a callback instead
        // of presenting the binding screen directly.
        addServiceRow(context, R.drawable.im_mine_s2_022, R.drawable.im_mine_s2_029, R.drawable.im_mine_s2_023, StringDecoder._se_v1("").intern(),
                89f, 1591f, 948f, 176f, 143f, 1620f, 104f, 105f, 919f, 1646f, 48f, 59f, 297f, 1651f, 299f, 46f,
                v -> GatRealNameGate.requireApproved(this, () ->
                        presentFragment(new GatBindingAccountActivity())));
        addServiceRow(context, R.drawable.im_mine_s2_024, R.drawable.im_mine_s2_030, R.drawable.im_mine_s2_025, StringDecoder._se_v1("").intern(),
                89f, 1821f, 948f, 176f, 139f, 1851f, 108f, 108f, 919f, 1876f, 48f, 59f, 299f, 1881f, 197f, 46f,
                v -> presentFragment(new GatSecurityActivity()));
    }

    /**
     * Each row adds background, left icon, arrow and title, then a hit area the size of the
     * background so a tap anywhere on the row fires click.
     */
    private void addServiceRow(Context context, int bgRes, int leftRes, int arrowRes, String title, float x, float y, float width, float height, float leftX, float leftY, float leftW, float leftH, float arrowX, float arrowY, float arrowW, float arrowH, float titleX, float titleY, float titleW, float titleH, View.OnClickListener click) {
        addSlice(content, context, bgRes, x, y, width, height, ImageView.ScaleType.FIT_XY);
        addSlice(content, context, leftRes, leftX, leftY, leftW, leftH, ImageView.ScaleType.FIT_CENTER);
        addSlice(content, context, arrowRes, arrowX, arrowY, arrowW, arrowH, ImageView.ScaleType.FIT_CENTER);
        addText(content, context, title, 16f, 0xff000000, true, titleX, titleY, titleW, titleH, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addHitArea(x, y, width, height, click);
    }

    private void addBalanceBox(Context context, String value, float x, float y, float width, float height, float strokeX, float strokeY, float strokeW, float strokeH, float labelX, float labelY, float labelW, float labelH) {
        // The box image depends on which side the box sits on: the left box at x 175 gets one
        // image, the right box at x 692 the other.
        int box = x < 300f ? R.drawable.im_mine_s2_016 : R.drawable.im_mine_s2_018;
        addSlice(content, context, box, x, y, width, height, ImageView.ScaleType.FIT_XY);
        // Values longer than 8 characters drop to 11 sp to fit; the text is inset 8 px each side
        // and 10 px top and bottom, so a 256 px box gives a 240 px wide text area.
        addText(content, context, value, value.length() > 8 ? 11f : 12f, 0xff000000, true, x + 8f, y + 10f, width - 16f, height - 20f, Gravity.CENTER);
    }

    private void addButton(Context context, int bgRes, String value, float textSize, int textColor, float x, float y, float width, float height, float textX, float textY, float textW, float textH, View.OnClickListener click) {
        addSlice(content, context, bgRes, x, y, width, height, ImageView.ScaleType.FIT_XY);
        addText(content, context, value, textSize, textColor, true, textX, textY, textW, textH, Gravity.CENTER);
        addHitArea(x, y, width, height, click);
    }

    /**
     * The hit area is transparent but clickable even without a listener, so it still takes taps
     * meant for views beneath it.
     */
    private void addHitArea(float x, float y, float width, float height, View.OnClickListener click) {
        FrameLayout area = new FrameLayout(content.getContext());
        area.setClickable(true);
        if (click != null) {
            area.setOnClickListener(click);
        }
        addView(content, area, width, height, x, y);
    }

    private ImageView addSlice(FrameLayout parent, Context context, int resId, float x, float y, float width, float height, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, width, height, x, y);
        return image;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * All four numbers are 3x design pixels; for example a left of 300 px becomes 100 dp, then 100
     * times scaleFactor before LayoutHelper converts it.
     */
    private void addView(FrameLayout parent, android.view.View view, float designWidthPx, float designHeightPx, float designLeftPx, float designTopPx) {
        FrameLayout.LayoutParams params = LayoutHelper.createFrame(
                scaleSize(pxToDp(designWidthPx)),
                scaleSize(pxToDp(designHeightPx)),
                Gravity.LEFT | Gravity.TOP,
                scaleSize(pxToDp(designLeftPx)),
                scaleSize(pxToDp(designTopPx)),
                0,
                0
        );
        parent.addView(view, params);
    }

    private void addText(FrameLayout parent, Context context, String value, float textSize, int color, boolean bold, float x, float y, float width, float height, int gravity) {
        TextView textView = text(context, value, textSize, color, bold);
        textView.setGravity(gravity);
        textView.setSingleLine();
        addTextView(parent, textView, x, y, width, height);
    }

    // Keeps the text box tall enough for the font and centers it on the design box.
    private void addTextView(FrameLayout parent, TextView textView, float designLeftPx, float designTopPx, float designWidthPx, float designHeightPx) {
        float safeHeightPx = safeTextHeightPx(textView, designHeightPx);
        addView(parent, textView, designWidthPx, safeHeightPx, designLeftPx, designTopPx + (designHeightPx - safeHeightPx) / 2f);
    }

    /**
     * getTextSize returns pixels of textSize times scaleFactor times density, so dividing by
     * density and scaleFactor gives back the design text size; times 3 converts it to design px
     * and times 1.45 allows line height. A 16 sp title gives 69.6 px, which beats its 56 px box,
     * so addTextView moves its top up by 6.8 px.
     */
    private float safeTextHeightPx(TextView textView, float designHeightPx) {
        float logicalTextSize = textView.getTextSize() / AndroidUtilities.density;
        // The 0.1 floor keeps a zero or tiny scaleFactor from dividing by zero or making the box
        // huge.
        float safeHeight = logicalTextSize / Math.max(0.1f, scaleFactor) * 3f * 1.45f;
        return Math.max(designHeightPx, safeHeight);
    }

    private TextView text(Context context, String value, float textSize, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        // Text sizes are scaled like layout sizes, so text keeps its proportion to the images on
        // wider or narrower screens.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleValue(textSize));
        textView.setTextColor(color);
        // Removing font padding makes the glyphs fill the box height computed by safeTextHeightPx.
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    private void updateScaleFactor() {
        // For a 1080 px wide display at density 2.625 this gives about 411.4 dp, so scaleFactor is
        // about 1.097.
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // A display size not yet known gives zero width; falling back to the design width keeps
        // scaleFactor at 1 instead of 0.
        if (width <= 0f) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    private float scaleValue(float value) {
        return value * scaleFactor;
    }

    /**
     * Negative values are returned unchanged, so negative size constants passed here are not
     * multiplied into other negative numbers.
     */
    private float scaleSize(float value) {
        return value < 0f ? value : value * scaleFactor;
    }

    /**
     * Scales the design value and converts the result from dp to real pixels; unlike pxToDp it
     * does not divide by 3.
     */
    private int designPxToDp(int px) {
        return AndroidUtilities.dp(scaleSize(px));
    }

    // Design coordinates are given in 3x pixels.
    private float pxToDp(float px) {
        return px / 3f;
    }

    /**
     * Only the flag changes here; the full rebuild in render picks the shown text and eye image
     * from it.
     */
    private void toggleBalanceVisibility(Context context) {
        balanceVisible = !balanceVisible;
        render(context);
    }

    private void loadWalletSummary() {
        if (walletSummaryRequestInFlight) {
            return;
        }
        walletSummaryRequestInFlight = true;
        // The callback always clears the in-flight flag first, so a later call can send a new
        // request whichever way this one ends.
        protocolRepository.getServiceWalletSummary(true, (success, message, data) -> {
            walletSummaryRequestInFlight = false;
            // Success with null data is handled as an error, so applyWalletSummary never receives
            // a null object.
            if (success && data != null) {
                applyWalletSummary(data);
            } else {
                applyWalletSummaryError(message);
            }
        });
    }

    /**
     * Each balance first tries two top-level fields, then falls back to two fields of a nested
     * object. moneyText runs after choosing at the top level, so a non-empty but unparsable first
     * field gives an empty result there and the nested fields are tried next.
     */
    private void applyWalletSummary(JSONObject data) {
        String availableBalance = moneyText(firstNonEmpty(
                data.optString(StringDecoder._se_v1("").intern(), ""),
                data.optString(StringDecoder._se_v1("").intern(), "")
        ));
        String withdrawableBalance = moneyText(firstNonEmpty(
                data.optString(StringDecoder._se_v1("").intern(), ""),
                data.optString(StringDecoder._se_v1("").intern(), "")
        ));
        JSONObject nested = data.optJSONObject(StringDecoder._se_v1("").intern());
        if (nested != null) {
            availableBalance = firstNonEmpty(availableBalance, moneyText(nested.optString(StringDecoder._se_v1("").intern(), "")), moneyText(nested.optString(StringDecoder._se_v1("").intern(), "")));
            withdrawableBalance = firstNonEmpty(withdrawableBalance, moneyText(nested.optString(StringDecoder._se_v1("").intern(), "")), moneyText(nested.optString(StringDecoder._se_v1("").intern(), "")));
        }
        // Both balances must be present; with either one missing, nothing is stored and the error
        // path runs with a fixed message.
        if (availableBalance.length() == 0 || withdrawableBalance.length() == 0) {
            applyWalletSummaryError(StringDecoder._se_v1("").intern());
            return;
        }
        walletBalanceText = availableBalance;
        withdrawableBalanceText = withdrawableBalance;
        walletSummaryLoaded = true;
        // The response can arrive before the view exists or after it is rebuilt, so it renders
        // only when a content frame is present.
        if (content != null) {
            render(content.getContext());
        }
    }

    private void applyWalletSummaryError(String message) {
        // Before any success, both balances show the same placeholder so the boxes are not left
        // empty.
        if (!walletSummaryLoaded) {
            walletBalanceText = StringDecoder._se_v1("").intern();
            withdrawableBalanceText = walletBalanceText;
            if (content != null) {
                render(content.getContext());
            }
            return;
        }
        // After a success, failures keep the last good balances on screen and only a non-empty
        // message produces a dialog.
        if (message != null && message.length() > 0) {
            String displayMessage = GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
            showModal(StringDecoder._se_v1("").intern(), displayMessage);
        }
    }

    /**
     * Returns the first argument that is neither null nor empty, or an empty string when none
     * qualifies or the array is null.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                return values[i];
            }
        }
        return "";
    }

    /**
     * Turns a raw amount into display text, or returns an empty string when the value is null,
     * blank or not a number, which applyWalletSummary treats as missing.
     */
    private String moneyText(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim();
        if (normalized.length() == 0) {
            return "";
        }
        String firstPrefix = StringDecoder._se_v1("").intern();
        String secondPrefix = StringDecoder._se_v1("").intern();
        // At most one leading prefix is removed, and spaces after it are trimmed again before
        // parsing.
        if (normalized.startsWith(firstPrefix) || normalized.startsWith(secondPrefix)) {
            normalized = normalized.substring(1).trim();
        }
        try {
            double amount = Double.parseDouble(normalized.replace(StringDecoder._se_v1("").intern(), ""));
            // Locale.US keeps the decimal separator fixed whatever the device language is.
            return String.format(Locale.US, StringDecoder._se_v1("").intern(), amount);
        } catch (Exception ignored) {
            return "";
        }
    }

    private void openRecharge() {
        // Any of these conditions drops the tap silently: a check already running, this fragment
        // not belonging to the selected account, or no activity.
        if (rechargeAccessLoading || currentAccount != UserConfig.selectedAccount || getParentActivity() == null) {
            return;
        }
        // The user id is captured so a response or timeout can be ignored if the account or user
        // changed while the check was running.
        long requestedClientUserId = getUserConfig().getClientUserId();
        if (requestedClientUserId <= 0) {
            return;
        }
        rechargeAccessLoading = true;
        // Each check gets its own generation so late timeouts and responses are ignored.
        int requestGeneration = ++rechargeAccessGeneration;
        // If no response comes within 15000 ms the check is cancelled, which also bumps the
        // generation so a late response is dropped, and a dialog is shown only to the same account
        // and user.
        rechargeAccessTimeout = () -> {
            if (requestGeneration != rechargeAccessGeneration) {
                return;
            }
            cancelRechargeAccessCheck();
            if (currentAccount == UserConfig.selectedAccount && requestedClientUserId == getUserConfig().getClientUserId()) {
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
        };
        AndroidUtilities.runOnUIThread(rechargeAccessTimeout, 15000);
        GatProtocolRepository.BizRawCallback callback = (accessSuccess, message, data) -> {
            if (requestGeneration != rechargeAccessGeneration) {
                return;
            }
            cancelRechargeAccessCheck();
            // Cancelling happens before the account check, so loading is reset even when the
            // result is then discarded.
            if (currentAccount != UserConfig.selectedAccount || requestedClientUserId != getUserConfig().getClientUserId()) {
                return;
            }
            // The recharge screen opens only while the wallet tab is still shown; access denied
            // shows the server message through GatUserMessage.forDisplay with a fixed fallback.
            if (selectedServiceTab == SERVICE_TAB_WALLET && getParentActivity() != null) {
                if (accessSuccess) {
                    presentFragment(new GatRechargeWithdrawActivity(true));
                } else {
                    String displayMessage = GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                    showModal(StringDecoder._se_v1("").intern(), displayMessage);
                }
            }
        };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), null, callback);
    }

    @Override
    public void onFragmentDestroy() {
        // Cancelling here stops a pending timeout or response from showing a dialog or opening a
        // screen after the fragment is gone.
        cancelRechargeAccessCheck();
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        // A check pending at pause is abandoned, and its response is ignored on return, so the
        // user has to tap recharge again.
        cancelRechargeAccessCheck();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Balances are reloaded each time the screen becomes visible, for example after returning
        // from recharge or withdraw.
        loadWalletSummary();
    }

    private void cancelRechargeAccessCheck() {
        // Bumping the generation invalidates any captured request, even if the timeout has already
        // been removed or has run.
        rechargeAccessGeneration++;
        rechargeAccessLoading = false;
        if (rechargeAccessTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(rechargeAccessTimeout);
            rechargeAccessTimeout = null;
        }
    }

    /**
     * Forces balances to be visible and returns this so the call can be chained after the
     * constructor.
     */
    public GatServiceActivity setInitialStateForQa(String arg) {
        balanceVisible = true;
        return this;
    }

    private void showModal(String title, String message) {
        // Without an activity no dialog can be built, so the message is dropped.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    @Override
    public String toString() {
        // Returns a constant string from StringDecoder instead of Object's default class-and-hash
        // text.
        return StringDecoder._se_v1("").intern();
    }
}
