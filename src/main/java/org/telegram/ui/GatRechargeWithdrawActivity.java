/*
 * Builds a screen for either recharging or withdrawing, laid out from a JSON manifest of
 * rectangles in a fixed design coordinate space that are scaled to the device width. The
 * constructors choose the mode and tab through setInitialModeForQa. createView then loads the
 * manifest from assets and calls renderCurrentState, which rebuilds every child view from the
 * StateSpec that matches the mode and tab; in withdraw mode most of the body is drawn by hand
 * instead. Config and real-name requests write into shared fields, and updateWithdrawalSummary
 * copies them into whichever views currently exist, while generation counters drop responses that
 * a newer request has overtaken. Submit actions check the input, ask for a payment password when
 * withdrawing, and send idempotent order requests.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import apkmanager.stringen.decode.StringDecoder;

import j$.util.Objects;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A fragment whose screen state lives in fields rather than views, because renderCurrentState
 * throws away and recreates every view whenever the tab or config changes.
 */
public class GatRechargeWithdrawActivity extends BaseFragment {
    /**
     * Extra width in source units added to a measured label in fittedTextRect, so that glyph
     * overhang is not clipped.
     */
    private static final float TEXT_WIDTH_PADDING_PX = 18.0f;
    /**
     * Reference screen width in dp; scaleFactor is the real screen width in dp divided by this
     * value.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Source coordinates are three times dp at scale 1, so the full-width overlay rect of 1125
     * units becomes 1125 × 1/3 = 375 dp.
     */
    private static final float SOURCE_TO_DP = 0.33333334f;
    /**
     * Headroom multiplier for measured text, so labels still fit when the system font scale
     * enlarges them after layout.
     */
    private static final float MAX_DYNAMIC_FONT_SCALE = 1.22f;
    /**
     * Page height in source units; createView sizes the scrolled content to scaledDp(2436), which
     * is 812 dp at scale 1.
     */
    private static final int DESIGN_HEIGHT_PX = 2436;
    private static final String MANIFEST_ASSET = "";
    private static final String STATE_RECHARGE = "";
    private static final String STATE_WITHDRAW_ALIPAY = "";
    private static final String STATE_WITHDRAW_BANK = "";
    private static final String STATE_WITHDRAW_USDT = "";
    private static final String STATE_WITHDRAW_WECHAT = "";

    /**
     * Public modes accepted by the int constructor and setInitialModeForQa; any value not listed
     * is treated as the bank withdraw tab.
     */
    public static final int MODE_RECHARGE = 0;
    public static final int MODE_WITHDRAW_ALIPAY = 1;
    public static final int MODE_WITHDRAW_WECHAT = 2;
    public static final int MODE_WITHDRAW_BANK = 3;
    public static final int MODE_WITHDRAW_USDT = 4;

    /**
     * Tab types double as indexes into withdrawAccounts and the icon label array, so they must
     * stay 0 to 3 in this order.
     */
    private static final int TYPE_ALIPAY = 0;
    private static final int TYPE_WECHAT = 1;
    private static final int TYPE_BANK = 2;
    private static final int TYPE_USDT = 3;

    /**
     * True only for MODE_RECHARGE; it picks the manifest state, which submit path runs, and
     * whether the withdraw body is drawn by hand.
     */
    private boolean rechargeMode;
    /**
     * Selected tab, one of the TYPE constants; the tab action changes it and then re-renders the
     * whole page.
     */
    private int currentType;
    /**
     * Scrolled frame that holds every generated view; it stays null until createView, and
     * renderCurrentState returns early while it is null.
     */
    private FrameLayout content;
    private EditText rechargeAmountInput;
    /**
     * Label for the minimum recharge amount; applyConfig replaces it when the config carries an
     * amount, and resolveTextValue shows it for one fixed token in recharge mode.
     */
    private String minRechargeText = StringDecoder._se_v1("").intern();
    private TextView withdrawableBalanceView;
    private TextView realNameStatusView;
    /**
     * Three states: null while a config request is pending, empty after a failed request or an
     * unusable value, otherwise the amount formatted to two decimals.
     */
    private String withdrawableBalance;
    /**
     * Set only by setWithdrawalPreviewForQa; it stops onResume from reloading and makes withdraw
     * submit show a dialog instead of sending an order.
     */
    private boolean qaPreview;
    /**
     * configLoaded and configLoading together stop loadRechargeWithdrawConfig from starting a
     * duplicate request; paths that need fresh data clear both first.
     */
    private boolean configLoaded;
    private boolean configLoading;
    /**
     * Raised on each config request; a callback whose captured value no longer matches is ignored.
     */
    private int configGeneration;
    /**
     * Blocks a second order request while one is pending; each request callback resets it.
     */
    private boolean submitting;
    /**
     * Withdraw amount typed so far, kept here because the EditText is recreated on every render.
     */
    private String withdrawAmountText = "";
    /**
     * walletRealName and realNameStatus are both empty while a lookup is pending; an empty status
     * makes openWalletRealName ignore taps.
     */
    private String walletRealName = "";
    private String realNameStatus = "";
    /**
     * Raised on each real-name lookup so that only the newest response updates the fields.
     */
    private int realNameGeneration;
    private TextView withdrawRealNameView;
    /**
     * Whether the identity overlay should be shown; it outlives re-renders, and renderCurrentState
     * draws the overlay again when it is set.
     */
    private boolean identityVisible;
    private FrameLayout identityOverlay;
    private TextView identityNameView;
    private TextView identityStatusView;

