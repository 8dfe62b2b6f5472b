package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatBuyCoinActivity extends BaseFragment {

    private FrameLayout content;
    private float scaleFactor;
    private String sellAvailableAmount;

    private String sellDetailConfirmation;
    private boolean orderDetailLoaded;
    private boolean qaPreview;
    private boolean submitting;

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
        String[] labels = order.sourceType.startsWith(StringDecoder.decode("").intern()) ?
                new String[]{StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), StringDecoder.decode("").intern()} :
                new String[]{StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), StringDecoder.decode("").intern()};
        float[] centers = new float[]{147f, 359f, 641f, 875f};
        View line = new View(context);
        line.setBackgroundColor(0xff264ca8);
        addSourceRect(content, line, 169f, 1033f, 787f, 2f);
        // Progress timeline: a check mark on each step already completed
        int completedSteps = orderDetailLoaded ? Math.max(0, Math.min(4, completedProgressSteps(order))) : 0;
        for (int i = 0; i < 4; i++) {
            sellDetailText(content, context, labels[i], centers[i] - 50f, 970f, 144f, 37f, 8f, 0xff404040, false, Gravity.CENTER);
            addSourceImage(content, context, R.drawable.im_sell_coin_s1_016, centers[i], 1012f, 44f, 44f, ImageView.ScaleType.FIT_CENTER);
            if (i < completedSteps) {
                addSourceImage(content, context, R.drawable.im_sell_coin_s1_017, centers[i] + 10f, 1022f, 24f, 24f, ImageView.ScaleType.FIT_CENTER);
            }
        }
        sellDetailText(content, context, order.createdAt, 127f, 1081f, 650f, 32f, 8f, 0xff404040, false, Gravity.LEFT);
        boolean waitingBuyerConfirmation = orderDetailLoaded &&
                (order.canConfirmReceipt ||
                        StringDecoder.decode("").intern().equals(order.status) ||
                        StringDecoder.decode("").intern().equals(order.status) ||
                        StringDecoder.decode("").intern().equals(order.status));
        boolean finishedOrder = StringDecoder.decode("").intern().equals(order.status) ||
                StringDecoder.decode("").intern().equals(order.status);
        int extraHeight = 0;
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
            int noticeExtra = addSellReceiptNotice(context);
            paidBand.getLayoutParams().height += noticeExtra;
            extraHeight = noticeExtra;
        } else {
            addSourceImage(content, context, R.drawable.im_sell_detail_status_panel, 149f, 1195f, 835f, 252f, ImageView.ScaleType.FIT_XY);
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
            if (!isCoinPaymentSubmitted(order)) {
                sellDetailButton(content, context, StringDecoder.decode("").intern(), 263f, 1718f, false, !submitting && canCancelSellOrder(order), v -> openSellDetailConfirmation(context, false));
            }
            if (waitingBuyerConfirmation) {
                // Shift the button down by the height added by the receipt notice
                float sellButtonTopOffset = (float) extraHeight * 3f / (AndroidUtilities.density * scaleFactor);
                sellDetailButton(content, context, submitting ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 426f, 1917f + sellButtonTopOffset, 276, 96, R.drawable.im_sell_detail_paid_button, true, !submitting && order.canConfirmReceipt, v -> openSellDetailConfirmation(context, true));
                content.getLayoutParams().height += extraHeight;
            } else {
                sellDetailButton(content, context, submitting ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 634f, 1718f, true, !submitting && order.canConfirmReceipt, v -> openSellDetailConfirmation(context, true));
            }
        }
        if (!sellDetailConfirmation.isEmpty()) {
            addSellDetailConfirmation(context);
        }
    }
}
