/*
 * Covers the payment screen in its home and bill list modes. Each mode is reached either from the
 * service screen or by presenting the fragment directly after sign-in. For rows to act on, the QA
 * setters seed the screen with data, so no server list is needed. Each test counts refusal toasts
 * and then checks that the first LinearLayout, the row list, keeps its rows. The last test calls
 * the static record helpers directly, without a screen.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.start.AppStart;
import org.telegram.ui.ActionBar.AlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatPaymentActivityTest {

    // Service → bills: the bill list asks the server and, refused, shows its error.
    @Test
    public void billsAskTheServerAndShowItsRefusal() throws Exception {
        GatServiceActivity service = GatServiceActivityTest.openService();
        // Hotspot index 5 on the service screen opens the bill list as a new top fragment.
        GatServiceActivityTest.hit(service, 5).performClick();
        GatPaymentActivity bills = (GatPaymentActivity) WalletSteps.top(service);
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 1));
        // The first LinearLayout in the fragment's tree holds the rows. After the refusal it has
        // no children.
        LinearLayout list = WalletSteps.find(bills.getFragmentView(), LinearLayout.class, 0);
        assertEquals(0, list.getChildCount());
    }

    // Payment home (the chat list's payment row is its opener): its messages are asked for and the refusal shown.
    @Test
    public void paymentHomeAsksForItsMessagesAndShowsTheRefusal() throws Exception {
        GatPaymentActivity home = WalletSteps.open(WalletSteps.signedInStart(), new GatPaymentActivity());
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertEquals(0, WalletSteps.find(home.getFragmentView(), LinearLayout.class, 0).getChildCount());
    }

    // Payment home: clearing the messages is asked for after a confirmation, and the refusal keeps the rows.
    @Test
    public void clearingPaymentMessagesRunsToTheServersRefusal() throws Exception {
        LaunchActivity activity = WalletSteps.signedInStart();
        GatPaymentActivity home = new GatPaymentActivity();
        // Seeds the home screen with one message row before it is presented, so that clearing has
        // something to remove.
        home.setPaymentHomeForQa(new JSONObject().put("", new JSONArray().put(new JSONObject().put("", "r1"))));
        AppStart.layout(activity).presentFragment(home, false);
        LinearLayout list = WalletSteps.find(home.getFragmentView(), LinearLayout.class, 0);
        assertEquals(1, list.getChildCount());

        // The second ImageView opens the confirmation dialog. Only its positive button sends the
        // clear request.
        WalletSteps.find(home.getFragmentView(), ImageView.class, 1).performClick();
        ((AlertDialog) home.getVisibleDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertEquals(1, list.getChildCount());
    }

    // Bill list: a long press deletes a bill after a confirmation; the refusal keeps it listed.
    @Test
    public void deletingABillRunsToTheServersRefusal() throws Exception {
        LaunchActivity activity = WalletSteps.signedInStart();
        // Mode 26 with one seeded bill row. A long press, not a tap, opens the delete
        // confirmation.
        GatPaymentActivity bills = new GatPaymentActivity(26).setBillRowsForQa(new JSONArray().put(new JSONObject().put("", "b1")));
        AppStart.layout(activity).presentFragment(bills, false);
        LinearLayout list = WalletSteps.find(bills.getFragmentView(), LinearLayout.class, 0);
        list.getChildAt(0).performLongClick();
        ((AlertDialog) bills.getVisibleDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void aBillOpensItsDetail() throws Exception {
        LaunchActivity activity = WalletSteps.signedInStart();
        // Mode 20 with one seeded bill. Tapping the row must push an order detail screen on top.
        GatPaymentActivity bills = WalletSteps.open(activity, new GatPaymentActivity(20).setBillRowsForQa(new JSONArray().put(new JSONObject().put("", "b1"))));
        WalletSteps.find(bills.getFragmentView(), LinearLayout.class, 0).getChildAt(0).performClick();
        assertTrue(WalletSteps.top(bills) instanceof GatOrderDetailActivity);
    }

    @Test
    public void recordTimesAreFormattedFromEpochSecondsOrMillisAndTextIsKept() throws Exception {
        JSONObject record = new JSONObject().put("s", 1700000000L).put("ms", "1700000000000").put("t", " 2024-01-02 ").put("n", 42);
        // Seconds and milliseconds format the same way: 1700000000 s × 1000 = 1700000000000 ms.
        // The millisecond value arrives as a string, so the helper must parse text as well as
        // numbers.
        assertEquals(GatPaymentActivity.paymentRecordTime(record, "s"), GatPaymentActivity.paymentRecordTime(record, "ms"));
        assertTrue(GatPaymentActivity.paymentRecordTime(record, "s").contains("2023"));
        // Text that is not a number is returned trimmed of surrounding spaces.
        assertEquals("2024-01-02", GatPaymentActivity.paymentRecordTime(record, "t"));
        assertEquals("42", GatPaymentActivity.paymentRecordTime(record, "n"));
        // An absent key gives empty text instead of an exception. The same holds for a
        // cancellation reason on an empty object.
        assertEquals("", GatPaymentActivity.paymentRecordTime(record, "missing"));
        assertEquals("", GatPaymentActivity.cancellationReason(new JSONObject()));
    }
}