    /**
     * Parsed manifest; it is never null after createView, but it may hold no states if the asset
     * failed to load.
     */
    private PageManifest pageManifest;
    private EditText withdrawAmountInput;
    /**
     * Device width in dp divided by DESIGN_WIDTH_DP, recomputed in createView.
     */
    private float scaleFactor = 1.0f;
    /**
     * Manifest states in the order they appear in the asset.
     */
    private static final class PageManifest {
        final List<StateSpec> states =
                new ArrayList<>();

/**
 * Linear search that returns the first state whose id equals the given one, or null; the argument
 * must be non-null because equals is called on it.
 */
@Nullable
        StateSpec find(String id) {
            for (StateSpec state : states) {
                if (id.equals(state.id)) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * One screen variant, with its image slices and text entries kept in manifest order, which is
     * also the order they are added and stacked.
     */
    private static final class StateSpec {
        String id;
        String mode;
        String type;
        final List<SliceSpec> slices =
                new ArrayList<>();
        final List<TextSpec> texts =
                new ArrayList<>();
    }

    /**
     * Rectangle in source units; addSourceView converts each of its values with scaledDp. Every
     * field defaults to 0.
     */
    private static final class RectSpec {
        float x;
        float y;
        float w;
        float h;
    }

    /**
     * An image from the manifest; resId is 0 when the slice number falls outside the state's
     * resource list, and addSlice then sets no image.
     */
    private static final class SliceSpec {
        String id;
        int resId;
        String role;
        String action;
        String tabType;
        RectSpec rect =
                new RectSpec();
    }

    /**
     * A text entry from the manifest; its action decides whether it becomes an input, a tab label,
     * a tappable label or a plain label.
     */
    private static final class TextSpec {
        String id;
        String text;
        String action;
        String tabType;
        String fontWeight;
        float fontSizePx;
        int color;
        RectSpec rect =
                new RectSpec();
    }

    /**
     * Binding for one withdraw method; type is fixed at construction, and applyAccount overwrites
     * the other fields only with non-empty server values.
     */
    private static final class WithdrawAccount {
        String accountId;
        final String type;
        String realName;
        String account;
        String nickname;
        String bankName;
        String trcAddress;
WithdrawAccount(String accountId, String type, String realName, String account, String nickname, String bankName,
                String trcAddress) {
            this.accountId = accountId;
            this.type = type;
            this.realName = realName;
            this.account = account;
            this.nickname = nickname;
            this.bankName = bankName;
            this.trcAddress = trcAddress;
        }
    }

    /**
     * One account per tab type, indexed by the TYPE constants 0 to 3; applyAccount writes into
     * these entries by index, so the order must match.
     */
    private final WithdrawAccount[] withdrawAccounts =
            new WithdrawAccount[]{new WithdrawAccount("", StringDecoder._se_v1("").intern(), "", "", "", "", ""),
                    new WithdrawAccount("", StringDecoder._se_v1("").intern(), "", "", "", "", ""),
                    new WithdrawAccount("", StringDecoder._se_v1("").intern(), "", "", "", "", ""),
                    new WithdrawAccount("", StringDecoder._se_v1("").intern(), "", "", "", "", "")};

    /**
     * Defaults to withdraw mode on the TYPE_ALIPAY tab.
     */
    public GatRechargeWithdrawActivity() { setInitialModeForQa(MODE_WITHDRAW_ALIPAY); }
    public GatRechargeWithdrawActivity(boolean rechargeMode) { setInitialModeForQa(rechargeMode ? MODE_RECHARGE : MODE_WITHDRAW_ALIPAY); }
    public GatRechargeWithdrawActivity(int mode) { setInitialModeForQa(mode); }

/**
 * Order matters here: the scale factor must be known before content is sized, and the manifest
 * before the first render. Recharge mode loads its config here, while withdraw mode loads in
 * onResume.
 */
@Override
    public View createView(Context context) {
        // The stock action bar is left out; the page can be closed only through a manifest view
        // bound to the finishFragment action.
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        content = new FrameLayout(context);
        content.setClipChildren(false);
        // Fixes the content height to the scaled design height so the ScrollView has a known
        // length to scroll.
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, Math.round(scaledDp(DESIGN_HEIGHT_PX)), Gravity.TOP));

        pageManifest = loadManifest(context);
        renderCurrentState(context);
        if (rechargeMode) {
            loadRechargeWithdrawConfig(context);
        }
        fragmentView = root;
        return fragmentView;
    }

/**
 * Clears every child view and every stored view reference before rebuilding, so that
 * updateWithdrawalSummary never writes into detached views from the previous render.
 */
private void renderCurrentState(Context context) {
        if (content == null) return;
        content.removeAllViews();
        rechargeAmountInput = null;
        withdrawAmountInput = null;
        withdrawableBalanceView = null;
        realNameStatusView = null;
        withdrawRealNameView = null;
        identityOverlay = null;
        identityNameView = null;
        identityStatusView = null;
        // A null state means the manifest is empty or has no matching id; the page is then left
        // blank.
        StateSpec state = resolveState();
        if (state == null) return;
        // In withdraw mode the body below the tabs is drawn natively.
        for (SliceSpec slice : state.slices) {
            if (rechargeMode || !isWithdrawBodySlice(slice)) addSlice(context, slice);
        }
        for (TextSpec text : state.texts) {
            // In withdraw mode only manifest texts whose action equals one fixed value are drawn;
            // every other label comes from renderUnifiedWithdrawContent.
            if (rechargeMode || Objects.equals(StringDecoder._se_v1("").intern(), (text.action))) addNativeText(context, text);
        }
        // The real-name bar and body are added before the overlay, so the overlay is drawn on top
        // of them.
        if (!rechargeMode) {
            renderWalletRealName(context);
            renderUnifiedWithdrawContent(context);
            if (identityVisible) renderIdentityDetails(context);
        }
    }

/**
 * Example: a 1080 px display at density 2.625 is about 411.4 dp wide, giving scaleFactor ≈ 1.097.
 * If the display size is still 0, the width falls back to 375 and the scale to 1.
 */
private void updateScaleFactor() {
        float screenWidth = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenWidth <= 0f) screenWidth = DESIGN_WIDTH_DP;
        scaleFactor = screenWidth / DESIGN_WIDTH_DP;
    }

/**
 * Converts source units to dp; for example, 1101 × 1/3 × 1.097 ≈ 402.6 dp.
 */
private float scaledDp(float sourceDp) { return sourceDp * SOURCE_TO_DP * scaleFactor; }

/**
 * Creates an image view for one manifest slice and binds its action to it.
 */
private void addSlice(Context context, SliceSpec slice) {
        ImageView image = new ImageView(context);
        // Large tab-background slices ignore their own resource and show one drawable for the
        // selected tab and another for the others; all other slices use the resource parsed for
        // them.
        int resourceId = tabBackground(slice) ? typeFromKey(slice.tabType) == currentType ? R.drawable.im_recharge_withdraw_s1_006 : R.drawable.im_recharge_withdraw_s1_008 : slice.resId;
        if (resourceId != 0) image.setImageResource(resourceId);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        bindAction(context, image, slice.action, slice.tabType);
        addSourceView(content, image, positionedSliceRect(slice));
    }

/**
 * Returns the view so that callers can change its scale type or attach a click handler.
 */
private ImageView addDrawable(Context context, int resourceId, RectSpec rect) {
        ImageView image = new ImageView(context);
        image.setImageResource(resourceId);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        addSourceView(content, image, rect);
        return image;
    }

/**
 * Turns one manifest text entry into an amount input for one fixed action, and into a single-line
 * label for every other action.
 */
private void addNativeText(Context context, TextSpec text) {
        if (Objects.equals(StringDecoder._se_v1("").intern(), (text.action))) {
            EditText input = amountInput(context, text);
            // The input is stored in the field for the current mode, so the matching submit path
            // can read it.
            if (rechargeMode) rechargeAmountInput = input;
            else withdrawAmountInput = input;
            addSourceView(content, input, amountInputRect(text));
            return;
        }
        // Tab labels are white on the selected tab and 0xff001dba on the others; all other labels
        // use the manifest colour.
        int color = Objects.equals(StringDecoder._se_v1("").intern(), (text.action)) ? typeFromKey(text.tabType) == currentType ? Color.WHITE : 0xff001dba : text.color;
        TextView view = text(context, resolveTextValue(text), text.fontSizePx, color, text.fontWeight);
        view.setGravity(gravityForText(text));
        view.setSingleLine(true);
        bindAction(context, view, text.action, text.tabType);
        RectSpec fittedRect = fittedTextRect(view, text);
        addSourceView(content, view, fittedRect);
    }

/**
 * Builds a borderless numeric input that accepts decimals; the manifest text becomes its hint, in
 * the same colour as the typed text.
 */
private EditText amountInput(Context context, TextSpec text) {
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledDp(text.fontSizePx));
        input.setTextColor(text.color);
        input.setHint(text.text);
        input.setHintTextColor(text.color);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(gravityForText(text));
        input.setPadding(0, 0, 0, 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        applyTypeface(input, text.fontWeight);
        return input;
    }

/**
 * In recharge mode the rect grows to at least 720×75 source units around its vertical centre; for
 * example, y 100 and h 50 (centre 125) become h 75 and y 87.5. Withdraw mode uses an unchanged
 * copy.
 */
private RectSpec amountInputRect(TextSpec text) {
        RectSpec rect = copyRect(text == null ? null : text.rect);
        if (!rechargeMode) return rect;
        float centerY = rect.y + rect.h / 2f;
        rect.w = Math.max(rect.w, 720);
        rect.h = Math.max(rect.h, 75);
        rect.y = centerY - rect.h / 2f;
        return rect;
    }

/**
 * Places a view at a fixed top-left position; the size and the left and top margins all pass
 * through scaledDp.
 */
private void addSourceView(FrameLayout parent, View child, RectSpec rect) {
        FrameLayout.LayoutParams params = LayoutHelper.createFrame(
                scaledDp(rect.w),
                scaledDp(rect.h),
                Gravity.LEFT | Gravity.TOP,
                scaledDp(rect.x),
                scaledDp(rect.y),
                0,
                0
        );
        parent.addView(child, params);
    }

/**
 * Builds a borderless label whose size is given in source units; font padding is removed so the
 * rect height matches the glyph box.
 */
private TextView text(Context context, String value, float sourceSizePx, int color, String fontWeight) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledDp(sourceSizePx));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setPadding(0, 0, 0, 0);
        applyTypeface(view, fontWeight);
        return view;
    }

/**
 * Two fixed weight values map to the bold face and to a named family; any other value, null
 * included, gives the default face.
 */
private void applyTypeface(TextView view, String fontWeight) {
        if (Objects.equals(StringDecoder._se_v1("").intern(), (fontWeight))) view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        else if (Objects.equals(StringDecoder._se_v1("").intern(), (fontWeight))) view.setTypeface(Typeface.create(StringDecoder._se_v1("").intern(), Typeface.NORMAL));
        else view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    }

/**
 * Knows three actions: close the fragment, switch tab and re-render, or submit by mode. Any other
 * action leaves the view without a click handler.
 */
private void bindAction(Context context, View view, String action, String tabType) {
        if (Objects.equals(StringDecoder._se_v1("").intern(), (action))) {
            view.setClickable(true);
            view.setOnClickListener(ignored -> finishFragment());
        } else if (Objects.equals(StringDecoder._se_v1("").intern(), (action))) {
            view.setClickable(true);
            // Switching tab rebuilds the whole page, because the slices, texts and body values all
            // depend on currentType.
            view.setOnClickListener(ignored -> {
                currentType = typeFromKey(tabType);
                renderCurrentState(context);
            });
        } else if (Objects.equals(StringDecoder._se_v1("").intern(), (action))) {
            view.setClickable(true);
            view.setOnClickListener(ignored -> {
                if (rechargeMode) submitRechargeOrder();
                else submitWithdrawOrder();
            });
        }
    }

@Nullable
    private StateSpec resolveState() {
        PageManifest manifest = pageManifest;
        if (manifest == null) return null;
        if (rechargeMode) return manifest.find(StringDecoder._se_v1("").intern());
        switch (currentType) {
            case TYPE_ALIPAY:
                return manifest.find(StringDecoder._se_v1("").intern());
            case TYPE_WECHAT:
                return manifest.find(StringDecoder._se_v1("").intern());
            case TYPE_USDT:
                return manifest.find(StringDecoder._se_v1("").intern());
            case TYPE_BANK:
            default:
                return manifest.find(StringDecoder._se_v1("").intern());
        }
    }

