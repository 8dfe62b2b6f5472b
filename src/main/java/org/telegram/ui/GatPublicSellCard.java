/*
 * Holds one order shown as a card, built either from a JSON snapshot (fromSnapshot) or from chat
 * message text plus its link entity (parse). Both factories check fields against fixed values and
 * patterns and return null on any mismatch, so every instance has passed validation. Instances are
 * immutable, and failed() yields a copy with a fixed status. createView draws a status- and
 * method-specific background in a 539x221 design space and scales it to the given width, then
 * overlays the amount and label(). key, summary, label and title derive strings only from the
 * fields.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import apkmanager.stringen.decode.StringDecoder;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;

final class GatPublicSellCard {

    /**
     * Must match the whole message text; parse reads group 1 as the amount and group 2 as the
     * method.
     */
    private static final Pattern MESSAGE = Pattern.compile(StringDecoder._se_v1("").intern());

    final String orderId;
    final String amount;
    final String method;
    final String status;
    final String role;
    final String detailId;
    final boolean canBuy;
    final boolean reserved;

    /**
     * parse passes empty strings for status, role and detailId, so the other methods must tolerate
     * empty values.
     */
    GatPublicSellCard(String orderId, String amount, String method, String status, String role,
            String detailId, boolean canBuy, boolean reserved) {
        this.orderId = orderId;
        this.amount = amount;
        this.method = method;
        this.status = status;
        this.role = role;
        this.detailId = detailId;
        this.canBuy = canBuy;
        this.reserved = reserved;
    }

    /**
     * orderId must be non-null, because equals is called on it. A null root, a missing nested
     * object or a different id all return null, and the order type must equal one fixed value.
     */
    static GatPublicSellCard fromSnapshot(String orderId, JSONObject root) {
        JSONObject order = root == null ? null : root.optJSONObject(StringDecoder._se_v1("").intern());
        if (order == null || !orderId.equals(order.optString(StringDecoder._se_v1("").intern()))) {
            return null;
        }
        String orderType = order.optString(StringDecoder._se_v1("").intern());
        if (!StringDecoder._se_v1("").intern().equals(orderType)) {
            return null;
        }
        String method = order.optString(StringDecoder._se_v1("").intern());
        // optString returns an empty string for a missing key, so a missing amount also goes
        // through money's pattern check.
        String amount = money(order.optString(StringDecoder._se_v1("").intern()));
        String status = order.optString(StringDecoder._se_v1("").intern());
        String role = order.optString(StringDecoder._se_v1("").intern());
        if ((!StringDecoder._se_v1("").intern().equals(method)
                && !StringDecoder._se_v1("").intern().equals(method)) || amount == null) {
            return null;
        }
        if (!StringDecoder._se_v1("").intern().equals(status)
                && !StringDecoder._se_v1("").intern().equals(status)
                && !StringDecoder._se_v1("").intern().equals(status)
                && !StringDecoder._se_v1("").intern().equals(status)) {
            return null;
        }
        // optBoolean gives false for a missing key, so an absent flag makes reserved false and
        // canBuy false.
        boolean reserved = order.optBoolean(StringDecoder._se_v1("").intern());
        // canBuy needs all four conditions: the one buyable status, not reserved, the matching
        // role and the server flag.
        boolean canBuy = StringDecoder._se_v1("").intern().equals(status)
                && !reserved
                && StringDecoder._se_v1("").intern().equals(role)
                && order.optBoolean(StringDecoder._se_v1("").intern());
        return new GatPublicSellCard(orderId, amount, method, status, role,
                order.optString(StringDecoder._se_v1("").intern()), canBuy, reserved);
    }

    /**
     * Returns null for null or pattern-mismatched input. Otherwise it pads to two decimals, e.g.
     * "7" becomes "7.00" and "12.5" becomes "12.50". setScale without a rounding mode throws
     * ArithmeticException if digits would have to be dropped.
     */
    private static String money(String value) {
        if (value == null || !value.matches(StringDecoder._se_v1("").intern())) {
            return null;
        }
        return new BigDecimal(value).setScale(2).toPlainString();
    }

    /**
     * Accepts only a URI with the expected scheme and host and an id query parameter that matches
     * the id pattern. Any parse exception also returns null.
     */
    static String orderId(String text) {
        if (text == null) {
            return null;
        }
        try {
            Uri uri = Uri.parse(text);
            if (!StringDecoder._se_v1("").intern().equals(uri.getScheme())
                    || !StringDecoder._se_v1("").intern().equals(uri.getHost())) {
                return null;
            }
            String id = uri.getQueryParameter(StringDecoder._se_v1("").intern());
            return id != null && id.matches(StringDecoder._se_v1("").intern()) ? id : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The first text-URL entity that starts right after the first newline, spans exactly 7
     * characters and carries a valid order link wins. Without a newline, indexOf gives -1, so
     * start is 0.
     */
    static GatPublicSellCard parse(MessageObject message) {
        if (message == null || message.messageOwner == null || message.messageOwner.message == null) {
            return null;
        }
        String text = message.messageOwner.message;
        Matcher matcher = MESSAGE.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        for (TLRPC.MessageEntity entity : message.messageOwner.entities) {
            if (!(entity instanceof TLRPC.TL_messageEntityTextUrl)) {
                continue;
            }
            int start = text.indexOf('\n') + 1;
            if (entity.offset != start || entity.length != 7) {
                continue;
            }
            String orderId = orderId(entity.url);
            if (orderId == null) {
                continue;
            }
            // The method is normalized: one fixed value maps to one canonical method string and
            // anything else to the other. The card has empty status and role and both flags false.
            String amount = money(matcher.group(1));
            String method = matcher.group(2);
            return new GatPublicSellCard(orderId, amount,
                    StringDecoder._se_v1("").intern().equals(method)
                            ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern(),
                    "", "", "", false, false);
        }
        return null;
    }

    /**
     * Finished cards never open. Otherwise a card opens if it is buyable, or if the role is one of
     * two values and detailId matches the id pattern.
     */
    boolean canOpen() {
        return !finished() && (canBuy
                || ((StringDecoder._se_v1("").intern().equals(role)
                        || StringDecoder._se_v1("").intern().equals(role))
                        && detailId.matches(StringDecoder._se_v1("").intern())));
    }

    /**
     * The height keeps the 539:221 design ratio, e.g. widthPx 1078 gives round(1078 * 221 / 539) =
     * 442. An empty status also selects the cancelled background variant.
     */
    View createView(Context context, int widthPx) {
        Resources resources = context.getResources();
        boolean wechat = StringDecoder._se_v1("").intern().equals(method);
        boolean paid = StringDecoder._se_v1("").intern().equals(status);
        boolean cancelled = StringDecoder._se_v1("").intern().equals(status);
        boolean cancellationPending = cancelled || status.isEmpty()
                || StringDecoder._se_v1("").intern().equals(status);
        int drawableId = wechat
                ? (paid ? R.drawable.im_public_sell_wechat_success
                        : cancellationPending
                                ? R.drawable.im_public_sell_wechat_cancelled
                                : R.drawable.im_public_sell_wechat_pending)
                : (paid ? R.drawable.im_public_sell_alipay_success
                        : cancellationPending
                                ? R.drawable.im_public_sell_alipay_cancelled
                                : R.drawable.im_public_sell_alipay_pending);
        // mutate() stops changes to this drawable from being shared with other drawables loaded
        // from the same resource.
        Drawable background = resources.getDrawable(drawableId).mutate();

        View view = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                // All coordinates below are in 539x221 design units. A width of 1078 gives scale
                // 2, so x = 350 lands at 700 px.
                float scale = getWidth() / 539.0f;
                canvas.scale(scale, scale);
                background.setBounds(0, 0, 539, 221);
                background.draw(canvas);
                // The vertical positions are tuned per method and status so the text lines up with
                // each background's artwork.
                float amountY;
                if (wechat) {
                    amountY = 89.0f;
                    if (paid) {
                        amountY = 88.0f;
                    } else if (cancelled) {
                        amountY = 90.0f;
                    }
                } else {
                    amountY = 91.0f;
                    if (paid) {
                        amountY = 94.0f;
                    } else if (cancelled) {
                        amountY = 91.0f;
                    }
                }
                drawLabel(canvas, amount, wechat ? 350 : 355, amountY, 168, 36, false,
                        0xff000000, false);
                float labelY = 164.0f;
                if (wechat) {
                    labelY = 158.0f;
                    if (paid) {
                        labelY = 161.0f;
                    } else if (cancelled) {
                        labelY = 164.0f;
                    }
                } else {
                    labelY = 162.0f;
                    if (paid) {
                        labelY = 167.0f;
                    } else if (cancelled) {
                        labelY = 164.0f;
                    }
                }
                // Finished cards get a wider limit (380) and a white outline. The color is green
                // when paid, dark red when cancelled and black otherwise.
                drawLabel(canvas, label(), wechat ? 269 : 282, labelY, finished() ? 380 : 276, 32,
                        true, paid ? 0xff008500 : cancelled ? 0xff8F160B : 0xff000000,
                        finished());
                canvas.restore();
            }

            // Centers the text horizontally at x and shrinks it in proportion when it is too wide,
            // e.g. a 210-unit width at size 36 with a 168 limit becomes 36 * 168 / 210 = 28.8.
            // ascent is negative and descent positive, so the baseline centers the glyphs on y.
            // The paint is shared, so style and color are reset on every call, and the outline
            // stroke is drawn before the fill so the fill sits on top.
            private void drawLabel(Canvas canvas, String value, float x, float y, float maxWidth,
                    float textSize, boolean bold, int color, boolean outline) {
                paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                paint.setTextSize(textSize);
                paint.setTextAlign(Paint.Align.CENTER);
                float measured = paint.measureText(value);
                if (measured > maxWidth) {
                    paint.setTextSize(textSize * maxWidth / measured);
                }
                float baseline = y - (paint.ascent() + paint.descent()) / 2.0f;
                if (outline) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(4.0f);
                    paint.setColor(0xffffffff);
                    canvas.drawText(value, x, baseline, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawText(value, x, baseline, paint);
            }
        };
        // Screen readers get the same text as summary().
        view.setContentDescription(summary());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPx,
                Math.round(widthPx * 221.0f / 539.0f));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * The copy keeps orderId, amount and method, sets a fixed status, and clears role, detailId,
     * canBuy and reserved, so canOpen depends only on that status.
     */
    GatPublicSellCard failed() {
        return new GatPublicSellCard(orderId, amount, method, StringDecoder._se_v1("").intern(),
                "", "", false, false);
    }

    boolean finished() {
        return StringDecoder._se_v1("").intern().equals(status)
                || StringDecoder._se_v1("").intern().equals(status);
    }

    /**
     * Joins summary, role, detailId and canBuy with separators, so any change to displayed or
     * actionable state gives a different key.
     */
    String key() {
        return summary() + StringDecoder._se_v1("").intern() + role + StringDecoder._se_v1("").intern()
                + detailId + StringDecoder._se_v1("").intern() + canBuy;
    }

    /**
     * Status checks run before the reserved and canBuy checks, so a matching or empty status
     * decides the label even when the flags are set. Reserved cards then pick their text by role.
     */
    String label() {
        if (StringDecoder._se_v1("").intern().equals(status)) {
            return StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(status)) {
            return StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(status)) {
            return StringDecoder._se_v1("").intern();
        }
        if (status.isEmpty()) {
            return StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(status)) {
            return StringDecoder._se_v1("").intern();
        }
        if (reserved) {
            return StringDecoder._se_v1("").intern().equals(role)
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern();
        }
        return canBuy
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
    }

    String summary() {
        return title() + StringDecoder._se_v1("").intern()
                + amount + StringDecoder._se_v1("").intern()
                + label();
    }

    String title() {
        return StringDecoder._se_v1("").intern().equals(method)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
    }
}
