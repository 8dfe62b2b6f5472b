/*
 * Unit tests for the static helpers that decide whether a funds card arrived, run on hand-built TL
 * objects with no server. contains looks in an updates bundle for a new message from one user, in
 * one dialog, with one text. acknowledgedId maps a send's random id to the message id the server
 * assigned. recovered rebuilds an updates bundle from a fetched message when that id and its
 * acknowledgement are known.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class GatFundsCardDeliveryTest {

    /**
     * Builds a message from user fromId into peer with the text; other fields keep their defaults.
     */
    private static TLRPC.Message card(int id, long fromId, TLRPC.Peer peer, String text) {
        TLRPC.Message message = new TLRPC.TL_message();
        message.id = id;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = fromId;
        message.peer_id = peer;
        message.message = text;
        return message;
    }

    private static TLRPC.Peer channel(long id) {
        TLRPC.Peer peer = new TLRPC.TL_peerChannel();
        peer.channel_id = id;
        return peer;
    }

    @Test
    public void theCardCountsOnlyFromTheUserInTheDialogWithItsText() {
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
        update.message = card(10, 7, channel(300), "card");
        updates.updates.add(update);
        // Channel peer 300 is dialog -300, so only -300 matches; another sender (8), another
        // dialog (-301), another text or the positive 300 each fail.
        assertTrue(GatFundsCardDelivery.contains(updates, 7, -300, "card"));
        assertFalse(GatFundsCardDelivery.contains(updates, 8, -300, "card"));
        assertFalse(GatFundsCardDelivery.contains(updates, 7, -301, "card"));
        assertFalse(GatFundsCardDelivery.contains(updates, 7, -300, "other"));
        assertFalse(GatFundsCardDelivery.contains(updates, 7, 300, "card"));
    }

    @Test
    public void anAcknowledgedCardIsRebuiltAsANewMessageUpdate() {
        TLRPC.TL_updates sent = new TLRPC.TL_updates();
        TLRPC.TL_updateMessageID ack = new TLRPC.TL_updateMessageID();
        ack.id = 11;
        ack.random_id = 99;
        sent.updates.add(ack);
        sent.date = 1234;
        // Random id 99 maps to message id 11; an unknown random id gives 0.
        assertEquals(11, GatFundsCardDelivery.acknowledgedId(sent, 99));
        assertEquals(0, GatFundsCardDelivery.acknowledgedId(sent, 98));

        TLRPC.TL_messages_messages fetched = new TLRPC.TL_messages_messages();
        fetched.messages.add(card(11, 7, channel(300), "card"));
        // recovered gives null when its last flag is false or when the asked id 12 differs from
        // the fetched 11; otherwise it keeps the ack first, adds the fetched message as a
        // new-message update and copies the sent date 1234.
        assertNull(GatFundsCardDelivery.recovered(fetched, sent, 11, 7, -300, "card", false));
        assertNull(GatFundsCardDelivery.recovered(fetched, sent, 12, 7, -300, "card", true));
        TLRPC.Updates recovered = GatFundsCardDelivery.recovered(fetched, sent, 11, 7, -300, "card", true);
        assertNotNull(recovered);
        assertSame(ack, recovered.updates.get(0));
        assertSame(fetched.messages.get(0), ((TLRPC.TL_updateNewMessage) recovered.updates.get(1)).message);
        assertEquals(1234, recovered.date);
    }
}
