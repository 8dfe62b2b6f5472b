/*
 * Resets the update controller's singleton, signs in a fresh account and launches the app, then
 * waits until the update check ends in an error. It checks that no update was stored. It then
 * posts the update-available notification by hand and expects no dialog and an activity that is
 * still running.
 */
package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.AppVersionUpdaterController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.start.AppStart;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckTest {
    // The check is a biz request: the server replacement answers it with its error, so no update is found and no dialog shows.
    @Test
    public void theSignedInStartChecksForAnUpdateAndFindsNone() throws Exception {
        // Setting the static field instance to null drops any controller left over from before
        // this test, so the getInstance call below is made after the reset.
        Field instance = AppVersionUpdaterController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The phone number is 13_100_000_000 plus the low 30 bits of nanoTime, anywhere up to
        // 13_100_000_000 + 1_073_741_823, so each run signs in with a new number.
        AppStart.signIn(UserConfig.selectedAccount, String.valueOf(13_100_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        LaunchActivity activity = AppStart.launch().<LaunchActivity>startNext().get();
        AppVersionUpdaterController updater = AppVersionUpdaterController.getInstance();
        // The check runs after launch, so the test polls until it has recorded its error before
        // reading the update.
        LoginEntryTest.waitFor(() -> updater.getCheckError() != null);
        assertNull(updater.getUpdate());

        // The notification is posted with no update stored; the two assertions below expect no
        // dialog and no finishing activity.
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.appUpdateAvailable);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }
}
