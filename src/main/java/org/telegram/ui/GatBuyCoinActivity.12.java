package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import apkmanager.stringen.decode.StringDecoder;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatBuyCoinActivity extends BaseFragment {

    private FrameLayout content;
    private int mode;
    private boolean qaPreview;
    private boolean loading;
    private boolean submitting;
    private boolean orderDetailLoaded;
    private boolean loadingProof;
    private boolean uploadingPaymentProof;
    private boolean loadingPaymentQr;
    private int paymentQrGeneration;
    private int paymentProofGeneration;
    private int proofPreviewGeneration;
    private int orderDetailGeneration;
    private int markOrderReadGeneration;
    private int buyMarketGeneration;
    private String availableAmount;
    private String buyAmount;
    private String selectedPayMethod;
    private boolean userSelectedBuyPayMethod;
    private String sourceOrderId;
    private String sellWalletAmount;
    private String sellAvailableAmount;
    private String selectedSellPayMethod;
    private String sellDetailConfirmation;
    private CoinOrder order;
    private boolean existingOrderOnly;
    private Runnable orderRefresh;
    private Runnable markOrderReadTimeout;
    private Runnable orderDetailTimeout;
    private Runnable proofNoticeDismiss;
    private Runnable tradeSupportTimeout;
    private String buyIdempotencyKey;

    // Throws any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public void onFragmentDestroy() {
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
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        submitting = false;
        paymentQrGeneration++;
        proofPreviewGeneration++;
        loadingPaymentQr = false;
        loadingProof = false;
        if (orderDetailTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(orderDetailTimeout);
            orderDetailGeneration++;
            loading = false;
        }
        AndroidUtilities.cancelRunOnUIThread(orderRefresh);
        orderRefresh = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!qaPreview && !existingOrderOnly) {
            return;
        }
        scheduleOrderRead();
        AndroidUtilities.cancelRunOnUIThread(orderRefresh);
        // Poll the order every 10 seconds while the screen is visible.
        orderRefresh = new Runnable() {
            @Override
            public void run() {
                if (orderRefresh == null) {
                    return;
                }
                scheduleOrderRead();
                if (!qaPreview && content != null && order != null && (mode == 2 || mode == 4) && !submitting && !loading && !StringDecoder._se_v1("").intern().equals(order.status) && !StringDecoder._se_v1("").intern().equals(order.status)) {
                    loadCoinOrderDetail(content.getContext());
                }
                AndroidUtilities.runOnUIThread(orderRefresh, 10000);
            }
        };
        AndroidUtilities.runOnUIThread(orderRefresh, 10000);
    }

    public GatBuyCoinActivity setExistingOrder(boolean sellSide, String orderId, String amount, String payMethod) {
        existingOrderOnly = orderId != null && !orderId.trim().isEmpty();
        mode = sellSide ? 4 : 2;
        CoinOrder existing = CoinOrder.defaultForMode(sellSide, qaPreview);
        if (orderId != null && orderId.trim().length() > 0) {
            existing.orderId = orderId.trim();
        }
        String normalizedAmount = normalizeAmountText(amount);
        if (normalizedAmount.length() > 0) {
            existing.amount = normalizedAmount;
        }
        existing.payMethod = normalizePayMethod(payMethod, existing.payMethod);
        this.order = existing;
        if (sellSide) {
            selectedSellPayMethod = existing.payMethod;
        } else {
            selectedPayMethod = existing.payMethod;
        }
        return this;
    }

    public GatBuyCoinActivity setInitialModeForQa(int mode) {
        this.mode = mode;
        qaPreview = true;
        sellWalletAmount = sellAvailableAmount = StringDecoder._se_v1("").intern();
        if (mode == 4) {
            CoinOrder current = currentOrder(true);
            current.canConfirmReceipt = true;
            current.canCancel = true;
            orderDetailLoaded = true;
        }
        return this;
    }

    public GatBuyCoinActivity setSellDetailStateForQa(String state) {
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
        boolean paid = StringDecoder._se_v1("").intern().equals(state) || secondState.equals(state);
        order.status = paid ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        order.progressStep = paid ? 3 : 1;
        order.canCancel = !paid;
        order.canConfirmReceipt = paid;
        order.buyerUserId = paid ? 1001L : 0L;
        order.proofKey = paid ? StringDecoder._se_v1("").intern() : "";
        orderDetailLoaded = true;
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
        userSelectedBuyPayMethod = payMethod != null && payMethod.trim().length() > 0;
        buyIdempotencyKey = "";
        return this;
    }

    void showPaymentProofNoticeForQa() {
        if (qaPreview) {
            showPaymentProofNotice();
        }
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    private static final class PaymentProofUpload {
        PaymentProofUpload(String mimeType, byte[] data, String contentHash) {
            this.mimeType = mimeType;
            this.data = data;
            this.contentHash = contentHash;
        }
        final String mimeType;
        final byte[] data;
        final String contentHash;
    }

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
        String readCursor = "";
        String createdAt = "";
        String sourceType = "";
        int unreadCount;
        String statusLabel = "";
        int progressStep = 1;
        TLRPC.User sellerProfile;

        static CoinOrder defaultForMode(boolean sellSide, boolean qaPreview) {
            CoinOrder result = new CoinOrder();
            result.orderId = sellSide ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            result.amount = StringDecoder._se_v1("").intern();
            result.status = sellSide ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            result.payMethod = StringDecoder._se_v1("").intern();
            String name = StringDecoder._se_v1("").intern();
            result.nickname = qaPreview ? name : StringDecoder._se_v1("").intern();
            result.realName = qaPreview ? name : StringDecoder._se_v1("").intern();
            result.buyerUserId = qaPreview ? (sellSide ? 1001L : 1002L) : 0L;
            result.sellerUserId = qaPreview ? (sellSide ? 2001L : 2002L) : 0L;
            result.proofKey = "";
            result.canCancel = false;
            result.canConfirmReceipt = false;
            return result;
        }
    }

    private class ProgressLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int completedSteps;

        ProgressLineView(Context context, int completedSteps) {
            super(context);
            this.completedSteps = Math.max(1, Math.min(4, completedSteps));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float y = getHeight() * .55f;
            int[] centers = new int[]{10, 81, 172, 250};
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(px(1.2f));
            paint.setColor(0xFFA8ADB5);
            canvas.drawLine(px(centers[0]), y, px(centers[3]), y, paint);
            if (completedSteps > 1) {
                paint.setColor(0xFF001DBA);
                canvas.drawLine(px(centers[0]), y, px(centers[completedSteps - 1]), y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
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
