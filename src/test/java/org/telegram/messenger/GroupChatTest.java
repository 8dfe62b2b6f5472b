/*
 * Runs group-chat flows between two accounts against the test Server. Alice on account 0 creates a
 * channel that includes Bob on account 1, and each test works on it once account 0's dialog load
 * has brought the chat into MessagesController. The tests cover full-chat loading for a guid, the
 * groups-only dialog list, setting an uploaded avatar as the chat photo, and refusing an avatar
 * change from a member who is not the creator. Native graphics mode lets the avatar test encode a
 * real JPEG.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.server.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatTest {
    private TLRPC.User alice;
    private TLRPC.User bob;
    private long chatId;

    @Before
    public void createGroup() {
        alice = TestAccounts.signIn(0, "Alice");
        bob = TestAccounts.signIn(1, "Bob");
        chatId = Server.get().createChannel(alice.id, "Friends", bob.id);
        // The chat is only known locally after dialogs load, so setup waits until getChat finds
        // it.
        MessagesController.getInstance(0).loadDialogs(0, 0, 100, true);
        TestAccounts.waitFor(() -> MessagesController.getInstance(0).getChat(chatId) != null);
    }

    @Test
    public void loadFullChatPostsTheMembersForTheGuid() {
        TestAccounts.Events loaded = new TestAccounts.Events(0, NotificationCenter.chatInfoDidLoad);
        // The guid 31 passed here comes back as the second argument of chatInfoDidLoad.
        MessagesController.getInstance(0).loadFullChat(chatId, 31, true);

        Object[] args = loaded.await(NotificationCenter.chatInfoDidLoad);
        TLRPC.ChatFull info = (TLRPC.ChatFull) args[0];
        assertEquals(31, args[1]);
        assertEquals(chatId, info.id);
        // The two participants are Alice and Bob, and loading the full chat also puts Bob into
        // account 0's user cache.
        assertEquals(2, info.participants.participants.size());
        assertNotNull(MessagesController.getInstance(0).getUser(bob.id));
    }

    @Test
    public void groupsAreListedInTheGroupsOnlyDialogs() {
        MessagesController controller = MessagesController.getInstance(0);
        // Dialogs of a channel are keyed by the negated chat id, the same sign that getInputPeer
        // takes.
        assertTrue(controller.dialogsGroupsOnly.contains(controller.dialogs_dict.get(-chatId)));
        assertTrue(ChatObject.isChannel(controller.getChat(chatId)));
        // Because the chat is a channel, its input peer is a TL_inputPeerChannel.
        assertEquals(TLRPC.TL_inputPeerChannel.class, controller.getInputPeer(-chatId).getClass());
    }

    @Test
    public void uploadedAvatarBecomesTheGroupPhoto() throws Exception {
        // A 200x200 blue bitmap compressed as JPEG at quality 90 gives a real image file to upload
        // as a photo.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = File.createTempFile("avatar", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TestAccounts.Events uploads = new TestAccounts.Events(0, NotificationCenter.fileUploaded);
        FileLoader.getInstance(0).uploadFile(file.getAbsolutePath(), false, true, org.telegram.tgnet.ConnectionsManager.FileTypePhoto);
        TLRPC.InputFile inputFile = (TLRPC.InputFile) uploads.await(NotificationCenter.fileUploaded)[1];

        AtomicBoolean done = new AtomicBoolean();
        // Passes the uploaded InputFile as the new photo. The first callback marks success, and
        // the second, for failure, is ignored here.
        MessagesController.getInstance(0).changeChatAvatar(chatId, null, inputFile, null, null, 0, null, null, null, () -> done.set(true), () -> { });
        TestAccounts.waitFor(done::get);
        // A non-zero photo_id on the cached chat shows the new photo was applied.
        assertTrue(MessagesController.getInstance(0).getChat(chatId).photo.photo_id != 0);
    }

    @Test
    public void avatarChangeByAMemberWhoIsNotTheCreatorFails() {
        // Bob loads his own dialogs so account 1 knows the chat before trying to change its
        // avatar.
        MessagesController.getInstance(1).loadDialogs(0, 0, 100, true);
        TestAccounts.waitFor(() -> MessagesController.getInstance(1).getChat(chatId) != null);
        // This InputFile was never uploaded; the test only waits for the failure callback to run.
        TLRPC.InputFile file = new TLRPC.InputFile();
        file.id = 1;
        file.parts = 1;
        file.name = "a.jpg";
        AtomicBoolean failed = new AtomicBoolean();
        MessagesController.getInstance(1).changeChatAvatar(chatId, null, file, null, null, 0, null, null, null, () -> { }, () -> failed.set(true));
        TestAccounts.waitFor(failed::get);
    }
}
