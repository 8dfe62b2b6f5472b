/*
 * Robolectric tests for the device management screen. The same phone number is signed in once
 * through the AccountScreens helper and once more as account 1 through AppStart, so the screen
 * sees two sessions: one current and one other. The screen is opened from the "mine" page's
 * devices row. Its private lists and flags are read by reflection through the field helper. Tests
 * click the first clickable plain FrameLayout, which is the remove control, and then check the
 * screen's lists and what the server tells each account.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.AccountScreens.*;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatDeviceManagementActivityTest {

    /**
     * Reads a named list field off the screen by reflection; a wrong name or a field that is not
     * an ArrayList fails at the call, not silently.
     */
    private static ArrayList<?> rows(GatDeviceManagementActivity devices, String list) {
        return (ArrayList<?>) field(devices, list);
    }

    @Test
    public void devicesListsMySessionsAndLogsTheOtherDeviceOut() throws Exception {
        String phone = phone();
        signIn(phone, "Ann");
        AppStart.signIn(1, phone, "Ann");
        LaunchActivity activity = start();
        GatDeviceManagementActivity devices = (GatDeviceManagementActivity) openRow(activity, openMine(activity), DEVICES);
        // Counting before the loading flag drops could see lists that are not filled yet, so the
        // test waits for it first.
        assertTrue(waitUntil(() -> !(Boolean) field(devices, "loading")));
        assertEquals(1, rows(devices, "currentDevices").size());
        assertEquals(1, rows(devices, "loggedOutDevices").size());

        // getClass() == FrameLayout.class rather than instanceof skips FrameLayout subclasses, so
        // the first match is the plain remove control on the other session's row.
        View remove = views(devices.getFragmentView(), v -> v.getClass() == FrameLayout.class && v.hasOnClickListeners()).get(0);
        remove.performClick();
        assertTrue(waitUntil(() -> rows(devices, "loggedOutDevices").isEmpty()));
        // Account 1's own request now comes back with an error in slot 1 of the result,
        // AUTH_KEY_UNREGISTERED, showing the server ended that session and not just the row.
        TLObject[] other = AppStart.request(1, new TLRPC.TL_messages_getDialogs(), 0);
        assertNotNull(other[1]);
        assertEquals("AUTH_KEY_UNREGISTERED", ((TLRPC.TL_error) other[1]).text);
        // Account 0 asks the server again, and only one authorization, its own, is left.
        TL_account.authorizations left = (TL_account.authorizations) AppStart.request(0, new TL_account.getAuthorizations(), 0)[0];
        assertEquals(1, left.authorizations.size());
    }

    @Test
    public void removingASessionThatAlreadyEndedShowsTheErrorAndKeepsTheRow() throws Exception {
        String phone = phone();
        signIn(phone, "Ann");
        AppStart.signIn(1, phone, "Ann");
        LaunchActivity activity = start();
        GatDeviceManagementActivity devices = (GatDeviceManagementActivity) openRow(activity, openMine(activity), DEVICES);
        assertTrue(waitUntil(() -> rows(devices, "loggedOutDevices").size() == 1));
        // Account 1 logs itself out first, so the screen's remove request targets a session the
        // server has already ended.
        AppStart.request(1, new TLRPC.TL_auth_logOut(), 0);

        views(devices.getFragmentView(), v -> v.getClass() == FrameLayout.class && v.hasOnClickListeners()).get(0).performClick();
        // The failure surfaces as a dialog, and the row count stays at 1, so the row is only
        // dropped on success.
        assertTrue(waitUntil(() -> dialog(devices) != null));
        assertEquals(1, rows(devices, "loggedOutDevices").size());
    }
}
