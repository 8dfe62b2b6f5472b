/*
 * An indeterminate spinner that draws a rounded arc whose angle and length come from the time
 * since the view was created. Each onDraw invalidates again, so it redraws every frame while it is
 * drawn.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

public class RadialProgressView extends View {
    private static final float ROTATION_DEGREES_PER_MS = 0.36f;

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int size = AndroidUtilities.dp(40);
    private final long startTime = SystemClock.elapsedRealtime();

    public RadialProgressView(Context context) {
        super(context);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(AndroidUtilities.dp(3));
        progressPaint.setColor(0xff3a95d5);
    }

    /**
     * Size is in pixels, not dp; the arc is centered in the view whatever the view's own
     * dimensions.
     */
    public void setSize(int value) {
        size = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long time = SystemClock.elapsedRealtime() - startTime;
        // 0.36 degrees per ms is one full turn per second.
        float rotation = (time * ROTATION_DEGREES_PER_MS) % 360;
        // The sweep swings between 40 and 270 degrees; |sin(t/700)| repeats about every 2.2 s.
        float sweep = 40 + 230 * (float) Math.abs(Math.sin(time / 700.0));
        int x = (getWidth() - size) / 2;
        int y = (getHeight() - size) / 2;
        rect.set(x, y, x + size, y + size);
        canvas.drawArc(rect, rotation, sweep, false, progressPaint);
        invalidate();
    }
}
