/*
 * Attaches a bottom tab bar to a screen and sends every tab tap to the main tabs screen on that
 * screen's navigation stack. attachBottomTabBar sizes the bar from the navigation bar inset,
 * preselects the given tab and routes both select and reselect to openMainTab. openMainTab either
 * opens a new MainTabsActivity on the wanted tab, or switches the existing one and pops every
 * fragment above it.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatMainTabsNavigator {

    public static void attachBottomTabBar(Context context, FrameLayout root, BaseFragment host, int tab) {
        GatBottomTabBar tabBar = new GatBottomTabBar(context, host.getCurrentAccount());
        tabBar.setNavigationBottomInset(AndroidUtilities.navigationBarHeight);
        tabBar.selectTab(tab, false);
        // Both a new selection and a reselection lead to the same navigation, so tapping the
        // current tab still pops back to the tabs screen.
        tabBar.setDelegate(new GatBottomTabBar.Delegate() {
            @Override
            public void onTabSelected(int position) {
                openMainTab(host, position);
            }

            @Override
            public void onTabReselected(int position) {
                openMainTab(host, position);
            }

            @Override
            public boolean shouldIgnoreTabClick() {
                // Taps are dropped while the host is finishing, so a closing screen can't start a
                // navigation.
                return host.isFinishing();
            }
        });
        root.addView(tabBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, GatBottomTabBar.getHeightWithNavigationInsetDp(AndroidUtilities.navigationBarHeight), Gravity.BOTTOM));
    }

    public static boolean openMainTab(BaseFragment from, int tab) {
        ActionBarLayout layout = from.getParentLayout();
        if (layout == null) {
            return false;
        }
        MainTabsActivity tabs = layout.findFragment(MainTabsActivity.class);
        // Without a tabs screen in the layout, a new one is presented on the wanted tab and
        // presentFragment's result is returned.
        if (tabs == null) {
            return from.presentFragment(new MainTabsActivity().setInitialTab(tab), true);
        }
        tabs.openTab(tab, false);
        // Pops from the top until the tabs screen is last; this ends because findFragment found
        // tabs in this same layout.
        while (layout.getLastFragment() != tabs) {
            layout.removeFragmentFromStack(layout.getLastFragment());
        }
        return true;
    }
}