/**
 * Replaces fixed placeholder tokens in manifest text with live values. Recharge mode replaces only
 * the minimum-amount token; withdraw mode maps tokens to the real-name label or to fields of the
 * selected account.
 */
private String resolveTextValue(TextSpec text) {
        String value = text.text;
        if (rechargeMode && Objects.equals(StringDecoder._se_v1("").intern(), (value))) return minRechargeText;
        if (rechargeMode) return value;
        WithdrawAccount account =
                accountForType(currentType);
        if (Objects.equals(StringDecoder._se_v1("").intern(), (value))) return withdrawRealNameLabel(realNameStatus, walletRealName);
        if (Objects.equals(StringDecoder._se_v1("").intern(), (value)) || Objects.equals(StringDecoder._se_v1("").intern(), (value))) return account.account;
        if (Objects.equals(StringDecoder._se_v1("").intern(), (value))) return account.nickname;
        if (Objects.equals(StringDecoder._se_v1("").intern(), (value))) return account.bankName;
        return value;
    }

/**
 * Only tab-action slices of at least 180×80 source units count as tab backgrounds, so smaller
 * tab-action slices keep their own image.
 */
private boolean tabBackground(SliceSpec slice) {
        return slice != null && Objects.equals(StringDecoder._se_v1("").intern(), (slice.action)) && slice.rect != null && slice.rect.w >= 180 && slice.rect.h >= 80;
    }

/**
 * In withdraw mode a 51×44 slice is moved to y 695. In recharge mode one underline drawable is
 * centred under the selected tab; every other slice keeps its manifest rect, and a null slice gets
 * an empty rect.
 */
private RectSpec positionedSliceRect(SliceSpec slice) {
        if (!rechargeMode && slice != null && slice.rect != null && slice.rect.w == 51 && slice.rect.h == 44) {
            RectSpec rect = copyRect(slice.rect);
            rect.y = 695;
            return rect;
        }
        if (!rechargeMode || slice == null || slice.resId != R.drawable.im_recharge_withdraw_s1_011)
            return slice == null ? new RectSpec() : slice.rect;
        // Centre the active underline beneath the selected tab background.
        RectSpec selected = selectedTabBackgroundRect();
        if (selected == null) return slice.rect;
        RectSpec rect = copyRect(slice.rect);
        // Example: a selected background at x 100 with w 300 and an underline with w 60 give x =
        // 100 + (300 − 60) / 2 = 220.
        rect.x = selected.x + (selected.w - rect.w) / 
                2f;
        return rect;
    }

/**
 * Resolves the state again and returns the rect of the tab background that matches currentType, or
 * null if there is none.
 */
@Nullable private RectSpec selectedTabBackgroundRect() {
        StateSpec state = resolveState();
        if (state == null) return null;
        for (SliceSpec slice : state.slices) {
            if (tabBackground(slice) && typeFromKey(slice.tabType) == currentType) return slice.rect;
        }
        return null;
    }

/**
 * Withdraw slices that start at y 600 or lower on the page are skipped, because
 * renderUnifiedWithdrawContent draws that area itself.
 */
private boolean isWithdrawBodySlice(SliceSpec slice) { return slice != null && slice.rect != null && slice.rect.y >= 600; }

/**
 * Fixed horizontal start and end of each tab label in source units; an unknown key gets 662 to
 * 805.
 */
private float[] tabTextBounds(String tabType) {
        if (Objects.equals(StringDecoder._se_v1("").intern(), (tabType))) return new float[]{132, 270};
        if (Objects.equals(StringDecoder._se_v1("").intern(), (tabType))) return new float[]{408, 512};
        if (Objects.equals(StringDecoder._se_v1("").intern(), (tabType))) return new float[]{940, 1062};
        return new float[]{662, 805};
    }

/**
 * Tab labels get fixed bounds, and one other action copies the rect of a matching slice. Any other
 * label grows to fit its measured text, keeping its alignment edge or centre, and is then clamped
 * to x 24 to 1101.
 */
private RectSpec fittedTextRect(TextView view, TextSpec text) {
        if (text == null) return new RectSpec();
        RectSpec rect = copyRect(text.rect);
        if (view == null || text.rect == null) return rect;
        if (Objects.equals(StringDecoder._se_v1("").intern(), (text.action))) {
            float[] bounds =
                    tabTextBounds(text.tabType);
            rect.x = bounds[0];
            rect.w = bounds[1] - bounds[0];
            rect.y = 420;
            rect.h = 82;
            return rect;
        }
        if (Objects.equals(StringDecoder._se_v1("").intern(), (text.action))) {
            RectSpec selectedTextRect = actionSliceRect(StringDecoder._se_v1("").intern());
            return selectedTextRect == null ? rect : copyRect(selectedTextRect);
        }
        // Pixels per source unit; the floor of 0.001 prevents a division by zero if the density or
        // scale were 0.
        float textScale = Math.max(0.001f, view.getResources().getDisplayMetrics().density
                * SOURCE_TO_DP * scaleFactor);
        float textWidth =
                view.getPaint().measureText(view.getText().toString());
        // Example: 200 px of text at density 3 and scale 1 gives textScale 1 and a width of 200 ×
        // 1.22 + 18 = 262 source units.
        float width = textWidth * MAX_DYNAMIC_FONT_SCALE / textScale + TEXT_WIDTH_PADDING_PX;
        Paint.FontMetrics metrics = view.getPaint().getFontMetrics();
        float height = (metrics.descent - metrics.ascent) * MAX_DYNAMIC_FONT_SCALE
                / textScale + 12f;
        // Centres are taken before growth so that centred text stays centred on its original rect.
        float centerX = rect.x + rect.w / 2f;
        float centerY = rect.y + rect.h / 2f;
        rect.w = Math.max(rect.w, width);
        rect.h = Math.max(rect.h, height);
        int horizontalGravity = gravityForText(text) & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Right-aligned labels keep their right edge, centred ones keep their centre, and
        // left-aligned ones keep x.
        if (horizontalGravity == Gravity.RIGHT) rect.x = text.rect.x + text.rect.w - rect.w;
        else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) rect.x = centerX - rect.w / 2f;
        // Keep the expanded labels inside the source content margins.
        rect.x = Math.max(24,
                Math.min(
                        rect.x, 1101 - rect.w));
        // Example: w 1200 gives x = max(24, min(x, −99)) = 24, then w = min(1200, 1077) = 1077.
        rect.w = Math.min(rect.w, 1101 - rect.x);
        // Vertical growth stays centred, but the top edge never goes above 0.
        rect.y = Math.max(0, centerY - rect.h / 2f);
        return rect;
    }

/**
 * Returns the rect of the first slice in the current state with the given action, or null; action
 * must be non-null.
 */
@Nullable private RectSpec actionSliceRect(String action) {
        StateSpec state = resolveState();
        if (state == null || state.slices == null) return null;
        for (SliceSpec slice : state.slices) {
            if (slice != null && action.equals(slice.action)) return slice.rect;
        }
        return null;
    }

/**
 * Returns a fresh rect, zeroed for a null source, so that callers can change it without altering
 * the parsed manifest.
 */
private RectSpec copyRect(@Nullable RectSpec source) {
        RectSpec rect = new RectSpec();
        if (source != null) {
            rect.x = source.x;
            rect.y = source.y;
            rect.w = source.w;
            rect.h = source.h;
        }
        return rect;
    }

private RectSpec rect(float x, float y, float w, float h) {
        RectSpec rect = new RectSpec();
        rect.x = x;
        rect.y = y;
        rect.w = w;
        rect.h = h;
        return rect;
    }

/**
 * Moves a recharge-layout y value 120 source units down; for example, 611 becomes 731.
 */
private RectSpec withdrawRect(float x, float rechargeY, float w, float h) { return rect(x, rechargeY + 120, w, h); }

/**
 * Two actions centre their text; one action is centred only for one fixed text and otherwise
 * left-aligned; account-value tokens are right-aligned; everything else is left-aligned and
 * vertically centred.
 */
private int gravityForText(TextSpec text) {
        if (Objects.equals(StringDecoder._se_v1("").intern(), (text.action)) || Objects.equals(StringDecoder._se_v1("").intern(), (text.action))) return Gravity.CENTER;
        if (Objects.equals(StringDecoder._se_v1("").intern(), (text.action)))
            return !Objects.equals(StringDecoder._se_v1("").intern(), (text.text)) ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.CENTER;
        if (isAccountValue(text.text)) return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        return Gravity.LEFT | Gravity.CENTER_VERTICAL;
    }

/**
 * True for any of five fixed tokens, which fittedTextRect then keeps right-aligned.
 */
