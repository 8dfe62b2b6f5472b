/*
 * Robolectric tests of the app launched with an account already signed in. The first test checks
 * that the launched LaunchActivity exposes the registered user as the current client. The second
 * test ends that session from a second slot on the same phone and checks that the running activity
 * finishes and starts the login screen.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.UserConfig;
import org.telegram.start.AppStart;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.GatLoginActivity;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class SignedInStartTest {
    @Test
    public void signedInStartShowsTheRegisteredAccountAsCurrentUser() throws Exception {
        // Builds a random 11-digit phone the same way ServerRulesTest does.
        String phone = String.valueOf(13_000_000_000L + (System.nanoTime() & 0x3FFFFFFF));
        TLRPC.User user = AppStart.signIn(UserConfig.selectedAccount, phone, "Ann");

        // Launches the app, then starts the next activity, which is expected to be LaunchActivity.
        AppStart start = AppStart.launch();
        start.<LaunchActivity>startNext();

        UserConfig config = UserConfig.getInstance(UserConfig.selectedAccount);
        assertTrue(config.isClientActivated());
        assertEquals(user.id, config.getClientUserId());
        assertEquals(phone, config.getCurrentUser().phone);
        assertEquals("Ann", config.getCurrentUser().first_name);
        // Flag 0 here: no fail-on-error or without-login flags.
        TLObject[] dialogs = AppStart.request(UserConfig.selectedAccount, new TLRPC.TL_messages_getDialogs(), 0);
        assertTrue(dialogs[0] instanceof TLRPC.TL_messages_dialogs);
    }

    @Test
    public void sessionEndedFromASecondSlotBringsTheRunningAppBackToTheLoginEntry() throws Exception {
        String phone = String.valueOf(13_000_000_000L + (System.nanoTime() & 0x3FFFFFFF));
        int account = UserConfig.selectedAccount;
        // The next slot, signed in to the same phone, becomes a second session of the same
        // account.
        int second = account + 1;
        AppStart.signIn(account, phone, "Ann");
        LaunchActivity launch = AppStart.launch().<LaunchActivity>startNext().get();
        AppStart.signIn(second, phone, "Ann");
        TL_account.authorizations sessions = (TL_account.authorizations) AppStart.request(second, new TL_account.getAuthorizations(), 0)[0];
        TL_account.resetAuthorization reset = new TL_account.resetAuthorization();
        // Picks the session that is not current for the second slot, which is the first slot's
        // session.
        reset.hash = (sessions.authorizations.get(0).current ? sessions.authorizations.get(1) : sessions.authorizations.get(0)).hash;
        assertTrue(AppStart.request(second, reset, 0)[0] instanceof TLRPC.TL_boolTrue);

        // The first slot's next request fails because its session was ended.
        TLObject[] dialogs = AppStart.request(account, new TLRPC.TL_messages_getDialogs(), 0);
        assertEquals("AUTH_KEY_UNREGISTERED", ((TLRPC.TL_error) dialogs[1]).text);
        // The sign-out triggered by that error runs through the main looper, so it is drained
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserConfig.getInstance(account).isClientActivated());
        assertTrue(launch.isFinishing());
        // The activity started after finishing is the login screen.
        assertEquals(GatLoginActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }
}
