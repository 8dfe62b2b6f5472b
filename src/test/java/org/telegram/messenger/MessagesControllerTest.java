/*
 * Exercises MessagesController end to end with two accounts signed in through TestAccounts,
 * account 0 as Alice and account 1 as Bob. Most tests send text from Alice to Bob and wait for a
 * NotificationCenter event on the account under test. They then inspect the controller's in-memory
 * caches (dialogs_dict, dialogMessage, dialogs_read_outbox_max), MessagesStorage callbacks,
 * NotificationsController counts or the result of a direct server request. Each Events listener is
 * created before the action that triggers it, so a post that arrives quickly is still captured.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessagesControllerTest {
    private TLRPC.User alice;
    private TLRPC.User bob;

    @Before
    public void signIn() {
        alice = TestAccounts.signIn(0, "Alice");
        bob = TestAccounts.signIn(1, "Bob");
        // Puts Bob into Alice's user cache so that sends from account 0 can address him by bob.id.
        MessagesController.getInstance(0).putUser(bob, false);
    }

    /**
     * Sends text from Alice and returns Bob's MessageObject for it. The await predicate matches on
     * the text, so a test that sends several messages in a row gets each call's own message rather
     * than an earlier notification.
     */
    private MessageObject send(String text) {
        TestAccounts.Events received = new TestAccounts.Events(1, NotificationCenter.didReceiveNewMessages);
        SendMessagesHelper.getInstance(0).sendMessage(SendMessagesHelper.SendMessageParams.of(text, bob.id));
        Object[] args = received.await(NotificationCenter.didReceiveNewMessages, a -> text.equals(((ArrayList<MessageObject>) a[1]).get(0).messageText.toString()));
        return ((ArrayList<MessageObject>) args[1]).get(0);
    }

    @Test
    public void sentTextReachesTheOtherAccountAsNewMessageWithUnreadDialog() {
        TestAccounts.Events received = new TestAccounts.Events(1, NotificationCenter.didReceiveNewMessages, NotificationCenter.dialogsNeedReload);
        SendMessagesHelper.getInstance(0).sendMessage(SendMessagesHelper.SendMessageParams.of("hello bob", bob.id));

        Object[] args = received.await(NotificationCenter.didReceiveNewMessages);
        // On account 1, args[0] is the dialog the messages belong to, which for an incoming
        // private message is the sender's id; args[1] holds the MessageObjects.
        assertEquals(alice.id, (long) (Long) args[0]);
        ArrayList<MessageObject> messages = (ArrayList<MessageObject>) args[1];
        assertEquals("hello bob", messages.get(0).messageText.toString());
        // Bob's copy is incoming, so isOutOwner is false; Alice's copy, checked at the end, is
        // outgoing.
        assertFalse(messages.get(0).isOutOwner());
        assertEquals(false, args[2]);
        assertEquals(0, args[3]);
        received.await(NotificationCenter.dialogsNeedReload);

        MessagesController bobs = MessagesController.getInstance(1);
        TLRPC.Dialog dialog = bobs.dialogs_dict.get(alice.id);
        assertNotNull(dialog);
        // One received and unread message gives an unread count of 1, and the same 1 appears in
        // the notification total.
        assertEquals(1, dialog.unread_count);
        assertEquals(messages.get(0).getId(), dialog.top_message);
        assertTrue(bobs.getAllDialogs().contains(dialog));
        assertNotNull(bobs.getUser(alice.id));
        assertEquals(1, NotificationsController.getInstance(1).getTotalUnreadCount());

        MessagesController alices = MessagesController.getInstance(0);
        // Alice's dialog with Bob is updated asynchronously after the send, so the test polls
        // instead of asserting at once.
        TestAccounts.waitFor(() -> alices.dialogs_dict.get(bob.id) != null);
        assertEquals(messages.get(0).getId(), alices.dialogs_dict.get(bob.id).top_message);
        assertTrue(alices.dialogMessage.get(bob.id).get(0).isOutOwner());
    }

    @Test
    public void loadMessagesPostsTheHistoryForTheCallersGuid() {
        send("first");
        send("second");
        TestAccounts.Events loaded = new TestAccounts.Events(1, NotificationCenter.messagesDidLoad);
        // Among the positional arguments are 77 and 5, which the test expects echoed back
        // unchanged in args[10] and args[14] of the 15-argument messagesDidLoad post.
        MessagesController.getInstance(1).loadMessages(alice.id, 0, false, 30, 0, 0, false, 0, 77, 0, 0, 0, 0, 0, 5, false);

        Object[] args = loaded.await(NotificationCenter.messagesDidLoad);
        assertEquals(15, args.length);
        assertEquals(alice.id, (long) (Long) args[0]);
        assertEquals(77, args[10]);
        assertEquals(false, args[3]);
        assertEquals(5, args[14]);
        ArrayList<String> texts = new ArrayList<>();
        for (MessageObject message : (ArrayList<MessageObject>) args[2]) {
            texts.add(message.messageText.toString());
            // Every loaded message must belong to Alice's dialog as seen from Bob's account.
            assertEquals(alice.id, message.getDialogId());
        }
        assertTrue(texts.contains("first"));
        assertTrue(texts.contains("second"));
    }

    @Test
    public void readingTheChatPostsMessagesReadToTheSender() {
        MessageObject message = send("read me");
        TestAccounts.Events read = new TestAccounts.Events(0, NotificationCenter.messagesRead);
        TLRPC.TL_messages_readHistory req = new TLRPC.TL_messages_readHistory();
        req.peer = MessagesController.getInstance(1).getInputPeer(alice.id);
        // Bob marks the chat read with a raw readHistory request, so what is tested is how Alice's
        // account handles the resulting read update.
        TestAccounts.request(1, req, ConnectionsManager.RequestFlagFailOnServerErrors);

        Object[] args = read.await(NotificationCenter.messagesRead);
        // messagesRead carries a map from dialog id to the highest read id. Alice's account must
        // record Bob's dialog as read up to the sent message, both in that map and in
        // dialogs_read_outbox_max.
        assertEquals(message.getId(), ((LongSparseIntArray) args[1]).get(bob.id, 0));
        assertEquals(message.getId(), (int) MessagesController.getInstance(0).dialogs_read_outbox_max.get(bob.id));
    }

    @Test
    public void deleteMessagesRemovesTheMessageFromCachesAndStorage() {
        MessageObject message = send("delete me");
        MessagesController bobs = MessagesController.getInstance(1);
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(message.getId());
        // Deletes the message from Bob's side of Alice's dialog. The cache checks right after this
        // run without waiting, so the removal from dialogMessage and dialogMessagesByIds is
        // expected to finish inside the call.
        bobs.deleteMessages(ids, null, null, alice.id, 0, false, 0, true);

        assertNull(bobs.dialogMessage.get(alice.id));
        assertNull(bobs.dialogMessagesByIds.get(message.getId()));
        ArrayList<Integer>[] stored = new ArrayList[1];
        // Storage answers through a callback, so a one-element array carries the result out of the
        // lambda and waitFor polls until it is set.
        MessagesStorage.getInstance(1).getDialogMessageIdsThroughId(alice.id, 0, bob.id, result -> stored[0] = result);
        TestAccounts.waitFor(() -> stored[0] != null);
        assertFalse(stored[0].contains(message.getId()));
    }

    @Test
    public void loadDialogsBuildsTheListWithUnreadCounts() {
        send("one");
        send("two");
        MessagesController bobs = MessagesController.getInstance(1);
        // cleanup drops the in-memory dialogs, so the following loadDialogs has to rebuild them
        // instead of reusing what the sends cached.
        bobs.cleanup();
        TestAccounts.Events reload = new TestAccounts.Events(1, NotificationCenter.dialogsNeedReload);
        bobs.loadDialogs(0, 0, 100, true);
        // isLoadingDialogs(0) is true straight after the call and false once dialogsNeedReload has
        // arrived.
        assertTrue(bobs.isLoadingDialogs(0));
        reload.await(NotificationCenter.dialogsNeedReload);

        assertFalse(bobs.isLoadingDialogs(0));
        TLRPC.Dialog dialog = bobs.dialogs_dict.get(alice.id);
        assertNotNull(dialog);
        // Two unread sends give unread_count 2, and the dialog's shown message is the later one,
        // "two".
        assertEquals(2, dialog.unread_count);
        assertEquals("two", bobs.dialogMessage.get(alice.id).get(0).messageText.toString());
        // With a single conversation, Alice's dialog is first in list 0.
        assertEquals(dialog, bobs.getDialogs(0).get(0));
        assertNotNull(bobs.getUser(alice.id));
    }

    @Test
    public void performLogoutSignsOutAndClearsTheAccount() {
        send("bye");
        TestAccounts.Events events = new TestAccounts.Events(1, NotificationCenter.mainUserInfoChanged);
        MessagesController bobs = MessagesController.getInstance(1);
        bobs.performLogout(1);

        // Logout is asynchronous. mainUserInfoChanged on account 1 marks the point after which the
        // account is deactivated and its cached users and dialogs are gone.
        events.await(NotificationCenter.mainUserInfoChanged);
        assertFalse(UserConfig.getInstance(1).isClientActivated());
        assertNull(bobs.getUser(alice.id));
        assertTrue(bobs.getAllDialogs().isEmpty());
        // With the session gone, even a plain getDialogs comes back as a TL_error with code 401.
        TLObject response = TestAccounts.request(1, new TLRPC.TL_messages_getDialogs(), 0);
        assertEquals(401, ((TLRPC.TL_error) response).code);
    }

    @Test
    public void renamedContactReachesTheInterfacesWithItsUpdate() {
        // Sending first puts Alice into Bob's user cache, so her rename has a cached user to
        // update.
        send("hi");
        TestAccounts.Events events = new TestAccounts.Events(1, NotificationCenter.updateInterfaces);
        TL_account.updateProfile req = new TL_account.updateProfile();
        req.flags = 3;
        req.first_name = "Alicia";
        req.last_name = "";
        TestAccounts.request(0, req, ConnectionsManager.RequestFlagFailOnServerErrors);

        Object[] args = events.await(NotificationCenter.updateInterfaces);
        // Bob's account must raise updateInterfaces with the name bit set in its mask and pass the
        // TL_updateUserName along. His cached copy of Alice must already read "Alicia".
        assertTrue((((Integer) args[0]) & MessagesController.UPDATE_MASK_NAME) != 0);
        TLRPC.TL_updateUserName update = (TLRPC.TL_updateUserName) ((ArrayList<?>) args[1]).get(0);
        assertEquals(alice.id, update.user_id);
        assertEquals("Alicia", UserObject.getUserName(MessagesController.getInstance(1).getUser(alice.id)));
    }

    @Test
    public void failedHistoryLoadPostsLoadingMessagesFailedForTheGuid() {
        TestAccounts.Events failed = new TestAccounts.Events(1, NotificationCenter.loadingMessagesFailed);
        // The test sets up no chat for this dialog id, so the load fails; 42 is the caller value
        // expected back as args[0] of loadingMessagesFailed.
        MessagesController.getInstance(1).loadMessages(-987654321L, 0, false, 30, 0, 0, false, 0, 42, 0, 0, 0, 0, 0, 1, false);
        assertEquals(42, failed.await(NotificationCenter.loadingMessagesFailed)[0]);
    }

    @Test
    public void historyClearedThroughAnIdIsNotShownAgain() {
        MessageObject old = send("old");
        MessagesController bobs = MessagesController.getInstance(1);
        // Records a confirmed clear of Alice's dialog up to the old message's id, and the cached
        // top message is dropped at once.
        bobs.recordConfirmedGroupHistoryClear(alice.id, old.getId());
        assertNull(bobs.dialogMessage.get(alice.id));
        send("new");

        TestAccounts.Events loaded = new TestAccounts.Events(1, NotificationCenter.messagesDidLoad);
        bobs.loadMessages(alice.id, 0, false, 30, 0, 0, false, 0, 9, 0, 0, 0, 0, 0, 1, false);
        // Only the message sent after the clear may come back; "old", whose id is the recorded
        // one, stays hidden.
        ArrayList<MessageObject> messages = (ArrayList<MessageObject>) loaded.await(NotificationCenter.messagesDidLoad)[2];
        assertEquals(1, messages.size());
        assertEquals("new", messages.get(0).messageText.toString());
    }

    @Test
    public void storedMessageIdsAreRefusedToAnotherUser() {
        send("mine");
        ArrayList<Integer>[] result = new ArrayList[]{new ArrayList<>()};
        // Asking Bob's storage with Alice's id as the third argument yields null in the callback.
        // The array starts non-null so that waitFor can tell the null answer apart from no answer
        // yet.
        MessagesStorage.getInstance(1).getDialogMessageIdsThroughId(alice.id, 0, alice.id, ids -> result[0] = ids);
        TestAccounts.waitFor(() -> result[0] == null);
        ArrayList<Integer>[] own = new ArrayList[1];
        MessagesStorage.getInstance(1).getDialogMessageIdsThroughId(alice.id, 0, bob.id, ids -> own[0] = ids);
        TestAccounts.waitFor(() -> own[0] != null);
        // The same query with Bob's own id returns the one message sent.
        assertEquals(1, own[0].size());
    }

    @Test
    public void leavingAGroupRemovesItsDialogOnlyForTheSignedInUser() {
        MessagesController bobs = MessagesController.getInstance(1);
        TLRPC.Dialog dialog = new TLRPC.Dialog();
        dialog.id = -555;
        // The dialog is planted by hand in both the dictionary and the full list, under the
        // negated id -555 for chat 555, so removal can be checked in each structure.
        bobs.dialogs_dict.put(-555, dialog);
        bobs.getAllDialogs().add(dialog);
        // Alice's membership ending is not the signed-in user's, so Bob keeps the dialog; only
        // Bob's own id removes it.
        bobs.removeGroupDialogAfterMembershipEnded(555, alice.id, false);
        assertNotNull(bobs.dialogs_dict.get(-555));
        bobs.removeGroupDialogAfterMembershipEnded(555, bob.id, false);
        assertNull(bobs.dialogs_dict.get(-555));
        assertFalse(bobs.getAllDialogs().contains(dialog));
    }
}
