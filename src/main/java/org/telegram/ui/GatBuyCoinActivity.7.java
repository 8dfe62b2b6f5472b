package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.Locale;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatBuyCoinActivity extends BaseFragment {

    private int mode;
    private boolean buyReady;
    private boolean submitting;
    private boolean uploadingPaymentProof;
    private boolean qaPreview;
    private CoinOrder order;
    private FrameLayout content;
    private String paymentProofKey;
    private EditText sellAmountInput;

    private void buildSellHandoffPage(Context context) {
        if (mode == 4) {
            buildSellDetail(context);
            return;
        }
        sellAmountInput = null;
        GatSellCoinHandoffData.StateSpec spec = GatSellCoinHandoffData.forMode(mode);
        if (spec == null) {
            buildSellForm(context);
            return;
        }
        content.setBackgroundColor(Color.WHITE);
        String noMatchState = StringDecoder._se_v1("").intern();
        // buyer-dependent parts are hidden while the sell order has no matched buyer
        boolean noMatchPage = noMatchState.equals(spec.stateId) && !qaPreview && !hasMatchedSellBuyer();
        String sellFormState = StringDecoder._se_v1("").intern();
        for (GatSellCoinHandoffData.SliceSpec slice : spec.slices) {
            if (!qaPreview && noMatchState.equals(spec.stateId) && ((slice.resId == R.drawable.im_sell_coin_s2_020 && !currentOrder(true).canConfirmReceipt) || (slice.resId == R.drawable.im_sell_coin_s2_021 && !currentOrder(true).canCancel))) {
                continue;
            }
            if (noMatchPage && shouldHideForUnmatchedSellOrder(slice.resId)) {
                continue;
            }
            if (sellFormState.equals(spec.stateId) && (isSellFormOptionSlice(slice.resId) || slice.resId == R.drawable.im_sell_coin_s1_008 || slice.resId == R.drawable.im_sell_coin_s1_009 || slice.resId == R.drawable.im_sell_coin_s1_028 || slice.resId == R.drawable.im_sell_coin_s1_029)) {
                continue;
            }
            int resId = slice.resId;
            if (!qaPreview && resId == R.drawable.im_sell_coin_s2_006) {
                addOrderSellerAvatar(context, currentOrder(true));
                continue;
            }
            if (noMatchState.equals(spec.stateId) && (resId == R.drawable.im_sell_coin_s2_008 || resId == R.drawable.im_sell_coin_s2_019)) {
                resId = iconForPayMethod(currentOrder(true).payMethod);
            }
            ImageView image = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
            image.setClickable(false);
            addSourceRect(content, image, slice.xPx, slice.yPx, slice.wPx, slice.hPx);
            if (sellFormState.equals(spec.stateId) && resId == R.drawable.im_sell_coin_s1_004) {
                addSourceImage(content, context, R.drawable.im_sell_form_payment_band, 0, 1595, 1125, 922, ImageView.ScaleType.FIT_XY);
            }
        }
        int noticeTotalHeight = 0;
        for (GatSellCoinHandoffData.TextSpec text : spec.texts) {
            if (!qaPreview && noMatchState.equals(spec.stateId) && ((StringDecoder._se_v1("").intern().equals(text.textId) && !currentOrder(true).canCancel) || (StringDecoder._se_v1("").intern().equals(text.textId) && !currentOrder(true).canConfirmReceipt))) {
                continue;
            }
            if (noMatchPage && isSellBuyerInfoText(text.textId)) {
                continue;
            }
            if (isSellAmountInput(text)) {
                addSellAmountInput(context, text);
            } else if (isSellLongText(text)) {
                noticeTotalHeight = addSellNoticeText(context);
            } else if (!isSellOptionText(text)
                    && !StringDecoder._se_v1("").intern().equals(text.textId)
                    && !StringDecoder._se_v1("").intern().equals(text.textId)
                    && !StringDecoder._se_v1("").intern().equals(text.textId)) {
                if (!qaPreview && StringDecoder._se_v1("").intern().equals(text.textId)) {
                    addOrderSellerName(context, currentOrder(true));
                } else {
                    TextView label = text(context, resolveSellTextValue(text), text.sizeSp, text.color, text.bold);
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
        if (sellFormState.equals(spec.stateId)) {
            addSellBalancePanel(context);
            if (sellAmountInput != null) {
                sellAmountInput.bringToFront();
            }
            addSellOptionControls(context);
        } else if (noMatchPage) {
            replaceSellProgressDotsForUnmatchedOrder(context);
        }
        if (!qaPreview && noMatchState.equals(spec.stateId) && hasMatchedSellBuyer()) {
            TextView paymentReceipt = text(context, StringDecoder._se_v1("").intern(), 11, 0xff001dba, true);
            paymentReceipt.setGravity(Gravity.CENTER);
            paymentReceipt.setBackground(roundRect(0xffefefef, 4, 0xff9ccbec, 1));
            paymentReceipt.setOnClickListener(view -> viewPaymentProof(context));
            addSourceRect(content, paymentReceipt, 736, 1208, 199, 189);
        }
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
        if (noticeTotalHeight > 0) {
            expandNoticeSection(AndroidUtilities.dp(sourceSize(1595)), noticeTotalHeight);
        }
    }

    private void capturePaymentProof(Context context) {
        if (!qaPreview && !buyReady) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        if (uploadingPaymentProof || submitting) {
            return;
        }
        persistBuyAmountInput();
        Intent intent = new Intent(StringDecoder._se_v1("").intern());
        intent.setType(StringDecoder._se_v1("").intern());
        intent.addCategory(StringDecoder._se_v1("").intern());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(Intent.createChooser(intent, StringDecoder._se_v1("").intern()), 3701);
        } catch (Exception error) {
            showUserMessage(context, StringDecoder._se_v1("").intern());
        }
    }

    private int completedProgressSteps(CoinOrder current) {
        if (current == null) {
            return 1;
        }
        if (current.sourceType.startsWith(StringDecoder._se_v1("").intern())) {
            return current.progressStep;
        }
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
        return (current.buyerUserId > 0 && current.sellerUserId > 0 && current.buyerUserId != current.sellerUserId) ? 2 : 1;
    }

    private int buyerIconForPayMethod(String payMethod) {
        return StringDecoder._se_v1("").intern().equals(payMethod) ? R.drawable.im_buy_coin_alipay_icon : R.drawable.im_buy_coin_buyer_wechat;
    }

    private boolean canCancelSellOrder(CoinOrder current) {
        return current.canCancel
                && !isCoinPaymentSubmitted(current)
                && !StringDecoder._se_v1("").intern().equals(current.status)
                && !StringDecoder._se_v1("").intern().equals(current.status)
                && !StringDecoder._se_v1("").intern().equals(current.status);
    }

    private void cancelCoinOrder(Context context) {
        if (submitting) {
            return;
        }
        boolean sell = isSellMode();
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
            if (sell) {
                GatExchangeUnread.forAccount(currentAccount).afterTerminalOrder(userId, orderId, data==null ? null : data.optJSONObject(""));
            }
            applyCoinOrder(data==null ? null : data.optJSONObject(""), sell);
            GatExchangeHallActivity.requestRefreshAfterCoinOrderChanged(3);
            rebuild(context);
        };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), body, callback);
    }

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
        submitting = true;
        confirmCoinBuyPayment(context);
    }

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
            applyCoinOrder(data==null ? null : data.optJSONObject(StringDecoder._se_v1("").intern()), false);
            GatExchangeHallActivity.requestRefreshAfterCoinOrderChanged(1);
            mode = 2;
            rebuild(context);
        };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), body, callback);
    }

}
