package org.telegram.ui;

import android.view.ViewGroup;
import android.widget.FrameLayout;

/** One touch at a time on a page of navigation rows, so that two rows can't open two pages at once. */
final class GatNavigationTouchHelper {

    private GatNavigationTouchHelper() {
    }

    static void install(FrameLayout content) {
        disableSplitting(content);
    }

    private static void disableSplitting(ViewGroup group) {
        group.setMotionEventSplittingEnabled(false);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                disableSplitting((ViewGroup) group.getChildAt(i));
            }
        }
    }
}
