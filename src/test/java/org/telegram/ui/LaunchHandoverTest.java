/*
 * Verifies the splash-to-LaunchActivity handover. AppStart.launch() records the intent the splash
 * started, so the test can check its target and ACTION_MAIN action and confirm the splash is
 * finishing. startNext() then builds LaunchActivity from that intent, and its fragment layout must
 * be attached to a parent.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class LaunchHandoverTest {
    @Test
    public void splashHandsTheLauncherIntentOverToLaunchActivity() throws Exception {
        AppStart start = AppStart.launch();
        assertNotNull(start.handover);
        assertEquals(LaunchActivity.class.getName(), start.handover.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, start.handover.getAction());
        assertTrue(start.splash.get().isFinishing());
        LaunchActivity activity = start.<LaunchActivity>startNext().get();
        // A non-null parent shows the fragment layout was attached to the activity's view tree.
        assertNotNull(AppStart.layout(activity).getParent());
    }
}
