package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {
    private FrameLayout content;
    private boolean qaPreview;
    private String selectedPayMethod;

    private void addBuyTopBar(Context context, String title, float scale) {
        addSourceImage(content, context, R.drawable.im_buy_coin_s1_001, 0, scale * 3f, 1125, 166f, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_exchange_back_arrow, 17f, 20f, 20f, scale + 19f, ImageView.ScaleType.FIT_CENTER).setOnClickListener(v -> finishFragment());
        addClickLayer(content, 0f, scale, 64f, 56f, v -> finishFragment());
        TextView topTitle = text(context, title, 16, Color.WHITE, true);
        topTitle.setGravity(Gravity.CENTER);
        topTitle.setShadowLayer(px(1.4f), px(1f), px(1.2f), 0x99000000);
        addView(content, topTitle, 375f, 30f, 0f, scale + 17f);
    }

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

    private void addDetailTopCard(Context context, boolean pending) {
        CoinOrder order = currentOrder(pending);
        FrameLayout card = new FrameLayout(context);
        card.setBackground(gradientRound(0xFFEFFEFF, 0xFF39ABFA, 12f, 0x00FFFFFF, 0));
        addView(content, card, 303f, 115.7f, 35.7f, 151.3f);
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

    private void addInfoPair(Context context, String leftText, String rightText, float rightX, float top) {
        TextView left = text(context, leftText, 12f, 0xFF001DBA, false);
        left.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(content, left, 55f, 18f, rightX - 55f, top);
        TextView right = text(context, rightText, 12f, 0xFF000000, true);
        right.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        right.setSingleLine(true);
        if (rightText.length() > 12) {
            right.setTextScaleX(0.88f);
        }
        addView(content, right, 160f, 18f, 153f, top);
    }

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
            parent.addView(line, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(13f), Gravity.TOP | Gravity.LEFT, s(3f), s(4 + i * 13), s(2f), 0));
        }
    }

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
        TextView content = text(context, StringDecoder._se_v1("").intern(), 11f, 0xFF780000, false);
        content.setLineSpacing(px(3f), 1f);
        body.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        // Grow the body and the panel when the measured text is taller than the fixed body height.
        FrameLayout.LayoutParams bodyParams = (FrameLayout.LayoutParams) body.getLayoutParams();
        content.measure(View.MeasureSpec.makeMeasureSpec(panel.getLayoutParams().width - bodyParams.leftMargin - bodyParams.rightMargin - body.getPaddingLeft() - body.getPaddingRight(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int extraHeight = Math.max(0, content.getMeasuredHeight() + body.getPaddingTop() + body.getPaddingBottom() - bodyParams.height);
        bodyParams.height += extraHeight;
        panel.getLayoutParams().height += extraHeight;
        return extraHeight;
    }

    private void addOrderSellerAvatar(Context context, CoinOrder order) {
        TLRPC.User sellerUser = orderSeller(order);
        if (sellerUser == null) {
            TLRPC.TL_user fallback = new TLRPC.TL_user();
            fallback.id = order.sellerUserId;
            fallback.first_name = orderSellerName(order);
            sellerUser = fallback;
        }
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
        TextView avatar = text(context, TextUtils.isEmpty(name) ? StringDecoder._se_v1("").intern() : name.substring(0, name.offsetByCodePoints(0, 1)), 18f, 0xFFFFFFFF, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(gradientRound(0xFF99D158, 0xFF41BD46, 28f, 0, 0));
        avatar.setContentDescription(StringDecoder._se_v1("").intern() + name);
        addView(content, avatar, 55f, 55f, 159.7f, 124f);
    }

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
        addView(content, chip, shadow ? 73.7f : 59.7f, 26.7f, x, y);
        chip.addView(cutImage(context, logo, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(18.5f), s(18.5f), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(6f), 0, 0, 0));
        TextView label1 = text(context, label, 12f, selected ? 0xFFFFFFFF : 0xFF001DBA, true);
        label1.setGravity(Gravity.CENTER_VERTICAL);
        chip.addView(label1, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, s(28f), 0, 0, 0));
        if (listener != null) {
            addClickLayer(content, x - 30f, y - 3f, shadow ? 108f : 94f, 34f, listener);
        }
    }

    private void addPaymentPanel(Context context, boolean buy) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundResource(R.drawable.im_buy_coin_v4_payment);
        panel.setElevation(px(1f));
        addSourceRect(content, panel, 58f, 1401f, 1039f, 115f);
        TextView panelTitle = text(context, StringDecoder._se_v1("").intern(), 12f, 0xFF001DBA, true);
        addSourceRect(panel, panelTitle, 37f, 3f, 260f, 55f);
        boolean wechat = StringDecoder._se_v1("").intern().equals(selectedPayMethod);
        FrameLayout chip = new FrameLayout(context);
        chip.setBackgroundResource(wechat ? R.drawable.im_buy_coin_v4_wechat : R.drawable.im_buy_coin_v4_alipay);
        chip.setElevation(px(2f));
        addSourceRect(content, chip, wechat ? 473f : 442f, wechat ? 1416f : 1408f, wechat ? 179f : 221f, 80f);
        chip.addView(cutImage(context, wechat ? R.drawable.im_buy_coin_wechat_icon : R.drawable.im_buy_coin_alipay_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(18.5f), s(18.5f), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(6f), 0, 0, 0));
        TextView chipText = text(context, wechat ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 12f, wechat ? 0xFF001DBA : 0xFFFFFFFF, true);
        chipText.setGravity(Gravity.CENTER);
        chip.addView(chipText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, s(28f), 0, s(4f), 0));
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
}