private boolean isAccountValue(String value) {
        return Objects.equals(StringDecoder._se_v1("").intern(), (value)) || Objects.equals(StringDecoder._se_v1("").intern(), (value)) || Objects.equals(StringDecoder._se_v1("").intern(), (value)) || Objects.equals(StringDecoder._se_v1("").intern(), (value)) || Objects.equals(StringDecoder._se_v1("").intern(), (value));
    }

/**
 * An unknown, empty or null key maps to TYPE_BANK.
 */
private int typeFromKey(String key) {
        if (Objects.equals(StringDecoder._se_v1("").intern(), (key))) return TYPE_ALIPAY;
        if (Objects.equals(StringDecoder._se_v1("").intern(), (key))) return TYPE_WECHAT;
        if (Objects.equals(StringDecoder._se_v1("").intern(), (key))) return TYPE_USDT;
        return TYPE_BANK;
    }

@Override
    public boolean onBackPressed(boolean closing) {
        if (identityVisible) {
            if (closing) closeIdentityDetails();
            return false;
        }
        return super.onBackPressed(closing);
    }

@Override
    public void onResume() {
        super.onResume();
        if (!rechargeMode && content != null && !qaPreview) {
            configLoaded = false;
            configLoading = false;
            loadRechargeWithdrawConfig(content.getContext());
            loadWalletRealName();
        }
    }

/**
 * Per-state drawable lists that parseSlice indexes by 1-based slice number; an unknown state id
 * gives an empty list, so all its slices have resId 0.
 */
private static int[] sliceResources(String stateId) {
        if (stateId.equals(StringDecoder._se_v1("").intern())) return new int[]{R.drawable.im_recharge_withdraw_s3_001, R.drawable.im_recharge_withdraw_s3_002, R.drawable.im_recharge_withdraw_s3_003, R.drawable.im_recharge_withdraw_s3_004, R.drawable.im_recharge_withdraw_s3_005, R.drawable.im_recharge_withdraw_s3_006, R.drawable.im_recharge_withdraw_s3_007, R.drawable.im_recharge_withdraw_s3_008, R.drawable.im_recharge_withdraw_s3_009, R.drawable.im_recharge_withdraw_s3_010, R.drawable.im_recharge_withdraw_s3_011, R.drawable.im_recharge_withdraw_s3_012, R.drawable.im_recharge_withdraw_s3_013, R.drawable.im_recharge_withdraw_s3_014, R.drawable.im_recharge_withdraw_s3_015, R.drawable.im_recharge_withdraw_s3_016, R.drawable.im_recharge_withdraw_s3_017, R.drawable.im_recharge_withdraw_s3_018, R.drawable.im_recharge_withdraw_s3_019, R.drawable.im_recharge_withdraw_s3_020, R.drawable.im_recharge_withdraw_s3_021};
        if (stateId.equals(StringDecoder._se_v1("").intern())) return new int[]{R.drawable.im_recharge_withdraw_s4_001, R.drawable.im_recharge_withdraw_s4_002, R.drawable.im_recharge_withdraw_s4_003, R.drawable.im_recharge_withdraw_s4_004, R.drawable.im_recharge_withdraw_s4_005, R.drawable.im_recharge_withdraw_s4_006, R.drawable.im_recharge_withdraw_s4_007, R.drawable.im_recharge_withdraw_s4_008, R.drawable.im_recharge_withdraw_s4_009, R.drawable.im_recharge_withdraw_s4_010, R.drawable.im_recharge_withdraw_s4_011, R.drawable.im_recharge_withdraw_s4_012, R.drawable.im_recharge_withdraw_s4_013, R.drawable.im_recharge_withdraw_s4_014, R.drawable.im_recharge_withdraw_s4_015, R.drawable.im_recharge_withdraw_s4_016, R.drawable.im_recharge_withdraw_s4_017, R.drawable.im_recharge_withdraw_s4_018, R.drawable.im_recharge_withdraw_s4_019};
        if (stateId.equals(StringDecoder._se_v1("").intern())) return new int[]{R.drawable.im_recharge_withdraw_s1_001, R.drawable.im_recharge_withdraw_s1_002, R.drawable.im_recharge_withdraw_s1_003, R.drawable.im_recharge_withdraw_s1_004, R.drawable.im_recharge_withdraw_s1_005, R.drawable.im_recharge_withdraw_s1_006, R.drawable.im_recharge_withdraw_s1_007, R.drawable.im_recharge_withdraw_s1_008, R.drawable.im_recharge_withdraw_s1_009, R.drawable.im_recharge_withdraw_s1_010, R.drawable.im_recharge_withdraw_s1_011, R.drawable.im_recharge_withdraw_s1_012, R.drawable.im_recharge_withdraw_s1_013, R.drawable.im_recharge_withdraw_s1_014, R.drawable.im_recharge_withdraw_s1_015, R.drawable.im_recharge_withdraw_s1_016, R.drawable.im_recharge_withdraw_s1_017};
        if (stateId.equals(StringDecoder._se_v1("").intern())) return new int[]{R.drawable.im_recharge_withdraw_s2_001, R.drawable.im_recharge_withdraw_s2_002, R.drawable.im_recharge_withdraw_s2_003, R.drawable.im_recharge_withdraw_s2_004, R.drawable.im_recharge_withdraw_s2_005, R.drawable.im_recharge_withdraw_s2_006, R.drawable.im_recharge_withdraw_s2_007, R.drawable.im_recharge_withdraw_s2_008, R.drawable.im_recharge_withdraw_s2_009, R.drawable.im_recharge_withdraw_s2_010, R.drawable.im_recharge_withdraw_s2_011, R.drawable.im_recharge_withdraw_s2_012, R.drawable.im_recharge_withdraw_s2_013, R.drawable.im_recharge_withdraw_s2_014, R.drawable.im_recharge_withdraw_s2_015, R.drawable.im_recharge_withdraw_s2_016, R.drawable.im_recharge_withdraw_s2_017, R.drawable.im_recharge_withdraw_s2_018, R.drawable.im_recharge_withdraw_s2_019, R.drawable.im_recharge_withdraw_s2_020, R.drawable.im_recharge_withdraw_s2_021, R.drawable.im_recharge_withdraw_s2_022, R.drawable.im_recharge_withdraw_s2_023};
        if (stateId.equals(StringDecoder._se_v1("").intern())) return new int[]{R.drawable.im_recharge_withdraw_s5_001, R.drawable.im_recharge_withdraw_s5_002, R.drawable.im_recharge_withdraw_s5_003, R.drawable.im_recharge_withdraw_s5_004, R.drawable.im_recharge_withdraw_s5_005, R.drawable.im_recharge_withdraw_s5_006, R.drawable.im_recharge_withdraw_s5_007, R.drawable.im_recharge_withdraw_s5_008, R.drawable.im_recharge_withdraw_s5_009, R.drawable.im_recharge_withdraw_s5_010, R.drawable.im_recharge_withdraw_s5_011, R.drawable.im_recharge_withdraw_s5_012, R.drawable.im_recharge_withdraw_s5_013, R.drawable.im_recharge_withdraw_s5_014, R.drawable.im_recharge_withdraw_s5_015, R.drawable.im_recharge_withdraw_s5_016, R.drawable.im_recharge_withdraw_s5_017, R.drawable.im_recharge_withdraw_s5_018, R.drawable.im_recharge_withdraw_s5_019, R.drawable.im_recharge_withdraw_s5_020, R.drawable.im_recharge_withdraw_s5_021, R.drawable.im_recharge_withdraw_s5_022, R.drawable.im_recharge_withdraw_s5_023};
        return new int[0];
    }

/**
 * Returns third without checking it when the first two are null or empty.
 */
private static String firstNonEmpty(String first, String second, String third) {
        return !TextUtils.isEmpty(first) ? first : !TextUtils.isEmpty(second) ? second : third;
    }

/**
 * Draws the withdraw body in source units: three account rows, the method icon, the amount panel
 * with balance, hint and input, and the confirm button. Later views stack above earlier ones.
 */
