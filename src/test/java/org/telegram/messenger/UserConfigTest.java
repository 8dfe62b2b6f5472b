/*
 * Checks that the signed-in user saved by UserConfig survives a new UserConfig instance and that
 * clearConfig signs the account out. A user with a small profile photo is saved for account 0 and
 * read back through a fresh instance. After that, the account is cleared.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class UserConfigTest {

    @Test
    public void signedInUserSurvivesRestartAndClearSignsOut() {
        TLRPC.User user = new TLRPC.TL_user();
        user.id = 777001;
        user.access_hash = 42;
        user.first_name = "Ann";
        user.last_name = "Lee";
        user.username = "ann";
        user.phone = "8613800000000";
        user.photo = new TLRPC.TL_userProfilePhoto();
        user.photo.photo_id = 9;
        user.photo.photo_small = new TLRPC.TL_fileLocationToBeDeprecated();
        user.photo.photo_small.volume_id = 1234;
        user.photo.photo_small.local_id = 5;
        UserConfig.getInstance(0).setCurrentUser(user);
        // Writes the state to storage, so the fresh instance below reads it back instead of
        // sharing memory.
        UserConfig.getInstance(0).saveConfig(true);

        // A new instance for the same account stands in for an app restart.
        UserConfig restarted = new UserConfig(0);
        assertTrue(restarted.isClientActivated());
        assertEquals(777001, restarted.getClientUserId());
        TLRPC.User restored = restarted.getCurrentUser();
        assertEquals("Ann", restored.first_name);
        assertEquals("Lee", restored.last_name);
        assertEquals("ann", restored.username);
        assertEquals("8613800000000", restored.phone);
        assertEquals(42, restored.access_hash);
        assertNotNull(restored.photo);
        assertEquals(1234, restored.photo.photo_small.volume_id);
        assertEquals(5, restored.photo.photo_small.local_id);
        // Only the small photo location was set, so the big one stays null after the round trip.
        assertNull(restored.photo.photo_big);
        // Account 1 saved nothing, so its config stays inactive.
        assertFalse(new UserConfig(1).isClientActivated());

        UserConfig.getInstance(0).clearConfig();
        assertFalse(UserConfig.getInstance(0).isClientActivated());
        // The cleared state was saved too: a fresh instance is inactive and reports user id 0.
        assertFalse(new UserConfig(0).isClientActivated());
        assertEquals(0, new UserConfig(0).getClientUserId());
    }
}
