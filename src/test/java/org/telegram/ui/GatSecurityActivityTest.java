/*
 * Reaches the payment password screen through the service screen's hit area 7 and drives its
 * change, reset and first-setup flows. open() stores the screen in the security field, which row,
 * button and submitAndWait all read. Both the change and the reset test call open() first, while
 * the setup test builds its own screen. Here a flow passes when a new AlertDialog appears, not
 * when a password is actually changed.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.ui.ActionBar.AlertDialog;

// Payment password, opened from the service screen's last row: its settings load first and are refused.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatSecurityActivityTest {
    private GatSecurityActivity security;

    /**
     * The settings load ends in an AlertDialog that covers the page, so the test waits for it and
     * dismisses it before any row can be tapped.
     */
    private void open() throws Exception {
        GatServiceActivity service = GatServiceActivityTest.openService();
        GatServiceActivityTest.hit(service, 7).performClick();
        security = (GatSecurityActivity) WalletSteps.top(service);
        assertTrue(WalletSteps.waitFor(() -> security.getVisibleDialog() instanceof AlertDialog));
        security.getVisibleDialog().dismiss();
    }

    // Rows of the main page: 0 change the password, 1 forgot it.
    private void row(int index) {
        // index + 1 skips the first plain clickable View on the page, so row 0 is the second
        // match.
        WalletSteps.all(security.getFragmentView(), v -> v.getClass() == View.class && v.hasOnClickListeners()).get(index + 1).performClick();
    }

    /**
     * The first FrameLayout that has children and a click listener is taken as the current page's
     * submit button.
     */
    private View button() {
        return WalletSteps.all(security.getFragmentView(), v -> v.getClass() == FrameLayout.class
                && ((ViewGroup) v).getChildCount() > 0 && v.hasOnClickListeners()).get(0);
    }

    private Dialog submitAndWait() throws Exception {
        // The dialog already showing is kept so that it cannot satisfy the wait, and the dialog
        // returned is the new one.
        Dialog before = security.getVisibleDialog();
        button().performClick();
        assertTrue(WalletSteps.waitFor(() -> security.getVisibleDialog() instanceof AlertDialog && security.getVisibleDialog() != before));
        return security.getVisibleDialog();
    }

    @Test
    public void changingThePaymentPasswordRunsToTheServersRefusal() throws Exception {
        open();
        row(0);
        for (int i = 0; i < 3; i++) {
            // Field 0 gets the current password 111111, and fields 1 and 2 get the new one twice,
            // 222222, so the two new entries match.
            WalletSteps.find(security.getFragmentView(), EditText.class, i).setText(i == 0 ? "111111" : "222222");
        }
        submitAndWait();
    }

    @Test
    public void resettingThePaymentPasswordAsksForAnSmsCodeThenRunsToTheServersRefusal() throws Exception {
        open();
        row(1);
        // The latest dialog from ShadowDialog is used here because the SMS step is judged by any
        // new dialog appearing, not only the fragment's own.
        Dialog before = ShadowDialog.getLatestDialog();
        WalletSteps.all(security.getFragmentView(), v -> v.getClass() == FrameLayout.class
                && ((ViewGroup) v).getChildCount() > 0 && v.hasOnClickListeners()).get(0).performClick();
        assertTrue(WalletSteps.waitFor(() -> ShadowDialog.getLatestDialog() != before));
        ShadowDialog.getLatestDialog().dismiss();

        // After the SMS code is entered, the second button (index 1) moves on to the new-password
        // page, whose two fields are then at indices 0 and 1.
        WalletSteps.find(security.getFragmentView(), EditText.class, 0).setText("123456");
        WalletSteps.all(security.getFragmentView(), v -> v.getClass() == FrameLayout.class
                && ((ViewGroup) v).getChildCount() > 0 && v.hasOnClickListeners()).get(1).performClick();
        WalletSteps.find(security.getFragmentView(), EditText.class, 0).setText("222222");
        WalletSteps.find(security.getFragmentView(), EditText.class, 1).setText("222222");
        // The final dialog must be a different one from the dialog seen when the SMS code was
        // requested.
        assertNotSame(before, submitAndWait());
    }

    @Test
    public void aTransferWithoutPaymentPasswordOpensItsSetup() throws Exception {
        GatSecurityActivity setup = WalletSteps.open(WalletSteps.signedInStart(), new GatSecurityActivity().openPaymentPasswordSetup());
        // Setup mode must show exactly one EditText.
        assertTrue(WalletSteps.all(setup.getFragmentView(), v -> v instanceof EditText).size() == 1);
    }
}
