package org.telegram.ui;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatBuyCoinActivity extends BaseFragment {
    private static final String[] SELL_COIN_INSTRUCTIONS;
    private FrameLayout content;
    private boolean qaPreview;
    private boolean sellSplit;
    private boolean uploadingPaymentProof;
    private boolean userSelectedSellSplit;
    private float scaleFactor;
    private boolean userSelectedSellPayMethod;
    private String paymentProofKey;
    private String paymentProofUri;
    private String selectedSellPayMethod;

    private int addSellNoticeText(Context context) {
        ImageView panel = addSourceImage(
                content,
                context,
                R.drawable.im_sell_form_notice_panel,
                65.0f,
                850.0f,
                987.0f,
                713.0f,
                ImageView.ScaleType.FIT_XY
        );
        TextView title = text(context, StringDecoder._se_v1("").intern(), 12.0f, -8515568, true);
        title.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        addSourceRect(content, title, 478.0f, 866.0f, 160.0f, 52.0f);

        int stepPx = px(24.0f);
        int[] items = { 873, 948, 1029, 1105, 1253 };
        int[] visibleLines = { 1, 1, 1, 2, 3 };
        float[][] dividerYs = {
                {923.5f},
                {1007.5f},
                {1083.5f},
                {1158.5f, 1235.5f},
                {1304.5f, 1384.5f}
        };
        float[] letterSpacingEm = { 0.025f, 0.025f, 0.0f, -0.005f, -0.005f };
        int shift = 0;
        for (int index = 0; index < SELL_COIN_INSTRUCTIONS.length; index++) {
            String raw = SELL_COIN_INSTRUCTIONS[index].substring(3);
            TextView value = text(context, raw, 12.0f, -8912896, false);
            String typeface = StringDecoder._se_v1("").intern();
            value.setTypeface(AndroidUtilities.getTypeface(typeface));
            value.setIncludeFontPadding(false);
            value.setLetterSpacing(letterSpacingEm[index]);
            value.setLineSpacing(stepPx - value.getPaint().getFontMetricsInt(null), 1.0f);
            float left = index < 3 ? 147.0f : 140.0f;
            FrameLayout.LayoutParams valueParams = LayoutHelper.createFrame(
                    sourceSize(1019.0f - left),
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT | Gravity.TOP
            );
            valueParams.leftMargin = AndroidUtilities.dp(sourceSize(left));
            content.addView(value, valueParams);
            value.measure(
                    View.MeasureSpec.makeMeasureSpec(valueParams.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            Rect ink = new Rect();
            value.getPaint().getTextBounds(raw, 0, raw.length(), ink);
            valueParams.topMargin = AndroidUtilities.dp(sourceSize(items[index] + 81))
                    + shift
                    - value.getLayout().getLineBaseline(0)
                    - ink.top;
            valueParams.height = value.getMeasuredHeight();

            TextView dot = text(context, (index + 1) + StringDecoder._se_v1("").intern(), 10.666667f, -8912896, false);
            dot.setTypeface(AndroidUtilities.getTypeface(typeface));
            dot.setIncludeFontPadding(false);
            dot.setLetterSpacing(0.004f);
            FrameLayout.LayoutParams dotParams = LayoutHelper.createFrame(
                    sourceSize(30.0f),
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT | Gravity.TOP
            );
            dotParams.leftMargin = AndroidUtilities.dp(sourceSize(110.0f));
            content.addView(dot, dotParams);
            dot.measure(
                    View.MeasureSpec.makeMeasureSpec(dotParams.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            dotParams.topMargin = valueParams.topMargin
                    + value.getLayout().getLineBaseline(0)
                    - dot.getBaseline();
            dotParams.height = dot.getMeasuredHeight();

            int used = value.getLineCount();
            for (int line = 0; line < used; line++) {
                if (index == SELL_COIN_INSTRUCTIONS.length - 1 && line == used - 1) {
                    continue;
                }
                View divider = new View(context);
                GradientDrawable dividerDraw = new GradientDrawable();
                dividerDraw.setShape(GradientDrawable.LINE);
                dividerDraw.setStroke(Math.max(1, AndroidUtilities.dp(0.5f)), -6710887, AndroidUtilities.density * sf(4.0f / 3.0f), AndroidUtilities.density * sf(1.0f));
                divider.setBackground(dividerDraw);
                FrameLayout.LayoutParams dividerParams = LayoutHelper.createFrame(
                        sourceSize(923.0f),
                        1,
                        Gravity.LEFT | Gravity.TOP
                );
                dividerParams.leftMargin = AndroidUtilities.dp(sourceSize(98.0f));
                int baseline = valueParams.topMargin
                        + value.getLayout().getLineBaseline(line)
                        + value.getLayout().getLineDescent(line);
                float[] y = dividerYs[index];
                if (line < y.length) {
                    dividerParams.topMargin = Math.max(
                            AndroidUtilities.dp(sourceSize(y[line] + 81.0f)) + shift,
                            baseline + px(2.0f)
                    );
                } else {
                    dividerParams.topMargin = baseline + px(4.0f);
                }
                content.addView(divider, dividerParams);
            }
            shift += Math.max(0, used - visibleLines[index]) * stepPx;
            if (index == SELL_COIN_INSTRUCTIONS.length - 1) {
                int rows = valueParams.height;
                GatChatAppearanceSettings.applyFontScale(value, currentAccount);
                value.measure(
                        View.MeasureSpec.makeMeasureSpec(valueParams.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                valueParams.height = Math.max(rows, value.getMeasuredHeight());
                shift += valueParams.height - rows;
            }
        }
        panel.getLayoutParams().height += shift;
        return shift;
    }

    private void addSellOptionControls(Context context) {
        addSellPayMethodOption(
                context,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                R.drawable.im_sell_coin_s1_027,
                249.0f,
                1762.0f,
                229.0f,
                90.0f,
                282.0f,
                1778.0f,
                62.0f,
                62.0f,
                169.0f,
                1774.0f,
                R.drawable.im_sell_coin_s1_016,
                345.0f,
                1789.0f,
                90.0f,
                35.0f
        );
        addSellPayMethodOption(
                context,
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                R.drawable.im_sell_coin_s1_025,
                695.0f,
                1763.0f,
                217.0f,
                90.0f,
                708.0f,
                1773.0f,
                63.0f,
                63.0f,
                614.0f,
                1774.0f,
                R.drawable.im_sell_coin_s1_020,
                781.0f,
                1790.0f,
                115.0f,
                35.0f
        );
    }

    private void addSellOptionTextRect(TextView view, float centerX, float centerY, float width, float height) {
        float srcHeight = 52.2f;
        addSourceRect(content, view, centerX - 9.0f, centerY - (srcHeight - height) / 2.0f, width + 18.0f, srcHeight);
    }

    private void addSellPayMethodOption(Context context, String id, String label, int iconResId, float bgX, float bgY, float bgW, float bgH, float iconX, float iconY, float iconW, float iconH, float badgeX, float badgeY, int badgeResId, float textCenterX, float textCenterY, float textW, float textH) {
        boolean selected = userSelectedSellPayMethod && id.equals(selectedSellPayMethod);
        addSourceImage(
                content,
                context,
                selected ? R.drawable.im_sell_coin_s1_024 : R.drawable.im_sell_coin_s1_026,
                bgX,
                bgY,
                bgW,
                bgH,
                ImageView.ScaleType.FIT_XY
        );
        addSourceImage(content, context, iconResId, iconX, iconY, iconW, iconH, ImageView.ScaleType.FIT_CENTER);
        addSourceImage(content, context, badgeResId, badgeX, badgeY, 67.0f, 67.0f, ImageView.ScaleType.FIT_CENTER);
        addSourceImage(
                content,
                context,
                selected ? R.drawable.im_sell_coin_s1_017 : R.drawable.im_sell_coin_s1_021,
                badgeX + 14.0f,
                badgeY + 13.0f,
                37.0f,
                37.0f,
                ImageView.ScaleType.FIT_CENTER
        );
        TextView title = text(context, label, 12.0f, selected ? -1 : -16769606, true);
        title.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        title.setLetterSpacing(StringDecoder._se_v1("").intern().equals(id) ? 0.1f : 0.075f);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setIncludeFontPadding(false);
        addSellOptionTextRect(title, textCenterX, textCenterY, textW, textH);
    }

    private int addSellReceiptNotice(Context context) {
        ImageView panel = addSourceImage(
                content,
                context,
                R.drawable.im_sell_detail_notice_panel,
                20.0f,
                1528.0f,
                1086.0f,
                234.0f,
                ImageView.ScaleType.FIT_XY
        );
        TextView title = text(context, StringDecoder._se_v1("").intern(), 12.0f, -7340032, true);
        title.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        title.setLetterSpacing(0.1f);
        title.setGravity(Gravity.CENTER);
        addSourceRect(content, title, 486.0f, 1530.0f, 100.0f, 52.0f);
        TextView body = text(context, StringDecoder._se_v1("").intern(), 12.0f, -8650752, false);
        body.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        body.setLetterSpacing(0.1f);
        body.setLineSpacing(px(6.0f), 1.0f);
        addSourceRect(content, body, 57.0f, 1612.0f, 1013.0f, 102.0f);
        body.measure(
                View.MeasureSpec.makeMeasureSpec(body.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        int delta = Math.max(0, body.getMeasuredHeight() - body.getLayoutParams().height);
        body.getLayoutParams().height += delta;
        panel.getLayoutParams().height += delta;
        return delta;
    }

    private void addSellSplitOption(Context context, boolean split, String label, int backgroundResId, float bgX, float bgY, float bgW, float bgH, float iconX, float iconY, int iconResId, float textCenterX, float textCenterY, float textW, float textH) {
        boolean selected = userSelectedSellSplit && sellSplit == split;
        addSourceImage(
                content,
                context,
                selected ? R.drawable.im_sell_coin_s1_024 : backgroundResId,
                bgX,
                bgY,
                bgW,
                bgH,
                ImageView.ScaleType.FIT_XY
        );
        addSourceImage(content, context, iconResId, iconX, iconY, 67.0f, 67.0f, ImageView.ScaleType.FIT_CENTER);
        addSourceImage(
                content,
                context,
                selected ? R.drawable.im_sell_coin_s1_019 : R.drawable.im_sell_coin_s1_023,
                iconX + 14.0f,
                iconY + 13.0f,
                37.0f,
                37.0f,
                ImageView.ScaleType.FIT_CENTER
        );
        TextView title = text(context, label, 12.0f, selected ? -1 : -16769606, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setIncludeFontPadding(false);
        addSellOptionTextRect(title, textCenterX, textCenterY, textW, textH);
    }

    private void addSellStrictTextRect(FrameLayout layout, TextView view, GatSellCoinHandoffData.TextSpec spec) {
        if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(10.0f));
            view.setSingleLine(false);
            view.setMaxLines(2);
            view.setGravity(Gravity.TOP | Gravity.LEFT);
            addSourceRect(layout, view, spec.xPx, spec.yPx - 10.0f, 530.0f, 94.0f);
            return;
        }
        float height = Math.max(spec.hPx, spec.sizeSp * 3.0f * 1.45f);
        float extra = Math.max(18.0f, spec.sizeSp * 3.0f * 0.45f);
        float x = spec.gravity == Gravity.CENTER ? spec.xPx - extra / 2.0f : spec.xPx;
        float y = spec.yPx - (height - spec.hPx) / 2.0f;
        float w = spec.wPx + extra;
        if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
            w = Math.max(w, 520.0f);
        }
        if (StringDecoder._se_v1("").intern().equals(spec.textId)) {
            w = Math.max(w, 150.0f);
            x = spec.xPx + spec.wPx / 2.0f - w / 2.0f;
        }
        if (!qaPreview && (StringDecoder._se_v1("").intern().equals(spec.textId) || StringDecoder._se_v1("").intern().equals(spec.textId))) {
            y += 21.0f;
        }
        addSourceRect(layout, view, x, y, w, height);
    }

    private void addSimpleOption(Context context, String title, float x, float y, boolean selected) {
        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(-1, 5.0f, 16777215, 0.0f));
        card.setElevation(px(2.0f));
        addView(content, card, 50.7f, 22.7f, x, y);
        TextView view = text(context, title, 12.0f, -16769606, true);
        view.setGravity(Gravity.CENTER);
        card.addView(view, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                -1.0f
        ));
    }

    private ImageView addSourceImage(FrameLayout layout, Context context, int resId, float x, float y, float w, float h, ImageView.ScaleType scaleType) {
        ImageView view = cutImage(context, resId, scaleType);
        view.setClickable(false);
        addSourceRect(layout, view, x, y, w, h);
        return view;
    }

    private void addSourceRect(FrameLayout layout, View view, float x, float y, float w, float h) {
        layout.addView(
                view,
                LayoutHelper.createFrame(
                        sourceSize(w),
                        sourceSize(h),
                        Gravity.LEFT | Gravity.TOP,
                        sourceSize(x),
                        sourceSize(y),
                        0.0f,
                        0.0f
                )
        );
    }

    private void addStatusSpace(Context context, float height) {
        View view = new View(context);
        view.setBackgroundColor(-1);
        addView(content, view, 375.0f, height, 0.0f, 0.0f);
    }

    private void addTopBar(Context context, String title, float topInset) {
        View bar = new View(context);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-14272041, -8989957}));
        addView(content, bar, 375.0f, 56.0f, 0.0f, topInset);

        ImageView back = addImage(content, context, R.drawable.im_exchange_back_arrow, 17.0f, 20.0f, 20.0f, topInset + 19.0f, ImageView.ScaleType.FIT_CENTER);
        back.setOnClickListener(v -> {
            if (onBackPressed(true)) {
                finishFragment();
            }
        });
        addClickLayer(content, 0.0f, topInset, 64.0f, 56.0f, v -> {
            if (onBackPressed(true)) {
                finishFragment();
            }
        });

        TextView label = text(context, title, 16.0f, -1, true);
        label.setGravity(Gravity.CENTER);
        label.setShadowLayer(px(1.4f), px(1.0f), px(1.2f), 0x99000000);
        addView(content, label, 375.0f, 30.0f, 0.0f, topInset + 17.0f);
    }

    private void addUploadCard(Context context, float x, float y) {
        FrameLayout card = new FrameLayout(context);
        card.setClickable(true);
        card.setOnClickListener(v -> capturePaymentProof(context));
        card.setBackgroundResource(R.drawable.im_buy_coin_v4_upload);
        addView(content, card, 103.7f, 157.3f, x, y);

        if (paymentProofUri.length() > 0) {
            ImageView preview = new ImageView(context);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setImageURI(Uri.parse(paymentProofUri));
            card.addView(preview, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    s(127.0f),
                    Gravity.TOP,
                    s(3.0f),
                    s(3.0f),
                    s(3.0f),
                    0.0f
            ));
        } else {
            ImageView icon = cutImage(context, R.drawable.im_buy_coin_upload_icon, ImageView.ScaleType.FIT_CENTER);
            card.addView(icon, LayoutHelper.createFrame(
                    s(62.0f),
                    s(62.0f),
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    0.0f,
                    s(34.0f),
                    0.0f,
                    0.0f
            ));
        }

        TextView label = text(context, uploadingPaymentProof
                ? StringDecoder._se_v1("").intern()
                : paymentProofKey.length() > 0
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(), 10.0f, -16769606, true);
        label.setGravity(Gravity.CENTER);
        card.addView(label, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                s(23.0f),
                Gravity.BOTTOM,
                0.0f,
                0.0f,
                0.0f,
                s(1.0f)
        ));

        addClickLayer(content, x - 6.0f, y - 6.0f, 116.0f, 170.0f, v -> capturePaymentProof(context));
    }

    private void addView(FrameLayout layout, View view, float width, float height, float x, float y) {
        layout.addView(
                view,
                LayoutHelper.createFrame(
                        width * scaleFactor,
                        height * scaleFactor,
                        Gravity.LEFT | Gravity.TOP,
                        x * scaleFactor,
                        y * scaleFactor,
                        0.0f,
                        0.0f
                )
        );
    }
}
