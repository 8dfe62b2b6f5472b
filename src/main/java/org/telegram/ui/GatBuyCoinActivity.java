/*
 * Runs the coin buy and sell screens of the exchange: it lays every view out absolutely on a
 * 375-dp-wide design canvas scaled to the screen, and it talks to the backend through
 * GatNativeChat requests. The field `mode` picks the page. User actions and server replies change
 * fields and then call rebuild, which clears `content` and redraws the whole page from those
 * fields, so typed amounts must be copied out by the persist methods before each rebuild. Buy
 * orders go through loadBuyCoinMarket, the payment-proof picker and upload, and
 * confirmCoinBuyPayment. Sell orders go through loadSellCoinConfig, the confirmation page and the
 * detail actions, and server order payloads are merged into `order` by applyCoinOrder. Async work
 * is guarded by per-request generation counters and timeouts that onPause and onFragmentDestroy
 * invalidate, and onResume polls an existing order every ten seconds.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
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
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Two coordinate systems are mixed throughout. addView, px and s take design dp on the 375-dp
 * canvas, multiplied by scaleFactor. addSourceRect and sourceSize take artwork pixels at three
 * times that scale, so 1125 source pixels span the full 375-dp width. Mixing the two up places a
 * view at a third, or three times, of its intended offset.
 */
public class GatBuyCoinActivity extends BaseFragment {
    /**
     * Values 0 to 2 are buy pages and 3 to 5 are sell pages. isSellMode and isBuyHandoffQaMode
     * test these ranges and rebuild dispatches on them, so a new mode has to keep the split.
     */
    public static final int MODE_BUY_DEFAULT = 0;
    public static final int MODE_BUY_AMOUNT_INPUT = 1;
    public static final int MODE_BUY_DETAIL = 2;
    public static final int MODE_SELL_FORM = 3;
    public static final int MODE_SELL_DETAIL = 4;
    public static final int MODE_SELL_CONFIRM = 5;

    private static final String TRADE_NOTICE = "";

    private static final String SELL_RECEIPT_NOTICE = "";

    /**
     * The five entries are matched by position with the five-element arrays items, visibleLines,
     * dividerYs and letterSpacingEm in addSellNoticeText, so changing the count means changing all
     * of those arrays too. addSellNoticeText drops the first three characters of each entry, while
     * sellCoinHelpText joins the entries unchanged.
     */
    private static final String[] SELL_COIN_INSTRUCTIONS = {
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern()
    };

    private static final int DESIGN_WIDTH_DP = 375;
    private static final int CONTENT_HEIGHT_DP = 812;
    /**
     * Payment image limits: at most 8192 pixels per side and 16 Mi pixels in total, previews
     * bounded to 1280 pixels, and 768 KiB per encoded file.
     */
    private static final int PAYMENT_IMAGE_MAX_SIDE = 8192;
    private static final long PAYMENT_IMAGE_MAX_PIXELS = 16L * 1024L * 1024L;
    private static final int PAYMENT_IMAGE_PREVIEW_SIDE = 1280;
    private static final int PAYMENT_IMAGE_MAX_BYTES = 768 * 1024;
    /**
     * Request code for the payment-proof picker. onActivityResultFragment ignores results that
     * carry any other code.
     */
    private static final int REQUEST_PICK_PAYMENT_PROOF = 3701;

    /**
     * Current page. Assigning it changes nothing on screen until rebuild runs.
     */
    private int mode = MODE_BUY_DEFAULT;
    private FrameLayout content;
    private EditText sellAmountInput;
    private EditText buyAmountInput;

    /**
     * Holds the order shown on detail pages and used by the buy flow. currentOrder fills it with
     * placeholder defaults when it is null and ignores its side argument once it is set, so the
     * first caller decides which side's defaults it starts from.
     */
    private CoinOrder order;
    private String availableAmount = StringDecoder.decode("").intern();
    private boolean userSelectedBuyPayMethod;
    private String selectedPayMethod = StringDecoder.decode("").intern();
    private boolean sellSplit;
    private String sellAmount = "";
    private String buyAmount = "";
    /**
     * Starts as true, so addSellPayMethodOption highlights selectedSellPayMethod on the first
     * draw, and createSellOrder accepts that method without a tap.
     */
    private boolean userSelectedSellPayMethod = true;

    private String sellWalletAmount = StringDecoder.decode("").intern();
    private String sellAvailableAmount = StringDecoder.decode("").intern();
    private String selectedSellPayMethod = StringDecoder.decode("").intern();

    private boolean userSelectedSellSplit;
    private FrameLayout buyHeader;
    /**
     * Marks that a buy order is in the state where it can be paid. loadBuyCoinMarket and
     * loadCoinOrderDetail set it; applyCoinOrder clears it when a buy order gets a non-empty
     * status. loadPaymentQr, capturePaymentProof, createAndConfirmBuyOrder and the QR card all
     * require it.
     */
    private boolean buyReady;

    private BackupImageView paymentQrView;
    private Bitmap paymentQrBitmap;
    private View statusBackground;
    /**
     * Single-flight flag for the cancel, confirm-receipt and confirm-payment requests. Their
     * callbacks clear it, and so does onPause, so a reply that arrives after a pause does not
     * leave the buttons disabled.
     */
    private boolean submitting;
    /**
     * Shared by loadBuyCoinMarket, loadCoinOrderDetail and loadSellCoinConfig. The latter two
     * refuse to start while it is set, so a slow market request can delay a detail load.
     */
    private boolean loading;
    private boolean loadingProof;

    /**
     * Set by applyCoinOrder once server data has been merged. Sell-detail actions and
     * acknowledgeVisibleOrder wait for it, so placeholder values are not acted on.
     */
    private boolean orderDetailLoaded;
    private Runnable orderDetailTimeout;
    /**
     * Each async request captures the incremented counter. A callback whose captured value no
     * longer matches belongs to a superseded or cancelled request and returns without touching
     * state. The other *Generation fields follow the same pattern, and onPause and
     * onFragmentDestroy bump them to drop replies that are still in flight.
     */
    private int orderDetailGeneration;
    /**
     * Records whether the last rebuild drew the buy detail layout, so rebuild resets the scroll
     * position only when the kind of layout changes.
     */
    private boolean showingBuyDetail;
    /**
     * Polling runnable created in onResume. Setting it to null stops the chain, because the
     * runnable returns before rescheduling when it finds the field null.
     */
    private Runnable orderRefresh;
    private Runnable markOrderReadTimeout;
    private boolean markingOrderRead;
    private int markOrderReadGeneration;
    private boolean loadingPaymentQr;

    private boolean loadingTradeSupport;

    private int proofPreviewGeneration;
    private Runnable proofNoticeDismiss;

    /**
     * Preview mode, set only by the QA setters. Pages use the built-in sample order and images,
     * most actions skip their network calls, and rebuild skips the empty-state page.
     */
    private boolean qaPreview;
    /**
     * Generated once per sell submission and then reused, so repeated submits of the same intent
     * carry the same key. An empty value means the next createSellOrder creates a new one.
     */
    private String sellIdempotencyKey = "";
    private String paymentQrUrl = "";
    private int paymentQrGeneration;
    private boolean uploadingPaymentProof;
    private int paymentProofGeneration;
    /**
     * URI of the picked proof image shown in the upload card. finishPaymentProofUpload clears it
     * whenever the upload ends without a key, so the preview disappears together with the failed
     * upload.
     */
    private String paymentProofUri = "";
    private String paymentProofKey = "";
    private String buyIdempotencyKey = "";
    private Runnable tradeSupportTimeout;
    private int buyMarketGeneration;
    /**
     * Market order this purchase targets, from setSourceOrder. It is sent with the market and
     * reserve requests, and loadCoinOrderDetail replaces it when it sends the page back to the pay
     * form.
     */
    private String sourceOrderId = "";
    /**
     * True when the screen was opened for a known order through setExistingOrder. Outside preview,
     * without it rebuild shows only the empty-state page, and onResume starts no polling.
     */
    private boolean existingOrderOnly;
    private ScrollView scrollView;

    private boolean sellConfigLoaded;
    private String sellDetailConfirmation = "";
    /**
     * Screen width divided by the 375-dp design width. Every layout helper multiplies by it, so
     * createView calls updateScaleFactor before building any view.
     */
    private float scaleFactor = 1f;

    public GatBuyCoinActivity() {
    }

    /**
     * Opens directly on one of the MODE_ pages.
     */
    public GatBuyCoinActivity(int mode) {
        this.mode = mode;
    }

    /**
     * Marks the order's unread items as read, but only while the user can really see this screen:
     * not a preview, resumed, attached, shown and focused, with the detail loaded, no mark request
     * in flight, the selected account, unread items and a cursor that GatExchangeUnread accepts.
     * The id and cursor are captured now. The reply lowers unreadCount only if it echoes both
     * values, the account and user are unchanged, afterRead returns true, and `order` still has
     * the same id and cursor.
     */
    private void acknowledgeVisibleOrder() {
        if (!qaPreview && !isPaused() && !isFinished && fragmentView != null && fragmentView.isAttachedToWindow()
                && fragmentView.isShown() && fragmentView.hasWindowFocus() && orderDetailLoaded && !markingOrderRead
                && order != null && currentAccount == UserConfig.selectedAccount && order.unreadCount > 0
                && GatExchangeUnread.validCursor(order.readCursor)) {
            String orderId = order.orderId;
            String readCursor = order.readCursor;
            long clientUserId = getUserConfig().getClientUserId();
            JSONObject params = new JSONObject();
            try {
                params.put(StringDecoder.decode("").intern(), orderId);
                params.put(StringDecoder.decode("").intern(), readCursor);
            } catch (Exception e) {
                return;
            }
            markingOrderRead = true;
            // Incrementing the generation invalidates any earlier timeout or reply. The 20-second
            // timeout releases markingOrderRead and increments it again, so a reply that arrives
            // later is ignored and the next scheduleOrderRead can retry.
            int generation = ++markOrderReadGeneration;
            // Releases the in-flight flag if no response arrives in time.
            AndroidUtilities.runOnUIThread(markOrderReadTimeout = () -> {
                if (generation != markOrderReadGeneration) {
                    return;
                }
                markOrderReadGeneration++;
                markingOrderRead = false;
            }, 20000L);
            GatProtocolRepository.BizRawCallback callback = (ok, error, result) -> {
                if (generation != markOrderReadGeneration) {
                    return;
                }
                // Cancelling the timeout first keeps it from incrementing the generation after
                // this reply has already been handled.
                AndroidUtilities.cancelRunOnUIThread(markOrderReadTimeout);
                markingOrderRead = false;
                if (ok && result != null && currentAccount == UserConfig.selectedAccount
                        && clientUserId == getUserConfig().getClientUserId()
                        && orderId.equals(result.opt(StringDecoder.decode("").intern()))
                        && readCursor.equals(result.opt(StringDecoder.decode("").intern()))
                        && GatExchangeUnread.forAccount(currentAccount)
                                .afterRead(result.optJSONObject(StringDecoder.decode("").intern()))) {
                    // The order may have been replaced while the request was out, so the count is
                    // cleared only for the same id and cursor.
                    if (order != null && orderId.equals(order.orderId) && readCursor.equals(order.readCursor)) {
                        order.unreadCount = 0;
                    }
                }
            };
            GatNativeChat.request(this, StringDecoder.decode("").intern(), params, callback);
        }
    }

    /**
     * Enlarges a spec's text box so that glyphs are not clipped. The height becomes at least 1.45
     * line heights of the font size in source pixels (size × 3). The width gains an inset of at
     * least 18 source pixels, and for centred text the box also moves left by half the inset so
     * the text stays centred. Example: sizeSp 12 and hPx 40 give a height of 52.2 and an inset of
     * max(18, 16.2) = 18, and the box starts 6.1 pixels higher so its vertical centre stays put.
     */
    private void addBuyStrictTextRect(FrameLayout container, TextView text, GatBuyCoinHandoffData.TextSpec spec) {
        float rectHeight = Math.max(spec.hPx, spec.sizeSp * 3.0f * 1.45f);
        float textInset = Math.max(18.0f, spec.sizeSp * 3.0f * 0.45f);
        float rectX = spec.gravity == Gravity.CENTER
                ? spec.xPx - textInset / 2.0f
                : spec.xPx;
        float rectY = spec.yPx - (rectHeight - spec.hPx) / 2.0f;
        addSourceRect(container, text, rectX, rectY, spec.wPx + textInset, rectHeight);
    }

    /**
     * Puts transparent tap targets over the artwork-based buy pages, in source pixels. The back
     * zone is always added; the others depend on the spec's state id. buildBuyHandoffPage calls
     * this after all slices and texts, so these zones sit on top and receive the taps.
     */
    private void addBuyHandoffHotZones(Context context, GatBuyCoinHandoffData.StateSpec state) {
        addHotZone(context, 0f, 118f, 160f, 166f, v -> finishFragment());

        if (StringDecoder.decode("").intern()
                .equals(state.stateId)) {
            addHotZone(context, 321f, 684f, 152f, 82f, v -> {
                 showModal(StringDecoder.decode("").intern(),
                                StringDecoder.decode("").intern());
            });
            addHotZone(context, 638f, 684f, 152f, 82f, v -> {
                mode = MODE_BUY_AMOUNT_INPUT;
                rebuild(context);
            });
            addHotZone(context, 149f, 1960f, 223f, 68f, v -> saveCurrentQrCode(context));
            addHotZone(context, 790f, 1476f, 311f, 472f, v -> capturePaymentProof(context));
            addHotZone(context, 411f, 2186f, 288f, 96f, v -> {
                // A fresh placeholder order from defaultForMode lets the preview detail page
                // render without server data.
                order = CoinOrder.defaultForMode(false, qaPreview);
                mode = MODE_BUY_DETAIL;
                rebuild(context);
            });
        } else if (StringDecoder.decode("").intern()
                .equals(state.stateId)) {
            addHotZone(context, 321f, 646f, 152f, 82f, v -> {
                mode = MODE_BUY_DEFAULT;
                rebuild(context);
            });
            addHotZone(context, 638f, 646f, 152f, 82f, v -> {
                 showModal(StringDecoder.decode("").intern(),
                                StringDecoder.decode("").intern());
            });
            addHotZone(context, 92f, 1376f, 302f, 102f, v -> selectBuyPayMethod(context,
                    StringDecoder.decode("").intern()));
            addHotZone(context, 541f, 1376f, 254f, 102f, v -> selectBuyPayMethod(context,
                    StringDecoder.decode("").intern()));
            addHotZone(context, 440f, 2005f, 223f, 68f, v -> saveCurrentQrCode(context));
            addHotZone(context, 776f, 1502f, 311f, 472f, v -> capturePaymentProof(context));
            addHotZone(context, 397f, 2186f, 288f, 96f, v -> {
                order = CoinOrder.defaultForMode(false, qaPreview);
                mode = MODE_BUY_DETAIL;
                rebuild(context);
            });
        } else if (StringDecoder.decode("").intern()
                .equals(state.stateId)) {
            addHotZone(context, 943f, 172f, 147f, 76f, v -> openTradeSupport());
        }
    }

    /**
     * Draws the labelled button and adds an invisible hot zone with the same listener. The zone is
     * 8 source pixels wider on each side and 26 pixels taller above and below, so taps just
     * outside the artwork still count.
     */
    private void addBuyActionButton(Context context, String label, int bg, float x, float y, float width,
            float height, View.OnClickListener click) {
        TextView button = text(context, label, 16, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setBackgroundResource(bg);
        button.setElevation(px(2));
        button.setOnClickListener(click);
        addSourceRect(content, button, x, y, width, height);
        // Both the button and the zone call `click`. The zone is added after the button and covers
        // it, so in practice the zone receives the tap.
        addHotZone(context, x - 8f, y - 26f, width + 16f, height + 52f, click);
    }

    /**
     * Creates the editable amount field in place of a spec text. rebuild throws the previous
     * EditText away, so the field is refilled from buyAmount, and buyAmountInput is where
     * persistBuyAmountInput reads the typed value back. The box uses the same height rule as
     * addBuyStrictTextRect, plus 36 source pixels of width.
     */
    private void addBuyAmountInput(Context context, GatBuyCoinHandoffData.TextSpec spec) {
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(spec.sizeSp));
        input.setTextColor(spec.color);
        input.setHintTextColor(spec.color);
        input.setHint(spec.value);
        input.setSingleLine(true);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setPadding(0, 0, 0, 0);
        input.setMinHeight(0);
        input.setBackground(null);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Puts the cursor after the restored text, so typing continues at the end.
        if (!buyAmount.isEmpty()) {
            input.setText(buyAmount);
            input.setSelection(input.getText().length());
        }
        buyAmountInput = input;
        float rectHeight = Math.max(spec.hPx, spec.sizeSp * 3.0f * 1.45f);
        float rectX = spec.xPx;
        float rectY = spec.yPx - (rectHeight - spec.hPx) / 2.0f;
        addSourceRect(content, input, rectX, rectY, spec.wPx + 36f, rectHeight);
    }

    private void addBlueButton(Context context, String label, float x, float y, float w, float h, boolean primary) {
        addBlueButton(context, label, x, y, w, h, primary, null);
    }

    /**
     * The x, y, w and h parameters are forwarded unchanged into addView, which reads them as
     * width, height, x and y. Every caller therefore passes width and height first; for example
     * buildDetail draws a 57.7×27-dp button at (89.3, 574.3). The label TextView is the button's
     * only child, which buildSellConfirmation relies on when it recolours the cancel button.
     */
    private void addBlueButton(Context context, String label, float x, float y, float w, float h, boolean primary,
            View.OnClickListener click) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        if (click != null) button.setOnClickListener(click);
        int blue = 0xff58aef4;
        int stroke = primary ? Color.WHITE : 0xff777777;
        button.setBackground(roundRect(primary ? blue : Color.WHITE, 4, stroke, 1));
        button.setElevation(px(3));
        addView(content, button, x, y, w, h);
        TextView text = text(context, label, 16, primary ? Color.WHITE : 0xff001dba, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        button.addView(text, LayoutHelper.createFrame(-1, -1));
    }

