package org.telegram.tgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.UserConfig;
import org.telegram.start.AppStart;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class SignedInStartTest {
    @Test
    public void signedInStartShowsTheRegisteredAccountAsCurrentUser() throws Exception {
        String phone = String.valueOf(13_000_000_000L + (System.nanoTime() & 0x3FFFFFFF));
        TLRPC.User user = AppStart.signIn(UserConfig.selectedAccount, phone, "Ann");

        AppStart start = AppStart.launch();
        start.<LaunchActivity>startNext();

        UserConfig config = UserConfig.getInstance(UserConfig.selectedAccount);
        assertTrue(config.isClientActivated());
        assertEquals(user.id, config.getClientUserId());
        assertEquals(phone, config.getCurrentUser().phone);
        assertEquals("Ann", config.getCurrentUser().first_name);
        TLObject[] dialogs = AppStart.request(UserConfig.selectedAccount, new TLRPC.TL_messages_getDialogs(), 0);
        assertTrue(dialogs[0] instanceof TLRPC.TL_messages_dialogs);
    }
}
