package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {
    private int mode;
    private float scaleFactor;
    private boolean qaPreview;
    private boolean orderDetailLoaded;
    private boolean buyReady;
    private String paymentQrUrl;
    private String paymentProofKey;
    private boolean submitting;
    private Bitmap paymentQrBitmap;
    private EditText sellAmountInput;
    private CoinOrder order;
    private FrameLayout content;
    private FrameLayout buyHeader;

    private void applyCoinOrder(JSONObject data, boolean sell) {
        if (data == null) {
            return;
        }
        CoinOrder current = currentOrder(sell);
        String fallbackOrderId = opt(data, StringDecoder.decode("").intern(), current.orderId);
        current.orderId = opt(data, StringDecoder.decode("").intern(), fallbackOrderId);
        current.unreadCount = Math.max(0, data.optInt(StringDecoder.decode("").intern()));
        current.readCursor = data.optString(StringDecoder.decode("").intern(), "");
        current.amount = opt(data, StringDecoder.decode("").intern(), current.amount);
        current.status = opt(data, StringDecoder.decode("").intern(), current.status);
        current.sourceType = data.optString(StringDecoder.decode("").intern(), "");
        current.statusLabel = data.optString(StringDecoder.decode("").intern(), "");
        current.progressStep = data.optInt(StringDecoder.decode("").intern(), 1);
        current.createdAt = opt(data, StringDecoder.decode("").intern(), current.createdAt);
        String fallbackPayMethod = opt(data, StringDecoder.decode("").intern(), current.payMethod);
        current.payMethod = normalizePayMethod(opt(data, StringDecoder.decode("").intern(), fallbackPayMethod), current.payMethod);
        String currentNickname = current.nickname;
        String nicknameKey = StringDecoder.decode("").intern();
        current.nickname = opt(data, nicknameKey, currentNickname);
        String fallbackRealName = opt(data, StringDecoder.decode("").intern(), current.realName);
        current.realName = opt(data, StringDecoder.decode("").intern(), fallbackRealName);
        current.buyerUserId = data.optLong(StringDecoder.decode("").intern(), current.buyerUserId);
        current.sellerUserId = data.optLong(StringDecoder.decode("").intern(), current.sellerUserId);
        current.sellerProfile = null;
        JSONObject sellerObj = data.optJSONObject(StringDecoder.decode("").intern());
        if (sellerObj != null && current.sellerUserId > 0L && sellerObj.optLong(StringDecoder.decode("").intern()) == current.sellerUserId) {
            TLRPC.User seller = new TLRPC.TL_user();
            seller.id = current.sellerUserId;
            seller.first_name = sellerObj.optString(nicknameKey, StringDecoder.decode("").intern());
            seller.access_hash = Utilities.parseLong(sellerObj.optString(StringDecoder.decode("").intern()));
            seller.deleted = sellerObj.optBoolean(StringDecoder.decode("").intern());
            long photoId = Utilities.parseLong(sellerObj.optString(StringDecoder.decode("").intern()));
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
        if (sell && !canCancelSellOrder(current)) {
            current.canCancel = false;
        }
        if (!sell) {
            paymentProofKey = data.optString(proofKeyName, "");
            if (!"".equals(current.status)) {
                buyReady = false;
                paymentQrBitmap = null;
                paymentQrUrl = "";
                mode = 2;
            }
        }
        order = current;
        orderDetailLoaded = true;
    }

    private void buildBuyForm(Context context, boolean bidSell) {
        content.getLayoutParams().height = px(812);

        addSourceImage(content, context, R.drawable.im_buy_coin_v4_body, 0, 283, 1125, 2153, ImageView.ScaleType.FIT_XY);
        buildBuyHeader(context, StringDecoder.decode("").intern());
        addImage(content, context, R.drawable.im_buy_coin_top_icon_default, 37.3f, 37.3f, 166, 95.3f, ImageView.ScaleType.FIT_XY);

        addBuyPanel(context, false);
        int notice = addNoticePanel(context, false);
        addPaymentPanel(context, false);
        addBuyActionButton(context, submitting ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), R.drawable.im_buy_coin_v4_paid, 697, 2257, 282, 81, view -> createAndConfirmBuyOrder(context));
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

        expandNoticeSection(AndroidUtilities.dp(sourceSize(1401)), notice);

        int top = AndroidUtilities.dp(sourceSize(285));
        for (int i = 0; i < content.getChildCount(); i++) {
            FrameLayout.LayoutParams child = (FrameLayout.LayoutParams) content.getChildAt(i).getLayoutParams();
            child.topMargin -= top;
        }
        content.getLayoutParams().height -= top;
    }

    private void buildBuyHandoffPage(Context context) {
        GatBuyCoinHandoffData.StateSpec spec = GatBuyCoinHandoffData.forMode(mode);
        if (spec == null) {
            if (mode == 2) {
                buildDetail(context, false);
            } else {
                buildBuyForm(context, mode == 1);
            }
            return;
        }

        content.setBackgroundColor(0xffffffff);
        for (GatBuyCoinHandoffData.SliceSpec slice : spec.slices) {
            ImageView image = cutImage(context, slice.resId, ImageView.ScaleType.FIT_XY);
            image.setClickable(false);
            addSourceRect(content, image, slice.xPx, slice.yPx, slice.wPx, slice.hPx);
        }

        for (GatBuyCoinHandoffData.TextSpec textSpec : spec.texts) {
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
            if (isBuyLongText(textSpec)) {
                textView.setLineSpacing(0, 1);
                textView.setMaxLines(8);
            }
            addBuyStrictTextRect(content, textView, textSpec);
        }

        addBuyHandoffHotZones(context, spec);
    }

    private void buildBuyHeader(Context context, String title) {
        int statusHeight = AndroidUtilities.density > 0 ? (int) Math.ceil(AndroidUtilities.statusBarHeight / AndroidUtilities.density) : 38;
        int headerHeight = Math.max(38, statusHeight) + 47;

        ImageView background = cutImage(context, R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY);
        buyHeader.addView(background, LayoutHelper.createFrame(-1, s(headerHeight), Gravity.TOP));

        addImage(buyHeader, context, R.drawable.im_main_back_arrow, 18, 15.67f, 20.67f, 47.66f, ImageView.ScaleType.FIT_CENTER);
        TextView back = text(context, StringDecoder.decode("").intern(), 9.33f, Color.WHITE, true);
        back.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        back.setGravity(Gravity.CENTER);
        addView(buyHeader, back, 24, 13, 19.33f, 63.83f);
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
        addView(sellOrder ? content : buyHeader, button, 49, 19.7f, 314.3f, sellOrder ? 82 : 51.65f);
        TextView buttonText = text(context, StringDecoder.decode("").intern(), 10, -10855846, true);
        buttonText.setGravity(Gravity.CENTER);
        button.addView(buttonText, LayoutHelper.createFrame(-1, -1.0f));
        button.setOnClickListener(view -> openTradeSupport());

        addDetailTopCard(context, sellOrder);
        addProgressPanel(context, sellOrder);
        addBuyerPanel(context, sellOrder);

        if (sellOrder) {
            addBlueButton(context, StringDecoder.decode("").intern(), 57.7f, 27, 89.3f, 574.3f, false, view -> openSellDetailConfirmation(context, false));
            addBlueButton(context, StringDecoder.decode("").intern(), 95.3f, 33, 211.3f, 574.3f, true, view -> openSellDetailConfirmation(context, true));
        } else {
            int top = AndroidUtilities.dp(scaleFactor * 110.7f);
            for (int i = 0; i < content.getChildCount(); i++) {
                FrameLayout.LayoutParams child = (FrameLayout.LayoutParams) content.getChildAt(i).getLayoutParams();
                child.topMargin -= top;
            }
            content.getLayoutParams().height -= top;
        }
    }

    private void buildSellConfirmation(Context context) {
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
                if (qaPreview) {
                    showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                    return;
                }
                createSellOrder(context);
            }
        );
    }
}
