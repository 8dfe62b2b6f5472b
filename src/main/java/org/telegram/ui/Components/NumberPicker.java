/*
 * A vertical wheel view that picks an integer between minValue and maxValue, wrapping around at
 * both ends. Drags, flings and taps all funnel into moveBy, which adds to a pixel offset and steps
 * value by one each time the offset passes half an item. The Scroller drives flings and single
 * steps through computeScroll, and finishScroll snaps any leftover offset back to zero. onDraw
 * renders seven rows around value, shifted by offset and faded with distance from the center.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

public class NumberPicker extends View {

    public interface Formatter {
        String format(int value);
    }

    private static final int VISIBLE_ITEMS = 5;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final int itemHeight = AndroidUtilities.dp(36);
    private final int touchSlop;
    private int minValue;
    private int maxValue;
    private int value;
    private Formatter formatter;
    /**
     * Pixel shift of the wheel from rest; positive means the content moved down, and moveBy keeps
     * it in [-itemHeight/2, itemHeight/2).
     */
    private float offset;
    /**
     * Last Scroller y already applied, so computeScroll only feeds moveBy the change since the
     * previous frame.
     */
    private int lastScrollerY;
    private float lastTouchY;
    private float downY;
    private long downTime;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public NumberPicker(Context context) {
        super(context);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(AndroidUtilities.dp(20));
    }

    public void setMinValue(int value) {
        minValue = value;
        // Re-wraps the current value into the new range.
        setValue(this.value);
    }

    public void setMaxValue(int value) {
        maxValue = value;
        setValue(this.value);
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        int count = maxValue - minValue + 1;
        // Wraps into range with floorMod, so negatives work too: with 0..9, 12 becomes 2 and -1
        // becomes 9. An empty or inverted range (max below min) collapses to minValue.
        value = count <= 0 ? minValue : minValue + Math.floorMod(newValue - minValue, count);
        invalidate();
    }

    protected int getTapTimeout() {
        return ViewConfiguration.getTapTimeout();
    }

    protected void changeValueByOne(boolean increment) {
        finishScroll(true);
        lastScrollerY = 0;
        // A negative scroll moves the content up, which moveBy turns into value + 1; the step
        // animates over 200 ms.
        scroller.startScroll(0, 0, 0, increment ? -itemHeight : itemHeight, 200);
        invalidate();
    }

    public void finishScroll(boolean toFinalPosition) {
        if (!scroller.isFinished()) {
            if (toFinalPosition) {
                // Applies the part of the scroll not yet consumed, so a step cut short still lands
                // on its target value.
                moveBy(scroller.getFinalY() - lastScrollerY);
            }
            scroller.forceFinished(true);
        }
        // Snaps the leftover offset to zero at once; since it is under half an item, this never
        // changes value.
        moveBy(-offset);
        invalidate();
    }

    private void moveBy(float dy) {
        offset += dy;
        // With itemHeight 36 px, an offset of 20 becomes -16 and value drops by one; the loops
        // handle jumps of several items from a fast fling or large drag.
        while (offset >= itemHeight / 2f) {
            offset -= itemHeight;
            setValue(value - 1);
        }
        while (offset < -itemHeight / 2f) {
            offset += itemHeight;
            setValue(value + 1);
        }
    }

    private String format(int v) {
        return formatter != null ? formatter.format(v) : String.valueOf(v);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(AndroidUtilities.dp(64), widthMeasureSpec), resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            moveBy(scroller.getCurrY() - lastScrollerY);
            lastScrollerY = scroller.getCurrY();
            invalidate();
        } else if (!dragging && offset != 0) {
            finishScroll(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                downY = lastTouchY = event.getY();
                downTime = SystemClock.uptimeMillis();
                dragging = false;
                // Keeps parents such as scrolling lists from taking over the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only after moving past the system touch slop, so small jitter can
                // still count as a tap.
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    moveBy(event.getY() - lastTouchY);
                    invalidate();
                }
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging) {
                    dragging = false;
                    lastScrollerY = 0;
                    // Fling distance is capped at 50 items either way; it starts from y 0,
                    // matching the reset lastScrollerY.
                    scroller.fling(0, 0, 0, velocity, 0, 0, -itemHeight * 50, itemHeight * 50);
                    invalidate();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && SystemClock.uptimeMillis() - downTime < getTapTimeout()) {
                    float center = getHeight() / 2f;
                    if (event.getY() < center - itemHeight / 2f) {
                        changeValueByOne(false);
                    } else if (event.getY() > center + itemHeight / 2f) {
                        changeValueByOne(true);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f + offset;
        float x = getWidth() / 2f;
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2;
        // Draws rows -3..3 around value, one more than the visible two on each side, so rows
        // sliding in from the edges are drawn during a scroll.
        for (int a = -VISIBLE_ITEMS / 2 - 1; a <= VISIBLE_ITEMS / 2 + 1; a++) {
            float y = centerY + a * itemHeight;
            // Distance from center is normalised by 2.5 items and capped at 1, so alpha falls from
            // 255 at the center to 51 at the edge.
            float distance = Math.min(1f, Math.abs(y - getHeight() / 2f) / (itemHeight * (VISIBLE_ITEMS / 2f)));
            int count = maxValue - minValue + 1;
            // Math.max(1, count) avoids a zero divisor when the range is empty.
            int v = minValue + Math.floorMod(value + a - minValue, Math.max(1, count));
            textPaint.setColor(Theme.getColor(Theme.key_dialogTextBlack));
            textPaint.setAlpha((int) (255 * (1f - distance * 0.8f)));
            canvas.drawText(format(v), x, y + textOffset, textPaint);
        }
        // Two 1 dp lines mark the edges of the center row, drawn in the last text color at low
        // alpha.
        textPaint.setAlpha(60);
        float half = itemHeight / 2f;
        canvas.drawRect(0, getHeight() / 2f - half, getWidth(), getHeight() / 2f - half + AndroidUtilities.dp(1), textPaint);
        canvas.drawRect(0, getHeight() / 2f + half - AndroidUtilities.dp(1), getWidth(), getHeight() / 2f + half, textPaint);
    }
}
