/*
 * Checks that a message sent by one account reaches another through the in-process server. Ann on
 * account 0 sends to Bob on account 1, and the reply carries a message id for the chosen
 * random_id. Bob's history with Ann then holds that one message. Bob's NotificationCenter posts it
 * as a new message.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.start.AppStart;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Test
    public void messageSentByOneAccountReachesTheOtherAccount() throws Exception {
        TLRPC.User ann = AppStart.signIn(0, String.valueOf(13_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        // A second nanoTime read gives Bob a phone number different from Ann's.
        TLRPC.User bob = AppStart.signIn(1, String.valueOf(13_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Bob");
        ArrayList<MessageObject> received = new ArrayList<>();
        // Argument 1 of didReceiveNewMessages is the list of new MessageObjects, and the observer
        // collects it.
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> received.addAll((ArrayList<MessageObject>) args[1]), NotificationCenter.didReceiveNewMessages);

        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        send.peer = new TLRPC.TL_inputPeerUser();
        send.peer.user_id = bob.id;
        send.peer.access_hash = bob.access_hash;
        send.message = "hello Bob";
        send.random_id = 42;
        TLObject[] sent = AppStart.request(0, send, ConnectionsManager.RequestFlagFailOnServerErrors);
        assertNull(sent[1]);
        // The first update in the reply pairs the chosen random_id with the message id the server
        // assigned.
        TLRPC.TL_updateMessageID messageId = (TLRPC.TL_updateMessageID) ((TLRPC.Updates) sent[0]).updates.get(0);
        assertEquals(42, messageId.random_id);

        TLRPC.TL_messages_getHistory history = new TLRPC.TL_messages_getHistory();
        history.peer = new TLRPC.TL_inputPeerUser();
        // Bob's history is keyed by the other party, so the peer is Ann.
        history.peer.user_id = ann.id;
        history.peer.access_hash = ann.access_hash;
        history.limit = 20;
        TLRPC.messages_Messages page = (TLRPC.messages_Messages) AppStart.request(1, history, 0)[0];
        assertEquals(1, page.messages.size());
        TLRPC.Message message = page.messages.get(0);
        assertEquals(messageId.id, message.id);
        assertEquals("hello Bob", message.message);
        assertEquals(ann.id, message.from_id.user_id);
        // From Bob's side the message is incoming and not yet read.
        assertFalse(message.out);
        assertTrue(message.unread);

        // Runs the posts queued on the main looper, so the observer has seen the new-message event
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertNotNull(received.get(0).messageOwner);
        assertEquals(messageId.id, received.get(0).messageOwner.id);
        assertEquals("hello Bob", received.get(0).messageOwner.message);
    }
}
