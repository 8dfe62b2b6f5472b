/*
 * Checks GatAssistantAutoState as a source of one pending request at a time: selecting a game
 * queues a read of its setting, toggling queues a save, and complete decides whether an answer is
 * taken. As the calls show, complete takes the request, a success flag, the game the answer names
 * and the enabled value. The tests cover stale answers, answers for the wrong game and failed
 * saves.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatAssistantAutoStateTest {

    @Test
    public void readsTheSelectedGameAndSavesToggles() {
        GatAssistantAutoState state = new GatAssistantAutoState();
        assertNull(state.next());
        assertTrue(state.selectGame("lotto"));
        // Selecting the game that is already selected reports no change.
        assertFalse(state.selectGame("lotto"));

        GatAssistantAutoState.Request read = state.next();
        assertEquals("lotto", read.game);
        assertFalse(read.save);
        // The read is handed out only once; until it is completed, next yields nothing more.
        assertNull(state.next());
        assertTrue(state.isCurrent(read));
        assertTrue(state.complete(read, true, "lotto", true));
        assertTrue(state.isEnabled("lotto"));

        state.toggle("lotto");
        GatAssistantAutoState.Request save = state.next();
        assertTrue(save.save);
        assertTrue(save.notify);
        // Toggling the enabled game queues a save that asks for false and is flagged to notify.
        assertFalse(save.enabled);
        state.selectGame("keno");
        assertFalse(state.isCurrent(save));
        // Selecting keno makes the save no longer current, yet its answer is still taken and
        // clears the lotto flag.
        assertTrue(state.complete(save, true, "lotto", false));
        assertFalse(state.isEnabled("lotto"));
        assertEquals("keno", state.next().game);
    }

    @Test
    public void answersForAnotherGameOrFailuresChangeNothing() {
        GatAssistantAutoState state = new GatAssistantAutoState();
        state.selectGame("lotto");
        GatAssistantAutoState.Request read = state.next();
        // An answer naming keno for a lotto read is refused.
        assertFalse(state.complete(read, true, "keno", true));
        assertFalse(state.complete(read, true, "lotto", true));
        assertFalse(state.isEnabled("lotto"));

        state.toggle("lotto");
        GatAssistantAutoState.Request save = state.next();
        state.toggle("lotto");
        // Toggling twice before the save is answered, then failing it, records nothing.
        assertFalse(state.complete(save, false, "lotto", false));
        GatAssistantAutoState.Request again = state.next();
        // The failed save is issued again, carrying the latest wanted value, false.
        assertTrue(again.save);
        assertFalse(again.enabled);
        assertTrue(state.complete(again, true, "lotto", false));
        // Once the save is taken, the next request handed out is not a save.
        assertFalse(state.next().save);
    }
}
