/*
 * Opens the invite-code screen from the Mine header action in generate mode. It checks that a
 * generate tap marks a request in flight and ends in a toast, while the button stays enabled and
 * the code view stays empty.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.AccountScreens.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GatInviteCodeActivityTest {

    @Test
    public void generatingMyInviteCodeRunsToTheServerErrorAndKeepsTheButtonUsable() throws Exception {
        signIn(phone(), "Ann");
        LaunchActivity activity = start();
        GatMineActivity mine = openMine(activity);
        mine.performHeaderInviteAction();
        idle();
        GatInviteCodeActivity invite = (GatInviteCodeActivity) top(activity);
        assertEquals(GatInviteCodeActivity.MODE_GENERATE, field(invite, "mode"));
        // The screen may already have a request of its own running. The test waits for it to
        // finish before counting toasts, so the later toast can only come from the generate tap.
        assertTrue(waitUntil(() -> !(Boolean) field(invite, "requestInFlight")));
        int toasts = ShadowToast.shownToastCount();

        TextView generate = (TextView) field(invite, "actionButton");
        generate.performClick();
        assertTrue((Boolean) field(invite, "requestInFlight"));
        assertTrue(waitUntil(() -> ShadowToast.shownToastCount() > toasts));
        assertTrue(generate.isEnabled());
        assertEquals("", ((TextView) field(invite, "codeView")).getText().toString());
    }
}