    /**
     * Full-width vertical gradient strip starting at design coordinate `top`. The call follows
     * addView's width, height, x, y order.
     */
    private void addBodyGradient(Context context, float top, float height) {
        View gradient = new View(context);
        gradient.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xffd7faff, 0xffa5c9f6}));
        addView(content, gradient, 375, height, 0, top);
    }

    /**
     * Amount panel of the buy form. The top line shows the order amount once buyReady is set and
     * the order has one, otherwise availableAmount. Outside preview, a fixed placeholder replaces
     * the value until buyReady is set.
     */
    private void addBuyPanel(Context context, boolean input) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundResource(R.drawable.im_buy_coin_v4_amount);
        panel.setElevation(px(1));
        addSourceRect(content, panel, 85f, 418f, 961f, 139f);
        // The amount from the server order wins over the market figure only after the order is
        // ready, so a reserved amount is what the user sees while paying.
        String value = buyReady && order != null && !TextUtils.isEmpty(order.amount)
                ? order.amount
                : availableAmount;
        TextView top = text(context, StringDecoder.decode("")
                .intern() + (qaPreview || buyReady ? value : StringDecoder.decode("").intern()), 16,
                0xff000000, false);
        top.setGravity(Gravity.CENTER);
        top.setSingleLine(true);
        top.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(top, LayoutHelper.createFrame(-1, s(25f), Gravity.TOP,
                s(8f), s(4f), s(8f), 0));
        TextView bottom = text(context,
                StringDecoder.decode("")
                        .intern(),
                10, 0xff000000, false);
        bottom.setGravity(Gravity.CENTER);
        panel.addView(bottom, LayoutHelper.createFrame(-1, s(15f), Gravity.BOTTOM, 0f, 0f, 0f, s(2f)));
    }

    private void addBuyTopBar(Context context, String title, float scale) {
        addSourceImage(content, context, R.drawable.im_buy_coin_s1_001, 0, scale * 3f, 1125, 166f, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_exchange_back_arrow, 17f, 20f, 20f, scale + 19f, ImageView.ScaleType.FIT_CENTER).setOnClickListener(v -> finishFragment());
        addClickLayer(content, 0f, scale, 64f, 56f, v -> finishFragment());
        TextView topTitle = text(context, title, 16, Color.WHITE, true);
        topTitle.setGravity(Gravity.CENTER);
        topTitle.setShadowLayer(px(1.4f), px(1f), px(1.2f), 0x99000000);
        addView(content, topTitle, 375f, 30f, 0f, scale + 17f);
    }

    /**
     * Buyer card on the order detail page. `detail` picks between two sets of almost identical
     * coordinates. The card reads the order through currentOrder, so on a fresh screen it may show
     * the placeholder values.
     */
    private void addBuyerPanel(Context context, boolean detail) {
        CoinOrder order = currentOrder(detail);
        float y0 = detail ? 394f : 382.7f;
        float y1 = detail ? 400f : 388.7f;
        View divider = new View(context);
        divider.setBackgroundColor(0xFFE7FCFF);
        addView(content, divider, 375f, 103.7f, 0f, y0);
        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(0xFFEFFEFF, 8f, 0x00FFFFFF, 0));
        addView(content, card, 273.3f, 78f, detail ? 51.3f : 51.7f, y1);
        TextView sellerLabel = text(context, StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true);
        sellerLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, sellerLabel, 110f, 18f, detail ? 64f : 64.3f, detail ? 407.7f : 396.3f);
        addImage(content, context, buyerIconForPayMethod(order.payMethod), 18.7f, 18.7f, detail ? 153f : 153.3f, detail ? 404.3f : 393f, ImageView.ScaleType.FIT_XY);
        TextView realLabel = text(context, StringDecoder._se_v1("").intern(), 12f, 0xFF545454, true);
        realLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, realLabel, 45f, 18f, detail ? 64f : 64.3f, detail ? 441f : 429.7f);
        TextView realName = text(context, order.realName, 12f, 0xFF000000, true);
        realName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, realName, 50f, 18f, detail ? 153f : 153.3f, detail ? 441.3f : 430f);
        FrameLayout proof = new FrameLayout(context);
        proof.setBackground(roundRect(0xFFEFEFEF, 4f, 0x00FFFFFF, 0));
        addView(content, proof, 63.7f, 60.7f, detail ? 246.3f : 246.7f, detail ? 403.7f : 392.3f);
        // Outside preview, the grey proof box becomes a tap target only when the proof key has the
        // expected prefix, and a tap loads the image through viewPaymentProof.
        if (!qaPreview && order.proofKey.startsWith(StringDecoder._se_v1("").intern())) {
            TextView view = text(context, StringDecoder._se_v1("").intern(), 11f, 0xFF001DBA, true);
            view.setGravity(Gravity.CENTER);
            proof.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            proof.setOnClickListener(v -> viewPaymentProof(context));
        }
        TextView note = text(context, StringDecoder._se_v1("").intern(), 8f, 0xFF000000, false);
        note.setGravity(Gravity.CENTER);
        addView(content, note, 60f, 12f, 248f, detail ? 466.7f : 455.3f);
    }

    /**
     * Transparent clickable view over an area given in design dp. With a null listener nothing is
     * added, so callers may pass null.
     */
    private void addClickLayer(FrameLayout parent, float x, float y, float width, float height, View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        View layer = new View(parent.getContext());
        layer.setBackgroundColor(Color.TRANSPARENT);
        layer.setClickable(true);
        layer.setOnClickListener(listener);
        addView(parent, layer, width, height, x, y);
    }

    /**
     * Top summary card with the seller avatar (a sample image in preview), pay-method icon and
     * label, seller name, amount and order id. `pending` selects the side passed to currentOrder
     * and which amount label is shown.
     */
    private void addDetailTopCard(Context context, boolean pending) {
        CoinOrder order = currentOrder(pending);
        FrameLayout card = new FrameLayout(context);
        card.setBackground(gradientRound(0xFFEFFEFF, 0xFF39ABFA, 12f, 0x00FFFFFF, 0));
        addView(content, card, 303f, 115.7f, 35.7f, 151.3f);
        // The preview uses a bundled image, while real orders resolve the seller's avatar or
        // initial through addOrderSellerAvatar.
        if (qaPreview) {
            addImage(content, context, R.drawable.im_sell_coin_s2_006, 55f, 55f, 159.7f, 124f, ImageView.ScaleType.FIT_CENTER);
        } else {
            addOrderSellerAvatar(context, order);
        }
        addImage(content, context, iconForPayMethod(order.payMethod), 18.7f, 18.7f, 47.3f, 157f, ImageView.ScaleType.FIT_XY);
        TextView pay = text(context, payMethodLabel(order.payMethod), 12f, 0xFF000000, false);
        pay.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, pay, 80f, 18f, 71.7f, 157.5f);
        addOrderSellerName(context, order);
        addInfoPair(context, pending ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), order.amount, 136f, qaPreview ? 206f : 213f);
        String orderNoValue = order.orderId;
        addInfoPair(context, StringDecoder._se_v1("").intern(), orderNoValue, 136f, 235f);
    }

    /**
     * Transparent clickable view placed in source pixels. Each later sibling stacks above the
     * earlier ones, so hot zones must be added after the artwork they cover.
     */
    private void addHotZone(Context context, float x, float y, float width, float height, View.OnClickListener listener) {
        View hotZone = new View(context);
        hotZone.setBackgroundColor(Color.TRANSPARENT);
        hotZone.setClickable(true);
        hotZone.setOnClickListener(listener);
        addSourceRect(content, hotZone, x, y, width, height);
    }

    private ImageView addImage(FrameLayout parent, Context context, int drawable, float width, float height, float x, float y, ImageView.ScaleType scale) {
        ImageView image = cutImage(context, drawable, scale);
        addView(parent, image, width, height, x, y);
        return image;
    }

    /**
     * The label is right-aligned so that it ends at rightX. The value always starts at x 153 dp,
     * whatever rightX is.
     */
    private void addInfoPair(Context context, String leftText, String rightText, float rightX, float top) {
        TextView left = text(context, leftText, 12f, 0xFF001DBA, false);
        left.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(content, left, 55f, 18f, rightX - 55f, top);
        TextView right = text(context, rightText, 12f, 0xFF000000, true);
        right.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        right.setSingleLine(true);
        // Values longer than 12 characters, such as long order ids, are squeezed to 88% width so
        // they stay on one line.
        if (rightText.length() > 12) {
            right.setTextScaleX(0.88f);
        }
        addView(content, right, 160f, 18f, 153f, top);
    }

    /**
     * Six fixed lines stacked 13 dp apart inside `parent`, starting 4 dp from its top. Line i sits
     * at 4 + 13·i dp, so the sixth line is at 69 dp.
     */
    private void addNoticeLines(Context context, FrameLayout parent) {
        String[] lines = {
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        };
        for (int i = 0; i < lines.length; i++) {
            TextView line = text(context, lines[i], 7.4f, 0xFF780000, false);
            line.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            line.setSingleLine(true);
            line.setTextScaleX(0.88f);
            // s() keeps each line's offset proportional on wider or narrower screens.
            parent.addView(line, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(13f), Gravity.TOP | Gravity.LEFT, s(3f), s(4 + i * 13), s(2f), 0));
        }
    }

    /**
     * Builds the buy notice panel and returns how many pixels it grew beyond its designed size.
     * buildBuyForm passes that amount to expandNoticeSection to push the payment panel and
     * everything below it down.
     */
    private int addNoticePanel(Context context, boolean pending) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(gradientRound(0xFFD5ECFF, 0xFFA7BDF4, 8f, 0xFFBCCAD5, 1f));
        addSourceRect(content, panel, 86f, 568f, 943f, 824f);
        TextView head = text(context, StringDecoder._se_v1("").intern(), 14f, 0xFF7E1010, true);
        head.setGravity(Gravity.CENTER);
        panel.addView(head, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(27f), Gravity.TOP));
        FrameLayout body = new FrameLayout(context);
        body.setBackground(roundRect(0xFFFFFFFF, 5f, 0xFF999999, 1f));
        body.setPadding(px(9f), px(8f), px(9f), px(8f));
        panel.addView(body, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(239f), Gravity.TOP, s(8f), s(27f), s(8f), 0));
        // This local `content` shadows the field of the same name; only the notice TextView is
        // meant from here to the end of the method.
        TextView content = text(context, StringDecoder._se_v1("").intern(), 11f, 0xFF780000, false);
        content.setLineSpacing(px(3f), 1f);
        body.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        // Grow the body and the panel when the measured text is taller than the fixed body height.
        FrameLayout.LayoutParams bodyParams = (FrameLayout.LayoutParams) body.getLayoutParams();
        content.measure(View.MeasureSpec.makeMeasureSpec(panel.getLayoutParams().width - bodyParams.leftMargin - bodyParams.rightMargin - body.getPaddingLeft() - body.getPaddingRight(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The text is measured against the body's inner width (panel width minus body margins and
        // padding). Example: if it needs 760 pixels of text plus padding and the body is 717
        // pixels tall, 43 pixels are added to both the body and the panel.
        int extraHeight = Math.max(0, content.getMeasuredHeight() + body.getPaddingTop() + body.getPaddingBottom() - bodyParams.height);
        bodyParams.height += extraHeight;
        panel.getLayoutParams().height += extraHeight;
        return extraHeight;
    }

    /**
     * Resolves the seller through orderSeller, or else builds a throwaway TL_user from the order's
     * seller id and display name. A user with a real profile photo gets a BackupImageView avatar;
     * anyone else gets the first character of the name on a green circle.
     */
    private void addOrderSellerAvatar(Context context, CoinOrder order) {
        TLRPC.User sellerUser = orderSeller(order);
        if (sellerUser == null) {
            TLRPC.TL_user fallback = new TLRPC.TL_user();
            fallback.id = order.sellerUserId;
            fallback.first_name = orderSellerName(order);
            sellerUser = fallback;
        }
        // Only a TL_userProfilePhoto with a non-zero photo id counts as a real photo, which is
        // what applyCoinOrder builds from the payload's seller object.
        if (sellerUser.photo instanceof TLRPC.TL_userProfilePhoto && sellerUser.photo.photo_id != 0) {
            AvatarDrawable avatarDrawable = new AvatarDrawable();
            avatarDrawable.setInfo(currentAccount, sellerUser);
            BackupImageView avatarView = new BackupImageView(context);
            avatarView.getImageReceiver().setCurrentAccount(currentAccount);
            avatarView.setRoundRadius(px(27.5f));
            avatarView.setForUserOrChat(sellerUser, avatarDrawable);
            addView(content, avatarView, 55f, 55f, 159.7f, 124f);
            return;
        }
        String name = orderSellerName(order);
        // offsetByCodePoints takes one whole code point, so a name starting with an emoji or
        // another surrogate pair is not cut in half. An empty name falls back to a fixed
        // placeholder.
        TextView avatar = text(context, TextUtils.isEmpty(name) ? StringDecoder._se_v1("").intern() : name.substring(0, name.offsetByCodePoints(0, 1)), 18f, 0xFFFFFFFF, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(gradientRound(0xFF99D158, 0xFF41BD46, 28f, 0, 0));
        avatar.setContentDescription(StringDecoder._se_v1("").intern() + name);
        addView(content, avatar, 55f, 55f, 159.7f, 124f);
    }

    /**
     * Seller name under the avatar, up to two lines with an ellipsis. The preview uses 12 dp text;
     * real names use 11 dp.
     */
    private void addOrderSellerName(Context context, CoinOrder order) {
        TextView name = text(context, orderSellerName(order), qaPreview ? 12f : 11f, 0xFF000000, false);
        name.setGravity(Gravity.CENTER);
        name.setIncludeFontPadding(false);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, name, 270f, 32f, 52.5f, 179f);
    }

    private void addPaymentChip(Context context, boolean selected, float x, float y, String label, int logo, boolean shadow) {
        addPaymentChip(context, selected, x, y, label, logo, shadow, null);
    }

    /**
     * The radio is drawn 26.7 dp left of the chip and 4 dp lower. With a listener, the radio, the
     * chip and a larger click layer (30 dp further left, 3 dp higher, 34 dp tall) all call it.
     * Without a listener the chip still swallows taps because it is set clickable.
     */
    private void addPaymentChip(Context context, boolean selected, float x, float y, String label, int logo, boolean shadow, View.OnClickListener listener) {
        FrameLayout radio = addRadio(context, x - 26.7f, y + 4f, selected);
        if (listener != null) {
            radio.setClickable(true);
            radio.setOnClickListener(listener);
        }
        FrameLayout chip = new FrameLayout(context);
        chip.setClickable(true);
        if (listener != null) {
            chip.setOnClickListener(listener);
        }
        chip.setBackground(roundRect(selected ? 0xFF4AA7F6 : 0xFFFFFFFF, 4f, selected ? 0xFFFFFFFF : 0xFF777777, 1f));
        chip.setElevation(px(2f));
        // `shadow` widens the chip from 59.7 to 73.7 dp, and the click layer grows from 94 to 108
        // dp to match.
        addView(content, chip, shadow ? 73.7f : 59.7f, 26.7f, x, y);
        chip.addView(cutImage(context, logo, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(18.5f), s(18.5f), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(6f), 0, 0, 0));
        TextView labelView = text(context, label, 12f, selected ? 0xFFFFFFFF : 0xFF001DBA, true);
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        chip.addView(labelView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, s(28f), 0, 0, 0));
        if (listener != null) {
            addClickLayer(content, x - 30f, y - 3f, shadow ? 108f : 94f, 34f, listener);
        }
    }

    /**
     * Payment panel of the buy form. Which chip artwork, chip position and QR placement is used
     * depends on whether selectedPayMethod equals the string tested into `wechat`. The save button
     * and a larger hot zone around it both call saveCurrentQrCode.
     */
    private void addPaymentPanel(Context context, boolean buy) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundResource(R.drawable.im_buy_coin_v4_payment);
        panel.setElevation(px(1f));
        addSourceRect(content, panel, 58f, 1401f, 1039f, 115f);
        TextView panelTitle = text(context, StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true);
        addSourceRect(panel, panelTitle, 37f, 3f, 260f, 55f);
        // Any value other than the tested string falls to the second method's artwork, so an
        // unknown pay method is shown as that one.
        boolean wechat = StringDecoder._se_v1("").intern().equals(selectedPayMethod);
        FrameLayout chip = new FrameLayout(context);
        chip.setBackgroundResource(wechat ? R.drawable.im_buy_coin_v4_wechat : R.drawable.im_buy_coin_v4_alipay);
        chip.setElevation(px(2f));
        addSourceRect(content, chip, wechat ? 473f : 442f, wechat ? 1416f : 1408f, wechat ? 179f : 221f, 80f);
        chip.addView(cutImage(context, wechat ? R.drawable.im_buy_coin_wechat_icon : R.drawable.im_buy_coin_alipay_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(18.5f), s(18.5f), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(6f), 0, 0, 0));
        TextView chipText = text(context, wechat ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 12f, wechat ? 0xFF001DBA : 0xFFFFFFFF, true);
        chipText.setGravity(Gravity.CENTER);
        chip.addView(chipText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, s(28f), 0, s(4f), 0));
        // The same flag picks the QR card size, the sample QR in preview, and slightly different
        // positions.
        addQrCard(context, wechat, wechat ? 33.666668f : 34.333332f, wechat ? 517f : 511.66666f);
        addUploadCard(context, 244.66667f, 510f);
        TextView save = text(context, StringDecoder._se_v1("").intern(), 10f, 0xFF001DBA, true);
        save.setGravity(Gravity.CENTER);
        save.setBackgroundResource(R.drawable.im_buy_coin_v4_save);
        save.setElevation(px(1f));
        save.setOnClickListener(v -> saveCurrentQrCode(context));
        addSourceRect(content, save, 151f, 2047f, 216f, 55f);
        addHotZone(context, 140f, 2008f, 238f, 133f, v -> saveCurrentQrCode(context));
    }

    /**
     * Progress step caption. The second line is drawn only when topText is non-empty, so the three
     * later steps pass "" and 0 for its position.
     */
    private void addProgressLabel(Context context, String title, String topText, float x, float height, float textHeight) {
        TextView titleView = text(context, title, 8f, 0xFF404040, false);
        titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, titleView, 75f, 12f, x, height);
        if (topText.length() > 0) {
            TextView tipView = text(context, topText, 8f, 0xFF404040, false);
            tipView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tipView.setSingleLine(true);
            addView(content, tipView, 95f, 12f, x, textHeight);
        }
    }

    /**
     * Four-step progress strip. completedProgressSteps chooses how many dots ProgressLineView
     * fills, and only the first step shows the order's creation time under its caption. `half`
     * selects the sell-layout coordinates.
     */
    private void addProgressPanel(Context context, boolean half) {
        float top = half ? 296.7f : 285.0f;
        FrameLayout progressPanel = new FrameLayout(context);
        progressPanel.setBackground(roundRect(-1048833, 8.0f, 16777215, 0.0f));
        addView(content, progressPanel, 303.7f, half ? 76.0f : 73.7f, half ? 35.7f : 35.3f, top);

        TextView title = text(context, StringDecoder._se_v1("").intern(), 12.0f, Color.BLACK, false);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, title, 90.0f, 18.0f, half ? 43.7f : 43.3f, half ? 303.7f : 292.0f);

        CoinOrder progressOrder = currentOrder(half);
        // ProgressLineView clamps the count to 1..4, so even a placeholder order shows the first
        // step as done.
        ProgressLineView line = new ProgressLineView(context, completedProgressSteps(progressOrder));
        addView(content, line, 270.0f, 24.0f, half ? 49.0f : 48.0f, half ? 331.7f : 320.0f);

        // The preview shows a fixed sample time instead of the order's createdAt.
        String createdAt = qaPreview ? StringDecoder._se_v1("").intern() : progressOrder.createdAt;
        addProgressLabel(context, StringDecoder._se_v1("").intern(), createdAt, half ? 42.3f : 42.0f, half ? 324.0f : 312.3f, half ? 361.0f : 347.0f);
        addProgressLabel(context, StringDecoder._se_v1("").intern(), "", half ? 113.7f : 113.3f, half ? 324.0f : 312.3f, 0.0f);
        addProgressLabel(context, half ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), "", half ? 197.3f : 202.3f, half ? 324.0f : 312.3f, 0.0f);
        addProgressLabel(context, StringDecoder._se_v1("").intern(), "", half ? 278.7f : 278.3f, half ? 324.0f : 312.3f, 0.0f);
    }

    /**
     * Picks the QR image in priority order: a decoded bitmap, then a URL loaded by BackupImageView
     * (both only once buyReady is set), then the bundled sample in preview. Without a bitmap or
     * URL, a bordered placeholder shows a text that depends on loadingPaymentQr and buyReady.
     * Tapping the card retries loadPaymentQr, which returns early while a load runs or the order
     * is not ready.
     */
    private void addQrCard(Context context, boolean half, float x, float y) {
        FrameLayout purchaseQrCard = new FrameLayout(context);
        addView(content, purchaseQrCard, half ? 109.333336f : 104.0f, half ? 148.66667f : 155.66667f, x, y);
        paymentQrView = new BackupImageView(context);
        paymentQrView.getImageReceiver().setAspectFit(true);
        if (buyReady && paymentQrBitmap != null) {
            paymentQrView.setImageBitmap(paymentQrBitmap);
        } else if (buyReady && paymentQrUrl.length() > 0) {
            // The URL load is sized to about 1280 physical pixels: dividing by density gives dp,
            // for example 426 at density 3, and max keeps the size at least 1. The size is used
            // twice to build the image filter string.
            int size = Math.max(1, (int) (1280 / AndroidUtilities.density));
            paymentQrView.setImage(paymentQrUrl, size + StringDecoder._se_v1("").intern() + size, null);
        } else if (qaPreview) {
            paymentQrView.setImageResource(half ? R.drawable.im_buy_coin_qr_wechat : R.drawable.im_buy_coin_qr_alipay);
        }
        purchaseQrCard.addView(paymentQrView, LayoutHelper.createFrame(-1, -1.0f));
        // Placeholder text while no QR code is available
        if (!qaPreview && paymentQrBitmap == null && paymentQrUrl.length() == 0) {
            purchaseQrCard.setBackground(roundRect(-1, 5.0f, -6710887, 1.0f));
            TextView overlay = text(context, !loadingPaymentQr && buyReady ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 11.0f, -16769606, false);
            overlay.setGravity(Gravity.CENTER);
            purchaseQrCard.addView(overlay, LayoutHelper.createFrame(-1, -1.0f));
        }
        purchaseQrCard.setOnClickListener(view -> loadPaymentQr(context));

    }

    /**
     * Round radio at the given design position. A selected radio gets an 11-dp filled dot centred
     * inside.
     */
    private FrameLayout addRadio(Context context, float centerX, float centerY, boolean selected) {
        FrameLayout radio = new FrameLayout(context);
        radio.setBackground(oval(-1, -7697782, 1.0f));
        radio.setElevation(px(2.0f));
        addView(content, radio, 19.3f, 19.7f, centerX, centerY);
        if (selected) {
            View fill = new View(context);
            fill.setBackground(oval(-11884554, -11884554, 0.0f));
            radio.addView(fill, LayoutHelper.createFrame(s(11.0f), s(11.0f), Gravity.CENTER));
        }
        return radio;
    }

    private void addSegmentButton(Context context, String value, float x, float y, boolean selected, View.OnClickListener onClick) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(onClick);
        button.setBackground(roundRect(selected ? -11884554 : -723724, 4.0f, selected ? -1 : -9474193, 1.0f));
        button.setElevation(px(3.0f));
        addView(content, button, 50.0f, 21.7f, x, y);
        TextView text = text(context, value, 12.0f, selected ? -1 : -16769606, false);
        text.setGravity(Gravity.CENTER);
        button.addView(text, LayoutHelper.createFrame(-1, -1.0f));
    }

    /**
     * Artwork-page version of the sell amount input. Like the buy input it is rebuilt each time
     * and refilled from sellAmount, and sellAmountInput is where persistSellAmountInput reads the
     * text back. Only decimal numbers can be typed.
     */
    private void addSellAmountInput(Context context, GatSellCoinHandoffData.TextSpec input) {
        EditText edit = new EditText(context);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(input.sizeSp));
        edit.setTextColor(input.color);
        edit.setHintTextColor(input.color);
        edit.setHint(input.value);
        edit.setSingleLine(true);
        edit.setIncludeFontPadding(false);
        edit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The left padding of 20 source pixels keeps the text clear of the input artwork's left
        // edge.
        edit.setPadding(AndroidUtilities.dp(sourceSize(20.0f)), 0, 0, 0);
        edit.setMinHeight(0);
        edit.setBackground(null);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        edit.setLetterSpacing(0.2f);
        if (sellAmount.length() > 0) {
            edit.setText(sellAmount);
            edit.setSelection(edit.getText().length());
        }
        sellAmountInput = edit;
        addSourceRect(content, edit, 143.0f, 650.0f, 768.0f, 90.0f);
    }

    /**
     * Draws the balance panel and input artwork, the available amount line from
     * sellAvailableAmount, and a small right-aligned caption under the input. buildSellHandoffPage
     * later brings sellAmountInput to the front, because these images are added after it.
     */
    private void addSellBalancePanel(Context context) {
        addSourceImage(
                content,
                context,
                R.drawable.im_sell_coin_balance_panel,
                61.0f,
                541.0f,
                995.0f,
                283.0f,
                ImageView.ScaleType.FIT_XY
        );
        addSourceImage(
                content,
                context,
                R.drawable.im_sell_form_amount_input,
                143.0f,
                649.0f,
                768.0f,
                109.0f,
                ImageView.ScaleType.FIT_XY
        );
        addSellBalanceText(
                context,
                StringDecoder._se_v1("").intern()
                        + sellAvailableAmount,
                153.0f,
                584.0f,
                755.0f,
                49.0f
        );

        TextView sourceCopy = text(
                context,
                StringDecoder._se_v1("").intern(),
                10.0f,
                -13750738,
                false
        );
        sourceCopy.setTypeface(AndroidUtilities.getTypeface(
                StringDecoder._se_v1("").intern()
        ));
        sourceCopy.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        sourceCopy.setIncludeFontPadding(false);
        addSourceRect(content, sourceCopy, 708.0f, 761.0f, 200.0f, 41.0f);
    }

    /**
     * Single-line balance text placed in source pixels. When the text is wider than the box minus
     * 8 source pixels, the font size is reduced in proportion; for example, 600 pixels of text in
     * 500 pixels of room scale the size by 5/6.
     */
    private void addSellBalanceText(
            Context context,
            String value,
            float sourceLeft,
            float sourceTop,
            float sourceWidth,
            float sourceHeight
    ) {
        TextView text = text(context, value, 12.0f, Color.BLACK, false);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        text.setTypeface(AndroidUtilities.getTypeface(
                StringDecoder._se_v1("").intern()
        ));
        text.setSingleLine(true);
        text.setIncludeFontPadding(false);
        // Shrink the text so it fits into the available width
        float textWidth = text.getPaint().measureText(value);
        // This comparison is done in raw pixels, because measureText returns pixels and dp()
        // converts the scaled design width into pixels.
        float availableWidth = AndroidUtilities.dp(sourceSize(sourceWidth - 8.0f));
        if (textWidth > availableWidth) {
            text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    text.getTextSize() * availableWidth / textWidth);
        }
        addSourceRect(content, text, sourceLeft, sourceTop, sourceWidth, sourceHeight);
    }

    /**
     * Fallback sell-form choice panel. The `half` layout draws two pay-method chips with their
     * radios, and the other layout draws two plain options, always with the first one marked as
     * selected.
     */
    private void addSellChoicePanel(Context context, String value, float y, boolean half) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(-1377281, 8.0f, 16777215, 0.0f));
        addView(content, panel, 273.7f, 64.0f, 51.0f, y);
        TextView title = text(context, value, 12.0f, -16769606, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, title, 115.0f, 18.0f, half ? 64.0f : 63.7f, y + 10.0f);

        if (half) {
            addPaymentChip(context, true, 90.0f, y + 29.7f, StringDecoder._se_v1("").intern(), R.drawable.im_buy_coin_alipay_icon, true);
            addRadio(context, 211.7f, y + 33.7f, false);
            addPaymentChip(context, false, 238.3f, y + 30.0f, StringDecoder._se_v1("").intern(), R.drawable.im_buy_coin_wechat_icon, false);
        } else {
            addRadio(context, 65.0f, y + 30.7f, true);
            addSimpleOption(context, StringDecoder._se_v1("").intern(), 93.7f, y + 29.7f, true);
            addRadio(context, 212.0f, y + 32.4f, false);
            addSimpleOption(context, StringDecoder._se_v1("").intern(), 244.0f, y + 29.7f, false);
        }

    }

    /**
     * Modal overlay for the two sell-detail actions; which one is chosen by whether
     * sellDetailConfirmation equals the receipt value. The clickable overlay covers the full
     * 1125×2436 source area, so taps do not reach the page underneath. The order id is captured
     * when the overlay is drawn, so the confirm handler can tell whether the order changed in the
     * meantime.
     */
    private void addSellDetailConfirmation(Context context) {
        boolean receiptConfirmation =
                StringDecoder._se_v1("").intern().equals(sellDetailConfirmation);
        String targetOrderId = currentOrder(true).orderId;
        FrameLayout overlay = new FrameLayout(context);
        overlay.setClickable(true);

        View scrim = new View(context);
        scrim.setBackgroundColor(0x66000000);
        // The scrim starts at y 314, below the title bar artwork, and the overlay itself spans the
        // whole page.
        addSourceRect(overlay, scrim, 0.0f, 314.0f, 1125.0f, 2122.0f);
        addSourceRect(content, overlay, 0.0f, 0.0f, 1125.0f, 2436.0f);

        int dialogResource = receiptConfirmation
                ? R.drawable.im_sell_detail_release_dialog
                : R.drawable.im_sell_detail_cancel_dialog;
        addSourceImage(
                overlay,
                context,
                dialogResource,
                102.0f,
                1070.0f,
                893.0f,
                465.0f,
                ImageView.ScaleType.FIT_XY
        );

        sellDetailText(
                overlay,
                context,
                receiptConfirmation
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern(),
                232.0f,
                1097.0f,
                633.0f,
                85.0f,
                16.0f,
                -5439488,
                true,
                Gravity.CENTER
        );
        TextView message = sellDetailText(
                overlay,
                context,
                receiptConfirmation
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern(),
                152.0f,
                1070.0f + (receiptConfirmation ? 136.0f : 120.0f),
                785.0f,
                receiptConfirmation ? 111.0f : 180.0f,
                16.0f,
                -16751175,
                true,
                Gravity.CENTER
        );
        // sellDetailText made the text single-line and may have squeezed it horizontally. Both are
        // undone here so that the message wraps to three lines at 14 dp.
        message.setTextScaleX(1.0f);
        message.setSingleLine(false);
        message.setMaxLines(3);
        message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(14.0f));

        sellDetailButton(
                overlay,
                context,
                StringDecoder._se_v1("").intern(),
                212.0f,
                1397.0f,
                false,
                true,
                view -> {
                    // The cancel button only clears the confirmation state. The rebuild redraws
                    // the page without the overlay.
                    sellDetailConfirmation = "";
                    rebuild(context);
                }
        );
        sellDetailButton(
                overlay,
                context,
                receiptConfirmation ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                583.0f,
                1397.0f,
                true,
                !submitting,
                view -> {
                    // The enabled look was fixed when the overlay was drawn, so this repeats the
                    // check in case a request started since.
                    if (submitting) {
                        return;
                    }
                    // The order may have changed while the dialog was open
                    CoinOrder currentOrder = currentOrder(true);
                    // Continues only for the same order and while the action is still allowed.
                    // Otherwise the dialog closes and a notice explains why.
                    boolean canContinue = targetOrderId.equals(currentOrder.orderId)
                            && (receiptConfirmation
                            ? currentOrder.canConfirmReceipt
                            : canCancelSellOrder(currentOrder));
                    if (!canContinue) {
                        sellDetailConfirmation = "";
                        rebuild(context);
                        showModal(
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern()
                        );
                        return;
                    }
                    sellDetailConfirmation = "";
                    // The preview applies the result locally: both actions become unavailable, and
                    // a confirmed receipt moves progress to step 4.
                    if (qaPreview) {
                        currentOrder.status = receiptConfirmation
                                ? StringDecoder._se_v1("").intern()
                                : StringDecoder._se_v1("").intern();
                        currentOrder.canConfirmReceipt = false;
                        currentOrder.canCancel = false;
                        if (receiptConfirmation) {
                            currentOrder.progressStep = 4;
                        }
                        rebuild(context);
                    } else {
                        // Both requests set submitting before they are sent, so this rebuild draws
                        // the buttons disabled until the reply rebuilds the page again.
                        if (receiptConfirmation) {
                            confirmCoinSellReceipt(context);
                        } else {
                            cancelCoinOrder(context);
                        }
                        rebuild(context);
                    }
                }
        );

    }

    /**
     * Tap targets for the artwork sell pages, in source pixels. On the order-detail state, the
     * cancel and confirm zones are added only when canCancelSellOrder or canConfirmReceipt allows
     * them, matching the button artwork that buildSellHandoffPage hides.
     */
    private void addSellHandoffHotZones(Context context, GatSellCoinHandoffData.StateSpec state) {
        addHotZone(context, 0.0f, 148.0f, 170.0f, 166.0f, view -> finishFragment());
        if (StringDecoder._se_v1("").intern().equals(state.stateId)) {
            addHotZone(context, 165.0f, 1760.0f, 312.0f, 112.0f, view -> selectSellPayMethod(context, StringDecoder._se_v1("").intern()));
            addHotZone(context, 601.0f, 1760.0f, 324.0f, 112.0f, view -> selectSellPayMethod(context, StringDecoder._se_v1("").intern()));
            addHotZone(context, 446.0f, 1968.0f, 203.0f, 111.0f, view -> openSellConfirmation(context));
        } else if (StringDecoder._se_v1("").intern().equals(state.stateId)) {
            addHotZone(context, 943.0f, 246.0f, 158.0f, 70.0f, view -> openTradeSupport());
            CoinOrder actionOrder = currentOrder(true);
            // actionOrder comes from currentOrder, so before the detail loads these checks run on
            // placeholder defaults, which allow neither action.
            if (canCancelSellOrder(actionOrder)) {
                addHotZone(context, 265.0f, 1720.0f, 183.0f, 92.0f, view -> openSellDetailConfirmation(context, false));
            }
            if (actionOrder.canConfirmReceipt) {
                addHotZone(context, 700.0f, 1720.0f, 183.0f, 92.0f, view -> openSellDetailConfirmation(context, true));
            }
        }

    }

    /**
     * Fallback sell-form notice: a titled panel with a bordered card holding the six lines from
     * addNoticeLines.
     */
    private void addSellNoticePanel(Context context) {
        FrameLayout noticePanel = new FrameLayout(context);
        noticePanel.setBackground(roundRect(-855310, 8.0f, 16777215, 0.0f));
        addView(content, noticePanel, 321.0f, 128.7f, 25.7f, 301.3f);

        TextView title = text(context, StringDecoder._se_v1("").intern(), 10.0f, -8515568, false);
        title.setGravity(Gravity.CENTER);
        addView(content, title, 70.0f, 16.0f, 149.7f, 310.0f);

        FrameLayout lineCard = new FrameLayout(context);
        lineCard.setBackground(roundRect(-1, 5.0f, -6710887, 1.0f));
        addView(content, lineCard, 304.3f, 93.3f, 35.0f, 325.3f);
        addNoticeLines(context, lineCard);
    }

    /**
     * Lays out the five sell instructions over the notice artwork so that each item's first-line
     * ink top lands on its designed y (items[i] + 81 source pixels), and returns the total pixels
     * the layout grew. An item that wraps to more lines than visibleLines allows pushes every
     * later item down by stepPx per extra line through `shift`. The panel height grows by the same
     * amount, and the caller moves everything below with expandNoticeSection.
     */
    private int addSellNoticeText(Context context) {
        ImageView panel = addSourceImage(
                content,
                context,
                R.drawable.im_sell_form_notice_panel,
                65.0f,
                850.0f,
                987.0f,
                713.0f,
                ImageView.ScaleType.FIT_XY
        );
        TextView title = text(context, StringDecoder._se_v1("").intern(), 12.0f, -8515568, true);
        title.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        addSourceRect(content, title, 478.0f, 866.0f, 160.0f, 52.0f);

        // Height of one text row. It is also used as the line spacing, so each wrapped line
        // advances exactly this many pixels whatever the font metrics.
        int stepPx = px(24.0f);
        int[] items = { 873, 948, 1029, 1105, 1253 };
        int[] visibleLines = { 1, 1, 1, 2, 3 };
        float[][] dividerYs = {
                {923.5f},
                {1007.5f},
                {1083.5f},
                {1158.5f, 1235.5f},
                {1304.5f, 1384.5f}
        };
        // Per-item letter spacing in em, indexed the same way as the instruction list.
        float[] letterSpacingEm = { 0.025f, 0.025f, 0.0f, -0.005f, -0.005f };
        int shift = 0;
        for (int index = 0; index < SELL_COIN_INSTRUCTIONS.length; index++) {
            // The first three characters of each entry are dropped, and the running number is
            // drawn separately as `dot` with its own style.
            String raw = SELL_COIN_INSTRUCTIONS[index].substring(3);
            TextView value = text(context, raw, 12.0f, -8912896, false);
            String typeface = StringDecoder._se_v1("").intern();
            value.setTypeface(AndroidUtilities.getTypeface(typeface));
            value.setIncludeFontPadding(false);
            value.setLetterSpacing(letterSpacingEm[index]);
            value.setLineSpacing(stepPx - value.getPaint().getFontMetricsInt(null), 1.0f);
            // The first three items start 7 source pixels further right than the last two.
            float left = index < 3 ? 147.0f : 140.0f;
            FrameLayout.LayoutParams valueParams = LayoutHelper.createFrame(
                    sourceSize(1019.0f - left),
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT | Gravity.TOP
            );
            valueParams.leftMargin = AndroidUtilities.dp(sourceSize(left));
            content.addView(value, valueParams);
            value.measure(
                    View.MeasureSpec.makeMeasureSpec(valueParams.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            Rect ink = new Rect();
            value.getPaint().getTextBounds(raw, 0, raw.length(), ink);
            // ink.top is negative (above the baseline), so subtracting the first line's baseline
            // and ink.top puts the visible top of the text exactly at the target y plus any shift
            // from earlier items.
            valueParams.topMargin = AndroidUtilities.dp(sourceSize(items[index] + 81))
                    + shift
                    - value.getLayout().getLineBaseline(0)
                    - ink.top;
            // The height is fixed to the measured height so that later reads of valueParams.height
            // see the wrapped size.
            valueParams.height = value.getMeasuredHeight();

            TextView dot = text(context, (index + 1) + StringDecoder._se_v1("").intern(), 10.666667f, -8912896, false);
            dot.setTypeface(AndroidUtilities.getTypeface(typeface));
            dot.setIncludeFontPadding(false);
            dot.setLetterSpacing(0.004f);
            FrameLayout.LayoutParams dotParams = LayoutHelper.createFrame(
                    sourceSize(30.0f),
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT | Gravity.TOP
            );
            dotParams.leftMargin = AndroidUtilities.dp(sourceSize(110.0f));
            content.addView(dot, dotParams);
            dot.measure(
                    View.MeasureSpec.makeMeasureSpec(dotParams.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            // Puts the number's baseline on the baseline of the item's first line, whatever the
            // two font sizes are.
            dotParams.topMargin = valueParams.topMargin
                    + value.getLayout().getLineBaseline(0)
                    - dot.getBaseline();
            dotParams.height = dot.getMeasuredHeight();

            // Draws one dashed divider under each rendered line, except the last line of the last
            // item.
            int used = value.getLineCount();
            for (int line = 0; line < used; line++) {
                // The last item's final line gets no divider.
                if (index == SELL_COIN_INSTRUCTIONS.length - 1 && line == used - 1) {
                    continue;
                }
                View divider = new View(context);
                GradientDrawable dividerDraw = new GradientDrawable();
                dividerDraw.setShape(GradientDrawable.LINE);
                dividerDraw.setStroke(Math.max(1, AndroidUtilities.dp(0.5f)), -6710887, AndroidUtilities.density * sf(4.0f / 3.0f), AndroidUtilities.density * sf(1.0f));
                divider.setBackground(dividerDraw);
                FrameLayout.LayoutParams dividerParams = LayoutHelper.createFrame(
                        sourceSize(923.0f),
                        1,
                        Gravity.LEFT | Gravity.TOP
                );
                dividerParams.leftMargin = AndroidUtilities.dp(sourceSize(98.0f));
                int baseline = valueParams.topMargin
                        + value.getLayout().getLineBaseline(line)
                        + value.getLayout().getLineDescent(line);
                // A designed divider position is used where one exists, but never less than 2
                // pixels below that line's descent. Lines beyond the designed list get a divider 4
                // pixels below their descent.
                float[] y = dividerYs[index];
                if (line < y.length) {
                    dividerParams.topMargin = Math.max(
                            AndroidUtilities.dp(sourceSize(y[line] + 81.0f)) + shift,
                            baseline + px(2.0f)
                    );
                } else {
                    dividerParams.topMargin = baseline + px(4.0f);
                }
                content.addView(divider, dividerParams);
            }
            // Example: item 4 allows 2 lines, so if it wraps to 3, every later item moves down by
            // one stepPx.
            shift += Math.max(0, used - visibleLines[index]) * stepPx;
            // Only the last item gets the user's chat font scale, after its dividers are placed.
            // If that makes it taller, the difference is added to shift as well, so the panel and
            // the views below make room for it.
            if (index == SELL_COIN_INSTRUCTIONS.length - 1) {
                int rows = valueParams.height;
                GatChatAppearanceSettings.applyFontScale(value, currentAccount);
                value.measure(
                        View.MeasureSpec.makeMeasureSpec(valueParams.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                valueParams.height = Math.max(rows, value.getMeasuredHeight());
                shift += valueParams.height - rows;
            }
        }
        // The notice artwork stretches with the text, since it uses FIT_XY.
        panel.getLayoutParams().height += shift;
        return shift;
    }

    /**
     * Draws the two live pay-method options over the sell form, at fixed source coordinates, in
     * place of the artwork slices that buildSellHandoffPage skips.
     */
    private void addSellOptionControls(Context context) {
        addSellPayMethodOption(
                context,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                R.drawable.im_sell_coin_s1_027,
                249.0f,
                1762.0f,
                229.0f,
                90.0f,
                282.0f,
                1778.0f,
                62.0f,
                62.0f,
                169.0f,
                1774.0f,
                R.drawable.im_sell_coin_s1_016,
                345.0f,
                1789.0f,
                90.0f,
                35.0f
        );
        addSellPayMethodOption(
                context,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                R.drawable.im_sell_coin_s1_025,
                695.0f,
                1763.0f,
                217.0f,
                90.0f,
                708.0f,
                1773.0f,
                63.0f,
                63.0f,
                614.0f,
                1774.0f,
                R.drawable.im_sell_coin_s1_020,
                781.0f,
                1790.0f,
                115.0f,
                35.0f
        );
    }

    /**
     * 52.2 equals 12-dp text × 3 × 1.45, the same minimum height that addSellStrictTextRect
     * computes for 12-dp text. The box is centred vertically on the given rect and widened by 9
     * source pixels on each side.
     */
    private void addSellOptionTextRect(TextView view, float centerX, float centerY, float width, float height) {
        float srcHeight = 52.2f;
        addSourceRect(content, view, centerX - 9.0f, centerY - (srcHeight - height) / 2.0f, width + 18.0f, srcHeight);
    }

    /**
     * One pay-method option: background, method icon, round badge and check icon, plus a label.
     * Selected and unselected states swap the background, check image and label colour.
     */
    private void addSellPayMethodOption(Context context, String id, String label, int iconResId, float bgX, float bgY, float bgW, float bgH, float iconX, float iconY, float iconW, float iconH, float badgeX, float badgeY, int badgeResId, float textCenterX, float textCenterY, float textW, float textH) {
        // An option counts as selected only after the user has chosen a method (the flag starts
        // true) and its id equals selectedSellPayMethod.
        boolean selected = userSelectedSellPayMethod && id.equals(selectedSellPayMethod);
        addSourceImage(
                content,
                context,
                selected ? R.drawable.im_sell_coin_s1_024 : R.drawable.im_sell_coin_s1_026,
                bgX,
                bgY,
                bgW,
                bgH,
                ImageView.ScaleType.FIT_XY
        );
        addSourceImage(content, context, iconResId, iconX, iconY, iconW, iconH, ImageView.ScaleType.FIT_CENTER);
        addSourceImage(content, context, badgeResId, badgeX, badgeY, 67.0f, 67.0f, ImageView.ScaleType.FIT_CENTER);
        addSourceImage(
                content,
                context,
                selected ? R.drawable.im_sell_coin_s1_017 : R.drawable.im_sell_coin_s1_021,
                badgeX + 14.0f,
                badgeY + 13.0f,
                37.0f,
                37.0f,
                ImageView.ScaleType.FIT_CENTER
        );
        TextView title = text(context, label, 12.0f, selected ? -1 : -16769606, true);
        title.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        title.setLetterSpacing(StringDecoder._se_v1("").intern().equals(id) ? 0.1f : 0.075f);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setIncludeFontPadding(false);
        addSellOptionTextRect(title, textCenterX, textCenterY, textW, textH);
    }

    /**
     * Receipt notice under the paid band of the sell detail. It measures the body text at its
     * fixed width, grows the body and the panel artwork by any excess, and returns that excess so
     * buildSellDetail can grow the band and move the confirm button.
     */
    private int addSellReceiptNotice(Context context) {
        ImageView panel = addSourceImage(
                content,
                context,
                R.drawable.im_sell_detail_notice_panel,
                20.0f,
                1528.0f,
                1086.0f,
                234.0f,
                ImageView.ScaleType.FIT_XY
        );
        TextView title = text(context, StringDecoder._se_v1("").intern(), 12.0f, -7340032, true);
        title.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        title.setLetterSpacing(0.1f);
        title.setGravity(Gravity.CENTER);
        addSourceRect(content, title, 486.0f, 1530.0f, 100.0f, 52.0f);
        TextView body = text(context, StringDecoder._se_v1("").intern(), 12.0f, -8650752, false);
        body.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        body.setLetterSpacing(0.1f);
        body.setLineSpacing(px(6.0f), 1.0f);
        addSourceRect(content, body, 57.0f, 1612.0f, 1013.0f, 102.0f);
        body.measure(
                View.MeasureSpec.makeMeasureSpec(body.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        // Example: a body measured at 380 pixels in a 340-pixel box returns 40, and both heights
        // grow by 40.
        int delta = Math.max(0, body.getMeasuredHeight() - body.getLayoutParams().height);
        body.getLayoutParams().height += delta;
        panel.getLayoutParams().height += delta;
        return delta;
    }

    private void addSellSplitOption(Context context, boolean split, String label, int backgroundResId, float bgX, float bgY, float bgW, float bgH, float iconX, float iconY, int iconResId, float textCenterX, float textCenterY, float textW, float textH) {
        boolean selected = userSelectedSellSplit && sellSplit == split;
        addSourceImage(
                content,
                context,
                selected ? R.drawable.im_sell_coin_s1_024 : backgroundResId,
                bgX,
                bgY,
                bgW,
                bgH,
                ImageView.ScaleType.FIT_XY
        );
        addSourceImage(content, context, iconResId, iconX, iconY, 67.0f, 67.0f, ImageView.ScaleType.FIT_CENTER);
        addSourceImage(
                content,
                context,
                selected ? R.drawable.im_sell_coin_s1_019 : R.drawable.im_sell_coin_s1_023,
                iconX + 14.0f,
                iconY + 13.0f,
                37.0f,
                37.0f,
                ImageView.ScaleType.FIT_CENTER
        );
        TextView title = text(context, label, 12.0f, selected ? -1 : -16769606, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setIncludeFontPadding(false);
        addSellOptionTextRect(title, textCenterX, textCenterY, textW, textH);
    }

    private void addSellStrictTextRect(FrameLayout layout, TextView view, GatSellCoinHandoffData.TextSpec spec) {
        // This id skips the size rules below entirely and returns early.
        if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(10.0f));
            view.setSingleLine(false);
            view.setMaxLines(2);
            view.setGravity(Gravity.TOP | Gravity.LEFT);
            addSourceRect(layout, view, spec.xPx, spec.yPx - 10.0f, 530.0f, 94.0f);
            return;
        }
        // Same geometry as addBuyStrictTextRect: for example, sizeSp 12 gives a minimum height of
        // 52.2 and extra width of 18.
        float height = Math.max(spec.hPx, spec.sizeSp * 3.0f * 1.45f);
        float extra = Math.max(18.0f, spec.sizeSp * 3.0f * 0.45f);
        float x = spec.gravity == Gravity.CENTER ? spec.xPx - extra / 2.0f : spec.xPx;
        float y = spec.yPx - (height - spec.hPx) / 2.0f;
        float w = spec.wPx + extra;
        if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
            w = Math.max(w, 520.0f);
        }
        // For this id the width is at least 150 and the box is re-centred on the spec's centre.
        // Example: xPx 300, wPx 100, w 118 raised to 150 gives x = 300 + 50 − 75 = 275.
        if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
            w = Math.max(w, 150.0f);
            x = spec.xPx + spec.wPx / 2.0f - w / 2.0f;
        }
        // Outside preview, these two texts move 21 source pixels down.
        if (!qaPreview && (StringDecoder._se_v1("").intern().equals(spec.textId) || StringDecoder._se_v1("").intern().equals(spec.textId))) {
            y += 21.0f;
        }
        addSourceRect(layout, view, x, y, w, height);
    }

    /**
     * Small white card holding a centred option label, used by the fallback sell form.
     */
    private void addSimpleOption(Context context, String title, float x, float y, boolean selected) {
        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(-1, 5.0f, 16777215, 0.0f));
        card.setElevation(px(2.0f));
        addView(content, card, 50.7f, 22.7f, x, y);
        TextView view = text(context, title, 12.0f, -16769606, true);
        view.setGravity(Gravity.CENTER);
        card.addView(view, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                -1.0f
        ));
    }

    /**
     * Non-clickable, so the image does not consume taps meant for a click layer or hot zone below
     * it.
     */
    private ImageView addSourceImage(FrameLayout layout, Context context, int resId, float x, float y, float w, float h, ImageView.ScaleType scaleType) {
        ImageView view = cutImage(context, resId, scaleType);
        view.setClickable(false);
        addSourceRect(layout, view, x, y, w, h);
        return view;
    }

    /**
     * Converts source pixels into scaled dp through sourceSize for both size and offset; for
     * example, x 1125 becomes 375 dp × scaleFactor.
     */
    private void addSourceRect(FrameLayout layout, View view, float x, float y, float w, float h) {
        layout.addView(
                view,
                LayoutHelper.createFrame(
                        sourceSize(w),
                        sourceSize(h),
                        Gravity.LEFT | Gravity.TOP,
                        sourceSize(x),
                        sourceSize(y),
                        0.0f,
                        0.0f
                )
        );
    }

    /**
     * White strip at the top of the content, standing in for the status bar area on sell pages.
     */
    private void addStatusSpace(Context context, float height) {
        View view = new View(context);
        view.setBackgroundColor(-1);
        addView(content, view, 375.0f, height, 0.0f, 0.0f);
    }

    /**
     * Gradient title bar at topInset. Both the back arrow and a 64×56-dp click layer go through
     * onBackPressed(true) first, so an open sell confirmation, or the sell confirmation page, is
     * closed instead of leaving the fragment.
     */
    private void addTopBar(Context context, String title, float topInset) {
        View bar = new View(context);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-14272041, -8989957}));
        addView(content, bar, 375.0f, 56.0f, 0.0f, topInset);

        ImageView back = addImage(content, context, R.drawable.im_exchange_back_arrow, 17.0f, 20.0f, 20.0f, topInset + 19.0f, ImageView.ScaleType.FIT_CENTER);
        // The fragment closes only when onBackPressed returns true; it returns false while it
        // handles the back step itself.
        back.setOnClickListener(v -> {
            if (onBackPressed(true)) {
                finishFragment();
            }
        });
        addClickLayer(content, 0.0f, topInset, 64.0f, 56.0f, v -> {
            if (onBackPressed(true)) {
                finishFragment();
            }
        });

        TextView label = text(context, title, 16.0f, -1, true);
        label.setGravity(Gravity.CENTER);
        label.setShadowLayer(px(1.4f), px(1.0f), px(1.2f), 0x99000000);
        addView(content, label, 375.0f, 30.0f, 0.0f, topInset + 17.0f);
    }

    /**
     * Upload card for the payment proof. It shows the picked image if there is one, otherwise an
     * upload icon. The label has three states: uploading, uploaded (a key exists), or not yet
     * uploaded. Both the card and a larger click layer open the picker.
     */
    private void addUploadCard(Context context, float x, float y) {
        FrameLayout card = new FrameLayout(context);
        card.setClickable(true);
        card.setOnClickListener(v -> capturePaymentProof(context));
        card.setBackgroundResource(R.drawable.im_buy_coin_v4_upload);
        addView(content, card, 103.7f, 157.3f, x, y);

        // The preview reads straight from the picked URI, which onActivityResultFragment tries to
        // keep readable with a persistable permission.
        if (paymentProofUri.length() > 0) {
            ImageView preview = new ImageView(context);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setImageURI(Uri.parse(paymentProofUri));
            card.addView(preview, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    s(127.0f),
                    Gravity.TOP,
                    s(3.0f),
                    s(3.0f),
                    s(3.0f),
                    0.0f
            ));
        } else {
            ImageView icon = cutImage(context, R.drawable.im_buy_coin_upload_icon, ImageView.ScaleType.FIT_CENTER);
            card.addView(icon, LayoutHelper.createFrame(
                    s(62.0f),
                    s(62.0f),
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    0.0f,
                    s(34.0f),
                    0.0f,
                    0.0f
            ));
        }

        // uploadingPaymentProof is checked first, so a new upload shows progress even while an
        // older key is still stored.
        TextView label = text(context, uploadingPaymentProof
                ? StringDecoder._se_v1("").intern()
                : paymentProofKey.length() > 0
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(), 10.0f, -16769606, true);
        label.setGravity(Gravity.CENTER);
        card.addView(label, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                s(23.0f),
                Gravity.BOTTOM,
                0.0f,
                0.0f,
                0.0f,
                s(1.0f)
        ));

        // The click layer is 6 dp larger on every side than the card.
        addClickLayer(content, x - 6.0f, y - 6.0f, 116.0f, 170.0f, v -> capturePaymentProof(context));
    }

    /**
     * Places a view in design dp scaled by scaleFactor. Its argument order is width, height, x, y,
     * unlike addSourceRect's x, y, w, h.
     */
    private void addView(FrameLayout layout, View view, float width, float height, float x, float y) {
        layout.addView(
                view,
                LayoutHelper.createFrame(
                        width * scaleFactor,
                        height * scaleFactor,
                        Gravity.LEFT | Gravity.TOP,
                        x * scaleFactor,
                        y * scaleFactor,
                        0.0f,
                        0.0f
                )
        );
    }

    /**
     * Merges a server order payload into the current order. A null payload returns before anything
     * is touched, including orderDetailLoaded.
     */
    private void applyCoinOrder(JSONObject data, boolean sell) {
        if (data == null) {
            return;
        }
        // currentOrder may create a placeholder here, which then serves as the fallback for every
        // missing field.
        CoinOrder current = currentOrder(sell);
        // The order id, pay method and real name each read two keys, the second falling back to
        // the first. Through `opt`, a missing or empty value keeps the previous one.
        String fallbackOrderId = opt(data, StringDecoder.decode("").intern(), current.orderId);
        current.orderId = opt(data, StringDecoder.decode("").intern(), fallbackOrderId);
        // These fields are replaced rather than merged: a payload without them resets them to 0,
        // an empty string or step 1. A negative unread count is clamped to 0.
        current.unreadCount = Math.max(0, data.optInt(StringDecoder.decode("").intern()));
        current.readCursor = data.optString(StringDecoder.decode("").intern(), "");
        current.amount = opt(data, StringDecoder.decode("").intern(), current.amount);
        current.status = opt(data, StringDecoder.decode("").intern(), current.status);
        current.sourceType = data.optString(StringDecoder.decode("").intern(), "");
        current.statusLabel = data.optString(StringDecoder.decode("").intern(), "");
        // Used by completedProgressSteps for source types with the tested prefix; the default 1
        // means only the first step is done.
        current.progressStep = data.optInt(StringDecoder.decode("").intern(), 1);
        current.createdAt = opt(data, StringDecoder.decode("").intern(), current.createdAt);
        String fallbackPayMethod = opt(data, StringDecoder.decode("").intern(), current.payMethod);
        // normalizePayMethod keeps the previous method when the payload sends an unknown value.
        current.payMethod = normalizePayMethod(opt(data, StringDecoder.decode("").intern(), fallbackPayMethod), current.payMethod);
        String currentNickname = current.nickname;
        String nicknameKey = StringDecoder.decode("").intern();
        current.nickname = opt(data, nicknameKey, currentNickname);
        String fallbackRealName = opt(data, StringDecoder.decode("").intern(), current.realName);
        current.realName = opt(data, StringDecoder.decode("").intern(), fallbackRealName);
        current.buyerUserId = data.optLong(StringDecoder.decode("").intern(), current.buyerUserId);
        current.sellerUserId = data.optLong(StringDecoder.decode("").intern(), current.sellerUserId);
        // The profile is rebuilt from this payload alone. It is kept only when the embedded
        // object's id equals sellerUserId, so a mismatched object is ignored and orderSeller falls
        // back to the cached user.
        current.sellerProfile = null;
        JSONObject sellerObj = data.optJSONObject(StringDecoder.decode("").intern());
        // A payload without a positive sellerUserId never gets an embedded profile.
        if (sellerObj != null && current.sellerUserId > 0L && sellerObj.optLong(StringDecoder.decode("").intern()) == current.sellerUserId) {
            TLRPC.User seller = new TLRPC.TL_user();
            seller.id = current.sellerUserId;
            seller.first_name = sellerObj.optString(nicknameKey, StringDecoder.decode("").intern());
            seller.access_hash = Utilities.parseLong(sellerObj.optString(StringDecoder.decode("").intern()));
            seller.deleted = sellerObj.optBoolean(StringDecoder.decode("").intern());
            long photoId = Utilities.parseLong(sellerObj.optString(StringDecoder.decode("").intern()));
            // A photo descriptor is built only for a seller that is not deleted and has a non-zero
            // photo id, which is what lets addOrderSellerAvatar draw the real avatar.
            if (!seller.deleted && photoId != 0L) {
                seller.photo = new TLRPC.TL_userProfilePhoto();
                seller.photo.photo_id = photoId;
                seller.photo.dc_id = sellerObj.optInt(StringDecoder.decode("").intern(), 1);
                seller.photo.photo_small = new TLRPC.TL_fileLocationToBeDeprecated();
                seller.photo.photo_small.volume_id = -photoId;
                seller.photo.photo_small.local_id = 97;
                seller.photo.photo_big = new TLRPC.TL_fileLocationToBeDeprecated();
                seller.photo.photo_big.volume_id = -photoId;
                seller.photo.photo_big.local_id = 99;
            }
            current.sellerProfile = seller;
        }
        String currentProofKey = current.proofKey;
        String proofKeyName = StringDecoder.decode("").intern();
        current.proofKey = opt(data, proofKeyName, currentProofKey);
        // Both permissions are cleared and then granted again only by action names present in this
        // payload's list. A payload without the list leaves both false.
        current.canCancel = false;
        current.canConfirmReceipt = false;
        JSONArray actions = data.optJSONArray(StringDecoder.decode("").intern());
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                String action = actions.optString(i, "");
                if (StringDecoder.decode("").intern().equals(action)) {
                    current.canCancel = true;
                } else if (StringDecoder.decode("").intern().equals(action)) {
                    current.canConfirmReceipt = true;
                }
            }
        }
        // A sell order also loses canCancel when the status rules in canCancelSellOrder forbid it,
        // even if the server listed the action.
        if (sell && !canCancelSellOrder(current)) {
            current.canCancel = false;
        }
        // For a buy order, the stored proof key always follows the payload. A non-empty status
        // drops the QR, clears buyReady and switches to the detail page (mode 2);
        // loadCoinOrderDetail reverses this for one specific status.
        if (!sell) {
            paymentProofKey = data.optString(proofKeyName, "");
            if (!"".equals(current.status)) {
                buyReady = false;
                paymentQrBitmap = null;
                paymentQrUrl = "";
                mode = 2;
            }
        }
        // `current` came from currentOrder, so this normally re-stores the same object.
        // orderDetailLoaded records that real server data is now present.
        order = current;
        orderDetailLoaded = true;
    }

    /**
     * Buy payment form built from body artwork, header, amount panel, notice panel, payment panel
     * and action buttons. Once everything is laid out, views below the notice move down by its
     * growth, and then every child moves up by 285 source pixels (95 design dp), because the
     * header is drawn in the separate buyHeader view above the scroll area.
     */
    private void buildBuyForm(Context context, boolean bidSell) {
        content.getLayoutParams().height = px(812);

        addSourceImage(content, context, R.drawable.im_buy_coin_v4_body, 0, 283, 1125, 2153, ImageView.ScaleType.FIT_XY);
        buildBuyHeader(context, StringDecoder.decode("").intern());
        addImage(content, context, R.drawable.im_buy_coin_top_icon_default, 37.3f, 37.3f, 166, 95.3f, ImageView.ScaleType.FIT_XY);

        addBuyPanel(context, false);
        int notice = addNoticePanel(context, false);
        addPaymentPanel(context, false);
        addBuyActionButton(context, submitting ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), R.drawable.im_buy_coin_v4_paid, 697, 2257, 282, 81, view -> createAndConfirmBuyOrder(context));
        // The cancel button appears only in preview or when the ready order allows cancelling, and
        // it asks for confirmation before calling cancelCoinOrder.
        if (qaPreview || (buyReady && order != null && order.canCancel)) {
            addBuyActionButton(context, StringDecoder.decode("").intern(), R.drawable.im_buy_coin_v4_cancel, 180, 2258, 283, 81, view -> {
                String cancelTitle = StringDecoder.decode("").intern();
                showDialog(new AlertDialog.Builder(context)
                    .setTitle(cancelTitle)
                    .setMessage(StringDecoder.decode("").intern())
                    .setNegativeButton(StringDecoder.decode("").intern(), null)
                    .setPositiveButton(cancelTitle, (dialog, which) -> cancelCoinOrder(context))
                    .create());
            });
        }

        // 1401 source pixels is the top of the payment panel, so it and everything below it move
        // down while the full-width body art above stretches.
        expandNoticeSection(AndroidUtilities.dp(sourceSize(1401)), notice);

        // This shift runs after the expansion so that the comparison above still uses unshifted
        // positions.
        int top = AndroidUtilities.dp(sourceSize(285));
        for (int i = 0; i < content.getChildCount(); i++) {
            FrameLayout.LayoutParams child = (FrameLayout.LayoutParams) content.getChildAt(i).getLayoutParams();
            child.topMargin -= top;
        }
        content.getLayoutParams().height -= top;
    }

    /**
     * Artwork-driven buy page from GatBuyCoinHandoffData. Without a spec for the mode, it falls
     * back to buildDetail for mode 2 and to buildBuyForm otherwise.
     */
    private void buildBuyHandoffPage(Context context) {
        GatBuyCoinHandoffData.StateSpec spec = GatBuyCoinHandoffData.forMode(mode);
        // A null spec is the signal to use the code-drawn layouts.
        if (spec == null) {
            if (mode == 2) {
                buildDetail(context, false);
            } else {
                buildBuyForm(context, mode == 1);
            }
            return;
        }

        content.setBackgroundColor(0xffffffff);
        // Slices come first, then texts, then hot zones, so the tap targets end up on top.
        for (GatBuyCoinHandoffData.SliceSpec slice : spec.slices) {
            ImageView image = cutImage(context, slice.resId, ImageView.ScaleType.FIT_XY);
            image.setClickable(false);
            addSourceRect(content, image, slice.xPx, slice.yPx, slice.wPx, slice.hPx);
        }

        for (GatBuyCoinHandoffData.TextSpec textSpec : spec.texts) {
            // The amount-input spec becomes an editable field instead of a label.
            if (isBuyAmountInput(textSpec)) {
                addBuyAmountInput(context, textSpec);
                continue;
            }
            TextView textView = text(
                context,
                resolveBuyTextValue(textSpec),
                textSpec.sizeSp,
                textSpec.color,
                textSpec.bold
            );
            textView.setGravity(gravityForBuyText(textSpec));
            textView.setSingleLine(!isBuyLongText(textSpec));
            textView.setIncludeFontPadding(false);
            // The two long texts wrap to up to eight lines, aligned top-left.
            if (isBuyLongText(textSpec)) {
                textView.setLineSpacing(0, 1);
                textView.setMaxLines(8);
            }
            addBuyStrictTextRect(content, textView, textSpec);
        }

        addBuyHandoffHotZones(context, spec);
    }

    /**
     * Fills buyHeader with its background, a back control and a centred title. Only the background
     * uses the computed header height; the other views sit at fixed design positions.
     */
    private void buildBuyHeader(Context context, String title) {
        // Status bar height in dp, or 38 if density is not known. Example: a 24-dp bar still gives
        // max(38, 24) + 47 = 85 dp, matching the 85-dp buyHeader created in createView.
        int statusHeight = AndroidUtilities.density > 0 ? (int) Math.ceil(AndroidUtilities.statusBarHeight / AndroidUtilities.density) : 38;
        int headerHeight = Math.max(38, statusHeight) + 47;

        ImageView background = cutImage(context, R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY);
        buyHeader.addView(background, LayoutHelper.createFrame(-1, s(headerHeight), Gravity.TOP));

        addImage(buyHeader, context, R.drawable.im_main_back_arrow, 18, 15.67f, 20.67f, 47.66f, ImageView.ScaleType.FIT_CENTER);
        TextView back = text(context, StringDecoder.decode("").intern(), 9.33f, Color.WHITE, true);
        back.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        back.setGravity(Gravity.CENTER);
        addView(buyHeader, back, 24, 13, 19.33f, 63.83f);
        // A 72×47-dp click layer below the status area handles back, through onBackPressed like
        // the sell top bar.
        addClickLayer(buyHeader, 0, 38, 72, 47, view -> {
            if (onBackPressed(true)) {
                finishFragment();
            }
        });

        TextView titleView = text(context, title, 20, Color.WHITE, true);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setLetterSpacing(0.18f);
        titleView.setShadowLayer(px(2), px(2), px(2), 0x99000000);
        addView(buyHeader, titleView, 180, 34, 98, 44);
    }

    /**
     * Order detail page. The sell side draws its own status strip, title bar and gradient inside
     * the content; the buy side fills buyHeader and sets a gradient on the content. The
     * trade-support button goes into whichever container holds the header.
     */
    private void buildDetail(Context context, boolean sellOrder) {
        if (sellOrder) {
            addStatusSpace(context, 49);
            addTopBar(context, StringDecoder.decode("").intern(), 49);
            addBodyGradient(context, 110.7f, 701.3f);
        } else {
            buildBuyHeader(context, StringDecoder.decode("").intern());
            content.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-2622721, -5912074}));
        }

        FrameLayout button = new FrameLayout(context);
        button.setBackground(roundRect(0xffffffff, 3, -8947849, 1));
        button.setElevation(px(2));
        // On the buy side the button belongs to buyHeader, so it stays in place while the content
        // scrolls.
        addView(sellOrder ? content : buyHeader, button, 49, 19.7f, 314.3f, sellOrder ? 82 : 51.65f);
        TextView buttonText = text(context, StringDecoder.decode("").intern(), 10, -10855846, true);
        buttonText.setGravity(Gravity.CENTER);
        button.addView(buttonText, LayoutHelper.createFrame(-1, -1.0f));
        button.setOnClickListener(view -> openTradeSupport());

        addDetailTopCard(context, sellOrder);
        addProgressPanel(context, sellOrder);
        addBuyerPanel(context, sellOrder);

        // Sell side: cancel and confirm buttons, both going through openSellDetailConfirmation,
        // which checks permissions before opening the overlay.
        if (sellOrder) {
            addBlueButton(context, StringDecoder.decode("").intern(), 57.7f, 27, 89.3f, 574.3f, false, view -> openSellDetailConfirmation(context, false));
            addBlueButton(context, StringDecoder.decode("").intern(), 95.3f, 33, 211.3f, 574.3f, true, view -> openSellDetailConfirmation(context, true));
        } else {
            // Buy side: every child moves up by 110.7 design dp because its header lies outside
            // the scroll view. For example, at scaleFactor 1 and density 3 that is 332 pixels.
            int top = AndroidUtilities.dp(scaleFactor * 110.7f);
            for (int i = 0; i < content.getChildCount(); i++) {
                FrameLayout.LayoutParams child = (FrameLayout.LayoutParams) content.getChildAt(i).getLayoutParams();
                child.topMargin -= top;
            }
            content.getLayoutParams().height -= top;
        }
    }

    /**
     * Sell confirmation page: notice text in a scroll box, a back button and a submit button.
     */
    private void buildSellConfirmation(Context context) {
        // Clearing the input reference keeps persistSellAmountInput from overwriting the amount
        // saved by openSellConfirmation with a field that is no longer shown.
        sellAmountInput = null;
        addStatusSpace(context, 49);
        addTopBar(context, StringDecoder.decode("").intern(), 49);
        addBodyGradient(context, 105, 707);
        FrameLayout notice = new FrameLayout(context);
        notice.setBackground(gradientRound(-3215617, -7029516, 10, -4404523, 1));
        addView(content, notice, 322, 226, 26, 148);

        TextView source = text(context, StringDecoder.decode("").intern(), 16, Color.BLACK, true);
        source.setGravity(Gravity.CENTER);
        addView(content, source, 304, 28, 35, 152);

        ScrollView textBox = new ScrollView(context);
        textBox.setPadding(px(12), px(10), px(12), px(10));
        textBox.setBackground(roundRect(0xffffffff, 6, -4471346, 1));
        TextView noticeText = text(context, StringDecoder.decode("").intern(), 14, Color.BLACK, false);
        noticeText.setLineSpacing(px(3), 1);
        textBox.addView(noticeText, LayoutHelper.createScroll(-1, -2, Gravity.TOP));
        addView(content, textBox, 304, 182, 35, 182);

        addBlueButton(context, StringDecoder.decode("").intern(), 64, 32, 72, 414, false, view -> returnToSellForm(context));
        // addBlueButton adds its button as the content's last child and the label as the button's
        // first child; these casts rely on both to repaint the back button with a different fill
        // and a white label.
        FrameLayout cancel = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        cancel.setBackground(roundRect(-2668215, 4, 0xffffffff, 1));
        ((TextView) cancel.getChildAt(0)).setTextColor(0xffffffff);
        addBlueButton(
            context,
            StringDecoder.decode("").intern(),
            96,
            32,
            192,
            414,
            true,
            view -> {
                // The preview only shows a modal and sends no order.
                if (qaPreview) {
                    showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                    return;
                }
                createSellOrder(context);
            }
        );
    }

    /**
     * Fallback sell form, used when GatSellCoinHandoffData has no spec for the mode. Its amount
     * field is a local EditText.
     */
    private void buildSellForm(Context context) {
        addStatusSpace(context, 49f);
        addTopBar(context, StringDecoder.decode("").intern(), 49f);

        addBodyGradient(context, 110.3f, 701.7f);
        addImage(content, context, R.drawable.im_buy_coin_top_icon_default, 59.3f, 59.3f, 152.7f, 127.3f, ImageView.ScaleType.FIT_XY);

        FrameLayout amountBox = new FrameLayout(context);
        amountBox.setBackground(roundRect(0xffb8dffc, 12f, 0xe8ffffff, 1f));
        addView(content, amountBox, 327f, 87.7f, 22.7f, 199.3f);
        TextView available = text(context, StringDecoder.decode("").intern() + sellAvailableAmount, 12f, 0xff000000, false);
        available.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, available, 150f, 20f, 51f, 211.5f);
        EditText amountInput = new EditText(context);
        amountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(12f));
        amountInput.setTextColor(0xff5a5a5a);
        amountInput.setHintTextColor(0xff5a5a5a);
        amountInput.setHint(StringDecoder.decode("").intern());
        amountInput.setSingleLine(true);
        amountInput.setIncludeFontPadding(false);
        amountInput.setGravity(Gravity.CENTER_VERTICAL);
        amountInput.setPadding(px(10f), 0, px(10f), 0);
        amountInput.setBackground(roundRect(0xffffffff, 3f, 0xff777777, 1f));
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addView(content, amountInput, 256f, 30f, 47.7f, 233.7f);
        TextView minLimit = text(context, StringDecoder.decode("").intern(), 10f, 0xff2e2e2e, false);
        minLimit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(content, minLimit, 85f, 16f, 222f, 270f);

        addSellNoticePanel(context);
        addSellChoicePanel(context, StringDecoder.decode("").intern(), 469.3f, true);

        addBlueButton(context, StringDecoder.decode("").intern(), 57.7f, 27f, 158.7f, 651.3f, true, v -> openSellConfirmation(context));
    }

    /**
     * Sell order detail page, drawn from artwork placed in source pixels. The middle section
     * depends on the order state: a paid band with buyer info, proof access and a receipt notice
     * while waiting for confirmation, otherwise a status panel. The cancel and confirm buttons
     * depend on the order's permissions, and the confirmation overlay is added last.
     */
    private void buildSellDetail(Context context) {
        CoinOrder order = currentOrder(true);
        addSourceImage(content, context, R.drawable.im_sell_coin_s2_001, 0f, 0f, 1125f, 2436f, ImageView.ScaleType.FIT_XY);
        addSourceImage(content, context, R.drawable.im_sell_coin_s2_002, 0f, 314f, 1125f, 2122f, ImageView.ScaleType.FIT_XY);
        addSourceImage(content, context, R.drawable.im_sell_coin_s2_003, 0f, 148f, 1125f, 166f, ImageView.ScaleType.FIT_XY);
        addSourceImage(content, context, R.drawable.im_sell_coin_s2_004, 91f, 202f, 48f, 59f, ImageView.ScaleType.FIT_CENTER);
        sellDetailText(content, context, StringDecoder.decode("").intern(), 375f, 197f, 375f, 65f, 16f, Color.WHITE, true, Gravity.CENTER);
        addHotZone(context, 0f, 148f, 170f, 166f, v -> finishFragment());
        addSourceImage(content, context, R.drawable.im_sell_coin_s2_009, 943f, 246f, 158f, 70f, ImageView.ScaleType.FIT_XY);
        sellDetailText(content, context, StringDecoder.decode("").intern(), 951f, 249f, 138f, 55f, 10f, 0xff5a5a5a, true, Gravity.CENTER);
        addHotZone(context, 933f, 229f, 176f, 99f, v -> openTradeSupport());

        addSourceImage(content, context, R.drawable.im_sell_coin_s2_005, 100f, 447f, 926f, 363f, ImageView.ScaleType.FIT_XY);
        addOrderSellerAvatar(context, order);
        addOrderSellerName(context, order);
        addSourceImage(content, context, iconForPayMethod(order.payMethod), 140f, 469f, 63f, 63f, ImageView.ScaleType.FIT_CENTER);
        sellDetailText(content, context, payMethodLabel(order.payMethod), 215f, 475f, 270f, 48f, 12f, 0xff000000, false, Gravity.LEFT);
        sellDetailText(content, context, StringDecoder.decode("").intern(), 251f, 618f, 175f, 46f, 12f, 0xff001dba, false, Gravity.RIGHT);
        sellDetailText(content, context, order.amount, 459f, 618f, 490f, 46f, 12f, 0xff000000, true, Gravity.LEFT);
        sellDetailText(content, context, StringDecoder.decode("").intern(), 272f, 687f, 154f, 46f, 12f, 0xff001dba, false, Gravity.RIGHT);
        sellDetailText(content, context, order.orderId, 459f, 687f, 510f, 46f, 10f, 0xff000000, true, Gravity.LEFT).setOnClickListener(v -> AndroidUtilities.addToClipboard(order.orderId));

        addSourceImage(content, context, R.drawable.im_sell_coin_s2_012, 104f, 888f, 917f, 233f, ImageView.ScaleType.FIT_XY);
        sellDetailText(content, context, StringDecoder.decode("").intern(), 131f, 906f, 270f, 52f, 12f, 0xff000000, false, Gravity.LEFT);
        // The four step labels come from one of two sets, chosen by the source-type prefix.
        String[] labels = order.sourceType.startsWith(StringDecoder.decode("").intern()) ?
                new String[]{StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), StringDecoder.decode("").intern()} :
                new String[]{StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), StringDecoder.decode("").intern()};
        float[] centers = new float[]{147f, 359f, 641f, 875f};
        View line = new View(context);
        line.setBackgroundColor(0xff264ca8);
        addSourceRect(content, line, 169f, 1033f, 787f, 2f);
        // Progress timeline: a check mark on each step already completed
        int completedSteps = orderDetailLoaded ? Math.max(0, Math.min(4, completedProgressSteps(order))) : 0;
        // The count is clamped to 0..4 and stays 0 until the detail has loaded, so a placeholder
        // order shows no check marks.
        for (int i = 0; i < 4; i++) {
            sellDetailText(content, context, labels[i], centers[i] - 50f, 970f, 144f, 37f, 8f, 0xff404040, false, Gravity.CENTER);
            addSourceImage(content, context, R.drawable.im_sell_coin_s1_016, centers[i], 1012f, 44f, 44f, ImageView.ScaleType.FIT_CENTER);
            if (i < completedSteps) {
                addSourceImage(content, context, R.drawable.im_sell_coin_s1_017, centers[i] + 10f, 1022f, 24f, 24f, ImageView.ScaleType.FIT_CENTER);
            }
        }
        sellDetailText(content, context, order.createdAt, 127f, 1081f, 650f, 32f, 8f, 0xff404040, false, Gravity.LEFT);
        // Waiting means the detail is loaded and either confirming is allowed or the status is one
        // of three in-progress values.
        boolean waitingBuyerConfirmation = orderDetailLoaded &&
                (order.canConfirmReceipt ||
                        StringDecoder.decode("").intern().equals(order.status) ||
                        StringDecoder.decode("").intern().equals(order.status) ||
                        StringDecoder.decode("").intern().equals(order.status));
        // A finished order gets no action buttons.
        boolean finishedOrder = StringDecoder.decode("").intern().equals(order.status) ||
                StringDecoder.decode("").intern().equals(order.status);
        int extraHeight = 0;
        // The paid band is drawn only for orders that are waiting and not finished; every other
        // case gets the plain status panel.
        if (waitingBuyerConfirmation && !finishedOrder) {
            ImageView paidBand = addSourceImage(content, context, R.drawable.im_sell_detail_buyer_band, 0f, 1178f, 1125f, 648f, ImageView.ScaleType.FIT_XY);
            sellPaidText(content, context, StringDecoder.decode("").intern(), 155f, 1199f, 440f, 52f, 12f, 0xff001dba, true, Gravity.LEFT);
            addSourceImage(content, context, R.drawable.im_sell_detail_buyer_panel, 150f, 1257f, 826f, 240f, ImageView.ScaleType.FIT_XY);
            sellPaidText(content, context, StringDecoder.decode("").intern(), 212f, 1343f, 160f, 48f, 12f, 0xff545454, true, Gravity.LEFT);
            sellPaidText(content, context, order.realName, 361f, 1343f, 303f, 48f, 12f, 0xff000000, true, Gravity.CENTER);
            sellPaidText(content, context, StringDecoder.decode("").intern(), 381f, 1435f, 345f, 50f, 12f, 0xff008500, true, Gravity.CENTER);
            addSourceImage(content, context, R.drawable.im_sell_detail_buyer_proof, 762f, 1274f, 157f, 152f, ImageView.ScaleType.FIT_XY);
            TextView viewProof = sellPaidText(content, context, order.proofKey.isEmpty() ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 768f, 1307f, 145f, 81f, 10f, 0xff001dba, true, Gravity.CENTER);
            viewProof.setOnClickListener(v -> {
                if (qaPreview) {
                    showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                } else if (order.proofKey.isEmpty()) {
                    showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                } else {
                    viewPaymentProof(context);
                }
            });
            sellPaidText(content, context, StringDecoder.decode("").intern(), 774f, 1442f, 132f, 39f, 8f, 0xff000000, false, Gravity.CENTER);
            // The band artwork stretches by the receipt notice's growth, so the notice stays
            // inside it.
            int noticeExtra = addSellReceiptNotice(context);
            paidBand.getLayoutParams().height += noticeExtra;
            extraHeight = noticeExtra;
        } else {
            addSourceImage(content, context, R.drawable.im_sell_detail_status_panel, 149f, 1195f, 835f, 252f, ImageView.ScaleType.FIT_XY);
            // Until the detail loads, the status panel shows a loading text that can be tapped to
            // retry loadCoinOrderDetail.
            String statusText = !orderDetailLoaded ? StringDecoder.decode("").intern() :
                    StringDecoder.decode("").intern().equals(order.status) ? StringDecoder.decode("").intern() :
                            StringDecoder.decode("").intern().equals(order.status) ? StringDecoder.decode("").intern() :
                                    StringDecoder.decode("").intern();
            TextView status = sellDetailText(content, context, statusText, 203f, 1273f, 725f, 94f, 19f, 0xff777777, true, Gravity.CENTER);
            if (!orderDetailLoaded) {
                status.setOnClickListener(v -> loadCoinOrderDetail(context));
            }
        }

        if (!finishedOrder) {
            // Cancelling is offered only before payment has been submitted, and it is drawn
            // disabled unless canCancelSellOrder allows it.
            if (!isCoinPaymentSubmitted(order)) {
                sellDetailButton(content, context, StringDecoder.decode("").intern(), 263f, 1718f, false, !submitting && canCancelSellOrder(order), v -> openSellDetailConfirmation(context, false));
            }
            if (waitingBuyerConfirmation) {
                // Shift the button down by the height added by the receipt notice
                float sellButtonTopOffset = extraHeight * 3f / (AndroidUtilities.density * scaleFactor);
                // The offset converts the notice's pixel growth back into source pixels:
                // sourceSize divides by 3 and then multiplies by scaleFactor and density. For
                // example, 60 extra pixels at density 3 and scale 1 become 60 source pixels.
                sellDetailButton(content, context, submitting ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 426f, 1917f + sellButtonTopOffset, 276, 96, R.drawable.im_sell_detail_paid_button, true, !submitting && order.canConfirmReceipt, v -> openSellDetailConfirmation(context, true));
                // The content grows by the same amount, so the moved button can still be scrolled
                // into view.
                content.getLayoutParams().height += extraHeight;
            } else {
                sellDetailButton(content, context, submitting ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 634f, 1718f, true, !submitting && order.canConfirmReceipt, v -> openSellDetailConfirmation(context, true));
            }
        }
        // The overlay is added last so it covers every view above.
        if (!sellDetailConfirmation.isEmpty()) {
            addSellDetailConfirmation(context);
        }
    }

    /**
     * Sell pages from GatSellCoinHandoffData. Mode 4 goes to buildSellDetail, and a missing spec
     * falls back to buildSellForm. Otherwise slices and texts are drawn from the spec, with
     * several filters: action artwork the order does not allow is hidden, buyer details are hidden
     * when no buyer is matched, and form option artwork is left out because live controls replace
     * it.
     */
    private void buildSellHandoffPage(Context context) {
        if (mode == 4) {
            buildSellDetail(context);
            return;
        }
        // Cleared because only the form state recreates the input; other states must not have
        // persistSellAmountInput read a stale field.
        sellAmountInput = null;
        GatSellCoinHandoffData.StateSpec spec = GatSellCoinHandoffData.forMode(mode);
        if (spec == null) {
            buildSellForm(context);
            return;
        }
        content.setBackgroundColor(Color.WHITE);
        // State id of the order page this method handles. noMatchPage below is true only for that
        // state, outside preview, without a matched buyer.
        String noMatchState = StringDecoder._se_v1("").intern();
        // buyer-dependent parts are hidden while the sell order has no matched buyer
        boolean noMatchPage = noMatchState.equals(spec.stateId) && !qaPreview && !hasMatchedSellBuyer();
        // State id of the sell form page.
        String sellFormState = StringDecoder._se_v1("").intern();
        for (GatSellCoinHandoffData.SliceSpec slice : spec.slices) {
            // Outside preview, the confirm and cancel button art is skipped when the order does
            // not allow that action, matching the hot zones added later.
            if (!qaPreview && noMatchState.equals(spec.stateId) && ((slice.resId == R.drawable.im_sell_coin_s2_020 && !currentOrder(true).canConfirmReceipt) || (slice.resId == R.drawable.im_sell_coin_s2_021 && !currentOrder(true).canCancel))) {
                continue;
            }
            // These slices show buyer details, so they are dropped while no buyer is matched.
            if (noMatchPage && shouldHideForUnmatchedSellOrder(slice.resId)) {
                continue;
            }
            // The form's option artwork is skipped because addSellOptionControls draws live,
            // selectable versions.
            if (sellFormState.equals(spec.stateId) && (isSellFormOptionSlice(slice.resId) || slice.resId == R.drawable.im_sell_coin_s1_008 || slice.resId == R.drawable.im_sell_coin_s1_009 || slice.resId == R.drawable.im_sell_coin_s1_028 || slice.resId == R.drawable.im_sell_coin_s1_029)) {
                continue;
            }
            int resId = slice.resId;
            // Outside preview, the sample avatar slice is replaced by the real seller avatar.
            if (!qaPreview && resId == R.drawable.im_sell_coin_s2_006) {
                addOrderSellerAvatar(context, currentOrder(true));
                continue;
            }
            // The sample pay-method icons are replaced by the order's own icon.
            if (noMatchState.equals(spec.stateId) && (resId == R.drawable.im_sell_coin_s2_008 || resId == R.drawable.im_sell_coin_s2_019)) {
                resId = iconForPayMethod(currentOrder(true).payMethod);
            }
            ImageView image = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
            image.setClickable(false);
            addSourceRect(content, image, slice.xPx, slice.yPx, slice.wPx, slice.hPx);
            // The payment band is inserted right after this slice, so later slices and texts draw
            // over it.
            if (sellFormState.equals(spec.stateId) && resId == R.drawable.im_sell_coin_s1_004) {
                addSourceImage(content, context, R.drawable.im_sell_form_payment_band, 0, 1595, 1125, 922, ImageView.ScaleType.FIT_XY);
            }
        }
        // Growth of the instruction notice, applied after every view exists.
        int noticeTotalHeight = 0;
        for (GatSellCoinHandoffData.TextSpec text : spec.texts) {
            // Button labels follow the same permission filter as the button artwork above.
            if (!qaPreview && noMatchState.equals(spec.stateId) && ((StringDecoder._se_v1("").intern().equals(text.textId) && !currentOrder(true).canCancel) || (StringDecoder._se_v1("").intern().equals(text.textId) && !currentOrder(true).canConfirmReceipt))) {
                continue;
            }
            // Buyer labels are hidden along with the buyer slices when no buyer is matched.
            if (noMatchPage && isSellBuyerInfoText(text.textId)) {
                continue;
            }
            if (isSellAmountInput(text)) {
                addSellAmountInput(context, text);
            } else if (isSellLongText(text)) {
                // The long notice spec is replaced by the measured instruction layout from
                // addSellNoticeText.
                noticeTotalHeight = addSellNoticeText(context);
            } else if (!isSellOptionText(text)
                    && !StringDecoder._se_v1("").intern().equals(text.textId)
                    && !StringDecoder._se_v1("").intern().equals(text.textId)
                    && !StringDecoder._se_v1("").intern().equals(text.textId)) {
                // Outside preview, the seller name comes from the real user instead of the spec
                // text.
                if (!qaPreview && StringDecoder._se_v1("").intern().equals(text.textId)) {
                    addOrderSellerName(context, currentOrder(true));
                } else {
                    TextView label = text(context, resolveSellTextValue(text), text.sizeSp, text.color, text.bold);
                    // Form labels get a fixed regular or bold typeface and wide letter spacing.
                    if (sellFormState.equals(spec.stateId)) {
                        label.setTypeface(AndroidUtilities.getTypeface(text.bold ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()));
                        label.setLetterSpacing(0.2f);
                    }
                    label.setGravity(gravityForSellText(text));
                    label.setSingleLine(true);
                    label.setIncludeFontPadding(false);
                    addSellStrictTextRect(content, label, text);
                }
            }
        }
        // The balance panel artwork is added after the input, so the input is brought to the front
        // to stay visible and tappable.
        if (sellFormState.equals(spec.stateId)) {
            addSellBalancePanel(context);
            if (sellAmountInput != null) {
                sellAmountInput.bringToFront();
            }
            addSellOptionControls(context);
        } else if (noMatchPage) {
            replaceSellProgressDotsForUnmatchedOrder(context);
        }
        // Once a buyer is matched, a tappable receipt box opens the proof through
        // viewPaymentProof.
        if (!qaPreview && noMatchState.equals(spec.stateId) && hasMatchedSellBuyer()) {
            TextView paymentReceipt = text(context, StringDecoder._se_v1("").intern(), 11, 0xff001dba, true);
            paymentReceipt.setGravity(Gravity.CENTER);
            paymentReceipt.setBackground(roundRect(0xffefefef, 4, 0xff9ccbec, 1));
            paymentReceipt.setOnClickListener(view -> viewPaymentProof(context));
            addSourceRect(content, paymentReceipt, 736, 1208, 199, 189);
        }
        // For one source type, the progress checks come from completedProgressSteps and the
        // server's status label is drawn in the middle of the page.
        if (!qaPreview && noMatchState.equals(spec.stateId)) {
            String sourceType = currentOrder(true).sourceType;
            if (StringDecoder._se_v1("").intern().equals(sourceType)) {
                int completedSteps = completedProgressSteps(currentOrder(true));
                float[] centersX8 = new float[] {147, 359, 641, 875};
                for (int i = 0; i < 4; i++) {
                    addSourceImage(content, context, R.drawable.im_sell_coin_s1_016, centersX8[i], 1012, 44, 44, ImageView.ScaleType.FIT_CENTER);
                    if (i < completedSteps) {
                        addSourceImage(content, context, R.drawable.im_sell_coin_s1_017, centersX8[i] + 10, 1022, 24, 24, ImageView.ScaleType.FIT_CENTER);
                    }
                }
                TextView status = text(context, currentOrder(true).statusLabel, 14, 0xff001dba, true);
                status.setGravity(Gravity.CENTER);
                addSourceRect(content, status, 240, 1540, 645, 76);
            }
        }
        addSellHandoffHotZones(context, spec);
        // 1595 source pixels is where the payment band starts, so it and everything below move
        // down by the instruction growth.
        if (noticeTotalHeight > 0) {
            expandNoticeSection(AndroidUtilities.dp(sourceSize(1595)), noticeTotalHeight);
        }
    }

    /**
     * Opens a system chooser for one image, using an intent built from fixed action, type and
     * category strings. Outside preview, the order must be ready first. Nothing happens while an
     * upload or submit runs. The result arrives in onActivityResultFragment with
     * REQUEST_PICK_PAYMENT_PROOF.
     */
    private void capturePaymentProof(Context context) {
        if (!qaPreview && !buyReady) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        // Prevents a second pick from replacing a proof that is still uploading or being
        // submitted.
        if (uploadingPaymentProof || submitting) {
            return;
        }
        // The typed amount is saved first, because the result path rebuilds the page and recreates
        // the input.
        persistBuyAmountInput();
        Intent intent = new Intent(StringDecoder._se_v1("").intern());
        intent.setType(StringDecoder._se_v1("").intern());
        intent.addCategory(StringDecoder._se_v1("").intern());
        // The read grants let onActivityResultFragment take a persistable permission on the picked
        // URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(Intent.createChooser(intent, StringDecoder._se_v1("").intern()), REQUEST_PICK_PAYMENT_PROOF);
        } catch (Exception error) {
            showUserMessage(context, StringDecoder._se_v1("").intern());
        }
    }

    /**
     * Number of completed progress steps, from 1 to 4. Source types with the tested prefix use the
     * server's progressStep; otherwise terminal statuses give 4, paid-like statuses give 3, and a
     * distinct buyer and seller give 2. Example: the preview defaults have buyer 1001 and seller
     * 2001, so an unmatched status gives 2.
     */
    private int completedProgressSteps(CoinOrder current) {
        if (current == null) {
            return 1;
        }
        // This branch returns the server value unclamped; ProgressLineView and buildSellDetail
        // clamp it when drawing.
        if (current.sourceType.startsWith(StringDecoder._se_v1("").intern())) {
            return current.progressStep;
        }
        // The status is trimmed and lower-cased so that spacing or letter case do not change the
        // result.
        String status = current.status == null ? "" : current.status.trim().toLowerCase(Locale.US);
        if (StringDecoder._se_v1("").intern().equals(status) || StringDecoder._se_v1("").intern().equals(status)) {
            return 4;
        }
        if (StringDecoder._se_v1("").intern().equals(status)
                || StringDecoder._se_v1("").intern().equals(status)
                || StringDecoder._se_v1("").intern().equals(status)
                || StringDecoder._se_v1("").intern().equals(status)) {
            return 3;
        }
        // Both ids must be positive and different; a user trading with themself stays at step 1.
        return (current.buyerUserId > 0 && current.sellerUserId > 0 && current.buyerUserId != current.sellerUserId) ? 2 : 1;
    }

    /**
     * Buyer icon: only the tested method gets its own icon, and every other value uses the second
     * one.
     */
    private int buyerIconForPayMethod(String payMethod) {
        return StringDecoder._se_v1("").intern().equals(payMethod) ? R.drawable.im_buy_coin_alipay_icon : R.drawable.im_buy_coin_buyer_wechat;
    }

    /**
     * Cancelling needs the server's cancel action, no submitted payment, and a status outside
     * three excluded values. All four must hold.
     */
    private boolean canCancelSellOrder(CoinOrder current) {
        return current.canCancel
                && !isCoinPaymentSubmitted(current)
                && !StringDecoder._se_v1("").intern().equals(current.status)
                && !StringDecoder._se_v1("").intern().equals(current.status)
                && !StringDecoder._se_v1("").intern().equals(current.status);
    }

    /**
     * Cancels the current buy or sell order. For a sell order, canCancelSellOrder must allow it.
     * On success the reply is merged with applyCoinOrder, the hall list is asked to refresh, and
     * the page is rebuilt.
     */
    private void cancelCoinOrder(Context context) {
        if (submitting) {
            return;
        }
        boolean sell = isSellMode();
        // Sell cancels are checked again here because this can be reached from the buy form's
        // dialog or from older buttons.
        if (sell && !canCancelSellOrder(currentOrder(true))) {
            return;
        }
        submitting = true;
        String orderId = currentOrder(sell).orderId;
        long userId = getUserConfig().getClientUserId();
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), currentOrder(sell).orderId);
            body.put(StringDecoder._se_v1("").intern(), sell ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback = (success, message, data) -> {
            submitting = false;
            if (!success) {
                showModal("", message == null || message.length() <= 0 ? "" : GatUserMessage.forDisplay(message, ""));
                return;
            }
            // Sell-side terminal actions also update GatExchangeUnread for this user and order
            // before the local order is replaced.
            if (sell) {
                GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(userId, orderId, data==null ? null : data.optJSONObject(""));
            }
            applyCoinOrder(data==null ? null : data.optJSONObject(""), sell);
            // Asks the hall list to reload; each action passes its own code.
            GatExchangeHallActivity.requestRefreshAfterCoinOrderChanged(3);
            rebuild(context);
        };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), body, callback);
    }

    /**
     * Confirms that payment was received for the sell order. It runs only when the order allows it
     * and nothing else is submitting; a successful reply updates unread state, merges the order,
     * refreshes the hall and rebuilds.
     */
    private void confirmCoinSellReceipt(Context context) {
        if (submitting || !currentOrder(true).canConfirmReceipt) {
            return;
        }
        submitting = true;
        String orderId = currentOrder(true).orderId;
        long userId = getUserConfig().getClientUserId();
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), currentOrder(true).orderId);
        } catch (Exception ignored) {
        }
        GatNativeChat.request(this, "", body, (success, message, data) -> {
            submitting = false;
            if (!success) {
                showModal("", message == null || message.length() <= 0 ? "" : GatUserMessage.forDisplay(message, ""));
                return;
            }
            GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(userId, orderId, data==null ? null : data.optJSONObject(StringDecoder._se_v1("").intern()));
            applyCoinOrder(data==null ? null : data.optJSONObject(StringDecoder._se_v1("").intern()), true);
            GatExchangeHallActivity.requestRefreshAfterCoinOrderChanged(2);
            rebuild(context);
        });
    }

    /**
     * Checks that the user can pay now: an order must be reserved and ready, and a proof must have
     * been uploaded and accepted. Each failure shows its own modal.
     */
    private void createAndConfirmBuyOrder(Context context) {
        if (submitting || uploadingPaymentProof) {
            return;
        }
        String title = StringDecoder._se_v1("").intern();
        if (!buyReady || order == null) {
            showModal(title, StringDecoder._se_v1("").intern());
            return;
        }
        if (paymentProofKey.isEmpty()) {
            showModal(title, StringDecoder._se_v1("").intern());
            return;
        }
        // submitting is set here and cleared in confirmCoinBuyPayment's callback on both success
        // and failure.
        submitting = true;
        confirmCoinBuyPayment(context);
    }

    /**
     * Sends the order id with the uploaded proof key. On success the reply is merged, the hall
     * list refreshes and the page switches to the detail view (mode 2).
     */
    private void confirmCoinBuyPayment(Context context) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), currentOrder(false).orderId);
            body.put(StringDecoder._se_v1("").intern(), paymentProofKey);
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback = (success, message, data) -> {
            submitting = false;
            if (!success) {
                String displayMessage = message == null || message.length() <= 0 ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), displayMessage);
                return;
            }
            // The reply's order object, if present, replaces local fields before the switch, so
            // the detail shows the new status.
            applyCoinOrder(data==null ? null : data.optJSONObject(StringDecoder._se_v1("").intern()), false);
            GatExchangeHallActivity.requestRefreshAfterCoinOrderChanged(1);
            mode = 2;
            rebuild(context);
        };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), body, callback);
    }

    /**
     * Validates and builds the sell order request. It runs only from the confirmation page (mode
     * 5), outside preview, and not while submitting. The amount must be non-empty and a pay method
     * chosen.
     */
    private void createSellOrder(Context context) {
        if (submitting || mode != 5 || qaPreview) return;
        String amount = resolveSellAmountForSubmit();
        if (amount.length() == 0) { showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()); return; }
        if (!userSelectedSellPayMethod || selectedSellPayMethod.length() == 0) { showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()); return; }
        // The key is created on the first attempt and then reused, so repeated submits of the same
        // intent send the same key.
        if (sellIdempotencyKey.length() == 0) sellIdempotencyKey = StringDecoder._se_v1("").intern() + UUID.randomUUID();
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), amount);
            payload.put(StringDecoder._se_v1("").intern(), selectedSellPayMethod);
            payload.put(StringDecoder._se_v1("").intern(), selectedSellPayMethod);
            payload.put(StringDecoder._se_v1("").intern(), false);
            payload.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            payload.put(StringDecoder._se_v1("").intern(), sellIdempotencyKey);
        } catch (Exception ignored) {}
        submitCoinIntent(context, true, payload);
    }

    /**
     * Returns the shared order, creating placeholder defaults for the given side only when none
     * exists yet.
     */
    private CoinOrder currentOrder(boolean seller) {
        if (order == null) order = CoinOrder.defaultForMode(seller, qaPreview);
        return order;
    }

    /**
     * Bundled sample QR used by the preview save path; the tested method gets its own image.
     */
    private int currentQrCodeDrawable() {
        return StringDecoder._se_v1("").intern().equals(selectedPayMethod) ? R.drawable.im_buy_coin_qr_wechat : R.drawable.im_buy_coin_qr_alipay;
    }

    /**
     * Image view for a bundled drawable. It is not clickable, so it never takes taps from the
     * layers below.
     */
    private ImageView cutImage(Context context, int res, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(res);
        image.setScaleType(scaleType);
        image.setClickable(false);
        return image;
    }

    /**
     * Decodes a Base64 JPEG or PNG-style image for display, returning null for anything too large,
     * malformed or of an unexpected type. The checks run in order of cost: string length, byte
     * length, header bounds, MIME type, and only then a downsampled pixel decode.
     */
    private static Bitmap decodePaymentImage(String keyBase64) {
        // Length checks before decoding avoid allocating buffers for oversized payloads.
        if (keyBase64 == null || keyBase64.isEmpty() || keyBase64.length() > 1052672) return null;
        try {
            byte[] encryptedBytes = Base64.decode(keyBase64, Base64.DEFAULT);
            // 786432 bytes is 768 KiB, the same cap that preparePaymentProof enforces on uploads.
            if (encryptedBytes.length == 0 || encryptedBytes.length > 786432) return null;
            // Read only the bounds first to reject oversized or unexpected images before decoding pixels.
            BitmapFactory.Options probe = new BitmapFactory.Options();
            // A bounds-only decode reads just the header, so size and type can be checked without
            // allocating pixels.
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(encryptedBytes, 0, encryptedBytes.length, probe);
            // Each side must be 1..8192 pixels, with at most 16,777,216 pixels in total (for
            // example 4096×4096). The product is computed as a long.
            if (probe.outWidth < 1 || probe.outHeight < 1 || probe.outWidth > 8192 || probe.outHeight > 8192 || (long) probe.outWidth * probe.outHeight > 16_777_216L) return null;
            // Only the two accepted MIME types pass; any other format is rejected even if Android
            // could decode it.
            if (!StringDecoder._se_v1("").intern().equals(probe.outMimeType) && !StringDecoder._se_v1("").intern().equals(probe.outMimeType)) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            // Downsample until the longer side fits within 1280 pixels.
            while ((Math.max(probe.outWidth, probe.outHeight) + options.inSampleSize - 1) / options.inSampleSize > 1280) options.inSampleSize *= 2;
            // Example: for a 5000×3000 image, sample size 2 still gives 2500 pixels, so 4 is used
            // and the decode is 1250×750.
            return BitmapFactory.decodeByteArray(encryptedBytes, 0, encryptedBytes.length, options);
        } catch (Exception | OutOfMemoryError ignored) {
            // Failures, including out-of-memory, give null, and callers show an error instead.
            return null;
        }
    }

    /**
     * Pushes content down to make room for a grown section. Children starting at or below startTop
     * move down by `extra`, and full-width children that start above it and reach past it stretch
     * by `extra`. Example: with startTop 500 and extra 60, a view at 520 moves to 580, and a
     * full-width background at 100 with height 450 grows to 510.
     */
    private void expandNoticeSection(int startTop, int extra) {
        if (extra <= 0) return;
        for (int index = 0; index < content.getChildCount(); index++) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getChildAt(index).getLayoutParams();
            // A child exactly at startTop counts as below, so the section's own following panel
            // moves too.
            if (params.topMargin >= startTop) {
                params.topMargin += extra;
            } else if (params.width >= AndroidUtilities.dp(s(375.0F)) && params.topMargin + params.height > startTop) {
                // Only full-width views (375 scaled dp or wider) are stretched; narrower ones that
                // straddle startTop keep their size.
                params.height += extra;
            }
        }
        // The content grows too, so the scroll range includes the moved views.
        content.getLayoutParams().height += extra;
    }

    /**
     * Ends an upload on the UI thread. A result from an older generation is ignored. An empty key
     * clears the picked URI so the preview goes away. Success shows the auto-dismissing notice;
     * any other outcome shows an error built from `error`.
     */
    private void finishPaymentProofUpload(Context context, int generation, String key, String error) {
        if (generation != paymentProofGeneration) return;
        uploadingPaymentProof = false;
        paymentProofKey = key == null ? "" : key;
        // A failed upload leaves neither a URI nor a key, so the user has to pick again.
        if (paymentProofKey.length() == 0) paymentProofUri = "";
        rebuild(context);
        // Only a key with the expected prefix counts as success.
        if (paymentProofKey.startsWith(StringDecoder._se_v1("").intern())) {
            showPaymentProofNotice();
        } else {
            showModal(StringDecoder._se_v1("").intern(), GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()));
        }
    }

    /**
     * Vertical two-colour gradient with rounded corners. The stroke is drawn only for a positive
     * width.
     */
    private GradientDrawable gradientRound(int top, int bottom, float radius, int stroke, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        drawable.setCornerRadius(px(radius));
        if (strokeWidth > 0F) drawable.setStroke(px(strokeWidth), stroke);
        return drawable;
    }

    /**
     * Long texts are always drawn top-left; everything else keeps the spec's gravity.
     */
    private int gravityForBuyText(GatBuyCoinHandoffData.TextSpec spec) {
        return isBuyLongText(spec) ? (Gravity.TOP | Gravity.LEFT) : spec.gravity;
    }

    private int gravityForSellText(GatSellCoinHandoffData.TextSpec spec) {
        return isSellLongText(spec) ? (Gravity.TOP | Gravity.LEFT) : spec.gravity;
    }

    /**
     * A buyer is matched when buyer and seller ids are both positive and different and a proof key
     * with the expected prefix is present. Any one missing condition hides the buyer parts of the
     * sell page.
     */
    private boolean hasMatchedSellBuyer() {
        CoinOrder current = currentOrder(true);
        return current.buyerUserId > 0L && current.sellerUserId > 0L && current.buyerUserId != current.sellerUserId && current.proofKey.startsWith(StringDecoder._se_v1("").intern());
    }

    /**
     * Pay-method icon for detail pages: the tested method gets its own icon and every other value
     * uses the second.
     */
    private int iconForPayMethod(String value) {
        return StringDecoder._se_v1("").intern().equals(value) ? R.drawable.im_buy_coin_alipay_icon : R.drawable.im_buy_coin_detail_wechat;
    }

    private boolean isBuyAmountInput(GatBuyCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    /**
     * The artwork-based buy pages are used only in preview, for modes 0 to 2 that have a spec;
     * real orders always use the code-drawn layouts.
     */
    private boolean isBuyHandoffQaMode() {
        return qaPreview && mode >= 0 && mode <= 2 && GatBuyCoinHandoffData.forMode(mode) != null;
    }

    private boolean isBuyLongText(GatBuyCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId) ||
                StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    /**
     * True once payment is under way: confirming is allowed, or the status is one of four
     * post-payment values.
     */
    private boolean isCoinPaymentSubmitted(CoinOrder current) {
        return current.canConfirmReceipt
                || StringDecoder._se_v1("").intern().equals(current.status)
                || StringDecoder._se_v1("").intern().equals(current.status)
                || StringDecoder._se_v1("").intern().equals(current.status)
                || StringDecoder._se_v1("").intern().equals(current.status);
    }

    private boolean isSellAmountInput(GatSellCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    /**
     * The four text ids that show buyer details.
     */
    private boolean isSellBuyerInfoText(String message) {
        return StringDecoder._se_v1("").intern().equals(message)
                || StringDecoder._se_v1("").intern().equals(message)
                || StringDecoder._se_v1("").intern().equals(message)
                || StringDecoder._se_v1("").intern().equals(message);
    }

    /**
     * Drawable ids 014 to 027 of the sell form artwork, the parts replaced by live option
     * controls.
     */
    private boolean isSellFormOptionSlice(int drawable) {
        return drawable == R.drawable.im_sell_coin_s1_014 || drawable == R.drawable.im_sell_coin_s1_015
                || drawable == R.drawable.im_sell_coin_s1_016 || drawable == R.drawable.im_sell_coin_s1_017
                || drawable == R.drawable.im_sell_coin_s1_018 || drawable == R.drawable.im_sell_coin_s1_019
                || drawable == R.drawable.im_sell_coin_s1_020 || drawable == R.drawable.im_sell_coin_s1_021
                || drawable == R.drawable.im_sell_coin_s1_022 || drawable == R.drawable.im_sell_coin_s1_023
                || drawable == R.drawable.im_sell_coin_s1_024 || drawable == R.drawable.im_sell_coin_s1_025
                || drawable == R.drawable.im_sell_coin_s1_026 || drawable == R.drawable.im_sell_coin_s1_027;
    }

    private boolean isSellLongText(GatSellCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    /**
     * Sell modes are 3, 4 and 5.
     */
    private boolean isSellMode() {
        return mode == 3 || mode == 4 || mode == 5;
    }

    private boolean isSellOptionText(GatSellCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId)
                || StringDecoder._se_v1("").intern().equals(spec.textId)
                || StringDecoder._se_v1("").intern().equals(spec.textId)
                || StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    /**
     * Loads the market data for the buy form, then decides the next step. If the current user
     * already holds the order, it is reopened as an existing order. Otherwise the amount and
     * method are taken from the reply, and the flow either reserves a new order, shows an existing
     * order's detail, or marks the existing order ready and loads its QR.
     */
    private void loadBuyCoinMarket(Context context) {
        // Not used for the detail page, sell pages, or while a submit is in progress.
        if (mode == 2 || isSellMode() || submitting) return;
        // A newer call increments the generation, so only the latest reply is handled.
        final int generation = ++buyMarketGeneration;
        loading = true;
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), selectedPayMethod);
            payload.put(StringDecoder._se_v1("").intern(), sourceOrderId);
        } catch (Exception ignored) {}
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), payload, (ok, err, result) -> {
            // Ignore responses from superseded requests.
            if (generation != buyMarketGeneration) return;
            loading = false;
            // A failed or empty reply shows a modal whose close action leaves the screen, because
            // the form cannot work without market data.
            if (!ok || result == null) {
                showModal(StringDecoder._se_v1("").intern(), GatUserMessage.forDisplay(err, StringDecoder._se_v1("").intern()), this::finishFragment);
                return;
            }
            JSONObject current = result.optJSONObject(StringDecoder._se_v1("").intern());
            String currentPayMethodKey = StringDecoder._se_v1("").intern();
            String currentAmountKey = StringDecoder._se_v1("").intern();
            // The current user already holds this order: open it as an existing order.
            if (current != null && current.optLong(StringDecoder._se_v1("").intern()) == UserConfig.getInstance(currentAccount).getClientUserId()) {
                setExistingOrder(true, sourceOrderId, result.optString(currentAmountKey), result.optString(currentPayMethodKey));
                rebuild(context);
                loadCoinOrderDetail(context);
                return;
            }
            // The market amount becomes both the prefilled input value and the displayed available
            // amount.
            buyAmount = availableAmount = result.optString(currentAmountKey, "");
            selectedPayMethod = normalizePayMethod(result.optString(currentPayMethodKey), selectedPayMethod);
            JSONObject existing = result.optJSONObject(StringDecoder._se_v1("").intern());
            // With no existing order, or a direct purchase (no source id) whose existing order has
            // a value under the tested key, a new order is reserved instead of reusing one.
            if (existing == null || (sourceOrderId.isEmpty() && !existing.optString(StringDecoder._se_v1("").intern()).isEmpty())) {
                reserveBuyOrder(context);
                return;
            }
            // The existing order is merged before its status is checked, so `order` is filled in
            // both branches.
            applyCoinOrder(existing, false);
            // Any status other than the payable one sends the user to the detail page and starts a
            // detail load.
            if (!StringDecoder._se_v1("").intern().equals(order.status)) {
                mode = 2; rebuild(context); loadCoinOrderDetail(context); return;
            }
            // A payable existing order goes straight to the pay form with its QR code.
            buyReady = true;
            rebuild(context);
            loadPaymentQr(context);
        });
    }

    /**
     * Loads the order detail for the current side (mode 4 means seller) and merges it. The request
     * is ignored if a load is running or the order has no id. Replies are dropped when stale, for
     * another account or user, or for another order. A 20-second timeout releases the loading
     * flag.
     */
    private void loadCoinOrderDetail(Context context) {
        // The side is decided by the mode when the call starts, and the reply uses the same value.
        final boolean seller = mode == 4;
        CoinOrder current = currentOrder(seller);
        // The loading flag is shared with the market and config loads, so this returns early while
        // any of them runs.
        if (loading || current.orderId == null || current.orderId.length() == 0) return;
        loading = true;
        final int generation = ++orderDetailGeneration;
        final String orderId = current.orderId;
        final long clientUserId = getUserConfig().getClientUserId();
        // A previous timeout is cancelled, so only the newest request can release `loading`.
        AndroidUtilities.cancelRunOnUIThread(orderDetailTimeout);
        // Release the loading state if no response arrives in time.
        AndroidUtilities.runOnUIThread(orderDetailTimeout = () -> { if (generation != orderDetailGeneration) return; orderDetailGeneration++; loading = false; }, 20000L);
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), orderId);
            payload.put(StringDecoder._se_v1("").intern(),
                    seller ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        } catch (Exception ignored) {}
        GatNativeChat.request(this,
                "", payload, (ok, err, result) -> {
                    // Drop stale responses: newer request, switched account or another order.
                    if (generation != orderDetailGeneration || currentAccount != UserConfig.selectedAccount || clientUserId != getUserConfig().getClientUserId() || !orderId.equals(currentOrder(seller).orderId)) return;
                    // The timeout is removed before handling the reply so that it cannot bump the
                    // generation afterwards.
                    AndroidUtilities.cancelRunOnUIThread(orderDetailTimeout);
                    orderDetailTimeout = null;
                    loading = false;
                    if (!ok) {
                        showModal(StringDecoder._se_v1("").intern(), err != null && err.length() > 0
                                ? GatUserMessage.forDisplay(err, StringDecoder._se_v1("").intern())
                                : StringDecoder._se_v1("").intern());
                        return;
                    }
                    JSONObject data = result == null ? null
                            : result.optJSONObject(StringDecoder._se_v1("").intern());
                    // The reply must carry an order object whose id equals the requested id;
                    // anything else counts as an error.
                    if (data == null || !orderId.equals(data.optString(StringDecoder._se_v1("").intern()))) {
                        showModal(StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern());
                        return;
                    }
                    // The seller side also updates GatExchangeUnread, which receives the full
                    // order object.
                    if (seller) GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(clientUserId, orderId, data);
                    applyCoinOrder(data, seller);
                    // A buy order in the payable status goes back to the pay form, taking its
                    // source id, amount and method from the loaded order.
                    if (!seller && StringDecoder._se_v1("").intern().equals(order.status))
                    {
                        sourceOrderId = data.optString(StringDecoder._se_v1("").intern());
                        availableAmount = buyAmount = order.amount;
                        selectedPayMethod = order.payMethod;
                        mode = 0;
                        buyReady = true;
                    }
                    // Marking as read and loading the QR both run after the rebuild, so they see
                    // the new page and state.
                    rebuild(context);
                    scheduleOrderRead();
                    if (buyReady) loadPaymentQr(context);
                });
    }

    /**
     * Immutable result of preparePaymentProof: the MIME type, the encoded bytes, and the digest
     * string that the server must echo back.
     */
    private static final class PaymentProofUpload {
        final String mimeType;
        final byte[] data;
        final String contentHash;

        PaymentProofUpload(String mimeType, byte[] data, String contentHash) {
            this.mimeType = mimeType;
            this.data = data;
            this.contentHash = contentHash;
        }
    }

    /**
     * Fetches the payment image for the ready buy order. The reply may carry Base64 image data, an
     * image URL, or other text. Data is decoded off the UI thread; a URL that passes the checks is
     * loaded directly; other text becomes a generated QR bitmap. Stale replies, or replies after
     * the order or user changed, are dropped, and a stale bitmap is recycled.
     */
    private void loadPaymentQr(Context context) {
        if (!buyReady || loadingPaymentQr || order == null) return;
        loadingPaymentQr = true;
        final String orderId = order.orderId;

        final long requestUserId = getUserConfig().getClientUserId();
        // Each call gets a new generation, and onPause increments it to cancel replies that arrive
        // later.
        final int generation = ++paymentQrGeneration;
        final JSONObject data = new JSONObject();
        try {
            data.put(StringDecoder.decode("").intern(), orderId);
        } catch (Exception ignored) {
        }
        GatNativeChat.request(this,
                "",
                data,
                (ok, message, body) -> {
                    // Ignore responses that belong to an outdated request or order.
                    if (generation != paymentQrGeneration || !paymentImageContextCurrent(orderId, requestUserId) || !buyReady) {
                        return;
                    }
                    String orderIdKey = StringDecoder.decode("").intern();
                    // Image fields are used only when the reply succeeded and echoes the requested
                    // order id; otherwise both stay empty and the error path runs.
                    final String imageData = ok && body != null && orderId.equals(body.optString(orderIdKey)) ? body.optString(StringDecoder.decode("").intern()) : "";
                    final String imageUrl = ok && body != null && orderId.equals(body.optString(orderIdKey)) ? body.optString(StringDecoder.decode("").intern()) : "";
                    // Decoding or QR generation happens on the global queue; the result comes back
                    // to the UI thread.
                    Utilities.globalQueue.postRunnable(() -> {
                        String readyUrl = "";
                        Bitmap qrBitmap = null;
                        try {
                            // Inline image data takes priority over a URL.
                            if (!imageData.isEmpty()) {
                                qrBitmap = decodePaymentImage(imageData);
                            } else if (!(imageUrl.startsWith(StringDecoder.decode("").intern()) || imageUrl.startsWith(StringDecoder.decode("").intern()))
                                    || !imageUrl.matches(StringDecoder.decode("").intern())) {
                                // Anything that is not an accepted image link is rendered as a QR code.
                                if (!imageUrl.isEmpty() && imageUrl.length() <= (1 << 12) && !imageUrl.startsWith(StringDecoder.decode("").intern())) {
                                    // Non-empty text up to 4096 characters, without the excluded
                                    // prefix, is drawn as a 768×768 QR bitmap.
                                    qrBitmap = new QRCodeWriter().encode(imageUrl, 768, 768, null, null);
                                }
                            } else {
                                // Only a value that passes both the prefix and pattern checks is
                                // loaded by BackupImageView as a URL.
                                readyUrl = imageUrl;
                            }
                        } catch (Exception | OutOfMemoryError ignored) {
                        }
                        final Bitmap finalQrBitmap = qrBitmap;
                        final String finalReadyUrl = readyUrl;
                        // The context is checked again on the UI thread, because the user may have
                        // left the screen during decoding.
                        AndroidUtilities.runOnUIThread(() -> {
                            if (generation != paymentQrGeneration || !paymentImageContextCurrent(orderId, requestUserId) || !buyReady) {
                                // No view will own a stale bitmap, so it is recycled here.
                                if (finalQrBitmap != null) finalQrBitmap.recycle();
                                return;
                            }
                            // loadingPaymentQr is cleared only for a current reply; stale replies
                            // leave it to onPause.
                            loadingPaymentQr = false;
                            paymentQrBitmap = finalQrBitmap;
                            paymentQrUrl = finalReadyUrl;
                            rebuild(context);
                            // With neither a bitmap nor a URL, a modal explains why: a fixed text
                            // after a successful but unusable reply, otherwise the server message.
                            if (finalQrBitmap == null && finalReadyUrl.isEmpty()) {
                                String reason = ok ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern());
                                showModal(StringDecoder.decode("").intern(), reason);
                            }
                        });
                    });
                });
    }

    /**
     * Loads the sell form's balances for the selected pay method. It runs only on the sell form
     * and not while another load runs. Both amounts must match the expected pattern before they
     * replace the current values and sellConfigLoaded allows openSellConfirmation to continue.
     */
    private void loadSellCoinConfig(Context context) {
        if (loading || mode != 3) return;
        loading = true;
        // Cleared at the start so that confirmation is blocked while the balances are being
        // refreshed.
        sellConfigLoaded = false;
        final JSONObject data = new JSONObject();
        try {
            if (selectedSellPayMethod.length() > 0) data.put(StringDecoder.decode("").intern(), selectedSellPayMethod);
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback = (ok, message, body) -> {
            loading = false;
            String title = StringDecoder.decode("").intern();
            if (!ok) {
                String reason = message != null && message.length() > 0 ? GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()) : StringDecoder.decode("").intern();
                showModal(title, reason);
                return;
            }
            // Trimmed before matching, so surrounding spaces do not fail the pattern.
            final String availableAmount = body != null ? body.optString(StringDecoder.decode("").intern(), "").trim() : "";
            final String walletAmount = body != null ? body.optString(StringDecoder.decode("").intern(), "").trim() : "";
            String amountPattern = StringDecoder.decode("").intern();
            // If either value fails, both old values stay in place and an error is shown.
            if (!availableAmount.matches(amountPattern)
                    || !walletAmount.matches(amountPattern)) {
                showModal(title, StringDecoder.decode("").intern());
                return;
            }
            // The typed amount is saved before the rebuild recreates the input.
            persistSellAmountInput();
            sellAvailableAmount = availableAmount;
            sellWalletAmount = walletAmount;
            sellConfigLoaded = true;
            rebuild(context);
        };
        GatNativeChat.request(this, StringDecoder.decode("").intern(), data, callback);
    }

    /**
     * Cleans up an amount string: null becomes "", otherwise it trims, strips up to three leading
     * characters that match fixed prefixes checked in a fixed order, and trims again.
     */
    private static String normalizeAmountText(String value) {
        if (value == null) {
            return "";
        }
        // Trimmed first so that a prefix after leading spaces is still found.
        String out = value.trim();
        // Drop up to three known single-character prefixes.
        if (out.startsWith(StringDecoder.decode("").intern())) {
            out = out.substring(1);
        }
        if (out.startsWith(StringDecoder.decode("").intern())) {
            out = out.substring(1);
        }
        if (out.startsWith(StringDecoder.decode("").intern())) {
            out = out.substring(1);
        }
        return out.trim();
    }

    /**
     * Maps a pay-method value onto one of the two known methods. Two spellings map to the second
     * method, one to the default, and anything else, including an unknown value, returns the
     * fallback. A null fallback becomes the default method, so the result is never null.
     */
    private static String normalizePayMethod(String value, String fallback) {
        String defaultMethod = StringDecoder.decode("").intern();
        // A null value uses the fallback without any checks.
        if (value == null) {
            return fallback == null ? defaultMethod : fallback;
        }
        // Trimming and lower-casing let spacing and letter case vary.
        String safe = value.trim().toLowerCase();
        String otherMethod = StringDecoder.decode("").intern();
        // Both accepted spellings map to the same canonical value.
        if (otherMethod.equals(safe) || StringDecoder.decode("").intern().equals(safe)) {
            return otherMethod;
        }
        if (defaultMethod.equals(safe)) {
            return defaultMethod;
        }
        // Unrecognised input keeps the caller's current method rather than switching.
        return fallback == null ? defaultMethod : fallback;
    }

    /**
     * Validates the typed sell amount before opening the confirmation page (mode 5). Outside
     * preview the balances must have loaded; otherwise a notice is shown and a config load is
     * started. The amount must parse, be at least the fixed minimum, have at most two decimals,
     * and not exceed the available balance.
     */
    private void openSellConfirmation(Context context) {
        if (submitting) return;
        persistSellAmountInput();
        String title = StringDecoder.decode("").intern();
        // Without loaded balances there is nothing to compare against, so a load starts and the
        // user must tap again.
        if (!qaPreview && !sellConfigLoaded) {
            showModal(title, StringDecoder.decode("").intern());
            loadSellCoinConfig(context);
            return;
        }
        try {
            // BigDecimal rejects text such as "12a" with NumberFormatException, which is caught
            // below.
            BigDecimal amount = new BigDecimal(sellAmount.trim());
            if (amount.compareTo(new BigDecimal(StringDecoder.decode("").intern())) < 0 || amount.scale() > 2) {
                showModal(title, StringDecoder.decode("").intern());
                return;
            }
            // For example, with 100.50 available, 100.51 is rejected and 100.50 passes.
            if (!qaPreview && amount.compareTo(new BigDecimal(sellAvailableAmount)) > 0) {
                showModal(title, StringDecoder.decode("").intern());
                return;
            }
        } catch (NumberFormatException ignored) {
            // Any unparsable input, including an empty field, lands here.
            showModal(title, StringDecoder.decode("").intern());
            return;
        }
        // The keyboard is hidden before the input is discarded by the rebuild.
        AndroidUtilities.hideKeyboard(sellAmountInput);
        mode = 5;
        rebuild(context);
    }

    /**
     * Opens the cancel or confirm-receipt overlay after checking the action is allowed. Before the
     * detail loads, the tap starts a detail load instead and does not open the overlay.
     */
    private void openSellDetailConfirmation(Context context, boolean received) {
        if (submitting) return;
        CoinOrder item = currentOrder(true);
        // The tap triggers a load; the user taps again once the data is in.
        if (!orderDetailLoaded) {
            loadCoinOrderDetail(context);
            return;
        }
        // Receipt needs canConfirmReceipt; cancel needs canCancelSellOrder.
        boolean enabled = received ? item.canConfirmReceipt : canCancelSellOrder(item);
        if (!enabled) {
            String message = received
                    ? StringDecoder.decode("").intern()
                    : StringDecoder.decode("").intern();
            showModal(StringDecoder.decode("").intern(), message);
            return;
        }
        // Storing the kind makes rebuild add the overlay through addSellDetailConfirmation.
        sellDetailConfirmation = received
                ? StringDecoder.decode("").intern()
                : StringDecoder.decode("").intern();
        rebuild(context);
    }

    /**
     * Requests the trade-support account and opens a private chat with it. Only one request runs
     * at a time. A 15-second timeout and the reply race through the shared `completed` flag, and
     * whichever runs first wins while the other does nothing.
     */
    private void openTradeSupport() {
        if (loadingTradeSupport || isFinishing()) return;
        loadingTradeSupport = true;
        // A one-element array so that both lambdas can share and change the same flag.
        final boolean[] completed = new boolean[]{false};
        tradeSupportTimeout = () -> {
            if (completed[0]) return;
            completed[0] = true;
            loadingTradeSupport = false;
            if (!isFinishing()) {
                showModal(StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern());
            }
        };
        AndroidUtilities.runOnUIThread(tradeSupportTimeout, 15000L);
        // The reply cancels the timeout and then releases the single-flight flag.
        GatProtocolRepository.BizRawCallback callback = (ok, message, body) -> {
            if (completed[0]) return;
            completed[0] = true;
            AndroidUtilities.cancelRunOnUIThread(tradeSupportTimeout);
            loadingTradeSupport = false;
            // Nothing is shown after the screen has closed.
            if (isFinishing() || getParentActivity() == null) return;
            long serviceUserId = body == null ? 0L : body.optLong("");
            // The chat opens only for a positive id that is not the current user; any other case
            // shows a modal.
            if (ok && serviceUserId > 0L && serviceUserId != getUserConfig().getClientUserId()) {
                GatNativeChat.openPrivate(
                        this,
                        serviceUserId,
                        body.optString(""),
                        body.optString(""),
                        "");
                return;
            }
            // The server message is used only for a failed reply; otherwise the reason text is
            // empty.
            String reason = !TextUtils.isEmpty(message) && !ok
                    ? GatUserMessage.forDisplay(message, "")
                    : "";
            showModal("", reason);
        };
        GatNativeChat.request(
                this,
                StringDecoder.decode("").intern(),
                null,
                callback);
    }

    /**
     * Returns the string under `key`, or the fallback when the JSON is null or the value is
     * missing or empty. An empty server value therefore never overwrites an existing field.
     */
    private String opt(JSONObject json, String key, String fallback) {
        if (json == null) return fallback;
        String value = json.optString(key, "");
        return value.length() > 0 ? value : fallback;
    }

    /**
     * Seller lookup order: the profile embedded by applyCoinOrder, then the current user if the
     * seller is the client, then the messages cache. The result is null for a non-positive id, or
     * when the cache does not know the user.
     */
    private TLRPC.User orderSeller(CoinOrder item) {
        if (item.sellerProfile != null) return item.sellerProfile;
        if (item.sellerUserId <= 0) return null;
        if (item.sellerUserId == getUserConfig().getClientUserId()) {
            return getUserConfig().getCurrentUser();
        }
        return getMessagesController().getUser(item.sellerUserId);
    }

    /**
     * Display name for the seller. The preview uses the nickname. A resolved user gives its user
     * name. A positive id whose user is unknown gives a fixed label. No seller id gives the order
     * nickname.
     */
    private String orderSellerName(CoinOrder item) {
        if (qaPreview) return item.nickname;
        TLRPC.User user = orderSeller(item);
        if (user != null) return UserObject.getUserName(user);
        return item.sellerUserId > 0
                ? StringDecoder.decode("").intern()
                : item.nickname;
    }

    /**
     * Oval drawable; a stroke is added only for a positive width.
     */
    private GradientDrawable oval(int color, int stroke, float strokeDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        if (strokeDp > 0f) shape.setStroke(px(strokeDp), stroke);
        return shape;
    }

    /**
     * Label for a pay method: the tested value gets its own label, and every other value gets the
     * second label.
     */
    private String payMethodLabel(String value) {
        return StringDecoder.decode("").intern().equals(value)
                ? StringDecoder.decode("").intern()
                : StringDecoder.decode("").intern();
    }

    /**
     * True while replies for this order may still be shown: the fragment is alive, resumed and
     * attached, on the same account and user, and `order` still has the same id.
     */
    private boolean paymentImageContextCurrent(String orderId, long userId) {
        return !isFinished && !isFinishing() && !isPaused() && getParentActivity() != null
                && currentAccount == UserConfig.selectedAccount
                && userId == getUserConfig().getClientUserId()
                && order != null && orderId.equals(order.orderId);
    }

    /**
     * Copies the typed buy amount into buyAmount, normalised. Callers run this before a rebuild,
     * because the rebuild replaces the EditText.
     */
    private void persistBuyAmountInput() {
        if (buyAmountInput != null && buyAmountInput.getText() != null) {
            buyAmount = normalizeAmountText(buyAmountInput.getText().toString());
        }
    }

    /**
     * Copies the typed sell amount into sellAmount, normalised. It does nothing when no artwork
     * input exists, which leaves the saved value untouched.
     */
    private void persistSellAmountInput() {
        if (sellAmountInput != null && sellAmountInput.getText() != null) {
            sellAmount = normalizeAmountText(sellAmountInput.getText().toString());
        }
    }

    /**
     * Prepares a picked image for upload on a background thread. It decodes a downsampled copy,
     * rejects images under 64 pixels per side, scales the longer side to at most 1280, re-encodes
     * as JPEG at falling quality until it fits 768 KiB, and returns the bytes with a digest
     * string. Failures are thrown, and uploadPaymentProof turns them into an error.
     */
    private PaymentProofUpload preparePaymentProof(Context context, Uri uri) throws Exception {
        Bitmap source;
        // The stream is opened twice: once for bounds only, then again for the real decode,
        // because the first read has consumed it.
        try (InputStream first = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(first, null, bounds);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            // inSampleSize doubles until the longer side fits 2560 pixels. For example, 6000
            // pixels gives 4, a decode of 1500.
            while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 2560) {
                decode.inSampleSize *= 2;
            }
            try (InputStream second = context.getContentResolver().openInputStream(uri)) {
                source = BitmapFactory.decodeStream(second, null, decode);
            }
        }
        // A null decode (unreadable file) and tiny images are both rejected with the same error.
        if (source == null || source.getWidth() < 64 || source.getHeight() < 64) {
            throw new IllegalArgumentException(StringDecoder.decode("").intern());
        }
        int maxSide = Math.max(source.getWidth(), source.getHeight());
        Bitmap scaled = source;
        // Example: a 1500×1000 decode scales by 1280/1500 to 1280×853. Images already within 1280
        // are not scaled.
        if (maxSide > 1280) {
            float ratio = 1280f / maxSide;
            scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * ratio)),
                    Math.max(1, Math.round(source.getHeight() * ratio)), true);
        }
        // Lower the JPEG quality step by step until the upload fits the size limit.
        byte[] data = null;
        // Quality goes 90, 80 and so on down to 30, seven attempts in all, stopping at the first
        // result of 768 KiB or less.
        for (int quality = 90; quality >= 30; quality -= 10) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // data keeps the last attempt even when it is too large, which the size check below
            // then rejects.
            if (scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
                    && (data = output.toByteArray()).length <= 768 * 1024) {
                break;
            }
        }
        // The scaled copy is recycled only when it is a separate bitmap, so `source` is never
        // recycled twice.
        if (scaled != source) scaled.recycle();
        source.recycle();
        // Also catches the case where every compress call failed and data stayed null.
        if (data == null || data.length == 0 || data.length > 768 * 1024) {
            throw new IllegalArgumentException(StringDecoder.decode("").intern());
        }
        // The digest algorithm and the per-byte format come from fixed strings; each byte is
        // masked to 0..255 before formatting.
        MessageDigest digest = MessageDigest.getInstance(StringDecoder.decode("").intern());
        StringBuilder hash = new StringBuilder(64);
        for (byte item : digest.digest(data)) {
            hash.append(String.format(Locale.US, StringDecoder.decode("").intern(), item & 0xff));
        }
        return new PaymentProofUpload(StringDecoder.decode("").intern(), data, hash.toString());
    }

    /**
     * Converts design dp to scaled pixels. Example: px(4) at density 3 and scaleFactor 0.96 is
     * round(12 × 0.96) = 12.
     */
    private int px(float dp) {
        return Math.round(AndroidUtilities.dp(dp) * scaleFactor);
    }

    /**
     * Design height used by rebuild to reset the content height before each page adds to it.
     */
    private static final float BUY_COIN_DESIGN_HEIGHT = 812.0f;

    /**
     * Names rebuild and the text resolvers use for modes 1, 2 and 4, the same values as
     * MODE_BUY_AMOUNT_INPUT, MODE_BUY_DETAIL and MODE_SELL_DETAIL.
     */
    private static final int MODE_BUY_FORM = 1;
    private static final int MODE_DETAIL = 2;
    private static final int MODE_SELL_HANDOFF = 4;

    // Scales a design value by the screen factor; negative values (layout flags) pass through unchanged.
    private int s(float value) {
        if (value < 0) {
            return (int) value;
        }
        return Math.round(value * scaleFactor);
    }

    /**
     * Redraws the whole page from the current fields. It clears content and the header, chooses
     * the header or the status strip, adjusts the scroll view, and then calls the builder for the
     * mode. Before createView has run it does nothing.
     */
    private void rebuild(Context context) {
        if (content == null) {
            return;
        }
        content.removeAllViews();
        content.setBackgroundColor(0);
        // The buy header is used for real buy pages; preview artwork pages and sell pages use the
        // status strip instead.
        final boolean buyEntry = !isBuyHandoffQaMode() && !isSellMode();
        final boolean detailLayout = mode == MODE_DETAIL;
        // The scroll position resets only when the header visibility or the detail layout changes,
        // so rebuilding the same page keeps the user's place.
        if (buyHeader.getVisibility() == View.VISIBLE != buyEntry || showingBuyDetail != detailLayout) {
            scrollView.scrollTo(0, 0);
        }
        showingBuyDetail = detailLayout;
        buyHeader.removeAllViews();
        buyHeader.setVisibility(buyEntry ? View.VISIBLE : View.GONE);
        statusBackground.setVisibility(buyEntry ? View.GONE : View.VISIBLE);
        scrollView.setFillViewport(buyEntry);
        FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        // With the header visible, the scroll view starts below it, so content is not hidden under
        // the header.
        scrollParams.topMargin = buyEntry ? buyHeader.getLayoutParams().height : 0;
        scrollView.setLayoutParams(scrollParams);
        // Reset every time, because the builders and expandNoticeSection add to this height.
        content.getLayoutParams().height = px(BUY_COIN_DESIGN_HEIGHT);
        // Outside preview, a screen not opened for an existing order shows only an empty-state
        // message and a button to the hall's order list, and returns early.
        if (!qaPreview && !existingOrderOnly) {
            buyHeader.setVisibility(View.GONE);
            statusBackground.setVisibility(View.VISIBLE);
            scrollParams.topMargin = 0;
            scrollView.setLayoutParams(scrollParams);
            addTopBar(context, StringDecoder._se_v1("").intern(), 49);
            TextView empty = text(context, StringDecoder._se_v1("").intern(), 14, Color.DKGRAY, false);
            empty.setGravity(Gravity.CENTER);
            addView(content, empty, 335, 90, 20, 140);
            addBlueButton(context, StringDecoder._se_v1("").intern(), 160, 36, 107, 250, false, v -> {
                GatExchangeHallActivity fragment = new GatExchangeHallActivity().setInitialMyOrders();
                fragment.setCurrentAccount(currentAccount);
                presentFragment(fragment, true);
            });
            return;
        }
        // Modes 3 and 4 both go to buildSellHandoffPage, which itself sends mode 4 to
        // buildSellDetail.
        if (isBuyHandoffQaMode()) {
            buildBuyHandoffPage(context);
        } else if (mode == MODE_DETAIL) {
            buildDetail(context, false);
        } else if (mode == MODE_SELL_HANDOFF) {
            buildSellHandoffPage(context);
        } else if (mode == MODE_SELL_CONFIRM) {
            buildSellConfirmation(context);
        } else if (mode == MODE_SELL_FORM) {
            buildSellHandoffPage(context);
        } else {
            buildBuyForm(context, mode == MODE_BUY_FORM);
        }
    }

    /**
     * Progress dots for a sell order without a matched buyer: four dots with only the first
     * checked. The first dot sits at 104 instead of the usual 147.
     */
    private void replaceSellProgressDotsForUnmatchedOrder(Context context) {
        final float[] centers = new float[]{104, 359, 641, 875};
        for (int i = 0; i < centers.length; i++) {
            addSourceImage(content, context, R.drawable.im_sell_coin_s1_016, centers[i], 1012, 44, 44, ImageView.ScaleType.FIT_CENTER);
            if (i == 0) {
                addSourceImage(content, context, R.drawable.im_sell_coin_s1_017, centers[i] + 10, 1022, 24, 24, ImageView.ScaleType.FIT_CENTER);
            }
        }
    }

    /**
     * Builds the request to reserve a buy order for the market amount, method and source order,
     * and hands it to submitCoinIntent. Nothing happens while a submit runs.
     */
    private void reserveBuyOrder(Context context) {
        if (submitting) {
            return;
        }
        // One key per purchase attempt; setSourceOrder clears it when a new source order is
        // chosen.
        if (buyIdempotencyKey.isEmpty()) {
            buyIdempotencyKey = StringDecoder._se_v1("").intern() + UUID.randomUUID();
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(StringDecoder._se_v1("").intern(), availableAmount);
            payload.put(StringDecoder._se_v1("").intern(), selectedPayMethod);
            payload.put(StringDecoder._se_v1("").intern(), false);
            payload.put(StringDecoder._se_v1("").intern(), sourceOrderId);
            payload.put(StringDecoder._se_v1("").intern(), buyIdempotencyKey);
        } catch (Exception ignored) {
        }
        submitCoinIntent(context, false, payload);
    }

    private String resolveBuyAmountForSubmit() {
        persistBuyAmountInput();
        if (mode == MODE_BUY_FORM) {
            return normalizeAmountText(buyAmount);
        }
        String inputAmount = normalizeAmountText(buyAmount);
        if (inputAmount.length() > 0) {
            return inputAmount;
        }
        return normalizeAmountText(availableAmount);
    }

    /**
     * Text for a buy-page spec. Two ids always show the available amount after a prefix. On the
     * detail page (mode 2), five ids are filled from the order. Every other id keeps the spec's
     * sample value.
     */
    private String resolveBuyTextValue(GatBuyCoinHandoffData.TextSpec spec) {
        if (StringDecoder._se_v1("").intern().equals(spec.textId) || StringDecoder._se_v1("").intern().equals(spec.textId)) {
            return StringDecoder._se_v1("").intern() + availableAmount;
        }
        // Outside the detail page, order fields are not shown, so sample values remain.
        if (mode == MODE_DETAIL) {
            CoinOrder current = currentOrder(false);
            if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                return current.realName;
            }
            if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                return current.nickname;
            }
            if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                return current.amount;
            }
            if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                return current.orderId;
            }
            if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                return payMethodLabel(current.payMethod);
            }
        }
        return spec.value;
    }

    /**
     * Reads the sell amount straight from the input when one exists, then normalises it.
     */
    private String resolveSellAmountForSubmit() {
        persistSellAmountInput();
        return normalizeAmountText(sellAmount);
    }

    /**
     * Text for a sell-page spec. One id always shows the available balance. On mode 4 the order
     * fills the time, names, amount, id and method. For one source type outside preview, four ids
     * get fixed texts. Everything else keeps the spec's sample value.
     */
    private String resolveSellTextValue(GatSellCoinHandoffData.TextSpec spec) {
        if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
            return StringDecoder._se_v1("").intern() + sellAvailableAmount;
        }
        if (mode == MODE_SELL_HANDOFF) {
            CoinOrder current = currentOrder(true);
            // These fixed replacements are checked first, so they win over the order fields below.
            if (!qaPreview && StringDecoder._se_v1("").intern().equals(current.sourceType)) {
                if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                    return StringDecoder._se_v1("").intern();
                }
                if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                    return StringDecoder._se_v1("").intern();
                }
                if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                    return StringDecoder._se_v1("").intern();
                }
                if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                    return StringDecoder._se_v1("").intern();
                }
            }
            if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                return qaPreview ? spec.value : current.createdAt;
            }
            if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                return current.realName;
            }
            if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                return current.nickname;
            }
            if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                return current.amount;
            }
            if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                return current.orderId;
            }
            if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
                return payMethodLabel(current.payMethod);
            }
        }
        return spec.value;
    }

    /**
     * Goes back from the confirmation page to the sell form unless a submit is running, in which
     * case a short message explains why it cannot.
     */
    private void returnToSellForm(Context context) {
        if (submitting) {
            showUserMessage(context, StringDecoder._se_v1("").intern());
            return;
        }
        mode = MODE_SELL_FORM;
        rebuild(context);
    }

    /**
     * Solid rounded rectangle; the stroke is drawn only for a positive width.
     */
    private GradientDrawable roundRect(int color, float radius, int stroke, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radius));
        if (strokeWidth > 0) {
            drawable.setStroke(px(strokeWidth), stroke);
        }
        return drawable;
    }

    /**
     * Saves the payment QR image to the device's pictures as a PNG. The preview saves the bundled
     * sample. Real orders use the decoded bitmap, or else whatever BackupImageView has loaded.
     * Android 10 and later write through MediaStore; older versions write a file and ask the media
     * scanner to index it.
     */
    private void saveCurrentQrCode(Context context) {
        String pendingKey = StringDecoder._se_v1("").intern();
        final Bitmap bitmap;
        // decodeResource returns a new bitmap each time, so nothing shared is changed.
        if (qaPreview) {
            Resources resources = context.getResources();
            bitmap = BitmapFactory.decodeResource(resources, currentQrCodeDrawable());
        } else {
            // With neither a bitmap nor a loaded image, a short message is shown and nothing is
            // written.
            bitmap = paymentQrBitmap != null ? paymentQrBitmap : paymentQrView != null ? paymentQrView.getImageReceiver().getBitmap() : null;
        }
        if (bitmap == null) {
            showUserMessage(context, StringDecoder._se_v1("").intern());
            return;
        }
        String fileName = String.format(Locale.US, StringDecoder._se_v1("").intern(), selectedPayMethod, System.currentTimeMillis());
        String savedMessage = StringDecoder._se_v1("").intern();
        String compressFailedMessage = StringDecoder._se_v1("").intern();
        String mimeType = StringDecoder._se_v1("").intern();
        try {
            // From API 29 on, files are written through MediaStore, which needs no storage path or
            // permission for the app's own entries.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(StringDecoder._se_v1("").intern(), fileName);
                values.put(StringDecoder._se_v1("").intern(), mimeType);
                values.put(StringDecoder._se_v1("").intern(), Environment.DIRECTORY_PICTURES + StringDecoder._se_v1("").intern());
                // The row is marked with pendingKey = 1 while bytes are written and set back to 0
                // afterwards, so the gallery does not show a half-written image.
                values.put(pendingKey, 1);
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IllegalStateException(StringDecoder._se_v1("").intern());
                }
                try (OutputStream stream = context.getContentResolver().openOutputStream(uri)) {
                    if (stream == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw new IllegalStateException(compressFailedMessage);
                    }
                }
                // Reusing `values` after clear() sends only the pending flag in the update.
                values.clear();
                values.put(pendingKey, 0);
                context.getContentResolver().update(uri, values, null, null);
            } else {
                // Older versions write into a folder under the public pictures directory, creating
                // it if needed.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), StringDecoder._se_v1("").intern());
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IllegalStateException(StringDecoder._se_v1("").intern());
                }
                File file = new File(dir, fileName);
                try (OutputStream stream = new FileOutputStream(file)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw new IllegalStateException(compressFailedMessage);
                    }
                }
                // Without the scan, older galleries would not list the new file until their next
                // scan.
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
            }
            showUserMessage(context, savedMessage);
        } catch (Exception e) {
            showUserMessage(context, StringDecoder._se_v1("").intern());
        }
    }

    /**
     * Runs acknowledgeVisibleOrder on the next animation frame, so its visibility and focus checks
     * see the laid-out view. It does nothing before createView has set fragmentView.
     */
    private void scheduleOrderRead() {
        if (fragmentView != null) {
            fragmentView.postOnAnimation(this::acknowledgeVisibleOrder);
        }
    }

    /**
     * Switches the buy pay method and reloads the market for it. Choosing the current method does
     * nothing, and the typed amount is saved before the rebuild.
     */
    private void selectBuyPayMethod(Context context, String method) {
        persistBuyAmountInput();
        String normalized = normalizePayMethod(method, selectedPayMethod);
        // Comparison is done on the normalised value, so different spellings of the same method
        // count as no change.
        if (normalized.equals(selectedPayMethod)) {
            return;
        }
        selectedPayMethod = normalized;
        userSelectedBuyPayMethod = true;
        rebuild(context);
        if (!qaPreview) {
            loadBuyCoinMarket(context);
        }
    }

    /**
     * Switches the sell pay method, redraws the options and reloads the balances for it outside
     * preview.
     */
    private void selectSellPayMethod(Context context, String method) {
        persistSellAmountInput();
        String normalized = normalizePayMethod(method, selectedSellPayMethod);
        // Re-selecting the same method is ignored once a selection exists.
        if (userSelectedSellPayMethod && normalized.equals(selectedSellPayMethod)) {
            return;
        }
        selectedSellPayMethod = normalized;
        userSelectedSellPayMethod = true;
        rebuild(context);
        if (!qaPreview) {
            loadSellCoinConfig(context);
        }
    }

    private void selectSellSplit(Context context, boolean split) {
        persistSellAmountInput();
        if (userSelectedSellSplit && sellSplit == split) {
            return;
        }
        sellSplit = split;
        userSelectedSellSplit = true;
        rebuild(context);
    }

    /**
     * All sell instructions joined by a fixed separator, including the three leading characters
     * that addSellNoticeText removes.
     */
    static String sellCoinHelpText() {
        return TextUtils.join(StringDecoder._se_v1("").intern(), SELL_COIN_INSTRUCTIONS);
    }

    /**
     * Design size in dp; updateScaleFactor divides the screen width by dp(CONTENT_WIDTH).
     */
    private static final int CONTENT_WIDTH = 375;
    private static final int CONTENT_HEIGHT = 812;

    /**
     * Builds the root: a scroll view holding `content`, plus the buy header and a white status
     * strip on top of it. The scale factor is set first, because every size depends on it. The
     * page is drawn by rebuild, and an existing order starts its detail load at once.
     */
    @Override
    public View createView(Context context) {
        // The action bar is not used; the pages draw their own title bars.
        actionBar.setAddToContainer(false);
        // Must come before any px, s or sourceSize call.
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(scrollView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        content = new FrameLayout(context);
        // Initial height only; rebuild resets it and the builders grow it.
        scrollView.addView(content, LayoutHelper.createScroll(ViewGroup.LayoutParams.MATCH_PARENT, s(CONTENT_HEIGHT), Gravity.TOP));
        buyHeader = new FrameLayout(context);
        buyHeader.setVisibility(View.GONE);
        // 85 design dp matches the minimum height that buildBuyHeader computes.
        root.addView(buyHeader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(scaleFactor * 85.0F), Gravity.TOP));
        statusBackground = new View(context);
        statusBackground.setBackgroundColor(0xffffffff);
        // Covers the system status bar area on pages that do not show the buy header.
        root.addView(statusBackground, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.statusBarHeight, Gravity.TOP));

        rebuild(context);
        // Preview orders never hit the network, so only real existing orders start a detail load
        // here.
        if (!qaPreview && existingOrderOnly) loadCoinOrderDetail(context);
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Back handling in two layers. An open sell confirmation overlay closes first. Otherwise the
     * confirmation page (mode 5) goes back to the form. Only then does the default back happen.
     * While handling a layer it returns false, so callers do not close the fragment; with animated
     * false it only reports that a layer is open, without closing it.
     */
    @Override
    public boolean onBackPressed(boolean animated) {
        // The overlay takes priority over every other back step.
        if (!sellDetailConfirmation.isEmpty()) {
            if (animated && content != null) {
                sellDetailConfirmation = "";
                rebuild(content.getContext());
            }
            // false means "handled here", whether or not anything was closed.
            return false;
        }
        // The confirmation page returns to the form rather than leaving, unless a submit is in
        // progress.
        if (mode == 5) {
            if (animated && content != null) returnToSellForm(content.getContext());
            return false;
        }
        return super.onBackPressed(animated);
    }

    /**
     * Example: a 1080-pixel display at density 3 has dp(375) = 1125, so scaleFactor is 0.96. An
     * unknown width gives exactly 1.
     */
    private void updateScaleFactor() {
        int width = AndroidUtilities.displaySize.x;
        // Falling back to the design width avoids a zero or negative scale.
        if (width <= 0) width = AndroidUtilities.dp(CONTENT_WIDTH);
        scaleFactor = width / (float) AndroidUtilities.dp(CONTENT_WIDTH);
    }

    /**
     * Scales a text size in dp by the screen factor, so fonts shrink and grow with the layout.
     */
    private float sf(float value) {
        return value * scaleFactor;
    }

    /**
     * Shows a short toast, using the parent activity if no context was given. Without either, it
     * falls back to a modal.
     */
    private void showUserMessage(Context context, String message) {
        if (context == null) context = getParentActivity();
        if (context != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        else showModal(StringDecoder.decode("").intern(), message);
    }

    /**
     * Shorthand for a modal with no close action.
     */
    private void showModal(String title, String message) {
        showModal(title, message, null);
    }

    /**
     * Shows a one-button alert whose button runs onClose, if given. GatRealNameGate sees the
     * message first and may show its own prompt instead, and nothing is shown without a parent
     * activity.
     */
    private void showModal(String title, String message, Runnable onClose) {
        // When the gate handles the message, onClose never runs.
        if (GatRealNameGate.showAuthenticationRequired(this, message)) return;
        if (getParentActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decode("").intern(), (dialog, which) -> {
            if (onClose != null) onClose.run();
        });
        showDialog(builder.create());
    }

    /**
     * Shows the upload-success notice and closes it automatically after five seconds. A notice
     * shown again cancels the earlier timer, and closing the dialog by hand cancels its own timer.
     */
    private void showPaymentProofNotice() {
        if (getParentActivity() == null) return;
        // Cancels the previous dismiss runnable, so an older timer cannot close this new dialog.
        AndroidUtilities.cancelRunOnUIThread(proofNoticeDismiss);
        AlertDialog dialog = new AlertDialog.Builder(getParentActivity())
                .setTitle(StringDecoder.decode("").intern())
                .setMessage(StringDecoder.decode("").intern())
                .setPositiveButton(StringDecoder.decode("").intern(), null)
                .create();
        // Checks isShowing so that the timer does nothing when the user has already closed the
        // dialog.
        Runnable dismiss = () -> {
            if (dialog.isShowing()) dialog.dismiss();
        };
        proofNoticeDismiss = dismiss;
        // The dismiss listener removes the pending timer, so nothing holds the dialog after it
        // closes.
        showDialog(dialog, ignored -> AndroidUtilities.cancelRunOnUIThread(dismiss));
        AndroidUtilities.runOnUIThread(proofNoticeDismiss, 5_000);
    }

    /**
     * Sell-detail action button in source pixels. A disabled button is drawn at 45% opacity and
     * its content description gets a suffix, but its listener stays attached, so callers check the
     * permission again when tapped. The paid-button artwork is drawn as a separate image, with a
     * slightly inset clickable frame and a full-size label on top.
     */
    private void sellDetailButton(FrameLayout parent, Context context, String label, float x, float y, int width, int height,
            int background, boolean primary, boolean enabled, View.OnClickListener listener) {
        FrameLayout button = new FrameLayout(context);
        boolean paidButton = background == R.drawable.im_sell_detail_paid_button;
        if (paidButton) {
            // The paid button artwork is drawn as a separate image behind the clickable area.
            addSourceImage(parent, context, background, x, y, width, height, ImageView.ScaleType.FIT_XY)
                    .setAlpha(enabled ? 1.0F : 0.45F);
        } else {
            button.setBackgroundResource(background);
        }
        // Disabled state is only visual; see the permission checks in openSellDetailConfirmation.
        button.setAlpha(enabled ? 1.0F : 0.45F);
        button.setContentDescription(label + (enabled ? "" : StringDecoder.decode("").intern()));
        button.setOnClickListener(listener);
        // The paid button's frame is 271×81 source pixels, offset by (2, 3) inside its artwork.
        addSourceRect(parent, button, paidButton ? x + 2.0F : x, paidButton ? y + 3.0F : y,
                paidButton ? 271.0F : width, paidButton ? 81.0F : height);
        // The label is inset 8 pixels and 25 pixels smaller than the button; the paid button
        // resets this to fill the whole frame.
        TextView title = sellDetailText(button, context, label, 8.0F, 8.0F, width - 25, height - 25, 16.0F,
                primary ? 0xffffffff : 0xff001dba, true, Gravity.CENTER);
        if (paidButton) {
            title.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decode("").intern()));
            title.setLetterSpacing(0.2F);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) title.getLayoutParams();
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = AndroidUtilities.dp(sourceSize(271.0F));
            params.height = AndroidUtilities.dp(sourceSize(81.0F));
        }
    }

    /**
     * Standard sell-detail button: primary buttons are 286×99 source pixels with blue artwork,
     * others 188×99 with white artwork.
     */
    private void sellDetailButton(FrameLayout parent, Context context, String label, float x, float y, boolean primary,
            boolean enabled, View.OnClickListener listener) {
        sellDetailButton(parent, context, label, x, y, primary ? 286 : 188, 99,
                primary ? R.drawable.im_sell_detail_button_blue : R.drawable.im_sell_detail_button_white,
                primary, enabled, listener);
    }

    /**
     * Single-line text placed in source pixels. When it is wider than the box, it is squeezed
     * horizontally with text scale X rather than shrunk, so the height stays the same. A null
     * value is shown as empty.
     */
    private TextView sellDetailText(FrameLayout parent, Context context, String value, float x, float y, float width,
            float height, float textSize, int color, boolean bold, int gravity) {
        TextView view = text(context, value == null ? "" : value, textSize, color, bold);
        view.setGravity(gravity | Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        view.setIncludeFontPadding(false);
        // Shrink horizontally when the text does not fit the available width.
        float textWidth = view.getPaint().measureText(view.getText().toString());
        float maxWidth = AndroidUtilities.dp(sourceSize(width));
        if (textWidth > maxWidth) {
            view.setTextScaleX(maxWidth / textWidth);
        }
        addSourceRect(parent, view, x, y, width, height);
        return view;
    }

    /**
     * Like sellDetailText, but with the paid-band typeface and 0.2 letter spacing. Because those
     * change the width, the squeeze is reset and measured again.
     */
    private TextView sellPaidText(FrameLayout parent, Context context, String value, float x, float y, float width,
            float height, float textSize, int color, boolean bold, int gravity) {
        TextView view = sellDetailText(parent, context, value, x, y, width, height, textSize, color, bold, gravity);
        view.setTypeface(AndroidUtilities.getTypeface(bold
                ? StringDecoder.decode("").intern()
                : StringDecoder.decode("").intern()));
        view.setLetterSpacing(0.2F);
        // Resetting to 1 first keeps the earlier squeeze from compounding with the new one.
        view.setTextScaleX(1.0F);
        float textWidth = view.getPaint().measureText(view.getText().toString());
        float maxWidth = AndroidUtilities.dp(sourceSize(width));
        if (textWidth > maxWidth) {
            view.setTextScaleX(maxWidth / textWidth);
        }
        return view;
    }

    /**
     * Artwork slices that show buyer details; they are hidden while a sell order has no matched
     * buyer.
     */
    private boolean shouldHideForUnmatchedSellOrder(int resId) {
        return resId == R.drawable.im_sell_coin_s2_010 || resId == R.drawable.im_sell_coin_s2_011
                || resId == R.drawable.im_sell_coin_s2_013 || resId == R.drawable.im_sell_coin_s2_014
                || resId == R.drawable.im_sell_coin_s2_015 || resId == R.drawable.im_sell_coin_s2_016
                || resId == R.drawable.im_sell_coin_s2_018 || resId == R.drawable.im_sell_coin_s2_019;
    }

    // Source artwork is laid out at 3x; convert to design units before scaling.
    private int sourceSize(float sourcePx) {
        // Example: 1125 source pixels is 375 design units, times scaleFactor, rounded by s.
        return s(sourcePx / 3.0F);
    }

    private void submitCoinIntent(Context context, boolean buy, JSONObject intent) {
        showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
    }

    private void switchBuyMode(Context context, int newMode) {
        persistBuyAmountInput();
        if (mode == newMode) {
            return;
        }
        mode = newMode;
        rebuild(context);
    }

    /**
     * Base TextView factory: scaled dp size, the given colour, no font padding, and the app's bold
     * face or the default normal face.
     */
    private TextView text(Context context, String value, float textSize, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // Text size scales with the layout through sf.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(textSize));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        } else {
            view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
        return view;
    }

    /**
     * Uploads a picked proof image. Preparation runs on the global queue, the request is sent from
     * the UI thread, and the reply is accepted only if it echoes the uploaded digest, MIME type
     * and size, belongs to the current user, and has an upload time. Every outcome ends in
     * finishPaymentProofUpload.
     */
    private void uploadPaymentProof(Context context, Uri uri) {
        // A newer pick or onFragmentDestroy increments the generation, so stale preparations and
        // replies stop.
        int generation = ++paymentProofGeneration;
        Utilities.globalQueue.postRunnable(() -> {
            PaymentProofUpload upload;
            try {
                upload = preparePaymentProof(context, uri);
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> finishPaymentProofUpload(context, generation, null,
                        StringDecoder.decode("").intern()));
                return;
            }
            // Checked again after preparation, because the user may have picked another image or
            // left meanwhile.
            AndroidUtilities.runOnUIThread(() -> {
                if (generation != paymentProofGeneration || !uploadingPaymentProof) {
                    return;
                }
                JSONObject params = new JSONObject();
                try {
                    params.put(StringDecoder.decode("").intern(), upload.mimeType);
                    params.put(StringDecoder.decode("").intern(), Base64.encodeToString(upload.data, Base64.NO_WRAP));
                    params.put(StringDecoder.decode("").intern(), upload.contentHash);
                } catch (Exception e) {
                    finishPaymentProofUpload(context, generation, null, StringDecoder.decode("").intern());
                    return;
                }
                GatProtocolRepository.BizRawCallback callback = (ok, error, result) -> {
                    if (generation != paymentProofGeneration || !uploadingPaymentProof) {
                        return;
                    }
                    // Missing fields default to values that fail the checks below: empty strings,
                    // size -1, owner and time 0.
                    String proofKey = result != null ? result.optString(StringDecoder.decode("").intern(), "") : "";
                    String contentHash = result != null ? result.optString(StringDecoder.decode("").intern(), "") : "";
                    String mimeType = result != null ? result.optString(StringDecoder.decode("").intern(), "") : "";
                    long size = result != null ? result.optLong(StringDecoder.decode("").intern(), -1L) : -1L;
                    long ownerId = result != null ? result.optLong(StringDecoder.decode("").intern(), 0L) : 0L;
                    long uploadTime = result != null ? result.optLong(StringDecoder.decode("").intern(), 0L) : 0L;
                    long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
                    // Accept the stored proof only if the server echoes exactly what was uploaded.
                    if (ok && proofKey.startsWith(StringDecoder.decode("").intern())
                            && upload.contentHash.equals(contentHash) && upload.mimeType.equals(mimeType)
                            && size == upload.data.length && ownerId == clientUserId && uploadTime > 0L) {
                        // Success: the server key is stored and the notice is shown.
                        finishPaymentProofUpload(context, generation, proofKey, StringDecoder.decode("").intern());
                        return;
                    }
                    // Any mismatch counts as failure; the server error is shown if one exists,
                    // otherwise a fixed message.
                    finishPaymentProofUpload(context, generation, null,
                            error != null && error.length() > 0 ? error : StringDecoder.decode("").intern());
                };
                // The request runs from the UI thread after preparation finished.
                GatNativeChat.request(this, StringDecoder.decode("").intern(), params, callback);
            });
        });
    }

    /**
     * Downloads and shows the order's payment proof in a dialog. Only one load runs at a time, and
     * only for a proof key with the expected prefix. Replies are dropped if the order, proof key,
     * user or screen changed. The image is decoded off the UI thread, and the bitmap is recycled
     * when the dialog closes.
     */
    private void viewPaymentProof(Context context) {
        if (loadingProof) {
            return;
        }
        CoinOrder current = order;
        if (current == null || !current.proofKey.startsWith(StringDecoder.decode("").intern())) {
            return;
        }
        // Cleared when the reply is handled, or by onPause.
        loadingProof = true;
        String proofKey = order.proofKey;
        String orderId = order.orderId;
        long clientUserId = getUserConfig().getClientUserId();
        // Each view attempt gets a new generation; onPause and onFragmentDestroy increment it to
        // drop replies that arrive later.
        int generation = ++proofPreviewGeneration;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decode("").intern(), order.orderId);
            params.put(StringDecoder.decode("").intern(), proofKey);
        } catch (Exception ignored) {
        }
        GatNativeChat.request(this, "", params, (ok, error, result) -> {
            // Besides the general context check, the stored proof key must be unchanged, since a
            // refresh could have replaced it.
            if (generation != proofPreviewGeneration || !paymentImageContextCurrent(orderId, clientUserId)
                    || !proofKey.equals(order.proofKey)) {
                return;
            }
            // Image data is used only when the reply echoes the requested proof key.
            String encoded = ok && result != null
                    && proofKey.equals(result.optString(StringDecoder.decode("").intern()))
                    ? result.optString(StringDecoder.decode("").intern()) : "";
            // decodePaymentImage applies the size and type limits before any pixels are allocated.
            Utilities.globalQueue.postRunnable(() -> {
                Bitmap bitmap = decodePaymentImage(encoded);
                AndroidUtilities.runOnUIThread(() -> {
                    if (generation != proofPreviewGeneration || !paymentImageContextCurrent(orderId, clientUserId)
                            || !proofKey.equals(order.proofKey)) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        return;
                    }
                    // A null bitmap shows an error: a fixed text after a successful reply,
                    // otherwise the server message.
                    loadingProof = false;
                    if (bitmap == null) {
                        String message = ok
                                ? StringDecoder.decode("").intern()
                                : GatUserMessage.forDisplay(error, StringDecoder.decode("").intern());
                        showModal(StringDecoder.decode("").intern(), message);
                        return;
                    }
                    ImageView image = new ImageView(context);
                    image.setImageBitmap(bitmap);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    FrameLayout frame = new FrameLayout(context);
                    // The image area is 420 dp tall inside the dialog and fits the bitmap without
                    // cropping.
                    frame.addView(image, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 420.0F));
                    showDialog(new AlertDialog.Builder(context)
                                    .setTitle(StringDecoder.decode("").intern())
                                    .setView(frame)
                                    .setPositiveButton(StringDecoder.decode("").intern(), null)
                                    .create(),
                            dialog -> {
                                // The view is cleared before recycling, so it never draws a
                                // recycled bitmap.
                                image.setImageDrawable(null);
                                bitmap.recycle();
                            });
                });
            });
        });
    }

    /**
     * Swipe-back is always allowed on this screen.
     */
    @Override
    public boolean canBeginSlide() {
        return true;
    }

    /**
     * Parent tabs never take horizontal swipes while this screen is shown.
     */
    public boolean canParentTabsSlide(MotionEvent event, boolean inTabs) {
        return false;
    }

    /**
     * Receives the proof picker result. With a picked URI it tries to keep read access with a
     * persistable permission (failures are ignored), stores the URI, clears any old key, marks the
     * upload as running, rebuilds and starts uploadPaymentProof. A cancelled pick or empty result
     * shows a short message.
     */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        // Result of the payment proof image picker.
        if (requestCode != REQUEST_PICK_PAYMENT_PROOF) {
            return;
        }
        // RESULT_OK alone is not enough; the intent must also carry a URI.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Activity parentActivity = getParentActivity();
            Context context = parentActivity;
            if (context != null) {
                // Keeps the grant beyond this result, so the preview in addUploadCard can keep
                // reading the URI.
                try {
                    parentActivity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {
                }
            }
            // The content view's context is used when the activity has already gone.
            if (context == null && content != null) {
                context = content.getContext();
            }
            // The flag is set before rebuild, so the upload card shows its in-progress label right
            // away.
            if (context != null) {
                paymentProofUri = uri.toString();
                paymentProofKey = "";
                uploadingPaymentProof = true;
                rebuild(context);
                uploadPaymentProof(context, uri);
            }
            return;
        }
        // Reached when the pick was cancelled or returned no URI.
        Activity parentActivity = getParentActivity();
        if (parentActivity != null) {
            showUserMessage(parentActivity, StringDecoder.decode("").intern());
        }
    }

    // Throws any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cancels everything still pending: every generation is incremented so late replies return
     * early, and the read, detail, refresh, notice and trade-support timers are removed before the
     * fragment goes away.
     */
    @Override
    public void onFragmentDestroy() {
        // Incrementing makes every captured generation stale, for both network replies and
        // background decodes.
        paymentQrGeneration++;
        proofPreviewGeneration++;
        orderDetailGeneration++;
        markOrderReadGeneration++;
        AndroidUtilities.cancelRunOnUIThread(markOrderReadTimeout);
        AndroidUtilities.cancelRunOnUIThread(orderDetailTimeout);
        paymentProofGeneration++;
        buyMarketGeneration++;
        AndroidUtilities.cancelRunOnUIThread(orderRefresh);
        orderRefresh = null;
        AndroidUtilities.cancelRunOnUIThread(proofNoticeDismiss);
        AndroidUtilities.cancelRunOnUIThread(tradeSupportTimeout);
        uploadingPaymentProof = false;
        // The super call comes last, after every callback has been disarmed.
        super.onFragmentDestroy();
    }

    /**
     * Stops work whose results would be shown on a hidden screen. Submitting is released, QR and
     * proof loads are cancelled by generation, a running detail load is abandoned, and polling
     * stops. onResume restarts polling.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Without this, a reply lost during the pause would leave the action buttons disabled.
        submitting = false;
        // Late QR and proof replies are dropped by the generation check, and their loading flags
        // are cleared so the user can retry.
        paymentQrGeneration++;
        proofPreviewGeneration++;
        loadingPaymentQr = false;
        loadingProof = false;
        // Only a detail load that still has a timeout is cancelled; without one, `loading` is left
        // alone.
        if (orderDetailTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(orderDetailTimeout);
            orderDetailGeneration++;
            loading = false;
        }
        // Nulling the field also stops a run already posted, since the runnable checks for null
        // first.
        AndroidUtilities.cancelRunOnUIThread(orderRefresh);
        orderRefresh = null;
    }

    /**
     * For preview or existing orders it marks unread items read on the next frame and starts
     * polling every ten seconds. Each tick marks items read again and reloads the detail for an
     * open order (mode 2 or 4) when idle and not in either of two final statuses. Other screens
     * skip this entirely.
     */
    @Override
    public void onResume() {
        super.onResume();
        // New purchases and the empty-state page have no order to poll.
        if (!qaPreview && !existingOrderOnly) {
            return;
        }
        // The first read mark runs at once; polling repeats it on each tick.
        scheduleOrderRead();
        AndroidUtilities.cancelRunOnUIThread(orderRefresh);
        // Poll the order every 10 seconds while the screen is visible.
        orderRefresh = new Runnable() {
            // Each tick schedules the next one itself, so the chain runs until onPause or
            // onFragmentDestroy stops it.
            @Override
            public void run() {
                // Stops the chain once onPause has cleared the field.
                if (orderRefresh == null) {
                    return;
                }
                scheduleOrderRead();
                // The reload is skipped in preview, while a submit or another load runs, and for
                // orders in either final status; the timer still keeps ticking.
                if (!qaPreview && content != null && order != null && (mode == 2 || mode == 4) && !submitting && !loading && !StringDecoder._se_v1("").intern().equals(order.status) && !StringDecoder._se_v1("").intern().equals(order.status)) {
                    loadCoinOrderDetail(content.getContext());
                }
                AndroidUtilities.runOnUIThread(orderRefresh, 10000);
            }
        };
        // The first tick comes ten seconds after resuming.
        AndroidUtilities.runOnUIThread(orderRefresh, 10000);
    }

    /**
     * Opens the screen for a known order on either side: mode 4 for sell, 2 for buy. A fresh
     * default order takes the trimmed id, the normalised amount if any, and the normalised pay
     * method, and the side's selected method is set to match. Call it before the fragment is
     * shown, because createView starts the detail load from this order.
     */
    public GatBuyCoinActivity setExistingOrder(boolean sellSide, String orderId, String amount, String payMethod) {
        // A blank or null id leaves existingOrderOnly false, so rebuild would show the empty-state
        // page.
        existingOrderOnly = orderId != null && !orderId.trim().isEmpty();
        mode = sellSide ? 4 : 2;
        // This replaces any earlier order, so later loads start from placeholder values for the
        // new id.
        CoinOrder existing = CoinOrder.defaultForMode(sellSide, qaPreview);
        if (orderId != null && orderId.trim().length() > 0) {
            existing.orderId = orderId.trim();
        }
        String normalizedAmount = normalizeAmountText(amount);
        if (normalizedAmount.length() > 0) {
            existing.amount = normalizedAmount;
        }
        existing.payMethod = normalizePayMethod(payMethod, existing.payMethod);
        // Assigned directly, so currentOrder keeps this order instead of creating defaults.
        this.order = existing;
        if (sellSide) {
            selectedSellPayMethod = existing.payMethod;
        } else {
            selectedPayMethod = existing.payMethod;
        }
        return this;
    }

    /**
     * Turns on preview for a given mode with sample balances. For mode 4 the order allows both
     * actions and counts as loaded, so the detail page shows every button.
     */
    public GatBuyCoinActivity setInitialModeForQa(int mode) {
        this.mode = mode;
        qaPreview = true;
        // Both balances get the same sample value.
        sellWalletAmount = sellAvailableAmount = StringDecoder._se_v1("").intern();
        // Only the sell detail preview needs an order prepared this early.
        if (mode == 4) {
            CoinOrder current = currentOrder(true);
            current.canConfirmReceipt = true;
            current.canCancel = true;
            orderDetailLoaded = true;
        }
        return this;
    }

    /**
     * Debug-only preview of the sell detail in a named state. It throws in release builds. It
     * builds a sample order and marks it paid or unpaid by the state name; two names also open the
     * matching confirmation overlay, and one name swaps in a long nickname and amount.
     */
    public GatBuyCoinActivity setSellDetailStateForQa(String state) {
        // Guards against preview data reaching a release build.
        if (!BuildVars.DEBUG_VERSION) {
            throw new IllegalStateException(StringDecoder._se_v1("").intern());
        }
        qaPreview = true;
        mode = 4;
        order = CoinOrder.defaultForMode(true, true);
        order.orderId = StringDecoder._se_v1("").intern();
        order.nickname = order.realName = StringDecoder._se_v1("").intern();
        order.sourceType = StringDecoder._se_v1("").intern();
        order.createdAt = StringDecoder._se_v1("").intern();
        String secondState = StringDecoder._se_v1("").intern();
        // Two state names count as paid: progress becomes step 3, only receipt confirmation is
        // allowed, a buyer id and proof key are set, and otherwise cancelling is allowed instead.
        boolean paid = StringDecoder._se_v1("").intern().equals(state) || secondState.equals(state);
        order.status = paid ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        order.progressStep = paid ? 3 : 1;
        order.canCancel = !paid;
        order.canConfirmReceipt = paid;
        // A buyer id different from the sample seller makes hasMatchedSellBuyer and
        // completedProgressSteps treat the order as matched.
        order.buyerUserId = paid ? 1001L : 0L;
        order.proofKey = paid ? StringDecoder._se_v1("").intern() : "";
        orderDetailLoaded = true;
        // These states open the matching confirmation overlay on the first draw.
        if (StringDecoder._se_v1("").intern().equals(state)) {
            sellDetailConfirmation = StringDecoder._se_v1("").intern();
        }
        if (secondState.equals(state)) {
            sellDetailConfirmation = StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(state)) {
            order.nickname = StringDecoder._se_v1("").intern();
            order.amount = StringDecoder._se_v1("").intern();
        }
        return this;
    }

    /**
     * Prepares a new purchase of a market order. It stores the trimmed source id, takes the
     * normalised amount as both the input value and the available amount (or a fixed default when
     * empty), starts on the buy form, and clears the idempotency key so the purchase gets a new
     * one.
     */
    public GatBuyCoinActivity setSourceOrder(String orderId, String amount, boolean sellSide, String payMethod) {
        sourceOrderId = orderId != null ? orderId.trim() : "";
        availableAmount = StringDecoder._se_v1("").intern();
        String normalizedAmount = normalizeAmountText(amount);
        if (normalizedAmount.length() > 0) {
            buyAmount = normalizedAmount;
            availableAmount = normalizedAmount;
        }
        mode = 0;
        selectedPayMethod = normalizePayMethod(payMethod, selectedPayMethod);
        // The method only counts as chosen by the user when a non-blank value was given.
        userSelectedBuyPayMethod = payMethod != null && payMethod.trim().length() > 0;
        // A new source order must not reuse the key of an earlier purchase.
        buyIdempotencyKey = "";
        return this;
    }

    /**
     * Lets preview code show the proof notice; outside preview it does nothing.
     */
    void showPaymentProofNoticeForQa() {
        if (qaPreview) {
            showPaymentProofNotice();
        }
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Mutable order model shared by every page. applyCoinOrder fills it from server payloads and
     * the QA setters from sample data. proofKey, nickname and the other string fields are set
     * non-null by defaultForMode, and the text fields default to "".
     */
    private static class CoinOrder {
        String orderId;
        String amount;
        String status;
        String payMethod;
        String nickname;
        String realName;
        long buyerUserId;
        long sellerUserId;
        String proofKey;
        boolean canCancel;
        boolean canConfirmReceipt;
        /**
         * Cursor sent with read marks; empty until a payload provides one.
         */
        String readCursor = "";
        String createdAt = "";
        String sourceType = "";
        int unreadCount;
        String statusLabel = "";
        int progressStep = 1;
        TLRPC.User sellerProfile;

        /**
         * Placeholder order for a side: fixed id, amount, status and pay method, with sample names
         * in preview and fixed labels otherwise. Neither action is allowed and there is no proof
         * key.
         */
        static CoinOrder defaultForMode(boolean sellSide, boolean qaPreview) {
            CoinOrder result = new CoinOrder();
            result.orderId = sellSide ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            result.amount = StringDecoder._se_v1("").intern();
            result.status = sellSide ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            result.payMethod = StringDecoder._se_v1("").intern();
            String name = StringDecoder._se_v1("").intern();
            result.nickname = qaPreview ? name : StringDecoder._se_v1("").intern();
            result.realName = qaPreview ? name : StringDecoder._se_v1("").intern();
            // Preview ids are positive and differ between buyer and seller (1001 vs 2001 for
            // sell), so progress counts at least 2. Real placeholders use 0, which keeps them at
            // step 1.
            result.buyerUserId = qaPreview ? (sellSide ? 1001L : 1002L) : 0L;
            result.sellerUserId = qaPreview ? (sellSide ? 2001L : 2002L) : 0L;
            result.proofKey = "";
            result.canCancel = false;
            result.canConfirmReceipt = false;
            return result;
        }
    }

    /**
     * Draws the four-dot progress line for addProgressPanel. A grey track joins the first and last
     * dots, a blue segment covers the completed part, and the completed dots are filled blue.
     */
    private class ProgressLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int completedSteps;

        ProgressLineView(Context context, int completedSteps) {
            super(context);
            // Clamped to 1..4, so the first step always looks done and the index below stays
            // inside centers.
            this.completedSteps = Math.max(1, Math.min(4, completedSteps));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The line sits slightly below the vertical middle of the view.
            float y = getHeight() * .55f;
            // Dot centres in design dp, converted with px when drawn.
            int[] centers = new int[]{10, 81, 172, 250};
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(px(1.2f));
            paint.setColor(0xFFA8ADB5);
            // The grey track spans from the first to the last dot.
            canvas.drawLine(px(centers[0]), y, px(centers[3]), y, paint);
            // Example: 3 completed steps draw blue from 10 to 172 dp, the third dot.
            if (completedSteps > 1) {
                paint.setColor(0xFF001DBA);
                canvas.drawLine(px(centers[0]), y, px(centers[completedSteps - 1]), y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            // Each dot is a 7.3-dp outer circle with a 5-dp inner circle; completed dots use the
            // blue pair and the others grey.
            for (int i = 0; i < 4; i++) {
                int center = centers[i];
                float cx = px(center);
                boolean active = i < completedSteps;
                paint.setColor(active ? 0xFFDEF1FF : 0xFFE5E7EB);
                canvas.drawCircle(cx, y, px(7.3f), paint);
                paint.setColor(active ? 0xFF001DBA : 0xFF9CA3AF);
                canvas.drawCircle(cx, y, px(5f), paint);
            }
        }
    }
}
