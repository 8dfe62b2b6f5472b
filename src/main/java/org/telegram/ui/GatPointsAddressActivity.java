/*
 * Builds a points-mall shipping-address page whose views sit at fixed design-dp positions on a
 * 375dp-wide canvas, scaled to the screen width. buildPage discards and re-creates every view
 * whenever the mode or a busy flag changes. The address values therefore live in fields of the
 * fragment and are written back into fresh EditText views on each rebuild. Repository calls load,
 * save or set the default address, update those fields through applyAddress and rebuild. When
 * checkout goods were set, the confirm step instead creates an order, passes the result to the
 * callback and closes the page.
 */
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
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.H2725822d;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Points Mall shipping address page, laid out on a 375dp design width and scaled
 * to the screen width.
 */
public class GatPointsAddressActivity extends BaseFragment {

    /**
     * Confirm mode shows the stored values with a change chip; its confirm button creates an order
     * when a goods id is set, otherwise sets the default address.
     */
    public static final int MODE_CONFIRM = 0;
    /**
     * Edit mode adds edit icons to the input rows, and its confirm button saves the typed address.
     */
    public static final int MODE_NEXT = 1;

    /**
     * Design width that every layout value is scaled against; scaleFactor is the screen width in
     * dp divided by this.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Fixed height of the scrollable content, in design dp, scaled like every other size.
     */
    private static final int CONTENT_HEIGHT_DP = 812;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final int STATUS_OFFSET_DP = 29;

    /**
     * Receives the outcome of a successful order creation from createMallOrder just before the
     * page closes.
     */
    public interface CheckoutCallback {

        /**
         * raw is the response data object; txhash is the response message, or a fixed fallback
         * text when the message is empty.
         */
        void onMallOrderCreated(JSONObject raw, String txhash);
    }

    /**
     * Items of the province picker; the tapped index is copied straight into province.
     */
    static final String[] CHINA_PROVINCES = {
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
            H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()
    };

    /**
     * Repository owned by this fragment, used for all four requests the page makes.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private FrameLayout content;
    private EditText addressInput;
    private EditText nameInput;
    private EditText phoneInput;

    /**
     * Read by buildPage for layout and by the confirm button for routing; loadAddresses, cancel,
     * switchToEdit and the request callbacks all change it.
     */
    private int mode = MODE_CONFIRM;
    private float scaleFactor = 1f;
    /**
     * Empty means no checkout: the confirm button then sets the default address instead of
     * creating an order.
     */
    private String checkoutGoodsId = "";
    private CheckoutCallback checkoutCallback;
    /**
     * Starts at a fixed value and is replaced only by applyAddress; hasCompleteAddress treats an
     * empty id, or one equal to a fixed sentinel, as no address.
     */
    private String addressId = H2725822d._se_v1("").intern();
    private String province = H2725822d._se_v1("").intern();
    private String address = "";
    private String receiverName = "";
    private String receiverPhone = "";
    /**
     * Busy flags. Each one stops a second request of its own kind, and saving or creating also
     * switches the confirm label and blocks switchToEdit.
     */
    private boolean loadingAddress;
    private boolean savingAddress;
    private boolean creatingOrder;
    /**
     * Set only by setInitialModeForQa; it skips the initial load and keeps the given mode after a
     * load.
     */
    private boolean qaMode;

    @Override
    public View createView(Context context) {
        // The page draws its own top bar, so the standard action bar is left out of the container.
        actionBar.setAddToContainer(false);
        // Must run before any scaleDp call below, or every size would use the default factor of 1.
        updateScaleFactor();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xFFEDEDED);

