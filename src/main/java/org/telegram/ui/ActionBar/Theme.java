/*
 * Static colour table, shared paints and a chat bubble drawable. Colours come by integer key from
 * a fixed array unless a ResourcesProvider supplies them. createCommonResources and
 * createChatResources create the static paints once and recolour them on every call.
 * MessageDrawable draws with those paints and returns early while chat_msgInPaint is null, so
 * createChatResources must run before a bubble shows.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

import org.telegram.messenger.AndroidUtilities;

public class Theme {

    public interface ResourcesProvider {
        int getColor(int key);
    }

    /**
     * Keys are positions in defaultColors, so they must stay between 0 and 19 and a new key needs
     * an entry at the same index.
     */
    public static final int key_windowBackgroundWhite = 0;
    public static final int key_windowBackgroundWhiteBlackText = 1;
    public static final int key_windowBackgroundWhiteGrayText2 = 2;
    public static final int key_windowBackgroundWhiteGrayText3 = 3;
    public static final int key_divider = 4;
    public static final int key_listSelector = 5;
    public static final int key_emptyListPlaceholder = 6;
    public static final int key_chats_unreadCounterMuted = 7;
    public static final int key_dialogBackground = 8;
    public static final int key_dialogTextBlack = 9;
    public static final int key_chat_emojiPanelBackground = 10;
    public static final int key_chat_emojiPanelIcon = 11;
    public static final int key_chat_messageTextIn = 12;
    public static final int key_chat_messageTextOut = 13;
    public static final int key_chat_messageLinkIn = 14;
    public static final int key_chat_messageLinkOut = 15;
    public static final int key_chat_inTimeText = 16;
    public static final int key_chat_outTimeText = 17;
    public static final int key_chat_inBubble = 18;
    public static final int key_chat_outBubble = 19;

    private static final int[] defaultColors = {
            0xffffffff, 0xff222222, 0xff8a8a8a, 0xff999999, 0xffe6e6e6, 0x0f000000, 0xff959595, 0xffc6c9cc,
            0xffffffff, 0xff222222, 0xfff0f2f5, 0xff9da4ab, 0xff000000, 0xff000000, 0xff2678b6, 0xff2678b6,
            0xffa1aab3, 0xff70b15c, 0xffffffff, 0xffefffde
    };

    /**
     * Null until the create*Resources methods run; every user shares them, so a colour change
     * reaches all bubbles and dividers.
     */
    public static Paint dividerPaint;
    public static Paint chat_msgInPaint;
    public static Paint chat_msgOutPaint;
    public static Paint chat_msgShadowPaint;

    public static int getColor(int key) {
        // No bounds check: a key outside 0..19 throws ArrayIndexOutOfBoundsException.
        return defaultColors[key];
    }

    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        return resourcesProvider != null ? resourcesProvider.getColor(key) : getColor(key);
    }

    public static Drawable createRoundRectDrawable(int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    public static Drawable createSelectorDrawable(int color) {
        return createSelectorDrawable(color, 1);
    }

    public static Drawable createSelectorDrawable(int color, int maskType) {
        // Mask type 2 gives a RippleDrawable with no mask, which Android draws unbounded; any
        // other value uses an opaque mask that keeps the ripple inside the drawable's bounds.
        Drawable mask = maskType == 2 ? null : new ColorDrawable(0xffffffff);
        return new RippleDrawable(ColorStateList.valueOf(color), null, mask);
    }

    public static void createCommonResources(Context context) {
        if (dividerPaint == null) {
            dividerPaint = new Paint();
            dividerPaint.setStrokeWidth(1);
        }
        // The colour is reapplied on every call even when the paint already exists, so a changed
        // palette entry takes effect.
        dividerPaint.setColor(getColor(key_divider));
    }

    public static void createChatResources(Context context, boolean fontsOnly) {
        createCommonResources(context);
        if (chat_msgInPaint == null) {
            chat_msgInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            chat_msgOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            chat_msgShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        chat_msgInPaint.setColor(getColor(key_chat_inBubble));
        chat_msgOutPaint.setColor(getColor(key_chat_outBubble));
        chat_msgShadowPaint.setColor(0x1a000000);
    }

    /**
     * Type, direction and selection are fixed per instance; setBounds supplies the box, and draw
     * reads the static chat paints each time.
     */
    public static class MessageDrawable extends Drawable {
        public static final int TYPE_TEXT = 0;
        public static final int TYPE_MEDIA = 1;

        private final int currentType;
        private final boolean isOut;
        private final boolean isSelected;
        private final Path path = new Path();
        private final RectF rect = new RectF();
        /**
         * Applied to the shared static fill paint at draw time, so the alpha stays on that paint
         * for its other users until they set it.
         */
        private int alpha = 255;

        public MessageDrawable(int type, boolean out, boolean selected) {
            currentType = type;
            isOut = out;
            isSelected = selected;
        }

        public void setTop(int top, int backgroundWidth, int backgroundHeight, boolean topNear, boolean bottomNear) {
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty() || chat_msgInPaint == null) {
                return;
            }
            // Text bubbles get a 6dp tail and 16dp corners; media bubbles get no tail and 12dp
            // corners all round.
            int tail = currentType == TYPE_TEXT ? AndroidUtilities.dp(6) : 0;
            float big = AndroidUtilities.dp(currentType == TYPE_MEDIA ? 12 : 16);
            float small = AndroidUtilities.dp(6);
            float rTop = big;
            float rBottom = tail > 0 ? small : big;
            // The tail width is cut from the sender side: at density 2 with bounds 0..200px the
            // 12px tail leaves an outgoing rect of 0..188 and an incoming one of 12..200.
            rect.set(bounds.left + (isOut ? 0 : tail), bounds.top, bounds.right - (isOut ? tail : 0), bounds.bottom);
            // Radii go in x/y pairs for top-left, top-right, bottom-right and bottom-left; with a
            // tail the corner next to it (bottom-right outgoing, bottom-left incoming) is square
            // so the tail can join it, otherwise it equals big.
            float[] radii = isOut
                    ? new float[]{big, big, rTop, rTop, tail > 0 ? 0 : rBottom, tail > 0 ? 0 : rBottom, big, big}
                    : new float[]{rTop, rTop, big, big, big, big, tail > 0 ? 0 : rBottom, tail > 0 ? 0 : rBottom};
            path.rewind();
            path.addRoundRect(rect, radii, Path.Direction.CW);
            if (tail > 0) {
                float edge = isOut ? rect.right : rect.left;
                float tip = isOut ? bounds.right : bounds.left;
                // Tail: from 10dp above the bottom on the rect edge, curving to the outer bounds
                // edge on the bottom line, then back along the bottom to close it.
                path.moveTo(edge, rect.bottom - AndroidUtilities.dp(10));
                path.quadTo(edge, rect.bottom, tip, rect.bottom);
                path.lineTo(edge, rect.bottom);
                path.close();
            }
            Paint paint = isOut ? chat_msgOutPaint : chat_msgInPaint;
            paint.setAlpha(alpha);
            // The shadow is the same path shifted 1px down and drawn first, so the fill leaves a
            // 1px shadow line under the bubble.
            canvas.save();
            canvas.translate(0, 1);
            canvas.drawPath(path, chat_msgShadowPaint);
            canvas.restore();
            canvas.drawPath(path, paint);
            // Selected bubbles get the translucent shadow paint drawn over the fill as a darkening
            // tint.
            if (isSelected) {
                canvas.drawPath(path, chat_msgShadowPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
