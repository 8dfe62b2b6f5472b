/*
 * Exercises the wallet service screen by clicking its hit areas. hit() finds these as empty
 * clickable FrameLayouts in traversal order, with the index meanings listed above it. openService
 * and hit are static so that other wallet tests, such as the security test, can reuse them to
 * reach nested screens. Outcomes are checked through the top fragment, dialogs, toasts and which
 * balance icon slice is drawn.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

// The service (wallet) screen, opened as Mine's service row does once the real-name gate passes.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatServiceActivityTest {

    static GatServiceActivity openService() throws Exception {
        return WalletSteps.open(WalletSteps.signedInStart(), new GatServiceActivity());
    }

    // Hit areas: balance eye, recharge, withdraw, conversion, real-name change, bills, bind accounts, payment password.
    static View hit(GatServiceActivity service, int index) {
        // childCount == 0 keeps only the overlay hit areas and leaves out FrameLayouts that wrap
        // content, such as the tabs that yingCaiBaoTab picks with two children.
        ArrayList<View> hits = WalletSteps.all(service.getFragmentView(), v -> v.getClass() == FrameLayout.class
                && ((ViewGroup) v).getChildCount() == 0 && v.hasOnClickListeners());
        return hits.get(index);
    }

    @Test
    public void walletBalanceIsAskedForAndTheRefusalRedrawsThePage() throws Exception {
        GatServiceActivity service = openService();
        // The view is fetched without being clicked. The test passes once it leaves the tree,
        // which happens when the page is redrawn after the balance request is refused.
        View first = hit(service, 0);
        assertTrue(WalletSteps.waitFor(() -> first.getParent() == null));
    }

    @Test
    public void theEyeHidesTheBalance() throws Exception {
        GatServiceActivity service = openService();
        // Icon im_mine_s2_017 is drawn first, and after the eye is clicked, im_mine_s3_035 must be
        // drawn.
        assertNotNull(WalletSteps.slice(service.getFragmentView(), R.drawable.im_mine_s2_017));
        hit(service, 0).performClick();
        assertNotNull(WalletSteps.slice(service.getFragmentView(), R.drawable.im_mine_s3_035));
    }

    @Test
    public void rechargeChecksAccessAndShowsTheRefusal() throws Exception {
        GatServiceActivity service = openService();
        hit(service, 1).performClick();
        assertTrue(WalletSteps.waitFor(() -> service.getVisibleDialog() instanceof AlertDialog));
        // The refused access check ends in a dialog and keeps the service screen on top instead of
        // opening recharge.
        assertTrue(WalletSteps.top(service) == service);
    }

    @Test
    public void serviceRowsOpenTheirScreens() throws Exception {
        GatServiceActivity service = openService();
        // Entries follow hit()'s index order, and a null entry marks a hit area that the loop
        // skips because it is not expected to push a screen at once: the eye, recharge and bind
        // accounts.
        Class<?>[] screens = {null, null, GatRechargeWithdrawActivity.class, GatBalanceConversionActivity.class,
                GatAccountRealNameChangeActivity.class, GatPaymentActivity.class, null, GatSecurityActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) {
                continue;
            }
            hit(service, i).performClick();
            BaseFragment opened = WalletSteps.top(service);
            assertEquals(screens[i], opened.getClass());
            // Finishing each opened screen puts the service screen back on top, so the next hit is
            // clicked on it.
            opened.finishFragment();
        }
    }

    @Test
    public void bindingAccountsFirstAsksForTheRealNameAndShowsTheRefusal() throws Exception {
        GatServiceActivity service = openService();
        hit(service, 6).performClick();
        // Exactly one toast is expected, the refusal of the real-name request, and no screen is
        // pushed.
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertTrue(WalletSteps.top(service) == service);
    }

    @Test
    public void leavingBeforeTheRealNameRefusalShowsNothing() throws Exception {
        GatServiceActivity service = openService();
        hit(service, 6).performClick();
        // The screen is finished before the reply arrives, and the idle gives the reply time to
        // come back. No toast may then appear.
        service.finishFragment();
        WalletSteps.idle(500);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void yingCaiBaoTabLoadsItsAccountAndShowsTheRefusal() throws Exception {
        GatServiceActivity service = openService();
        // Tabs are clickable FrameLayouts with exactly two children, and index 1 is taken as the
        // YingCaiBao tab.
        View ycbTab = WalletSteps.all(service.getFragmentView(), v -> v.getClass() == FrameLayout.class
                && ((ViewGroup) v).getChildCount() == 2 && v.hasOnClickListeners()).get(1);
        ycbTab.performClick();
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() >= 1));
        // After the tab switch, the im_mine_s2_014 slice must be gone from the page.
        assertTrue(WalletSteps.slice(service.getFragmentView(), R.drawable.im_mine_s2_014) == null);
    }
}
