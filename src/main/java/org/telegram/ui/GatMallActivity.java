/*
 * Runs a points mall screen: a daily sign-in strip, a flow-to-points exchange popup, record panels
 * (sign calendar, point history, exchange orders) and a goods list with a two-step checkout panel.
 * Every view is placed by absolute offsets in a 375-dp-wide design space scaled to the screen, and
 * render() throws away and rebuilds the whole tree from the fields each time state changes.
 * Network callbacks fill those fields and then call render(). Checkout and flow exchanges are
 * stored through GatCommerceIntent before they are sent, guarded by generation counters and
 * 25-second timeouts, and sent again from onResume. With qaPreview set, fixed built-in data is
 * shown and requests are skipped.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import apkmanager.stringen.decode.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Fragment that can stand alone with its own top bar and back arrow, or sit inside
 * MainTabsActivity once setEmbeddedMode() has been called. In that case createView and render
 * leave out the top bar and move everything else up by 93 design dp.
 */
public class GatMallActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Values for setInitialModeForQa. applyQaMode turns each one into the popup or record panel
     * that is open on the first render, and 0 leaves all of them closed.
     */
    public static final int MODE_QA_MALL_DEFAULT = 0;
    public static final int MODE_QA_EXCHANGE_RECORD = 1;
    public static final int MODE_QA_SIGN_DIALOG = 2;
    public static final int MODE_QA_SIGN_CALENDAR = 3;
    public static final int MODE_QA_FLOW_EXCHANGE = 4;
    public static final int MODE_QA_POINTS_RECORD = 5;
    private static final int STATUS_OFFSET_DP = 38;
    /**
     * Which record panel is open. RECORD_NOTICE is never stored in recordMode: addRecordButton
     * shows the notice text in a modal and returns before the toggle, so only NONE, SIGN, POINTS
     * and EXCHANGE reach buildRecordPanel.
     */
    private static final int RECORD_NONE = 0;
    private static final int RECORD_SIGN = 1;
    private static final int RECORD_POINTS = 2;
    private static final int RECORD_EXCHANGE = 3;
    private static final int RECORD_NOTICE = 4;
    /**
     * Width of the design space. Every x, y, width and height passed to addView, addImage and
     * scaleDp is in these units, and updateScaleFactor divides the real screen width in dp by it.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private FrameLayout root;
    private ScrollView scrollView;
    private FrameLayout content;
    /**
     * Ratio of screen width to the 375-dp design. On a 411-dp-wide screen it is 411 / 375 ≈ 1.096,
     * so a 100-unit design offset becomes round(109.6) = 110 dp before AndroidUtilities.dp turns
     * it into pixels.
     */
    private float scaleFactor = 1f;
    private int qaMode = MODE_QA_MALL_DEFAULT;
    private int recordMode = RECORD_NONE;
    private int currentPoints = 0;
    private String exchangeNotice = "";
    /**
     * Flow balance in hundredths. buildFlowPanel splits it into whole units (/ 100) and a
     * two-digit remainder (% 100), so 300000 shows as 3000 and 0, and qaPreview exchanges subtract
     * 1000 per point from it.
     */
    private long currentFlowCents = 0;
    /**
     * Points shown in the sign dialog. It is always run through normalizeSignPoints, so it stays
     * between 1 and 1,000,000, falling back to the 1..7 day number.
     */
    private int signAddedPoints = 1;
    private final GatRewardRules rewardRules = new GatRewardRules();
    /**
     * Day of the seven-day sign streak, kept in 1..7 by normalizeSignDay. signDayDrawable colours
     * the tiles before, at and after it.
     */
    private int signCurrentDay = 1;
    private String signCalendarMonth = "";
    /**
     * Paging state for the exchange-order list and the point-record list. They are reset whenever
     * a record panel is toggled or reloaded, and applyMallHome checks requested() so home data
     * does not overwrite a list the user has already paged.
     */
    private final GatPointsActivity.HistoryCursor orderPages = new GatPointsActivity.HistoryCursor(
            StringDecoder.decode("").intern());
    private final GatPointsActivity.HistoryCursor pointPages = new GatPointsActivity.HistoryCursor(
            StringDecoder.decode("").intern());
    /**
     * loadingHome guards against a second home request and picks the loading texts. The two
     * *Failed flags choose the failure line in the record status row.
     */
    private boolean loadingHome, mallOrdersLoaded, pointRecordsLoaded, pointRecordsFailed, ordersFailed;
    private boolean mallGoodsLoaded;
    private boolean loadingRecords;
    /**
     * recordViewport is the record list built by the latest render. Its scroll listener and posted
     * restore compare against it, so listeners left on views discarded by an earlier render do
     * nothing.
     */
    private ScrollView recordViewport, productScrollView;
    /**
     * Scroll offset of the record list, written by the listener and restored after each rebuild.
     * Every reload sets it to 0 so a fresh list starts at the top.
     */
    private int recordScrollY;
    /**
     * Busy flags for the address load and save requests. Each method returns early while its own
     * flag is set, and the save flag also swaps the save button text.
     */
    private boolean loadingCheckoutAddress, savingCheckoutAddress;
    private boolean flowLoaded;
    private boolean exchangingFlow, embeddedMode, commerceDestroyed;
    /**
     * Bumped when a flow submission starts, when its callback or timeout acts, and in onPause and
     * onFragmentDestroy. A callback that captured an older value knows the screen has moved on and
     * leaves the UI alone.
     */
    private int flowExchangeGeneration;
    private Runnable flowExchangeTimeout;
    private EditText checkoutAddressInput, checkoutNameInput, checkoutPhoneInput;
    private boolean creatingOrder;
    /**
     * Same scheme as flowExchangeGeneration, for checkout submissions and their 25-second timeout.
     */
    private int checkoutGeneration;
    private Runnable checkoutTimeout;
    private static final int CHECKOUT_MODE_NEXT = 1;
    private static final int CHECKOUT_MODE_CONFIRM = 0;
    /**
     * Two steps of the checkout panel. In NEXT the rows show the edit icon and the save button
     * stores the address. In CONFIRM a back chip appears and the button creates the order.
     * openCheckoutPanel always starts at NEXT.
     */
    private int checkoutMode = CHECKOUT_MODE_NEXT;
    /**
     * Category whose goods the list shows. It starts at MEMBER and showDefaultMallPage puts it
     * back to MEMBER on resume unless the checkout panel is open.
     */
    private int selectedMallCategory = MALL_CATEGORY_MEMBER;
    private static final int MALL_CATEGORY_NEWBIE = 0;
    private static final int MALL_CATEGORY_MEMBER = 1;
    /**
     * The idempotency key is built fresh in openCheckoutPanel from the goods id and the current
     * time. It is cleared once an order is recorded, and createCheckoutMallOrder does nothing
     * while it or the goods id is empty.
     */
    private String checkoutGoodsId = "", checkoutIdempotencyKey = "";
    private String checkoutAddressId = StringDecoder.decode("").intern(),
            checkoutProvince = StringDecoder.decode("").intern(), checkoutAddress = "";
    private String checkoutReceiverName = "", checkoutReceiverPhone = "";
    /**
     * qaPreview is set only by setInitialModeForQa and never cleared. signingDaily blocks a second
     * sign request while one is running.
     */
    private boolean qaPreview, signingDaily;
    /**
     * Popup switches read by render(). Most actions that open one popup clear the others first, so
     * normally only one of the sign dialog, flow panel and record panel is drawn at a time.
     */
    private boolean signedToday, showSignDialog, showFlowPanel, showCheckoutPanel;
    /**
     * Server data lists. mallOrders and pointRecords are appended page by page and de-duplicated
     * by id; mallGoods is replaced whole by applyMallGoods.
     */
    private final ArrayList<MallGoods> mallGoods = new ArrayList<>();
    private final ArrayList<MallOrder> mallOrders = new ArrayList<>();
    private final ArrayList<MallRecord> pointRecords = new ArrayList<>();
    /**
     * Signed days as calendarDateKey strings. buildCalendarRecordPanel looks each grid date up
     * here to choose red (signed) or blue.
     */
    private final Set<String> signCalendarSignedDates = new HashSet<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final GatRecordClearController recordClearController = new GatRecordClearController(this);

    /**
     * Centred label inside a calendar panel. All position and size arguments are design dp and are
     * scaled here.
     */
    private void addCalendarText(Context context, FrameLayout parent, String text, int size,
                                 int color, int x, int y, int width, int height, boolean bold) {
        TextView label = text(context, text, size, color, bold);
        label.setGravity(Gravity.CENTER);
        parent.addView(label, LayoutHelper.createFrame(scaleDp(width), scaleDp(height),
                Gravity.LEFT | Gravity.TOP, scaleDp(x), scaleDp(y), 0, 0));
    }

    /**
     * Draws one category tab of 63×28 design dp and overlays its text image at 7,7. The selected
     * tab gets a transparent view with a white 2-dp stroke, added last so it is drawn above both
     * images.
     */
    private void addCategoryFilterButton(Context context, int background, int text,
                                         int x, int y, int category) {
        FrameLayout button = imageButton(context, background, 63, 28, x, y, v ->
                selectMallCategory(context, category));
        button.addView(cutImage(context, text, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(scaleDp(49), scaleDp(13), Gravity.LEFT | Gravity.TOP,
                        scaleDp(7), scaleDp(7), 0, 0));
        if (selectedMallCategory == category) {
            View selected = new View(context);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.TRANSPARENT);
            drawable.setCornerRadius(scaledPixels(5));
            drawable.setStroke(scaledPixels(2), Color.WHITE);
            selected.setBackground(drawable);
            button.addView(selected, LayoutHelper.createFrame(-1, -1));
        }
    }

    /**
     * Invisible tap area for one half of the category bar. buildMallList adds these after the tab
     * buttons, so they sit on top and take the taps. Each half selects the category whose tab is
     * centred in it.
     */
    private void addCategoryFilterHotspot(Context context, int x, int y, int width,
                                          int height, int category) {
        FrameLayout hotspot = new FrameLayout(context);
        hotspot.setClickable(true);
        hotspot.setOnClickListener(v -> selectMallCategory(context, category));
        addView(content, hotspot, width, height, x, y);
    }

    /**
     * Builds a checkout field: a bold label 16 design dp above a 315×27 bordered frame that holds
     * the EditText. The editable flag only adds the edit icon at x 281 and widens the right
     * padding from 8 to 28 so the text stays clear of that icon. The keyboard switches to phone
     * input only when the label equals one specific constant.
     */
    private EditText addCheckoutInputRow(Context context, FrameLayout parent, String label,
                                         String hint, String value, int x, int y, boolean editable) {
        TextView title = text(context, label, 10, 0xff333333, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        parent.addView(title, LayoutHelper.createFrame(scaleDp(96), scaleDp(17),
                Gravity.LEFT | Gravity.TOP, scaleDp(35), scaleDp(y - 16), 0, 0));
        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(labelBackground(Color.WHITE, scaledPixels(3), 0xff666666));
        parent.addView(frame, LayoutHelper.createFrame(scaleDp(315), scaleDp(27),
                Gravity.LEFT | Gravity.TOP, scaleDp(x), scaleDp(y), 0, 0));
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDpFloat(10));
        input.setTextColor(Color.BLACK);
        input.setHint(hint);
        input.setHintTextColor(0xff777777);
        // An empty saved value leaves the field empty so the hint shows.
        if (!TextUtils.isEmpty(value)) {
            input.setText(value);
        }
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setPadding(scaledPixels(8), 0, scaledPixels(editable ? 28 : 8), 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setInputType(StringDecoder.decode("").intern().equals(label)
                ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        frame.addView(input, LayoutHelper.createFrame(-1, -1));
        if (editable) {
            addImage(frame, context, R.drawable.im_points_address_edit_icon, 22, 22,
                    281, 1, ImageView.ScaleType.FIT_CENTER);
        }
        return input;
    }

    /**
     * Province row of the checkout panel. The whole row is the tap target for the province picker,
     * and the current checkoutProvince is shown right-aligned with a fixed suffix.
     */
    private void addCheckoutSelectRow(Context context, FrameLayout parent, int x, int y) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(v -> showCheckoutProvincePicker(context));
        row.setBackground(labelBackground(Color.WHITE, scaledPixels(3), 0xff666666));
        parent.addView(row, LayoutHelper.createFrame(scaleDp(315), scaleDp(27),
                Gravity.LEFT | Gravity.TOP, scaleDp(x), scaleDp(y), 0, 0));
        TextView title = text(context, StringDecoder.decode("").intern(),
                10, 0xff333333, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(title, LayoutHelper.createFrame(scaleDp(80), -1,
                Gravity.LEFT | Gravity.TOP, scaleDp(17), 0, 0, 0));
        TextView province = text(context, checkoutProvince +
                StringDecoder.decode("").intern(),
                10, 0xff333333, true);
        province.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        row.addView(province, LayoutHelper.createFrame(scaleDp(120), -1,
                Gravity.RIGHT | Gravity.TOP, 0, 0, scaleDp(10), 0));
    }

    /**
     * Adds one clickable transparent area that closes popups. Sizes of zero or less are skipped;
     * they come up in buildDismissLayer when a popup touches the design edge, such as the 7-dp
     * side strips of the record panel.
     */
    private void addDismissArea(Context context, int x, int y, int width, int height,
                                View.OnClickListener action) {
        if (width <= 0 || height <= 0) {
            return;
        }
        View area = new View(context);
        area.setBackgroundColor(Color.TRANSPARENT);
        area.setClickable(true);
        area.setOnClickListener(action);
        addView(content, area, width, height, x, y);
    }

    /**
     * Returns the image so callers can attach click listeners or adjust its layout params, as
     * buildMallList and buildTopBar do.
     */
    private ImageView addImage(FrameLayout parent, Context context, int resourceId, int width,
                               int height, int x, int y, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resourceId, scaleType);
        addView(parent, image, width, height, x, y);
        return image;
    }

    /**
     * Adds a transparent 351×39 hotspot over one order row: a tap opens its detail and a long
     * press asks before deleting. Orders without an id get no hotspot, so they can be neither
     * opened nor deleted.
     */
    private void addOrderRowClick(FrameLayout rows, Context context, MallOrder order,
                                  int top) {
        if (order == null || TextUtils.isEmpty(order.orderId)) {
            return;
        }
        View hotspot = new View(context);
        hotspot.setBackgroundColor(Color.TRANSPARENT);
        hotspot.setClickable(true);
        hotspot.setOnClickListener(v -> openMallOrderDetail(order));
        hotspot.setOnLongClickListener(v -> {
            Runnable delete = () -> deleteMallOrderRecord(context, order);
            confirmRecordDeletion(StringDecoder.decode("").intern(), delete);
            return true;
        });
        addView(rows, hotspot, 351, 39, 0, top);
    }

    /**
     * Point-record hotspot. The tap path needs a non-blank id, and
     * GatPointsActivity.pointDetailMode must map the record's value text to a detail mode of 0 or
     * more. A negative mode means no detail screen, so a modal is shown instead. A long press
     * confirms deletion, as for orders.
     */
    private void addPointRecordRowClick(FrameLayout rows, Context context, MallRecord record, int top) {
        if (record == null) {
            return;
        }
        View hotspot = new View(context);
        hotspot.setBackgroundColor(Color.TRANSPARENT);
        hotspot.setClickable(true);
        hotspot.setOnClickListener(v -> {
            String recordId = record.recordId;
            if (TextUtils.isEmpty(recordId) || TextUtils.isEmpty(recordId.trim())) {
                showModal(StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern());
                return;
            }
            int detailMode = GatPointsActivity.pointDetailMode(record.value);
            if (detailMode < 0) {
                showModal(StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern());
                return;
            }
            presentFragment(new GatOrderDetailActivity(detailMode, recordId.trim()));
        });
        hotspot.setOnLongClickListener(v -> {
            Runnable delete = () -> deletePointRecord(context, record);
            confirmRecordDeletion(StringDecoder.decode("").intern(), delete);
            return true;
        });
        addView(rows, hotspot, 351, 39, 0, top);
    }

    /**
     * Draws one 357×79 product card at page y. buildMallList later shifts it into the scroll
     * frame. A remote image is used when imageUrl is set; otherwise the bundled drawable is drawn
     * with the skin's offsets inside the 68-dp frame.
     */
    private void addProduct(Context context, int image, int y, int productImage,
                            int productX, int productY, int productWidth, int productHeight,
                            MallGoods product) {
        addImage(content, context, image, 357, 79, 10, y, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_product_frame, 68, 68, 20, y + 6,
                ImageView.ScaleType.FIT_XY);
        if (!TextUtils.isEmpty(product.imageUrl)) {
            BackupImageView productPhoto = new BackupImageView(context);
            productPhoto.getImageReceiver().setCurrentAccount(currentAccount);
            productPhoto.getImageReceiver().setAspectFit(true);
            addView(content, productPhoto, 62, 62, 23, y + 9);
            productPhoto.setImage(product.imageUrl, StringDecoder.decode("").intern(), null);
        } else {
            addImage(content, context, productImage, productWidth, productHeight, productX,
                    y + productY, ImageView.ScaleType.FIT_XY);
        }
        TextView title = text(context, product.title, 10, 0xff444444, false);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setBackgroundResource(R.drawable.im_mall_text_label_wide);
        addView(content, title, 90, 24, 96, y + 18);
        TextView tag = text(context, product.tag, 8, Color.RED, true);
        tag.setGravity(Gravity.CENTER);
        tag.setBackgroundResource(R.drawable.im_mall_tag_bg);
        addView(content, tag, 46, 12, 190, y + 19);
        TextView points = text(context, product.pointsDisplay(), 12, 0xffb00000, true);
        points.setGravity(Gravity.CENTER);
        points.setSingleLine(true);
        points.setBackgroundResource(R.drawable.im_mall_text_label_small);
        addView(content, points, 70, 26, 96, y + 49);
        // The exchange button closes other popups, then rejects goods marked unavailable or with
        // stock of 0 or less. qaPreview goes straight to the checkout panel; otherwise
        // exchangeMallGoods first asks the server for a preview.
        FrameLayout exchange = imageButton(context, R.drawable.im_mall_exchange_button, 42, 27, 300, y + 42, v -> {
            showSignDialog = false;
            showFlowPanel = false;
            recordMode = RECORD_NONE;
            if (!product.available || product.stock <= 0) {
                showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                return;
            }
            if (qaPreview) {
                openCheckoutPanel(context, product.goodsId, null);
            } else {
                exchangeMallGoods(context, product);
            }
        });
        exchange.addView(cutImage(context, R.drawable.im_mall_exchange_text, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(scaleDp(27), scaleDp(13), Gravity.LEFT | Gravity.TOP, scaleDp(8), scaleDp(7), 0, 0));
    }

    /**
     * Record tab button. A tap on the active tab closes it (mode becomes NONE), and a tap on
     * another switches to it. Both cursors, both failure flags and the saved scroll are reset
     * every time, so the new list starts from page one at the top.
     */
    private void addRecordButton(Context context, String label, int x, int y, int mode) {
        FrameLayout button = imageButton(context, R.drawable.im_mall_record_button_bg, 60, 24, x, y, v -> {
            if (mode == RECORD_NOTICE) {
                String notice = TextUtils.isEmpty(exchangeNotice)
                        ? StringDecoder.decode("").intern() : exchangeNotice;
                showModal(StringDecoder.decode("").intern(), notice);
                return;
            }
            recordMode = recordMode == mode ? RECORD_NONE : mode;
            orderPages.reset(StringDecoder.decode("").intern());
            pointPages.reset(StringDecoder.decode("").intern());
            pointRecordsFailed = false;
            ordersFailed = false;
            recordScrollY = 0;
            showSignDialog = false;
            showFlowPanel = false;
            // Render before loading, so the panel and its loading status line are visible while
            // the request runs. The load methods render again when they finish.
            render(context);
            if (!qaPreview) {
                if (recordMode == RECORD_EXCHANGE) {
                    loadMallOrders(context);
                } else if (recordMode == RECORD_POINTS) {
                    loadPointsRecords(context);
                } else if (recordMode == RECORD_SIGN) {
                    loadSignCalendar(context);
                }
            }
        });
        // The active tab drops its image for a solid blue rounded fill, and its label turns white.
        if (recordMode == mode) {
            button.removeAllViews();
            button.setBackground(labelBackground(0xff5cb9ef, scaledPixels(3), Color.WHITE));
        }
        TextView text = text(context, label, 12, recordMode == mode ? Color.WHITE : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        button.addView(text, LayoutHelper.createFrame(-1, -1));
    }

    /**
     * One 39-dp record row: title in the top 18 dp, time in the 15 dp below it, and the value
     * right-aligned in an 80-dp box at x 264.
     */
    private void addRecordRow(FrameLayout content, Context context, String title, String time, String value, int top) {
        TextView name = text(context, title, 10, 0xff333333, true);
        name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, name, 150, 18, 19, top);
        TextView date = text(context, time, 7, 0xff444444, false);
        date.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, date, 160, 15, 19, top + 18);
        TextView changed = text(context, value, 12, Color.BLACK, true);
        changed.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(content, changed, 80, 28, 264, top + 2);
    }

    /**
     * Places a child at design coordinates. scaleDp passes negative values through, so -1 and -2
     * still mean MATCH_PARENT and WRAP_CONTENT.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(scaleDp(width), scaleDp(height),
                Gravity.LEFT | Gravity.TOP, scaleDp(x), scaleDp(y), 0, 0));
    }

    /**
     * Reads a month and signed days from one calendar object. The month comes from a text field if
     * it normalizes, otherwise from a year and a month number (both > 0). If neither works, the
     * earlier signCalendarMonth stays. A dates array replaces the signed set outright and returns.
     * Without one, the day-number array below is used. With neither array, the set is left as it
     * was.
     */
    private void applyCalendarObject(JSONObject source) {
        if (source == null) {
            return;
        }
        String month = normalizeCalendarMonth(source.optString(
                StringDecoder.decode("").intern(), ""));
        if (TextUtils.isEmpty(month)) {
            int year = source.optInt(StringDecoder.decode("").intern(), 0);
            int value = source.optInt(StringDecoder.decode("").intern(), 0);
            if (year > 0 && value > 0) {
                month = String.format(Locale.US,
                        StringDecoder.decode("").intern(), year, value);
            }
        }
        if (!TextUtils.isEmpty(month)) {
            signCalendarMonth = month;
        }
        JSONArray dates = source.optJSONArray(StringDecoder.decode("").intern());
        if (dates != null) {
            signCalendarSignedDates.clear();
            for (int index = 0; index < dates.length(); index++) {
                String date = normalizeCalendarDate(dates.optString(index, ""));
                if (!TextUtils.isEmpty(date)) {
                    signCalendarSignedDates.add(date);
                }
            }
            return;
        }
        // Fallback: signed days given as day-of-month numbers for the current calendar month
        JSONArray days = source.optJSONArray(
                StringDecoder.decode("").intern());
        if (days == null || TextUtils.isEmpty(signCalendarMonth)) {
            return;
        }
        signCalendarSignedDates.clear();
        int year = calendarYear(signCalendarMonth);
        int monthValue = calendarMonthNumber(signCalendarMonth);
        // calendarMonthStart reads the month just stored, so the limit matches it: in a 30-day
        // month, day 31 and day 0 are dropped.
        int maxDay = calendarMonthStart().getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int index = 0; index < days.length(); index++) {
            int day = days.optInt(index, 0);
            if (day > 0 && day <= maxDay) {
                signCalendarSignedDates.add(calendarDateKey(year, monthValue, day));
            }
        }
    }

    /**
     * Merges an address object into the checkout fields. Each missing key keeps the field's
     * current value, so a partial object updates only what it carries. A null object changes
     * nothing.
     */
    private void applyCheckoutAddress(JSONObject address) {
        if (address == null) {
            return;
        }
        checkoutAddressId = address.optString(StringDecoder.decode("").intern(), checkoutAddressId);
        checkoutProvince = address.optString(StringDecoder.decode("").intern(), checkoutProvince);
        checkoutAddress = address.optString(StringDecoder.decode("").intern(), checkoutAddress);
        checkoutReceiverName = address.optString(StringDecoder.decode("").intern(), checkoutReceiverName);
        checkoutReceiverName = address.optString(StringDecoder.decode("").intern(), checkoutReceiverName);
        checkoutReceiverPhone = address.optString(StringDecoder.decode("").intern(), checkoutReceiverPhone);
    }

    /**
     * A null array leaves both the list and mallGoodsLoaded untouched, so the empty-list text can
     * still say loading. An empty array marks goods as loaded and clears the list. Entries that
     * goodsFromJson rejects (no id or title) are skipped.
     */
    private void applyMallGoods(JSONArray source) {
        if (source == null) {
            return;
        }
        mallGoodsLoaded = true;
        mallGoods.clear();
        for (int index = 0; index < source.length(); index++) {
            MallGoods goods = goodsFromJson(source.optJSONObject(index), null);
            if (goods != null) {
                mallGoods.add(goods);
            }
        }
    }

    /**
     * Takes in a full home response: points, notice (only when its key is present, so an absent
     * key keeps the old notice), flow, reward rules, sign state, goods, and the first pages of
     * records and orders. The records and orders are used only when that list has not been paged
     * yet.
     */
    private void applyMallHome(JSONObject data) {
        currentPoints = data.optInt(StringDecoder.decode("").intern(), currentPoints);
        String noticeKey = StringDecoder.decode("").intern();
        if (data.has(noticeKey)) {
            exchangeNotice = data.optString(noticeKey, "").trim();
        }
        // Flow can come as whole units or as hundredths. The whole-unit key, defaulting to the
        // current balance in whole units, is scaled by 100 and becomes the default for the
        // hundredths key, which wins when present. With 300000 stored and only the whole key at
        // 50, the result is 5000. With neither key, 300000 → 3000 → 300000.
        long previousFlow = currentFlowCents / 100L;
        long flow = data.optLong(StringDecoder.decode("").intern(),
                previousFlow) * 100L;
        currentFlowCents = data.optLong(StringDecoder.decode("").intern(),
                flow);
        flowLoaded = true;
        rewardRules.apply(data);
        applySignState(data);
        if (!pointPages.requested()) {
            applyPointRecords(data.optJSONArray(
                    StringDecoder.decode("").intern()), true);
        }
        applyMallGoods(data.optJSONArray(StringDecoder.decode("").intern()));
        if (!orderPages.requested()) {
            applyMallOrders(data.optJSONArray(
                    StringDecoder.decode("").intern()), true);
        }
    }

    /**
     * replace is true for a first page, which clears the list. Ids already held, and ids seen
     * earlier in the same batch, are skipped, so the first occurrence wins. Two orders with empty
     * ids also collide, and only the first is kept.
     */
    private void applyMallOrders(JSONArray source, boolean replace) {
        if (source == null) {
            return;
        }
        mallOrdersLoaded = true;
        if (replace) {
            mallOrders.clear();
        }
        HashSet<String> seen = new HashSet<>();
        for (MallOrder order : mallOrders) {
            seen.add(order.orderId);
        }
        for (int index = 0; index < source.length(); index++) {
            MallOrder order = orderFromJson(source.optJSONObject(index), null);
            if (order != null && seen.add(order.orderId)) {
                mallOrders.add(order);
            }
        }
    }

    /**
     * Like applyMallOrders, except records without an id are always appended because they cannot
     * be matched. Only records that have an id are de-duplicated.
     */
    private void applyPointRecords(JSONArray source, boolean replace) {
        if (source == null) {
            return;
        }
        pointRecordsLoaded = true;
        if (replace) {
            pointRecords.clear();
        }
        HashSet<String> seen = new HashSet<>();
        for (MallRecord record : pointRecords) {
            if (!TextUtils.isEmpty(record.recordId)) {
                seen.add(record.recordId);
            }
        }
        for (int index = 0; index < source.length(); index++) {
            MallRecord record = recordFromJson(source.optJSONObject(index), null);
            if (record == null) {
                continue;
            }
            if (TextUtils.isEmpty(record.recordId) || seen.add(record.recordId)) {
                pointRecords.add(record);
            }
        }
    }

    /**
     * Points and flow part of a response, using the same whole/hundredths rule as applyMallHome.
     * It is used after a points page or a flow exchange, where goods, sign and notice data are not
     * expected.
     */
    private void applyPointsState(JSONObject data) {
        if (data == null) {
            return;
        }
        currentPoints = data.optInt(StringDecoder.decode("").intern(), currentPoints);
        long previousFlow = currentFlowCents / 100L;
        long flow = data.optLong(StringDecoder.decode("").intern(),
                previousFlow) * 100L;
        currentFlowCents = data.optLong(StringDecoder.decode("").intern(),
                flow);
        flowLoaded = true;
        rewardRules.apply(data);
    }

    /**
     * Runs in createView before the first render. qaPreview gets fixed balances (1200 points,
     * 300000 hundredths of flow shown as 3000.00), and the chosen mode opens its popup or record
     * panel.
     */
    private void applyQaMode() {
        if (qaPreview) {
            currentPoints = 1200;
            currentFlowCents = 300000L;
            flowLoaded = true;
        }
        recordMode = RECORD_NONE;
        showSignDialog = false;
        showFlowPanel = false;
        if (qaMode == MODE_QA_EXCHANGE_RECORD) {
            recordMode = RECORD_EXCHANGE;
        } else if (qaMode == MODE_QA_SIGN_DIALOG) {
            showSignDialog = true;
        } else if (qaMode == MODE_QA_SIGN_CALENDAR) {
            recordMode = RECORD_SIGN;
        } else if (qaMode == MODE_QA_FLOW_EXCHANGE) {
            showFlowPanel = true;
        } else if (qaMode == MODE_QA_POINTS_RECORD) {
            recordMode = RECORD_POINTS;
        }
    }

    /**
     * Works out the streak day in this order: the first positive of four day keys; else the streak
     * counted from a signed-dates list; else a signed-count key, taken as is if today is signed or
     * plus one for the next day to sign (3 signed, not today → day 4). It then clamps the day to
     * 1..7. Points to add come from two keys, falling back to the day number.
     */
    private void applySignObject(JSONObject source) {
        if (source == null) {
            return;
        }
        signedToday = source.optBoolean(StringDecoder.decode("").intern(),
                signedToday);
        int current = firstPositiveInt(source,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
        if (current <= 0) {
            current = currentDayFromSignedDates(source);
        }
        if (current <= 0) {
            int derived = firstPositiveInt(source,
                    StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern());
            if (derived > 0) {
                current = signedToday ? derived : derived + 1;
            }
        }
        signCurrentDay = normalizeSignDay(current <= 0 ? 1 : current);
        int amount = firstPositiveInt(source,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
        signAddedPoints = normalizeSignPoints(amount, signCurrentDay);
    }

    /**
     * The sign data may sit under either of two keys; the first one present is used. A calendar
     * object is applied after it, so when both carry a value the calendar's wins.
     */
    private void applySignState(JSONObject source) {
        if (source == null) {
            return;
        }
        JSONObject signData = source.optJSONObject(
                StringDecoder.decode("").intern());
        if (signData == null) {
            signData = source.optJSONObject(
                    StringDecoder.decode("").intern());
        }
        if (signData != null) {
            applySignObject(signData);
            applyCalendarObject(signData);
        }
        JSONObject calendar = source.optJSONObject(
                StringDecoder.decode("").intern());
        if (calendar == null) {
            return;
        }
        applySignObject(calendar);
        applyCalendarObject(calendar);
    }

    /**
     * Sign calendar panel of 361×190: month title, legend dots, seven 49-dp weekday headers, then
     * day circles in a Monday-first grid. Future days are plain dark text. Today and earlier are
     * filled red when their key is in signCalendarSignedDates, otherwise blue.
     */
    private void buildCalendarRecordPanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        panel.setBackground(labelBackground(0xffd7f2ff, scaledPixels(4), 0xff7eaec0));
        addView(content, panel, 361, 190, 7, 394);
        Calendar month = calendarMonthStart();
        int year = month.get(Calendar.YEAR), monthNumber = month.get(Calendar.MONTH) + 1;
        addCalendarText(context, panel,
                StringDecoder.decode("").intern(),
                8, 0xff555555, 24, 4, 44, 14, false);
        addCalendarText(context, panel, String.format(Locale.US,
                StringDecoder.decode("").intern(),
                year, monthNumber), 10, 0xff333333, 116, 4, 120, 16, true);
        addCalendarText(context, panel, StringDecoder.decode("").intern(),
                8, 0xff555555, 292, 4, 48, 14, false);
        View redDot = new View(context);
        redDot.setBackground(oval(0xffff6f45));
        panel.addView(redDot, LayoutHelper.createFrame(scaleDp(6), scaleDp(6),
                Gravity.LEFT | Gravity.TOP, scaleDp(12), scaleDp(8), 0, 0));
        View weekDot = new View(context);
        weekDot.setBackground(oval(0xff4c83e6));
        panel.addView(weekDot, LayoutHelper.createFrame(scaleDp(6), scaleDp(6),
                Gravity.LEFT | Gravity.TOP, scaleDp(280), scaleDp(8), 0, 0));
        String[] weekNames = {
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern()
        };
        for (int index = 0; index < 7; index++) {
            TextView week = text(context, weekNames[index], 8, Color.WHITE, true);
            week.setGravity(Gravity.CENTER);
            week.setBackgroundColor(0xff4c83e6);
            panel.addView(week, LayoutHelper.createFrame(scaleDp(49), scaleDp(18),
                    Gravity.LEFT | Gravity.TOP, scaleDp(9 + index * 49), scaleDp(26), 0, 0));
        }
        // Weeks start on Monday: shift Calendar's Sunday-based day of week
        int first = month.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs Sunday=1 … Saturday=7. A month starting on Wednesday (4) gives (4+5)%7
        // = 2, the third column; Sunday (1) gives 6, the last column.
        int offset = (first + 5) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int date = 1; date <= days; date++) {
            // Cell index from the first column. With offset 2, day 10 is cell 11: row 1, column 4,
            // drawn at x 23+4·49 = 219 and y 49+23 = 72. Six rows end at 49+5·23+20 = 184, inside
            // the 190-dp panel.
            int cell = offset + date - 1;
            int row = cell / 7;
            int column = cell % 7;
            boolean future = isFutureCalendarDate(year, monthNumber, date);
            String dateKey = calendarDateKey(year, monthNumber, date);
            TextView day = text(context, String.valueOf(date), 9,
                    future ? 0xff222222 : Color.WHITE, false);
            day.setGravity(Gravity.CENTER);
            if (!future) {
                day.setBackground(oval(signCalendarSignedDates.contains(dateKey)
                        ? 0xffff6f45 : 0xff4c83e6));
            }
            panel.addView(day, LayoutHelper.createFrame(scaleDp(20), scaleDp(20),
                    Gravity.LEFT | Gravity.TOP, scaleDp(23 + column * 49),
                    scaleDp(49 + row * 23), 0, 0));
        }
    }

    /**
     * Checkout popup. A full-page clickable transparent view under it swallows taps so the page
     * behind cannot be used while it is open. In CONFIRM mode a back chip returns to NEXT.
     */
    private void buildCheckoutPanel(Context context) {
        View dim = new View(context);
        dim.setBackgroundColor(0);
        dim.setClickable(true);
        addView(content, dim, 375, 820, 0, 0);
        FrameLayout panel = new FrameLayout(context);
        addView(content, panel, 350, 279, 8, 186);
        addImage(panel, context, R.drawable.im_points_address_panel_bg, 350, 279,
                0, 0, ImageView.ScaleType.FIT_XY);
        addImage(panel, context, R.drawable.im_points_address_inner_bg, 331, 198,
                11, 32, ImageView.ScaleType.FIT_XY);
        if (checkoutMode == CHECKOUT_MODE_CONFIRM) {
            ImageView back = addImage(panel, context, R.drawable.im_points_address_back_chip,
                    42, 19, 29, 6, ImageView.ScaleType.FIT_XY);
            back.setClickable(true);
            back.setOnClickListener(v -> {
                // Fields are cached before every rebuild because render destroys these EditTexts;
                // without the cache, typed text would be lost on the way back.
                cacheCheckoutInputFields();
                checkoutMode = CHECKOUT_MODE_NEXT;
                render(context);
            });
            TextView backText = text(context, StringDecoder.decode("").intern(),
                    10, Color.BLACK, true);
            backText.setGravity(Gravity.CENTER);
            backText.setClickable(true);
            backText.setOnClickListener(v -> {
                cacheCheckoutInputFields();
                checkoutMode = CHECKOUT_MODE_NEXT;
                render(context);
            });
            panel.addView(backText, LayoutHelper.createFrame(scaleDp(42), scaleDp(19),
                    Gravity.LEFT | Gravity.TOP, scaleDp(29), scaleDp(6), 0, 0));
        }
        TextView title = text(context, checkoutMode == CHECKOUT_MODE_CONFIRM
                        ? StringDecoder.decode("").intern()
                        : StringDecoder.decode("").intern(),
                10, 0xff0036b8, true);
        title.setGravity(Gravity.CENTER);
        // The title doubles as a link to the full address screen.
        title.setOnClickListener(v -> presentFragment(new GatPointsAddressActivity()));
        panel.addView(title, LayoutHelper.createFrame(scaleDp(58), scaleDp(14),
                Gravity.LEFT | Gravity.TOP, scaleDp(155), scaleDp(10), 0, 0));
        addCheckoutSelectRow(context, panel, 18, 36);
        checkoutAddressInput = addCheckoutInputRow(context, panel,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), checkoutAddress, 21, 88,
                checkoutMode == CHECKOUT_MODE_NEXT);
        checkoutNameInput = addCheckoutInputRow(context, panel,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), checkoutReceiverName, 21, 137,
                checkoutMode == CHECKOUT_MODE_NEXT);
        checkoutPhoneInput = addCheckoutInputRow(context, panel,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), checkoutReceiverPhone, 21, 187,
                checkoutMode == CHECKOUT_MODE_NEXT);
        TextView cancel = checkoutButtonText(context,
                StringDecoder.decode("").intern(), Color.WHITE, 0xff333333);
        // Cancel hides the panel but keeps the typed fields and the idempotency key in the fields.
        cancel.setOnClickListener(v -> {
            showCheckoutPanel = false;
            cacheCheckoutInputFields();
            render(context);
        });
        panel.addView(cancel, LayoutHelper.createFrame(scaleDp(54), scaleDp(30),
                Gravity.LEFT | Gravity.TOP, scaleDp(checkoutMode == CHECKOUT_MODE_CONFIRM ? 73 : 64),
                scaleDp(238), 0, 0));
        // While a save or an order is in flight the button shows a busy label, otherwise the label
        // for the current step. Its click still routes by mode, and the called methods guard
        // against repeats with their own flags.
        TextView save = checkoutButtonText(context,
                savingCheckoutAddress || creatingOrder
                        ? StringDecoder.decode("").intern()
                        : checkoutMode == CHECKOUT_MODE_NEXT
                        ? StringDecoder.decode("").intern()
                        : StringDecoder.decode("").intern(), 0xff61b9ff, Color.WHITE);
        save.setOnClickListener(v -> {
            if (checkoutMode == CHECKOUT_MODE_NEXT) {
                saveCheckoutAddress(context);
            } else {
                createCheckoutMallOrder(context);
            }
        });
        panel.addView(save, LayoutHelper.createFrame(scaleDp(104), scaleDp(30),
                Gravity.LEFT | Gravity.TOP, scaleDp(checkoutMode == CHECKOUT_MODE_NEXT ? 182 : 187),
                scaleDp(238), 0, 0));
    }

    /**
     * Surrounds a popup rectangle with four tap areas that close every popup. For the record panel
     * (7, 394, 361×127) this gives a strip of 0..394 at the top, 521..820 below, and 7-dp strips
     * on the left and right.
     */
    private void buildDismissLayer(Context context, int popupX, int popupY, int popupWidth, int popupHeight) {
        View.OnClickListener close = v -> {
            recordMode = RECORD_NONE;
            showFlowPanel = false;
            showSignDialog = false;
            render(context);
        };
        // Four transparent areas surrounding the popup close it when tapped
        addDismissArea(context, 0, 0, DESIGN_WIDTH_DP, popupY, close);
        addDismissArea(context, 0, popupY + popupHeight, DESIGN_WIDTH_DP, 820 - popupY - popupHeight, close);
        addDismissArea(context, 0, popupY, popupX, popupHeight, close);
        addDismissArea(context, popupX + popupWidth, popupY, DESIGN_WIDTH_DP - popupX - popupWidth, popupHeight, close);
    }

    /**
     * Flow exchange popup. The balance line shows a loading text while home loads, the formatted
     * balance once flowLoaded, and a fallback text otherwise. The number field only offers digits,
     * and the rule line comes from rewardRules.flowRule.
     */
    private void buildFlowPanel(Context context) {
        addImage(content, context, R.drawable.im_mall_record_pointer, 18, 13,
                316, 341, ImageView.ScaleType.FIT_CENTER);
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        addView(content, panel, 270, 145, 95, 353);
        panel.addView(cutImage(context, R.drawable.im_mall_flow_panel_bg,
                ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        String amountText = loadingHome ? StringDecoder.decode("").intern()
                : flowLoaded ? String.format(Locale.US,
                StringDecoder.decode("").intern(),
                currentFlowCents / 100L, currentFlowCents % 100L)
                : StringDecoder.decode("").intern();
        TextView flow = text(context, StringDecoder.decode("").intern() + amountText,
                14, 0xff444444, true);
        flow.setGravity(Gravity.CENTER);
        flow.setBackground(labelBackground(0xffd9f3ff, scaledPixels(4), 0xff86afc0));
        panel.addView(flow, LayoutHelper.createFrame(scaleDp(170), scaleDp(31),
                Gravity.LEFT | Gravity.TOP, scaleDp(48), scaleDp(14), 0, 0));
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDpFloat(12));
        input.setHint(StringDecoder.decode("").intern());
        input.setHintTextColor(0xff777777);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setSingleLine(true);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.setCursorVisible(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setPadding(scaledPixels(12), 0, scaledPixels(12), 0);
        input.setBackground(labelBackground(0xffffffff, scaledPixels(3), 0xff555555));
        panel.addView(input, LayoutHelper.createFrame(scaleDp(150), scaleDp(28),
                Gravity.LEFT | Gravity.TOP, scaleDp(63), scaleDp(53), 0, 0));
        TextView confirm = text(context, StringDecoder.decode("").intern(),
                14, Color.WHITE, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackgroundResource(R.drawable.im_mall_flow_confirm_bg);
        confirm.setClickable(true);
        confirm.setOnClickListener(v -> {
            String text = input.getText() == null ? "" : input.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                showModal(StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern());
                return;
            }
            // An empty entry or a value Integer.parseInt rejects, such as one beyond int range,
            // gets a modal and sends nothing.
            int points;
            try {
                points = Integer.parseInt(text);
            } catch (Exception e) {
                showModal(StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern());
                return;
            }
            // qaPreview simulates the exchange locally: each point costs 1000 hundredths of flow
            // and the balance floors at 0, so 3 points take 300000 down to 297000. The view then
            // switches to the points record panel.
            if (qaPreview) {
                currentPoints += points;
                currentFlowCents = Math.max(0, currentFlowCents - points * 1000L);
                showFlowPanel = false;
                recordMode = RECORD_POINTS;
                render(context);
            } else {
                exchangeFlowPoints(context, points);
            }
        });
        panel.addView(confirm, LayoutHelper.createFrame(scaleDp(62), scaleDp(31),
                Gravity.LEFT | Gravity.TOP, scaleDp(107), scaleDp(92), 0, 0));
        TextView tip = text(context, rewardRules.flowRule, 9, 0xffb00000, true);
        tip.setGravity(Gravity.CENTER);
        panel.addView(tip, LayoutHelper.createFrame(scaleDp(260), scaleDp(18),
                Gravity.LEFT | Gravity.TOP, scaleDp(5), scaleDp(123), 0, 0));
    }

    /**
     * Header art with the points balance. Tapping the number opens GatPointsActivity.
     */
    private void buildHero(Context context) {
        addImage(content, context, R.drawable.im_mall_hero_wave, 375, 188,
                0, 93, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_confetti_left, 131, 107,
                0, 99, ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_mall_gifts_right, 133, 180,
                239, 99, ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_mall_lucky_bag, 70, 73,
                34, 179, ImageView.ScaleType.FIT_CENTER);
        TextView title = text(context, StringDecoder.decode("").intern(), 14, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(scaledPixels(2), scaledPixels(1), scaledPixels(1), 0x99000000);
        addView(content, title, 90, 24, 143, 152);
        addImage(content, context, R.drawable.im_mall_points_value_card, 90, 32,
                143, 185, ImageView.ScaleType.FIT_XY);
        TextView pointsView = pointsNumber(context, String.valueOf(currentPoints),
                22, 0xff770000);
        addView(content, pointsView, 90, 32, 143, 185);
        pointsView.setOnClickListener(v -> presentFragment(new GatPointsActivity()));
    }

    /**
     * Category bar plus a scrolling product list starting at design y 485. Cards are 85 dp apart,
     * and the scroll frame is max(80, count·85) tall, so an empty list still has room for its
     * message.
     */
    private void buildMallList(Context context) {
        addImage(content, context, R.drawable.im_mall_section_title_bg, 78, 23,
                10, 403, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_section_title_text, 68, 17,
                13, 405, ImageView.ScaleType.FIT_XY);
        List<MallGoods> displayGoods = goodsForDisplay();
        int productCount = displayGoods.size();
        int visibleTop = 430;
        // Left edge of each tab centred in its half of the 358-wide bar: section 0 spans 9..188,
        // so (179−63)/2 = 58 gives 67; section 1 spans 188..367, giving 246.
        int newbieFilterX = centeredSectionLeft(9, 358, 1, 2, 63);
        int memberFilterX = centeredSectionLeft(9, 358, 0, 2, 63);
        ImageView listPanel = addImage(content, context, R.drawable.im_mall_list_panel, 357,
                -1, 9, 430, ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams listPanelLayout = (FrameLayout.LayoutParams) listPanel.getLayoutParams();
        listPanelLayout.bottomMargin = scaledPixels(8);
        addImage(content, context, R.drawable.im_mall_category_bg, 358, 47,
                9, visibleTop, ImageView.ScaleType.FIT_XY);
        addCategoryFilterButton(context, R.drawable.im_mall_category_newbie_bg,
                R.drawable.im_mall_category_newbie_text, newbieFilterX, 437, MALL_CATEGORY_NEWBIE);
        addCategoryFilterButton(context, R.drawable.im_mall_category_member_bg,
                R.drawable.im_mall_category_member_text, memberFilterX, 437, MALL_CATEGORY_MEMBER);
        addCategoryFilterHotspot(context, 9, visibleTop, 179, 47, MALL_CATEGORY_MEMBER);
        addCategoryFilterHotspot(context, 188, visibleTop, 179, 47, MALL_CATEGORY_NEWBIE);
        int listTop = 485;
        productScrollView = new ScrollView(context);
        productScrollView.setVerticalScrollBarEnabled(false);
        productScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(content, productScrollView, 375, -1, 0, listTop);
        FrameLayout.LayoutParams scrollLayout = (FrameLayout.LayoutParams) productScrollView.getLayoutParams();
        scrollLayout.bottomMargin = scaledPixels(8);
        // Build the products into the scroll container using page coordinates, then shift them up
        FrameLayout outer = content;
        // content is swapped for the inner frame so addProduct, addImage and imageButton, which
        // all add to content, fill the scroll frame. It has to be put back at the end, or the rest
        // of render would build into the list.
        content = new FrameLayout(context);
        productScrollView.addView(content, LayoutHelper.createScroll(-1,
                scaleDp(Math.max(80, productCount * 85)), Gravity.TOP));
        if (productCount == 0) {
            TextView empty = text(context, loadingHome && !mallGoodsLoaded
                    ? StringDecoder.decode("").intern()
                    : StringDecoder.decode("").intern(),
                    13, 0xff666666, false);
            empty.setGravity(Gravity.CENTER);
            addView(content, empty, 240, 40, 67, 510);
        } else {
            for (int index = 0; index < productCount; index++) {
                ProductSkin skin = skinForGoods(displayGoods.get(index), index);
                addProduct(context, skin.cardRes, listTop + index * 85, skin.productRes,
                        skin.imageLeft, skin.imageTop, skin.imageWidth, skin.imageHeight,
                        displayGoods.get(index));
            }
        }
        // Cards were placed at page y. Subtracting 485 moves them into scroll coordinates: the
        // third card at 485+170 = 655 ends up at 170, and the empty message at 510 ends up at 25.
        for (int index = 0; index < content.getChildCount(); index++) {
            FrameLayout.LayoutParams child = (FrameLayout.LayoutParams) content.getChildAt(index).getLayoutParams();
            child.topMargin -= scaledPixels(listTop);
        }
        content = outer;
    }

    /**
     * Record panel below the tabs. The pointer x follows the active tab, and the sign tab gets the
     * calendar instead. For points and orders: a clear button, and a scrollable list of 39-dp rows
     * with a status line under them unless qaPreview.
     */
    private void buildRecordPanel(Context context) {
        int pointerX = recordMode == RECORD_SIGN ? 82
                : recordMode == RECORD_POINTS ? 180 : 282;
        addImage(content, context, R.drawable.im_mall_record_pointer, 18, 13,
                pointerX, 382, ImageView.ScaleType.FIT_CENTER);
        if (recordMode == RECORD_SIGN) {
            buildCalendarRecordPanel(context);
            return;
        }
        addImage(content, context, R.drawable.im_mall_record_panel, 361, 127,
                7, 394, ImageView.ScaleType.FIT_XY);
        FrameLayout clear = new FrameLayout(context);
        clear.setClickable(true);
        clear.setOnClickListener(v -> clearCurrentRecords(context));
        addView(content, clear, 80, 23, 285, 387);
        clear.addView(cutImage(context, R.drawable.im_mall_clear_button,
                ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        clear.addView(cutImage(context, R.drawable.im_mall_clear_icon, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scaleDp(15), scaleDp(15), Gravity.LEFT | Gravity.CENTER_VERTICAL,
                        scaleDp(5), 0, 0, 0));
        TextView clearText = text(context,
                StringDecoder.decode("").intern(), 10, 0xffffffff, true);
        clearText.setGravity(Gravity.CENTER_VERTICAL);
        clear.addView(clearText, LayoutHelper.createFrame(-1, -1, Gravity.LEFT | Gravity.TOP, scaleDp(21), 0, 0, 0));
        boolean pointRecords = recordMode == RECORD_POINTS;
        int rowCount = pointRecords ? pointsForDisplay().size() : ordersForDisplay().size();
        GatPointsActivity.HistoryCursor cursor = pointRecords ? pointPages : orderPages;
        boolean failed = pointRecords ? pointRecordsFailed : ordersFailed;
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Keep the outer scroll view from stealing gestures while the record list scrolls
        scroll.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        });
        addView(content, scroll, 351, 115, 11, 406);
        FrameLayout rows = new FrameLayout(context);
        // The frame fits every row plus 30 dp for the status line, with 115 as the minimum: 5 rows
        // give max(115, 195+30) = 225.
        int rowHeight = rowCount * 39;
        scroll.addView(rows, LayoutHelper.createScroll(-1,
                scaleDp(Math.max(115, rowHeight + (qaPreview ? 0 : 30))), Gravity.TOP));
        recordViewport = scroll;
        // Each render makes a new ScrollView. The identity check keeps listeners on discarded ones
        // from overwriting recordScrollY, and the pause/destroy check stops saves while off
        // screen.
        scroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (recordViewport == scroll && !commerceDestroyed && !isPaused()) {
                recordScrollY = scroll.getScrollY();
            }
        });
        // Captured now because the listener may change the field before the post runs. The scroll
        // is restored after layout, when the content height is known.
        int restoreScroll = recordScrollY;
        scroll.post(() -> {
            if (recordViewport == scroll && !commerceDestroyed && !isPaused()) {
                scroll.scrollTo(0, restoreScroll);
            }
        });
        for (int index = 0; index < rowCount; index++) {
            int top = index * 39;
            if (pointRecords) {
                MallRecord record = pointsForDisplay().get(index);
                addRecordRow(rows, context, record.title, record.time,
                        record.value, top);
                addPointRecordRowClick(rows, context, record, top);
            } else {
                MallOrder order = ordersForDisplay().get(index);
                addRecordRow(rows, context, order.title, order.time,
                        order.pointsDisplay(), top);
                addOrderRowClick(rows, context, order, top);
            }
            addImage(rows, context, R.drawable.im_mall_record_divider,
                    351, 1, 0, top + 36, ImageView.ScaleType.FIT_XY);
        }
        if (!qaPreview) {
            // Status line, in order of precedence: loading, failed, more available, empty, end. A
            // tap asks for the next page, and the request methods decide whether one can start.
            TextView status = text(context, cursor.loading()
                            ? StringDecoder.decode("").intern()
                            : failed ? StringDecoder.decode("").intern()
                            : cursor.hasMore() ? StringDecoder.decode("").intern()
                            : rowCount == 0 ? StringDecoder.decode("").intern()
                            : StringDecoder.decode("").intern(),
                    10, 0xff777777, false);
            status.setGravity(Gravity.CENTER);
            status.setOnClickListener(v -> {
                if (pointRecords) {
                    requestPointsPage(context);
                } else {
                    requestOrderPage(context);
                }
            });
            addView(rows, status, 351, 30, 0, rowHeight);
        }
    }

    /**
     * Centred sign-in result dialog showing signAddedPoints. Both the close icon and the full-page
     * transparent view under it only clear showSignDialog and re-render.
     */
    private void buildSignDialog(Context context) {
        View dim = new View(context);
        dim.setBackgroundColor(Color.TRANSPARENT);
        addView(content, dim, 375, 820, 0, 0);
        dim.setOnClickListener(v -> {
            showSignDialog = false;
            render(context);
        });
        FrameLayout dialog = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xfffff5f5, 0xffff5757});
        background.setCornerRadius(scaledPixels(10));
        dialog.setBackground(background);
        addView(content, dialog, 238, 162, 68, 132);
        ImageView close = cutImage(context, R.drawable.im_mall_dialog_close,
                ImageView.ScaleType.FIT_CENTER);
        close.setOnClickListener(v -> {
            showSignDialog = false;
            render(context);
        });
        close.setClickable(true);
        dialog.addView(close, LayoutHelper.createFrame(scaleDp(18), scaleDp(18),
                Gravity.RIGHT | Gravity.TOP, 0, scaleDp(10), scaleDp(12), 0));
        TextView title = text(context, StringDecoder.decode("").intern(),
                22, 0xff555555, false);
        title.setGravity(Gravity.CENTER);
        dialog.addView(title, LayoutHelper.createFrame(-1, scaleDp(44),
                Gravity.LEFT | Gravity.TOP, 0, scaleDp(17), 0, 0));
        FrameLayout pointCard = new FrameLayout(context);
        dialog.addView(pointCard, LayoutHelper.createFrame(scaleDp(51), scaleDp(53),
                Gravity.LEFT | Gravity.TOP, scaleDp(94), scaleDp(72), 0, 0));
        pointCard.addView(cutImage(context, R.drawable.im_mall_sign_points_card,
                ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView plus = text(context, StringDecoder.decode("").intern(),
                11, Color.WHITE, true);
        plus.setGravity(Gravity.CENTER);
        pointCard.addView(plus, LayoutHelper.createFrame(-1, scaleDp(17),
                Gravity.LEFT | Gravity.TOP, 0, 0, 0, 0));
        TextView points = pointsNumber(context, String.valueOf(signAddedPoints),
                22, 0xffb86800);
        pointCard.addView(points, LayoutHelper.createFrame(-1, scaleDp(34),
                Gravity.LEFT | Gravity.TOP, 0, scaleDp(17), 0, 0));
        TextView footer = text(context,
                StringDecoder.decode("").intern(), 12, 0xff555555, false);
        footer.setGravity(Gravity.CENTER);
        dialog.addView(footer, LayoutHelper.createFrame(-1, scaleDp(30),
                Gravity.LEFT | Gravity.TOP, 0, scaleDp(126), 0, 0));
    }

    /**
     * Sign strip: seven 35-dp day tiles 51 dp apart, coloured by position against the current day.
     * Under them are the sign button and the flow button, and below those the four record tabs at
     * y 350.
     */
    private void buildSignPanel(Context context) {
        addImage(content, context, R.drawable.im_mall_sign_panel, 361, 145,
                7, 250, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_dash_long, 101, 2,
                48, 274, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_mall_dash_short, 205, 2,
                149, 274, ImageView.ScaleType.FIT_XY);
        int[] xs = {16, 67, 118, 169, 220, 271, 322};
        int currentDay = normalizeSignDay(signCurrentDay);
        for (int index = 0; index < 7; index++) {
            addImage(content, context, signDayDrawable(index + 1, currentDay),
                    35, 35, xs[index], 259, ImageView.ScaleType.FIT_XY);
            // Tile text: qaPreview shows a prefix and the day number, a loading text is shown
            // until the reward rules load, then a prefix plus that day's reward from
            // rewardRules.signRewards.
            String rewardText = qaPreview
                    ? StringDecoder.decode("").intern() + (index + 1)
                    : !rewardRules.loaded ? StringDecoder.decode("").intern()
                    : StringDecoder.decode("").intern()
                    + rewardRules.signRewards[index];
            TextView reward = pointsNumber(context, rewardText, 16, Color.WHITE);
            addView(content, reward, 35, 35, xs[index], 259);
        }
        FrameLayout sign = imageButton(context, R.drawable.im_mall_daily_sign_bg,
                101, 27, 32, 307, v -> {
                    if (qaPreview) {
                        showSignDialog = true;
                        showFlowPanel = false;
                        recordMode = RECORD_NONE;
                        render(context);
                    } else {
                        signDaily(context);
                    }
                });
        // Once signed, the button drops its image for a white box with a red border, and the label
        // turns red.
        if (signedToday) {
            sign.removeAllViews();
            sign.setBackground(labelBackground(Color.WHITE, scaledPixels(3), 0xffaa0000));
        }
        TextView signText = text(context, signedToday ? StringDecoder.decode("").intern()
                        : rewardRules.loaded && !rewardRules.signEnabled
                        ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 15,
                signedToday ? 0xffaa0000 : Color.WHITE, true);
        signText.setGravity(Gravity.CENTER);
        signText.setSingleLine(true);
        signText.setMaxLines(1);
        sign.addView(signText, LayoutHelper.createFrame(scaleDp(68), -1,
                Gravity.LEFT | Gravity.TOP, scaleDp(5), 0, 0, 0));
        sign.addView(cutImage(context, R.drawable.im_mall_sign_icon,
                ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scaleDp(21), scaleDp(16), Gravity.LEFT | Gravity.TOP,
                        scaleDp(74), scaleDp(6), 0, 0));
        // Toggles the flow panel and closes the others. Opening it outside qaPreview reloads home
        // so the balance shown is current, and loadMallHome marks flow as not loaded until it
        // answers.
        FrameLayout flow = imageButton(context, R.drawable.im_mall_flow_button_bg,
                86, 24, 259, 309, v -> {
                    showFlowPanel = !showFlowPanel;
                    showSignDialog = false;
                    recordMode = RECORD_NONE;
                    if (showFlowPanel && !qaPreview) {
                        loadMallHome(context);
                    }
                    render(context);
                });
        if (showFlowPanel) {
            flow.removeAllViews();
            flow.setBackground(labelBackground(0xff5cb9ef, scaledPixels(3), Color.WHITE));
        }
        TextView flowText = text(context, StringDecoder.decode("").intern(),
                12, showFlowPanel ? Color.WHITE : 0xff0036b8, true);
        flowText.setGravity(Gravity.CENTER_VERTICAL);
        flow.addView(flowText, LayoutHelper.createFrame(scaleDp(66), -1,
                Gravity.LEFT | Gravity.TOP, scaleDp(7), 0, 0, 0));
        flow.addView(cutImage(context, showFlowPanel ? R.drawable.im_mall_flow_arrow_down
                        : R.drawable.im_mall_flow_arrow_right, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scaleDp(showFlowPanel ? 17 : 14), scaleDp(showFlowPanel ? 14 : 18),
                        Gravity.RIGHT | Gravity.TOP, 0, scaleDp(showFlowPanel ? 5 : 3), scaleDp(6), 0));
        addRecordButton(context, StringDecoder.decode("").intern(), 30, 350, RECORD_SIGN);
        addRecordButton(context, StringDecoder.decode("").intern(), 115, 350, RECORD_POINTS);
        addRecordButton(context, StringDecoder.decode("").intern(), 200, 350, RECORD_EXCHANGE);
        addRecordButton(context, StringDecoder.decode("").intern(), 285, 350, RECORD_NOTICE);
    }

    /**
     * Back arrow, title and refresh area, present only when not embedded. Back closes the fragment
     * when it is on top of the stack; otherwise it asks MainTabsActivity to switch to the chats
     * tab. The 64×55 refresh area is far larger than the 18×20 icon so it is easy to hit.
     */
    private void buildTopBar(Context context) {
        ImageView back = addImage(content, context, R.drawable.im_mall_back_arrow, 18, 22,
                20, 54, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> {
            if (getParentLayout() != null && getParentLayout().getLastFragment() == this) {
                finishFragment();
            } else if (getParentLayout() != null) {
                MainTabsActivity tabs = getParentLayout().findFragment(MainTabsActivity.class);
                if (tabs != null) {
                    tabs.openTab(GatBottomTabBar.POSITION_CHATS, true);
                }
            }
        });
        TextView title = text(context, StringDecoder.decode("").intern(), 20, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(0.18f);
        title.setShadowLayer(scaledPixels(2), scaledPixels(2), scaledPixels(2), 0x99000000);
        addView(content, title, 180, 55, 98, 38);
        ImageView refresh = addImage(content, context, R.drawable.im_main_refresh,
                18, 20, 334, 55, ImageView.ScaleType.FIT_CENTER);
        String refreshDescription =
                StringDecoder.decode("").intern();
        refresh.setContentDescription(refreshDescription);
        View refreshTouchArea = new View(context);
        refreshTouchArea.setOnClickListener(v -> refreshPage());
        refreshTouchArea.setContentDescription(refreshDescription);
        addView(content, refreshTouchArea, 64, 55, 311, 38);
    }

    /**
     * Copies the three checkout fields into strings before anything re-renders. A field never
     * built counts as empty text.
     */
    private void cacheCheckoutInputFields() {
        checkoutAddress = fieldValue(checkoutAddressInput);
        checkoutReceiverName = fieldValue(checkoutNameInput);
        checkoutReceiverPhone = fieldValue(checkoutPhoneInput);
    }

    /**
     * The one formatter for date keys. Both the signed-date set and the calendar grid lookup go
     * through it, so the keys match.
     */
    private String calendarDateKey(int year, int month, int day) {
        return String.format(Locale.US,
                StringDecoder.decode("").intern(),
                year, month, day);
    }

    /**
     * Reads characters 5–6 of the normalized month text as the month number. Empty or unparsable
     * text gives 0, which callers treat as unknown.
     */
    private int calendarMonthNumber(String signCalendarMonth) {
        String month = normalizeCalendarMonth(signCalendarMonth);
        if (TextUtils.isEmpty(month)) {
            return 0;
        }
        try {
            return Integer.parseInt(month.substring(5, 7));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * First day of the stored calendar month at midnight, or of the current month when the stored
     * month is empty or invalid. Callers use it for the grid start and the month length.
     */
    private Calendar calendarMonthStart() {
        String signCalendarMonth = normalizeCalendarMonth(this.signCalendarMonth);
        Calendar month = Calendar.getInstance();
        if (!TextUtils.isEmpty(signCalendarMonth)) {
            int year = calendarYear(signCalendarMonth);
            int monthNumber = calendarMonthNumber(signCalendarMonth);
            if (year > 0 && monthNumber > 0) {
                month.set(Calendar.YEAR, year);
                month.set(Calendar.MONTH, monthNumber - 1);
            }
        }
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        return month;
    }

    /**
     * Reads the first four characters of the normalized month as the year. It returns 0 when that
     * fails.
     */
    private int calendarYear(String signCalendarMonth) {
        String month = normalizeCalendarMonth(signCalendarMonth);
        if (TextUtils.isEmpty(month)) {
            return 0;
        }
        try {
            return Integer.parseInt(month.substring(0, 4));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Category markers are checked for member first, then for newbie. When the category matches
     * neither, a lower-cased key built from goods id, image key and title is tested for two member
     * markers, and anything else falls into newbie.
     */
    private int categoryForGoods(MallGoods goods) {
        String category = normalizedGoodsKey(goods.category);
        if (category.contains(StringDecoder.decode("").intern())
                || category.contains(StringDecoder.decode("").intern())
                || category.contains(StringDecoder.decode("").intern())) {
            return MALL_CATEGORY_MEMBER;
        }
        if (category.contains(StringDecoder.decode("").intern())
                || category.contains(StringDecoder.decode("").intern())
                || category.contains(StringDecoder.decode("").intern())
                || category.contains(StringDecoder.decode("").intern())) {
            return MALL_CATEGORY_NEWBIE;
        }
        String legacy = normalizedGoodsKey(goods.goodsId + StringDecoder.decode("").intern()
                + goods.imageKey + StringDecoder.decode("").intern() + goods.title);
        return legacy.contains(StringDecoder.decode("").intern())
                || legacy.contains(StringDecoder.decode("").intern())
                ? MALL_CATEGORY_MEMBER : MALL_CATEGORY_NEWBIE;
    }

    /**
     * Rounds each section's bounds from a float split and centres the width in it. See
     * buildMallList for the 67 and 246 results with a 358-wide bar.
     */
    private int centeredSectionLeft(int reference, int referenceWidth, int section, int sectionCount, int width) {
        int sectionStart = reference + Math.round(referenceWidth * section / (float) sectionCount);
        int sectionEnd = reference + Math.round(referenceWidth * (section + 1) / (float) sectionCount);
        return sectionStart + Math.round((sectionEnd - sectionStart - width) / 2f);
    }

    private TextView checkoutButtonText(Context context, String label, int background, int textColor) {
        TextView button = text(context, label, 14, textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(labelBackground(background, scaledPixels(3), 0xff777777));
        button.setClickable(true);
        return button;
    }

    /**
     * The controller shows its own confirmation and handles qaPreview. Its callback drops both
     * lists and their loaded flags, then reloads home, orders and points records from scratch.
     */
    private void clearCurrentRecords(Context context) {
        Runnable clearCache = () -> {
            mallOrders.clear();
            pointRecords.clear();
            mallOrdersLoaded = false;
            pointRecordsLoaded = false;
            loadMallHome(context);
            loadMallOrders(context);
            loadPointsRecords(context);
        };
        recordClearController.show(context,
                StringDecoder.decode("").intern(),
                qaPreview, clearCache);
    }

    /**
     * Confirm dialog whose positive button runs deleteAction. Without an attached activity nothing
     * is shown and nothing is deleted.
     */
    private void confirmRecordDeletion(String title, Runnable deleteAction) {
        if (getParentActivity() == null || deleteAction == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decode("").intern());
        builder.setMessage(title);
        builder.setNegativeButton(StringDecoder.decode("").intern(), null);
        builder.setPositiveButton(StringDecoder.decode("").intern(), (dialog, which) -> deleteAction.run());
        showDialog(builder.create());
    }

    /**
     * Second checkout step. Fields are cached first so the check sees what was typed. An
     * incomplete address sends the panel back to NEXT with a message. Otherwise goods id, address
     * id, receiver, full address and the idempotency key go into the intent.
     */
    private void createCheckoutMallOrder(Context context) {
        if (creatingOrder || TextUtils.isEmpty(checkoutGoodsId)
                || TextUtils.isEmpty(checkoutIdempotencyKey)) {
            return;
        }
        cacheCheckoutInputFields();
        if (!hasCompleteCheckoutAddress()) {
            checkoutMode = CHECKOUT_MODE_NEXT;
            render(context);
            showModal(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern());
            return;
        }
        JSONObject createIntent = new JSONObject();
        try {
            createIntent.put(StringDecoder.decode("").intern(), checkoutGoodsId);
            createIntent.put(StringDecoder.decode("").intern(), checkoutAddressId);
            createIntent.put(StringDecoder.decode("").intern(), checkoutReceiverName);
            createIntent.put(StringDecoder.decode("").intern(), checkoutReceiverPhone);
            createIntent.put(StringDecoder.decode("").intern(), fullCheckoutAddress());
            createIntent.put(StringDecoder.decode("").intern(),
                    checkoutIdempotencyKey);
        } catch (Exception e) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        submitCheckoutIntent(context, createIntent);
    }

    /**
     * Month of the device clock, sent with the home and calendar requests.
     */
    private String currentCalendarMonth() {
        return new SimpleDateFormat(
                StringDecoder.decode("").intern(),
                Locale.US).format(new Date());
    }

    /**
     * Fallback streak from a signed-dates array. It returns 0 when the array is absent, empty or
     * cannot be processed, which sends applySignObject on to its next source.
     */
    private int currentDayFromSignedDates(JSONObject source) {
        JSONArray dates = source.optJSONArray(
                StringDecoder.decode("").intern());
        if (dates == null || dates.length() == 0) {
            return 0;
        }
        try {
            SimpleDateFormat key = new SimpleDateFormat(
                    StringDecoder.decode("").intern(),
                    Locale.US);
            key.setLenient(false);
            HashSet<String> signed = new HashSet<>();
            for (int index = 0; index < dates.length(); index++) {
                String date = dates.optString(index, "").trim();
                if (!TextUtils.isEmpty(date)) {
                    signed.add(date);
                }
            }
            // Count the streak of consecutive signed days ending today (or yesterday if today is unsigned)
            Calendar cursor = Calendar.getInstance();
            cursor.setTime(new Date());
            boolean todaySigned = signed.contains(key.format(cursor.getTime()));
            if (!todaySigned) {
                cursor.add(Calendar.DATE, -1);
            }
            int streak = 0;
            for (int index = 0; index < 7; index++) {
                if (!signed.contains(key.format(cursor.getTime()))) {
                    break;
                }
                streak++;
                cursor.add(Calendar.DATE, -1);
            }
            // Today and yesterday signed, the day before not: streak 2, so day 2. Today unsigned,
            // yesterday and the day before signed: counting starts at yesterday, streak 2, so day
            // 3, the next one to sign. The loop stops at 7.
            return todaySigned ? Math.max(1, streak) : streak + 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Plain image view from a drawable resource.
     */
    private ImageView cutImage(Context context, int resource, ImageView.ScaleType type) {
        ImageView image = new ImageView(context);
        image.setImageResource(resource);
        image.setScaleType(type);
        return image;
    }

    /**
     * In qaPreview, orders whose id starts with one fixed prefix are removed only from the local
     * list. All others go through the server delete.
     */
    private void deleteMallOrderRecord(Context context, MallOrder order) {
        if (order == null) {
            return;
        }
        if (qaPreview && order.orderId.startsWith(StringDecoder.decode("").intern())) {
            mallOrders.remove(order);
            render(context);
            return;
        }
        deleteRecord(context, order.orderId, StringDecoder.decode("").intern(),
                () -> mallOrders.remove(order));
    }

    /**
     * In qaPreview, records without an id are removed locally. Any other record needs an id for
     * the server call, and deleteRecord reports an error when it is empty.
     */
    private void deletePointRecord(Context context, MallRecord record) {
        if (record == null) {
            return;
        }
        if (qaPreview && TextUtils.isEmpty(record.recordId)) {
            pointRecords.remove(record);
            render(context);
            return;
        }
        deleteRecord(context, record.recordId, StringDecoder.decode("").intern(),
                () -> pointRecords.remove(record));
    }

    /**
     * Server-side delete of one order or record. The local list is changed only after the server
     * reports success, and the page re-renders only if the view still exists.
     */
    private void deleteRecord(Context context, String recordId, String type, Runnable localRemove) {
        if (TextUtils.isEmpty(recordId)) {
            showModal(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern());
            return;
        }
        JSONObject deleteIntent = new JSONObject();
        try {
            deleteIntent.put(StringDecoder.decode("").intern(), recordId);
            deleteIntent.put(StringDecoder.decode("").intern(), type);
        } catch (Exception e) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(),
                deleteIntent, (success, message, data) -> {
                    if (!success) {
                        showModal(StringDecoder.decode("").intern(), TextUtils.isEmpty(message)
                                ? StringDecoder.decode("").intern()
                                : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()));
                        return;
                    }
                    localRemove.run();
                    if (content != null) {
                        render(context);
                    }
                });
    }

    /**
     * Flow exchange. A stored points intent comes first: it is sent again only when the typed
     * amount equals its amount, and any other amount gets a modal, so a pending exchange must
     * finish first. Without one, the rules must be loaded and enabled, and the amount must reach
     * minimumPoints.
     */
    private void exchangeFlowPoints(Context context, int points) {
        if (exchangingFlow || !showFlowPanel) {
            return;
        }
        JSONObject exchangeIntent;
        try {
            exchangeIntent = GatCommerceIntent.loadPoints(currentAccount, getUserConfig().getClientUserId());
        } catch (Exception e) {
            showModal(StringDecoder.decode("").intern(), "");
            return;
        }
        String pointsKey = StringDecoder.decode("").intern();
        try {
            if (exchangeIntent != null) {
                if (exchangeIntent.optInt(pointsKey) != points) {
                    showModal(StringDecoder.decode("").intern(), "");
                } else {
                    submitFlowIntent(context, exchangeIntent, true);
                }
                return;
            }
            if (!rewardRules.loaded || !rewardRules.exchangeEnabled || points < rewardRules.minimumPoints) {
                showModal(StringDecoder.decode("").intern(), rewardRules.flowRule);
                return;
            }
            // One random request number fills two fields. The intent is stored with
            // GatCommerceIntent.save before it is submitted as a new request.
            String requestNo = StringDecoder.decode("").intern() + UUID.randomUUID().toString().toLowerCase(Locale.US);
            JSONObject createIntent = new JSONObject()
                    .put(StringDecoder.decode("").intern(), requestNo)
                    .put(StringDecoder.decode("").intern(), requestNo)
                    .put(pointsKey, points)
                    .put(StringDecoder.decode("").intern(), rewardRules.flowPerPoint);
            submitFlowIntent(context, GatCommerceIntent.save(currentAccount, getUserConfig().getClientUserId(), StringDecoder.decode("").intern(), createIntent), false);
        } catch (Exception e) {
            showModal(StringDecoder.decode("").intern(), "");
        }
    }

    /**
     * First step of a goods exchange. A pending checkout intent takes priority and is recovered
     * instead of starting another. creatingOrder stays set until the preview answers, which blocks
     * repeat taps.
     */
    private void exchangeMallGoods(Context context, MallGoods goods) {
        if (creatingOrder || goods == null || TextUtils.isEmpty(goods.goodsId)) {
            return;
        }
        try {
            if (GatCommerceIntent.load(currentAccount, getUserConfig().getClientUserId(),
                    StringDecoder.decode("").intern()) != null) {
                recoverCheckoutIntent(context);
                return;
            }
        } catch (Exception e) {
            showModal(StringDecoder.decode("").intern(), "");
            return;
        }
        creatingOrder = true;
        JSONObject preview = new JSONObject();
        try {
            preview.put(StringDecoder.decode("").intern(), goods.goodsId);
        } catch (Exception e) {
            creatingOrder = false;
            showModal(StringDecoder.decode("").intern(), "");
            return;
        }
        protocolRepository.invokeBizRaw(
                "", preview, (success, message, data) -> {
                    if (success && data != null) {
                        // Server goods fields overwrite the local goods, which fills any gaps. The
                        // server's availability flag defaults to a local check: available, stock
                        // above 0 and enough points. With 800 points and goods at 1000, the check
                        // is false and the server's message is shown.
                        MallGoods confirmed = goodsFromJson(data.optJSONObject(StringDecoder.decode("").intern()), goods);
                        currentPoints = data.optInt(StringDecoder.decode("").intern(), currentPoints);
                        boolean validPreview = confirmed != null && confirmed.available
                                && confirmed.stock > 0 && currentPoints >= confirmed.points;
                        boolean available = data.optBoolean(StringDecoder.decode("").intern(), validPreview);
                        creatingOrder = false;
                        if (confirmed != null && confirmed.available && confirmed.stock > 0) {
                            if (!available) {
                                showModal(StringDecoder.decode("").intern(),
                                        GatUserMessage.forDisplay(data.optString(StringDecoder.decode("").intern(), ""), StringDecoder.decode("").intern()));
                            } else {
                                openCheckoutPanel(context, confirmed.goodsId,
                                        data.optJSONObject(StringDecoder.decode("").intern()));
                            }
                        } else {
                            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                        }
                    } else {
                        creatingOrder = false;
                        showModal(StringDecoder.decode("").intern(), TextUtils.isEmpty(message)
                                ? StringDecoder.decode("").intern()
                                : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()));
                    }
                });
    }

    /**
     * Trimmed field text, or empty for a field that does not exist.
     */
    private String fieldValue(EditText input) {
        return input == null ? "" : input.getText().toString().trim();
    }

    /**
     * First key holding a positive int, tried in argument order. Missing keys, zero, negatives and
     * non-numeric values all count as absent, and 0 means none was found.
     */
    private int firstPositiveInt(JSONObject source, String... keys) {
        if (source == null || keys == null) {
            return 0;
        }
        for (String key : keys) {
            if (source.has(key)) {
                int value = source.optInt(key, 0);
                if (value > 0) {
                    return value;
                }
            }
        }
        return 0;
    }

    /**
     * Puts the province in front of the street address unless the address already starts with it,
     * so a province is never written twice.
     */
    private String fullCheckoutAddress() {
        if (!TextUtils.isEmpty(checkoutProvince) && !checkoutAddress.startsWith(checkoutProvince)) {
            return checkoutProvince + checkoutAddress;
        }
        return checkoutAddress;
    }

    /**
     * The first key defaults to the fallback's category. If the result is still empty, five other
     * keys are tried in turn and the first non-empty one wins.
     */
    private String goodsCategoryFromJson(JSONObject goods, MallGoods fallback) {
        String category = goods.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.category : "");
        if (TextUtils.isEmpty(category)) {
            category = goods.optString(StringDecoder.decode("").intern(), "");
        }
        if (TextUtils.isEmpty(category)) {
            category = goods.optString(StringDecoder.decode("").intern(), "");
        }
        if (TextUtils.isEmpty(category)) {
            category = goods.optString(StringDecoder.decode("").intern(), "");
        }
        if (TextUtils.isEmpty(category)) {
            category = goods.optString(StringDecoder.decode("").intern(), "");
        }
        if (TextUtils.isEmpty(category)) {
            category = goods.optString(StringDecoder.decode("").intern(), "");
        }
        return category;
    }

    /**
     * Server goods, or three fixed goods in qaPreview when none are loaded, filtered to the
     * selected category. It always returns a new list.
     */
    private List<MallGoods> goodsForDisplay() {
        ArrayList<MallGoods> source = new ArrayList<>();
        if (!mallGoods.isEmpty()) {
            source.addAll(mallGoods);
        } else if (qaPreview) {
            source.add(new MallGoods(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern(), 1000,
                    StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern(), "", 999, true));
            source.add(new MallGoods(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern(), 8000,
                    StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern(), "", 999, true));
            source.add(new MallGoods(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern(), 180000,
                    StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern(), "", 99, true));
        }
        ArrayList<MallGoods> filtered = new ArrayList<>();
        for (MallGoods goods : source) {
            if (categoryForGoods(goods) == selectedMallCategory) {
                filtered.add(goods);
            }
        }
        return filtered;
    }

    /**
     * Missing id or title returns the fallback, which is null when parsing a list, so the entry is
     * dropped. Each field defaults to the fallback's value, and stock defaults to 1 when absent
     * with no fallback.
     */
    private MallGoods goodsFromJson(JSONObject goods, MallGoods fallback) {
        if (goods == null) {
            return fallback;
        }
        String goodsId = goods.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.goodsId : "");
        String title = goods.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.title : "");
        if (TextUtils.isEmpty(goodsId) || TextUtils.isEmpty(title)) {
            return fallback;
        }
        int points = goods.optInt(StringDecoder.decode("").intern(), fallback != null ? fallback.points : 0);
        String category = goodsCategoryFromJson(goods, fallback);
        String tag = goods.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.tag : StringDecoder.decode("").intern());
        String imageKey = goods.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.imageKey : "");
        String imageUrl = goods.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.imageUrl : "");
        String stockToken = StringDecoder.decode("").intern();
        int stock = goods.has(stockToken)
                ? goods.optInt(stockToken, fallback != null ? fallback.stock : 1)
                : fallback != null ? fallback.stock : 1;
        boolean available = goods.optBoolean("", fallback == null || fallback.available);
        return new MallGoods(goodsId, title, points, category, tag, imageKey, imageUrl, stock, available);
    }

    /**
     * All three text fields and an address id must be present, and the id must not equal one
     * specific constant. createCheckoutMallOrder relies on this before building the order intent.
     */
    private boolean hasCompleteCheckoutAddress() {
        return !TextUtils.isEmpty(checkoutAddress) && !TextUtils.isEmpty(checkoutReceiverName)
                && !TextUtils.isEmpty(checkoutReceiverPhone) && !TextUtils.isEmpty(checkoutAddressId)
                && !StringDecoder.decode("").intern().equals(checkoutAddressId);
    }

    /**
     * Clickable frame with a full-size background image, added to whatever content currently is.
     * Inside buildMallList that is the product scroll frame.
     */
    private FrameLayout imageButton(Context context, int resource, int width, int height, int x, int y, View.OnClickListener click) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(click);
        addView(content, button, width, height, x, y);
        button.addView(cutImage(context, resource, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        return button;
    }

    /**
     * Compares year, then month, then day against the device date. Today is not in the future, so
     * it gets a filled circle.
     */
    private boolean isFutureCalendarDate(int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH) + 1;
        int todayDay = today.get(Calendar.DAY_OF_MONTH);
        if (year != todayYear) {
            return year > todayYear;
        }
        if (month != todayMonth) {
            return month > todayMonth;
        }
        return day > todayDay;
    }

    /**
     * Rounded fill with a 1-design-dp border. radius is already in pixels, so callers pass
     * scaledPixels values.
     */
    private GradientDrawable labelBackground(int fill, int radius, int stroke) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(radius);
        background.setStroke(scaledPixels(1), stroke);
        return background;
    }

    /**
     * Two known status values get their own labels; anything else, including empty, gets a default
     * label.
     */
    private String labelForOrderStatus(String status) {
        if (StringDecoder.decode("").intern().equals(status)) {
            return StringDecoder.decode("").intern();
        }
        if (StringDecoder.decode("").intern().equals(status)) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern();
    }

    /**
     * Takes the first entry of an address list, or a single address object when the list is
     * missing or empty. The page re-renders only if the checkout panel is still open.
     */
    private void loadCheckoutAddress(Context context) {
        if (loadingCheckoutAddress) {
            return;
        }
        loadingCheckoutAddress = true;
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), null, (success, message, data) -> {
            loadingCheckoutAddress = false;
            if (success && data != null) {
                JSONArray addresses = data.optJSONArray(StringDecoder.decode("").intern());
                applyCheckoutAddress(addresses != null && addresses.length() > 0
                        ? addresses.optJSONObject(0)
                        : data.optJSONObject(StringDecoder.decode("").intern()));
            } else if (!TextUtils.isEmpty(message)) {
                showModal(StringDecoder.decode("").intern(), GatUserMessage.forDisplay(message,
                        StringDecoder.decode("").intern()));
            }
            if (content != null && showCheckoutPanel) {
                render(context);
            }
        });
    }

    /**
     * Home request for 20 items and the device's current month. flowLoaded is cleared so the flow
     * panel shows loading until the answer comes. A failure with no message changes nothing
     * visible.
     */
    private void loadMallHome(Context context) {
        if (loadingHome) {
            return;
        }
        loadingHome = true;
        flowLoaded = false;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decode("").intern(), "");
            request.put(StringDecoder.decode("").intern(), 20);
            request.put(StringDecoder.decode("").intern(), currentCalendarMonth());
        } catch (Exception e) {
            loadingHome = false;
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        GatNativeChat.request(this,
                StringDecoder.decode("").intern(),
                request, (success, message, data) -> {
            loadingHome = false;
            if (success && data != null) {
                applyMallHome(data);
            } else if (!TextUtils.isEmpty(message)) {
                showModal(StringDecoder.decode("").intern(), GatUserMessage.forDisplay(message,
                        StringDecoder.decode("").intern()));
            }
            if (content != null) {
                render(context);
            }
        });
    }

    /**
     * Starts the order list from scratch. With the cursor reset, the first page has an empty
     * offset, which makes applyMallOrders replace the list.
     */
    private void loadMallOrders(Context context) {
        orderPages.reset(StringDecoder.decode("").intern());
        ordersFailed = false;
        recordScrollY = 0;
        requestOrderPage(context);
    }

    /**
     * Same reset as loadMallOrders, for point records.
     */
    private void loadPointsRecords(Context context) {
        pointPages.reset(StringDecoder.decode("").intern());
        pointRecordsFailed = false;
        recordScrollY = 0;
        requestPointsPage(context);
    }

    /**
     * Reloads sign state and calendar for the current month through applySignState. loadingRecords
     * blocks a second request while one runs.
     */
    private void loadSignCalendar(Context context) {
        if (loadingRecords) {
            return;
        }
        loadingRecords = true;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decode("").intern(),
                    currentCalendarMonth());
        } catch (Exception e) {
            loadingRecords = false;
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        GatNativeChat.request(this,
                StringDecoder.decode("").intern(),
                request, (success, message, data) -> {
            loadingRecords = false;
            if (success && data != null) {
                applySignState(data);
            } else if (!TextUtils.isEmpty(message)) {
                showModal(StringDecoder.decode("").intern(), GatUserMessage.forDisplay(message,
                        StringDecoder.decode("").intern()));
            }
            if (content != null) {
                render(context);
            }
        });
    }

    /**
     * Splits on a separator pattern, needs at least three numeric parts, checks month 1..12 and
     * day 1..31, and reformats through calendarDateKey so differently padded inputs give one key.
     * Day 31 in a shorter month is not rejected here.
     */
    private String normalizeCalendarDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String[] parts = value.trim().split(StringDecoder.decode("").intern());
        if (parts.length < 3) {
            return "";
        }
        try {
            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            int day = Integer.parseInt(parts[2]);
            return year > 0 && month > 0 && month <= 12 && day > 0 && day <= 31
                    ? calendarDateKey(year, month, day) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Like normalizeCalendarDate with two parts. It yields "" for anything it cannot parse, which
     * every caller reads as unknown.
     */
    private String normalizeCalendarMonth(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String[] parts = value.trim().split(StringDecoder.decode("").intern());
        if (parts.length < 2) {
            return "";
        }
        try {
            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            return year > 0 && month > 0 && month <= 12 ? String.format(Locale.US,
                    StringDecoder.decode("").intern()
                    , year, month) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Clamps to the seven-day strip: 0 or less becomes 1, and 9 becomes 7.
     */
    private int normalizeSignDay(int day) {
        return day <= 0 ? 1 : Math.min(day, 7);
    }

    /**
     * A positive amount up to 1,000,000 is kept; anything else falls back to the clamped day, so 0
     * on day 3 gives 3.
     */
    private int normalizeSignPoints(int points, int signDay) {
        return points > 0 && points <= 1_000_000 ? points : normalizeSignDay(signDay);
    }

    private String normalizedGoodsKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * Resets the checkout panel for one goods item with a new key from the goods id and the
     * current time, and closes every other popup. Without an address from the preview, and outside
     * qaPreview, the saved address is fetched.
     */
    private void openCheckoutPanel(Context context, String goodsId, JSONObject address) {
        checkoutGoodsId = goodsId == null ? "" : goodsId;
        checkoutIdempotencyKey = StringDecoder.decode("").intern()
                + checkoutGoodsId + StringDecoder.decode("").intern()
                + System.currentTimeMillis();
        checkoutMode = CHECKOUT_MODE_NEXT;
        showCheckoutPanel = true;
        showSignDialog = false;
        showFlowPanel = false;
        recordMode = RECORD_NONE;
        applyCheckoutAddress(address);
        render(context);
        if (!qaPreview && address == null) {
            loadCheckoutAddress(context);
        }
    }

    /**
     * Opens order detail mode 0. A null order or blank id shows a modal instead, which also
     * happens after a checkout whose response carried no order. Fixed qaPreview orders carry a
     * prefix that leads to a modal too.
     */
    private void openMallOrderDetail(MallOrder order) {
        String orderId = order == null ? "" : order.orderId;
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(orderId.trim())) {
            showModal(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern());
            return;
        }
        if (qaPreview && order.orderId.startsWith(
                StringDecoder.decode("").intern())) {
            showModal(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern());
            return;
        }
        presentFragment(new GatOrderDetailActivity(0, orderId.trim()));
    }

    /**
     * The id is read from three keys, each later key overriding when present. An empty title falls
     * back to the status label. The points text comes from two keys, else a prefix plus points
     * when points are positive.
     */
    private MallOrder orderFromJson(JSONObject order, MallOrder fallback) {
        if (order == null) {
            return fallback;
        }
        String orderId = order.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.orderId : "");
        orderId = order.optString(StringDecoder.decode("").intern(), orderId);
        orderId = order.optString(StringDecoder.decode("").intern(), orderId);
        String title = order.optString(StringDecoder.decode("").intern(), "");
        if (TextUtils.isEmpty(title)) {
            title = labelForOrderStatus(order.optString(StringDecoder.decode("").intern(), StringDecoder.decode("").intern()));
        }
        int points = order.optInt(StringDecoder.decode("").intern(), fallback != null ? fallback.points : 0);
        String pointsText = order.optString(StringDecoder.decode("").intern(), "");
        pointsText = order.optString(StringDecoder.decode("").intern(), pointsText);
        if (TextUtils.isEmpty(pointsText) && points > 0) {
            pointsText = StringDecoder.decode("").intern() + points;
        }
        String time = order.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.time : "");
        time = order.optString(StringDecoder.decode("").intern(), time);
        return new MallOrder(orderId, title, time, points, pointsText);
    }

    /**
     * Returns the live list itself whenever it has rows or qaPreview is off. Only qaPreview with
     * no rows gets a new list of two fixed orders.
     */
    private List<MallOrder> ordersForDisplay() {
        if (!mallOrders.isEmpty()) {
            return mallOrders;
        }
        if (!qaPreview) {
            return mallOrders;
        }
        ArrayList<MallOrder> rows = new ArrayList<>();
        rows.add(new MallOrder(StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), 1000,
                StringDecoder.decode("").intern()));
        rows.add(new MallOrder(StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), 1000,
                StringDecoder.decode("").intern()));
        return rows;
    }

    private GradientDrawable oval(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(color);
        return background;
    }

    private TextView pillText(Context context, String label, int size, int textColor, int background) {
        TextView text = text(context, label, size, textColor, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine();
        text.setBackground(labelBackground(background, scaledPixels(4), 0xff777777));
        return text;
    }

    /**
     * Same rule as ordersForDisplay: the live list, or three fixed records in qaPreview when it is
     * empty.
     */
    private List<MallRecord> pointsForDisplay() {
        if (!pointRecords.isEmpty()) {
            return pointRecords;
        }
        if (!qaPreview) {
            return pointRecords;
        }
        ArrayList<MallRecord> rows = new ArrayList<>();
        rows.add(new MallRecord(StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern()));
        rows.add(new MallRecord(StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern()));
        rows.add(new MallRecord(StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern()));
        return rows;
    }

    private TextView pointsNumber(Context context, String value, int size, int color) {
        // Shrinks the text horizontally so the whole number fits the available width
        TextView text = new TextView(context) {
            private final Paint measurePaint = new Paint();

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                measurePaint.set(getPaint());
                measurePaint.setTextScaleX(1f);
                int available = Math.max(1,
                        MeasureSpec.getSize(widthMeasureSpec)
                                - getPaddingLeft() - getPaddingRight());
                float width = Math.max(1f, measurePaint.measureText(
                        getText().toString()));
                // Scale = available / natural width, capped at 1. Text 100 px wide in an 80-px
                // slot gets 0.8, and narrower text stays at 1. The 0.0001 check avoids setting the
                // same scale again on every measure pass.
                float scale = Math.min(1f, available / width);
                if (Math.abs(getTextScaleX() - scale) > 0.0001f) {
                    setTextScaleX(scale);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        text.setText(value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDpFloat(size));
        text.setTextColor(color);
        text.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        text.setGravity(Gravity.CENTER);
        text.setIncludeFontPadding(false);
        text.setSingleLine(true);
        text.setPadding(scaledPixels(2), 0, scaledPixels(2), 0);
        return text;
    }

    /**
     * Design dp to pixels: scaled first, then converted, so 16 at a 1.096 factor becomes dp(18).
     */
    private int scaledPixels(int value) {
        return AndroidUtilities.dp(scaleDp(value));
    }

    /**
     * The title falls back to a default text. Value and id are each read from two keys, and the
     * later key wins when present.
     */
    private MallRecord recordFromJson(JSONObject record, MallRecord fallback) {
        if (record == null) {
            return fallback;
        }
        String title = record.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.title : "");
        if (TextUtils.isEmpty(title)) {
            title = StringDecoder.decode("").intern();
        }
        String value = record.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.value : "");
        value = record.optString(StringDecoder.decode("").intern(), value);
        String recordId = record.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.recordId : "");
        recordId = record.optString(StringDecoder.decode("").intern(), recordId);
        String time = record.optString(StringDecoder.decode("").intern(), fallback != null ? fallback.time : "");
        return new MallRecord(recordId, title, time, value);
    }

    /**
     * Sends again a checkout intent stored by an earlier submitCheckoutIntent. It is skipped while
     * one is in flight or after destroy.
     */
    private void recoverCheckoutIntent(Context context) {
        if (creatingOrder || commerceDestroyed) {
            return;
        }
        try {
            JSONObject createIntent = GatCommerceIntent.load(currentAccount,
                    getUserConfig().getClientUserId(), StringDecoder.decode("").intern());
            if (createIntent != null) {
                submitCheckoutIntent(context, createIntent);
            }
        } catch (Exception e) {
            showModal("", StringDecoder.decode("").intern());
        }
    }

    /**
     * Rebuilds the whole page from the fields. The build order is also the drawing order, so
     * popups added later sit above the list and header.
     */
    private void render(Context context) {
        // Cleared first so scroll listeners on the record list being discarded stop saving
        // offsets.
        recordViewport = null;
        content.removeAllViews();
        if (!embeddedMode) {
            buildTopBar(context);
        }
        int heroStartIndex = content.getChildCount();
        buildHero(context);
        buildSignPanel(context);
        buildMallList(context);
        if (recordMode != RECORD_NONE) {
            buildDismissLayer(context, 7, 394, 361, recordMode == RECORD_SIGN ? 190 : 127);
            buildRecordPanel(context);
        }
        if (showFlowPanel) {
            buildDismissLayer(context, 95, 353, 270, 145);
            buildFlowPanel(context);
        }
        if (showSignDialog) {
            buildSignDialog(context);
        }
        if (showCheckoutPanel) {
            buildCheckoutPanel(context);
        }
        // In embedded mode there is no top bar, so everything below it moves up
        int offset = embeddedMode ? -scaledPixels(93) : 0;
        for (int index = heroStartIndex; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            // Views that fill the height get a margin change instead of a translation, so their
            // top edge moves while their bottom stays at the parent's bottom.
            if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                params.topMargin += offset;
            } else {
                child.setTranslationY(offset);
            }
        }
        // The content height is the design height or the lowest child bottom plus 16 dp, whichever
        // is larger. It is only written back when it changed, to avoid needless layout passes.
        int designHeight = embeddedMode ? 727 : 820;
        int contentHeight = scaledPixels(designHeight);
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            int bottom = params.topMargin + params.height
                    + Math.round(child.getTranslationY()) + scaledPixels(16);
            contentHeight = Math.max(contentHeight, bottom);
        }
        if (content.getLayoutParams().height != contentHeight) {
            content.getLayoutParams().height = contentHeight;
            content.requestLayout();
        }
    }

    /**
     * Asks for the next order page of 20. A null page from begin() means none should start, and no
     * request is made. The render before the request shows the loading status.
     */
    private void requestOrderPage(Context context) {
        if (qaPreview) {
            return;
        }
        GatPointsActivity.HistoryCursor.Page page = orderPages.begin();
        if (page == null) {
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            request.put(StringDecoder.decode("").intern(), page.offset);
            request.put(StringDecoder.decode("").intern(), 20);
        } catch (Exception e) {
            orderPages.finish(page, false, null);
            ordersFailed = true;
            render(context);
            return;
        }
        ordersFailed = false;
        render(context);
        GatNativeChat.request(this,
                StringDecoder.decode("").intern(),
                request, (success, message, data) -> {
                    // A reset since this request was sent makes the page stale, and its answer is
                    // dropped.
                    if (!orderPages.current(page)) {
                        return;
                    }
                    JSONArray orders = data == null ? null
                            : data.optJSONArray(StringDecoder.decode("").intern());
                    String cursorToken = StringDecoder.decode("").intern();
                    // A page counts only with a list and a string cursor token. Otherwise the
                    // cursor is told it failed, and the failed status line and a modal appear.
                    boolean complete = success && orders != null
                            && data.opt(cursorToken) instanceof String;
                    if (orderPages.finish(page, complete,
                            complete ? data.optString(cursorToken) : null)) {
                        applyMallOrders(orders, page.offset.isEmpty());
                    } else {
                        ordersFailed = true;
                        showModal(StringDecoder.decode("").intern(),
                                GatUserMessage.forDisplay(message,
                                        StringDecoder.decode("").intern()));
                    }
                    if (content != null) {
                        render(context);
                    }
                });
    }

    /**
     * Like requestOrderPage, with the page's record type sent too. The response must echo that
     * type, so a late answer for another type is never merged. A good page also refreshes points
     * and flow.
     */
    private void requestPointsPage(Context context) {
        if (qaPreview) {
            return;
        }
        GatPointsActivity.HistoryCursor.Page page = pointPages.begin();
        if (page == null) {
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decode("").intern(), page.type);
            request.put(StringDecoder.decode("").intern(), page.offset);
            request.put(StringDecoder.decode("").intern(), 20);
        } catch (Exception e) {
            pointPages.finish(page, false, null);
            pointRecordsFailed = true;
            render(context);
            return;
        }
        pointRecordsFailed = false;
        render(context);
        GatNativeChat.request(this,
                StringDecoder.decode("").intern(), request,
                (success, message, data) -> {
                    if (!pointPages.current(page)) {
                        return;
                    }
                    JSONArray rows = data == null ? null
                            : data.optJSONArray(StringDecoder.decode("").intern());
                    String cursorToken = StringDecoder.decode("").intern();
                    boolean complete = success && rows != null
                            && page.type.equals(data.optString(StringDecoder.decode("").intern()))
                            && data.opt(cursorToken) instanceof String;
                    if (pointPages.finish(page, complete,
                            complete ? data.optString(cursorToken) : null)) {
                        applyPointsState(data);
                        applyPointRecords(rows, page.offset.isEmpty());
                    } else {
                        pointRecordsFailed = true;
                        showModal(StringDecoder.decode("").intern(),
                                GatUserMessage.forDisplay(message,
                                        StringDecoder.decode("").intern()));
                    }
                    if (content != null) {
                        render(context);
                    }
                });
    }

    /**
     * Negative values pass through unscaled, so layout constants such as -1 survive. 63 at 1.096
     * becomes round(69.05) = 69.
     */
    private int scaleDp(int value) {
        return value < 0 ? value : Math.round(value * scaleFactor);
    }

    /**
     * First checkout step. The visible fields are checked before sending. The request carries the
     * current address id and province, plus a fixed true flag. On success the server's copy is
     * merged back and the panel moves to CONFIRM.
     */
    private void saveCheckoutAddress(Context context) {
        if (savingCheckoutAddress) {
            return;
        }
        String address = fieldValue(checkoutAddressInput);
        String name = fieldValue(checkoutNameInput);
        String phone = fieldValue(checkoutPhoneInput);
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name) || TextUtils.isEmpty(phone)) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decode("").intern(), checkoutAddressId);
            request.put(StringDecoder.decode("").intern(), checkoutProvince);
            request.put(StringDecoder.decode("").intern(), address);
            request.put(StringDecoder.decode("").intern(), name);
            request.put(StringDecoder.decode("").intern(), phone);
            request.put(StringDecoder.decode("").intern(), true);
        } catch (Exception e) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        savingCheckoutAddress = true;
        cacheCheckoutInputFields();
        render(context);
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(),
                request, (success, message, data) -> {
            savingCheckoutAddress = false;
            if (success && data != null) {
                applyCheckoutAddress(data.optJSONObject(StringDecoder.decode("").intern()));
                checkoutMode = CHECKOUT_MODE_CONFIRM;
            } else if (!TextUtils.isEmpty(message)) {
                showModal(StringDecoder.decode("").intern(), GatUserMessage.forDisplay(message,
                        StringDecoder.decode("").intern()));
            }
            if (content != null && showCheckoutPanel) {
                render(context);
            }
        });
    }

    /**
     * Re-renders only when the category actually changes.
     */
    private void selectMallCategory(Context context, int category) {
        if (selectedMallCategory == category) {
            return;
        }
        selectedMallCategory = category;
        render(context);
    }

    private float scaleDpFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Fields are cached first because choosing a province re-renders the panel. The range check
     * guards the index before it is used.
     */
    private void showCheckoutProvincePicker(Context context) {
        cacheCheckoutInputFields();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecoder.decode("").intern());
        builder.setItems(GatPointsAddressActivity.CHINA_PROVINCES, (dialog, which) -> {
            if (which >= 0 && which < GatPointsAddressActivity.CHINA_PROVINCES.length) {
                checkoutProvince = GatPointsAddressActivity.CHINA_PROVINCES[which];
                render(context);
            }
        });
        builder.setNegativeButton(StringDecoder.decode("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Single-button message dialog. It does nothing when the fragment has no activity.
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
     * Needs reward rules that are loaded and enabled. The response is read as home data. The
     * dialog opens only when the server did not report an earlier sign and the points are
     * positive; a repeat sign shows the server message in a modal instead.
     */
    private void signDaily(Context context) {
        if (signingDaily) {
            return;
        }
        if (!rewardRules.loaded || !rewardRules.signEnabled) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        signingDaily = true;
        JSONObject request = new JSONObject();
        GatNativeChat.request(this, StringDecoder.decode("").intern(),
                request, (success, message, data) -> {
            signingDaily = false;
            String title = StringDecoder.decode("").intern();
            if (!success || data == null) {
                showModal(title, TextUtils.isEmpty(message)
                        ? StringDecoder.decode("").intern()
                        : GatUserMessage.forDisplay(message,
                        StringDecoder.decode("").intern()));
            } else {
                applyMallHome(data);
                boolean alreadySigned = data.optBoolean(
                        StringDecoder.decode("").intern(), false);
                signAddedPoints = normalizeSignPoints(data.optInt(
                        StringDecoder.decode("").intern(), signAddedPoints), signCurrentDay);
                showSignDialog = !alreadySigned && signAddedPoints > 0;
                showFlowPanel = false;
                recordMode = RECORD_NONE;
                if (alreadySigned && !TextUtils.isEmpty(message)) {
                    showModal(title, GatUserMessage.forDisplay(message,
                            StringDecoder.decode("").intern()));
                }
            }
            if (content != null) {
                render(context);
            }
        });
    }

    /**
     * Tiles before the current day are orange (three variants), the current one is blue, and later
     * tiles depend on position. With currentDay 3: days 1–2 orange, 3 blue1, 4 blue3, 5 red, 6
     * blue2, 7 blue3.
     */
    private int signDayDrawable(int day, int currentDay) {
        if (day < currentDay) {
            if (day == 1) {
                return R.drawable.im_mall_day_orange;
            }
            return day == 2 ? R.drawable.im_mall_day_orange2 : R.drawable.im_mall_day_orange3;
        }
        if (day == currentDay) {
            return R.drawable.im_mall_day_blue1;
        }
        if (day == 5) {
            return R.drawable.im_mall_day_red;
        }
        return day == 6 ? R.drawable.im_mall_day_blue2 : R.drawable.im_mall_day_blue3;
    }

    /**
     * Card colour follows list position: first orange, second pink1, rest pink2. Product art is
     * picked by keywords in the image key plus title, with a default when none match. The numbers
     * are the art's left, top, width and height inside the card.
     */
    private ProductSkin skinForGoods(MallGoods goods, int index) {
        int card = index == 0 ? R.drawable.im_mall_product_card_orange
                : index == 1 ? R.drawable.im_mall_product_card_pink1
                : R.drawable.im_mall_product_card_pink2;
        String fingerprint = (goods.imageKey
                + StringDecoder.decode("").intern()
                + goods.title).toLowerCase();
        if (fingerprint.contains(StringDecoder.decode("").intern())
                || fingerprint.contains(StringDecoder.decode("").intern())) {
            return new ProductSkin(card, R.drawable.im_points_address_product_iphone,
                    30, 10, 42, 56);
        }
        if (fingerprint.contains(StringDecoder.decode("").intern())
                || fingerprint.contains(StringDecoder.decode("").intern())) {
            return new ProductSkin(card, R.drawable.im_points_address_product_puer,
                    24, 9, 55, 56);
        }
        return new ProductSkin(card, R.drawable.im_points_address_product_longjing,
                20, 6, 62, 63);
    }

    /**
     * Stores the intent with GatCommerceIntent.save before sending it, then starts a 25-second
     * timeout that clears the busy state and tells the user, unless a newer generation has taken
     * over.
     */
    private void submitCheckoutIntent(Context context, JSONObject createIntent) {
        long clientUserId = getUserConfig().getClientUserId();
        JSONObject intent;
        try {
            intent = GatCommerceIntent.save(currentAccount, clientUserId,
                    StringDecoder.decode("").intern(), createIntent);
        } catch (Exception e) {
            showModal("", "");
            return;
        }
        creatingOrder = true;
        int generation = ++checkoutGeneration;
        AndroidUtilities.runOnUIThread(checkoutTimeout = () -> {
            if (generation != checkoutGeneration || commerceDestroyed) {
                return;
            }
            checkoutGeneration++;
            creatingOrder = false;
            render(context);
            showModal(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern());
        }, 25_000L);
        render(context);
        GatNativeChat.request(this, "", intent, (success, message, data) -> {
            // An answer for a different signed-in user is ignored entirely.
            if (clientUserId != getUserConfig().getClientUserId()) {
                return;
            }
            boolean durable = false;
            try {
                // The completion is recorded before the generation check, so it is stored even
                // when the screen has since paused or moved on.
                if (success || data != null && data.optBoolean(StringDecoder.decode("").intern())) {
                    durable = GatCommerceIntent.complete(currentAccount, clientUserId,
                            StringDecoder.decode("").intern(), intent, data);
                }
            } catch (Exception ignored) {
            }
            if (generation != checkoutGeneration || commerceDestroyed) {
                return;
            }
            checkoutGeneration++;
            AndroidUtilities.cancelRunOnUIThread(checkoutTimeout);
            creatingOrder = false;
            if (!success || !durable) {
                String title = StringDecoder.decode("").intern();
                // Completed without success: the order is settled, so the key is cleared and the
                // panel closed. Not completed: the panel and key stay, so another confirm goes out
                // with the same key.
                if (durable) {
                    checkoutIdempotencyKey = "";
                    showCheckoutPanel = false;
                    showModal(title, GatUserMessage.forDisplay(message,
                            StringDecoder.decode("").intern())
                            + StringDecoder.decode("").intern());
                } else {
                    showModal(title, (!TextUtils.isEmpty(message) && !success
                            ? GatUserMessage.forDisplay(message,
                            StringDecoder.decode("").intern())
                            : StringDecoder.decode("").intern())
                            + StringDecoder.decode("").intern());
                }
                if (content != null) {
                    render(context);
                }
                return;
            }
            // Success: the response is applied as home data, the order is put at the head of the
            // list, checkout state is cleared, and the exchange record panel opens. If no order id
            // came back, the list is reloaded, and the detail attempt then shows its missing-id
            // modal.
            if (data != null) {
                applyMallHome(data);
            }
            MallOrder order = data == null ? null
                    : orderFromJson(data.optJSONObject(StringDecoder.decode("").intern()), null);
            boolean hasOrderId = order != null && !TextUtils.isEmpty(order.orderId.trim());
            if (hasOrderId) {
                upsertMallOrder(order);
            }
            showCheckoutPanel = false;
            checkoutIdempotencyKey = "";
            checkoutGoodsId = "";
            showSignDialog = false;
            showFlowPanel = false;
            recordMode = RECORD_EXCHANGE;
            if (content != null) {
                render(context);
            }
            if (!hasOrderId) {
                loadMallOrders(context);
            }
            openMallOrderDetail(order);
        });
    }

    /**
     * Sends a flow exchange. reuseOnce marks the resubmission of a stored intent and selects a
     * different request name than a new submission. The generation, 25-second timeout and user
     * check work as in submitCheckoutIntent.
     */
    private void submitFlowIntent(Context context, JSONObject createIntent, boolean reuseOnce) {
        long clientUserId = getUserConfig().getClientUserId();
        int generation = ++flowExchangeGeneration;
        exchangingFlow = true;
        AndroidUtilities.runOnUIThread(flowExchangeTimeout = () -> {
            if (generation != flowExchangeGeneration || commerceDestroyed) {
                return;
            }
            flowExchangeGeneration++;
            exchangingFlow = false;
            render(context);
            showModal(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern());
        }, 25_000L);
        GatNativeChat.request(this, reuseOnce
                ? StringDecoder.decode("").intern()
                : StringDecoder.decode("").intern(), createIntent, (success, message, data) -> {
            if (clientUserId != getUserConfig().getClientUserId()) {
                return;
            }
            boolean durable = false;
            try {
                if (success || data != null && data.optBoolean(StringDecoder.decode("").intern())) {
                    durable = GatCommerceIntent.complete(currentAccount, clientUserId,
                            StringDecoder.decode("").intern(),
                            createIntent, data);
                }
            } catch (Exception ignored) {
            }
            if (generation != flowExchangeGeneration || commerceDestroyed) {
                return;
            }
            flowExchangeGeneration++;
            AndroidUtilities.cancelRunOnUIThread(flowExchangeTimeout);
            exchangingFlow = false;
            rewardRules.apply(data);
            // Completed and successful: one response flag decides between applying the returned
            // points and reloading home. The points record panel then reloads, and detail mode 2
            // opens for the returned id.
            if (durable && success) {
                if (!data.optBoolean(StringDecoder.decode("").intern())) {
                    applyPointsState(data);
                } else {
                    loadMallHome(context);
                }
                showFlowPanel = false;
                showSignDialog = false;
                recordMode = RECORD_POINTS;
                if (content != null) {
                    render(context);
                }
                loadPointsRecords(context);
                presentFragment(new GatOrderDetailActivity(2,
                        data.optString(StringDecoder.decode("").intern())));
            } else if (reuseOnce && data != null && data.optBoolean(
                    StringDecoder.decode("").intern())
                    && !createIntent.optBoolean(StringDecoder.decode("").intern())) {
                try {
                    submitFlowIntent(context, GatCommerceIntent.save(currentAccount, clientUserId,
                            StringDecoder.decode("").intern(), createIntent), false);
                } catch (Exception e) {
                    showModal(StringDecoder.decode("").intern(),
                            StringDecoder.decode("").intern());
                }
            } else {
                showModal(StringDecoder.decode("").intern(), durable
                        ? GatUserMessage.forDisplay(message,
                        StringDecoder.decode("").intern())
                        : createIntent.optBoolean(StringDecoder.decode("").intern())
                        ? StringDecoder.decode("").intern()
                        : StringDecoder.decode("").intern());
                if (content != null) {
                    render(context);
                }
            }
        });
    }

    /**
     * Text view sized in scaled design dp, without font padding so the text sits exactly in its
     * box.
     */
    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDpFloat(size));
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        if (bold) {
            text.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return text;
    }

    /**
     * Keeps the page above the bottom tab bar and system inset, using the reserve that
     * GatBottomTabBar computes.
     */
    private void updateBottomInset(int insetBottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        params.bottomMargin = GatBottomTabBar.getContentBottomReservePx(insetBottom);
        scrollView.setLayoutParams(params);
    }

    /**
     * Display width in dp divided by 375. A width of zero or less falls back to 375, giving a
     * factor of 1.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0f) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    /**
     * Replaces an order with the same id in place, or inserts it at the top so a new order shows
     * first.
     */
    private void upsertMallOrder(MallOrder order) {
        for (int index = 0; index < mallOrders.size(); index++) {
            if (TextUtils.equals(mallOrders.get(index).orderId, order.orderId)) {
                mallOrders.set(index, order);
                return;
            }
        }
        mallOrders.add(0, order);
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent event, boolean backSlide) {
        return true;
    }

    /**
     * The order matters: the scale factor must exist before any scaleDp call, applyQaMode must set
     * state before the first render, and content must be attached before render fills it. Home
     * loads after the first render, which shows loading texts meanwhile.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        applyQaMode();
        root = new FrameLayout(context);
        root.setBackgroundColor(0xffededed);
        if (!embeddedMode) {
            addImage(root, context, R.drawable.im_main_top_bg, DESIGN_WIDTH_DP, 93,
                    0, 0, ImageView.ScaleType.FIT_XY);
        }
        scrollView = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Except while the checkout panel is open, content is re-measured to exactly the
                // viewport, so the page itself does not scroll and the inner product and record
                // lists do. With the panel open, normal ScrollView measuring lets the page scroll.
                if (!showCheckoutPanel && content != null) {
                    content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }
        };
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(-1, -1));
        content = new FrameLayout(context);
        int designHeight = embeddedMode ? 727 : 820;
        scrollView.addView(content, LayoutHelper.createScroll(-1, scaleDp(designHeight),
                Gravity.TOP));
        render(context);
        if (!embeddedMode) {
            updateBottomInset(AndroidUtilities.navigationBarHeight);
            // The bottom margin follows the navigation bar and cutout insets as they change.
            ViewCompat.setOnApplyWindowInsetsListener(root, (layoutRoot, insets) -> {
                updateBottomInset(insets.getInsets(WindowInsetsCompat.Type.navigationBars()
                        | WindowInsetsCompat.Type.displayCutout()).bottom);
                return insets;
            });
        }
        if (!qaPreview) {
            loadMallHome(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Bumping both generations makes any late callback or timeout return early. Timeouts still
     * queued are cancelled.
     */
    @Override
    public void onFragmentDestroy() {
        commerceDestroyed = true;
        checkoutGeneration++;
        flowExchangeGeneration++;
        AndroidUtilities.cancelRunOnUIThread(flowExchangeTimeout);
        AndroidUtilities.cancelRunOnUIThread(checkoutTimeout);
        super.onFragmentDestroy();
    }

    /**
     * Scrolls both the product list and the page back to the top.
     */
    @Override
    public void onParentScrollToTop() {
        if (productScrollView != null) {
            productScrollView.smoothScrollTo(0, 0);
        }
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * Leaving the screen clears the busy flags and bumps the generations. Callbacks that arrive
     * later still record completion but leave the UI alone, and onResume picks up anything stored.
     */
    @Override
    public void onPause() {
        checkoutGeneration++;
        flowExchangeGeneration++;
        exchangingFlow = false;
        AndroidUtilities.cancelRunOnUIThread(flowExchangeTimeout);
        creatingOrder = false;
        AndroidUtilities.cancelRunOnUIThread(checkoutTimeout);
        super.onPause();
    }

    /**
     * Returns to the default page, reloads records if a clear happened elsewhere, then sends
     * stored checkout and flow intents again. The flow intent is skipped while an exchange is
     * marked in flight.
     */
    @Override
    public void onResume() {
        super.onResume();
        showDefaultMallPage();
        refreshClearedRecords();
        if (qaPreview) {
            return;
        }
        FrameLayout currentContent = this.content;
        if (currentContent == null) {
            return;
        }
        recoverCheckoutIntent(currentContent.getContext());
        if (exchangingFlow) {
            return;
        }
        try {
            JSONObject createIntent = GatCommerceIntent.loadPoints(currentAccount,
                    getUserConfig().getClientUserId());
            if (createIntent != null) {
                submitFlowIntent(this.content.getContext(), createIntent, true);
            }
        } catch (Exception e) {
            showModal(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern());
        }
    }

    /**
     * Reloads both record lists only when the clear controller reports a pending refresh, which it
     * consumes.
     */
    void refreshClearedRecords() {
        if (!qaPreview && content != null && recordClearController.consumeRefresh()) {
            mallOrdersLoaded = false;
            pointRecordsLoaded = false;
            loadMallOrders(content.getContext());
            loadPointsRecords(content.getContext());
        }
    }

    /**
     * Reloads home plus the list behind whichever record panel is open. It does nothing in
     * qaPreview or before the view exists.
     */
    void refreshPage() {
        if (qaPreview || content == null) {
            return;
        }
        Context context = content.getContext();
        loadMallHome(context);
        mallOrdersLoaded = false;
        pointRecordsLoaded = false;
        if (recordMode == RECORD_EXCHANGE) {
            loadMallOrders(context);
        } else if (recordMode == RECORD_POINTS) {
            loadPointsRecords(context);
        } else if (recordMode == RECORD_SIGN) {
            loadSignCalendar(context);
        }
    }

    /**
     * Read in createView and render, so it must be called before the view is created. It returns
     * this for chaining.
     */
    public GatMallActivity setEmbeddedMode() {
        embeddedMode = true;
        return this;
    }

    /**
     * Turns on qaPreview for good and picks the first panel. Like setEmbeddedMode, it must come
     * before createView.
     */
    public GatMallActivity setInitialModeForQa(int mode) {
        qaPreview = true;
        qaMode = mode;
        return this;
    }

    /**
     * Closes popups and puts the category back to MEMBER, rendering only if something changed.
     * Both a category reset and scrolling to the top are skipped while checkout is open, so the
     * panel and its typed fields stay as they are.
     */
    void showDefaultMallPage() {
        if (qaPreview) {
            return;
        }
        boolean changed = recordMode != RECORD_NONE
                || showSignDialog || showFlowPanel;
        boolean categoryChanged = !showCheckoutPanel && selectedMallCategory != MALL_CATEGORY_MEMBER;
        recordMode = RECORD_NONE;
        showSignDialog = false;
        showFlowPanel = false;
        if (categoryChanged) {
            selectedMallCategory = MALL_CATEGORY_MEMBER;
        }
        if ((changed || categoryChanged) && content != null) {
            render(content.getContext());
        }
        if (scrollView != null && !showCheckoutPanel) {
            scrollView.scrollTo(0, 0);
        }
        if (productScrollView != null && !showCheckoutPanel) {
            productScrollView.scrollTo(0, 0);
        }
    }

    @Override
    public String toString() {
        return StringDecoder.decode("").intern();
    }

    /**
     * The three-argument constructor gives an empty id, which deletePointRecord removes only
     * locally in qaPreview.
     */
    private static class MallRecord {
        final String recordId;
        final String title;
        final String time;
        final String value;

        MallRecord(String title, String time, String value) {
            this("", title, time, value);
        }

        MallRecord(String recordId, String title, String time, String value) {
            this.recordId = recordId;
            this.title = title;
            this.time = time;
            this.value = value;
        }
    }

    /**
     * An empty tag is replaced by a default tag text. pointsDisplay puts a prefix before the
     * points.
     */
    private static class MallGoods {
        final String goodsId;
        final String title;
        final int points;
        final String category;
        final String tag;
        final String imageKey;
        final String imageUrl;
        final int stock;
        final boolean available;

        MallGoods(String goodsId, String title, int points, String category, String tag, String imageKey, String imageUrl, int stock, boolean available) {
            this.goodsId = goodsId;
            this.title = title;
            this.points = points;
            this.category = category;
            this.tag = TextUtils.isEmpty(tag) ? StringDecoder.decode("").intern() : tag;
            this.imageKey = imageKey;
            this.imageUrl = imageUrl;
            this.stock = stock;
            this.available = available;
        }

        String pointsDisplay() {
            return StringDecoder.decode("").intern() + points;
        }
    }

    /**
     * Card and product drawables plus the product art's box inside the card, in design dp.
     */
    private static class ProductSkin {
        final int cardRes;
        final int productRes;
        final int imageLeft;
        final int imageTop;
        final int imageWidth;
        final int imageHeight;

        ProductSkin(int cardRes, int productRes, int left, int top, int width, int height) {
            this.cardRes = cardRes;
            this.productRes = productRes;
            imageLeft = left;
            imageTop = top;
            imageWidth = width;
            imageHeight = height;
        }
    }

    /**
     * pointsDisplay prefers the server's text. Otherwise it is a prefix plus points when points
     * are positive, else empty.
     */
    private static class MallOrder {
        final String orderId;
        final String title;
        final String time;
        final int points;
        final String pointsText;

        MallOrder(String orderId, String title, String time, int points, String pointsText) {
            this.orderId = orderId;
            this.title = title;
            this.time = time;
            this.points = points;
            this.pointsText = pointsText;
        }

        String pointsDisplay() {
            if (!TextUtils.isEmpty(pointsText)) {
                return pointsText;
            }
            return points > 0 ? StringDecoder.decode("").intern() + points : "";
        }
    }
}
