/*
 * Lays out action-bar items in a horizontal row: text items wrap their content with 14dp side
 * padding, icon items take a given width, and each click sends the item's id to the owning
 * ActionBar's onItemClick.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class ActionBarMenu extends LinearLayout {
    private final ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        parentActionBar = actionBar;
        setOrientation(HORIZONTAL);
    }

    public View addItem(int id, String text) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setTextSize(15);
        // Takes the bar's color at creation; existing items change color later only through
        // setItemsColor.
        item.setTextColor(parentActionBar.itemsColor);
        item.setGravity(Gravity.CENTER);
        item.setPadding(AndroidUtilities.dp(14), 0, AndroidUtilities.dp(14), 0);
        return addItemView(id, item, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
    }

    public View addItemWithWidth(int id, int icon, int width) {
        ImageView item = new ImageView(getContext());
        item.setImageResource(icon);
        item.setScaleType(ImageView.ScaleType.CENTER);
        item.setColorFilter(new PorterDuffColorFilter(parentActionBar.itemsColor, PorterDuff.Mode.SRC_IN));
        // The width goes to the layout params as given, so it is in pixels, not dp.
        return addItemView(id, item, new LinearLayout.LayoutParams(width, LayoutHelper.MATCH_PARENT));
    }

    private View addItemView(int id, View item, LinearLayout.LayoutParams params) {
        // Routing through the parent means the bar's current listener receives the id, whether it
        // was set before or after the items were added.
        item.setOnClickListener(v -> parentActionBar.onItemClick(id));
        addView(item, params);
        return item;
    }

    void setItemsColor(int color) {
        for (int a = 0; a < getChildCount(); a++) {
            View child = getChildAt(a);
            // Text items get a new text color and icon items a new tint; any other kind of child
            // is left unchanged.
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }
}
