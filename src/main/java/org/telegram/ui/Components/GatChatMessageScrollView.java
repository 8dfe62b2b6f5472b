/*
 * A ScrollView that anchors its content to the bottom edge. It measures the bottom "gap", the
 * maximum scroll minus the current scroll, and restores a gap rather than an absolute position.
 * This keeps the same content near the bottom in view when heights change. There are three modes.
 * One pins to the very bottom at the next layout, one restores the gap recorded at the last
 * viewport height change, and one holds a gap through every layout for 500 ms after a transition
 * begins.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.ScrollView;

public class GatChatMessageScrollView extends ScrollView {
    private static final long BOTTOM_ANCHOR_TRANSITION_MS = 500;

    private boolean pinToBottom;
    /**
     * -1 means no recorded change. onSizeChanged records the gap before the resize, and
     * preserveBottomOnViewportChange uses it once.
     */
    private int sizeChangeGap = -1;
    private int anchorGap;
    private long anchorUntil;

    public GatChatMessageScrollView(Context context) {
        super(context);
    }

    public void pinToBottomOnNextLayout() {
        pinToBottom = true;
        // Scrolls now and again after the next layout, because content added before that layout
        // has not been measured yet.
        scrollToGap(0);
        requestLayout();
    }

    public void preserveBottomOnViewportChange() {
        if (sizeChangeGap >= 0) {
            scrollToGap(sizeChangeGap);
            sizeChangeGap = -1;
        }
    }

    public void beginBottomAnchorTransition() {
        anchorGap = getBottomGap();
        anchorUntil = SystemClock.uptimeMillis() + BOTTOM_ANCHOR_TRANSITION_MS;
    }

    private int getMaxScroll() {
        View child = getChildAt(0);
        // The viewport excludes padding: a 1000 px child in a 600 px viewport gives a maximum
        // scroll of 400.
        return child == null ? 0 : Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    private int getBottomGap() {
        return Math.max(0, getMaxScroll() - getScrollY());
    }

    private void scrollToGap(int gap) {
        // With a maximum of 400 and a gap of 100, y is 300; a gap larger than the maximum clamps
        // to 0.
        int y = Math.max(0, getMaxScroll() - gap);
        if (y != getScrollY()) {
            scrollTo(0, y);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (oldh > 0 && oldh != h) {
            View child = getChildAt(0);
            // Computed from the old height, because getHeight already reports the new one here.
            // With a 1000 px child, an old viewport of 600 and a scroll of 350, the recorded gap
            // is 50.
            int oldMax = child == null ? 0 : Math.max(0, child.getHeight() - (oldh - getPaddingTop() - getPaddingBottom()));
            sizeChangeGap = Math.max(0, oldMax - getScrollY());
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinToBottom) {
            pinToBottom = false;
            scrollToGap(0);
        } else if (SystemClock.uptimeMillis() < anchorUntil) {
            scrollToGap(anchorGap);
        }
    }
}
