/*
 * Shows a wallet transfer flow in four layouts chosen by mode: an input form, two chat-bubble
 * views of a sent order, and a bill detail page. Each layout is drawn by GatSliceStateRenderer as
 * image slices, with text, inputs and click targets placed over them at source-pixel positions,
 * and chosen slice indices bound to actions. In form mode, createView builds a GatFundsRecovery,
 * restores any pending original transfer and loads configuration through GatProtocolRepository.
 * submitTransfer then reads the inputs, asks for a payment password and passes the payload to
 * fundsRecovery.pay, whose result goes either to a completion delegate or to a new chat-right copy
 * of this fragment. Detail mode fetches the bill by order id and redraws from a validated
 * response. All layouts read one lazily created TransferOrder, and each state change redraws
 * everything through rebuild.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Fragment that holds the whole transfer UI state; the setters below must run before createView,
 * because createView reads mode, the target and the QA flags once when it builds the page.
 */
public class GatTransferActivity extends BaseFragment {

    /**
     * Mode values come from the constructor or setInitialModeForQa; rebuild draws the form for any
     * value other than 1, 2 or 3.
     */
    public static final int MODE_FORM = 0;
    public static final int MODE_CHAT_LEFT = 1;
    public static final int MODE_CHAT_RIGHT = 2;
    public static final int MODE_DETAIL = 3;

    /**
     * Width of the design canvas in dp; updateScaleFactor divides the real screen width by it, so
     * a 411 dp screen gives a scaleFactor of about 1.096.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Height of the scrollable page before scaling; it goes through scaleDesignDp, so on a screen
     * with scaleFactor 1.096 the content becomes about 890 dp tall and scrolls.
     */
    private static final int CONTENT_HEIGHT_DP = 812;

    private FrameLayout content;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Created only for a live form (not a QA preview); while it is null, onResume skips recovery
     * and confirmTransfer stops without paying.
     */
    private GatFundsRecovery fundsRecovery;
    private GatFundsRecovery.CardPermission financialCardPermission;
    private int mode = MODE_FORM;
    private float scaleFactor = 1f;
    /**
     * Guards loadTransferConfig against a second request while one is running; every callback
     * clears it, whether it succeeds or fails.
     */
    private boolean loading;
    /**
     * detailLoaded becomes true only in applyBillDetail, so once a bill is applied,
     * loadTransferDetail makes no further requests; after a failed fetch it stays false, which
     * lets a retry tap send a new request.
     */
    private boolean detailLoaded;
    private boolean detailLoading;
    /**
     * Blocks double submission; it is cleared by a cancelled password dialog, an empty password, a
     * missing fundsRecovery, a missing parent activity, and every result callback.
     */
    private boolean submitting;
    /**
     * Set when a caller or a restored transfer supplies the recipient; it stops the recipient from
     * the config response from overwriting that choice.
     */
    private boolean explicitTarget;
    /**
     * Set by either QA setter; it suppresses both network loads and the creation of fundsRecovery,
     * so the page only shows the state that was injected.
     */
    private boolean readOnlyQaPreview;
    /**
     * A non-empty value switches the detail status line to error text that retries on tap, and
     * hides the status icon slice.
     */
    private String detailError = "";
    private TransferCompletionDelegate transferCompletionDelegate;
    private TransferOrder order;
    private EditText amountInput;
    private EditText memoInput;
    /**
     * Kept so the amount watcher can refresh the large total while the user types; rebuild
     * replaces it each time the form is redrawn.
     */
    private TextView totalAmountText;

    private String targetUserId = H2725822d._se_v1("").intern();
    private String targetName = H2725822d._se_v1("").intern();
    /**
     * Raw, trimmed amount text from the input; submitTransfer replaces it with the formatted value
     * that is actually sent.
     */
    private String transferAmount = "";
    private String transferMemo = "";
    /**
     * Memo as it was at the moment of submit, so the payload and any later restore keep the value
     * that was really sent.
     */
    private String submittedTransferMemo = "";
    private String walletBalance = H2725822d._se_v1("").intern();

    /**
     * Receives the completed order's fields in place of the default behaviour of opening a
     * chat-right result page; after the call, the fragment finishes itself.
     */
    public interface TransferCompletionDelegate {
        void onTransferCompleted(String orderId, String amount, String amountDisplay, String targetUserId, String targetName, String memo, String time, String status);
    }

    public GatTransferActivity() {
        this(MODE_FORM);
    }

    public GatTransferActivity(int mode) {
        super();
        this.mode = mode;
    }

    /**
     * Builder-style setter that returns this for chaining; the permission is only read when
     * fundsRecovery is created in createView.
     */
    public GatTransferActivity setFinancialCardPermission(GatFundsRecovery.CardPermission permission) {
        financialCardPermission = permission;
        return this;
    }

    public GatTransferActivity setTransferCompletionDelegate(TransferCompletionDelegate delegate) {
        transferCompletionDelegate = delegate;
        return this;
    }

    /**
     * Empty arguments are ignored, so a caller can set just the id or just the name; either
     * non-empty value marks the target as explicit.
     */
    public GatTransferActivity setTarget(String userId, String name) {
        if (!TextUtils.isEmpty(userId)) {
            targetUserId = userId;
            explicitTarget = true;
        }
        if (!TextUtils.isEmpty(name)) {
            targetName = name;
            explicitTarget = true;
        }
        return this;
    }


    /**
     * Merges each non-empty argument into the current order, creating the mode's default order
     * first if none exists, so empty arguments keep the default or earlier values.
     */
    public GatTransferActivity setTransferSnapshot(
        String billNo,
        String amount,
        String targetUserId,
        String targetName,
        String time,
        String status
    ) {
        TransferOrder snapshot = currentOrder();
        if (!TextUtils.isEmpty(billNo)) {
            snapshot.orderId = billNo;
        }
        if (!TextUtils.isEmpty(amount)) {
            // The first fixed token in the amount is swapped for the second to form the display
            // string; the plain amount is then that display with the second token removed and
            // trimmed.
            String oldToken = H2725822d._se_v1("").intern();
            String newToken = H2725822d._se_v1("").intern();
            snapshot.amountDisplay = amount.replace(oldToken, newToken);
            snapshot.amount = snapshot.amountDisplay.replace(newToken, "").trim();
            transferAmount = snapshot.amount;
        }
        if (!TextUtils.isEmpty(targetUserId)) {
            snapshot.targetUserId = targetUserId;
            this.targetUserId = targetUserId;
            explicitTarget = true;
        }
        if (!TextUtils.isEmpty(targetName)) {
            snapshot.targetName = targetName;
            this.targetName = targetName;
            explicitTarget = true;
        }
        if (!TextUtils.isEmpty(time)) {
            snapshot.time = time;
        }
        if (!TextUtils.isEmpty(status)) {
            snapshot.status = status;
        }
        // Stored again even though currentOrder already assigned it, which keeps the line correct
        // if currentOrder returned a fresh default.
        order = snapshot;
        return this;
    }

    /**
     * Must be called before createView, because rebuild reads mode when the view is built; it also
     * turns on the read-only preview, which stops every network load.
     */
    public GatTransferActivity setInitialModeForQa(int mode) {
        this.mode = mode;
        readOnlyQaPreview = true;
        return this;
    }

    /**
     * A null detail puts the page in its error state; a non-null detail is applied without
     * validation and marks the detail as loaded.
     */
    public GatTransferActivity setBillDetailForQa(JSONObject detail) {
        readOnlyQaPreview = true;
        if (detail == null) {
            detailError = H2725822d._se_v1("").intern();
        } else {
            applyBillDetail(detail);
        }
        return this;
    }

