/*
 * Covers the real-name change screen and the verification screen. The change screen is opened from
 * the service page. Verification opens from the gate dialog's positive button. Each screen asks
 * the server on open and shows the refusal as a toast, so the tests count toasts to tell a local
 * action from a server round trip.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;

// Real name: the change screen (service's first row) and the verification the real-name gate's dialog opens.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatRealNameScreensTest {

    private static GatAccountRealNameChangeActivity openChange() throws Exception {
        GatServiceActivity service = GatServiceActivityTest.openService();
        // Service hotspot 4 opens the change screen. Its info request is refused, which gives the
        // first toast.
        GatServiceActivityTest.hit(service, 4).performClick();
        GatAccountRealNameChangeActivity change = (GatAccountRealNameChangeActivity) WalletSteps.top(service);
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 1));
        return change;
    }

    // Hotspots of the account page: 0 back, 1 eye, 2 change.
    private static View hotspot(GatAccountRealNameChangeActivity page, int index) {
        return WalletSteps.clickable(page.getFragmentView(), View.class, index);
    }

    @Test
    public void realNameInfoIsAskedForAndThePhoneUnmasksLocally() throws Exception {
        GatAccountRealNameChangeActivity change = openChange();
        hotspot(change, 1).performClick();
        assertNotNull(WalletSteps.slice(change.getFragmentView(), R.drawable.im_account_realname_change_s2_001_page_bg));
        // Unmasking the phone is local: the page background slice is still drawn, and no new toast
        // appears.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aRealNameChangeIsRefusedWhileTheServerAllowsNone() throws Exception {
        GatAccountRealNameChangeActivity change = openChange();
        hotspot(change, 2).performClick();
        // The change is refused at once, with a second toast and no wait. No input field is
        // opened.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(WalletSteps.all(change.getFragmentView(), v -> v instanceof EditText).isEmpty());
    }

    @Test
    public void realNameVerificationRunsToTheServersRefusal() throws Exception {
        GatServiceActivity service = GatServiceActivityTest.openService();
        // The gate reports that it showed its dialog, and the positive button pushes the
        // verification screen.
        assertTrue(GatRealNameGate.showAuthenticationRequired(service, "required"));
        ((AlertDialog) service.getVisibleDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GatRealNameAuthActivity auth = (GatRealNameAuthActivity) WalletSteps.top(service);
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 1));

        WalletSteps.find(auth.getFragmentView(), EditText.class, 0).setText("Ann Lee");
        WalletSteps.find(auth.getFragmentView(), EditText.class, 1).setText("13800000000");
        // Hotspot 3 is tapped once after the first two fields are filled. The same two fields then
        // take the six-digit values before hotspot 3 is tapped again.
        WalletSteps.clickable(auth.getFragmentView(), View.class, 3).performClick();
        WalletSteps.find(auth.getFragmentView(), EditText.class, 0).setText("123456");
        WalletSteps.find(auth.getFragmentView(), EditText.class, 1).setText("123456");
        WalletSteps.clickable(auth.getFragmentView(), View.class, 3).performClick();
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() == 2));
        // The refused verification leaves the verification screen on top instead of closing it.
        assertTrue(WalletSteps.top(service) == auth);
    }
}
