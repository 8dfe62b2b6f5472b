/*
 * Opens the security screen from the user's own profile, waits for its load to finish, and expects
 * the resulting error dialog. The first test taps click zones 1 and 2 and expects screens in modes
 * 3 and 2. The second taps zone 4, fills three password fields and submits. It then waits until
 * submitting is false, expects a dialog, and checks that account 0 is still signed in.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.AccountScreens.*;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.UserConfig;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatAccountSecurityActivityTest {

    private static ArrayList<View> zones(GatAccountSecurityActivity security) {
        // Only views whose class is exactly View and that have click listeners count. The tests
        // pick them by index, so the indices follow the order in which views returns them.
        return views(security.getFragmentView(), v -> v.getClass() == View.class && v.hasOnClickListeners());
    }

    private static GatAccountSecurityActivity open(LaunchActivity activity) throws Exception {
        GatAccountSecurityActivity security = (GatAccountSecurityActivity) openRow(activity, openMine(activity), SECURITY);
        // Loading must go false within waitUntil's limit before the screen is used.
        assertTrue(waitUntil(() -> !(Boolean) field(security, "loading")));
        return security;
    }

    @Test
    public void securityStateLoadRunsToItsErrorAndTheListRowsOpenBlockedAndBlacklist() throws Exception {
        signIn(phone(), "Ann");
        LaunchActivity activity = start();
        GatAccountSecurityActivity security = open(activity);
        assertNotNull(dialog(security));
        security.getVisibleDialog().dismiss();

        zones(security).get(1).performClick();
        idle();
        assertEquals(3, field(top(activity), "mode"));
        // Closing the opened screen brings the security list back, so the next zone can be
        // clicked.
        top(activity).finishFragment();
        zones(security).get(2).performClick();
        idle();
        assertEquals(2, field(top(activity), "mode"));
    }

    @Test
    public void changingTheLoginPasswordRunsToTheServerErrorAndKeepsMeSignedIn() throws Exception {
        signIn(phone(), "Ann");
        LaunchActivity activity = start();
        GatAccountSecurityActivity security = open(activity);
        security.getVisibleDialog().dismiss();
        zones(security).get(4).performClick();
        idle();

        // Three EditTexts are expected: the old password, then the new one typed twice.
        ArrayList<View> inputs = views(security.getFragmentView(), v -> v instanceof EditText);
        ((EditText) inputs.get(0)).setText("old-secret");
        ((EditText) inputs.get(1)).setText("new-secret");
        ((EditText) inputs.get(2)).setText("new-secret");
        // The submit control is the first clickable view whose class is exactly FrameLayout.
        views(security.getFragmentView(), v -> v.getClass() == FrameLayout.class && v.hasOnClickListeners()).get(0).performClick();
        // submitting must already be true right after the click, before any waiting.
        assertTrue((Boolean) field(security, "submitting"));
        assertTrue(waitUntil(() -> !(Boolean) field(security, "submitting")));
        assertNotNull(dialog(security));
        // After the error, account 0 must still be activated.
        assertTrue(UserConfig.getInstance(0).isClientActivated());
    }
}