private void renderUnifiedWithdrawContent(Context context){
        addDrawable(context, R.drawable.im_recharge_withdraw_s2_014, withdrawRect(57, 611, 998, 512));
        addDrawable(context, R.drawable.im_recharge_withdraw_s2_016, withdrawRect(139, 686, 779, 103));
        addDrawable(context, R.drawable.im_recharge_withdraw_s2_017, withdrawRect(139, 818, 779, 103));
        addDrawable(context, R.drawable.im_recharge_withdraw_s2_018, withdrawRect(139, 953, 779, 103));

        WithdrawAccount bindingAccount =
                accountForType(currentType);
        String[] titles = withdrawAccountLabels();
        String[] bindingValues = withdrawAccountValues(bindingAccount);
        for (int row = 0; row < titles.length; row++) {
            // Example: rows 0, 1 and 2 get bases 704, 837 and 970, which withdrawRect moves to
            // 824, 957 and 1090.
            float rowBase = row * 133 + 704;
            addUnifiedText(context, titles[row], 36, 0xff4a4a4a,
                    StringDecoder._se_v1("").intern(), Gravity.LEFT | Gravity.CENTER_VERTICAL,
                    withdrawRect(161, rowBase, 330, 58));
            // Row 0 is already a display label from withdrawRealNameLabel; the other rows show a
            // placeholder when empty.
            String value = row == 0 ? bindingValues[row]
                    : displayAccountValue(bindingValues[row]);
            TextView bindingValueView = addUnifiedText(context, value, 36,
                    0xff000000, StringDecoder._se_v1("").intern(), Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                    withdrawRect(560, rowBase, 320, 58));
            // The real-name value view is kept so that updateWithdrawalSummary can refresh it when
            // a lookup finishes.
            if (row == 0) {
                withdrawRealNameView = bindingValueView;
            }
        }

        addDrawable(context, R.drawable.im_withdraw_logo_square, rect(412, 1280, 270, 270));
        ImageView iconView = addDrawable(context, logoResourceForType(), rect(445, 1316, 204, 199));
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String[] iconLabels = new String[]{
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()
        };
        // Indexed by currentType, which relies on TYPE values 0 to 3.
        iconView.setContentDescription(iconLabels[currentType]);

        addDrawable(context, R.drawable.im_withdraw_amount_panel, rect(42, 1600, 1046, 383));
        addDrawable(context, R.drawable.im_recharge_amount_input_bg, rect(310, 1718, 510, 148));
        withdrawableBalanceView = addUnifiedText(context, 
                "", 40, 0xff286ca5,
                StringDecoder._se_v1("").intern(), Gravity.CENTER,
                rect(100, 1650, 924, 64));
        SpannableString hintText =
                new SpannableString(StringDecoder._se_v1("").intern());
        // Colours the first character of the hint red.
        hintText.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, 1, 0);
        TextView rechargeHint = addUnifiedText(context, 
                "", 32, 0xff4e4e4e,
                StringDecoder._se_v1("").intern(), Gravity.CENTER,
                rect(95, 1878, 942, 63));
        rechargeHint.setText(hintText);
        // Scales the hint horizontally to fit a 920-unit slot.
        fitTextWidth(rechargeHint, 920);
        // Tapping the balance retries only after a failed lookup.
        withdrawableBalanceView.setOnClickListener(ignored -> {
            // Empty means the last lookup failed, null means one is still pending; only the failed
            // case starts a retry.
            if (!"".equals(withdrawableBalance) || configLoading) return;
            configLoaded = false;
            loadRechargeWithdrawConfig(context);
        });
        // Fills the new balance view at once from the current fields instead of waiting for a
        // callback.
        updateWithdrawalSummary();

        addUnifiedText(context, StringDecoder._se_v1("").intern(), 54,
                0xff000000, StringDecoder._se_v1("").intern(), Gravity.CENTER,
                rect(398, 1742, 66, 84));
        // The input is recreated on every render, so the amount typed so far is restored from
        // withdrawAmountText.
        withdrawAmountInput = new EditText(context);
        withdrawAmountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledDp(48));
        withdrawAmountInput.setTextColor(0xff000000);
        withdrawAmountInput.setHint(StringDecoder._se_v1("").intern());
        withdrawAmountInput.setHintTextColor(0xff8a8a8a);
        withdrawAmountInput.setSingleLine(true);
        withdrawAmountInput.setIncludeFontPadding(false);
        withdrawAmountInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        withdrawAmountInput.setPadding(0, 0, 0, 0);
        withdrawAmountInput.setBackgroundColor(Color.TRANSPARENT);
        withdrawAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (!TextUtils.isEmpty(withdrawAmountText)) {
            withdrawAmountInput.setText(withdrawAmountText);
            // Puts the caret at the end of the restored text.
            withdrawAmountInput.setSelection(withdrawAmountInput.length());
        }
        withdrawAmountInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Saves every change, so the text survives the next re-render.
                withdrawAmountText = sequence == null ? "" : sequence.toString();
            }
            @Override public void afterTextChanged(Editable editable) { }
        });
        addSourceView(content, withdrawAmountInput, rect(
                467, 1742,
                315, 86));
        RectSpec confirmRect = rect(383, 2032,
                320, 97);
        // Both the image and the label over it get the handler, because the label is added later
        // in the same rect and would otherwise take the tap.
        ImageView confirmButton = addDrawable(context, R.drawable.im_recharge_withdraw_s2_020, confirmRect);
        confirmButton.setClickable(true);
        confirmButton.setOnClickListener(ignored -> submitWithdrawOrder());
        TextView confirmText = addUnifiedText(context, StringDecoder._se_v1("").intern(),
                48, 0xffffffff, StringDecoder._se_v1("").intern(),
                Gravity.CENTER, confirmRect);
        confirmText.setClickable(true);
        confirmText.setOnClickListener(ignored -> submitWithdrawOrder());
    }

/**
 * Adds a rounded bar at y 590 with a label and a status text; tapping anywhere on it calls
 * openWalletRealName.
 */
private void renderWalletRealName(Context context) {
        FrameLayout entry =
                new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffeaf5ff);
        // At scale 1 the radius is scaledDp(18) = 6 dp, which dp() then converts to pixels.
        background.setCornerRadius(AndroidUtilities.dp(scaledDp(18)));
        entry.setBackground(background);
        addSourceView(content, entry, rect(64, 590, 998, 96));
        TextView label = text(
                context, StringDecoder._se_v1("").intern(), 39,
                0xff454545, StringDecoder._se_v1("").intern());
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addSourceView(entry, label, rect(30, 0, 300, 96));
        realNameStatusView = text(
                context, realNameEntryLabel(realNameStatus), 39,
                0xff286ca5, StringDecoder._se_v1("").intern());
        realNameStatusView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addSourceView(entry, realNameStatusView, rect(340, 0, 628, 96));
        entry.setOnClickListener(ignored -> openWalletRealName());
    }

/**
 * Builds a single-line label with explicit gravity and places it on content.
 */
private TextView addUnifiedText(
            Context
            context, String value, float size, int color, String fontWeight, int gravity, RectSpec rect) {
        TextView view = text(context, value, size, color, fontWeight); view.setGravity(gravity);
        view.setSingleLine(true); addSourceView(content, view, rect);
        return view;
    }

/**
 * An empty status means no lookup has finished, so the tap is ignored. One status starts a new
 * lookup, two others open GatRealNameAuthActivity, and any other status shows the identity
 * overlay.
 */
private void openWalletRealName() {
        if (realNameStatus.isEmpty()) return;
        if (
                Objects.equals(StringDecoder._se_v1("").intern(), (realNameStatus))) loadWalletRealName();
        else if (Objects.equals(StringDecoder._se_v1("").intern(), (realNameStatus)) || Objects.equals(StringDecoder._se_v1("").intern(), (realNameStatus))) {
            GatRealNameAuthActivity kyc =
                    new GatRealNameAuthActivity().setReturnToCaller(true);
            kyc.setCurrentAccount(currentAccount); presentFragment(kyc);
        } else {
            identityVisible = true;
            renderIdentityDetails(content.getContext());
        }
    }

    /**
     * Clears the status and name first so the UI shows its pending labels, and raises the
     * generation so that an earlier response arriving later is ignored.
     */
    private void loadWalletRealName() {
        final int generation = ++realNameGeneration;
        realNameStatus = "";
        walletRealName = "";
        updateWithdrawalSummary();
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), null,
                (success, errorCode, data) -> {
                    if (generation != realNameGeneration) return;
                    // The default status is set before any check and stays in place unless the
                    // response passes all of them.
                    realNameStatus = StringDecoder._se_v1("").intern();
                    // Only a response for the current user can change the status.
                    if (success && data != null && data
                            .optLong(StringDecoder._se_v1("").intern()) ==
                            UserConfig
                                    .getInstance(currentAccount).getClientUserId()) {
                        // The status is read from one key, falling back to a second key when the
                        // first is absent.
                        String fallbackStatus =
                                data.optString(StringDecoder._se_v1("").intern(), "");
                        String responseStatus = data.optString(StringDecoder._se_v1("").intern(),
                                        fallbackStatus)
                                .trim();
                        String responseName = data.optString(StringDecoder._se_v1("").intern(), "").trim();
                        // One status counts only when it comes with a non-empty name; three other
                        // statuses are accepted without a name; any other value keeps the default.
                        boolean authenticated = Objects.equals(StringDecoder._se_v1("").intern(),
                                responseStatus) && !responseName.isEmpty();
                        boolean explicitNonAuthenticated = Objects.equals(StringDecoder._se_v1("").intern(),
                                responseStatus) || Objects.equals(StringDecoder._se_v1("").intern(), responseStatus) || Objects.equals(StringDecoder._se_v1("").intern(), responseStatus);
                        if (authenticated || explicitNonAuthenticated) {
                            realNameStatus = responseStatus;
                            walletRealName = responseName;
                        }
                    }
                    updateWithdrawalSummary();
    });
    }

