/*
 * Shows a standalone screen that previews the bottom tab bar under a top bar built from image
 * cut-outs and text labels, and only debug or beta builds can use it. onCreate first sets the
 * window to draw behind the system bars. It then stacks the top bar and a GatBottomTabBar inside
 * one white FrameLayout. The selected tab is read once from a string intent extra, and the
 * delegate refuses every tab click, so the selection never changes after start-up.
 */
package org.telegram.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.R;
import org.telegram.ui.Components.LayoutHelper;

public class GatBottomNavQaActivity extends Activity {
    /**
     * Intent extra key read by resolveTabPosition; its value picks the tab shown as selected.
     */
    private static final String EXTRA_SELECTED_TAB = StringDecoder._se_v1("").intern();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other build closes the screen before any view is created; the return keeps the rest
        // of onCreate from running after finish().
        if (!BuildVars.DEBUG_VERSION && !BuildVars.isBetaApp()) {
            finish();
            return;
        }
        configureWindow();
        AndroidUtilities.checkDisplaySize(this, getResources()
                .getConfiguration());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        buildTopBar(root);

        GatBottomTabBar tabBar = new GatBottomTabBar(this);
        // The bar pads its bottom by this inset, and the same value sizes its frame below, so the
        // 56 dp tab row sits above the navigation bar.
        tabBar.setNavigationBottomInset(AndroidUtilities.navigationBarHeight);
        tabBar.setBackgroundColor(Color.WHITE);
        tabBar.selectTab(resolveTabPosition(), false);
        tabBar.setDelegate(new GatBottomTabBar.Delegate() {
            @Override
            public void onTabSelected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
            }

            // Returning true drops each single tap before onTabSelected or onTabReselected and
            // before a chats tap is recorded, so the double-tap callback cannot fire on this
            // screen either.
            @Override
            public boolean shouldIgnoreTabClick() {
                return true;
            }
        });

        // Height comes from getHeightWithNavigationInsetDp; e.g. at density 2 with a 48 px inset
        // it is (112 + 16 + 48) / 2 = 88 dp, pinned to the bottom edge.
        root.addView(tabBar, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                GatBottomTabBar.getHeightWithNavigationInsetDp(AndroidUtilities.navigationBarHeight),
                Gravity.BOTTOM
        ));
        setContentView(root);
    }

    private void configureWindow() {
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);
        // The layout flags let content extend under the status and navigation bars, and the light
        // flag asks for dark status icons over the transparent bar.
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag exists only from API 26, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(visibility);
    }

    private void buildTopBar(FrameLayout root) {
        root.addView(cutImage(R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                47,
                Gravity.TOP | Gravity.LEFT,
                0,
                37.67f,
                0,
                0
        ));

        // Fixed 375 dp container centred horizontally; its children use absolute dp offsets from
        // its top-left corner, so on wider screens the cut-outs stay grouped in the middle.
        FrameLayout cutLayout = new FrameLayout(this);
        root.addView(cutLayout, LayoutHelper.createFrame(375, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        cutLayout.addView(cutImage(R.drawable.im_main_back_arrow, ImageView.ScaleType.CENTER_INSIDE), frame(18, 15.67f, 20.67f, 47.33f));
        cutLayout.addView(cutText(StringDecoder._se_v1("").intern(), 9.33f), frame(24, 13, 19.33f, 63.5f));
        cutLayout.addView(cutImage(R.drawable.im_main_center_logo, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(35.67f, 35.67f, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 44.67f, 0, 0));
        cutLayout.addView(cutImage(R.drawable.im_main_refresh, ImageView.ScaleType.CENTER_INSIDE), frame(16, 17.67f, 330.33f, 45));
        cutLayout.addView(cutText(StringDecoder._se_v1("").intern(), 9.33f), frame(24, 13, 325.67f, 63.5f));
    }

    private ImageView cutImage(int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    /**
     * The size is applied in dp units, so it does not follow the system font scale; no font
     * padding and centred gravity keep the label inside its small fixed frame.
     */
    private TextView cutText(String value, float sp) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
        text.setTypeface(AndroidUtilities.bold());
        text.setIncludeFontPadding(false);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    /**
     * Top-left anchored frame with width, height and left/top margins in dp, and no right or
     * bottom margin.
     */
    private FrameLayout.LayoutParams frame(float width, float height, float left, float top) {
        return LayoutHelper.createFrame(width, height, Gravity.TOP | Gravity.LEFT, left, top, 0, 0);
    }

    /**
     * The extra is trimmed and lower-cased with Locale.US, so case and surrounding spaces don't
     * matter. Some tabs accept either of two strings. A missing extra or any unmatched text falls
     * back to the chats tab.
     */
    private int resolveTabPosition() {
        String selectedTab = getIntent() != null
                ? getIntent().getStringExtra(EXTRA_SELECTED_TAB)
                : null;
        if (selectedTab == null) {
            return GatBottomTabBar.POSITION_CHATS;
        }
        String normalizedTab = selectedTab.trim().toLowerCase(Locale.US);
        if (normalizedTab.equals(StringDecoder._se_v1("").intern())) {
            return GatBottomTabBar.POSITION_PLATFORM;
        }
        if (normalizedTab.equals(StringDecoder._se_v1("").intern())) {
            return GatBottomTabBar.POSITION_GALLERY;
        }
        if (normalizedTab.equals(StringDecoder._se_v1("").intern())
                || normalizedTab.equals(StringDecoder._se_v1("").intern())) {
            return GatBottomTabBar.POSITION_MALL;
        }
        if (normalizedTab.equals(StringDecoder._se_v1("").intern())) {
            return GatBottomTabBar.POSITION_FRIENDS;
        }
        if (normalizedTab.equals(StringDecoder._se_v1("").intern())
                || normalizedTab.equals(StringDecoder._se_v1("").intern())) {
            return GatBottomTabBar.POSITION_PROFILE;
        }
        if (normalizedTab.equals(StringDecoder._se_v1("").intern())
                || normalizedTab.equals(StringDecoder._se_v1("").intern())) {
            return GatBottomTabBar.POSITION_CHATS;
        }
        return GatBottomTabBar.POSITION_CHATS;
    }
}
