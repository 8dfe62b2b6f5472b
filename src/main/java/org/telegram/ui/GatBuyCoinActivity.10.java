package org.telegram.ui;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONObject;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;

public class GatBuyCoinActivity extends BaseFragment {
    private static final String[] SELL_COIN_INSTRUCTIONS;

    private static final float BUY_COIN_DESIGN_HEIGHT = 812.0f;

    private static final int MODE_BUY_FORM = 1;
    private static final int MODE_DETAIL = 2;
    private static final int MODE_SELL_FORM = 3;
    private static final int MODE_SELL_HANDOFF = 4;
    private static final int MODE_SELL_CONFIRM = 5;

    private FrameLayout content;
    private FrameLayout buyHeader;
    private ScrollView scrollView;
    private View statusBackground;
    private float scaleFactor;
    private int mode;
    private CoinOrder order;
    private String availableAmount;
    private String selectedPayMethod;
    private String sourceOrderId;
    private String buyAmount;
    private String sellAmount;
    private String sellAvailableAmount;
    private String buyIdempotencyKey;
    private String selectedSellPayMethod;
    private boolean sellSplit;
    private boolean userSelectedBuyPayMethod;
    private boolean userSelectedSellPayMethod;
    private boolean userSelectedSellSplit;
    private boolean existingOrderOnly;
    private Bitmap paymentQrBitmap;
    private BackupImageView paymentQrView;
    private boolean showingBuyDetail;
    private boolean qaPreview;
    private boolean submitting;

    // Scales a design value by the screen factor; negative values (layout flags) pass through unchanged.
    private int s(float value) {
        if (value < 0) {
            return (int) value;
        }
        return Math.round(value * scaleFactor);
    }

    private void rebuild(Context context) {
        if (content == null) {
            return;
        }
        content.removeAllViews();
        content.setBackgroundColor(0);
        final boolean buyEntry = !isBuyHandoffQaMode() && !isSellMode();
        final boolean detailLayout = mode == MODE_DETAIL;
        if (buyHeader.getVisibility() == View.VISIBLE != buyEntry || showingBuyDetail != detailLayout) {
            scrollView.scrollTo(0, 0);
        }
        showingBuyDetail = detailLayout;
        buyHeader.removeAllViews();
        buyHeader.setVisibility(buyEntry ? View.VISIBLE : View.GONE);
        statusBackground.setVisibility(buyEntry ? View.GONE : View.VISIBLE);
        scrollView.setFillViewport(buyEntry);
        FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        scrollParams.topMargin = buyEntry ? buyHeader.getLayoutParams().height : 0;
        scrollView.setLayoutParams(scrollParams);
        content.getLayoutParams().height = px(BUY_COIN_DESIGN_HEIGHT);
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

    private void replaceSellProgressDotsForUnmatchedOrder(Context context) {
        final float[] centers = new float[]{104, 359, 641, 875};
        for (int i = 0; i < centers.length; i++) {
            addSourceImage(content, context, R.drawable.im_sell_coin_s1_016, centers[i], 1012, 44, 44, ImageView.ScaleType.FIT_CENTER);
            if (i == 0) {
                addSourceImage(content, context, R.drawable.im_sell_coin_s1_017, centers[i] + 10, 1022, 24, 24, ImageView.ScaleType.FIT_CENTER);
            }
        }
    }

    private void reserveBuyOrder(Context context) {
        if (submitting) {
            return;
        }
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

    private String resolveBuyTextValue(GatBuyCoinHandoffData.TextSpec spec) {
        if (StringDecoder._se_v1("").intern().equals(spec.textId) || StringDecoder._se_v1("").intern().equals(spec.textId)) {
            return StringDecoder._se_v1("").intern() + availableAmount;
        }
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

    private String resolveSellAmountForSubmit() {
        persistSellAmountInput();
        return normalizeAmountText(sellAmount);
    }

    private String resolveSellTextValue(GatSellCoinHandoffData.TextSpec spec) {
        if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
            return StringDecoder._se_v1("").intern() + sellAvailableAmount;
        }
        if (mode == MODE_SELL_HANDOFF) {
            CoinOrder current = currentOrder(true);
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

    private void returnToSellForm(Context context) {
        if (submitting) {
            showUserMessage(context, StringDecoder._se_v1("").intern());
            return;
        }
        mode = MODE_SELL_FORM;
        rebuild(context);
    }

    private GradientDrawable roundRect(int color, float radius, int stroke, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radius));
        if (strokeWidth > 0) {
            drawable.setStroke(px(strokeWidth), stroke);
        }
        return drawable;
    }

    private void saveCurrentQrCode(Context context) {
        String pendingKey = StringDecoder._se_v1("").intern();
        final Bitmap bitmap;
        if (qaPreview) {
            Resources resources = context.getResources();
            bitmap = BitmapFactory.decodeResource(resources, currentQrCodeDrawable());
        } else {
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
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(StringDecoder._se_v1("").intern(), fileName);
                values.put(StringDecoder._se_v1("").intern(), mimeType);
                values.put(StringDecoder._se_v1("").intern(), Environment.DIRECTORY_PICTURES + StringDecoder._se_v1("").intern());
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
                values.clear();
                values.put(pendingKey, 0);
                context.getContentResolver().update(uri, values, null, null);
            } else {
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
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
            }
            showUserMessage(context, savedMessage);
        } catch (Exception e) {
            showUserMessage(context, StringDecoder._se_v1("").intern());
        }
    }

    private void scheduleOrderRead() {
        if (fragmentView != null) {
            fragmentView.postOnAnimation(this::acknowledgeVisibleOrder);
        }
    }

    private void selectBuyPayMethod(Context context, String method) {
        persistBuyAmountInput();
        String normalized = normalizePayMethod(method, selectedPayMethod);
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

    private void selectSellPayMethod(Context context, String method) {
        persistSellAmountInput();
        String normalized = normalizePayMethod(method, selectedSellPayMethod);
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

    static String sellCoinHelpText() {
        return TextUtils.join(StringDecoder._se_v1("").intern(), SELL_COIN_INSTRUCTIONS);
    }
}