/**
 * Builds at most one overlay at a time. It hides the keyboard and adds a full-page clickable frame
 * that takes touches meant for the page below, with a scrim from y 376. The name and status texts
 * are filled by updateWithdrawalSummary at the end.
 */
private void renderIdentityDetails(Context context) {
        if (identityOverlay != null) return;
        AndroidUtilities.hideKeyboard(content);
        if (withdrawAmountInput != null) withdrawAmountInput.clearFocus();
        identityOverlay = new FrameLayout(context);
        identityOverlay.setClickable(true);
        addSourceView(content, identityOverlay, rect(0, 0, 1125, DESIGN_HEIGHT_PX));
        View scrim = new View(context);
        scrim.setBackgroundColor(0x4D000000);
        addSourceView(identityOverlay, scrim, rect(0, 376, 1125, 2060));

        ImageView card = new ImageView(context);
        card.setImageResource(R.drawable.im_withdraw_identity_panel);
        card.setScaleType(ImageView.ScaleType.FIT_XY);
        addSourceView(identityOverlay, card, rect(38, 725, 1053, 534));
        TextView title = text(context, StringDecoder._se_v1("").intern(), 58, 0xffffffff,
                StringDecoder._se_v1("").intern());
        title.setGravity(Gravity.CENTER);
        addSourceView(identityOverlay, title, rect(170, 742,
                785, 104));
        identityNameView = text(context, "", 48, 0xff000000, StringDecoder._se_v1("").intern());
        identityNameView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        identityNameView.setSingleLine(true);
        addSourceView(identityOverlay, identityNameView, rect(116, 870,
                900, 78));
        identityStatusView = text(context, "", 48, 0xff000000, StringDecoder._se_v1("").intern());
        identityStatusView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addSourceView(identityOverlay, identityStatusView, rect(116, 994,
                900, 78));
        TextView close = text(context, StringDecoder._se_v1("").intern(), 48, 0xffffffff,
                StringDecoder._se_v1("").intern());
        close.setGravity(Gravity.CENTER);
        addSourceView(identityOverlay, close, rect(450, 1131,
                230, 90));
        close.setOnClickListener(ignored -> closeIdentityDetails());
        updateWithdrawalSummary();
    }

/**
 * Maps five fixed statuses to labels for the real-name bar; any other value, empty or null
 * included, gets a fallback label.
 */
static String realNameEntryLabel(String status) {
        if (Objects.equals(StringDecoder._se_v1("").intern(), (status))) return StringDecoder._se_v1("").intern();
        if (Objects.equals(StringDecoder._se_v1("").intern(), (status))) return StringDecoder._se_v1("").intern();
        if (Objects.equals(StringDecoder._se_v1("").intern(), (status))) return StringDecoder._se_v1("").intern();
        if (Objects.equals(StringDecoder._se_v1("").intern(), (status))) return StringDecoder._se_v1("").intern();
        if (Objects.equals(StringDecoder._se_v1("").intern(), (status))) return StringDecoder._se_v1("").intern();
        return StringDecoder._se_v1("").intern();
    }

/**
 * For one status it shows the trimmed name, or a placeholder when the name is blank. Three
 * statuses map to fixed labels, a fourth to the placeholder, and anything else to a default.
 */
static String withdrawRealNameLabel(String status, String realName) {
        String placeholder = StringDecoder._se_v1("").intern();
        if (Objects.equals(StringDecoder._se_v1("").intern(), (status)))
            return realName == null || realName.trim().isEmpty() ? placeholder : realName.trim();
        if (Objects.equals(StringDecoder._se_v1("").intern(), (status)))
            return StringDecoder._se_v1("").intern();
        if (Objects.equals(StringDecoder._se_v1("").intern(), (status)))
            return StringDecoder._se_v1("").intern();
        if (Objects.equals(StringDecoder._se_v1("").intern(), (status)))
            return StringDecoder._se_v1("").intern();
        if (Objects.equals(StringDecoder._se_v1("").intern(), (status)))
            return placeholder;
        return StringDecoder._se_v1("").intern();
    }

/**
 * Removes the overlay and clears its references, so the next renderIdentityDetails builds a new
 * one.
 */
private void closeIdentityDetails() {
        identityVisible = false;
        if (identityOverlay != null && content != null) content.removeView(identityOverlay);
        identityOverlay = null;
        identityNameView = null;
        identityStatusView = null;
    }

/**
 * Gives three row titles for the current tab, matching the three values from
 * withdrawAccountValues.
 */
private String[] withdrawAccountLabels() {
        return currentType == TYPE_WECHAT ? new String[]{
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()} : currentType == TYPE_BANK ? new String[]{
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()} : currentType == TYPE_USDT ? new String[]{
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()} : new String[]{
                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()};
    }

/**
 * Row 0 is always the real-name label. Bank rows show bank name and account; USDT rows show the
 * TRC address, or else the account, then a fixed text; other tabs show account and nickname.
 */
private String[] withdrawAccountValues(WithdrawAccount account) {
        String realName = withdrawRealNameLabel(realNameStatus, walletRealName);
        if (currentType == TYPE_BANK) return new String[]{realName, account.bankName, account.account};
        if (currentType == TYPE_USDT) return new String[]{realName, firstNonEmpty(
                account.trcAddress, account.account, ""), StringDecoder._se_v1("").intern()};
        return new String[]{realName, account.account, account.nickname};
    }

/**
 * Shows a fixed placeholder when the value is null or empty.
 */
private static String displayAccountValue(String value) {
        return TextUtils.isEmpty(value) ? StringDecoder._se_v1("").intern() : value;
    }

/**
 * Measures at a text scale of 1 and then shrinks by the ratio; for example, 1000 px of text in an
 * 800 px slot gets scaleX 0.8.
 */
private void fitTextWidth(TextView view, float maxWidthDp) {
        // Shrink the text horizontally when it is wider than the slot.
        view.setTextScaleX(1.0f);
        float width =
                view.getPaint().measureText(view.getText().toString());
        // Converts the slot width from source units to dp and then to pixels, matching the units
        // returned by measureText.
        float maxWidth = AndroidUtilities.dp(scaledDp(maxWidthDp));
        if (width > maxWidth) view.setTextScaleX(maxWidth / width);
    }

private int logoResourceForType() {
        if (currentType == TYPE_ALIPAY) return R.drawable.im_bind_alipay_icon;
        if (currentType == TYPE_WECHAT) return R.drawable.im_bind_wechat_icon;
        if (currentType == TYPE_USDT) return R.drawable.im_bind_usdt_icon;
        return R.drawable.im_bind_bank_icon;
    }

/**
 * A type outside 0 to 3 falls back to the bank account.
 */
private WithdrawAccount accountForType(int type) {
        return type < TYPE_ALIPAY || type >= withdrawAccounts.length ? withdrawAccounts[TYPE_BANK] : withdrawAccounts[type];
    }

/**
 * Drops the last three characters when the text ends with the fixed suffix, so applyConfig can
 * append its own unit.
 */
private String trimAmountSuffix(String text) {
        return text.endsWith(StringDecoder._se_v1("").intern()) ? text.substring(0, text.length() - 3) : text;
    }

/**
 * Returns an empty string when the raw value does not match the fixed pattern; otherwise it
 * returns a BigDecimal with two decimals, so an accepted 12.5 becomes 12.50.
 */
static String withdrawableAmount(JSONObject data) {
        String raw = data.optString(StringDecoder._se_v1("").intern(), "").trim();
        if (!raw.matches(StringDecoder._se_v1("").intern())) return "";
        return new BigDecimal(raw).setScale(2).toPlainString();
    }

@Override public boolean canBeginSlide() { return true; }
/**
 * Works only in debug builds and throws otherwise. It fills fixed names, balance and accounts and
 * marks the config as loaded so nothing is fetched. The state value picks the tab and status and
 * whether the overlay starts open.
 */
public GatRechargeWithdrawActivity setWithdrawalPreviewForQa(String state) {
        // QA-only hook.
        if (!BuildVars.DEBUG_VERSION) throw new IllegalStateException(StringDecoder._se_v1("").intern());
        setInitialModeForQa(Objects.equals(StringDecoder._se_v1("").intern(), (state)) ? MODE_WITHDRAW_WECHAT : MODE_WITHDRAW_ALIPAY);
        qaPreview = true; configLoaded = true; withdrawableBalance = StringDecoder._se_v1("").intern();
        walletRealName = StringDecoder._se_v1("").intern(); realNameStatus = Objects.equals(StringDecoder._se_v1("").intern(), (state)) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        identityVisible = Objects.equals(StringDecoder._se_v1("").intern(), (state)) || Objects.equals(StringDecoder._se_v1("").intern(), (state)) || Objects.equals(StringDecoder._se_v1("").intern(), (state));
        if (Objects.equals(StringDecoder._se_v1("").intern(), (state))) walletRealName = StringDecoder._se_v1("").intern();
        for (WithdrawAccount account : withdrawAccounts) { account.account = StringDecoder._se_v1("").intern(); account.nickname = StringDecoder._se_v1("").intern(); }
        return this;
    }

