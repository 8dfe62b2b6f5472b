/*
 * Drives SendMessagesHelper through real sends from Alice (account 0) to Bob (account 1) and
 * checks what Bob receives. A picked photo is scaled and sent as a photo, a file is sent as a
 * document carrying its name, a received message can be forwarded by Bob to a third account, and
 * empty text sends nothing. The received listener is set up before each test so every send is
 * caught. Two tests instead call generatePhotoSizes and canSendMessageToChat directly.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Native graphics mode makes Bitmap encode and decode real PNG pixels, which the scaling and size
 * checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendMessagesHelperTest {
    private TLRPC.User alice;
    private TLRPC.User bob;
    private TestAccounts.Events received;

    @Before
    public void signIn() {
        alice = TestAccounts.signIn(0, "Alice");
        bob = TestAccounts.signIn(1, "Bob");
        MessagesController.getInstance(0).putUser(bob, false);
        received = new TestAccounts.Events(1, NotificationCenter.didReceiveNewMessages);
    }

    /**
     * Waits for Bob's next new-message post, checks that it is filed under Alice's dialog and
     * returns its first message.
     */
    private MessageObject receivedMessage() {
        Object[] args = received.await(NotificationCenter.didReceiveNewMessages);
        assertEquals(alice.id, (long) (Long) args[0]);
        return ((ArrayList<MessageObject>) args[1]).get(0);
    }

    /**
     * Writes a solid red PNG of the given size to a temp file, so sends have a real image to read.
     */
    private File image(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pickedPhotoIsScaledUploadedAndSentAsPhoto() throws Exception {
        File picked = image(3000, 1500);
        SendMessagesHelper.prepareSendingPhoto(AccountInstance.getInstance(0), picked.getAbsolutePath(), null, bob.id, null, null, null, null, null, null, null, 0, null, true, 0, 0, null, 0);

        MessageObject message = receivedMessage();
        assertTrue(message.isPhoto());
        TLRPC.PhotoSize biggest = null;
        for (TLRPC.PhotoSize size : message.messageOwner.media.photo.sizes) {
            // Keeps the widest size, which is expected to be the scaled full image.
            if (biggest == null || size.w > biggest.w) {
                biggest = size;
            }
        }
        assertNotNull(biggest);
        // 3000x1500 is scaled to a 1280 long side with the 2:1 ratio kept: 1500 * 1280 / 3000 =
        // 640.
        assertEquals(1280, biggest.w);
        assertEquals(640, biggest.h);
    }

    @Test
    public void generatedPhotoSizesKeepAThumbnailAndTheScaledImage() throws Exception {
        TLRPC.TL_photo photo = SendMessagesHelper.getInstance(0).generatePhotoSizes(image(400, 200).getAbsolutePath(), null);
        // A 400x200 source stays 400 wide and only a 90-wide thumbnail is added, giving two sizes.
        assertEquals(2, photo.sizes.size());
        assertEquals(90, photo.sizes.get(0).w);
        assertEquals(400, photo.sizes.get(1).w);
        // The scaled size must have been written to its local attach path.
        assertTrue(FileLoader.getInstance(0).getPathToAttach(photo.sizes.get(1), true).length() > 0);
        // An empty .jpg cannot be decoded, so no photo is produced.
        assertNull(SendMessagesHelper.getInstance(0).generatePhotoSizes(File.createTempFile("broken", ".jpg").getAbsolutePath(), null));
    }

    @Test
    public void fileIsUploadedAndSentAsDocumentWithItsName() throws Exception {
        File file = File.createTempFile("report", ".txt");
        Files.write(file.toPath(), "quarterly numbers".getBytes(StandardCharsets.UTF_8));
        SendMessagesHelper.prepareSendingDocument(AccountInstance.getInstance(0), file.getAbsolutePath(), file.getAbsolutePath(), null, null, "text/plain", bob.id, null, null, null, null, null, true, 0, null, null, 0, false);

        MessageObject message = receivedMessage();
        TLRPC.Document document = message.getDocument();
        assertNotNull(document);
        assertEquals("text/plain", document.mime_type);
        assertEquals(file.length(), document.size);
        // The file name attribute comes first, and the document size matches the bytes written.
        assertEquals(file.getName(), ((TLRPC.TL_documentAttributeFilename) document.attributes.get(0)).file_name);
    }

    @Test
    public void receivedMessageIsForwardedToAnotherChat() {
        TLRPC.User carol = TestAccounts.signIn(2, "Carol");
        MessagesController.getInstance(0).putUser(carol, false);
        TestAccounts.Events carolReceived = new TestAccounts.Events(2, NotificationCenter.didReceiveNewMessages);
        SendMessagesHelper.getInstance(0).sendMessage(SendMessagesHelper.SendMessageParams.of("pass it on", bob.id));
        MessageObject original = receivedMessage();
        // Bob's controller gets Carol only after the original has arrived, right before he
        // forwards to her.
        MessagesController.getInstance(1).putUser(carol, false);

        ArrayList<MessageObject> messages = new ArrayList<>();
        messages.add(original);
        SendMessagesHelper.getInstance(1).sendMessage(messages, carol.id, false, false, true, 0);

        Object[] args = carolReceived.await(NotificationCenter.didReceiveNewMessages);
        MessageObject forwarded = ((ArrayList<MessageObject>) args[1]).get(0);
        // Carol's copy is filed under Bob's dialog because he forwarded it, keeps the original
        // text and carries fwd_from.
        assertEquals(bob.id, (long) (Long) args[0]);
        assertEquals("pass it on", forwarded.messageText.toString());
        assertNotNull(forwarded.messageOwner.fwd_from);
    }

    @Test
    public void emptyTextIsNotSent() {
        SendMessagesHelper.getInstance(0).sendMessage(SendMessagesHelper.SendMessageParams.of("", bob.id));
        // settle lets queued work finish, after which nothing may have been posted to Bob.
        TestAccounts.settle();
        assertTrue(received.posted.isEmpty());
    }

    @Test
    public void mediaIsRefusedInChatsThatRestrictIt() {
        TLRPC.TL_channel chat = new TLRPC.TL_channel();
        chat.megagroup = true;
        chat.default_banned_rights = new TLRPC.TL_chatBannedRights();
        TLRPC.TL_message text = new TLRPC.TL_message();
        text.message = "hi";
        TLRPC.TL_message photo = new TLRPC.TL_message();
        photo.media = new TLRPC.TL_messageMediaPhoto();
        photo.media.photo = new TLRPC.TL_photo();
        // A megagroup with no banned rights accepts a photo (0). Banning send_media still lets
        // text through but refuses the photo with 1, and the creator may send it anyway.
        assertEquals(0, SendMessagesHelper.canSendMessageToChat(chat, new MessageObject(0, photo, false, false)));
        chat.default_banned_rights.send_media = true;
        assertEquals(0, SendMessagesHelper.canSendMessageToChat(chat, new MessageObject(0, text, false, false)));
        assertEquals(1, SendMessagesHelper.canSendMessageToChat(chat, new MessageObject(0, photo, false, false)));
        chat.creator = true;
        assertEquals(0, SendMessagesHelper.canSendMessageToChat(chat, new MessageObject(0, photo, false, false)));
    }
}
