/*
 * A FrameLayout that estimates the soft keyboard's height after each layout and reports it, with
 * whether the display is wider than tall, to a delegate. It can also pad its top by the status bar
 * inset.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;

public class SizeNotifierFrameLayout extends FrameLayout {

    public interface SizeNotifierFrameLayoutDelegate {
        void onSizeChanged(int keyboardHeight, boolean isWidthGreater);
    }

    private final Rect rect = new Rect();
    private SizeNotifierFrameLayoutDelegate delegate;
    private boolean occupyStatusBar = true;
    /**
     * Starts at -1, below any computed height, so the first layout with a delegate always
     * notifies.
     */
    private int lastKeyboardHeight = -1;

    public SizeNotifierFrameLayout(Context context) {
        super(context);
    }

    public void setDelegate(SizeNotifierFrameLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void setOccupyStatusBar(boolean value) {
        occupyStatusBar = value;
        requestApplyInsets();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // When not occupying the status bar, content is pushed below it by the top system inset.
        setPadding(0, occupyStatusBar ? 0 : insets.getSystemWindowInsetTop(), 0, 0);
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (delegate == null) {
            return;
        }
        getWindowVisibleDisplayFrame(rect);
        // Height hidden below the visible frame, e.g. root height 2000 and visible bottom 1200
        // give 800; never below zero.
        int keyboardHeight = Math.max(0, getRootView().getHeight() - rect.bottom);
        if (!changed && keyboardHeight == lastKeyboardHeight) {
            return;
        }
        lastKeyboardHeight = keyboardHeight;
        boolean isWidthGreater = AndroidUtilities.displaySize.x > AndroidUtilities.displaySize.y;
        // Posted so the delegate runs after the layout pass; the delegate is checked again because
        // it may be cleared before the post runs.
        post(() -> {
            if (delegate != null) {
                delegate.onSizeChanged(keyboardHeight, isWidthGreater);
            }
        });
    }
}
