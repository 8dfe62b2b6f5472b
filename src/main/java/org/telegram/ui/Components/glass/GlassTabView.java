/*
 * A bottom-tab button drawn directly on a canvas: an icon, a title under it, and an optional
 * counter pill at the icon's top right. One float, selection, from 0 to 1, drives all of it.
 * onDraw crossfades the plain and selected icons by it and blends the title from the theme gray to
 * selectedColor. setSelected and setGestureSelectedOverride both go through animateSelection,
 * which sets the value at once or animates from the current value, so a drag and a later tap hand
 * over without a jump.
 */
package org.telegram.ui.Components.glass;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class GlassTabView extends View {
    private static final ArgbEvaluator ARGB = new ArgbEvaluator();

    private final Drawable icon;
    private final Drawable selectedIcon;
    private final String title;
    private final int selectedColor;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint counterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint counterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF counterRect = new RectF();
    private int textColor;
    private float selection;
    private ValueAnimator animator;
    private String counter;
    private boolean counterMuted;

    private GlassTabView(Context context, String title, int iconRes, int selectedIconRes, int selectedColor) {
        super(context);
        this.title = title;
        this.selectedColor = selectedColor;
        icon = context.getDrawable(iconRes);
        selectedIcon = context.getDrawable(selectedIconRes);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(AndroidUtilities.dp(11));
        counterTextPaint.setTextAlign(Paint.Align.CENTER);
        counterTextPaint.setTextSize(AndroidUtilities.dp(10));
        counterTextPaint.setTypeface(AndroidUtilities.bold());
        counterTextPaint.setColor(0xffffffff);
        setContentDescription(title);
        // Caches the theme's title color; onDraw only reads textColor, so this must run again
        // after a theme change.
        updateColorsLottie();
    }

    public static GlassTabView createCutMainTab(Context context, String title, int iconRes, int selectedIconRes, int selectedColor) {
        return new GlassTabView(context, title, iconRes, selectedIconRes, selectedColor);
    }

    public void setSelected(boolean selected, boolean animated) {
        setSelected(selected);
        animateSelection(selected ? 1f : 0f, animated);
    }

    public void setGestureSelectedOverride(float amount, boolean animated) {
        // Clamps the gesture amount to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
        animateSelection(Math.max(0f, Math.min(1f, amount)), animated);
    }

    private void animateSelection(float target, boolean animated) {
        // The running animation is cancelled first so the new one starts from the current, partly
        // animated value instead of competing with the old one over selection.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // A detached view can't show an animation, so the value is set directly and the next draw
        // shows the final state.
        if (!animated || !isAttachedToWindow()) {
            selection = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(selection, target);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            selection = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setCounter(String value, boolean animated, boolean muted) {
        counter = value;
        counterMuted = muted;
        invalidate();
    }

    public void setVisualWidth(int width) {
        invalidate();
    }

    public void updateColorsLottie() {
        textColor = Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        int size = AndroidUtilities.dp(26);
        int top = AndroidUtilities.dp(7);
        int left = Math.round(cx - size / 2f);
        // Both icons share one box and their alphas add up to 1: at selection 0.25 the plain icon
        // gets alpha 191 and the selected one 63.
        drawIcon(canvas, icon, left, top, size, 1f - selection);
        drawIcon(canvas, selectedIcon, left, top, size, selection);
        textPaint.setColor((int) ARGB.evaluate(selection, textColor, selectedColor));
        canvas.drawText(title, cx, top + size + AndroidUtilities.dp(14), textPaint);
        if (!TextUtils.isEmpty(counter)) {
            counterPaint.setColor(counterMuted ? Theme.getColor(Theme.key_chats_unreadCounterMuted) : 0xffff3b30);
            // The pill is at least dp(16) wide, so one digit makes a circle, and otherwise grows
            // with the text plus dp(4) on each side.
            float width = Math.max(AndroidUtilities.dp(16), counterTextPaint.measureText(counter) + AndroidUtilities.dp(8));
            // The pill starts dp(4) inside the icon's right edge and spans from dp(4) above the
            // icon top to dp(12) below it; that height of dp(16) with a dp(8) radius gives fully
            // round ends.
            float x = left + size - AndroidUtilities.dp(4);
            counterRect.set(x, top - AndroidUtilities.dp(4), x + width, top + AndroidUtilities.dp(12));
            canvas.drawRoundRect(counterRect, AndroidUtilities.dp(8), AndroidUtilities.dp(8), counterPaint);
            // Subtracting half of descent plus ascent moves the baseline so the glyphs are centred
            // vertically in the pill.
            canvas.drawText(counter, counterRect.centerX(), counterRect.centerY() - (counterTextPaint.descent() + counterTextPaint.ascent()) / 2, counterTextPaint);
        }
    }

    private static void drawIcon(Canvas canvas, Drawable drawable, int left, int top, int size, float alpha) {
        if (drawable == null || alpha <= 0) {
            return;
        }
        drawable.setBounds(left, top, left + size, top + size);
        drawable.setAlpha((int) (255 * alpha));
        drawable.draw(canvas);
    }
}
