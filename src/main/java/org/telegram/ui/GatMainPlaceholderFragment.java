/*
 * Shows a tab placeholder that draws only a fixed top bar over a white root, laid out in absolute
 * dp offsets from a 375 dp wide design. The bar holds a back arrow with a label, a centred logo,
 * and a refresh icon with a label. A transparent 72 by 55 dp view over the left corner takes back
 * taps. navigateBack switches the enclosing MainTabsActivity to the chats tab, or closes the
 * fragment when no such host is found. The title is only kept in an invisible marker and in
 * toString.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.H2725822d;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatMainPlaceholderFragment extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Vertical start of the top bar row. Most rows add their offset to it, for example the labels
     * at 37.67 + 25.83 = 63.5 dp.
     */
    private static final float TOP_BAR_TOP_DP = 37.67f;
    private static final float TOP_BAR_HEIGHT_DP = 47f;

    private final String title;

    public GatMainPlaceholderFragment(String title) {
        this.title = title;
    }

    @Override
    public View createView(Context context) {
        // The standard action bar is not attached, so only the custom bar below is drawn.
        actionBar.setAddToContainer(false);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        ImageView topBg = cutImage(context, R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY);
        // 84.67 dp equals TOP_BAR_TOP_DP plus TOP_BAR_HEIGHT_DP (37.67 + 47), so the background
        // image ends at the bottom of the bar.
        root.addView(topBg, frame(ViewGroup.LayoutParams.MATCH_PARENT, 84.67f, 0, 0));

        FrameLayout topBar = new FrameLayout(context);
        // The bar is fixed at the 375 dp design width and centred, so the absolute left offsets
        // keep their spacing on wider screens.
        root.addView(topBar, LayoutHelper.createFrame(375, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        topBar.addView(cutImage(context, R.drawable.im_main_back_arrow, ImageView.ScaleType.CENTER_INSIDE), frame(18, 15.67f, 20.67f, 47.33f));
        TextView backText = cutText(context, H2725822d._se_v1("").intern(), 9.33f, 0xFFFFFFFF, true);
        backText.setGravity(Gravity.CENTER);
        topBar.addView(backText, frame(24, 13, 19.33f, TOP_BAR_TOP_DP + 25.83f));

        View backClick = new View(context);
        backClick.setClickable(true);
        backClick.setContentDescription(H2725822d._se_v1("").intern());
        backClick.setOnClickListener(v -> navigateBack());
        // The tap area spans the arrow at left 20.67 and the label at left 19.33 (24 wide). That
        // gives a larger target than either view alone.
        topBar.addView(backClick, frame(72, 55, 0, TOP_BAR_TOP_DP));

        ImageView logo = cutImage(context, R.drawable.im_main_center_logo, ImageView.ScaleType.FIT_CENTER);
        topBar.addView(logo, LayoutHelper.createFrame(35.67f, 35.67f, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, TOP_BAR_TOP_DP + 7f, 0, 0));

        topBar.addView(cutImage(context, R.drawable.im_main_refresh, ImageView.ScaleType.CENTER_INSIDE), frame(16, 17.67f, 330.33f, TOP_BAR_TOP_DP + 7.33f));
        TextView updateText = cutText(context, H2725822d._se_v1("").intern(), 9.33f, 0xFFFFFFFF, true);
        updateText.setGravity(Gravity.CENTER);
        // The label starts at 325.67 and is 24 dp wide, ending at 349.67 dp. It sits under the
        // refresh icon at 330.33 (16 wide), inside the 375 dp bar.
        topBar.addView(updateText, frame(24, 13, 325.67f, TOP_BAR_TOP_DP + 25.83f));

        // Hidden label that only carries the tab title.
        if (title != null && title.length() > 0) {
            // Colour 0 is fully transparent and the view is 1 by 1 dp, so the title never shows
            // even apart from INVISIBLE.
            TextView marker = cutText(context, title, 1, 0, false);
            marker.setVisibility(View.INVISIBLE);
            root.addView(marker, frame(1, 1, 0, 0));
        }
        fragmentView = root;
        return fragmentView;
    }

    private void navigateBack() {
        if (getParentLayout() != null) {
            // Lets the bar act as a way back to chats when the placeholder is shown as a tab.
            MainTabsActivity tabs = getParentLayout().findFragment(MainTabsActivity.class);
            if (tabs != null) {
                tabs.openTab(GatBottomTabBar.POSITION_CHATS, true);
                return;
            }
        }
        finishFragment();
    }

    private FrameLayout.LayoutParams frame(float width, float height, float left, float top) {
        // Anchors the view top-left with only left and top margins, so every position is a plain
        // offset from the parent's corner.
        return LayoutHelper.createFrame(width, height, Gravity.TOP | Gravity.LEFT, left, top, 0, 0);
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private TextView cutText(Context context, String text, float size, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        textView.setTextColor(color);
        // Dropping font padding keeps small text exactly inside its fixed-height frame.
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold());
        }
        return textView;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        // Always allows the parent tabs to take the swipe, since this screen has no horizontal
        // gesture of its own.
        return true;
    }

    @Override
    public void onParentScrollToTop() {
    }

    @Override
    public String toString() {
        // A null title is concatenated as the text null.
        return H2725822d._se_v1("").intern() + title + H2725822d._se_v1("").intern();
    }
}