        ScrollView scrollView = new ScrollView(context);
        // Content gets a fixed scaled height instead of filling the viewport. For example, a
        // 411dp-wide screen gives a scale of 1.096, and 812 becomes round(889.95) = 890.
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        content = new FrameLayout(context);
        scrollView.addView(
                content,
                LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, scaleDp(CONTENT_HEIGHT_DP), Gravity.TOP)
        );

        buildPage(context);
        // In QA mode no load is started, so the mode passed to setInitialModeForQa is what gets
        // shown.
        if (!qaMode) {
            loadAddresses(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Call before the view is created, because buildPage and loadAddresses read mode and
     * checkoutGoodsId. A null goods id is stored as empty, so confirm falls back to setting the
     * default address.
     */
    public GatPointsAddressActivity setCheckoutGoods(String goodsId, CheckoutCallback callback) {
        this.checkoutGoodsId = goodsId == null ? "" : goodsId;
        this.checkoutCallback = callback;
        this.mode = MODE_NEXT;
        return this;
    }

    /**
     * The page value is stored as the mode without checking it against MODE_CONFIRM or MODE_NEXT.
     */
    public GatPointsAddressActivity setInitialModeForQa(int page) {
        this.qaMode = true;
        this.mode = page;
        return this;
    }

    @Override
    public String toString() {
        return H2725822d._se_v1("").intern();
    }

    /**
     * Screen width in px divided by density gives the width in dp. A non-positive result falls
     * back to the design width, giving a scale of 1. For example, a 360dp screen gives 360 / 375 =
     * 0.96.
     */
    private void updateScaleFactor() {
        float densityWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (densityWidthDp <= 0f) {
            densityWidthDp = DESIGN_WIDTH_DP;
        }
        this.scaleFactor = densityWidthDp / DESIGN_WIDTH_DP;
    }

    /**
     * Negative values are returned unchanged and unscaled. Others are scaled and rounded; for
     * example, 279 at scale 0.96 gives 267.84, which rounds to 268.
     */
    private int scaleDp(int designDp) {
        if (designDp < 0) {
            return designDp;
        }
        return Math.round(designDp * scaleFactor);
    }

    /**
     * Used for text sizes so fonts shrink and grow with the layout.
     */
    private float scaleFloat(float designValue) {
        return designValue * scaleFactor;
    }

    /**
     * Scales a design value, then converts the dp result to pixels for radii, strokes, padding and
     * shadows.
     */
    private int toPixels(int designDp) {
        return AndroidUtilities.dp(scaleDp(designDp));
    }

    /**
     * Removing all children first is needed because every state change rebuilds the page. The
     * order of the calls sets the drawing order, since later views draw on top. Text typed but not
     * copied into the fields by cacheInputFields is lost on rebuild.
     */
    private void buildPage(Context context) {
        content.removeAllViews();
        buildTopBar(context);
        buildHero(context);
        buildAddressPanel(context);
        buildProducts(context);
    }

    /**
     * The bar image and the centered title share one rectangle, pushed down by the status offset;
     * the back arrow closes the fragment.
     */
    private void buildTopBar(Context context) {
        addImage(content, context, R.drawable.im_mall_top_bar,
                375, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP, ImageView.ScaleType.FIT_XY);

        ImageView back = addImage(content, context, R.drawable.im_mall_back_arrow,
                14, 18, 20, 48, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(view -> finishFragment());

        TextView title = text(context, H2725822d._se_v1("").intern(), 15, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(toPixels(2), 0, toPixels(1), 0x99000000);
        addView(content, title, 375, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    /**
     * Purely decorative hero images placed at fixed design coordinates; none of them reacts to
     * taps.
     */
    private void buildHero(Context context) {
        addImage(content, context, R.drawable.im_mall_hero_wave,
                458, 208, -42, 83, ImageView.ScaleType.FIT_XY);

        addImage(content, context, R.drawable.im_mall_confetti_left,
                131, 107, 0, 84, ImageView.ScaleType.FIT_CENTER);

        addImage(content, context, R.drawable.im_mall_gifts_right,
                132, 179, 243, 86, ImageView.ScaleType.FIT_CENTER);

        addImage(content, context, R.drawable.im_mall_points_title_text,
                56, 13, 161, 127, ImageView.ScaleType.FIT_XY);

        addImage(content, context, R.drawable.im_mall_points_value_card,
                55, 24, 161, 160, ImageView.ScaleType.FIT_XY);

        addImage(content, context, R.drawable.im_mall_points_value_1200_text,
                27, 9, 175, 168, ImageView.ScaleType.FIT_XY);
    }

    /**
     * The panel sits at design (8, 186) and is 350 by 279, so every child position below is
     * relative to the panel, not to the page.
     */
    private void buildAddressPanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        addView(content, panel, 350, 279, 8, 186);
        addImage(panel, context, R.drawable.im_points_address_panel_bg,
                350, 279, 0, 0, ImageView.ScaleType.FIT_XY);
        addImage(panel, context, R.drawable.im_points_address_inner_bg,
                331, 198, 11, 32, ImageView.ScaleType.FIT_XY);

        // The change chip exists only in confirm mode. The text is laid over the chip at the same
        // rectangle, so both get the same listener and any tap on it goes to edit mode.
        if (mode == MODE_CONFIRM) {
            ImageView change = addImage(panel, context, R.drawable.im_points_address_back_chip,
                    42, 19, 29, 6, ImageView.ScaleType.FIT_XY);
            change.setClickable(true);
            change.setOnClickListener(view -> switchToEdit(context));

            TextView changeText = text(context, H2725822d._se_v1("").intern(), 10, 0xFF000000, true);
            changeText.setGravity(Gravity.CENTER);
            changeText.setClickable(true);
            changeText.setOnClickListener(view -> switchToEdit(context));
            panel.addView(changeText, LayoutHelper.createFrame(scaleDp(42), scaleDp(19), Gravity.TOP | Gravity.LEFT, scaleDp(29), scaleDp(6), 0, 0));
        }

        TextView heading = text(context,
                mode == MODE_CONFIRM ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(),
                10, 0xFF0036B8, true);
        heading.setGravity(Gravity.CENTER);
        panel.addView(heading, LayoutHelper.createFrame(scaleDp(58), scaleDp(14), Gravity.TOP | Gravity.LEFT, scaleDp(155), scaleDp(10), 0, 0));

        // Province row at design y 36. The three input rows follow at y 88, 137 and 187, each
        // pre-filled from the stored fields, with the edit icon only in edit mode.
        addSelectRow(context, panel, 18, 36);
        addressInput = addInputRow(context, panel, H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern(), address, 21, 88, mode == MODE_NEXT);
        nameInput = addInputRow(context, panel, H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern(), receiverName, 21, 137, mode == MODE_NEXT);
        phoneInput = addInputRow(context, panel, H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern(), receiverPhone, 21, 187, mode == MODE_NEXT);

        TextView cancel = buttonText(context, H2725822d._se_v1("").intern(), 0xFFFFFFFF, 0xFF333333);
        // In edit mode, cancel returns to confirm mode when the stored address is complete.
        // Unsaved typing is dropped there because the fields are not cached first; otherwise the
        // page closes.
        cancel.setOnClickListener(view -> {
            if (mode == MODE_NEXT) {
                if (hasCompleteAddress()) {
                    mode = MODE_CONFIRM;
                    buildPage(context);
                } else {
                    finishFragment();
                }
            } else {
                finishFragment();
            }
        });
        // The cancel x offset depends on the mode: 73 in confirm mode and 64 in edit mode.
        panel.addView(cancel, LayoutHelper.createFrame(scaleDp(54), scaleDp(30), Gravity.TOP | Gravity.LEFT, scaleDp(mode == MODE_CONFIRM ? 73 : 64), scaleDp(238), 0, 0));

        // While a save or an order is pending the label shows a busy text. The button stays
        // clickable, and each handler checks its own flag.
        TextView confirm = buttonText(context,
                savingAddress || creatingOrder
                        ? H2725822d._se_v1("").intern()
                        : (mode == MODE_NEXT ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()),
                0xFF61B9FF, 0xFFFFFFFF);
        // Routing: edit mode saves; confirm mode with a goods id creates an order; confirm mode
        // without one sets the default address.
        confirm.setOnClickListener(view -> {
            if (mode == MODE_NEXT) {
                saveAddress(context);
            } else if (!TextUtils.isEmpty(checkoutGoodsId)) {
                createMallOrder(context);
            } else {
                setDefaultAddress(context);
            }
        });
        panel.addView(confirm, LayoutHelper.createFrame(scaleDp(104), scaleDp(30), Gravity.TOP | Gravity.LEFT, scaleDp(mode == MODE_NEXT ? 182 : 187), scaleDp(238), 0, 0));
    }

    /**
     * Three fixed product cards at design y 469, 552 and 637. Each product image gets its own
     * offset and size inside its card.
     */
    private void buildProducts(Context context) {
        addProduct(context, R.drawable.im_mall_product_card_orange, 469,
                R.drawable.im_points_address_product_longjing, 20, 6, 62, 63,
                H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        addProduct(context, R.drawable.im_mall_product_card_pink1, 552,
                R.drawable.im_points_address_product_puer, 24, 9, 55, 56,
                H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        addProduct(context, R.drawable.im_mall_product_card_pink2, 637,
                R.drawable.im_points_address_product_iphone, 30, 10, 42, 56,
                H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
    }

    /**
     * Every element is positioned relative to the card's y, so one y value moves the whole card
     * together.
     */
    private void addProduct(Context context, int cardDrawable, int y, int imageDrawable, int imgXDesign, int imgYDesign,
                            int imgWDesign, int imgHDesign, String badge, String name, String price) {
        addImage(content, context, cardDrawable, 353, 75, 9, y, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_product_frame, 64, 64, 19, y + 6, ImageView.ScaleType.FIT_XY);
        addImage(content, context, imageDrawable, imgWDesign, imgHDesign, imgXDesign, y + imgYDesign, ImageView.ScaleType.FIT_XY);

        TextView badgeView = text(context, badge, 8, 0xFF444444, false);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setSingleLine(true);
        badgeView.setBackgroundResource(R.drawable.im_mall_text_label_wide);
        addView(content, badgeView, 85, 20, 88, y + 9);

        TextView priceView = text(context, price, 6, 0xFFFF0000, true);
        priceView.setGravity(Gravity.CENTER);
        priceView.setBackgroundResource(R.drawable.im_mall_tag_bg);
        addView(content, priceView, 37, 10, 177, y + 5);

        TextView nameView = text(context, name, 10, 0xFFB00000, true);
        nameView.setGravity(Gravity.CENTER);
        nameView.setSingleLine(true);
        nameView.setBackgroundResource(R.drawable.im_mall_text_label_small);
        addView(content, nameView, 66, 22, 88, y + 40);

        TextView buy = text(context, H2725822d._se_v1("").intern(), 10, 0xFFFFFFFF, true);
        buy.setGravity(Gravity.CENTER);
        buy.setShadowLayer(toPixels(1), 0, toPixels(1), 0x66000000);
        buy.setBackgroundResource(R.drawable.im_mall_exchange_button);
        buy.setClickable(true);
        addView(content, buy, 38, 23, 291, y + 21);
    }

    /**
     * The whole row is a single click target that opens the province picker; the value text is the
     * current province followed by a fixed suffix.
     */
    private void addSelectRow(Context context, FrameLayout parent, int x, int y) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(view -> showProvincePicker(context));
        row.setBackground(labelBackground(0xFFFFFFFF, toPixels(3), 0xFF666666));
        parent.addView(row, LayoutHelper.createFrame(scaleDp(315), scaleDp(27), Gravity.TOP | Gravity.LEFT, scaleDp(x), scaleDp(y), 0, 0));

        TextView label = text(context, H2725822d._se_v1("").intern(), 10, 0xFF333333, true);
        label.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label, LayoutHelper.createFrame(scaleDp(80), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, scaleDp(17), 0, 0, 0));

        // Shows the province as of the last rebuild, so showProvincePicker rebuilds after a pick
        // to refresh it.
        TextView value = text(context, province + H2725822d._se_v1("").intern(), 10, 0xFF333333, true);
        value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        row.addView(value, LayoutHelper.createFrame(scaleDp(120), LayoutHelper.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP, 0, 0, scaleDp(10), 0));
    }

    private EditText addInputRow(Context context, FrameLayout parent, String label, String hint, String value,
                                 int xDesign, int yDesign, boolean editable) {
        TextView title = text(context, label, 10, 0xFF333333, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The label sits 16 design dp above its box; for example, the address box at y 88 gets its
        // label at y 72.
        parent.addView(title, LayoutHelper.createFrame(scaleDp(96), scaleDp(17), Gravity.LEFT | Gravity.TOP, scaleDp(35), scaleDp(yDesign - 16), 0, 0));

        FrameLayout row = new FrameLayout(context);
        row.setBackground(labelBackground(0xFFFFFFFF, toPixels(3), 0xFF666666));
        parent.addView(row, LayoutHelper.createFrame(scaleDp(315), scaleDp(27), Gravity.LEFT | Gravity.TOP, scaleDp(xDesign), scaleDp(yDesign), 0, 0));

        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(10));
        input.setTextColor(0xFF000000);
        input.setHint(hint);
        input.setHintTextColor(0xFF777777);
        // An empty value leaves the field blank so the hint shows.
        if (!TextUtils.isEmpty(value)) {
            input.setText(value);
        }
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL);
        // In edit mode the right padding grows to 28 so text stops before the 22dp edit icon
        // placed at x 281.
        input.setPadding(toPixels(8), 0, toPixels(editable ? 28 : 8), 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        // The phone row gets a phone keyboard
        input.setInputType(H2725822d._se_v1("").intern().equals(label) ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        row.addView(input, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        if (editable) {
            addImage(row, context, R.drawable.im_points_address_edit_icon,
                    22, 22, 281, 1, ImageView.ScaleType.FIT_CENTER);
        }
        return input;
    }

    /**
     * Shared style of the cancel and confirm buttons: bold 14 scaled text on a rounded, outlined
     * background.
     */
    private TextView buttonText(Context context, String text, int fill, int textColor) {
        TextView view = text(context, text, 14, textColor, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(labelBackground(fill, toPixels(3), 0xFF777777));
        view.setClickable(true);
        return view;
    }

    /**
     * Corner radius comes in already in pixels; the stroke is 1 design dp, scaled and converted.
     */
    private GradientDrawable labelBackground(int fillColor, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        drawable.setStroke(toPixels(1), strokeColor);
        return drawable;
    }

    /**
     * Ignored while a save or an order is pending, so the rebuild cannot replace the page
     * mid-request with the edit form.
     */
    private void switchToEdit(Context context) {
        if (!savingAddress && !creatingOrder) {
            mode = MODE_NEXT;
            buildPage(context);
        }
    }

    private void loadAddresses(Context context) {
        // Guards against a second load while one is pending.
        if (loadingAddress) {
            return;
        }
        loadingAddress = true;
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), null, (success, message, data) -> {
            loadingAddress = false;
            if (success && data != null) {
                // Prefers the first entry of the returned list; when the list is missing or empty
                // it reads a single object under another key. applyAddress ignores null.
                JSONArray addresses = data.optJSONArray(H2725822d._se_v1("").intern());
                JSONObject selected = addresses != null && addresses.length() > 0
                        ? addresses.optJSONObject(0)
                        : data.optJSONObject(H2725822d._se_v1("").intern());
                applyAddress(selected);
                // With checkout goods, outside QA mode, and no address returned, the page goes to
                // edit mode. Otherwise it switches to confirm only if the address is complete, and
                // leaves the mode as it was if not.
                if (qaMode || TextUtils.isEmpty(checkoutGoodsId) || selected != null) {
                    if (hasCompleteAddress()) {
                        mode = MODE_CONFIRM;
                    }
                } else {
                    mode = MODE_NEXT;
                }
            } else if (!TextUtils.isEmpty(message)) {
                showModal(H2725822d._se_v1("").intern(), GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()));
            }
            // Rebuilds only when the content view exists, so a response arriving with no view does
            // not touch layout.
            if (content != null) {
                buildPage(context);
            }
        });
    }

    private void saveAddress(Context context) {
        if (savingAddress) {
            return;
        }
        // Values are trimmed, so input of only spaces counts as empty and fails the check below;
        // province is not checked.
        String addressValue = fieldValue(addressInput);
        String nameValue = fieldValue(nameInput);
        String phoneValue = fieldValue(phoneInput);
        if (TextUtils.isEmpty(addressValue) || TextUtils.isEmpty(nameValue) || TextUtils.isEmpty(phoneValue)) {
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }

        // Sends the current addressId, province, the three typed values and a fixed true flag.
        JSONObject params = new JSONObject();
        try {
            params.put(H2725822d._se_v1("").intern(), addressId);
            params.put(H2725822d._se_v1("").intern(), province);
            params.put(H2725822d._se_v1("").intern(), addressValue);
            params.put(H2725822d._se_v1("").intern(), nameValue);
            params.put(H2725822d._se_v1("").intern(), phoneValue);
            params.put(H2725822d._se_v1("").intern(), true);
        } catch (Exception ignored) {
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }

        // Copies the typed text into the fields before the busy rebuild, which would otherwise
        // wipe it from the new inputs.
        cacheInputFields();
        savingAddress = true;
        buildPage(context);
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), params, (success, message, data) -> {
            savingAddress = false;
            // On success the returned address object replaces the fields and the page returns to
            // confirm mode; on failure it stays in edit mode with the cached text.
            if (success && data != null) {
                applyAddress(data.optJSONObject(H2725822d._se_v1("").intern()));
                mode = MODE_CONFIRM;
            } else if (!TextUtils.isEmpty(message)) {
                showModal(H2725822d._se_v1("").intern(), GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()));
            }
            if (content != null) {
                buildPage(context);
            }
        });
    }

    /**
     * Sends only the current addressId and, unlike saveAddress, never changes the mode.
     */
    private void setDefaultAddress(Context context) {
        if (savingAddress) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(H2725822d._se_v1("").intern(), addressId);
        } catch (Exception ignored) {
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }
        // Reuses the saving flag, so a save and a set-default request cannot overlap.
        savingAddress = true;
        buildPage(context);
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), params, (success, message, data) -> {
            savingAddress = false;
            if (success && data != null) {
                applyAddress(data.optJSONObject(H2725822d._se_v1("").intern()));
            } else if (!TextUtils.isEmpty(message)) {
                showModal(H2725822d._se_v1("").intern(), GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()));
            }
            if (content != null) {
                buildPage(context);
            }
        });
    }

    private void createMallOrder(Context context) {
        // Returns early while an order is pending or when no goods id was set.
        if (creatingOrder || TextUtils.isEmpty(checkoutGoodsId)) {
            return;
        }
        // Only non-empty input replaces the stored values
        String addressValue = fieldValue(addressInput);
        String nameValue = fieldValue(nameInput);
        String phoneValue = fieldValue(phoneInput);
        if (!TextUtils.isEmpty(addressValue)) {
            address = addressValue;
        }
        if (!TextUtils.isEmpty(nameValue)) {
            receiverName = nameValue;
        }
        if (!TextUtils.isEmpty(phoneValue)) {
            receiverPhone = phoneValue;
        }
        // With an incomplete address after merging, the page switches to edit mode and shows a
        // prompt instead of sending.
        if (!hasCompleteAddress()) {
            mode = MODE_NEXT;
            buildPage(context);
            showModal(H2725822d._se_v1("").intern(), "");
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put(H2725822d._se_v1("").intern(), checkoutGoodsId);
            params.put(H2725822d._se_v1("").intern(), addressId);
            params.put(H2725822d._se_v1("").intern(), receiverName);
            params.put(H2725822d._se_v1("").intern(), receiverPhone);
            params.put(H2725822d._se_v1("").intern(), fullAddress());
            // The request id combines the goods id with the current time in milliseconds, so each
            // attempt produces a new value.
            params.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern() + checkoutGoodsId
                    + H2725822d._se_v1("").intern() + System.currentTimeMillis());
        } catch (Exception ignored) {
            showModal(H2725822d._se_v1("").intern(), "");
            return;
        }

        creatingOrder = true;
        buildPage(context);
        protocolRepository.invokeBizRaw("", params, (success, message, data) -> {
            creatingOrder = false;
            // On success the callback, when set, gets the data, and the page closes without a
            // rebuild.
            if (success && data != null) {
                if (checkoutCallback != null) {
                    checkoutCallback.onMallOrderCreated(data, TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern() : message);
                }
                finishFragment();
                return;
            }
            // A failure without a message shows a fixed text; otherwise the server message is
            // passed through GatUserMessage.forDisplay with a fallback.
            String text = TextUtils.isEmpty(message)
                    ? H2725822d._se_v1("").intern()
                    : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern());
            showModal(H2725822d._se_v1("").intern(), text);
            // Rebuilding clears the busy label so the user can try again.
            if (content != null) {
                buildPage(context);
            }
        });
    }

    /**
     * Unlike the merge in createMallOrder, empty input here overwrites the stored values.
     */
    private void cacheInputFields() {
        address = fieldValue(addressInput);
        receiverName = fieldValue(nameInput);
        receiverPhone = fieldValue(phoneInput);
    }

    private String fieldValue(EditText input) {
        // A null view, as before createView has run, reads as an empty string.
        return input == null ? "" : input.getText().toString().trim();
    }

    /**
     * A null object is ignored. Each key that is absent keeps the current value, so a partial
     * response updates only the fields it contains.
     */
    private void applyAddress(JSONObject data) {
        if (data == null) {
            return;
        }
        addressId = data.optString(H2725822d._se_v1("").intern(), addressId);
        province = data.optString(H2725822d._se_v1("").intern(), province);
        address = data.optString(H2725822d._se_v1("").intern(), address);
        // The receiver name is read from either of two keys
        String name = data.optString(H2725822d._se_v1("").intern(), receiverName);
        // The second key wins when present; otherwise the value read from the first key, or the
        // old name, is kept.
        receiverName = data.optString(H2725822d._se_v1("").intern(), name);
        receiverPhone = data.optString(H2725822d._se_v1("").intern(), receiverPhone);
    }

    /**
     * All three text fields and addressId must be non-empty, and addressId must not equal a fixed
     * sentinel value.
     */
    private boolean hasCompleteAddress() {
        return !TextUtils.isEmpty(address)
                && !TextUtils.isEmpty(receiverName)
                && !TextUtils.isEmpty(receiverPhone)
                && !TextUtils.isEmpty(addressId)
                && !H2725822d._se_v1("").intern().equals(addressId);
    }

    private String fullAddress() {
        // The province is prepended only when it is set and not already at the start. For example,
        // province "X" with address "Road 1" gives "XRoad 1", while "X Road 1" is returned
        // unchanged.
        if (TextUtils.isEmpty(province) || address.startsWith(province)) {
            return address;
        }
        return province + address;
    }

    private void showModal(String title, String message) {
        // Does nothing when the fragment has no parent activity.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(H2725822d._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    private void showProvincePicker(Context context) {
        // Caches the typed text first, because a pick rebuilds the page and would otherwise lose
        // it.
        cacheInputFields();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(H2725822d._se_v1("").intern());
        builder.setItems(CHINA_PROVINCES, (dialogInterface, index) -> {
            // Only an in-range index changes the province and triggers a rebuild.
            if (index >= 0 && index < CHINA_PROVINCES.length) {
                province = CHINA_PROVINCES[index];
                buildPage(context);
            }
        });
        builder.setNegativeButton(H2725822d._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Positions a view by its top-left corner. Width, height, x and y are all passed through
     * scaleDp.
     */
    private void addView(FrameLayout parent, View view, int widthDp, int heightDp, int xDp, int yDp) {
        parent.addView(view, LayoutHelper.createFrame(scaleDp(widthDp), scaleDp(heightDp),
                Gravity.LEFT | Gravity.TOP, scaleDp(xDp), scaleDp(yDp), 0, 0));
    }

    private ImageView addImage(FrameLayout parent, Context context, int drawable, int widthDp, int heightDp,
                               int xDp, int yDp, ImageView.ScaleType scaleType) {
        // Creates the image and places it on the parent; it returns the view so callers can attach
        // click listeners.
        ImageView image = cutImage(context, drawable, scaleType);
        addView(parent, image, widthDp, heightDp, xDp, yDp);
        return image;
    }

    private ImageView cutImage(Context context, int drawable, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(drawable);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Text size is scaled like the layout, and font padding is turned off so text fits the small
     * fixed-height boxes.
     */
    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(size));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }
}
