/*
 * Checks SharedConfig.checkPasscode against a passcode hash set up by hand. The test builds the
 * stored hash and checks that only the exact code passes. A wrong code raises badPasscodeTries and
 * a correct one resets it.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SharedConfigTest {

    @Test
    public void passcodeCheckAcceptsTheSetCodeOnly() {
        // No hash has been set for this code yet, so the check must fail.
        assertFalse(SharedConfig.checkPasscode("1234"));

        SharedConfig.passcodeSalt = new byte[16];
        Utilities.random.nextBytes(SharedConfig.passcodeSalt);
        byte[] code = "1234".getBytes(StandardCharsets.UTF_8);
        // The hash input is salt, code, salt: for "1234" that is 16 + 4 + 16 = 36 bytes, which
        // SHA-256 hashes and which is stored as hex.
        byte[] hashed = new byte[32 + code.length];
        System.arraycopy(SharedConfig.passcodeSalt, 0, hashed, 0, 16);
        System.arraycopy(code, 0, hashed, 16, code.length);
        System.arraycopy(SharedConfig.passcodeSalt, 0, hashed, 16 + code.length, 16);
        SharedConfig.passcodeHash = Utilities.bytesToHex(Utilities.computeSHA256(hashed, 0, hashed.length));
        SharedConfig.badPasscodeTries = 0;
        SharedConfig.saveConfig();

        assertFalse(SharedConfig.checkPasscode("4321"));
        // A longer code with the right prefix still fails, so the check compares the whole code.
        assertFalse(SharedConfig.checkPasscode("12345"));
        // Each of the two failed checks added one.
        assertEquals(2, SharedConfig.badPasscodeTries);
        assertTrue(SharedConfig.checkPasscode("1234"));
        assertEquals(0, SharedConfig.badPasscodeTries);
    }
}
