/*
 * Checks, from the log alone, that the application's start of the game shield fails without its
 * seed asset. Exactly one error is logged, and the shield port stays 0.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.telegram.tgnet.ConnectionsManager;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GatGameShieldTest {
    // The application starts the shield; the seed asset's name is hidden, so the start fails before the native
    // shield is reached.
    @Test
    public void startWithoutItsSeedLogsTheFailureAndLeavesTheShieldPortClosed() throws Exception {
        // Nothing here awaits the start, so ShadowLog is polled every 50 ms, up to 100 rounds
        // (about 5 s), until an error-level entry appears.
        List<ShadowLog.LogItem> errors = List.of();
        for (int i = 0; i < 100 && errors.isEmpty(); i++) {
            Thread.sleep(50);
            errors = ShadowLog.getLogs().stream().filter(item -> item.type == Log.ERROR).collect(Collectors.toList());
        }

        assertEquals(1, errors.size());
        // The single error message contains -1 and ends with the simple name of
        // FileNotFoundException.
        assertTrue(errors.get(0).msg.contains("-1"));
        assertTrue(errors.get(0).msg.endsWith(FileNotFoundException.class.getSimpleName()));
        // shieldPort is a private static field read by reflection; it must still hold 0 after the
        // failed start.
        Field port = ConnectionsManager.class.getDeclaredField("shieldPort");
        port.setAccessible(true);
        assertEquals(0, port.getInt(null));
    }
}
