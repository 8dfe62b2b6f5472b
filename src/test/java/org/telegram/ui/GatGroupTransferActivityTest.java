/*
 * Drives the group-member transfer screen in amount mode at a fixed 360x640 dp xhdpi size. It
 * opens the screen with a group context and a picked member, types an amount and confirms. It then
 * checks that the tap ends in one toast and not in the payment password dialog.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.Components.GatPaymentPasswordDialog;

import java.util.ArrayList;

// Transfer to a group member, opened with the group context and the picked member as the picker itself does.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatGroupTransferActivityTest {

    @Test
    public void aMemberTransferIsCheckedBeforeItsPassword() throws Exception {
        GatGroupTransferActivity transfer = WalletSteps.open(WalletSteps.signedInStart(), new GatGroupTransferActivity(GatGroupTransferActivity.MODE_AMOUNT)
                .setGroupContext("g1", 42L, "Group").setTarget("1000123", "Bob"));
        WalletSteps.idle(500);
        // Half a second of idling can leave a dialog up. It is dismissed so that the final check
        // on the visible dialog only sees what the confirm tap opens.
        if (transfer.getVisibleDialog() != null) {
            transfer.getVisibleDialog().dismiss();
        }
        int shown = ShadowToast.shownToastCount();
        WalletSteps.find(transfer.getFragmentView(), EditText.class, 0).setText("5");
        // The confirm button is taken as the last view whose class is exactly TextView and that
        // has a click listener, so TextView subclasses never match.
        ArrayList<View> confirm = WalletSteps.all(transfer.getFragmentView(), v -> v.getClass() == TextView.class && v.hasOnClickListeners());
        confirm.get(confirm.size() - 1).performClick();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertTrue(!(transfer.getVisibleDialog() instanceof GatPaymentPasswordDialog));
    }
}
