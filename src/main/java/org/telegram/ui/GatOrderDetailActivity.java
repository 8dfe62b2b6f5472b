/*
 * Shows a detail screen for a mall order, a points entry, or a bill or recharge record, laid out
 * in a 375-unit design space that is scaled to the screen width. The constructors without a record
 * id give a preview that draws template cards, and tapping the title then cycles through the
 * modes. With a record id, the screen requests the detail from the backend through GatNativeChat
 * or GatProtocolRepository, checks the JSON strictly, turns it into DetailContent cards, and has
 * rebuild redraw the whole content. For bill screens it can also look up a linked online order to
 * offer cancel, retry, a note, or a contact-finance chat. All requests share one generation
 * counter, one timeout runnable and the detailLoading flag, so only one request runs at a time and
 * late callbacks are dropped.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import apkmanager.stringen.decode.H2725822d;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatOrderDetailActivity extends BaseFragment {
    /**
     * Mode values that rebuild, singleCard, typeForMode and applyDetail branch on. The preview
     * title tap computes (mode + 1) % 4, so it only visits 0 to 3 and never reaches
     * MODE_BILL_RECORD.
     */
    public static final int MODE_BILL_RECHARGE = 3;
    public static final int MODE_BILL_RECORD = 4;
    public static final int MODE_ORDER_SHIPPED = 0;
    public static final int MODE_POINT_CONSUME = 1;
    public static final int MODE_POINT_GAIN = 2;

    /**
     * Minimum content height in design units. rebuild raises the real height to the last drawn
     * element plus 28 when that is larger.
     */
    private static final int CONTENT_HEIGHT_DP = 812;
    /**
     * Width of the design space; updateScaleFactor divides the real width in dp by it.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Height reserved at the top of the design for the status bar. The insets listener subtracts
     * its scaled size from the real top inset, so the white reserve covers the status area instead
     * of adding to it.
     */
    private static final int STATUS_OFFSET_DP = 38;
    private static final int TOP_BAR_HEIGHT_DP = 55;

    /**
     * The canvas that rebuild clears and refills. It is set to null on destroy, which onResume and
     * requestOnlineOrder check before touching views.
     */
    private FrameLayout content;
    /**
     * Set only in onFragmentDestroy; every callback and timeout checks it before changing state.
     */
    private boolean detailDestroyed;
    /**
     * True while any request is outstanding. It stops a new load, lookup, cancel or contact
     * request from starting, and makes rebuild show the loading text.
     */
    private boolean detailLoading;
    /**
     * Set on pause for live screens so onResume starts a fresh load.
     */
    private boolean detailReloadOnResume;
    // Bumped for every request; callbacks and timeouts of older generations are ignored.
    private int detailRequestGeneration;
    /**
     * The timeout of the current request, posted for 15 seconds; cancelDetailTimeout removes it
     * and clears the field.
     */
    private Runnable detailTimeout;
    /**
     * Finance contact id. Whenever it is positive, a live rebuild shows the contact-finance
     * button. It is cleared through setFinanceChatContext(null) and can be replaced by a status
     * lookup result.
     */
    private long financeUserId;

    /**
     * Set only when a status lookup's button list holds the cancel action; it makes rebuild show
     * the cancel artwork.
     */
    private boolean onlineOrderCanCancel;
    /**
     * Allows one automatic reload after a status lookup reports a changed status. The reload
     * passes false, so the next lookup cannot start another reload.
     */
    private boolean onlineOrderMayRefreshStatus;
    /**
     * Set when a status lookup times out or returns a reply that fails its checks; rebuild then
     * shows a retry button.
     */
    private boolean onlineOrderStatusFailed;
    /**
     * Canned error and response set by setDetailResponseForQa. loadOrderDetail passes them
     * straight to completeDetailRequest instead of sending a request.
     */
    private String qaDetailError;
    private JSONObject qaDetailResponse;
    private boolean qaDetailResponseInjected;
    /**
     * Ratio of the screen width in dp to DESIGN_WIDTH_DP; every design size is multiplied by it.
     */
    private float scaleFactor = 1f;
    private int mode;
    /**
     * recordId is the requested record. mallStatus comes from a shipped-order payload. The three
     * onlineOrder strings hold the linked online order found by applyOnlineOrderIdentity; an empty
     * onlineOrderNo means there is none.
     */
    private String recordId = "", mallStatus = "", onlineOrderNo = "", onlineOrderKind = "", onlineOrderBillStatus = "";
    /**
     * True for the constructors without a record id. The screen then draws template cards and
     * never loads anything.
     */
    private boolean qaPreview = true;
    /**
     * Empty means no error. completeDetailRequest or loadOrderDetail fills it, and rebuild shows
     * it with a retry button.
     */
    private String detailError = "";
    /**
     * Icon picked by applyBillDetail from the bill kind; singleCard uses it only in
     * MODE_BILL_RECORD.
     */
    private int billIconRes = R.drawable.im_order_recharge_icon;
    private String financeDisplayUid = "", financeNickname = "";
    /**
     * Cards from the last response that passed validation; rebuild draws one card per entry.
     * Preview mode never reads it, so it may be empty there.
     */
    private final ArrayList<DetailContent> loadedCards = new ArrayList<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    /**
     * Preview of the shipped-order template.
     */
    public GatOrderDetailActivity() {
        this(MODE_ORDER_SHIPPED);
    }

    /**
     * Preview of the given mode's template; there is no record id, so nothing is loaded.
     */
    public GatOrderDetailActivity(int mode) {
        this.mode = mode;
    }

    /**
     * Live screen for one record. Trimming turns a blank id into an empty one, and loadOrderDetail
     * then shows an error without sending a request.
     */
    public GatOrderDetailActivity(int mode, String recordId) {
        this.mode = mode;
        this.recordId = recordId == null ? "" : recordId.trim();
        qaPreview = false;
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    @Override
    public View createView(Context context) {
        // The screen draws its own top bar inside content, so the shared action bar is not added
        // to the container.
        actionBar.setAddToContainer(false);
        // Must run before any scaleDp call below, because every size depends on scaleFactor.
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xfff1f1f1);
        // Pads the root so the content clears the system bars and display cutout. The top padding
        // is the real inset minus the scaled status reserve, floored at 0. For example, at scale 1
        // and density 3, a 96 px inset minus 114 px gives 0, so the white reserve fills the status
        // area.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            root.setPadding(0, Math.max(0, systemInsets.top - scaledPixels(STATUS_OFFSET_DP)), 0, systemInsets.bottom);
            // Consuming the insets stops child views from applying them again on top of this
            // padding.
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests insets once the root is attached, so the listener gets the current values.
        root.post(() -> ViewCompat.requestApplyInsets(root));

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        content = new FrameLayout(context);
        // The initial height is the design minimum; each rebuild overwrites it with the height
        // needed.
        scroll.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, scaleDp(CONTENT_HEIGHT_DP),
                Gravity.TOP));
        fragmentView = root;
        // content must be assigned before this call, because rebuild clears and fills it.
        rebuild(context);

        // Preview screens stop here with template cards only.
        if (!qaPreview) {
            loadOrderDetail(context);
        }

        return fragmentView;
    }

    @Override
    public boolean drawEdgeNavigationBar() {
        return false;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        detailDestroyed = true;
        // Bumping the generation turns any in-flight reply or pending timeout into a no-op.
        // Clearing content keeps onResume and requestOnlineOrder away from released views.
        detailRequestGeneration++;
        detailLoading = false;
        detailReloadOnResume = false;
        cancelDetailTimeout();
        content = null;
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        // Live screens reload on return. Injected QA data is not reloaded.
        if (!qaPreview && !qaDetailResponseInjected) {
            detailReloadOnResume = true;
        }
        // An outstanding request is dropped: the new generation makes its reply a no-op. Clearing
        // detailLoading lets the reload in onResume start instead of being blocked.
        if (detailLoading) {
            detailRequestGeneration++;
            cancelDetailTimeout();
            detailLoading = false;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // content is null after destroy, so no reload runs then.
        if (detailReloadOnResume && content != null) {
            detailReloadOnResume = false;
            loadOrderDetail(content.getContext());
        }
    }

    /**
     * Package-level hook that makes the screen live and makes loadOrderDetail finish at once with
     * this response. A null or empty error counts as success. Call it before createView; otherwise
     * createView still sees qaPreview and does not load.
     */
    GatOrderDetailActivity setDetailResponseForQa(JSONObject response, String error) {
        qaPreview = false;
        qaDetailResponseInjected = true;
        qaDetailResponse = response;
        qaDetailError = error;
        return this;
    }

    /**
     * Copies the finance contact id, display uid and nickname from three fixed keys. Passing null
     * clears all three; the id becomes 0, which hides the contact-finance button.
     */
    public GatOrderDetailActivity setFinanceChatContext(JSONObject finance) {
        financeUserId = finance != null ? finance.optLong(H2725822d._se_v1("").intern(), 0) : 0;
        financeDisplayUid = finance == null ? "" : finance.optString(H2725822d._se_v1("").intern(), "");
        financeNickname = finance != null ? finance.optString(H2725822d._se_v1("").intern(), "") : "";
        return this;
    }

    /**
     * Places a scaled image at design coordinates and enlarges its touch box to at least 44 dp
     * each way. The extra space becomes padding, split with the odd remainder on the bottom and
     * right, and the margins move back by the leading padding so the image stays at its design
     * spot. For example, at density 1 a 35 dp tall image gets a 44 dp box with 4 dp above and 5
     * below.
     */
    private ImageView addBillActionArtwork(Context context, int resId, String description, float left, float top,
                                           float width, float height) {
        ImageView artwork = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
        int size = AndroidUtilities.dp(scaleFloat(width));
        int thickness = AndroidUtilities.dp(scaleFloat(height));
        int targetSize = Math.max(AndroidUtilities.dp(44), size);
        int targetThickness = Math.max(AndroidUtilities.dp(44), thickness);
        int horizontalPadding = (targetSize - size) / 2;
        int verticalPadding = (targetThickness - thickness) / 2;
        artwork.setPadding(horizontalPadding, verticalPadding, targetSize - size - horizontalPadding,
                targetThickness - thickness - verticalPadding);
        // Focusable with a description, so accessibility services can reach and announce the
        // image.
        artwork.setContentDescription(description);
        artwork.setFocusable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetSize, targetThickness,
                Gravity.TOP | Gravity.LEFT);
        params.leftMargin = AndroidUtilities.dp(scaleFloat(left)) - horizontalPadding;
        params.topMargin = AndroidUtilities.dp(scaleFloat(top)) - verticalPadding;
        content.addView(artwork, params);
        return artwork;
    }

    /**
     * Full design-width line one design unit tall at the given top.
     */
    private void addDivider(int top, int color) {
        View divider = new View(content.getContext());
        divider.setBackgroundColor(color);
        addView(content, divider, DESIGN_WIDTH_DP, 1, 0, top);
    }

    /**
     * Creates an image and places it at design coordinates in the given parent.
     */
    private ImageView addImage(FrameLayout parent, Context context, int resId, int width, int height, int left,
                               int top, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, width, height, left, top);
        return image;
    }

    /**
     * Converts design units with scaleDp before LayoutHelper; children are anchored at the card's
     * top left.
     */
    private void addToCard(FrameLayout card, View child, int width, int height, int left, int top) {
        card.addView(child, LayoutHelper.createFrame(scaleDp(width), scaleDp(height), Gravity.TOP | Gravity.LEFT,
                scaleDp(left), scaleDp(top), 0, 0));
    }

    /**
     * Same placement as addToCard, for any parent; all screen positions go through here or
     * addToCard.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int left, int top) {
        parent.addView(child, LayoutHelper.createFrame(scaleDp(width), scaleDp(height), Gravity.TOP | Gravity.LEFT,
                scaleDp(left), scaleDp(top), 0, 0));
    }

    /**
     * Checks a bill record response and turns it into one card. The nested card must exist, its id
     * must equal the requested id, and a fixed field must hold a fixed value. Title, amount and
     * status must be non-blank strings, and a record time must be readable. It then localizes
     * title and status, lets a cancellation reason replace the status, normalizes the amount, maps
     * method and kind to display text and an icon, and replaces loadedCards. Any failed check
     * returns false and leaves loadedCards as it was.
     */
    private boolean applyBillDetail(JSONObject response) {
        JSONObject card = response.optJSONObject(H2725822d._se_v1("").intern());
        String prefix = H2725822d._se_v1("").intern();
        // A bare id gets the fixed prefix in front, so the prefixed and bare forms of the same
        // record compare equal.
        String requested = recordId.startsWith(prefix) ? recordId : prefix + recordId;
        if (card == null || !requested.equals(card.optString(H2725822d._se_v1("").intern()))
                || !H2725822d._se_v1("").intern().equals(card.optString(H2725822d._se_v1("").intern()))) {
            return false;
        }
        String titleKey = H2725822d._se_v1("").intern();
        String amountKey = H2725822d._se_v1("").intern();
        String statusKey = H2725822d._se_v1("").intern();
        for (String field : new String[]{titleKey, amountKey, statusKey}) {
            // The instanceof test rejects numbers, booleans and JSON nulls that optString would
            // otherwise turn into text.
            if (!(card.opt(field) instanceof String) || TextUtils.isEmpty(card.optString(field).trim())) {
                return false;
            }
        }
        String time = GatPaymentActivity.paymentRecordTime(card, H2725822d._se_v1("").intern());
        // A record with no readable time is rejected as a whole; no card is shown with a blank
        // time.
        if (time.isEmpty()) {
            return false;
        }
        String titleSourceKey = H2725822d._se_v1("").intern();
        String title = GatPaymentMessageSummary.localizeTitle(card.optString(titleSourceKey), card.optString(titleKey));
        String status = GatPaymentMessageSummary.localizeStatus(title,
                card.optString(H2725822d._se_v1("").intern(), card.optString(statusKey)));
        String cancellationReason = GatPaymentActivity.cancellationReason(card);
        // A non-empty cancellation reason replaces the localized status in the card and in the
        // status row.
        if (!cancellationReason.isEmpty()) {
            status = cancellationReason;
        }
        // Replaces the full-width yen sign (U+FFE5) with the ordinary one (U+00A5), so the pattern
        // check below sees a single form.
        String amount = card.optString(amountKey).trim().replace('￥', '¥');
        // For an amount that matches a fixed pattern, a fixed text is inserted after the first
        // character when the amount starts with either of two fixed prefixes; otherwise the text
        // goes in front.
        if (amount.matches(H2725822d._se_v1("").intern())) {
            amount = amount.startsWith(H2725822d._se_v1("").intern())
                    || amount.startsWith(H2725822d._se_v1("").intern())
                    ? amount.substring(0, 1) + H2725822d._se_v1("").intern() + amount.substring(1)
                    : H2725822d._se_v1("").intern() + amount;
        }
        String method = card.optString(H2725822d._se_v1("").intern(), "");
        // Lowercasing with Locale.ROOT keeps the match independent of the device language, for
        // example the Turkish dotted i.
        String methodKey = method.toLowerCase(Locale.ROOT);
        // This fixed value is matched both as a payment method and as a bill kind.
        String walletKind = H2725822d._se_v1("").intern();
        // Methods that match none of the branches keep their raw text; an empty method becomes a
        // dash when the rows are built.
        if (methodKey.equals(H2725822d._se_v1("").intern()) || methodKey.equals(H2725822d._se_v1("").intern())) {
            method = H2725822d._se_v1("").intern();
        } else if (methodKey.equals(H2725822d._se_v1("").intern())
                || methodKey.equals(H2725822d._se_v1("").intern())) {
            method = H2725822d._se_v1("").intern();
        } else if (methodKey.equals(walletKind)) {
            method = H2725822d._se_v1("").intern();
        } else if (methodKey.equals(H2725822d._se_v1("").intern())
                || methodKey.equals(H2725822d._se_v1("").intern())
                || methodKey.equals(H2725822d._se_v1("").intern())) {
            method = H2725822d._se_v1("").intern();
        } else if (methodKey.equals(H2725822d._se_v1("").intern())) {
            method = H2725822d._se_v1("").intern();
        }
        String lastRowValue = card.optString(H2725822d._se_v1("").intern(), "");
        // The bill kind falls back to the title source field when its own key is missing.
        String billKind = card.optString(H2725822d._se_v1("").intern(), card.optString(titleSourceKey));
        if (billKind.equals(H2725822d._se_v1("").intern())) {
            billIconRes = R.drawable.im_payment_withdraw_icon;
        } else if (billKind.equals(H2725822d._se_v1("").intern())) {
            billIconRes = R.drawable.im_order_recharge_icon;
        } else if (billKind.equals(walletKind)) {
            billIconRes = R.drawable.im_payment_wallet_icon;
        } else if (billKind.equals(H2725822d._se_v1("").intern())
                || billKind.equals(H2725822d._se_v1("").intern())) {
            billIconRes = R.drawable.im_payment_ycb_icon;
        } else if (billKind.equals(H2725822d._se_v1("").intern())) {
            billIconRes = R.drawable.im_payment_red_packet_icon;
        } else if (billKind.equals(H2725822d._se_v1("").intern())) {
            billIconRes = R.drawable.im_payment_transfer_icon;
        } else if (billKind.equals(H2725822d._se_v1("").intern())) {
            billIconRes = R.drawable.im_payment_platform_icon;
        } else {
            billIconRes = R.drawable.im_payment_exchange_icon;
        }

        // Reached only after every check, so a rejected response never leaves a partly built list.
        loadedCards.clear();
        // Without a cancellation reason, the status is appended to the title unless the status
        // already starts with the title or the title already ends with it. In the other cases the
        // status alone becomes the title. For example, title "Recharge" with status "done" gives
        // "Rechargedone", while status "Recharge failed" gives "Recharge failed".
        if (cancellationReason.isEmpty() && !status.startsWith(title)) {
            if (!title.endsWith(status)) {
                title = title + status;
            }
        } else {
            title = status;
        }
        // Placeholder for an empty method or last-row value.
        String dash = H2725822d._se_v1("").intern();
        loadedCards.add(new DetailContent(title, amount, new String[][]{
                {H2725822d._se_v1("").intern(), status},
                {H2725822d._se_v1("").intern(), TextUtils.isEmpty(method) ? dash : method},
                {H2725822d._se_v1("").intern(), time},
                {H2725822d._se_v1("").intern(), TextUtils.isEmpty(lastRowValue) ? dash : lastRowValue}}));
        return true;
    }

    /**
     * Checks a typed detail response. The type field picks a target mode, and unknown types fail.
     * If a success flag is present it must equal the value expected for that type. The sections
     * must be a non-empty array, and each one must parse. For shipped orders, the payload id must
     * also match the record id. Only then are loadedCards replaced. MODE_BILL_RECORD goes to
     * applyBillDetail instead.
     */
    private boolean applyDetail(JSONObject response) {
        if (mode == MODE_BILL_RECORD) {
            return applyBillDetail(response);
        }
        String type = response.optString(H2725822d._se_v1("").intern(), "");
        int targetMode;
        String success = H2725822d._se_v1("").intern();
        if (H2725822d._se_v1("").intern().equals(type)) {
            targetMode = MODE_POINT_GAIN;
        } else if (H2725822d._se_v1("").intern().equals(type)) {
            targetMode = MODE_POINT_CONSUME;
        } else if (H2725822d._se_v1("").intern().equals(type)) {
            targetMode = MODE_BILL_RECHARGE;
            success = H2725822d._se_v1("").intern();
        } else if (H2725822d._se_v1("").intern().equals(type)) {
            targetMode = MODE_ORDER_SHIPPED;
            success = H2725822d._se_v1("").intern();
        } else {
            return false;
        }

        // The two point modes may switch into each other; any other mismatch fails. For example, a
        // point-gain screen accepts a point-consume response and switches to it, but a shipped
        // screen rejects a recharge response.
        if (!((mode == MODE_POINT_GAIN || mode == MODE_POINT_CONSUME)
                && (targetMode == MODE_POINT_GAIN || targetMode == MODE_POINT_CONSUME))
                && mode != targetMode) {
            return false;
        }

        String successFlag = H2725822d._se_v1("").intern();
        // A missing flag is tolerated; only a flag present with a different value fails.
        if (response.has(successFlag) && !success.equals(response.optString(successFlag, ""))) {
            return false;
        }
        JSONArray sections = response.optJSONArray(H2725822d._se_v1("").intern());
        if (sections == null || sections.length() == 0) {
            return false;
        }
        String payloadKey = H2725822d._se_v1("").intern();
        ArrayList<DetailContent> parsedCards = new ArrayList<>();
        // All or nothing: one bad section rejects the whole response.
        for (int i = 0; i < sections.length(); i++) {
            DetailContent item = detailContentFromJson(sections.optJSONObject(i), targetMode,
                    response.optJSONObject(payloadKey));
            if (item == null) {
                return false;
            }
            parsedCards.add(item);
        }
        mode = targetMode;
        if (targetMode == MODE_ORDER_SHIPPED) {
            JSONObject payload = response.optJSONObject(payloadKey);
            // The expected id is a fixed prefix plus recordId with the first match of a fixed
            // pattern removed, compared with the payload's id field.
            if (payload == null || !(H2725822d._se_v1("").intern()
                    + recordId.replaceFirst(H2725822d._se_v1("").intern(), ""))
                    .equals(payload.optString(H2725822d._se_v1("").intern()))) {
                return false;
            }
            // Kept for rebuild, which chooses the confirm or cancel action from it.
            mallStatus = payload.optString(H2725822d._se_v1("").intern());
        }
        loadedCards.clear();
        loadedCards.addAll(parsedCards);
        return true;
    }

    /**
     * On recharge and bill-record screens only, reads the linked online order from the response
     * payload. When every check passes it stores the order number, kind and bill status. Any
     * failed check returns quietly and leaves those fields empty, so completeDetailRequest starts
     * no status lookup.
     */
    private void applyOnlineOrderIdentity(JSONObject response) {
        if (response == null || (mode != MODE_BILL_RECHARGE && mode != MODE_BILL_RECORD)) {
            return;
        }
        JSONObject payload = response.optJSONObject(H2725822d._se_v1("").intern());
        if (payload == null
                || !H2725822d._se_v1("").intern().equals(payload.optString(H2725822d._se_v1("").intern()))) {
            return;
        }
        String identity = payload.optString(H2725822d._se_v1("").intern());
        String prefix = H2725822d._se_v1("").intern();
        if (!identity.startsWith(prefix)) {
            return;
        }
        long id;
        try {
            // Parses everything after the first five characters. A remainder that is not a number
            // is rejected here.
            id = Long.parseLong(identity.substring(5));
        } catch (NumberFormatException e) {
            return;
        }
        // Rebuilding the identity from the prefix and the parsed number rejects zero, negative and
        // padded forms; for example, a remainder of 007 parses to 7 and no longer matches.
        if (id <= 0 || !(prefix + id).equals(identity)) {
            return;
        }
        // Same prefixed-or-bare comparison as in applyBillDetail.
        String requested = recordId.startsWith(prefix) ? recordId : prefix + recordId;
        String type = payload.optString(H2725822d._se_v1("").intern());
        boolean isFirstKind = H2725822d._se_v1("").intern().equals(type);
        String firstKind = H2725822d._se_v1("").intern();
        String kind;
        // Only two fixed type values map to an order kind; any other type leaves no online order.
        if (isFirstKind) {
            kind = firstKind;
        } else if (H2725822d._se_v1("").intern().equals(type)) {
            kind = H2725822d._se_v1("").intern();
        } else {
            return;
        }
        String orderNoKey = H2725822d._se_v1("").intern();
        String orderNo = payload.optString(orderNoKey).trim();
        // The payload must repeat the same kind under a second key and carry a non-blank order
        // number.
        if (kind.isEmpty() || !kind.equals(payload.optString(H2725822d._se_v1("").intern())) || orderNo.isEmpty()) {
            return;
        }
        // An identity that differs from the requested id is still accepted for a first-kind order
        // on a recharge screen. The record id must pass two fixed-text checks and equal the
        // payload's raw order number.
        boolean matchingActiveRecharge = mode == MODE_BILL_RECHARGE
                && firstKind.equals(kind)
                && !recordId.contains(H2725822d._se_v1("").intern())
                && !recordId.matches(H2725822d._se_v1("").intern())
                && recordId.equals(payload.optString(orderNoKey));
        if (!identity.equals(requested) && !matchingActiveRecharge) {
            return;
        }
        // The trimmed order number is stored, and requestOnlineOrder sends it.
        onlineOrderNo = orderNo;
        onlineOrderKind = kind;
        onlineOrderBillStatus = payload.optString(H2725822d._se_v1("").intern());
    }

    /**
     * Draws one card from a DetailCard spec: background, centered icon, centered title, an
     * optional amount, and an info panel. The panel has one 32-unit row per label and value pair,
     * with a dashed line between rows. All sizes are design units passed through scaleDp.
     */
    private void buildDetailCard(Context context, DetailCard spec) {
        int rowCount = spec.rows.length;
        FrameLayout card = new FrameLayout(context);
        addView(content, card, spec.cardWidth, spec.cardHeight, 10, spec.top);
        card.addView(cutImage(context, spec.cardRes, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(scaleDp(spec.cardWidth), scaleDp(spec.cardHeight), Gravity.TOP | Gravity.LEFT));
        card.addView(cutImage(context, spec.iconRes, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scaleDp(spec.iconWidth), scaleDp(spec.iconHeight), Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                        0, scaleDp(spec.iconTop), 0, 0));

        TextView title = text(context, spec.title, 17, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        addToCard(card, title, 250, 25, 52, spec.titleTop);
        // Shipped-order templates carry an empty amount, so no amount view is added for them.
        if (!TextUtils.isEmpty(spec.amount)) {
            // Amounts longer than 7 characters drop from 31 to 28; for example, "¥1234.56" has 8
            // characters and gets 28.
            TextView amount = text(context, spec.amount, spec.amount.length() > 7 ? 28 : 31,
                    0xff000000, true);
            amount.setGravity(Gravity.CENTER);
            addToCard(card, amount, 280, 40, 37, spec.amountTop);
        }

        FrameLayout infoFrame = new FrameLayout(context);
        card.addView(infoFrame, LayoutHelper.createFrame(scaleDp(spec.infoWidth), scaleDp(spec.infoHeight),
                Gravity.TOP | Gravity.LEFT, scaleDp(10), scaleDp(spec.infoTop), 0, 0));
        infoFrame.addView(cutImage(context, spec.infoRes, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(scaleDp(spec.infoWidth), scaleDp(spec.infoHeight), Gravity.TOP | Gravity.LEFT));
        for (int row = 0; row < rowCount; row++) {
            int y = row * 32;
            TextView label = text(context, spec.rows[row][0], 14, 0xff000000, true);
            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Preview uses wider label and value columns (130 and 220) than live cards (111 and
            // 188).
            infoFrame.addView(label, LayoutHelper.createFrame(scaleDp(qaPreview ? 130 : 111), scaleDp(32),
                    Gravity.TOP | Gravity.LEFT, scaleDp(13), scaleDp(y), 0, 0));
            // Values over 24 characters drop to size 11 and are cut to one line with an ellipsis.
            TextView value = text(context, spec.rows[row][1], spec.rows[row][1].length() > 24 ? 11 : 13, 0xff000000,
                    true);
            value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            value.setSingleLine(true);
            value.setEllipsize(TextUtils.TruncateAt.END);
            // In live cards, tapping a value opens a dialog with the full label and value, which
            // the one-line view may have cut. The description gives the same text to accessibility
            // services.
            if (!qaPreview) {
                String detailLabel = spec.rows[row][0];
                String detailValue = spec.rows[row][1];
                value.setContentDescription(detailLabel + H2725822d._se_v1("").intern() + detailValue);
                value.setOnClickListener(view -> showModal(detailLabel, detailValue));
            }
            infoFrame.addView(value, LayoutHelper.createFrame(scaleDp(qaPreview ? 220 : 188), scaleDp(32),
                    Gravity.TOP | Gravity.RIGHT, 0, scaleDp(y), scaleDp(9), 0));
            // No dashed line below the last row; each line sits 4 units above the next row's top.
            if (row < rowCount - 1) {
                ImageView divider = cutImage(context, R.drawable.im_order_dashed_line, ImageView.ScaleType.FIT_XY);
                infoFrame.addView(divider, LayoutHelper.createFrame(scaleDp(328), scaleDp(2),
                        Gravity.TOP | Gravity.LEFT, scaleDp(4), scaleDp(y + 28), 0, 0));
            }
        }
    }

    /**
     * Draws the white status reserve and bar, two divider lines, the back arrow and the title. On
     * top of these goes a transparent tap area, 64 units wide at the left edge, that also closes
     * the screen.
     */
    private void buildTopBar(Context context) {
        View statusReserve = new View(context);
        statusReserve.setBackgroundColor(0xffffffff);
        addView(content, statusReserve, DESIGN_WIDTH_DP, STATUS_OFFSET_DP, 0, 0);
        View bar = new View(context);
        bar.setBackgroundColor(0xffffffff);
        addView(content, bar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
        addDivider(STATUS_OFFSET_DP, 0xff777777);
        addDivider(STATUS_OFFSET_DP + TOP_BAR_HEIGHT_DP, 0xff858585);

        ImageView back = addImage(content, context, R.drawable.im_order_back_arrow, 17, 20, 18, 56,
                ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(view -> finishFragment());

        TextView title = text(context, screenTitle(), 18, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        // Only the preview title is clickable; each tap advances the mode modulo 4 and redraws the
        // matching template.
        title.setClickable(qaPreview);
        if (qaPreview) {
            title.setOnClickListener(view -> {
                mode = (mode + 1) % 4;
                rebuild(context);
            });
        }
        // Placed one unit lower so the title sits under the divider at the bar's top.
        addView(content, title, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP + 1);

        View rightSyncTarget = new View(context);
        rightSyncTarget.setClickable(true);
        rightSyncTarget.setOnClickListener(view -> finishFragment());
        addView(content, rightSyncTarget, 64, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    /**
     * Removes the pending timeout and clears the field, so a second call does nothing.
     */
    private void cancelDetailTimeout() {
        if (detailTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(detailTimeout);
            detailTimeout = null;
        }
    }

    /**
     * Single place where detail loads finish: from a network reply, from the timeout, or at once
     * for injected QA data. A stale request id or a destroyed fragment is ignored. Otherwise the
     * request ends and the error text is chosen: transport failure, null response, or failed
     * validation. On success, a live screen looks for a linked online order. If it finds one, it
     * goes straight to the status lookup, which redraws when it finishes, instead of redrawing
     * here.
     */
    private void completeDetailRequest(Context context, int requestId, boolean ok, String error, JSONObject response) {
        if (requestId != detailRequestGeneration || detailDestroyed) {
            return;
        }
        detailRequestGeneration++;
        cancelDetailTimeout();
        detailLoading = false;
        if (!ok) {
            // A transport error is shown after a fixed prefix unless it is empty or equals a fixed
            // value (ignoring case); those cases show a generic message.
            detailError = !TextUtils.isEmpty(error) && !H2725822d._se_v1("").intern().equalsIgnoreCase(error)
                    ? H2725822d._se_v1("").intern() + error : H2725822d._se_v1("").intern();
        } else if (response == null) {
            detailError = H2725822d._se_v1("").intern();
        } else if (!applyDetail(response)) {
            detailError = H2725822d._se_v1("").intern();
        }
        // loadOrderDetail reset detailError to empty before the request, so empty here means the
        // response passed validation.
        if (detailError.isEmpty() && !qaPreview && !qaDetailResponseInjected) {
            applyOnlineOrderIdentity(response);
            if (!onlineOrderNo.isEmpty()) {
                // detailLoading was cleared above, so the guard in requestOnlineOrder lets this
                // call through; returning skips a redraw that the lookup would replace anyway.
                requestOnlineOrder(context, false);
                return;
            }
        }
        if (content != null && fragmentView != null) {
            rebuild(context);
        }
    }

    /**
     * Opens a private chat with the finance contact. Without an online order it shows a notice.
     * For kinds other than the finance kind it opens the chat at once. For the finance kind it
     * first asks the server to confirm the order and contact, and opens the chat only if the reply
     * names the same order twice, has two fixed field values, and gives the same contact id in
     * both the card and the finance object.
     */
    private void contactFinance(Context context) {
        // Does nothing while another request runs, in preview or QA mode, after an account switch,
        // or without a contact.
        if (detailLoading || detailDestroyed || qaPreview || qaDetailResponseInjected
                || currentAccount != UserConfig.selectedAccount || financeUserId <= 0) {
            return;
        }
        if (onlineOrderNo.isEmpty() || onlineOrderKind.isEmpty()) {
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }
        String financeKind = H2725822d._se_v1("").intern();
        if (!financeKind.equals(onlineOrderKind)) {
            GatNativeChat.openPrivate(this, financeUserId, financeDisplayUid, financeNickname, "");
            return;
        }
        // Captured before the request, so the reply can tell whether the order or contact changed
        // meanwhile.
        String requestedNo = onlineOrderNo;
        long requestedFinance = financeUserId;
        long requestedUser = getUserConfig().getClientUserId();
        if (requestedUser <= 0) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(H2725822d._se_v1("").intern(), requestedNo);
            params.put(H2725822d._se_v1("").intern(), financeKind);
        } catch (Exception e) {
            return;
        }
        // Takes a new generation and sets detailLoading, which blocks other requests until this
        // one ends by reply or timeout.
        final int requestId = ++detailRequestGeneration;
        detailLoading = true;
        rebuild(context);
        // After 15 seconds, if the request is still current for the same user and account, it ends
        // the request, removes the loading state and shows a notice.
        detailTimeout = () -> {
            if (requestId == detailRequestGeneration && !detailDestroyed
                    && requestedUser == getUserConfig().getClientUserId()
                    && currentAccount == UserConfig.selectedAccount) {
                detailRequestGeneration++;
                cancelDetailTimeout();
                detailLoading = false;
                rebuild(context);
                showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            }
        };
        AndroidUtilities.runOnUIThread(detailTimeout, 15000);
        GatNativeChat.request(this, H2725822d._se_v1("").intern(), params, (ok, error, response) -> {
            // Any change since sending (generation, user, account, order number or contact id)
            // drops the reply silently.
            if (requestId != detailRequestGeneration || detailDestroyed
                    || requestedUser != getUserConfig().getClientUserId()
                    || currentAccount != UserConfig.selectedAccount
                    || !requestedNo.equals(onlineOrderNo)
                    || requestedFinance != financeUserId) {
                return;
            }
            detailRequestGeneration++;
            cancelDetailTimeout();
            detailLoading = false;
            // Redraws before any dialog, so the loading text is gone whatever the outcome.
            rebuild(context);
            JSONObject card = response == null ? null : response.optJSONObject(H2725822d._se_v1("").intern());
            JSONObject finance = response == null ? null
                    : response.optJSONObject(H2725822d._se_v1("").intern());
            boolean resolved = ok && card != null && finance != null
                    && requestedNo.equals(card.optString(H2725822d._se_v1("").intern()))
                    && requestedNo.equals(card.optString(H2725822d._se_v1("").intern()))
                    && H2725822d._se_v1("").intern().equals(card.optString(H2725822d._se_v1("").intern()))
                    && H2725822d._se_v1("").intern().equals(card.optString(H2725822d._se_v1("").intern()))
                    && card.optLong(H2725822d._se_v1("").intern()) == requestedFinance
                    && finance.optLong(H2725822d._se_v1("").intern()) == requestedFinance;
            if (resolved) {
                GatNativeChat.openPrivate(this, requestedFinance, financeDisplayUid, financeNickname, "");
                return;
            }
            String message;
            // A transport failure shows the server error through GatUserMessage with a fixed
            // fallback; a reply that fails the checks shows a fixed message.
            if (!ok) {
                message = GatUserMessage.forDisplay(error, H2725822d._se_v1("").intern());
            } else {
                message = H2725822d._se_v1("").intern();
            }
            showModal(H2725822d._se_v1("").intern(), message);
        });
    }

    /**
     * Creates an image view with the given drawable and scale type, without layout.
     */
    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Parses one section into a card, or returns null, which makes applyDetail reject the whole
     * response. Title and amount must be real strings. The title must not be blank, and the amount
     * may be blank only for shipped orders. Each item must have a non-blank string label and a
     * string value. Two known labels get their value rewritten, and empty values get a fixed
     * placeholder.
     */
    private DetailContent detailContentFromJson(JSONObject section, int targetMode, JSONObject payload) {
        if (section == null) {
            return null;
        }
        String titleKey = H2725822d._se_v1("").intern();
        if (!(section.opt(titleKey) instanceof String)) {
            return null;
        }
        String amountKey = H2725822d._se_v1("").intern();
        if (!(section.opt(amountKey) instanceof String)) {
            return null;
        }
        String title = section.optString(titleKey, "");
        String amount = section.optString(amountKey, "");
        if (TextUtils.isEmpty(title.trim()) || targetMode != MODE_ORDER_SHIPPED
                && TextUtils.isEmpty(amount.trim())) {
            return null;
        }
        JSONArray items = section.optJSONArray(H2725822d._se_v1("").intern());
        // A missing item array counts as 0 rows, which no mode accepts, so items is never null in
        // the loop below.
        int rowCount = items == null ? 0 : items.length();
        // Allowed row counts are 3 or 4 for point gain, 5 or 6 for shipped, and exactly 4
        // otherwise. For example, a point-consume section with 3 items returns null.
        if (targetMode == MODE_POINT_GAIN ? rowCount != 3 && rowCount != 4
                : targetMode == MODE_ORDER_SHIPPED ? rowCount != 5 && rowCount != 6 : rowCount != 4) {
            return null;
        }
        ArrayList<String[]> parsedItems = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                return null;
            }
            String labelKey = H2725822d._se_v1("").intern();
            if (!(item.opt(labelKey) instanceof String)) {
                return null;
            }
            String valueKey = H2725822d._se_v1("").intern();
            if (!(item.opt(valueKey) instanceof String)) {
                return null;
            }
            String label = item.optString(labelKey, "");
            String valueText = item.optString(valueKey, "");
            if (TextUtils.isEmpty(label.trim())) {
                return null;
            }
            // A fixed label marks the payment method row, whose code is turned into a display
            // name. On recharge screens, another fixed label marks the time row, which is replaced
            // by the payload time when that can be read.
            if (H2725822d._se_v1("").intern().equals(label)) {
                valueText = paymentMethodLabel(valueText);
            } else if (targetMode == MODE_BILL_RECHARGE && H2725822d._se_v1("").intern().equals(label)) {
                String paymentTime = GatPaymentActivity.paymentRecordTime(payload, H2725822d._se_v1("").intern());
                if (!paymentTime.isEmpty()) {
                    valueText = paymentTime;
                }
            }
            if (TextUtils.isEmpty(valueText)) {
                valueText = H2725822d._se_v1("").intern();
            }
            parsedItems.add(new String[]{label, valueText});
        }
        // Six-row shipped sections are reshaped into five rows, with two rows taken from the
        // payload.
        if ((targetMode == MODE_ORDER_SHIPPED) && rowCount == 6) {
            String[][] normalizedRows = normalizeLegacyMallRows(parsedItems, payload);
            return normalizedRows == null ? null : new DetailContent(title, amount, normalizedRows);
        }
        return new DetailContent(title, amount, parsedItems.toArray(new String[0][]));
    }

    /**
     * A normal load, which allows one automatic reload after a status change.
     */
    private void loadOrderDetail(Context context) {
        loadOrderDetail(context, true);
    }

    /**
     * Starts a fresh detail load. It clears the cards, the online-order state and the error, and
     * on recharge screens or finance-kind orders also the finance contact. An empty record id ends
     * with an error and no request. Otherwise it takes a new generation and posts a 15-second
     * timeout that reports a failure. The request goes through GatNativeChat for shipped orders
     * and bill records, and through GatProtocolRepository for the point and recharge modes.
     */
    private void loadOrderDetail(Context context, boolean allowStatusRefresh) {
        if (detailLoading || detailDestroyed) {
            return;
        }
        loadedCards.clear();
        // This check reads onlineOrderKind before the lines below clear it, so it sees the kind
        // from the previous load.
        if (mode == MODE_BILL_RECHARGE || H2725822d._se_v1("").intern().equals(onlineOrderKind)) {
            setFinanceChatContext(null);
        }
        onlineOrderNo = "";
        onlineOrderKind = "";
        onlineOrderBillStatus = "";
        onlineOrderMayRefreshStatus = allowStatusRefresh;
        onlineOrderCanCancel = false;
        onlineOrderStatusFailed = false;
        detailError = "";
        if (TextUtils.isEmpty(recordId)) {
            detailError = H2725822d._se_v1("").intern();
            rebuild(context);
            return;
        }
        detailLoading = true;
        // Redraws while detailLoading is set, so the loading text replaces the old cards before
        // the request goes out.
        rebuild(context);
        int requestId = ++detailRequestGeneration;
        // Injected QA data finishes at once with the same generation, so it takes the same path as
        // a real reply.
        if (qaDetailResponseInjected) {
            completeDetailRequest(context, requestId, TextUtils.isEmpty(qaDetailError),
                    qaDetailError, qaDetailResponse);
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(H2725822d._se_v1("").intern(), recordId);
            params.put(H2725822d._se_v1("").intern(), typeForMode());
        } catch (Exception e) {
            // If the parameters cannot be built, the load ends as a failure with a fixed error
            // text.
            completeDetailRequest(context, requestId, false, H2725822d._se_v1("").intern(), null);
            return;
        }
        detailTimeout = () -> {
            if (requestId == detailRequestGeneration && !detailDestroyed) {
                completeDetailRequest(context, requestId, false, H2725822d._se_v1("").intern(), null);
            }
        };
        AndroidUtilities.runOnUIThread(detailTimeout, 15000);
        // A reply for a different logged-in user is dropped; the request then ends only through
        // the timeout.
        long requestedUser = getUserConfig().getClientUserId();
        GatProtocolRepository.BizRawCallback callback = (ok, error, response) -> {
            if (requestedUser == getUserConfig().getClientUserId()) {
                completeDetailRequest(context, requestId, ok, error, response);
            }
        };
        String method = H2725822d._se_v1("").intern();
        if (mode == MODE_ORDER_SHIPPED) {
            GatNativeChat.request(this, method, params, callback);
        } else if (mode == MODE_BILL_RECORD) {
            GatNativeChat.request(this, H2725822d._se_v1("").intern(), params, callback);
        } else {
            protocolRepository.invokeBizRaw(method, params, callback);
        }
    }

    /**
     * In preview, returns the template unchanged. Otherwise it keeps the template's images and
     * geometry but takes title, amount and rows from loadedCards at index, so index must be within
     * that list. The drawn row count comes from the data, not the template.
     */
    private DetailCard mergeCard(DetailCard template, int index) {
        if (qaPreview) {
            return template;
        }
        DetailContent data = loadedCards.get(index);
        return new DetailCard(template.cardRes, template.cardWidth, template.cardHeight, template.top,
                template.iconRes, template.iconWidth, template.iconHeight, template.iconTop,
                data.title, template.titleTop, data.amount, template.amountTop, template.infoRes,
                template.infoWidth, template.infoHeight, template.infoTop, data.rows);
    }

    /**
     * Turns a six-row shipped section into five rows. Each parsed row must carry one of six fixed
     * labels, at most once; an unknown or repeated label returns null, as do payload fields that
     * are not strings. Values for labels 0, 3 and 4 are kept, and those for 1, 2 and 5 are
     * dropped. Two rows come from the payload, with a dash when blank, and the first row gets an
     * empty label.
     */
    private String[][] normalizeLegacyMallRows(ArrayList<String[]> rows, JSONObject payload) {
        if (payload == null) {
            return null;
        }
        String firstPayloadKey = H2725822d._se_v1("").intern();
        if (!(payload.opt(firstPayloadKey) instanceof String)) {
            return null;
        }
        String secondPayloadKey = H2725822d._se_v1("").intern();
        if (!(payload.opt(secondPayloadKey) instanceof String)) {
            return null;
        }
        String[] canonicalLabels = {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()};
        String[] values = new String[canonicalLabels.length];
        for (String[] row : rows) {
            int index = -1;
            for (int i = 0; i < canonicalLabels.length; i++) {
                if (canonicalLabels[i].equals(row[0])) {
                    index = i;
                    break;
                }
            }
            // With six rows and six distinct labels, this check ensures every slot of values is
            // filled exactly once before the rows are built.
            if (index == -1 || values[index] != null) {
                return null;
            }
            values[index] = row[1];
        }
        String firstPayloadValue = payload.optString(firstPayloadKey, "");
        String secondPayloadValue = payload.optString(secondPayloadKey, "");
        String dash = H2725822d._se_v1("").intern();
        return new String[][]{
                {"", values[0]},
                {H2725822d._se_v1("").intern(), values[3]},
                {H2725822d._se_v1("").intern(), values[4]},
                {H2725822d._se_v1("").intern(), TextUtils.isEmpty(firstPayloadValue) ? dash : firstPayloadValue},
                {H2725822d._se_v1("").intern(), TextUtils.isEmpty(secondPayloadValue) ? dash : secondPayloadValue}
        };
    }

    /**
     * Maps pairs of raw payment codes to display names and returns any other value unchanged. The
     * comparison is case-sensitive, unlike the lowercased match in applyBillDetail.
     */
    private String paymentMethodLabel(String raw) {
        if (raw.equals(H2725822d._se_v1("").intern()) || raw.equals(H2725822d._se_v1("").intern())) {
            return H2725822d._se_v1("").intern();
        }
        if (raw.equals(H2725822d._se_v1("").intern()) || raw.equals(H2725822d._se_v1("").intern())) {
            return H2725822d._se_v1("").intern();
        }
        if (raw.equals(H2725822d._se_v1("").intern()) || raw.equals(H2725822d._se_v1("").intern())) {
            return H2725822d._se_v1("").intern();
        }
        if (raw.equals(H2725822d._se_v1("").intern()) || raw.equals(H2725822d._se_v1("").intern())) {
            return H2725822d._se_v1("").intern();
        }
        return raw;
    }

    /**
     * Large four-row points template. In preview it is the second card on the point-gain screen;
     * live, it carries a loaded card with four rows.
     */
    private DetailCard pointFlowCard(int index, int top) {
        return mergeCard(new DetailCard(R.drawable.im_order_card_point_gain_large, 353, 300,
                top, R.drawable.im_order_points_icon, 29, 40, 32, H2725822d._se_v1("").intern(), 82,
                H2725822d._se_v1("").intern(), 112,
                R.drawable.im_order_info_4_rows, 334, 142, 147, new String[][]{
                {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()}}), index);
    }

    /**
     * Uses the small three-row template unless the loaded card has exactly four rows, in which
     * case it uses the large one. Preview always takes the small one, and the short-circuit there
     * means loadedCards is not read when it may be empty.
     */
    private DetailCard pointGainCard(int index, int top) {
        if (qaPreview || loadedCards.get(index).rows.length != 4) {
            return mergeCard(new DetailCard(R.drawable.im_order_card_point_gain_small, 353, 270,
                    top, R.drawable.im_order_points_icon, 29, 40, 22, H2725822d._se_v1("").intern(), 75,
                    H2725822d._se_v1("").intern(), 105,
                    R.drawable.im_order_info_3_rows, 334, 100, 156, new String[][]{
                            {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                            {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                            {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()}}), index);
        }
        return pointFlowCard(index, top);
    }

    /**
     * Design units to pixels: scale first, then AndroidUtilities.dp applies the display density.
     */
    private int scaledPixels(int design) {
        return AndroidUtilities.dp(scaleDp(design));
    }

    /**
     * Title for the top bar: one for shipped orders, one shared by the two bill modes, and one for
     * the point modes.
     */
    private String screenTitle() {
        if (mode == MODE_ORDER_SHIPPED) {
            return H2725822d._se_v1("").intern();
        }
        if (mode == MODE_BILL_RECHARGE || mode == MODE_BILL_RECORD) {
            return H2725822d._se_v1("").intern();
        }
        return H2725822d._se_v1("").intern();
    }

    /**
     * Clears content and redraws everything from the current state. It adds the top bar, then the
     * template cards in preview. Live, it adds either a state text (loading, error or empty) with
     * a retry button, or one card per loaded entry stacked with 24-unit gaps. After that come the
     * optional mall action, online-order cancel or retry, a note, and the contact-finance button.
     * Finally it resizes content to fit.
     */
    private void rebuild(Context context) {
        content.removeAllViews();
        content.setBackgroundColor(0xfff1f1f1);
        buildTopBar(context);
        // Cards start at 110 for shipped and point-consume screens; other modes move them to 105.
        int top = 110;
        if (qaPreview) {
            // The point-gain preview shows two cards, at 105 and 432; other previews show one
            // card.
            if (mode == MODE_POINT_GAIN) {
                buildDetailCard(context, pointGainCard(0, 105));
                buildDetailCard(context, pointFlowCard(1, 432));
            } else {
                buildDetailCard(context, singleCard(0, mode == MODE_BILL_RECHARGE ? 105 : top));
            }
            return;
        }

        // Default bottom for the state view: just under the retry button, whose top is 230 and
        // height 44.
        int contentBottom = 278;
        if (detailLoading || loadedCards.isEmpty()) {
            TextView state = text(context, detailLoading ? H2725822d._se_v1("").intern()
                            : (TextUtils.isEmpty(detailError) ? H2725822d._se_v1("").intern() : detailError),
                    16, 0xff666666, false);
            state.setGravity(Gravity.CENTER);
            addView(content, state, 335, 96, 20, 125);
            // The retry button appears only when loading has finished, that is, after an error or
            // an empty result.
            if (!detailLoading) {
                TextView retry = text(context, H2725822d._se_v1("").intern(), 16, 0xffffffff, true);
                retry.setGravity(Gravity.CENTER);
                retry.setBackground(roundRect(0xff4ea4f2, 6, 0));
                retry.setOnClickListener(view -> loadOrderDetail(context));
                addView(content, retry, 140, 44, 118, 230);
            }
        } else {
            if (mode != MODE_ORDER_SHIPPED && mode != MODE_POINT_CONSUME) {
                top = 105;
            }
            // Stacks the cards. For example, a recharge card 316 tall at 105 ends at 421, and the
            // next card starts at 445.
            for (int i = 0; i < loadedCards.size(); i++) {
                DetailCard card = mode == MODE_POINT_GAIN ? pointGainCard(i, top)
                        : singleCard(i, top);
                buildDetailCard(context, card);
                contentBottom = top + card.cardHeight;
                top = contentBottom + 24;
            }
        }
        String commonStatus = H2725822d._se_v1("").intern();
        // Offered only for shipped orders with cards. canConfirm and canCancel come from fixed
        // mall status values, and confirm wins the label when both hold. The dialog's positive
        // button calls updateMallOrder.
        if (mode == MODE_ORDER_SHIPPED && !detailLoading && !loadedCards.isEmpty()) {
            boolean canConfirm = H2725822d._se_v1("").intern().equals(mallStatus)
                    || H2725822d._se_v1("").intern().equals(mallStatus);
            boolean canCancel = commonStatus.equals(mallStatus)
                    || H2725822d._se_v1("").intern().equals(mallStatus)
                    || H2725822d._se_v1("").intern().equals(mallStatus);
            if (canConfirm || canCancel) {
                TextView action = text(context, canConfirm ? H2725822d._se_v1("").intern()
                        : H2725822d._se_v1("").intern(), 16, 0xffffffff, true);
                action.setGravity(Gravity.CENTER);
                action.setBackground(roundRect(0xff4ea4f2, 6, 0));
                action.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle(canConfirm ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern())
                            .setMessage(canConfirm ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern())
                            .setNegativeButton(H2725822d._se_v1("").intern(), null);
                    builder.setPositiveButton(H2725822d._se_v1("").intern(),
                            (dialog, which) -> updateMallOrder(context, canConfirm));
                    showDialog(builder.create());
                });
                addView(content, action, 240, 44, 68, contentBottom + 20);
                // 64 units cover the 20-unit gap plus the 44-unit button, so later elements start
                // below it.
                contentBottom += 64;
            }
        }
        // Fractional design units, because the artwork buttons use fractional design sizes.
        float bottom = contentBottom;
        float nextTop = bottom + 30F;
        if (!detailLoading && !loadedCards.isEmpty() && !onlineOrderNo.isEmpty()
                && (onlineOrderCanCancel || onlineOrderStatusFailed)) {
            View cancel;
            // With cancel allowed, shows the cancel artwork at nextTop. After a failed lookup,
            // shows a retry button 20 units under contentBottom instead.
            if (onlineOrderCanCancel) {
                cancel = addBillActionArtwork(context, R.drawable.im_order_cancel_button,
                        H2725822d._se_v1("").intern(), 132.33333F, nextTop, 105.333336F, 35.333332F);
                bottom = nextTop + 35.333332F;
                nextTop = bottom + 24.333334F;
            } else {
                TextView retry = text(context, H2725822d._se_v1("").intern(), 16, 0xffffffff, true);
                retry.setGravity(Gravity.CENTER);
                retry.setBackground(roundRect(0xff4ea4f2, 6, 0));
                addView(content, retry, 240, 44, 68, contentBottom + 20);
                contentBottom += 64;
                bottom = contentBottom;
                nextTop = bottom + 20F;
                cancel = retry;
            }
            // One listener for both cases: without cancel permission it repeats the status lookup.
            // With permission it asks for confirmation first.
            cancel.setOnClickListener(view -> {
                if (!onlineOrderCanCancel) {
                    requestOnlineOrder(context, false);
                    return;
                }
                // Captured when the dialog opens. Confirming after a reload, a user switch or an
                // order change does nothing.
                String expectedNo = onlineOrderNo;
                int expectedRequest = detailRequestGeneration;
                long expectedUser = getUserConfig().getClientUserId();
                String cancelTitle = H2725822d._se_v1("").intern();
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(cancelTitle)
                        .setMessage(H2725822d._se_v1("").intern())
                        .setNegativeButton(H2725822d._se_v1("").intern(), null);
                builder.setPositiveButton(cancelTitle, (dialog, which) -> {
                    if (expectedRequest == detailRequestGeneration
                            && expectedUser == getUserConfig().getClientUserId()
                            && expectedNo.equals(onlineOrderNo)) {
                        requestOnlineOrder(context, true);
                    }
                });
                showDialog(builder.create());
            });
        }
        // A note is shown for a fixed order kind with one of three fixed bill statuses, but only
        // when cancelling is not offered.
        if (!detailLoading && !loadedCards.isEmpty() && !onlineOrderNo.isEmpty()
                && !onlineOrderCanCancel
                && H2725822d._se_v1("").intern().equals(onlineOrderKind)
                && (commonStatus.equals(onlineOrderBillStatus)
                || H2725822d._se_v1("").intern().equals(onlineOrderBillStatus)
                || H2725822d._se_v1("").intern().equals(onlineOrderBillStatus))) {
            TextView note = text(context, H2725822d._se_v1("").intern(), 13, 0xff666666, false);
            note.setGravity(Gravity.CENTER);
            // Rounded up because placement takes whole design units.
            addView(content, note, 327, 24, 24, (int) Math.ceil(nextTop));
            bottom = nextTop + 36F;
            nextTop = bottom;
        }

        // Never reached in preview, which returned earlier, so the button appears only on live
        // screens with a contact.
        if (financeUserId > 0) {
            addBillActionArtwork(context, R.drawable.im_order_contact_finance_button,
                    H2725822d._se_v1("").intern(), 113.666664F, nextTop, 145.66667F, 37.333332F)
                    .setOnClickListener(view -> contactFinance(context));
            bottom = nextTop + 37.333332F;
        }
        // Height is the larger of 812 and the lowest element plus 28. For example, a bottom of
        // 900.5 gives ceil(928.5) = 929 design units, then scaled.
        content.getLayoutParams().height = scaledPixels((int) Math.ceil(Math
                .max(CONTENT_HEIGHT_DP, bottom + 28F)));
        content.requestLayout();
    }

    /**
     * Asks the server for the linked online order's status, or cancels it when cancel is true.
     * canceledOutcome holds only when the reply repeats the order number twice and the type once,
     * names one of two channels and one of four statuses, and has a button array. A cancel always
     * reloads the detail, with a notice unless the reply shows the cancelled status. A lookup
     * records failure, may refresh the finance contact, may reload once on a status change, and
     * enables cancel when the button list allows it.
     */
    private void requestOnlineOrder(Context context, boolean cancel) {
        // Does nothing while another request runs, after destroy, in preview or QA mode, after an
        // account switch, without an order, or when cancel is asked without permission.
        if (detailLoading || detailDestroyed || qaPreview || qaDetailResponseInjected
                || content == null || currentAccount != UserConfig.selectedAccount
                || onlineOrderNo.isEmpty() || (cancel && !onlineOrderCanCancel)) {
            return;
        }
        String targetNo = onlineOrderNo;
        String targetType = onlineOrderKind;
        long requestedUser = getUserConfig().getClientUserId();
        if (requestedUser <= 0) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(H2725822d._se_v1("").intern(), targetNo);
            params.put(H2725822d._se_v1("").intern(), targetType);
        } catch (Exception e) {
            return;
        }
        final int requestId = ++detailRequestGeneration;
        detailLoading = true;
        // For a fixed order kind the finance contact is cleared, so its button stays hidden until
        // the lookup restores it.
        if (H2725822d._se_v1("").intern().equals(targetType)) {
            setFinanceChatContext(null);
        }
        // Cleared before the redraw, so neither the cancel nor the retry control shows while
        // loading.
        onlineOrderCanCancel = false;
        onlineOrderStatusFailed = false;
        rebuild(context);
        // On timeout, a cancel shows a notice and reloads the whole detail. A lookup is marked as
        // failed, so the redraw shows retry.
        detailTimeout = () -> {
            if (requestId == detailRequestGeneration && !detailDestroyed
                    && requestedUser == getUserConfig().getClientUserId()
                    && currentAccount == UserConfig.selectedAccount) {
                detailRequestGeneration++;
                cancelDetailTimeout();
                detailLoading = false;
                if (cancel) {
                    showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                    loadOrderDetail(context);
                } else {
                    onlineOrderStatusFailed = true;
                    rebuild(context);
                }
            }
        };
        AndroidUtilities.runOnUIThread(detailTimeout, 15000);
        GatNativeChat.request(this, cancel ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(),
                params, (ok, error, response) -> {
            // The reply is dropped if the generation, user, account or order number changed since
            // sending.
            if (requestId != detailRequestGeneration || detailDestroyed
                    || requestedUser != getUserConfig().getClientUserId()
                    || currentAccount != UserConfig.selectedAccount
                    || !targetNo.equals(onlineOrderNo)) {
                return;
            }
            detailRequestGeneration++;
            cancelDetailTimeout();
            detailLoading = false;
            JSONObject result = response == null ? null : response.optJSONObject(H2725822d._se_v1("").intern());
            String refreshStatus = H2725822d._se_v1("").intern();
            String openStatus = H2725822d._se_v1("").intern();
            String buttonsKey = H2725822d._se_v1("").intern();
            String secondaryChannel = H2725822d._se_v1("").intern();
            String activeStatus = H2725822d._se_v1("").intern();
            String primaryChannel = H2725822d._se_v1("").intern();
            String canceledStatus = H2725822d._se_v1("").intern();
            String channelKey = H2725822d._se_v1("").intern();
            String statusKey = H2725822d._se_v1("").intern();
            boolean canceledOutcome = ok && result != null
                    && targetNo.equals(result.optString(H2725822d._se_v1("").intern()))
                    && targetNo.equals(result.optString(H2725822d._se_v1("").intern()))
                    && targetType.equals(result.optString(H2725822d._se_v1("").intern()))
                    && (primaryChannel.equals(result.optString(channelKey))
                    || secondaryChannel.equals(result.optString(channelKey)))
                    && (activeStatus.equals(result.optString(statusKey)) || openStatus.equals(result.optString(statusKey))
                    || refreshStatus.equals(result.optString(statusKey))
                    || canceledStatus.equals(result.optString(statusKey)))
                    && result.optJSONArray(buttonsKey) != null;
            if (cancel) {
                // result is read only when canceledOutcome holds, which implies it is non-null;
                // any other reply gets a notice. A transport error uses the server text, and any
                // other failure a fixed message.
                if (!canceledOutcome || !canceledStatus.equals(result.optString(statusKey))) {
                    String message = !ok && !TextUtils.isEmpty(error)
                            ? GatUserMessage.forDisplay(error, H2725822d._se_v1("").intern())
                            : H2725822d._se_v1("").intern();
                    showModal(H2725822d._se_v1("").intern(), message);
                }
                // Every cancel attempt ends in a fresh load. detailLoading is already clear, so
                // the load can start.
                loadOrderDetail(context);
                return;
            }
            // Any reply that fails the checks shows retry on the next redraw.
            onlineOrderStatusFailed = !canceledOutcome;
            String financeKind = H2725822d._se_v1("").intern();
            // The finance contact is replaced only for the finance kind on the primary channel,
            // and only when the reply gives a positive id.
            if (canceledOutcome && financeKind.equals(onlineOrderKind)
                    && primaryChannel.equals(result.optString(channelKey))) {
                String financeUserKey = H2725822d._se_v1("").intern();
                if (result.optLong(financeUserKey) > 0) {
                    financeUserId = result.optLong(financeUserKey);
                    financeDisplayUid = GatDisplayUid.value(result.optString(H2725822d._se_v1("").intern()));
                    financeNickname = result.optString(H2725822d._se_v1("").intern(), "");
                }
            }
            // Reloads once when refreshing is still allowed, the new status is the refresh or
            // cancelled value, and it differs from the status the detail reported. The reload
            // passes false, so the lookup after it cannot reload again.
            if (canceledOutcome && onlineOrderMayRefreshStatus
                    && (refreshStatus.equals(result.optString(statusKey))
                    || canceledStatus.equals(result.optString(statusKey)))
                    && !onlineOrderBillStatus.equals(result.optString(statusKey))) {
                loadOrderDetail(context, false);
                return;
            }
            // Cancel can be offered only for the active or open status, on the secondary channel
            // or for a finance-kind order on the primary one. canceledOutcome guarantees the
            // button array is non-null.
            if (canceledOutcome && (secondaryChannel.equals(result.optString(channelKey))
                    || financeKind.equals(onlineOrderKind) && primaryChannel.equals(result.optString(channelKey)))
                    && (activeStatus.equals(result.optString(statusKey))
                    || openStatus.equals(result.optString(statusKey)))) {
                JSONArray buttons = result.optJSONArray(buttonsKey);
                for (int i = 0; i < buttons.length(); i++) {
                    if (H2725822d._se_v1("").intern().equals(buttons.optString(i))) {
                        onlineOrderCanCancel = true;
                    }
                }
            }
            rebuild(context);
        });
    }

    /**
     * Filled rounded rectangle with a scaled corner radius. A one-unit stroke is added only when
     * the stroke color has a non-zero alpha; the callers here pass 0, which means no stroke.
     */
    private GradientDrawable roundRect(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(scaledPixels(radius));
        if (Color.alpha(stroke) != 0) {
            drawable.setStroke(scaledPixels(1), stroke);
        }
        return drawable;
    }

    /**
     * Negative values pass through unchanged, so LayoutHelper constants such as MATCH_PARENT
     * survive scaling. Others are rounded; for example, 353 at scale 1.1 gives 388.
     */
    private int scaleDp(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    /**
     * Unrounded scaling, for fractional sizes and text sizes.
     */
    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Templates for a single card. Point consume uses a four-row card 299 tall. Recharge and bill
     * record use a four-row card 316 tall; bill record takes billIconRes as its icon. Shipped
     * orders use a five-row card 328 tall with no amount. Live screens keep only the geometry and
     * images through mergeCard.
     */
    private DetailCard singleCard(int index, int top) {
        String fourthRowValue = H2725822d._se_v1("").intern();
        String fourthRowLabel = H2725822d._se_v1("").intern();
        String thirdRowValue = H2725822d._se_v1("").intern();
        String thirdRowLabel = H2725822d._se_v1("").intern();
        String firstRowLabel = H2725822d._se_v1("").intern();
        if (mode == MODE_POINT_CONSUME) {
            return mergeCard(new DetailCard(R.drawable.im_order_card_point_consume, 352, 299,
                    top, R.drawable.im_order_points_icon, 29, 40, 22, H2725822d._se_v1("").intern(), 69,
                    H2725822d._se_v1("").intern(), 100,
                    R.drawable.im_order_info_4_rows, 334, 142, 147, new String[][]{
                    {firstRowLabel, H2725822d._se_v1("").intern()},
                    {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                    {thirdRowLabel, thirdRowValue}, {fourthRowLabel, fourthRowValue}}), index);
        }
        if (mode == MODE_BILL_RECHARGE || mode == MODE_BILL_RECORD) {
            return mergeCard(new DetailCard(R.drawable.im_order_card_recharge, 353, 316,
                    top, mode == MODE_BILL_RECORD ? billIconRes : R.drawable.im_order_recharge_icon,
                    40, 40, 21, H2725822d._se_v1("").intern(), 75, H2725822d._se_v1("").intern(), 104,
                    R.drawable.im_order_info_4_rows, 334, 142, 156, new String[][]{
                    {firstRowLabel, H2725822d._se_v1("").intern()},
                    {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                    {thirdRowLabel, thirdRowValue}, {fourthRowLabel, fourthRowValue}}), index);
        }
        return mergeCard(new DetailCard(R.drawable.im_order_card_shipped, 353, 328,
                top, R.drawable.im_order_shop_icon, 37, 40, 32, H2725822d._se_v1("").intern(), 103, "", 0,
                R.drawable.im_order_info_5_rows, 334, 164, 147, new String[][]{
                {firstRowLabel, H2725822d._se_v1("").intern()},
                {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()},
                {H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern()}}), index);
    }

    /**
     * Creates a text view whose size is design units times scaleFactor, in COMPLEX_UNIT_DIP, so
     * text follows the layout scale rather than the user's font scale. Font padding is removed so
     * the text fits the fixed row heights.
     */
    private TextView text(Context context, String value, int design, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(design));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    /**
     * Dialog with a title, a message and a single fixed button. It does nothing when no parent
     * activity is attached.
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
     * Request type for the current mode; both point modes send the same last value.
     */
    private String typeForMode() {
        if (mode == MODE_BILL_RECORD) {
            return H2725822d._se_v1("").intern();
        }
        return mode == MODE_ORDER_SHIPPED ? H2725822d._se_v1("").intern()
                : mode == MODE_BILL_RECHARGE ? H2725822d._se_v1("").intern()
                : H2725822d._se_v1("").intern();
    }

    /**
     * Confirms or cancels the mall order chosen in the dialog, then always reloads: after a reply,
     * after a failure with a message, or after the 15-second timeout. Like the other requests, it
     * takes a new generation and sets detailLoading, so nothing else starts meanwhile.
     */
    private void updateMallOrder(Context context, boolean confirm) {
        if (detailLoading || detailDestroyed || recordId.isEmpty()) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(H2725822d._se_v1("").intern(), recordId);
            params.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        } catch (Exception e) {
            return;
        }
        // A reply for a different logged-in user is dropped, and the timeout then ends the request
        // with a reload.
        long requestedUser = getUserConfig().getClientUserId();
        final int requestId = ++detailRequestGeneration;
        detailLoading = true;
        rebuild(context);
        detailTimeout = () -> {
            if (requestId == detailRequestGeneration && !detailDestroyed) {
                detailRequestGeneration++;
                detailLoading = false;
                loadOrderDetail(context);
            }
        };
        AndroidUtilities.runOnUIThread(detailTimeout, 15000);
        GatNativeChat.request(this, confirm ? "" : "", params, (ok, error, response) -> {
            if (requestedUser == getUserConfig().getClientUserId() && requestId == detailRequestGeneration && !detailDestroyed) {
                detailRequestGeneration++;
                cancelDetailTimeout();
                detailLoading = false;
                if (!ok) {
                    String message = GatUserMessage.forDisplay(error, H2725822d._se_v1("").intern());
                    showModal(H2725822d._se_v1("").intern(), message);
                }
                loadOrderDetail(context);
            }
        });
    }

    /**
     * Screen width in dp divided by 375; for example, 411 dp gives about 1.096. A width of 0 or
     * less falls back to a factor of 1.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        scaleFactor = (width <= 0 ? DESIGN_WIDTH_DP : width) / DESIGN_WIDTH_DP;
    }

    @Override
    public String toString() {
        // Returns a fixed string, not the screen's state.
        return H2725822d._se_v1("").intern();
    }

    /**
     * Layout spec in design units. It holds the card's size and top on the screen; the icon,
     * title, amount and info panel positions inside the card; the drawables for each part; and the
     * label and value rows to draw.
     */
    private static class DetailCard {
        final int cardRes;
        final int cardWidth;
        final int cardHeight;
        final int top;
        final int iconRes;
        final int iconWidth;
        final int iconHeight;
        final int iconTop;
        final String title;
        final int titleTop;
        final String amount;
        final int amountTop;
        final int infoRes;
        final int infoWidth;
        final int infoHeight;
        final int infoTop;
        final String[][] rows;

        DetailCard(int cardRes, int cardWidth, int cardHeight, int top, int iconRes, int iconWidth,
                   int iconHeight, int iconTop, String title, int titleTop, String amount,
                   int amountTop, int infoRes, int infoWidth, int infoHeight, int infoTop,
                   String[][] rows) {
            this.cardRes = cardRes;
            this.cardWidth = cardWidth;
            this.cardHeight = cardHeight;
            this.top = top;
            this.iconRes = iconRes;
            this.iconWidth = iconWidth;
            this.iconHeight = iconHeight;
            this.iconTop = iconTop;
            this.title = title;
            this.titleTop = titleTop;
            this.amount = amount;
            this.amountTop = amountTop;
            this.infoRes = infoRes;
            this.infoWidth = infoWidth;
            this.infoHeight = infoHeight;
            this.infoTop = infoTop;
            this.rows = rows;
        }
    }

    /**
     * Parsed card data: title, amount (may be empty for shipped orders) and label and value rows,
     * placed into a template by mergeCard.
     */
    private static class DetailContent {
        final String title;
        final String amount;
        final String[][] rows;

        DetailContent(String title, String amount, String[][] rows) {
            this.title = title;
            this.amount = amount;
            this.rows = rows;
        }
    }
}
