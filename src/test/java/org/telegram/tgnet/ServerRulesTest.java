/*
 * Robolectric tests that drive the in-process server through AppStart.request and check the rules
 * it enforces: login gating, the sign-in and sign-up flow, send deduplication by random_id, delete
 * versus revoke, read receipts, channel membership and creator rights, and ending sessions. Each
 * request returns a two-slot array in which slot 0 holds the response and slot 1 holds a TL_error
 * or null. Every test signs its accounts in with fresh random phone numbers, so tests sharing
 * Server.get() do not collide. The helpers build peers and requests, and every request passes the
 * FAIL flag.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.start.AppStart;
import org.telegram.tgnet.server.Server;
import org.telegram.tgnet.tl.TL_account;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
    /**
     * Passed as the request flag on every request in this class, alone or combined with
     * RequestFlagWithoutLogin.
     */
    private static final int FAIL = ConnectionsManager.RequestFlagFailOnServerErrors;

    /**
     * Adds the low 30 bits of nanoTime to 13_000_000_000, so the result stays 11 digits (at most
     * 14_073_741_823) and differs between calls with high probability.
     */
    private static String phone() {
        return String.valueOf(13_000_000_000L + (System.nanoTime() & 0x3FFFFFFF));
    }

    /**
     * Copies both id and access_hash, because the server checks the hash; the last test below
     * shows that an altered hash is rejected.
     */
    private static TLRPC.InputPeer peer(TLRPC.User user) {
        TLRPC.InputPeer peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = user.id;
        peer.access_hash = user.access_hash;
        return peer;
    }

    /**
     * Returns null when slot 1 is empty, which means the request succeeded; otherwise returns the
     * error's text.
     */
    private static String errorText(TLObject[] result) {
        return result[1] == null ? null : ((TLRPC.TL_error) result[1]).text;
    }

    /**
     * random_id is the key the server deduplicates on, so two sends with the same id yield one
     * message.
     */
    private static TLObject[] send(int account, TLRPC.InputPeer peer, String text, long randomId) throws Exception {
        TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = text;
        request.random_id = randomId;
        return AppStart.request(account, request, FAIL);
    }

    /**
     * A limit of 50 covers every test here, since none sends more than two messages; the cast
     * assumes the request succeeded.
     */
    private static ArrayList<TLRPC.Message> history(int account, TLRPC.InputPeer peer) throws Exception {
        TLRPC.TL_messages_getHistory request = new TLRPC.TL_messages_getHistory();
        request.peer = peer;
        request.limit = 50;
        return ((TLRPC.messages_Messages) AppStart.request(account, request, FAIL)[0]).messages;
    }

    @Test
    public void requestWithoutLoginIsRefusedUnlessFlaggedWithoutLogin() throws Exception {
        // Slot 7 is never signed in by these tests, so it has no authorization.
        int signedOut = 7;
        TLRPC.TL_auth_signIn signIn = new TLRPC.TL_auth_signIn();
        signIn.phone_number = phone();
        // Uses the hash the server really issued, so only the code is wrong.
        signIn.phone_code_hash = Server.get().sendCode(signIn.phone_number).hash;
        signIn.phone_code = "wrong";

        // Without RequestFlagWithoutLogin the request is refused before the code is checked; with
        // the flag it reaches the code check.
        assertEquals("AUTH_KEY_UNREGISTERED", errorText(AppStart.request(signedOut, signIn, FAIL)));
        assertEquals("PHONE_CODE_INVALID", errorText(AppStart.request(signedOut, signIn, FAIL | ConnectionsManager.RequestFlagWithoutLogin)));
        // The flag only lets pre-login requests through: a normal request such as getDialogs still
        // fails with code 401.
        TLObject[] dialogs = AppStart.request(signedOut, new TLRPC.TL_messages_getDialogs(), FAIL | ConnectionsManager.RequestFlagWithoutLogin);
        assertEquals(401, ((TLRPC.TL_error) dialogs[1]).code);
    }

    @Test
    public void signInChecksTheCodeOrElseThePasswordAndSendsNewPhonesToSignUp() throws Exception {
        int flags = FAIL | ConnectionsManager.RequestFlagWithoutLogin;
        String phone = phone();
        Server.SentCode code = Server.get().sendCode(phone);
        TLRPC.TL_auth_signIn signIn = new TLRPC.TL_auth_signIn();
        signIn.phone_number = phone;
        signIn.phone_code_hash = code.hash;
        // Picks a code guaranteed to differ from the real one: if the real code is "00000" it
        // sends "00001".
        signIn.phone_code = code.code.equals("00000") ? "00001" : "00000";
        assertEquals("PHONE_CODE_INVALID", errorText(AppStart.request(8, signIn, flags)));
        signIn.phone_code_hash = "other";
        signIn.phone_code = code.code;
        assertEquals("PHONE_CODE_HASH_INVALID", errorText(AppStart.request(8, signIn, flags)));
        signIn.phone_code_hash = code.hash;
        // With the right hash and code, a phone with no account gets SignUpRequired instead of an
        // authorization.
        assertTrue(AppStart.request(8, signIn, flags)[0] instanceof TLRPC.TL_auth_authorizationSignUpRequired);

        TLRPC.TL_auth_signUpByPassword signUp = new TLRPC.TL_auth_signUpByPassword();
        signUp.phone_number = phone;
        signUp.phone_code = code.code;
        // A blank first name is rejected before any account is created.
        signUp.first_name = " ";
        signUp.password = "secret1";
        assertEquals("FIRSTNAME_INVALID", errorText(AppStart.request(8, signUp, flags)));
        signUp.first_name = "Eve";
        TLRPC.User eve = ((TLRPC.TL_auth_authorization) AppStart.request(8, signUp, flags)[0]).user;
        assertEquals("Eve", eve.first_name);
        assertTrue(eve.self);
        // Repeating the same sign-up fails because the phone now has an account.
        assertEquals("PHONE_NUMBER_OCCUPIED", errorText(AppStart.request(8, signUp, flags)));
        // Once the account has a password, the correct SMS code is no longer accepted; the
        // phone_code field must carry the password instead, as the next two lines show.
        assertEquals("PASSWORD_HASH_INVALID", errorText(AppStart.request(8, signIn, flags)));
        signIn.phone_code = "secret1";
        assertEquals(eve.id, ((TLRPC.TL_auth_authorization) AppStart.request(8, signIn, flags)[0]).user.id);
    }

    @Test
    public void resendingTheSameRandomIdDoesNotSendTwice() throws Exception {
        // Slots 0 and 1 are separate signed-in accounts, so one can message the other.
        TLRPC.User ann = AppStart.signIn(0, phone(), "Ann");
        TLRPC.User bob = AppStart.signIn(1, phone(), "Bob");
        TLRPC.Updates first = (TLRPC.Updates) send(0, peer(bob), "paid", 77)[0];
        TLRPC.Updates retry = (TLRPC.Updates) send(0, peer(bob), "paid", 77)[0];
        // The retry returns the id of the already-sent message instead of creating a new one.
        assertEquals(((TLRPC.TL_updateMessageID) first.updates.get(0)).id, ((TLRPC.TL_updateMessageID) retry.updates.get(0)).id);
        // The recipient's history confirms that only one copy arrived.
        assertEquals(1, history(1, peer(ann)).size());
        // Whitespace-only text counts as empty.
        assertEquals("MESSAGE_EMPTY", errorText(send(0, peer(bob), " ", 78)));
        TLRPC.InputPeer forged = peer(bob);
        // Changing the access hash by one is enough for the peer to be refused.
        forged.access_hash++;
        assertEquals("PEER_ID_INVALID", errorText(send(0, forged, "hi", 79)));
    }

    @Test
    public void deletingForMeHidesOnlyMyCopyAndRevokingDeletesBoth() throws Exception {
        TLRPC.User ann = AppStart.signIn(0, phone(), "Ann");
        TLRPC.User bob = AppStart.signIn(1, phone(), "Bob");
        // The new message's id is read from the TL_updateMessageID at index 0 of the returned
        // updates.
        int first = ((TLRPC.TL_updateMessageID) ((TLRPC.Updates) send(0, peer(bob), "one", 1)[0]).updates.get(0)).id;
        int second = ((TLRPC.TL_updateMessageID) ((TLRPC.Updates) send(0, peer(bob), "two", 2)[0]).updates.get(0)).id;

        TLRPC.TL_messages_deleteMessages delete = new TLRPC.TL_messages_deleteMessages();
        delete.id.add(first);
        TLObject[] result = AppStart.request(0, delete, FAIL);
        // pts_count counts the messages removed from the caller's box: one here.
        assertEquals(1, ((TLRPC.TL_messages_affectedMessages) result[0]).pts_count);
        // Deleting without revoke removes only the sender's copy; Bob still has both messages.
        assertEquals(1, history(0, peer(bob)).size());
        assertEquals(2, history(1, peer(ann)).size());

        // Reuses the request with the second id and revoke set, so this time both sides lose it
        // and Bob keeps only the first message.
        delete.id.set(0, second);
        delete.revoke = true;
        AppStart.request(0, delete, FAIL);
        assertEquals(0, history(0, peer(bob)).size());
        assertEquals(1, history(1, peer(ann)).size());
        assertEquals(first, history(1, peer(ann)).get(0).id);
    }

    @Test
    public void readingTheHistoryMarksTheSendersMessagesRead() throws Exception {
        TLRPC.User ann = AppStart.signIn(0, phone(), "Ann");
        TLRPC.User bob = AppStart.signIn(1, phone(), "Bob");
        send(0, peer(bob), "read me", 5);
        // The sender's outgoing copy stays unread until the recipient reads the dialog.
        assertTrue(history(0, peer(bob)).get(0).unread);
        // One-slot array so the lambda can store the outbox map carried in args[1] of account 0's
        // messagesRead notification.
        LongSparseIntArray[] outbox = new LongSparseIntArray[1];
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> outbox[0] = (LongSparseIntArray) args[1], NotificationCenter.messagesRead);

        TLRPC.TL_messages_readHistory read = new TLRPC.TL_messages_readHistory();
        read.peer = peer(ann);
        TLObject[] result = AppStart.request(1, read, FAIL);
        assertEquals(1, ((TLRPC.TL_messages_affectedMessages) result[0]).pts_count);
        assertFalse(history(0, peer(bob)).get(0).unread);
        assertFalse(history(1, peer(ann)).get(0).unread);
        // Runs the queued main-looper tasks so the notification reaches the observer before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The outbox map is keyed by dialog (Bob's id) and holds the highest message id Bob has
        // read.
        assertEquals(history(0, peer(bob)).get(0).id, outbox[0].get(bob.id, 0));
    }

    @Test
    public void onlyChannelMembersSeeAndWriteAndOnlyTheCreatorClearsForEveryone() throws Exception {
        TLRPC.User ann = AppStart.signIn(0, phone(), "Ann");
        TLRPC.User bob = AppStart.signIn(1, phone(), "Bob");
        TLRPC.User eve = AppStart.signIn(2, phone(), "Eve");
        // Ann creates the channel with Bob as a member; Eve is not added.
        long channelId = Server.get().createChannel(ann.id, "Team", bob.id);
        TLRPC.messages_Dialogs dialogs = (TLRPC.messages_Dialogs) AppStart.request(1, new TLRPC.TL_messages_getDialogs(), FAIL)[0];
        // Channel dialogs use the negated channel id.
        assertEquals(-channelId, dialogs.dialogs.get(0).id);
        TLRPC.Chat chat = dialogs.chats.get(0);
        assertEquals(2, chat.participants_count);
        assertFalse(chat.creator);
        TLRPC.TL_channels_getChannels getChannels = new TLRPC.TL_channels_getChannels();
        getChannels.id.add(new TLRPC.TL_inputChannel());
        getChannels.id.get(0).channel_id = channelId;
        // Without the access hash, a non-member cannot even address the channel.
        assertEquals("CHANNEL_INVALID", errorText(AppStart.request(2, getChannels, FAIL)));
        getChannels.id.get(0).access_hash = chat.access_hash;
        // With the right hash, a non-member gets TL_channelForbidden instead of the channel.
        assertTrue(((TLRPC.messages_Chats) AppStart.request(2, getChannels, FAIL)[0]).chats.get(0) instanceof TLRPC.TL_channelForbidden);
        TLRPC.InputPeer channel = new TLRPC.TL_inputPeerChannel();
        channel.channel_id = channelId;
        channel.access_hash = chat.access_hash;

        // A null slot 1 means the member's send succeeded.
        assertNull(send(1, channel, "hi team", 9)[1]);
        assertEquals("hi team", history(0, channel).get(0).message);
        assertEquals("CHANNEL_PRIVATE", errorText(send(2, channel, "let me in", 10)));

        TLRPC.TL_channels_deleteHistory clear = new TLRPC.TL_channels_deleteHistory();
        clear.channel = new TLRPC.TL_inputChannel();
        clear.channel.channel_id = channelId;
        clear.channel.access_hash = chat.access_hash;
        // Clears up to and including the newest message.
        clear.max_id = history(1, channel).get(0).id;
        clear.for_everyone = true;
        // A member who is not the creator cannot clear history for everyone.
        assertEquals("CHAT_ADMIN_REQUIRED", errorText(AppStart.request(1, clear, FAIL)));
        TLRPC.Updates cleared = (TLRPC.Updates) AppStart.request(0, clear, FAIL)[0];
        // The creator's clear answers with an update that moves available_min_id to max_id, which
        // hides everything up to it.
        assertEquals(clear.max_id, ((TLRPC.TL_updateChannelAvailableMessages) cleared.updates.get(0)).available_min_id);
        assertTrue(history(1, channel).isEmpty());
    }

    @Test
    public void aSessionCanEndAnotherSessionOfTheSameAccount() throws Exception {
        String phone = phone();
        // Signing the same phone into slots 3 and 4 gives one account with two sessions.
        AppStart.signIn(3, phone, "Ann");
        AppStart.signIn(4, phone, "Ann");
        TL_account.authorizations sessions = (TL_account.authorizations) AppStart.request(4, new TL_account.getAuthorizations(), FAIL)[0];
        assertEquals(2, sessions.authorizations.size());
        // The session list has two entries, so the one not marked current belongs to slot 3.
        TLRPC.TL_authorization other = sessions.authorizations.get(0).current ? sessions.authorizations.get(1) : sessions.authorizations.get(0);
        assertFalse(other.current);

        TL_account.resetAuthorization reset = new TL_account.resetAuthorization();
        reset.hash = other.hash;
        assertTrue(AppStart.request(4, reset, FAIL)[0] instanceof TLRPC.TL_boolTrue);
        // After the reset, slot 3's session is gone and its requests are refused.
        assertEquals("AUTH_KEY_UNREGISTERED", errorText(AppStart.request(3, new TLRPC.TL_messages_getDialogs(), FAIL)));
        assertEquals(1, ((TL_account.authorizations) AppStart.request(4, new TL_account.getAuthorizations(), FAIL)[0]).authorizations.size());
    }
}
