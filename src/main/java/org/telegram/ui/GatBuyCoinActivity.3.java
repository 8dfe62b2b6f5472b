package org.telegram.ui;
import android.content.Context;
import android.graphics.Bitmap;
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
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {

    private boolean qaPreview;
    private FrameLayout content;
    private String paymentQrUrl;
    private boolean loadingPaymentQr;
    private boolean submitting;
    private boolean buyReady;
    private BackupImageView paymentQrView;
    private Bitmap paymentQrBitmap;
    private CoinOrder order;
    private EditText sellAmountInput;
    private String sellAmount;
    private String sellAvailableAmount;
    private String sellDetailConfirmation;

    private void addProgressPanel(Context context, boolean half) {
        float top = half ? 296.7f : 285.0f;
        FrameLayout progressPanel = new FrameLayout(context);
        progressPanel.setBackground(roundRect(-1048833, 8.0f, 16777215, 0.0f));
        addView(content, progressPanel, 303.7f, half ? 76.0f : 73.7f, half ? 35.7f : 35.3f, top);

        TextView title = text(context, StringDecoder._se_v1("").intern(), 12.0f, -16777216, false);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, title, 90.0f, 18.0f, half ? 43.7f : 43.3f, half ? 303.7f : 292.0f);

        CoinOrder progressOrder = currentOrder(half);
        ProgressLineView line = new ProgressLineView(context, completedProgressSteps(progressOrder));
        addView(content, line, 270.0f, 24.0f, half ? 49.0f : 48.0f, half ? 331.7f : 320.0f);

        String createdAt = qaPreview ? StringDecoder._se_v1("").intern() : progressOrder.createdAt;
        addProgressLabel(context, StringDecoder._se_v1("").intern(), createdAt, half ? 42.3f : 42.0f, half ? 324.0f : 312.3f, half ? 361.0f : 347.0f);
        addProgressLabel(context, StringDecoder._se_v1("").intern(), "", half ? 113.7f : 113.3f, half ? 324.0f : 312.3f, 0.0f);
        addProgressLabel(context, half ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), "", half ? 197.3f : 202.3f, half ? 324.0f : 312.3f, 0.0f);
        addProgressLabel(context, StringDecoder._se_v1("").intern(), "", half ? 278.7f : 278.3f, half ? 324.0f : 312.3f, 0.0f);
    }

    private void addQrCard(Context context, boolean half, float x, float y) {
        FrameLayout purchaseQrCard = new FrameLayout(context);
        addView(content, purchaseQrCard, half ? 109.333336f : 104.0f, half ? 148.66667f : 155.66667f, x, y);
        paymentQrView = new BackupImageView(context);
        paymentQrView.getImageReceiver().setAspectFit(true);
        if (buyReady && paymentQrBitmap != null) {
            paymentQrView.setImageBitmap(paymentQrBitmap);
        } else if (buyReady && paymentQrUrl.length() > 0) {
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

    private void addSellAmountInput(Context context, GatSellCoinHandoffData.TextSpec input) {
        EditText edit = new EditText(context);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(input.sizeSp));
        edit.setTextColor(input.color);
        edit.setHintTextColor(input.color);
        edit.setHint(input.value);
        edit.setSingleLine(true);
        edit.setIncludeFontPadding(false);
        edit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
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

    private void addSellBalanceText(
            Context context,
            String value,
            float sourceLeft,
            float sourceTop,
            float sourceWidth,
            float sourceHeight
    ) {
        TextView text = text(context, value, 12.0f, -16777216, false);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        text.setTypeface(AndroidUtilities.getTypeface(
                StringDecoder._se_v1("").intern()
        ));
        text.setSingleLine(true);
        text.setIncludeFontPadding(false);
        // Shrink the text so it fits into the available width
        float textWidth = text.getPaint().measureText(value);
        float availableWidth = AndroidUtilities.dp(sourceSize(sourceWidth - 8.0f));
        if (textWidth > availableWidth) {
            text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    text.getTextSize() * availableWidth / textWidth);
        }
        addSourceRect(content, text, sourceLeft, sourceTop, sourceWidth, sourceHeight);
    }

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

    private void addSellDetailConfirmation(Context context) {
        boolean receiptConfirmation =
                StringDecoder._se_v1("").intern().equals(sellDetailConfirmation);
        String targetOrderId = currentOrder(true).orderId;
        FrameLayout overlay = new FrameLayout(context);
        overlay.setClickable(true);

        View scrim = new View(context);
        scrim.setBackgroundColor(0x66000000);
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
                    if (submitting) {
                        return;
                    }
                    // The order may have changed while the dialog was open
                    CoinOrder currentOrder = currentOrder(true);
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

    private void addSellHandoffHotZones(Context context, GatSellCoinHandoffData.StateSpec state) {
        addHotZone(context, 0.0f, 148.0f, 170.0f, 166.0f, view -> finishFragment());
        if (StringDecoder._se_v1("").intern().equals(state.stateId)) {
            addHotZone(context, 165.0f, 1760.0f, 312.0f, 112.0f, view -> selectSellPayMethod(context, StringDecoder._se_v1("").intern()));
            addHotZone(context, 601.0f, 1760.0f, 324.0f, 112.0f, view -> selectSellPayMethod(context, StringDecoder._se_v1("").intern()));
            addHotZone(context, 446.0f, 1968.0f, 203.0f, 111.0f, view -> openSellConfirmation(context));
        } else if (StringDecoder._se_v1("").intern().equals(state.stateId)) {
            addHotZone(context, 943.0f, 246.0f, 158.0f, 70.0f, view -> openTradeSupport());
            CoinOrder actionOrder = currentOrder(true);
            if (canCancelSellOrder(actionOrder)) {
                addHotZone(context, 265.0f, 1720.0f, 183.0f, 92.0f, view -> openSellDetailConfirmation(context, false));
            }
            if (actionOrder.canConfirmReceipt) {
                addHotZone(context, 700.0f, 1720.0f, 183.0f, 92.0f, view -> openSellDetailConfirmation(context, true));
            }
        }

    }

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

}
