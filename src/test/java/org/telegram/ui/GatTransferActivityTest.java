/*
 * Covers the transfer form and its detail card. openForm builds a transfer to peer 1000123,
 * dismisses the first AlertDialog and enters 12.5, then stores the screen in the transfer field
 * that submit() reads. submit clicks the last plain clickable View and expects the payment
 * password dialog. The tests check that a six-digit password ends in an AlertDialog on the same
 * screen, that cancelling allows a second submit, and that the detail card opens the bills screen.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Components.GatPaymentPasswordDialog;

// Transfer to a chat peer, opened as the chat's transfer entry does once the real-name gate passes.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatTransferActivityTest {
    private GatTransferActivity transfer;

    private void openForm() throws Exception {
        transfer = WalletSteps.open(WalletSteps.signedInStart(), new GatTransferActivity().setTarget("1000123", "Bob")
                .setTransferCompletionDelegate((status, amount, currency, message, id, targetId, name, recipient) -> {
                }));
        assertTrue(WalletSteps.waitFor(() -> transfer.getVisibleDialog() instanceof AlertDialog));
        transfer.getVisibleDialog().dismiss();
        // The first EditText takes the amount, 12.5.
        WalletSteps.find(transfer.getFragmentView(), EditText.class, 0).setText("12.5");
    }

    private GatPaymentPasswordDialog submit() {
        java.util.ArrayList<View> clicks = WalletSteps.all(transfer.getFragmentView(), v -> v.getClass() == View.class && v.hasOnClickListeners());
        // The last plain clickable View is taken as the submit button.
        clicks.get(clicks.size() - 1).performClick();
        assertTrue(transfer.getVisibleDialog() instanceof GatPaymentPasswordDialog);
        return (GatPaymentPasswordDialog) transfer.getVisibleDialog();
    }

    @Test
    public void aTransferWithItsPasswordRunsToTheServersRefusal() throws Exception {
        openForm();
        GatPaymentPasswordDialog password = submit();
        // Typing six digits is enough for the dialog to close and go on without any button being
        // pressed. The refusal dialog then shows while the transfer screen stays on top.
        WalletSteps.find(password.getWindow().getDecorView(), EditText.class, 0).setText("123456");
        assertTrue(!password.isShowing());
        assertTrue(WalletSteps.waitFor(() -> transfer.getVisibleDialog() instanceof AlertDialog));
        assertTrue(WalletSteps.top(transfer) == transfer);
    }

    @Test
    public void cancellingThePasswordLetsTheTransferBeSubmittedAgain() throws Exception {
        openForm();
        Dialog first = submit();
        first.cancel();
        // After the cancel, a short idle lets the screen settle. The second submit must show a new
        // dialog instance, which proves the first one did not block it.
        WalletSteps.idle(40);
        assertNotSame(first, submit());
    }

    @Test
    public void aTransferCardAsksForItsBillAndOpensTheTransferBills() throws Exception {
        // MODE_DETAIL with snapshot T1 for 12.50 shows the card. After the idle, its first
        // clickable View must push GatPaymentActivity.
        transfer = WalletSteps.open(WalletSteps.signedInStart(), new GatTransferActivity(GatTransferActivity.MODE_DETAIL).setTarget("1000123", "Bob")
                .setTransferSnapshot("T1", "12.50", "1000123", "Bob", "12:00", ""));
        WalletSteps.idle(600);
        WalletSteps.clickable(transfer.getFragmentView(), View.class, 0).performClick();
        assertTrue(WalletSteps.top(transfer) instanceof GatPaymentActivity);
    }
}