/**
 * Sets the balance to null so the pending text appears, then requests config with a mode value;
 * stale or failed responses are handled in the callback.
 */
private void loadRechargeWithdrawConfig(Context context) {
        if (configLoaded || configLoading) return;
        configLoading = true;
        final int generation = ++configGeneration;
        withdrawableBalance = null;
        updateWithdrawalSummary();
        JSONObject params = new JSONObject();
        try { params.put(StringDecoder._se_v1("").intern(), rechargeMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()); } catch (Exception ignored) { }
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), params, (success, errorCode, data) -> {
        if (generation != configGeneration) return;
        configLoading = false;
        // On failure the balance becomes empty, showing the unavailable text and allowing the
        // tap-to-retry, while configLoaded stays false.
        if (!success || data == null) { withdrawableBalance = ""; updateWithdrawalSummary(); return; }
        // The config is stored even if the view is gone, but re-rendering is skipped until there
        // is a view.
        applyConfig(data); configLoaded = true;
        if (content == null || fragmentView == null) return;
        // Re-rendering replaces the input, so restore its focus and caret.
        boolean amountHadFocus = withdrawAmountInput != null && withdrawAmountInput.hasFocus();
        int selection = amountHadFocus ? withdrawAmountInput.getSelectionStart() : 0;
        renderCurrentState(context);
        if (amountHadFocus && withdrawAmountInput != null) {
            withdrawAmountInput.requestFocus();
            withdrawAmountInput.setSelection(Math.max(0, Math.min(selection, withdrawAmountInput.length())));
        }
    });
    }

/**
 * Applies the balance and the minimum amount, then the bindings: first one object per type, then
 * an array whose items carry their own type. The array entries are applied later, so they
 * override.
 */
private void applyConfig(JSONObject data) {
        withdrawableBalance = withdrawableAmount(data);
        JSONObject limits = data.optJSONObject(StringDecoder._se_v1("").intern());
        String amount = firstNonEmpty(data.optString(StringDecoder._se_v1("").intern(), ""), limits == 
                        null ? "" : limits.optString(StringDecoder._se_v1("").intern(), ""),
                StringDecoder._se_v1("").intern());
        // Builds the minimum label only for a non-empty amount, from a prefix, the amount without
        // its suffix, and a unit.
        if (amount.length() > 0) minRechargeText = new StringBuilder(StringDecoder._se_v1("").intern())
                .append(trimAmountSuffix(amount)).append(StringDecoder._se_v1("").intern()).toString();
        JSONObject binding = data.optJSONObject(StringDecoder._se_v1("").intern());
        if (binding != null) {
            applyAccount(binding.optJSONObject(StringDecoder._se_v1("").intern()), TYPE_ALIPAY);
            applyAccount(binding.optJSONObject(StringDecoder._se_v1("").intern()), TYPE_WECHAT);
            applyAccount(binding.optJSONObject(StringDecoder._se_v1("").intern()), TYPE_BANK);
            applyAccount(binding.optJSONObject(StringDecoder._se_v1("").intern()), TYPE_USDT);
        }
        JSONArray accounts = data.optJSONArray(StringDecoder._se_v1("").intern());
        if (accounts == null) return;
        for (int index = 0; index < accounts.length(); index++) {
            JSONObject item = accounts.optJSONObject(index);
            // An item with an unknown or missing type updates the bank slot.
            if (item != null) applyAccount(item, typeFromKey(item.optString(StringDecoder._se_v1("").intern())));
        }
    }

/**
 * Copies non-empty values into the slot for the given type; missing or empty keys keep the
 * previous value. type must be 0 to 3, because it indexes the array directly.
 */
private void applyAccount(JSONObject data, int type) {
        if (data == null) return;
        WithdrawAccount account = withdrawAccounts[type];
        account.accountId = opt(data, StringDecoder._se_v1("").intern(), account.accountId);
        account.realName = opt(data, StringDecoder._se_v1("").intern(), account.realName);
        account.account = opt(data, StringDecoder._se_v1("").intern(), account.account);
        account.nickname = opt(data, StringDecoder._se_v1("").intern(), account.nickname);
        account.bankName = opt(data, StringDecoder._se_v1("").intern(), account.bankName);
        account.trcAddress = opt(data, StringDecoder._se_v1("").intern(), account.trcAddress);
        // A USDT account without an account value falls back to its TRC address.
        if (Objects.equals(StringDecoder._se_v1("").intern(), (account.type)) && TextUtils.isEmpty(account.account))
            account.account = account.trcAddress;
    }

/**
 * Falls back when the key is missing or its value is an empty string.
 */
private static String opt(JSONObject data, String key, String fallback) {
        String value = data.optString(key, ""); return value.length() > 0 ? value : fallback;
    }

/**
 * Reads the whole asset and joins its lines without newlines, which JSON allows. Any exception is
 * swallowed and leaves an empty manifest, or a partial one if it happens partway through the
 * states.
 */
private PageManifest loadManifest(Context context) {
        PageManifest manifest = new PageManifest();
        try (InputStream stream = context.getAssets().open(StringDecoder._se_v1("").intern());
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            JSONArray states = new JSONObject(builder.toString()).optJSONArray(StringDecoder._se_v1("").intern());
            if (states != null) {
                for (int index = 0; index < states.length(); index++) {
                    manifest.states.add(parseState(states.optJSONObject(index)));
                }
            }
        } catch (Exception ignored) {
        }
        return manifest;
    }

/**
 * A null entry gives a state with a null id. The resource list is chosen by id before any slice is
 * parsed, because parseSlice indexes into it.
 */
private StateSpec parseState(JSONObject data) {
        StateSpec state = new StateSpec();
        if (data == null) return state;
        state.id = data.optString(StringDecoder._se_v1("").intern(), "");
        state.mode = data.optString(StringDecoder._se_v1("").intern(), "");
        state.type = data.optString(StringDecoder._se_v1("").intern(), "");
        int[] resources = sliceResources(state.id);
        JSONArray slices = data.optJSONArray(StringDecoder._se_v1("").intern());
        if (slices != null) {
            for (int index = 0; index < slices.length(); index++) {
                JSONObject item = slices.optJSONObject(index);
                if (item != null) state.slices.add(parseSlice(item, resources));
            }
        }
        JSONArray texts = data.optJSONArray(StringDecoder._se_v1("").intern());
        if (texts != null) {
            for (int index = 0; index < texts.length(); index++) {
                JSONObject item = texts.optJSONObject(index);
                if (item != null) state.texts.add(parseText(item));
            }
        }
        return state;
    }

/**
 * The same key is read as a string id and as a 1-based number; for example, 3 selects
 * resources[2]. A non-numeric or out-of-range value gives resId 0.
 */
private SliceSpec parseSlice(JSONObject data, int[] resources) {
        SliceSpec slice = new SliceSpec();
        String idKey = StringDecoder._se_v1("").intern();
        slice.id = data.optString(idKey, "");
        // The slice number is 1-based into the state's resource list.
        int resourceId = 0;
        int number = data.optInt(idKey, 0);
        if (number > 0 && number <= resources.length) {
            resourceId = resources[number - 1];
        }
        slice.resId = resourceId;
        slice.role = data.optString(StringDecoder._se_v1("").intern(), "");
        slice.action = data.optString(StringDecoder._se_v1("").intern(), "");
        slice.tabType = data.optString(StringDecoder._se_v1("").intern(), "");
        slice.rect = parseRect(data.optJSONObject(StringDecoder._se_v1("").intern()));
        return slice;
    }

/**
 * Missing fields default to a fixed weight, a size of 36 source units and a fixed colour string.
 */
