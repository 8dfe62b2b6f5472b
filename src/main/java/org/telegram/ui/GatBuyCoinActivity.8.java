package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.UUID;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatBuyCoinActivity extends BaseFragment {
    private int mode;
    private String buyAmount;
    private String availableAmount;
    private String selectedPayMethod;
    private CoinOrder order;
    private FrameLayout content;
    private boolean loading;
    private boolean buyReady;
    private boolean qaPreview;
    private boolean submitting;
    private String sourceOrderId;
    private int buyMarketGeneration;
    private int orderDetailGeneration;
    private Runnable orderDetailTimeout;
    private String selectedSellPayMethod;
    private boolean userSelectedSellPayMethod;
    private String sellIdempotencyKey;
    private String paymentProofKey;
    private String paymentProofUri;
    private int paymentProofGeneration;
    private boolean uploadingPaymentProof;

    private void createSellOrder(Context context) {
        if (submitting || mode != 5 || qaPreview) return;
        String amount = resolveSellAmountForSubmit();
        if (amount.length() == 0) { showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()); return; }
        if (!userSelectedSellPayMethod || selectedSellPayMethod.length() == 0) { showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()); return; }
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

    private CoinOrder currentOrder(boolean seller) {
        if (order == null) order = CoinOrder.defaultForMode(seller, qaPreview);
        return order;
    }

    private int currentQrCodeDrawable() {
        return StringDecoder._se_v1("").intern().equals(selectedPayMethod) ? R.drawable.im_buy_coin_qr_wechat : R.drawable.im_buy_coin_qr_alipay;
    }

    private ImageView cutImage(Context context, int res, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(res);
        image.setScaleType(scaleType);
        image.setClickable(false);
        return image;
    }

    private static Bitmap decodePaymentImage(String keyBase64) {
        if (keyBase64 == null || keyBase64.isEmpty() || keyBase64.length() > 1052672) return null;
        try {
            byte[] encryptedBytes = Base64.decode(keyBase64, Base64.DEFAULT);
            if (encryptedBytes.length == 0 || encryptedBytes.length > 786432) return null;
            // Read only the bounds first to reject oversized or unexpected images before decoding pixels.
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(encryptedBytes, 0, encryptedBytes.length, probe);
            if (probe.outWidth < 1 || probe.outHeight < 1 || probe.outWidth > 8192 || probe.outHeight > 8192 || (long) probe.outWidth * probe.outHeight > 16_777_216L) return null;
            if (!StringDecoder._se_v1("").intern().equals(probe.outMimeType) && !StringDecoder._se_v1("").intern().equals(probe.outMimeType)) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            // Downsample until the longer side fits within 1280 pixels.
            while ((Math.max(probe.outWidth, probe.outHeight) + options.inSampleSize - 1) / options.inSampleSize > 1280) options.inSampleSize *= 2;
            return BitmapFactory.decodeByteArray(encryptedBytes, 0, encryptedBytes.length, options);
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

    private void expandNoticeSection(int startTop, int extra) {
        if (extra <= 0) return;
        for (int index = 0; index < content.getChildCount(); index++) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getChildAt(index).getLayoutParams();
            if (params.topMargin >= startTop) {
                params.topMargin += extra;
            } else if (params.width >= AndroidUtilities.dp(s(375.0F)) && params.topMargin + params.height > startTop) {
                params.height += extra;
            }
        }
        content.getLayoutParams().height += extra;
    }

    private void finishPaymentProofUpload(Context context, int generation, String key, String error) {
        if (generation != paymentProofGeneration) return;
        uploadingPaymentProof = false;
        paymentProofKey = key == null ? "" : key;
        if (paymentProofKey.length() == 0) paymentProofUri = "";
        rebuild(context);
        if (paymentProofKey.startsWith(StringDecoder._se_v1("").intern())) {
            showPaymentProofNotice();
        } else {
            showModal(StringDecoder._se_v1("").intern(), GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()));
        }
    }

    private GradientDrawable gradientRound(int top, int bottom, float radius, int stroke, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        drawable.setCornerRadius(px(radius));
        if (strokeWidth > 0F) drawable.setStroke(px(strokeWidth), stroke);
        return drawable;
    }

    private int gravityForBuyText(GatBuyCoinHandoffData.TextSpec spec) {
        return isBuyLongText(spec) ? (Gravity.TOP | Gravity.LEFT) : spec.gravity;
    }

    private int gravityForSellText(GatSellCoinHandoffData.TextSpec spec) {
        return isSellLongText(spec) ? (Gravity.TOP | Gravity.LEFT) : spec.gravity;
    }

    private boolean hasMatchedSellBuyer() {
        CoinOrder current = currentOrder(true);
        return current.buyerUserId > 0L && current.sellerUserId > 0L && current.buyerUserId != current.sellerUserId && current.proofKey.startsWith(StringDecoder._se_v1("").intern());
    }

    private int iconForPayMethod(String value) {
        return StringDecoder._se_v1("").intern().equals(value) ? R.drawable.im_buy_coin_alipay_icon : R.drawable.im_buy_coin_detail_wechat;
    }

    private boolean isBuyAmountInput(GatBuyCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    private boolean isBuyHandoffQaMode() {
        return qaPreview && mode >= 0 && mode <= 2 && GatBuyCoinHandoffData.forMode(mode) != null;
    }

    private boolean isBuyLongText(GatBuyCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId) ||
                StringDecoder._se_v1("").intern().equals(spec.textId);
    }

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

    private boolean isSellBuyerInfoText(String message) {
        return StringDecoder._se_v1("").intern().equals(message)
                || StringDecoder._se_v1("").intern().equals(message)
                || StringDecoder._se_v1("").intern().equals(message)
                || StringDecoder._se_v1("").intern().equals(message);
    }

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

    private boolean isSellMode() {
        return mode == 3 || mode == 4 || mode == 5;
    }

    private boolean isSellOptionText(GatSellCoinHandoffData.TextSpec spec) {
        return StringDecoder._se_v1("").intern().equals(spec.textId)
                || StringDecoder._se_v1("").intern().equals(spec.textId)
                || StringDecoder._se_v1("").intern().equals(spec.textId)
                || StringDecoder._se_v1("").intern().equals(spec.textId);
    }

    private void loadBuyCoinMarket(Context context) {
        if (mode == 2 || isSellMode() || submitting) return;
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
            buyAmount = availableAmount = result.optString(currentAmountKey, "");
            selectedPayMethod = normalizePayMethod(result.optString(currentPayMethodKey), selectedPayMethod);
            JSONObject existing = result.optJSONObject(StringDecoder._se_v1("").intern());
            if (existing == null || (sourceOrderId.isEmpty() && !existing.optString(StringDecoder._se_v1("").intern()).isEmpty())) {
                reserveBuyOrder(context);
                return;
            }
            applyCoinOrder(existing, false);
            if (!StringDecoder._se_v1("").intern().equals(order.status)) {
                mode = 2; rebuild(context); loadCoinOrderDetail(context); return;
            }
            buyReady = true;
            rebuild(context);
            loadPaymentQr(context);
        });
    }

    private void loadCoinOrderDetail(Context context) {
        final boolean seller = mode == 4;
        CoinOrder current = currentOrder(seller);
        if (loading || current.orderId == null || current.orderId.length() == 0) return;
        loading = true;
        final int generation = ++orderDetailGeneration;
        final String orderId = current.orderId;
        final long clientUserId = getUserConfig().getClientUserId();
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
                    if (data == null || !orderId.equals(data.optString(StringDecoder._se_v1("").intern()))) {
                        showModal(StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern());
                        return;
                    }
                    if (seller) GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(clientUserId, orderId, data);
                    applyCoinOrder(data, seller);
                    if (!seller && StringDecoder._se_v1("").intern().equals(order.status))
                    {
                        sourceOrderId = data.optString(StringDecoder._se_v1("").intern());
                        availableAmount = buyAmount = order.amount;
                        selectedPayMethod = order.payMethod;
                        mode = 0;
                        buyReady = true;
                    }
                    rebuild(context);
                    scheduleOrderRead();
                    if (buyReady) loadPaymentQr(context);
                });
    }
}
