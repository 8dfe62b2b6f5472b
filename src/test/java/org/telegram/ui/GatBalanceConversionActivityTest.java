/*
 * Walks from the service screen into GatBalanceConversionActivity, refreshes, enters 10 and
 * presses every button-like frame. Each press must end in a plain AlertDialog and never in the
 * payment password dialog.
 */
package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Components.GatPaymentPasswordDialog;

// Balance conversion, opened from the service screen: a transfer needs the platform balance, which the server refuses.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatBalanceConversionActivityTest {

    @Test
    public void transferIsRefusedWhileThePlatformBalanceIsUnknown() throws Exception {
        GatServiceActivity service = GatServiceActivityTest.openService();
        // Hotspot 3 of the service screen pushes the conversion screen, which is read back as the
        // top fragment.
        GatServiceActivityTest.hit(service, 3).performClick();
        GatBalanceConversionActivity conversion = (GatBalanceConversionActivity) WalletSteps.top(service);
        // The second clickable view is taken as the refresh control; the idle second lets its
        // refused reply arrive.
        View refresh = WalletSteps.clickable(conversion.getFragmentView(), View.class, 1);
        refresh.performClick();
        WalletSteps.idle(1000);
        WalletSteps.find(conversion.getFragmentView(), EditText.class, 0).setText("10");
        // A button is an exact FrameLayout with one child and a click listener; the exact class
        // check leaves subclasses out.
        for (View button : WalletSteps.all(conversion.getFragmentView(), v -> v.getClass() == FrameLayout.class
                && ((ViewGroup) v).getChildCount() == 1 && v.hasOnClickListeners())) {
            button.performClick();
            assertTrue(conversion.getVisibleDialog() instanceof AlertDialog);
            assertFalse(conversion.getVisibleDialog() instanceof GatPaymentPasswordDialog);
            // Dismissing makes each later check look at the dialog that its own press opened.
            conversion.getVisibleDialog().dismiss();
        }
    }
}
