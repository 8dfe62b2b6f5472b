/*
 * Checks GatAssistantSendQueue, which lets one message out at a time: the first offer becomes
 * current and later ones wait. start hands out the current message only when none is in flight,
 * and a failed completion keeps it current so start can resend it or cancel can drop it.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatAssistantSendQueueTest {

    @Test
    public void messagesGoOutOneAtATimeAndAFailedOneWaitsForRetryOrCancel() {
        GatAssistantSendQueue<String> queue = new GatAssistantSendQueue<>();
        assertTrue(queue.offer("a", false));
        assertTrue(queue.offer("b", false));
        // The offer flagged true is refused while other messages are queued; near the end it is
        // taken once the queue is empty.
        assertFalse(queue.offer("c", true));
        assertEquals(1, queue.waiting());

        assertSame("a", queue.start());
        assertNull(queue.start());
        assertTrue(queue.sending());
        assertFalse(queue.cancel());
        assertFalse(queue.complete("b", true));

        // A failure keeps a as current and ends sending, so the next start resends it.
        assertTrue(queue.complete("a", false));
        assertSame("a", queue.current());
        assertFalse(queue.sending());
        assertSame("a", queue.start());
        assertTrue(queue.complete("a", true));
        assertSame("b", queue.current());

        // Cancel, refused while sending, drops the current message once it is idle.
        assertTrue(queue.cancel());
        assertNull(queue.current());
        assertTrue(queue.offer("c", true));
        queue.start();
        queue.clear();
        assertNull(queue.current());
        assertFalse(queue.sending());
    }

    @Test
    public void aFullQueueTakesNoMore() {
        GatAssistantSendQueue<Integer> queue = new GatAssistantSendQueue<>();
        // MAX_WAITING + 1 offers succeed because the first becomes current and the rest wait, so
        // waiting() ends equal to MAX_WAITING.
        for (int i = 0; i <= GatAssistantSendQueue.MAX_WAITING; i++) {
            assertTrue(queue.offer(i, false));
        }
        assertFalse(queue.offer(99, false));
        assertEquals(GatAssistantSendQueue.MAX_WAITING, queue.waiting());
    }
}
