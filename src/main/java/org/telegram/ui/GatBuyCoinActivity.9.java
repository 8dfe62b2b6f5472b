package org.telegram.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import apkmanager.stringen.decode.StringDecoder;

import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Locale;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatBuyCoinActivity extends BaseFragment {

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

    private boolean qaPreview;
    private int mode;
    private String selectedSellPayMethod;
    private String buyAmount;
    private String sellAmount;
    private String sellAvailableAmount;
    private String sellWalletAmount;
    private boolean sellConfigLoaded;
    private boolean buyReady;
    private boolean submitting;
    private CoinOrder order;
    private boolean orderDetailLoaded;
    private String sellDetailConfirmation;
    private int paymentQrGeneration;
    private String paymentQrUrl;
    private Bitmap paymentQrBitmap;
    private boolean loadingPaymentQr;
    private boolean loadingTradeSupport;
    private Runnable tradeSupportTimeout;
    private boolean loading;
    private EditText buyAmountInput;
    private EditText sellAmountInput;
    private float scaleFactor;

    private void loadPaymentQr(Context context) {
        if (!buyReady || loadingPaymentQr || order == null) return;
        loadingPaymentQr = true;
        final String orderId = order.orderId;

        final long requestUserId = getUserConfig().getClientUserId();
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
                    final String imageData = ok && body != null && orderId.equals(body.optString(orderIdKey)) ? body.optString(StringDecoder.decode("").intern()) : "";
                    final String imageUrl = ok && body != null && orderId.equals(body.optString(orderIdKey)) ? body.optString(StringDecoder.decode("").intern()) : "";
                    Utilities.globalQueue.postRunnable(() -> {
                        String readyUrl = "";
                        Bitmap qrBitmap = null;
                        try {
                            if (!imageData.isEmpty()) {
                                qrBitmap = decodePaymentImage(imageData);
                            } else if (!(imageUrl.startsWith(StringDecoder.decode("").intern()) || imageUrl.startsWith(StringDecoder.decode("").intern()))
                                    || !imageUrl.matches(StringDecoder.decode("").intern())) {
                                // Anything that is not an accepted image link is rendered as a QR code.
                                if (!imageUrl.isEmpty() && imageUrl.length() <= (1 << 12) && !imageUrl.startsWith(StringDecoder.decode("").intern())) {
                                    qrBitmap = new QRCodeWriter().encode(imageUrl, 768, 768, null, null);
                                }
                            } else {
                                readyUrl = imageUrl;
                            }
                        } catch (Exception | OutOfMemoryError ignored) {
                        }
                        final Bitmap finalQrBitmap = qrBitmap;
                        final String finalReadyUrl = readyUrl;
                        AndroidUtilities.runOnUIThread(() -> {
                            if (generation != paymentQrGeneration || !paymentImageContextCurrent(orderId, requestUserId) || !buyReady) {
                                if (finalQrBitmap != null) finalQrBitmap.recycle();
                                return;
                            }
                            loadingPaymentQr = false;
                            paymentQrBitmap = finalQrBitmap;
                            paymentQrUrl = finalReadyUrl;
                            rebuild(context);
                            if (finalQrBitmap == null && finalReadyUrl.isEmpty()) {
                                String reason = ok ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern());
                                showModal(StringDecoder.decode("").intern(), reason);
                            }
                        });
                    });
                });
    }

    private void loadSellCoinConfig(Context context) {
        if (loading || mode != 3) return;
        loading = true;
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
            final String availableAmount = body != null ? body.optString(StringDecoder.decode("").intern(), "").trim() : "";
            final String walletAmount = body != null ? body.optString(StringDecoder.decode("").intern(), "").trim() : "";
            String amountPattern = StringDecoder.decode("").intern();
            if (!availableAmount.matches(amountPattern)
                    || !walletAmount.matches(amountPattern)) {
                showModal(title, StringDecoder.decode("").intern());
                return;
            }
            persistSellAmountInput();
            sellAvailableAmount = availableAmount;
            sellWalletAmount = walletAmount;
            sellConfigLoaded = true;
            rebuild(context);
        };
        GatNativeChat.request(this, StringDecoder.decode("").intern(), data, callback);
    }

    private static String normalizeAmountText(String value) {
        if (value == null) {
            return "";
        }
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

    private static String normalizePayMethod(String value, String fallback) {
        String defaultMethod = StringDecoder.decode("").intern();
        if (value == null) {
            return fallback == null ? defaultMethod : fallback;
        }
        String safe = value.trim().toLowerCase();
        String otherMethod = StringDecoder.decode("").intern();
        if (otherMethod.equals(safe) || StringDecoder.decode("").intern().equals(safe)) {
            return otherMethod;
        }
        if (defaultMethod.equals(safe)) {
            return defaultMethod;
        }
        return fallback == null ? defaultMethod : fallback;
    }

    private void openSellConfirmation(Context context) {
        if (submitting) return;
        persistSellAmountInput();
        String title = StringDecoder.decode("").intern();
        if (!qaPreview && !sellConfigLoaded) {
            showModal(title, StringDecoder.decode("").intern());
            loadSellCoinConfig(context);
            return;
        }
        try {
            BigDecimal amount = new BigDecimal(sellAmount.trim());
            if (amount.compareTo(new BigDecimal(StringDecoder.decode("").intern())) < 0 || amount.scale() > 2) {
                showModal(title, StringDecoder.decode("").intern());
                return;
            }
            if (!qaPreview && amount.compareTo(new BigDecimal(sellAvailableAmount)) > 0) {
                showModal(title, StringDecoder.decode("").intern());
                return;
            }
        } catch (NumberFormatException ignored) {
            showModal(title, StringDecoder.decode("").intern());
            return;
        }
        AndroidUtilities.hideKeyboard(sellAmountInput);
        mode = 5;
        rebuild(context);
    }

    private void openSellDetailConfirmation(Context context, boolean received) {
        if (submitting) return;
        CoinOrder item = currentOrder(true);
        if (!orderDetailLoaded) {
            loadCoinOrderDetail(context);
            return;
        }
        boolean enabled = received ? item.canConfirmReceipt : canCancelSellOrder(item);
        if (!enabled) {
            String message = received
                    ? StringDecoder.decode("").intern()
                    : StringDecoder.decode("").intern();
            showModal(StringDecoder.decode("").intern(), message);
            return;
        }
        sellDetailConfirmation = received
                ? StringDecoder.decode("").intern()
                : StringDecoder.decode("").intern();
        rebuild(context);
    }

    private void openTradeSupport() {
        if (loadingTradeSupport || isFinishing()) return;
        loadingTradeSupport = true;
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
        GatProtocolRepository.BizRawCallback callback = (ok, message, body) -> {
            if (completed[0]) return;
            completed[0] = true;
            AndroidUtilities.cancelRunOnUIThread(tradeSupportTimeout);
            loadingTradeSupport = false;
            if (isFinishing() || getParentActivity() == null) return;
            long serviceUserId = body == null ? 0L : body.optLong("");
            if (ok && serviceUserId > 0L && serviceUserId != getUserConfig().getClientUserId()) {
                GatNativeChat.openPrivate(
                        this,
                        serviceUserId,
                        body.optString(""),
                        body.optString(""),
                        "");
                return;
            }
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

    private String opt(JSONObject json, String key, String fallback) {
        if (json == null) return fallback;
        String value = json.optString(key, "");
        return value.length() > 0 ? value : fallback;
    }

    private TLRPC.User orderSeller(CoinOrder item) {
        if (item.sellerProfile != null) return item.sellerProfile;
        if (item.sellerUserId <= 0) return null;
        if (item.sellerUserId == getUserConfig().getClientUserId()) {
            return getUserConfig().getCurrentUser();
        }
        return getMessagesController().getUser(item.sellerUserId);
    }

    private String orderSellerName(CoinOrder item) {
        if (qaPreview) return item.nickname;
        TLRPC.User user = orderSeller(item);
        if (user != null) return UserObject.getUserName(user);
        return item.sellerUserId > 0
                ? StringDecoder.decode("").intern()
                : item.nickname;
    }

    private GradientDrawable oval(int color, int stroke, float strokeDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        if (strokeDp > 0f) shape.setStroke(px(strokeDp), stroke);
        return shape;
    }

    private String payMethodLabel(String value) {
        return StringDecoder.decode("").intern().equals(value)
                ? StringDecoder.decode("").intern()
                : StringDecoder.decode("").intern();
    }

    private boolean paymentImageContextCurrent(String orderId, long userId) {
        return !isFinished && !isFinishing() && !isPaused() && getParentActivity() != null
                && currentAccount == UserConfig.selectedAccount
                && userId == getUserConfig().getClientUserId()
                && order != null && orderId.equals(order.orderId);
    }

    private void persistBuyAmountInput() {
        if (buyAmountInput != null && buyAmountInput.getText() != null) {
            buyAmount = normalizeAmountText(buyAmountInput.getText().toString());
        }
    }

    private void persistSellAmountInput() {
        if (sellAmountInput != null && sellAmountInput.getText() != null) {
            sellAmount = normalizeAmountText(sellAmountInput.getText().toString());
        }
    }

    private PaymentProofUpload preparePaymentProof(Context context, Uri uri) throws Exception {
        Bitmap source;
        try (InputStream first = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(first, null, bounds);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 2560) {
                decode.inSampleSize *= 2;
            }
            try (InputStream second = context.getContentResolver().openInputStream(uri)) {
                source = BitmapFactory.decodeStream(second, null, decode);
            }
        }
        if (source == null || source.getWidth() < 64 || source.getHeight() < 64) {
            throw new IllegalArgumentException(StringDecoder.decode("").intern());
        }
        int maxSide = Math.max(source.getWidth(), source.getHeight());
        Bitmap scaled = source;
        if (maxSide > 1280) {
            float ratio = 1280f / maxSide;
            scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * ratio)),
                    Math.max(1, Math.round(source.getHeight() * ratio)), true);
        }
        // Lower the JPEG quality step by step until the upload fits the size limit.
        byte[] data = null;
        for (int quality = 90; quality >= 30; quality -= 10) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
                    && (data = output.toByteArray()).length <= 768 * 1024) {
                break;
            }
        }
        if (scaled != source) scaled.recycle();
        source.recycle();
        if (data == null || data.length == 0 || data.length > 768 * 1024) {
            throw new IllegalArgumentException(StringDecoder.decode("").intern());
        }
        MessageDigest digest = MessageDigest.getInstance(StringDecoder.decode("").intern());
        StringBuilder hash = new StringBuilder(64);
        for (byte item : digest.digest(data)) {
            hash.append(String.format(Locale.US, StringDecoder.decode("").intern(), item & 0xff));
        }
        return new PaymentProofUpload(StringDecoder.decode("").intern(), data, hash.toString());
    }

    private int px(float dp) {
        return Math.round(AndroidUtilities.dp(dp) * scaleFactor);
    }
}
