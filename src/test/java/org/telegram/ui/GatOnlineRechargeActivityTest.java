/*
 * Opens the online recharge order screen in one of its handoff states and checks how it reacts
 * when the test server refuses each request. The screen asks for the order's status as soon as it
 * is shown, so every test first waits for that refusal's toast. The cancel and confirm tests then
 * tap an action slice and wait for a second toast. After the refusal, the slice is still drawn, or
 * the screen is still on top of the stack.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.R;
import org.telegram.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatOnlineRechargeActivityTest {

    /**
     * Signs in, builds the order screen for the given state with an order context attached, and
     * presents it without animation. The assertion makes a refused presentation fail here, not
     * later in the test.
     */
    private static GatOnlineRechargeActivity open(int state) throws Exception {
        LaunchActivity activity = WalletSteps.signedInStart();
        GatOnlineRechargeActivity order = new GatOnlineRechargeActivity(state).setOrderContext(new JSONObject().put("", "o1"));
        assertTrue(AppStart.layout(activity).presentFragment(order, false));
        return order;
    }

    // A finance order card opens the order: its status is asked for and the refusal is shown; the detail stays.
    @Test
    public void orderAsksForItsStatusAndShowsTheRefusal() throws Exception {
        GatOnlineRechargeActivity order = open(GatOnlineWithdrawHandoffData.STATE_DETAIL_REVIEWING);
        // The first toast is the refused status request. Each later action is counted on top of
        // it.
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertNotNull(WalletSteps.slice(order.getFragmentView(), R.drawable.im_online_withdraw_s3_001));
    }

    @Test
    public void cancellingTheOrderRunsToTheServersRefusal() throws Exception {
        GatOnlineRechargeActivity order = open(GatOnlineWithdrawHandoffData.STATE_CHAT_CANCEL);
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 1));
        // Taps the slice drawn from the cancel drawable. Its request is refused, which raises the
        // toast count to 2.
        WalletSteps.slice(order.getFragmentView(), R.drawable.im_online_withdraw_s1_015).performClick();
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 2));
        assertNotNull(WalletSteps.slice(order.getFragmentView(), R.drawable.im_online_withdraw_s1_015));
    }

    @Test
    public void confirmingThePaymentRunsToTheServersRefusal() throws Exception {
        GatOnlineRechargeActivity order = open(GatOnlineWithdrawHandoffData.STATE_CHAT_CONFIRM);
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 1));
        WalletSteps.slice(order.getFragmentView(), R.drawable.im_online_withdraw_s2_016).performClick();
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 2));
        // A refused confirmation must not close the screen: the same fragment instance is still
        // the last one on the parent layout.
        assertSame(order, order.getParentLayout().getLastFragment());
    }
}
