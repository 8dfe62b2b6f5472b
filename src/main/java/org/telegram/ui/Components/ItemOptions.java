/*
 * Builds a vertical popup menu of icon-and-text rows and shows it next to an anchor view. Callers
 * create it with makeOptions, chain add and the setters to fill the layout and set placement, then
 * call show. show measures the layout, picks a position relative to the anchor, optionally lays a
 * dimming scrim over the root view and opens a PopupWindow. Row clicks and dismiss both close that
 * PopupWindow, whose dismiss listener clears the popup and scrim and then runs onDismiss, so show
 * can be called again afterwards.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public class ItemOptions {
    private final View anchor;
    private final LinearLayout layout;
    /**
     * Non-null only while the popup is showing; show uses it to refuse a second popup, and the
     * dismiss listener resets it.
     */
    private PopupWindow popupWindow;
    /**
     * Dimming view added to the root only when drawScrim is set and the root is a FrameLayout; it
     * is removed again on dismiss.
     */
    private View scrim;
    private boolean drawScrim = true;
    private int gravity = Gravity.RIGHT;
    private boolean forceBottom;
    /**
     * Pixel offsets applied after placement and before clamping; translate adds to them, so
     * repeated calls accumulate.
     */
    private int translateX;
    private int translateY;
    private int minWidth;
    private Runnable onDismiss;

    private ItemOptions(BaseFragment fragment, View anchor) {
        this.anchor = anchor;
        // Prefers the fragment's activity as context and falls back to the anchor's when the
        // fragment has no activity.
        Context context = fragment.getParentActivity() != null ? fragment.getParentActivity() : anchor.getContext();
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6));
        layout.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_dialogBackground)));
        layout.setElevation(AndroidUtilities.dp(4));
    }

    public static ItemOptions makeOptions(BaseFragment fragment, View anchor) {
        return new ItemOptions(fragment, anchor);
    }

    public ItemOptions add(int iconResId, CharSequence text, Runnable onClick) {
        Context context = layout.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
        row.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector)));
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconResId);
        icon.setColorFilter(Theme.getColor(Theme.key_chat_emojiPanelIcon), PorterDuff.Mode.SRC_IN);
        row.addView(icon, LayoutHelper.createLinear(24, 24, 0, 0, 18, 0));
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(16);
        textView.setSingleLine(true);
        textView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        row.addView(textView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        // The popup is dismissed before the row's action runs; a null action only closes the menu.
        row.setOnClickListener(v -> {
            dismiss();
            if (onClick != null) {
                onClick.run();
            }
        });
        layout.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        return this;
    }

    public ItemOptions setMinWidth(int widthDp) {
        minWidth = AndroidUtilities.dp(widthDp);
        return this;
    }

    public ItemOptions setDrawScrim(boolean value) {
        drawScrim = value;
        return this;
    }

    public ItemOptions setGravity(int value) {
        gravity = value;
        return this;
    }

    public ItemOptions forceBottom(boolean value) {
        forceBottom = value;
        return this;
    }

    public ItemOptions translate(int x, int y) {
        translateX += x;
        translateY += y;
        return this;
    }

    public void setOnDismiss(Runnable runnable) {
        onDismiss = runnable;
    }

    public ViewGroup getLayout() {
        return layout;
    }

    public void show() {
        // Does nothing while a popup is already open or when the anchor is not attached to a
        // window.
        if (popupWindow != null || anchor.getWindowToken() == null) {
            return;
        }
        View root = anchor.getRootView();
        layout.setMinimumWidth(minWidth);
        // Measured against the root size with AT_MOST, so the menu wraps its rows but cannot grow
        // past the root.
        layout.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
        int width = layout.getMeasuredWidth();
        int height = layout.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // Left gravity aligns the menu's left edge with the anchor's, anything else aligns right
        // edges; e.g. an anchor at x=100 with width 50 and a menu 200 wide gives 100+50-200 = -50,
        // later clamped to 0.
        int x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? location[0] : location[0] + anchor.getWidth() - width;
        int y = location[1] + anchor.getHeight();
        // Opens below the anchor and flips above it when its bottom would pass the root's height,
        // unless forceBottom is set.
        if (!forceBottom && y + height > root.getHeight()) {
            y = location[1] - height;
        }
        // Clamping after the translation keeps the menu inside the root on both axes.
        x = Math.max(0, Math.min(root.getWidth() - width, x + translateX));
        y = Math.max(0, Math.min(root.getHeight() - height, y + translateY));
        if (drawScrim && root instanceof FrameLayout) {
            scrim = new View(root.getContext());
            scrim.setBackgroundColor(0x33000000);
            ((FrameLayout) root).addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        popupWindow = new PopupWindow(layout, width, height, true);
        popupWindow.setOutsideTouchable(true);
        // Runs for every dismissal, whether from a row click, dismiss() or a touch outside, so
        // cleanup happens in one place.
        popupWindow.setOnDismissListener(() -> {
            popupWindow = null;
            if (scrim != null) {
                ((ViewGroup) scrim.getParent()).removeView(scrim);
                scrim = null;
            }
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
        // The coordinates come from getLocationInWindow, so they are offsets from the root's
        // top-left corner.
        popupWindow.showAtLocation(root, Gravity.LEFT | Gravity.TOP, x, y);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
