/*
 * Wraps a Lottie LottieDrawable behind a plain Drawable with play controls. The constructor parses
 * the given JSON synchronously and throws IllegalArgumentException when it is missing or
 * unparsable. Drawing, alpha, color filter and play calls are forwarded to the inner drawable.
 * Acting as the inner drawable's callback lets Lottie's frame invalidations and scheduled
 * runnables reach whatever view hosts this drawable.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieResult;
import com.airbnb.lottie.LottieComposition;

import java.io.File;

public class RLottieDrawable extends Drawable implements Animatable, Drawable.Callback {
    private final LottieDrawable lottieDrawable = new LottieDrawable();
    private final int width;
    private final int height;

    /**
     * width and height are only reported as the intrinsic size; drawing itself uses the bounds set
     * on this drawable.
     */
    public RLottieDrawable(File file, String json, int width, int height, String cacheKey, boolean reverse, int[] colorReplacement, int fitzModifier) {
        this.width = width;
        this.height = height;
        if (json == null) {
            throw new IllegalArgumentException("no animation in " + file);
        }
        // The file path serves as Lottie's cache key for the parsed composition.
        LottieResult<LottieComposition> result = LottieCompositionFactory.fromJsonStringSync(json, file.getAbsolutePath());
        // A parse failure yields a null value plus an exception, which is passed on as the cause.
        if (result.getValue() == null) {
            throw new IllegalArgumentException("bad animation in " + file, result.getException());
        }
        lottieDrawable.setComposition(result.getValue());
        lottieDrawable.setCallback(this);
    }

    public void setAutoRepeat(int value) {
        lottieDrawable.setRepeatCount(LottieDrawable.INFINITE);
    }

    @Override
    public void start() {
        lottieDrawable.playAnimation();
    }

    @Override
    public void stop() {
        lottieDrawable.pauseAnimation();
    }

    @Override
    public boolean isRunning() {
        return lottieDrawable.isAnimating();
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Bounds are copied onto the inner drawable on every draw, so it follows any resize of
        // this one.
        lottieDrawable.setBounds(bounds);
        lottieDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        lottieDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        lottieDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // These three forward the inner drawable's requests through this drawable's own callback,
        // which is how animation frames reach the screen.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
