/*
 * Opens GatBindingAccountActivity on a signed-in start, clears the two dialogs that its loads
 * bring up, then drives its tabs, fields and confirm button through view searches. One test stops
 * at the approved-name check on a bank binding; the other checks that the QR upload starts a
 * chooser.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.ui.ActionBar.AlertDialog;

// Payout accounts, opened as the service row does once the real-name gate passes: the list and the approved name load first, both refused.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatBindingAccountActivityTest {
    private LaunchActivity activity;
    private GatBindingAccountActivity binding;

    /**
     * Waits for each dialog in turn and dismisses the first before waiting for the second, so
     * every test begins with no dialog showing.
     */
    private void open() throws Exception {
        activity = WalletSteps.signedInStart();
        binding = WalletSteps.open(activity, new GatBindingAccountActivity());
        AlertDialog[] first = new AlertDialog[1];
        // The one-slot array lets the lambda hand back the dialog it saw.
        assertTrue(WalletSteps.waitFor(() -> (first[0] = (AlertDialog) binding.getVisibleDialog()) != null));
        first[0].dismiss();
        assertTrue(WalletSteps.waitFor(() -> binding.getVisibleDialog() instanceof AlertDialog));
        binding.getVisibleDialog().dismiss();
    }

    // Plain hotspots: 0 back, 1-4 tabs (Alipay, WeChat, bank, USDT), then the QR upload where the type has one.
    private View hotspot(int index) {
        return WalletSteps.clickable(binding.getFragmentView(), View.class, index);
    }

    private View confirmButton() {
        // The confirm button is the first exact FrameLayout with children and a click listener;
        // get(0) needs at least one such view.
        return WalletSteps.all(binding.getFragmentView(), v -> v.getClass() == FrameLayout.class
                && ((ViewGroup) v).getChildCount() > 0 && v.hasOnClickListeners()).get(0);
    }

    @Test
    public void bindingABankAccountStopsAtTheMissingApprovedName() throws Exception {
        open();
        hotspot(3).performClick();
        WalletSteps.find(binding.getFragmentView(), EditText.class, 1).setText("Bank");
        // The second and third fields of the bank tab take the bank name and the card number.
        WalletSteps.find(binding.getFragmentView(), EditText.class, 2).setText("6222000011112222");
        confirmButton().performClick();
        assertTrue(binding.getVisibleDialog() instanceof AlertDialog);
        // The bank form still holds its three fields after the refusal.
        assertTrue(WalletSteps.all(binding.getFragmentView(), v -> v instanceof EditText).size() == 3);
    }

    @Test
    public void uploadingACollectionQrOpensTheImagePicker() throws Exception {
        open();
        hotspot(5).performClick();
        // The picker is started for a result, so Robolectric records it and the test can read its
        // intent.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(picker);
        assertTrue(Intent.ACTION_CHOOSER.equals(picker.getAction()));
    }
}
