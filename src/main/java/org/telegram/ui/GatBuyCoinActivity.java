package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {
    public static final int MODE_BUY_DEFAULT = 0;
    public static final int MODE_BUY_AMOUNT_INPUT = 1;
    public static final int MODE_BUY_DETAIL = 2;
    public static final int MODE_SELL_FORM = 3;
    public static final int MODE_SELL_DETAIL = 4;
    public static final int MODE_SELL_CONFIRM = 5;

    private static final String TRADE_NOTICE = "";

    private static final String SELL_RECEIPT_NOTICE = "";

    private static final String[] SELL_COIN_INSTRUCTIONS = {
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern()
    };

    private static final int DESIGN_WIDTH_DP = 375;
    private static final int CONTENT_HEIGHT_DP = 812;
    private static final int PAYMENT_IMAGE_MAX_SIDE = 8192;
    private static final long PAYMENT_IMAGE_MAX_PIXELS = 16L * 1024L * 1024L;
    private static final int PAYMENT_IMAGE_PREVIEW_SIDE = 1280;
    private static final int PAYMENT_IMAGE_MAX_BYTES = 768 * 1024;
    private static final int REQUEST_PICK_PAYMENT_PROOF = 3701;

    private int mode = MODE_BUY_DEFAULT;
    private FrameLayout content;
    private EditText sellAmountInput;
    private EditText buyAmountInput;

    private CoinOrder order;
    private String availableAmount = StringDecoder.decode("").intern();
    private boolean userSelectedBuyPayMethod;
    private String selectedPayMethod = StringDecoder.decode("").intern();
    private boolean sellSplit;
    private String sellAmount = "";
    private String buyAmount = "";
    private boolean userSelectedSellPayMethod = true;

    private String sellWalletAmount = StringDecoder.decode("").intern();
    private String sellAvailableAmount = StringDecoder.decode("").intern();
    private String selectedSellPayMethod = StringDecoder.decode("").intern();

    private boolean userSelectedSellSplit;
    private FrameLayout buyHeader;
    private boolean buyReady;

    private BackupImageView paymentQrView;
    private Bitmap paymentQrBitmap;
    private View statusBackground;
    private boolean submitting;
    private boolean loading;
    private boolean loadingProof;

    private boolean orderDetailLoaded;
    private Runnable orderDetailTimeout;
    private int orderDetailGeneration;
    private boolean showingBuyDetail;
    private Runnable orderRefresh;
    private Runnable markOrderReadTimeout;
    private boolean markingOrderRead;
    private int markOrderReadGeneration;
    private boolean loadingPaymentQr;

    private boolean loadingTradeSupport;

    private int proofPreviewGeneration;
    private Runnable proofNoticeDismiss;

    private boolean qaPreview;
    private String sellIdempotencyKey = "";
    private String paymentQrUrl = "";
    private int paymentQrGeneration;
    private boolean uploadingPaymentProof;
    private int paymentProofGeneration;
    private String paymentProofUri = "";
    private String paymentProofKey = "";
    private String buyIdempotencyKey = "";
    private Runnable tradeSupportTimeout;
    private int buyMarketGeneration;
    private String sourceOrderId = "";
    private boolean existingOrderOnly;
    private ScrollView scrollView;

    private boolean sellConfigLoaded;
    private String sellDetailConfirmation = "";
    private float scaleFactor = 1f;

    public GatBuyCoinActivity() {
    }

    public GatBuyCoinActivity(int mode) {
        this.mode = mode;
    }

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
                AndroidUtilities.cancelRunOnUIThread(markOrderReadTimeout);
                markingOrderRead = false;
                if (ok && result != null && currentAccount == UserConfig.selectedAccount
                        && clientUserId == getUserConfig().getClientUserId()
                        && orderId.equals(result.opt(StringDecoder.decode("").intern()))
                        && readCursor.equals(result.opt(StringDecoder.decode("").intern()))
                        && GatExchangeUnread.forAccount(currentAccount)
                                .afterRead(result.optJSONObject(StringDecoder.decode("").intern()))) {
                    if (order != null && orderId.equals(order.orderId) && readCursor.equals(order.readCursor)) {
                        order.unreadCount = 0;
                    }
                }
            };
            GatNativeChat.request(this, StringDecoder.decode("").intern(), params, callback);
        }
    }

    private void addBuyStrictTextRect(FrameLayout container, TextView text, GatBuyCoinHandoffData.TextSpec spec) {
        float rectHeight = Math.max(spec.hPx, spec.sizeSp * 3.0f * 1.45f);
        float textInset = Math.max(18.0f, spec.sizeSp * 3.0f * 0.45f);
        float rectX = spec.gravity == Gravity.CENTER
                ? spec.xPx - textInset / 2.0f
                : spec.xPx;
        float rectY = spec.yPx - (rectHeight - spec.hPx) / 2.0f;
        addSourceRect(container, text, rectX, rectY, spec.wPx + textInset, rectHeight);
    }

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

    private void addBuyActionButton(Context context, String label, int bg, float x, float y, float width,
            float height, View.OnClickListener click) {
        TextView button = text(context, label, 16, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setBackgroundResource(bg);
        button.setElevation(px(2));
        button.setOnClickListener(click);
        addSourceRect(content, button, x, y, width, height);
        addHotZone(context, x - 8f, y - 26f, width + 16f, height + 52f, click);
    }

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

    private void addBodyGradient(Context context, float top, float height) {
        View gradient = new View(context);
        gradient.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xffd7faff, 0xffa5c9f6}));
        addView(content, gradient, 375, height, 0, top);
    }

    private void addBuyPanel(Context context, boolean input) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundResource(R.drawable.im_buy_coin_v4_amount);
        panel.setElevation(px(1));
        addSourceRect(content, panel, 85f, 418f, 961f, 139f);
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

}
