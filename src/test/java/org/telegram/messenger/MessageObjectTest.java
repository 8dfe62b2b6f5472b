/*
 * Builds MessageObjects from hand-made TL messages on account 0 and checks two derived results:
 * which media kind the object reports for a given document mime type and attribute, and which
 * dialog id it files a message under. No network or storage is involved, and each case is a fresh
 * message passed straight to the MessageObject constructor.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class MessageObjectTest {

    /**
     * Wraps a document of the given mime type in document media. A null attribute leaves the
     * document's attribute list as created, which is how the plain-file case ends up with no
     * attributes.
     */
    private static MessageObject withDocument(String mime, TLRPC.DocumentAttribute attribute) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.media = new TLRPC.TL_messageMediaDocument();
        message.media.document = new TLRPC.TL_document();
        message.media.document.mime_type = mime;
        if (attribute != null) {
            message.media.document.attributes.add(attribute);
        }
        return new MessageObject(0, message, false, false);
    }

    @Test
    public void mediaKindsAreToldApartByTheirDocumentAttributes() {
        TLRPC.TL_documentAttributeAudio voice = new TLRPC.TL_documentAttributeAudio();
        // The voice flag is what separates a voice note from the music case below, which uses the
        // same attribute type with the flag unset.
        voice.voice = true;
        assertTrue(withDocument("audio/ogg", voice).isVoice());
        assertTrue(withDocument("audio/mpeg", new TLRPC.TL_documentAttributeAudio()).isMusic());
        TLRPC.TL_documentAttributeVideo round = new TLRPC.TL_documentAttributeVideo();
        // In the same way, round_message turns an ordinary video attribute into a round video.
        round.round_message = true;
        assertTrue(withDocument("video/mp4", round).isRoundVideo());
        assertTrue(withDocument("video/mp4", new TLRPC.TL_documentAttributeVideo()).isVideo());
        assertTrue(withDocument("video/mp4", new TLRPC.TL_documentAttributeAnimated()).isGif());
        assertTrue(withDocument("image/webp", new TLRPC.TL_documentAttributeSticker()).isSticker());
        assertTrue(withDocument("application/x-tgsticker", new TLRPC.TL_documentAttributeSticker()).isAnimatedSticker());
        MessageObject file = withDocument("application/pdf", null);
        // A pdf with no attributes must still count as media, but as neither a sticker nor a
        // video.
        assertFalse(file.isMediaEmpty() || file.isAnyKindOfSticker() || file.isVideo());
        TLRPC.TL_message text = new TLRPC.TL_message();
        text.message = "plain";
        text.media = new TLRPC.TL_messageMediaEmpty();
        // A text message with empty media is classified as TYPE_TEXT.
        assertEquals(MessageObject.TYPE_TEXT, new MessageObject(0, text, false, false).type);
    }

    @Test
    public void privateMessagesBelongToTheOtherUsersDialog() {
        TLRPC.TL_message incoming = new TLRPC.TL_message();
        incoming.from_id = new TLRPC.TL_peerUser();
        incoming.from_id.user_id = 7;
        incoming.peer_id = new TLRPC.TL_peerUser();
        incoming.peer_id.user_id = 7;
        // Incoming private message: sender and peer are both user 7, which gives dialog 7.
        assertEquals(7, new MessageObject(0, incoming, false, false).getDialogId());
        TLRPC.TL_message outgoing = new TLRPC.TL_message();
        outgoing.out = true;
        outgoing.from_id = new TLRPC.TL_peerUser();
        outgoing.from_id.user_id = 3;
        outgoing.peer_id = new TLRPC.TL_peerUser();
        outgoing.peer_id.user_id = 7;
        // Outgoing from user 3 to user 7 still maps to 7, the other party, not the sender.
        assertEquals(7, new MessageObject(0, outgoing, false, false).getDialogId());
        TLRPC.TL_message group = new TLRPC.TL_message();
        group.peer_id = new TLRPC.TL_peerChannel();
        group.peer_id.channel_id = 9;
        // Channel 9 gives dialog -9, because channel dialogs are keyed by the negated id.
        assertEquals(-9, new MessageObject(0, group, false, false).getDialogId());
    }
}
