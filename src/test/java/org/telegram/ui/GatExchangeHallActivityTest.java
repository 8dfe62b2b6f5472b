/*
 * Robolectric tests for the mall tab's exchange hall, opened through MainTabsActivity.openTab.
 * Each test drives the hall through its clickable views in on-screen order, re-collecting them
 * before each click. It waits on CommerceScreens.waitForDialog with a rising index, one step per
 * request the hall sends, so every order request, including the one made on opening, is shown as a
 * refused dialog.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatExchangeHallActivityTest {

    private static ArrayList<View> hits(GatExchangeHallActivity hall) {
        return CommerceScreens.clickable(hall.getFragmentView(), new ArrayList<>());
    }

    @Test
    public void mallTabAsksForMyOrdersByStatusAndShowsTheRefusal() throws Exception {
        LaunchActivity activity = CommerceScreens.start();
        MainTabsActivity tabs = CommerceScreens.tabs(activity);
        tabs.openTab(GatBottomTabBar.POSITION_MALL, false);
        GatExchangeHallActivity hall = (GatExchangeHallActivity) CommerceScreens.currentTab(tabs);
        // Opening the tab alone already sends the first order request, whose refusal is dialog 0.
        assertTrue(CommerceScreens.waitForDialog(0));

        // back, refresh, then the processing / done / cancelled filters
        ArrayList<View> hits = hits(hall);
        // Five hits: index 1 is refresh and indices 3 and 4 are the done and cancelled filters,
        // each of which must raise one more dialog.
        assertEquals(5, hits.size());
        hits.get(3).performClick();
        assertTrue(CommerceScreens.waitForDialog(1));
        // The hit list is read again rather than reused, so a click on a view replaced after the
        // last request still lands.
        hits(hall).get(4).performClick();
        assertTrue(CommerceScreens.waitForDialog(2));
    }

    @Test
    public void refreshAsksAgainAndBackShowsTheChatsTab() throws Exception {
        LaunchActivity activity = CommerceScreens.start();
        MainTabsActivity tabs = CommerceScreens.tabs(activity);
        tabs.openTab(GatBottomTabBar.POSITION_MALL, false);
        GatExchangeHallActivity hall = (GatExchangeHallActivity) CommerceScreens.currentTab(tabs);
        assertTrue(CommerceScreens.waitForDialog(0));
        hits(hall).get(1).performClick();
        assertTrue(CommerceScreens.waitForDialog(1));

        // Index 0 is back; it switches MainTabsActivity to the chats tab instead of finishing it,
        // so tabs stays on top.
        hits(hall).get(0).performClick();
        assertEquals(tabs, CommerceScreens.top(activity));
        assertTrue(CommerceScreens.currentTab(tabs) instanceof GatChatListActivity);
    }
}