private TextSpec parseText(JSONObject data) {
        TextSpec text = new TextSpec();
        text.id = data.optString(StringDecoder._se_v1("").intern(), "");
        text.text = data.optString(StringDecoder._se_v1("").intern(), "");
        text.action = data.optString(StringDecoder._se_v1("").intern(), "");
        text.tabType = data.optString(StringDecoder._se_v1("").intern(), "");
        text.fontWeight = data.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        text.fontSizePx = (float) data.optDouble(StringDecoder._se_v1("").intern(), 36.0);
        text.color = parseColor(data.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        text.rect = parseRect(data.optJSONObject(StringDecoder._se_v1("").intern()));
        return text;
    }

/**
 * A missing rect or key leaves the value at 0, so the view is placed at the origin with no size.
 */
private RectSpec parseRect(JSONObject data) {
        RectSpec rect = new RectSpec();
        if (data == null) return rect;
        rect.x = (float) data.optDouble(StringDecoder._se_v1("").intern(), 0.0);
        rect.y = (float) data.optDouble(StringDecoder._se_v1("").intern(), 0.0);
        rect.w = (float) data.optDouble(StringDecoder._se_v1("").intern(), 0.0);
        rect.h = (float) data.optDouble(StringDecoder._se_v1("").intern(), 0.0);
        return rect;
    }

/**
 * An unparseable colour string falls back to opaque black.
 */
private int parseColor(String value) {
        try {
            return Color.parseColor(value);
        } catch (Exception e) {
            return 0xff000000;
        }
    }

/**
 * Copies the current fields into whichever views exist and skips the null ones, so any callback
 * can call it, whether or not the page is rendered.
 */
private void updateWithdrawalSummary() {
        if (withdrawableBalanceView != null) {
            boolean loading = withdrawableBalance == null;
            boolean unavailable = !loading && withdrawableBalance.isEmpty();
            // A null balance shows the pending text, an empty one the unavailable text, and any
            // other value a prefix followed by the amount.
            withdrawableBalanceView.setText(loading ? StringDecoder._se_v1("")
                    .intern() : unavailable ? StringDecoder._se_v1("").intern() : 
                            new StringBuilder(StringDecoder._se_v1("").intern()).append(withdrawableBalance).toString());
            fitTextWidth(withdrawableBalanceView, 904);
        }
        if (realNameStatusView != null) realNameStatusView.setText(
                realNameEntryLabel(realNameStatus));
        if (withdrawRealNameView != null) withdrawRealNameView.setText(withdrawRealNameLabel(realNameStatus, walletRealName));
        if (identityNameView != null) {
            identityNameView.setText(new StringBuilder(StringDecoder._se_v1("").intern())
                    .append(walletRealName.isEmpty() ? StringDecoder._se_v1("").intern() : walletRealName).toString());
            fitTextWidth(identityNameView, 890);
        }
        if (identityStatusView != null) identityStatusView.setText(new StringBuilder(StringDecoder._se_v1("").intern())
                .append(Objects.equals(StringDecoder._se_v1("").intern(), (realNameStatus)) ? StringDecoder._se_v1("").intern() :
                        Objects.equals(StringDecoder._se_v1("").intern(), (realNameStatus)) ? StringDecoder._se_v1("").intern() :
                        withdrawRealNameLabel(realNameStatus, "")).toString());
    }

/**
 * Rejects an empty amount, then sends the amount, the type key and a new idempotency key. On
 * success it refreshes friends and contacts, clears the input and opens the order details, or
 * shows a dialog when the response has no order id.
 */
private void submitRechargeOrder() {
        if (submitting) return;
        String amount = amountText(rechargeAmountInput);
        if (TextUtils.isEmpty(amount)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        submitting = true;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), amount);
            body.put(StringDecoder._se_v1("").intern(), typeKey(currentType));
            body.put(StringDecoder._se_v1("").intern(), nextIdempotencyKey(StringDecoder._se_v1("").intern()));
        } catch (Exception ignored) {
        }
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), body, (success, errorCode, data) -> {
        // Reset before handling any outcome, so that the user can submit again.
        submitting = false;
        String title = StringDecoder._se_v1("").intern();
        if (!success) {
            showModal(title, errorCode == null || errorCode.length() == 0 ?
                    "" : GatUserMessage.forDisplay(errorCode, ""));
            return;
        }
        GatFriendsActivity.markFriendListRefreshPending();
        ContactsController.getInstance(currentAccount).loadContacts(false, 0L);
        if (rechargeAmountInput != null) rechargeAmountInput.setText("");
        JSONObject order = data == null ? null : data.optJSONObject("");
        String orderId = order == null ? "" : order.optString(StringDecoder._se_v1("").intern(), "").trim();
        // The order id falls back to a second key when the first is empty.
        if (TextUtils.isEmpty(orderId) && order != null)
            orderId = order.optString(StringDecoder._se_v1("").intern(), "").trim();
        if (TextUtils.isEmpty(orderId)) {
            showModal(title,
                    "");
            return;
        }
        presentFragment(new GatOrderDetailActivity(3, orderId)
                .setFinanceChatContext(data.optJSONObject("")));
    });
    }

/**
 * Preview mode only shows a dialog. Otherwise it requires an amount and a bound account id, and
 * does not open a second password dialog while one is showing.
 */
private void submitWithdrawOrder() {
        if (qaPreview) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        if (submitting) return;
        String amount = amountText(withdrawAmountInput);
        if (TextUtils.isEmpty(amount)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        WithdrawAccount account =
                accountForType(currentType);
        if (TextUtils.isEmpty(account.accountId)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        if (getVisibleDialog() instanceof GatPaymentPasswordDialog) return;
        showPaymentPasswordDialog(password -> submitWithdrawOrderWithPassword(amount, account, password));
    }

/**
 * The account is the one captured when the user tapped confirm, not the tab selected when the
 * password is entered.
 */
private void submitWithdrawOrderWithPassword(String amount, WithdrawAccount account, String password) {
        if (submitting) return;
        submitting = true;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), amount);
            body.put(StringDecoder._se_v1("").intern(), account.accountId);
            body.put(StringDecoder._se_v1("").intern(), account.type);
            body.put(StringDecoder._se_v1("").intern(), account.type);
            body.put(StringDecoder._se_v1("").intern(), password);
            body.put(StringDecoder._se_v1("").intern(), nextIdempotencyKey(StringDecoder._se_v1("").intern()));
        } catch (Exception ignored) {
        }
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), body, (success, errorCode, data) -> {
        submitting = false;
        if (!success) {
            String message = errorCode == null || errorCode.length() == 0 ?
                    StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(errorCode,
                    StringDecoder._se_v1("").intern());
            showModal(StringDecoder._se_v1("").intern(), message);
            return;
        }
        if (withdrawAmountInput != null) withdrawAmountInput.setText("");
        // Reload the withdrawable balance after a successful order.
        configLoaded = false; configLoading = false;
        if (content != null) loadRechargeWithdrawConfig(content.getContext());
        // Hands the response to openFinanceChat, which needs a positive bot id in it.
        openFinanceChat(data);
    });
    }

/**
 * Removes two fixed substrings and trims the rest; a null input gives an empty string.
 */
private String amountText(EditText input) {
        return input == null || input.getText() == null ? "" : input.getText().toString().replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "").trim();
    }

/**
 * Joins the prefix with the wall-clock milliseconds and the nanoTime counter.
 */
private String nextIdempotencyKey(String prefix) { return prefix + "" + System.currentTimeMillis() + "" + System.nanoTime(); }

/**
 * Opens a private chat with the bot described in the response; a missing bot or an id of 0 or less
 * shows a dialog instead.
 */
private void openFinanceChat(@Nullable JSONObject data) {
        JSONObject bot = data == null ? null : data.optJSONObject(StringDecoder._se_v1("").intern());
        long botId = bot == null ? 0L : bot.optLong(StringDecoder._se_v1("").intern(), 0L);
        if (botId <= 0L) {
            showModal("", StringDecoder._se_v1("").intern());
            return;
        }
        GatNativeChat.openPrivate(this, botId,
                GatDisplayUid.value(bot.optString(StringDecoder._se_v1("").intern())),
                bot.optString(StringDecoder._se_v1("").intern(),
                        StringDecoder._se_v1("").intern()),
                "");
    }

/**
 * Does nothing when the fragment has no parent activity; the single button only closes the dialog.
 */
private void showModal(String title, String message) {
        if (getParentActivity() == null) return;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(
                StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

/**
 * Forwards the entered password to the callback; it does nothing when detached.
 */
private void showPaymentPasswordDialog(PasswordCallback callback) {
        if (getParentActivity() == null) return;
        showDialog(new GatPaymentPasswordDialog(getParentActivity(), callback::onSubmit, null));
    }

/**
 * Does the reverse of typeFromKey for the recharge body; an unknown type gets the bank key.
 */
private static String typeKey(int type) {
        if (type == TYPE_ALIPAY) return StringDecoder._se_v1("").intern();
        if (type == TYPE_WECHAT) return StringDecoder._se_v1("").intern();
        if (type == TYPE_USDT) return StringDecoder._se_v1("").intern();
        return StringDecoder._se_v1("").intern();
    }

@Override public String toString() { return StringDecoder._se_v1("").intern(); }
/**
 * Used by every constructor. Only MODE_RECHARGE sets rechargeMode, recharge starts on TYPE_ALIPAY,
 * and unknown modes select TYPE_BANK. Calling it after createView does not re-render.
 */
public GatRechargeWithdrawActivity setInitialModeForQa(int mode) {
        rechargeMode = mode == MODE_RECHARGE;
        if (mode == MODE_RECHARGE || mode == MODE_WITHDRAW_ALIPAY) currentType = TYPE_ALIPAY;
        else if (mode == MODE_WITHDRAW_WECHAT) currentType = TYPE_WECHAT;
        else if (mode == MODE_WITHDRAW_USDT) currentType = TYPE_USDT;
        else currentType = TYPE_BANK;
        return this;
    }

/**
 * Receives the password entered in GatPaymentPasswordDialog.
 */
private interface PasswordCallback {
        void onSubmit(String password);
    }
}
