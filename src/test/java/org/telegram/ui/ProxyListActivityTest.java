/*
 * Drives the app in Robolectric from a logged-out start through the login and code-login screens,
 * then taps the code-login network button and checks the proxy list and repair dialog that open.
 * Each screen is built from the intent the one before it started, so the steps only work in this
 * order. The repair dialog's checks must end in a server-error toast. Picking a route and
 * submitting sets a submitting flag and clears it again by the next toast. The dialog's close
 * button then dismisses it and finishes the proxy list.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.AccountScreens.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.start.AppStart;
import org.telegram.ui.Components.GatNetworkRepairDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProxyListActivityTest {

    /**
     * Consumes the next intent the given activity started, asserts it targets the expected screen,
     * and builds that screen with the same intent so its extras arrive; if nothing was started the
     * intent is null and the call fails here.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void theCodeLoginNetworkButtonOpensTheLineRepairWhoseChecksRunToTheServerError() throws Exception {
        // Account 0 is logged out first because the screens asserted next are the sign-in path.
        MessagesController.getInstance(0).performLogout(0);
        LaunchActivity launch = AppStart.launch().<LaunchActivity>startNext().get();
        GatLoginActivity login = next(launch, GatLoginActivity.class);
        LoginEntryTest.withText(login, R.string.CodeLogin).performClick();
        GatCodeLoginActivity codeLogin = next(login, GatCodeLoginActivity.class);
        // The network button has no id to look up, so it is matched by shape: a clickable
        // LinearLayout whose first child is an ImageView made from R.drawable.ic_gat_network.
        // get(0) takes the first match in tree order.
        View network = views(codeLogin.getWindow().getDecorView(), v -> v instanceof LinearLayout && v.hasOnClickListeners()
                && ((LinearLayout) v).getChildAt(0) instanceof ImageView
                && shadowOf(((ImageView) ((LinearLayout) v).getChildAt(0)).getDrawable()).getCreatedFromResId() == R.drawable.ic_gat_network).get(0);
        // The count is read before the click so the waits below count only toasts that come after
        // it.
        int toasts = ShadowToast.shownToastCount();
        network.performClick();
        ProxyListActivity proxies = next(codeLogin, ProxyListActivity.class);

        // The dialog is not returned by the screen, so it is taken as the latest dialog
        // Robolectric recorded.
        GatNetworkRepairDialog repair = (GatNetworkRepairDialog) ShadowDialog.getLatestDialog();
        assertTrue(repair.isShowing());
        assertTrue(waitUntil(() -> ShadowToast.shownToastCount() > toasts));
        assertEquals("BIZ_METHOD_UNKNOWN", ShadowToast.getTextOfLatestToast());
        // Dialog buttons are told apart only by tree order among clickable views of exactly
        // FrameLayout. Index 2 picks route 2, 5 submits and 4 closes, so adding or reordering such
        // frames shifts all three.
        ArrayList<View> buttons = views(repair.getWindow().getDecorView(), v -> v.getClass() == FrameLayout.class && v.hasOnClickListeners());
        buttons.get(2).performClick();
        assertEquals(2, field(repair, "selectedRouteIndex"));
        buttons.get(5).performClick();
        // The flag is read right after the click, before the reply, and must drop back once a
        // second new toast shows; the dialog stays open after a submit.
        assertTrue((Boolean) field(repair, "repairSubmitting"));
        assertTrue(waitUntil(() -> ShadowToast.shownToastCount() > toasts + 1));
        assertFalse((Boolean) field(repair, "repairSubmitting"));
        assertTrue(repair.isShowing());

        buttons.get(4).performClick();
        idle();
        assertFalse(repair.isShowing());
        assertTrue(proxies.isFinishing());
    }
}
