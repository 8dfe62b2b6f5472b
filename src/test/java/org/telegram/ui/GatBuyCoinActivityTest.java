package org.telegram.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatBuyCoinActivityTest {

    @Test
    public void anOrdersDetailAsksForTheOrderAndTradeSupport() throws Exception {
        LaunchActivity activity = CommerceScreens.start();
        MainTabsActivity tabs = CommerceScreens.tabs(activity);
        tabs.openTab(GatBottomTabBar.POSITION_MALL, false);
        GatExchangeHallActivity hall = (GatExchangeHallActivity) CommerceScreens.currentTab(tabs);
        assertTrue(CommerceScreens.waitForDialog(0));
        // An order row of the hall opens its detail so (the server replacement lists no orders).
        hall.presentFragment(new GatBuyCoinActivity().setExistingOrder(false, "o-1", "100", ""));
        GatBuyCoinActivity detail = (GatBuyCoinActivity) CommerceScreens.top(activity);
        assertTrue(CommerceScreens.waitForDialog(1));
        // the header's last button asks who the trade support is
        ArrayList<View> hits = CommerceScreens.clickable(detail.getFragmentView(), new ArrayList<>());
        hits.get(hits.size() - 1).performClick();
        assertTrue(CommerceScreens.waitForDialog(2));
    }
}
