/*
 * Adds a round button at the bottom-right of a frame, placed just after a given scroll view in
 * child order so it draws above it. The button is visible only while the scroll view is shown and
 * can still scroll down. Visibility is rechecked on each scroll change while attached, on each
 * layout change of the scroll view, and once after the button is first posted. Clicking runs the
 * given callback.
 */
package org.telegram.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.H2725822d;

import org.telegram.messenger.AndroidUtilities;

final class GatAssistantLatestButton {
    /**
     * Returns the button so the caller can keep or remove it.
     */
    static TextView add(FrameLayout root, ScrollView scroll, int bottomInset, Runnable onClick) {
        TextView button = new TextView(root.getContext());
        button.setTag(H2725822d._se_v1("").intern());
        button.setContentDescription(H2725822d._se_v1("").intern());
        button.setText(H2725822d._se_v1("").intern());
        button.setTextSize(26);
        button.setTextColor(0xff327fc4);
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.WHITE);
        background.setStroke(AndroidUtilities.dp(1), 0xffcedce8);
        button.setBackground(background);
        button.setElevation(AndroidUtilities.dp(2));
        button.setOnClickListener(view -> onClick.run());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AndroidUtilities.dp(40),
                AndroidUtilities.dp(40), Gravity.RIGHT | Gravity.BOTTOM);
        params.rightMargin = AndroidUtilities.dp(12);
        // bottomInset lifts the button above whatever occupies the bottom of the frame.
        params.bottomMargin = bottomInset + AndroidUtilities.dp(12);
        // If the scroll view is not a child, indexOfChild gives -1 and the button goes in at index
        // 0.
        root.addView(button, Math.max(0, root.indexOfChild(scroll) + 1), params);

        Runnable updateVisibility = () -> button.setVisibility(
                scroll.isShown() && scroll.canScrollVertically(1) ? View.VISIBLE : View.GONE);
        AndroidUtilities.addOnScrollChangedListenerWhileAttached(scroll, updateVisibility::run);
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                updateVisibility.run());
        // Posted so the first check runs after the views have been laid out.
        button.post(updateVisibility);
        return button;
    }
}