    @Override
    public View createView(Context context) {
        // The action bar is kept out of the container because the renderer's slices draw their own
        // top bar and back button.
        actionBar.setAddToContainer(false);
        // Has to run before any scaleDesignDp call below, including the content height, or
        // everything would be laid out at scale 1.
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        root.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        content = new FrameLayout(context);
        content.setClipChildren(false);
        content.setClipToPadding(false);
        // Content is fixed at the scaled design height inside the ScrollView, so the layout does
        // not depend on the screen's height.
        scroll.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, scaleDesignDp(CONTENT_HEIGHT_DP), Gravity.TOP));

        // Content must exist before restoreOriginalTransfer runs, because that method redraws
        // through content.getContext().
        rebuild(context);
        fragmentView = root;
        if (!readOnlyQaPreview && mode == MODE_FORM) {
            // The dialog id comes from parseRecoveryDialogId, which is 0 when targetUserId is not
            // numeric; the fifth argument depends only on whether a completion delegate was set.
            fundsRecovery = new GatFundsRecovery(currentAccount, H2725822d._se_v1("").intern(), parseRecoveryDialogId(), "",
                transferCompletionDelegate == null ? "" : H2725822d._se_v1("").intern(), financialCardPermission);
            restoreOriginalTransfer();
        }
        // Both loaders return early unless the mode and flags fit, so calling both here sends at
        // most one request.
        loadTransferConfig(context);
        loadTransferDetail(context);
        return fragmentView;
    }

    @Override
    public String toString() {
        return H2725822d._se_v1("").intern();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fundsRecovery != null && content != null) {
            // On each resume, a pending payment is recovered and its result goes through the same
            // handler as a fresh pay, so an interrupted transfer can still complete or show its
            // error.
            fundsRecovery.recover((result, error) -> handleTransferResult(content.getContext(), result, error));
        }
    }

    /**
     * Drops every child and redraws for the current mode; the input fields are recreated, so typed
     * text survives only through transferAmount and transferMemo, which the watchers keep current.
     */
    private void rebuild(Context context) {
        if (content == null) {
            return;
        }
        content.removeAllViews();
        if (mode == MODE_CHAT_LEFT) {
            buildChatState(context, false);
        } else if (mode == MODE_CHAT_RIGHT) {
            buildChatState(context, true);
        } else if (mode == MODE_DETAIL) {
            buildDetail(context);
        } else {
            buildForm(context);
        }
    }

    /**
     * Form layout from renderer state 1: slice 4 closes, slice 3 opens the detail, and slice 6
     * submits. Positions are in source pixels, where the full width of 1125 is three times
     * DESIGN_WIDTH_DP.
     */
    private void buildForm(Context context) {
        content.setBackgroundColor(0xffededed);
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawTransferState(content, context, 1, false);
        bindSlice(slices, 4, this::finishFragment);
        bindSlice(slices, 3, () -> presentTransferDetail(context));
        bindSlice(slices, 6, () -> submitTransfer(context));

        addSafeTextPx(context, H2725822d._se_v1("").intern(),
            0, 184, 1125, 116, 16f, Color.BLACK, true, Gravity.CENTER, false);

        addSafeTextPx(context, H2725822d._se_v1("").intern(),
            877, 203, 200, 75, 12f, Color.BLACK, true, Gravity.CENTER, false);
        addTransferTargetPill(context);

        addSafeTextPx(context, H2725822d._se_v1("").intern(),
            160, 540, 310, 180, 16f, Color.BLACK, true, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        addAmountInputPx(context, 560, 540, 395, 180);

        addSafeTextPx(context, H2725822d._se_v1("").intern(),
            160, 705, 310, 180, 16f, Color.BLACK, true, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        addMemoInputPx(context, 500, 705, 455, 180);

        // The total starts from the stored amount, and the amount watcher keeps it current as the
        // user types.
        totalAmountText = addSafeTextPx(context, displayAmount(transferAmount),
            240, 885, 645, 330, 40f, Color.BLACK, true, Gravity.CENTER, false);

        addTextPx(context, H2725822d._se_v1("").intern(),
            356, 1288, 395, 116, 24f, Color.WHITE, true, Gravity.CENTER, false);

        // A second tap area over the submit button, in addition to slice 6; submitting stops a
        // double tap from sending twice.
        GatSliceStateRenderer.addClickPx(content, 330, 1238, 470, 210,
            () -> submitTransfer(context));
    }

    /**
     * selfOrder selects renderer state 3 over 2, detail slice 11 over 13, and a lower bubble
     * (amount at y 743 rather than 412); the text in each branch matches its bubble.
     */
    private void buildChatState(Context context, boolean selfOrder) {
        content.setBackgroundColor(0xffededed);
        TransferOrder order = currentOrder();
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawTransferState(content, context, selfOrder ? 3 : 2, false);
        bindSlice(slices, 4, this::finishFragment);
        bindSlice(slices, selfOrder ? 11 : 13,
            () -> presentTransferDetail(context));

        if (selfOrder) {
            addTextPx(context, order.targetName, 510, 205, 92, 46, 16f, Color.BLACK, true, Gravity.CENTER, false);
            addTextPx(context, H2725822d._se_v1("").intern(), 472, 266, 167, 39, 12f, 0xff7b7b7b, true, Gravity.CENTER, false);
            addTextPx(context, order.displayAmount(), 549, 743, 182, 38, 16f, Color.WHITE, true, Gravity.CENTER, false);
            addTextPx(context, order.statusText(), 548, 820, 141, 33, 12f, Color.WHITE, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
            addTextPx(context, H2725822d._se_v1("").intern(), 409, 881, 106, 34, 12f, 0xffac6500, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
            addTextPx(context, order.shortTime(), 705, 894, 75, 22, 10f, Color.WHITE, false, Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);
            addTextPx(context, H2725822d._se_v1("").intern(), 557, 952, 118, 29, 10f, 0xff585858, false, Gravity.CENTER, false);
        } else {
            addTextPx(context, H2725822d._se_v1("").intern(), 512, 210, 93, 45, 16f, Color.BLACK, true, Gravity.CENTER, false);
            addTextPx(context, H2725822d._se_v1("").intern(), 476, 271, 167, 39, 12f, 0xff7b7b7b, true, Gravity.CENTER, false);
            addTextPx(context, order.displayAmount(), 443, 412, 182, 38, 16f, Color.WHITE, true, Gravity.CENTER, false);
            addTextPx(context, order.statusText(), 442, 489, 141, 33, 12f, Color.WHITE, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
            addTextPx(context, H2725822d._se_v1("").intern(), 303, 550, 106, 34, 12f, 0xffac6500, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
            addTextPx(context, order.shortTime(), 599, 563, 75, 22, 10f, Color.WHITE, false, Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);
            addTextPx(context, H2725822d._se_v1("").intern(), 431, 638, 118, 29, 10f, 0xff585858, false, Gravity.CENTER, false);
        }
    }

    /**
     * Detail layout from renderer state 4: slice 3 closes; slices 9, 4, 5 and 6 are moved to the
     * design positions below, with source-pixel values divided by 3 to get design dp.
     */
    private void buildDetail(Context context) {
        TransferOrder order = currentOrder();
        content.setBackgroundColor(Color.WHITE);
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawTransferState(content, context, 4, false);
        bindSlice(slices, 3, this::finishFragment);
        View packetView = null;
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.index == 9) {
                // The status icon shows only after a successful load whose status equals one fixed
                // value; INVISIBLE rather than GONE keeps its space in the layout.
                slice.view.setVisibility(!detailLoading && TextUtils.isEmpty(detailError)
                    && H2725822d._se_v1("").intern().equals(order.status) ? View.VISIBLE : View.INVISIBLE);
                slice.view.setLayoutParams(LayoutHelper.createFrame(scaleDesignDp(208f / 3f), scaleDesignDp(208f / 3f), Gravity.LEFT | Gravity.TOP, scaleDesignDp(458f / 3f), scaleDesignDp(414f / 3f), 0, 0));
            } else if (slice.index == 4) {
                // The background card behind the detail rows; it is kept so the layout listener
                // can grow it when the order number wraps.
                packetView = slice.view;
                slice.view.setLayoutParams(LayoutHelper.createFrame(scaleDesignDp(327f), scaleDesignDp(155f), Gravity.LEFT | Gravity.TOP, scaleDesignDp(92f / 3f), scaleDesignDp(996f / 3f), 0, 0));
            } else if (slice.index == 5 ||
                slice.index == 6) {
                // Two horizontal dividers of the same size, at 1128 and 1311 source pixels (376
                // and 437 design dp).
                slice.view.setLayoutParams(LayoutHelper.createFrame(scaleDesignDp(952f / 3f), scaleDesignDp(4f / 3f), Gravity.LEFT | Gravity.TOP, scaleDesignDp(103f / 3f), scaleDesignDp((slice.index == 5 ? 1128f : 1311f) / 3f), 0, 0));
            }
        }
        addSafeTextPx(context, H2725822d._se_v1("").intern(),
            0, 184, 1125, 116, 20f, Color.BLACK, true, Gravity.CENTER, false);

        TextView cornerText = addSafeTextPx(context, H2725822d._se_v1("").intern(),
            830, 202, 170, 73, 14f, Color.BLACK, false, Gravity.CENTER, false);
        // Shrinks the corner label until it fits 159 source pixels, from 14 sp down to 12 sp, then
        // by narrowing the glyphs.
        fitDetailValue(cornerText, H2725822d._se_v1("").intern(), 14f, 12f, 159);
        GatSliceStateRenderer.addClickPx(content, 790, 190, 300, 100, () -> presentFragment(new GatPaymentActivity(26)));

        // Shows loading text while a fetch runs, error text after a failure, and otherwise the
        // status label; error text uses 15 sp so a longer message fits.
        TextView transferStatus = addSafeTextPx(context,
            detailLoading ? H2725822d._se_v1("").intern() : (!TextUtils.isEmpty(detailError) ? H2725822d._se_v1("").intern() : order.detailStatusText()),
            220, 646, 685, 96, TextUtils.isEmpty(detailError) ? 18f : 15f, Color.BLACK, true, Gravity.CENTER, false);
        if (!TextUtils.isEmpty(detailError)) {
            // Retry works because a failed load leaves detailLoaded false and detailLoading false.
            transferStatus.setOnClickListener(v -> loadTransferDetail(context));
        }

        TextView amountText = addSafeTextPx(context, order.displayAmount(),
            200, 756, 725, 180, 36f, Color.BLACK, true, Gravity.CENTER, false);
        // Large amount starts at 36 sp and is reduced to as little as 20 sp so it fits 700 source
        // pixels.
        fitDetailValue(amountText, order.displayAmount(), 36f, 20f, 700);

        addSafeTextPx(context, H2725822d._se_v1("").intern(),
            136, 1016, 230, 100, 15f, 0xff5f5f5f, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        TextView detailTime = addSafeTextPx(context, order.detailTime(),
            395, 1016, 635, 100, 14f, 0xff3f3f3f, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        fitDetailValue(detailTime, order.detailTime(), 14f, 12f, 620);

        addSafeTextPx(context, H2725822d._se_v1("").intern(),
            136, 1154, 230, 100, 15f, 0xff5f5f5f, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        TextView detailTarget = addSafeTextPx(context,
            TextUtils.isEmpty(order.targetName) ? H2725822d._se_v1("").intern() : order.targetName,
            395, 1154, 635, 100, 14f, 0xff484848, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        detailTarget.setSingleLine(true);
        detailTarget.setEllipsize(TextUtils.TruncateAt.END);

        addSafeTextPx(context, H2725822d._se_v1("").intern(),
            136, 1320, 230, 94, 15f, 0xff5f5f5f, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, false);
        // The order number can be selected for copying and may wrap to as many as three lines,
        // with configureOrderNumber setting the wrapping rules.
        TextView orderNumber = addSafeTextPx(context, order.orderId,
            395, 1342, 635, 198, 13f, 0xff484848, false, Gravity.TOP | Gravity.LEFT, false);
        orderNumber.setTextIsSelectable(true);
        configureOrderNumber(orderNumber);
        if (packetView != null) {
            View finalPacketView = packetView;
            // Grow the card behind the order number when the number wraps onto extra lines.
            orderNumber.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (orderNumber.getLayout() == null) {
                    return;
                }
                // With scaleFactor 1 and density 3, dpToPixels(155) is 465 and dpToPixels(124.67)
                // is 374; a wrapped number 100 px tall needs max(465, 474) = 474 px.
                int requiredHeight = Math.max(dpToPixels(155f), dpToPixels(374f / 3f) + orderNumber.getLayout().getHeight());
                // Only a changed height triggers requestLayout; without this check, each layout
                // pass would request another and loop.
                if (finalPacketView.getLayoutParams().height != requiredHeight) {
                    finalPacketView.getLayoutParams().height = requiredHeight;
                    finalPacketView.requestLayout();
                }
            });
        }
    }

    /**
     * Binds the action to every slice with the matching index; if none match, nothing is bound,
     * and a null action gives a click that does nothing.
     */
    private void bindSlice(List<GatSliceStateRenderer.RenderedSlice> slices, int imageIndex, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.index == imageIndex) {
                slice.view.setClickable(true);
                slice.view.setOnClickListener(v -> {
                    if (action != null) {
                        action.run();
                    }
                });
            }
        }
    }

    private void addTransferTargetPill(Context context) {
        // The pill label is a fixed prefix plus the trimmed recipient name; an empty name leaves
        // only the prefix.
        String targetLabel = H2725822d._se_v1("").intern() + (TextUtils.isEmpty(targetName) ? "" : targetName.trim());
        // Width comes from a 39 px font estimate plus 136 px padding, limited to 300–860; a label
        // estimated at 226 px gives 362, and the pill then starts at 562 - 181 = 381, centred on x
        // 562.
        int pillWidthPx = boundedSourceWidth(targetLabel, 39f, 300, 860, 136);
        int left = 562 - pillWidthPx / 2;
        View pill = new View(context);
        pill.setBackground(roundRect(Color.WHITE, 12f, 0xffd7d7d7, 1f));
        GatSliceStateRenderer.addViewPx(content, pill, left, 399, pillWidthPx, 77);
        // Text is inset 28 px on each side inside the pill; Math.max keeps its width at least 1 if
        // the pill is narrower than 56.
        TextView pillText = addTextPx(context, targetLabel, left + 28, 399, Math.max(1, pillWidthPx - 56), 77,
            12f, Color.BLACK, true, Gravity.CENTER, false);
        pillText.setSingleLine(true);
        pillText.setMaxLines(1);
        pillText.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * The amount field uses a decimal number keyboard and right-aligned text; it is filled with
     * the normalized stored amount so its fixed tokens do not show in the input.
     */
    private void addAmountInputPx(Context context, int x, int y, int width, int height) {
        FrameLayout slot = safeInputLayer(context);
        amountInput = new EditText(context);
        amountInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        amountInput.setTextColor(0xff5f5f5f);
        amountInput.setHintTextColor(0xff5f5f5f);
        amountInput.setHint(H2725822d._se_v1("").intern());
        amountInput.setSingleLine(true);
        amountInput.setMaxLines(1);
        amountInput.setIncludeFontPadding(true);
        amountInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        amountInput.setPadding(0, 0, 0, 0);
        amountInput.setMinHeight(0);
        amountInput.setMinimumHeight(0);
        amountInput.setBackgroundColor(Color.TRANSPARENT);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setText(normalizeAmountText(transferAmount));
        // The watcher is added after setText, so filling the initial value does not fire it; each
        // later edit stores the trimmed text and refreshes the total.
        amountInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                transferAmount = s == null ? "" : s.toString().trim();
                if (totalAmountText != null) {
                    totalAmountText.setText(displayAmount(transferAmount));
                }
            }
        });
        slot.addView(amountInput, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addSafeInputLayerPx(slot, x, y, width, height, 16f);
    }

    /**
     * Memo field; it is filled only when a memo already exists (for example after a restore), so
     * the hint shows otherwise.
     */
    private void addMemoInputPx(Context context, int x, int y, int width, int height) {
        FrameLayout slot = safeInputLayer(context);
        memoInput = new EditText(context);
        memoInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        memoInput.setTextColor(0xff5f5f5f);
        memoInput.setHintTextColor(0xff5f5f5f);
        memoInput.setHint(H2725822d._se_v1("").intern());
        memoInput.setSingleLine(true);
        memoInput.setMaxLines(1);
        memoInput.setIncludeFontPadding(true);
        memoInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        memoInput.setPadding(0, 0, 0, 0);
        memoInput.setMinHeight(0);
        memoInput.setMinimumHeight(0);
        memoInput.setBackgroundColor(Color.TRANSPARENT);
        memoInput.setInputType(InputType.TYPE_CLASS_TEXT);
        if (!TextUtils.isEmpty(transferMemo)) {
            memoInput.setText(transferMemo);
        }
        memoInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                transferMemo = s == null ? "" : s.toString().trim();
            }
        });
        slot.addView(memoInput, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addSafeInputLayerPx(slot, x, y, width, height, 16f);
    }

    /**
     * Unclipped holder for an input, so text drawn past the slot's bounds is not cut off.
     */
    private FrameLayout safeInputLayer(Context context) {
        FrameLayout slot = new FrameLayout(context);
        slot.setClipChildren(false);
        slot.setClipToPadding(false);
        return slot;
    }

    private void addSafeInputLayerPx(FrameLayout slot, int x, int y, int width, int height, float sourceTextSizePx) {
        // Height grows to at least size × 3 × 2.4 source pixels (115 for 16), centred on the
        // original box; a 180 px slot is left as it is.
        int expandedHeight = Math.max(height, Math.round((sourceTextSizePx * 3f) * 2.4f));
        int expandedY = y + Math.round((height - expandedHeight) / 2f);
        GatSliceStateRenderer.addViewPx(content, slot, x, expandedY, width, expandedHeight);
    }

    /**
     * Wraps a text view in an unclipped slot and raises its height to at least size × 7.2 source
     * pixels. For 12 sp in a 75 px box, the height becomes 86 and y moves up by Math.round(-5.5) =
     * -5.
     */
    private TextView addSafeTextPx(
        Context context,
        String value,
        int x,
        int y,
        int width,
        int height,
        float sourceTextSizePx,
        int color,
        boolean bold,
        int gravity,
        boolean clickable
    ) {
        FrameLayout safeSlot = new FrameLayout(context);
        safeSlot.setClipChildren(false);
        safeSlot.setClipToPadding(false);
        safeSlot.setClickable(clickable);
        // Font size here is plain sp and is not multiplied by scaleFactor, unlike in text().
        TextView textView = safeText(context, value, sourceTextSizePx, color, bold);
        textView.setIncludeFontPadding(true);
        textView.setSingleLine(false);
        textView.setMaxLines(1);
        textView.setEllipsize(null);
        textView.setGravity(gravity);
        textView.setClickable(clickable);
        safeSlot.addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        int safeHeight = Math.max(height, Math.round((sourceTextSizePx * 3f) * 2.4f));
        int safeY = y + Math.round((height - safeHeight) / 2f);
        GatSliceStateRenderer.addViewPx(content, safeSlot, x, safeY, width, safeHeight);
        return textView;
    }

    /**
     * A single visible line with no ellipsis and no horizontal scrolling, so text that is too long
     * is cut at the edge of the view.
     */
    private TextView safeText(Context context, String value, float sourceTextSizePx, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sourceTextSizePx);
        textView.setTextColor(color);
        textView.setIncludeFontPadding(true);
        textView.setSingleLine(false);
        textView.setMaxLines(1);
        textView.setEllipsize(null);
        textView.setHorizontallyScrolling(false);
        textView.setPadding(0, 0, 0, 0);
        textView.setMinHeight(0);
        textView.setMinimumHeight(0);
        textView.setLineSpacing(0f, 1f);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Places a text view straight into content with no enlarged slot; text() scales the font by
     * scaleFactor and ends long text with an ellipsis.
     */
    private TextView addTextPx(Context context, String textValue, int x, int y, int width, int height, float sourceTextSizePx, int color, boolean bold, int gravity, boolean clickable) {
        TextView textView = text(context, textValue, sourceTextSizePx, color, bold);
        textView.setGravity(gravity);
        textView.setClickable(clickable);
        GatSliceStateRenderer.addViewPx(content, textView, x, y, width, height);
        return textView;
    }

    /**
     * Builds a drawn top bar in design dp, with every element placed relative to scrollHeight. The
     * back arrow and the 64×56 area on the left both close the fragment, and the optional marker
     * box changes size and position in detail mode.
     */
    private void addTopBar(Context context, String title, float scrollHeight, boolean rightBottomBackground, boolean markerVisible, String markerText) {
        View background = new View(context);
        background.setBackgroundColor(rightBottomBackground ? 0xffededed : Color.WHITE);
        addView(content, background, DESIGN_WIDTH_DP, scrollHeight, 0, 0);
        View topLine = new View(context);
        topLine.setBackgroundColor(0xff8a8a8a);
        addView(content, topLine, DESIGN_WIDTH_DP, 1, 0, scrollHeight);
        View bar = new View(context);
        bar.setBackgroundColor(Color.WHITE);
        addView(content, bar, DESIGN_WIDTH_DP, 56.3f, 0, scrollHeight + 1f);

        ImageView back = image(context, R.drawable.im_chat_back_arrow, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addView(content, back, 20, 23, 17, scrollHeight + 20);

        TextView titleView = text(context, title, mode == MODE_DETAIL ? 20f : 16f, Color.BLACK, true);
        titleView.setGravity(Gravity.CENTER);
        addView(content, titleView, DESIGN_WIDTH_DP, 25, 0, scrollHeight + 17);

        View close = new View(context);
        close.setClickable(true);
        close.setOnClickListener(v -> finishFragment());
        addView(content, close, 64, 56, 0, scrollHeight + 1);

        if (markerVisible) {
            FrameLayout marker = new FrameLayout(context);
            marker.setBackground(roundRect(Color.WHITE, 8f, 0xff6f6f6f, 1f));
            marker.setElevation(dpToPixels(2f));
            addView(content, marker, mode == MODE_DETAIL ? 84 : 64.3f, mode == MODE_DETAIL ? 22.3f : 21.7f,
                mode == MODE_DETAIL ? 272.7f : 293.3f, mode == MODE_DETAIL ? 58.7f : 94.3f);
            TextView marks = text(context, markerText, mode == MODE_DETAIL ? 15f : 12f, Color.BLACK, mode != MODE_DETAIL);
            marks.setGravity(Gravity.CENTER);
            marker.addView(marks, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }

        View bottom = new View(context);
        bottom.setBackgroundColor(0xff7d7d7d);
        addView(content, bottom, DESIGN_WIDTH_DP, 1, 0, scrollHeight + 57.3f);
    }

    /**
     * Chat-style top bar: the title sits above a grey secondary line, with trailing text at the
     * right; the back arrow and the left tap area both close the fragment.
     */
    private void addChatTopBar(Context context, String title, float scrollHeight) {
        View topLine = new View(context);
        topLine.setBackgroundColor(0xff8a8a8a);
        addView(content, topLine, DESIGN_WIDTH_DP, 1, 0, scrollHeight);
        View bar = new View(context);
        bar.setBackgroundColor(Color.WHITE);
        addView(content, bar, DESIGN_WIDTH_DP, 56.3f, 0, scrollHeight + 1f);

        ImageView back = image(context, R.drawable.im_chat_back_arrow, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addView(content, back, 20, 23, 17, scrollHeight + 20);

        TextView titleView = text(context, title, 16f, Color.BLACK, true);
        titleView.setGravity(Gravity.CENTER);
        addView(content, titleView, DESIGN_WIDTH_DP, 20, 0, scrollHeight + 16);

        TextView secondaryText = text(context, H2725822d._se_v1("").intern(), 12f, 0xff7b7b7b, true);
        secondaryText.setGravity(Gravity.CENTER);
        addView(content, secondaryText, DESIGN_WIDTH_DP, 16, 0, scrollHeight + 36);

        View close = new View(context);
        close.setClickable(true);
        close.setOnClickListener(v -> finishFragment());
        addView(content, close, 64, 56, 0, scrollHeight + 1);

        TextView trailingText = text(context, H2725822d._se_v1("").intern(), 22f, Color.BLACK, true);
        trailingText.setGravity(Gravity.CENTER);
        addView(content, trailingText, 42, 24, 322, scrollHeight + 22);

        View bottom = new View(context);
        bottom.setBackgroundColor(0xff7d7d7d);
        addView(content, bottom, DESIGN_WIDTH_DP, 1, 0, scrollHeight + 57.3f);
    }

    /**
     * Rounded white row, 296.7 × 40 design dp, with a light border and elevation, added at the
     * given y; callers put their text inside it.
     */
    private FrameLayout formRow(Context context, float y) {
        FrameLayout row = new FrameLayout(context);
        row.setBackground(roundRect(Color.WHITE, 20f, 0xffd7d7d7, 1f));
        row.setElevation(dpToPixels(2f));
        addView(content, row, 296.7f, 40f, 35.3f, y);
        return row;
    }

    /**
     * When the label equals one fixed value, the value uses 14 instead of 16, is compressed to
     * 0.86 width, and gets 205 instead of 191 design dp, so a long value fits on one line.
     */
    private void addTableText(Context context, FrameLayout parent, String label, String value, float y) {
        TextView left = text(context, label, 16f, 0xff5f5f5f, false);
        left.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        parent.addView(left, LayoutHelper.createFrame(scaleDesignDp(90), scaleDesignDp(25), Gravity.LEFT | Gravity.TOP, scaleDesignDp(15), scaleDesignDp(y), 0, 0));
        boolean compactRow = H2725822d._se_v1("").intern().equals(label);
        TextView right = text(context, value, compactRow ? 14f : 16f, 0xff484848, false);
        right.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        if (compactRow) {
            right.setTextScaleX(0.86f);
        }
        parent.addView(right, LayoutHelper.createFrame(scaleDesignDp(compactRow ? 205 : 191), scaleDesignDp(25), Gravity.LEFT | Gravity.TOP, scaleDesignDp(127), scaleDesignDp(y), 0, 0));
    }

    /**
     * Every size and offset goes through scaleDesignDp, so design-dp values follow the screen
     * width, and negative values such as MATCH_PARENT pass through unchanged.
     */
    private void addView(FrameLayout parent, View child, float width, float height, float x, float y) {
        parent.addView(child, LayoutHelper.createFrame(scaleDesignDp(width), scaleDesignDp(height), Gravity.LEFT | Gravity.TOP, scaleDesignDp(x), scaleDesignDp(y), 0, 0));
    }

    /**
     * Font size is in design dp times scaleFactor, so text grows with the screen width; it stays
     * on one line and ends with an ellipsis.
     */
    private TextView text(Context context, String value, float sourceTextSizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDesignFloat(sourceTextSizeDp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    private ImageView image(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private void addAvatar(Context context, int resId, float width, float height, float x, float y) {
        addImage(content, context, resId, width, height, x, y, ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Empty white rounded bubble with a shadow, 114.3 × 71.7 design dp; the transparent stroke
     * colour is 0, so roundRect adds no border.
     */
    private void addEmptyBubble(Context context, float x, float y) {
        FrameLayout bubble = new FrameLayout(context);
        bubble.setBackground(roundRect(Color.WHITE, 9f, 0x00ffffff, 0f));
        bubble.setElevation(dpToPixels(3f));
        addView(content, bubble, 114.3f, 71.7f, x, y);
    }

    /**
     * Orange transfer card that opens the detail page when tapped. It shows the icon, the amount,
     * a dashed divider, the status, and a lighter footer with fixed text and the short time.
     */
    private void addTransferCard(Context context, float x, float y) {
        TransferOrder order = currentOrder();
        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(0xffff9f18, 8f, 0x00ffffff, 0f));
        card.setClickable(true);
        card.setOnClickListener(v -> presentTransferDetail(context));
        addView(content, card, 140.7f, 71.3f, x, y);

        addImage(card, context, R.drawable.im_transfer_card_icon, 43.7f, 36f, 7f, 9f, ImageView.ScaleType.FIT_CENTER);

        TextView amount = text(context, order.displayAmount(), 16f, Color.WHITE, true);
        amount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        card.addView(amount, LayoutHelper.createFrame(scaleDesignDp(85), scaleDesignDp(18), Gravity.LEFT | Gravity.TOP, scaleDesignDp(52), scaleDesignDp(10), 0, 0));

        DashedLineView line = new DashedLineView(context, 0x80ffffff);
        card.addView(line, LayoutHelper.createFrame(scaleDesignDp(91), scaleDesignDp(1), Gravity.LEFT | Gravity.TOP, scaleDesignDp(49), scaleDesignDp(31), 0, 0));

        TextView status = text(context, order.statusText(), 12f, Color.WHITE, false);
        status.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        card.addView(status, LayoutHelper.createFrame(scaleDesignDp(82), scaleDesignDp(18), Gravity.LEFT | Gravity.TOP, scaleDesignDp(53), scaleDesignDp(34), 0, 0));

        View bottom = new View(context);
        bottom.setBackgroundColor(0xffffc35d);
        card.addView(bottom, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, scaleDesignDp(20), Gravity.LEFT | Gravity.BOTTOM));

        TextView footerText = text(context, H2725822d._se_v1("").intern(), 12f, 0xffac6500, false);
        footerText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        card.addView(footerText, LayoutHelper.createFrame(scaleDesignDp(60), scaleDesignDp(20), Gravity.LEFT | Gravity.BOTTOM, scaleDesignDp(16), 0, 0, 0));

        TextView timeText = text(context, order.shortTime(), 10f, Color.WHITE, false);
        timeText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        card.addView(timeText, LayoutHelper.createFrame(scaleDesignDp(50), scaleDesignDp(20), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, scaleDesignDp(12), 0));
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, float width, float height, float x, float y, ImageView.ScaleType scaleType) {
        ImageView imageView = image(context, resId, scaleType);
        addView(parent, imageView, width, height, x, y);
        return imageView;
    }

    /**
     * Draws a bottom input bar of images at fixed design-dp positions near the bottom of the 812
     * dp canvas; none of the images respond to taps.
     */
    private void addBottomInputBar(Context context) {
        View line = new View(context);
        line.setBackgroundColor(0xff8a8a8a);
        addView(content, line, DESIGN_WIDTH_DP, 1, 0, 732.3f);

        View input = new View(context);
        input.setBackgroundColor(0xffe6f7ff);
        addView(content, input, DESIGN_WIDTH_DP, 80, 0, 733);

        addImage(content, context, R.drawable.im_chat_detail_mic_icon, 34.3f, 34.3f, 15.3f, 755.3f, ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_chat_detail_input_box, 213, 33.3f, 55.7f, 758, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_chat_detail_emoji_icon, 32, 32, 282.3f, 758.7f, ImageView.ScaleType.FIT_CENTER);
        addImage(content, context, R.drawable.im_chat_detail_plus_icon, 32.7f, 32.7f, 330f, 758.3f, ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * A stroke is added only when both the colour and the width are non-zero; Math.max keeps it at
     * least 1 px after scaling.
     */
    private GradientDrawable roundRect(int color, float radiusDp, int strokeColor, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPixels(radiusDp));
        if (strokeColor != 0 && strokeWidth > 0) {
            drawable.setStroke(Math.max(1, dpToPixels(strokeWidth)), strokeColor);
        }
        return drawable;
    }

    /**
     * Vertical blue gradient with scaled rounded corners and a 1 dp white border.
     */
    private GradientDrawable blueGradient(float radiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xff2639f8, 0xff63c9ee});
        drawable.setCornerRadius(dpToPixels(radiusDp));
        drawable.setStroke(Math.max(1, dpToPixels(1f)), Color.WHITE);
        return drawable;
    }

    /**
     * Clamps the estimated width plus padding to [minPx, maxPx]; a null or empty value gives
     * padding alone, which is still at least minPx.
     */
    private int boundedSourceWidth(String value, float fontSizePx, int minPx, int maxPx, int paddingPx) {
        return Math.max(minPx, Math.min(maxPx, estimateSourceTextWidth(value, fontSizePx) + paddingPx));
    }

    /**
     * Rough width: 0.58 em per ASCII character and 0.98 em for any other character; at 39 px, "ab"
     * followed by one CJK character gives 45.24 + 38.22, rounded to 83.
     */
    private int estimateSourceTextWidth(String value, float fontSizePx) {
        if (value == null) {
            return 0;
        }
        float width = 0f;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            width += (c <= 127 ? 0.58f : 0.98f) * fontSizePx;
        }
        return Math.round(width);
    }

    /**
     * Removes two fixed tokens and trims; null becomes "", so callers can pass unset fields.
     */
    private String normalizeAmountText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(H2725822d._se_v1("").intern(), "").replace(H2725822d._se_v1("").intern(), "").trim();
    }

    /**
     * An empty amount shows a fixed placeholder; otherwise the normalized amount gets a fixed
     * prefix.
     */
    private String displayAmount(String value) {
        String normalized = normalizeAmountText(value);
        if (TextUtils.isEmpty(normalized)) {
            return H2725822d._se_v1("").intern();
        }
        return H2725822d._se_v1("").intern() + normalized;
    }

    /**
     * Returns null for empty text, text that does not parse, zero or a negative value; Locale.US
     * keeps the decimal separator a dot whatever the device locale.
     */
    private String normalizeAmountForSubmit() {
        String normalized = normalizeAmountText(transferAmount);
        if (TextUtils.isEmpty(normalized)) {
            return null;
        }
        try {
            double parsed = Double.parseDouble(normalized);
            if (parsed <= 0) {
                return null;
            }
            return String.format(Locale.US, H2725822d._se_v1("").intern(), parsed);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadTransferConfig(Context context) {
        // Runs only for a live form and only once at a time; the preview and the other modes keep
        // their injected state.
        if (readOnlyQaPreview || loading || mode != MODE_FORM) {
            return;
        }
        loading = true;
        JSONObject payload = new JSONObject();
        // put can only throw on a null key or a bad number, so errors are ignored and the request
        // goes ahead with what was set.
        try {
            payload.put(H2725822d._se_v1("").intern(), targetUserId);
            payload.put(H2725822d._se_v1("").intern(), targetName);
        } catch (Exception ignore) {
        }
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), payload, (success, error, data) -> {
            loading = false;
            if (!success) {
                // A server error is shown through GatUserMessage with a fixed fallback; with no
                // error text, a fixed message is used instead.
                String message = !TextUtils.isEmpty(error)
                    ? GatUserMessage.forDisplay(error, H2725822d._se_v1("").intern())
                    : H2725822d._se_v1("").intern();
                showModal(H2725822d._se_v1("").intern(), message);
                return;
            }
            if (data != null) {
                walletBalance = opt(data, H2725822d._se_v1("").intern(), walletBalance);
                JSONObject target = data.optJSONObject(H2725822d._se_v1("").intern());
                // The server's suggested recipient is taken only when the caller did not choose
                // one; a missing or empty field keeps the current value.
                if (target != null && !explicitTarget) {
                    targetUserId = opt(target, H2725822d._se_v1("").intern(), targetUserId);
                    targetName = opt(target, H2725822d._se_v1("").intern(), targetName);
                }
                // Redraws so the pill shows the new recipient; a success with no data leaves the
                // page as it was.
                rebuild(context);
            }
        });
    }

    private void loadTransferDetail(Context context) {
        // Runs only for a live detail page that is not already loading and has not loaded yet.
        if (readOnlyQaPreview || detailLoading || detailLoaded || mode != MODE_DETAIL) {
            return;
        }
        // Without an order id there is nothing to fetch, so the error state is shown straight
        // away; the detail-mode default order has an empty id, so this case is reached when no
        // order was passed in.
        if (TextUtils.isEmpty(currentOrder().orderId)) {
            detailError = H2725822d._se_v1("").intern();
            rebuild(context);
            return;
        }
        detailLoading = true;
        detailError = "";
        // Redraws before the request so the status line shows its loading text and the icon stays
        // hidden.
        rebuild(context);
        JSONObject payload = new JSONObject();
        try {
            payload.put(H2725822d._se_v1("").intern(), currentOrder().orderId);
        } catch (Exception ignore) {
        }
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), payload, (success, error, data) -> {
            detailLoading = false;
            JSONObject detail = data == null ? null : data.optJSONObject(H2725822d._se_v1("").intern());
            // The reply must match the order id being shown and pass the other checks; anything
            // else becomes the error state.
            if (success && isValidBillDetail(detail, currentOrder().orderId)) {
                applyBillDetail(detail);
            } else {
                detailError = H2725822d._se_v1("").intern();
            }
            rebuild(context);
        });
    }

    /**
     * Copies bill fields into the current order; a missing field keeps its old value, except
     * status, which falls back to a fixed value. The display amount is rebuilt with displayAmount,
     * and detailLoaded is set.
     */
    private void applyBillDetail(JSONObject detail) {
        TransferOrder source = currentOrder();
        source.orderId = opt(detail, H2725822d._se_v1("").intern(), source.orderId);
        source.amount = opt(detail, H2725822d._se_v1("").intern(), source.amount);
        source.amountDisplay = displayAmount(source.amount);
        source.status = opt(detail, H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        source.targetUserId = opt(detail, H2725822d._se_v1("").intern(), source.targetUserId);
        source.targetName = opt(detail, H2725822d._se_v1("").intern(), source.targetName);
        String serverType = detail.optString(H2725822d._se_v1("").intern());
        source.groupTransfer = H2725822d._se_v1("").intern().equals(serverType);
        long createTime = detail.optLong(H2725822d._se_v1("").intern(), 0L);
        // createTime is in seconds and is multiplied by 1000 for Date, so 60 becomes 60000 ms;
        // zero or a missing value leaves the time empty and shows the placeholder.
        source.time = createTime <= 0 ? "" : new SimpleDateFormat(H2725822d._se_v1("").intern(), Locale.CHINA)
            .format(new Date(createTime * 1000L));
        detailError = "";
        detailLoaded = true;
    }

    /**
     * True only when the detail exists, its id equals the expected non-empty id, its status equals
     * one fixed value, and two further fields are non-empty.
     */
    private static boolean isValidBillDetail(JSONObject detail, String expectedOrderId) {
        if (detail == null || TextUtils.isEmpty(expectedOrderId)
            || !TextUtils.equals(expectedOrderId, detail.optString(H2725822d._se_v1("").intern()))) {
            return false;
        }
        String status = detail.optString(H2725822d._se_v1("").intern());
        return H2725822d._se_v1("").intern().equals(status)
            && !TextUtils.isEmpty(detail.optString(H2725822d._se_v1("").intern()))
            && !TextUtils.isEmpty(detail.optString(H2725822d._se_v1("").intern()));
    }

    /**
     * Static entry point for other fragments that already hold a bill reply; it does nothing if
     * the caller is detached, paused or finished.
     */
    static void presentGroupDetail(BaseFragment fragment, String expectedOrderId, boolean success, String error, JSONObject data) {
        if (fragment.getParentActivity() == null || fragment.isPaused() || fragment.isFinished) {
            return;
        }
        JSONObject detail = data == null ? null : data.optJSONObject(H2725822d._se_v1("").intern());
        if (success && isValidBillDetail(detail, expectedOrderId)) {
            long selfId = UserConfig.getInstance(fragment.getCurrentAccount()).getClientUserId();
            // The selfId > 0 check stops a missing field, which optLong reads as 0, from matching;
            // only a user named in one of the two id fields may open the detail.
            if (selfId > 0 && (selfId == detail.optLong(H2725822d._se_v1("").intern())
                || selfId == detail.optLong(H2725822d._se_v1("").intern()))) {
                GatTransferActivity activity = new GatTransferActivity(MODE_DETAIL);
                activity.setCurrentAccount(fragment.getCurrentAccount());
                // The bill is applied before the fragment is shown, so detailLoaded is already
                // true and its loadTransferDetail sends no second request.
                activity.applyBillDetail(detail);
                fragment.presentFragment(activity);
                return;
            }
            Toast.makeText(fragment.getParentActivity(), H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // An error equal to one fixed value, or an empty one, gets a generic toast; any other
        // error is shown through GatUserMessage.
        Toast.makeText(fragment.getParentActivity(),
            !TextUtils.isEmpty(error) && !H2725822d._se_v1("").intern().equals(error)
                ? GatUserMessage.forDisplay(error, H2725822d._se_v1("").intern())
                : H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the on-screen inputs, validates the amount, then fixes the amount and memo before
     * asking for the password; an invalid amount shows a modal and leaves submitting false.
     */
    private void submitTransfer(Context context) {
        if (submitting) {
            return;
        }
        syncFormInputs();
        String submitAmount = normalizeAmountForSubmit();
        if (submitAmount == null) {
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }
        // The formatted amount replaces the typed text, so the payload and any later result page
        // use the exact value that was sent.
        transferAmount = submitAmount;
        submittedTransferMemo = transferMemo;
        submitting = true;
        JSONObject payload = new JSONObject();
        try {
            payload.put(H2725822d._se_v1("").intern(), transferAmount);
            payload.put(H2725822d._se_v1("").intern(), targetUserId);
            payload.put(H2725822d._se_v1("").intern(), targetName);
            payload.put(H2725822d._se_v1("").intern(), submittedTransferMemo);
            payload.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        } catch (Exception ignore) {
        }
        // Submitting stays true until the password dialog is cancelled or confirmTransfer finishes
        // its checks or gets a result.
        showPaymentPasswordDialog(context, payload);
    }

    private void showPaymentPasswordDialog(Context context, JSONObject payload) {
        // Clears submitting when no activity is attached, or later taps would be blocked forever.
        if (getParentActivity() == null) {
            submitting = false;
            return;
        }
        GatPaymentPasswordDialog dialog = new GatPaymentPasswordDialog(getParentActivity(),
            password -> confirmTransfer(context, payload, password),
            () -> submitting = false);
        showDialog(dialog);
    }

    private void confirmTransfer(Context context, JSONObject payload, String paymentPassword) {
        // A null password becomes ""; an empty or blank password shows a modal and frees the
        // button.
        String password = paymentPassword == null ? "" : paymentPassword.trim();
        if (password.length() == 0) {
            submitting = false;
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }
        if (fundsRecovery == null) {
            submitting = false;
            return;
        }
        // The callback runs the same handler as onResume recovery, so a completed payment is
        // handled one way whichever path delivers it.
        fundsRecovery.pay(payload, password, (result, error) -> handleTransferResult(context, result, error));
    }

    private void handleTransferResult(Context context, JSONObject result, String error) {
        // Cleared first so that an early return below still frees the button.
        submitting = false;
        // The result is dropped if the page has gone or the user switched account, so it never
        // updates a different account's screen.
        if (isFinished || getParentActivity() == null || UserConfig.selectedAccount != currentAccount) {
            return;
        }
        if (result == null) {
            // Errors that need a payment password to be set up open a dialog that leads to the
            // security settings; other errors, or a null error with a fixed fallback, show a
            // modal.
            if (isPaymentPasswordSetupRequired(error)) {
                showPaymentPasswordSetupDialog(error);
                return;
            }
            String message = error == null ? H2725822d._se_v1("").intern() : error;
            showModal(H2725822d._se_v1("").intern(), message);
            return;
        }
        // On success, the result fields update the shared order. A delegate gets those fields and
        // the fragment finishes; without one, a chat-right page shows the order.
        applyTransferOrder(result);
        TransferOrder completedOrder = currentOrder();
        TransferCompletionDelegate delegate = transferCompletionDelegate;
        if (delegate != null) {
            delegate.onTransferCompleted(completedOrder.orderId, completedOrder.amount, completedOrder.amountDisplay,
                completedOrder.targetUserId, completedOrder.targetName, completedOrder.memo, completedOrder.time,
                completedOrder.status);
            finishFragment();
            return;
        }
        // The result page receives the same TransferOrder object, not a copy, along with the
        // target and balance, so it shows the just-completed order.
        GatTransferActivity paymentResult = new GatTransferActivity(MODE_CHAT_RIGHT);
        paymentResult.targetUserId = targetUserId;
        paymentResult.targetName = targetName;
        paymentResult.transferAmount = transferAmount;
        paymentResult.walletBalance = walletBalance;
        paymentResult.order = completedOrder;
        paymentResult.explicitTarget = explicitTarget;
        presentFragment(paymentResult);
    }

    /**
     * Detects the setup-required case by a fixed substring in the error text; empty or null errors
     * never match.
     */
    private boolean isPaymentPasswordSetupRequired(String error) {
        return !TextUtils.isEmpty(error) && error.contains(H2725822d._se_v1("").intern());
    }

    private void showPaymentPasswordSetupDialog(String error) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(H2725822d._se_v1("").intern());
        builder.setMessage(TextUtils.isEmpty(error) ? H2725822d._se_v1("").intern() : error);
        // The positive button opens the security screen directly at its payment-password setup.
        builder.setPositiveButton(H2725822d._se_v1("").intern(), (d, which) -> presentFragment(new GatSecurityActivity().openPaymentPasswordSetup()));
        showDialog(builder.create());
    }

    /**
     * Reads the on-screen text again before submit; a null Editable keeps the value stored
     * earlier.
     */
    private void syncFormInputs() {
        if (amountInput != null) {
            transferAmount = amountInput.getText() == null ? transferAmount : amountInput.getText().toString().trim();
        }
        if (memoInput != null) {
            transferMemo = memoInput.getText() == null ? transferMemo : memoInput.getText().toString().trim();
        }
    }

    /**
     * Each field keeps its current value when the response leaves it missing or empty.
     * transferAmount and transferMemo then follow the order so a later rebuild shows the server's
     * values.
     */
    private void applyTransferOrder(JSONObject data) {
        if (data == null) {
            return;
        }
        TransferOrder source = currentOrder();
        source.orderId = opt(data, H2725822d._se_v1("").intern(), source.orderId);
        source.amount = opt(data, H2725822d._se_v1("").intern(), source.amount);
        source.amountDisplay = opt(data, H2725822d._se_v1("").intern(), source.amountDisplay);
        source.status = opt(data, H2725822d._se_v1("").intern(), source.status);
        source.targetName = opt(data, H2725822d._se_v1("").intern(), source.targetName);
        source.targetUserId = opt(data, H2725822d._se_v1("").intern(), source.targetUserId);
        source.memo = opt(data, H2725822d._se_v1("").intern(), source.memo);
        source.time = opt(data, H2725822d._se_v1("").intern(), source.time);
        transferAmount = source.amount;
        transferMemo = source.memo;
        order = source;
    }

    /**
     * An empty string counts as missing, so {"k": ""} gives the fallback; a null object also gives
     * the fallback.
     */
    private String opt(JSONObject object, String key, String fallback) {
        if (object == null) {
            return fallback;
        }
        String value = object.optString(key, "");
        return value.length() > 0 ? value : fallback;
    }

    /**
     * Creates the mode's default order on first use; afterwards every layout and setter shares
     * this one object.
     */
    private TransferOrder currentOrder() {
        if (order == null) {
            order = TransferOrder.defaultForMode(mode);
        }
        return order;
    }

    private void presentTransferDetail(Context context) {
        if (getParentActivity() == null) {
            return;
        }
        // The detail page shares this fragment's TransferOrder object, so bill data loaded there
        // also updates the order seen here.
        GatTransferActivity detail = new GatTransferActivity(MODE_DETAIL);
        detail.targetUserId = targetUserId;
        detail.targetName = targetName;
        detail.transferAmount = transferAmount;
        detail.walletBalance = walletBalance;
        detail.order = currentOrder();
        presentFragment(detail);
    }

    private void showModal(String title, String message) {
        // GatRealNameGate can take over the message; if it does, no dialog is shown here.
        if (GatRealNameGate.showAuthenticationRequired(this, message)) {
            return;
        }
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
     * A recipient id that is not numeric, or is empty, gives 0.
     */
    private long parseRecoveryDialogId() {
        try {
            return Long.parseLong(targetUserId);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Replaces the form state with a pending original transfer from fundsRecovery and marks the
     * target explicit so the config reply keeps it. It is called only after fundsRecovery and
     * content both exist.
     */
    private void restoreOriginalTransfer() {
        JSONObject original = fundsRecovery.original();
        if (original == null) {
            return;
        }
        transferAmount = original.optString(H2725822d._se_v1("").intern());
        transferMemo = original.optString(H2725822d._se_v1("").intern());
        targetUserId = original.optString(H2725822d._se_v1("").intern());
        targetName = original.optString(H2725822d._se_v1("").intern());
        explicitTarget = true;
        submittedTransferMemo = transferMemo;
        rebuild(content.getContext());
    }

    /**
     * Negative values return unscaled so the MATCH_PARENT and WRAP_CONTENT constants survive; 100
     * at scale 1.096 becomes 109.6 and rounds to 110.
     */
    private int scaleDesignDp(float value) {
        if (value < 0) {
            return (int) value;
        }
        return Math.round(value * scaleFactor);
    }

    /**
     * Applies scaleFactor, then AndroidUtilities.dp for the screen density; at scale 1 and density
     * 3, 155 becomes 465 px.
     */
    private int dpToPixels(float value) {
        return AndroidUtilities.dp(value * scaleFactor);
    }

    private float scaleDesignFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Falls back to scale 1 when the display size is not known yet, so sizes never collapse to
     * zero.
     */
    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / (float) DESIGN_WIDTH_DP;
    }

    /**
     * Mutable record of one transfer that is shared by reference between pages; all fields are
     * strings ready to display, except the group flag.
     */
    private static class TransferOrder {
        String amount;
        String amountDisplay;
        String orderId;
        String status;
        String targetName;
        String targetUserId;
        String memo;
        String time;
        boolean groupTransfer;

        /**
         * The chat and form modes start from fixed placeholder values, with the recipient chosen
         * by whether the mode is chat-right or form. Detail mode blanks the id, amount, recipient
         * and time, so loadTransferDetail reports the missing id.
         */
        static TransferOrder defaultForMode(int mode) {
            TransferOrder value = new TransferOrder();
            value.orderId = H2725822d._se_v1("").intern();
            value.amount = H2725822d._se_v1("").intern();
            value.amountDisplay = H2725822d._se_v1("").intern();
            value.status = H2725822d._se_v1("").intern();
            value.targetName = mode != MODE_CHAT_RIGHT && mode != MODE_FORM ? H2725822d._se_v1("").intern()
                : H2725822d._se_v1("").intern();
            value.targetUserId = mode != MODE_CHAT_RIGHT && mode != MODE_FORM ? H2725822d._se_v1("").intern()
                : H2725822d._se_v1("").intern();
            value.memo = "";
            value.time = H2725822d._se_v1("").intern();
            if (mode == MODE_DETAIL) {
                value.orderId = "";
                value.amount = "";
                value.amountDisplay = H2725822d._se_v1("").intern();
                value.status = H2725822d._se_v1("").intern();
                value.targetName = "";
                value.targetUserId = "";
                value.time = "";
            }
            return value;
        }

        /**
         * A stored display string has one fixed token replaced by the prefix; otherwise the prefix
         * is joined to the amount, or to a placeholder when the amount is empty.
         */
        String displayAmount() {
            String prefix = H2725822d._se_v1("").intern();
            if (!TextUtils.isEmpty(amountDisplay)) {
                return amountDisplay.replace(H2725822d._se_v1("").intern(), prefix);
            }
            return prefix + (TextUtils.isEmpty(amount) ? H2725822d._se_v1("").intern() : amount);
        }

        /**
         * Two fixed status values each map to their own label; any other status, including null,
         * gets the default label.
         */
        String statusText() {
            if (H2725822d._se_v1("").intern().equals(status)) {
                return H2725822d._se_v1("").intern();
            }
            if (H2725822d._se_v1("").intern().equals(status)) {
                return H2725822d._se_v1("").intern();
            }
            return H2725822d._se_v1("").intern();
        }

        /**
         * Status values are matched in groups, each mapping to one label; the first matching group
         * wins, and unknown or null status falls to the last label.
         */
        String detailStatusText() {
            if (H2725822d._se_v1("").intern().equals(status)) {
                return H2725822d._se_v1("").intern();
            }
            if (H2725822d._se_v1("").intern().equals(status)
                || H2725822d._se_v1("").intern().equals(status)
                || H2725822d._se_v1("").intern().equals(status)) {
                return H2725822d._se_v1("").intern();
            }
            if (H2725822d._se_v1("").intern().equals(status) || H2725822d._se_v1("").intern().equals(status)) {
                return H2725822d._se_v1("").intern();
            }
            if (H2725822d._se_v1("").intern().equals(status) || H2725822d._se_v1("").intern().equals(status)) {
                return H2725822d._se_v1("").intern();
            }
            if (H2725822d._se_v1("").intern().equals(status)) {
                return H2725822d._se_v1("").intern();
            }
            return H2725822d._se_v1("").intern();
        }

        String detailTime() {
            if (TextUtils.isEmpty(time)) {
                return H2725822d._se_v1("").intern();
            }
            return time;
        }

        /**
         * Returns the five characters from index 11; a time shorter than 16 characters gets the
         * placeholder, so the substring never goes out of range.
         */
        String shortTime() {
            if (TextUtils.isEmpty(time) || time.length() < 16) {
                return H2725822d._se_v1("").intern();
            }
            return time.substring(11, 16);
        }
    }

    /**
     * maxWidthDp is in source pixels and is divided by 3 for design dp. With a default of 36, a
     * minimum of 20, 600 px available and 900 measured, the size becomes 24. If even 20 is too
     * wide, the glyphs are narrowed, but to no less than 0.78.
     */
    private void fitDetailValue(TextView text, String value, float defaultSizeDp, float minSizeDp, int maxWidthDp) {
        if (text == null || TextUtils.isEmpty(value)) {
            return;
        }
        text.setSingleLine(true);
        text.setMaxLines(1);
        text.setEllipsize(null);
        // Resets the scale and size first, so a redraw measures from the default and not from an
        // earlier shrink.
        text.setTextScaleX(1f);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultSizeDp);
        float available = Math.max(1, dpToPixels(maxWidthDp / 3f));
        float measured = text.getPaint().measureText(value);
        if (measured <= available) {
            return;
        }
        float targetSize = Math.max(minSizeDp, defaultSizeDp * available / measured);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, targetSize);
        measured = text.getPaint().measureText(value);
        if (measured > available) {
            text.setTextScaleX(Math.max(0.78f, available / measured));
        }
    }

    /**
     * Lets a long order number wrap to at most three lines with 2 dp extra line spacing, anchored
     * top-left so growth goes downward into the card.
     */
    private void configureOrderNumber(TextView text) {
        text.setSingleLine(false);
        text.setMaxLines(3);
        text.setHorizontallyScrolling(false);
        text.setEllipsize(null);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        text.setLineSpacing(AndroidUtilities.dp(2), 1f);
        text.setGravity(Gravity.TOP | Gravity.LEFT);
    }

    /**
     * TextWatcher adapter, so the form watchers only need to implement afterTextChanged.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // No-op: this adapter exposes the only callback managed here.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // No-op: this adapter exposes the only callback managed here.
        }
    }

    /**
     * Horizontal dashed line through the vertical middle of the view, with 4 dp dashes and 3 dp
     * gaps scaled by the fragment's scaleFactor.
     */
    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context, int color) {
            super(context);
            paint.setColor(color);
            paint.setStrokeWidth(Math.max(1, dpToPixels(1)));
            paint.setPathEffect(new DashPathEffect(new float[]{dpToPixels(4), dpToPixels(3)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float y = getHeight() / 2f;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }
}
