/*
 * Tests the wallet password screens: GatWalletEncryptActivity sets the password, or resets it when
 * built with (true, "777"), and GatWalletPasswordActivity verifies it and holds the forgot path.
 * setAndConfirm enters 123456 in both fields, calls confirm and waits for an AlertDialog. confirm
 * only clicks the last empty clickable FrameLayout, so the mismatch test can submit with just one
 * field filled.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Components.EditTextBoldCursor;

// Wallet password: setting it (as the conversion screen's setup prompt opens it), resetting it, verifying it, forgetting it.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatWalletPasswordScreensTest {

    private static void setAndConfirm(GatWalletEncryptActivity encrypt) throws Exception {
        // Both fields get the same six digits, so confirm passes the match check and reaches the
        // request.
        WalletSteps.find(encrypt.getFragmentView(), EditText.class, 0).setText("123456");
        WalletSteps.find(encrypt.getFragmentView(), EditText.class, 1).setText("123456");
        confirm(encrypt);
        assertTrue(WalletSteps.waitFor(() -> encrypt.getVisibleDialog() instanceof AlertDialog));
    }

    private static void confirm(GatWalletEncryptActivity encrypt) {
        java.util.ArrayList<View> hits = WalletSteps.all(encrypt.getFragmentView(), v -> v.getClass() == FrameLayout.class
                && ((ViewGroup) v).getChildCount() == 0 && v.hasOnClickListeners());
        // The last empty clickable FrameLayout is taken as the confirm hit area.
        hits.get(hits.size() - 1).performClick();
    }

    @Test
    public void settingTheWalletPasswordRunsToTheServersRefusal() throws Exception {
        GatWalletEncryptActivity encrypt = WalletSteps.open(WalletSteps.signedInStart(), new GatWalletEncryptActivity());
        setAndConfirm(encrypt);
        // The refusal dialog leaves the encrypt screen on top.
        assertTrue(WalletSteps.top(encrypt) == encrypt);
    }

    @Test
    public void theRedMismatchLabelShowsOnlyAfterAMismatch() throws Exception {
        GatWalletEncryptActivity encrypt = WalletSteps.open(WalletSteps.signedInStart(), new GatWalletEncryptActivity());
        // The mismatch label is found by its pure red text colour, 0xffff0000, and it starts
        // INVISIBLE.
        View error = WalletSteps.all(encrypt.getFragmentView(), v -> v instanceof TextView && ((TextView) v).getCurrentTextColor() == 0xffff0000).get(0);
        assertEquals(View.INVISIBLE, error.getVisibility());
        WalletSteps.find(encrypt.getFragmentView(), EditText.class, 0).setText("123456");
        // Only the first field is filled, so confirm sees a mismatch and shows the label. A
        // matching pair entered afterwards must hide it again.
        confirm(encrypt);
        assertEquals(View.VISIBLE, error.getVisibility());
        setAndConfirm(encrypt);
        assertEquals(View.INVISIBLE, error.getVisibility());
    }

    @Test
    public void resettingTheWalletPasswordWithACodeRunsToTheServersRefusal() throws Exception {
        // Reset mode takes true and code 777 and otherwise runs the same set-and-confirm flow.
        GatWalletEncryptActivity encrypt = WalletSteps.open(WalletSteps.signedInStart(), new GatWalletEncryptActivity(true, "777"));
        setAndConfirm(encrypt);
    }

    @Test
    public void verifyingTheWalletPasswordRunsToTheServersRefusal() throws Exception {
        GatWalletPasswordActivity password = WalletSteps.open(WalletSteps.signedInStart(), new GatWalletPasswordActivity());
        EditTextBoldCursor input = WalletSteps.find(password.getFragmentView(), EditTextBoldCursor.class, 0);
        // Typing six digits submits with no button. After the refusal dialog, the input is cleared
        // so the user can try again.
        input.setText("123456");
        assertTrue(WalletSteps.waitFor(() -> password.getVisibleDialog() instanceof AlertDialog));
        assertTrue(WalletSteps.waitFor(() -> input.length() == 0));
    }

    @Test
    public void forgettingTheWalletPasswordAsksForACodeAndShowsTheRefusal() throws Exception {
        GatWalletPasswordActivity password = WalletSteps.open(WalletSteps.signedInStart(), new GatWalletPasswordActivity());
        // The forgot entry is the first clickable FrameLayout with exactly three children. It must
        // lead to an AlertDialog while the password screen stays on top.
        WalletSteps.all(password.getFragmentView(), v -> v.getClass() == FrameLayout.class
                && ((ViewGroup) v).getChildCount() == 3 && v.hasOnClickListeners()).get(0).performClick();
        assertTrue(WalletSteps.waitFor(() -> password.getVisibleDialog() instanceof AlertDialog));
        assertTrue(WalletSteps.top(password) == password);
    }
}
