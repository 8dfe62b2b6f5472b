/*
 * Checks profile changes through the in-process server across two accounts. The first test uploads
 * an image with FileLoader, sets it as Ann's profile photo, and checks its sizes and that Bob sees
 * the new photo id. It also checks that the same upload can't be used twice. The second test
 * checks that a blank first name is rejected and that a rename reaches Bob as an update, because
 * Bob has a chat with Ann.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.NotificationCenter;
import org.telegram.start.AppStart;
import org.telegram.tgnet.tl.TL_account;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    private static String phone() {
        // Masking nanoTime to its low 30 bits gives each call a fresh phone number above a fixed
        // base.
        return String.valueOf(13_000_000_000L + (System.nanoTime() & 0x3FFFFFFF));
    }

    private static TLRPC.InputPeer peer(TLRPC.User user) {
        TLRPC.InputPeer peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = user.id;
        peer.access_hash = user.access_hash;
        return peer;
    }

    /**
     * Sends "hello" from account 0, so the recipient has a chat with Ann. The reply is not
     * checked.
     */
    private static void hello(TLRPC.User to) throws Exception {
        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        send.peer = peer(to);
        send.message = "hello";
        send.random_id = System.nanoTime();
        AppStart.request(0, send, ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    @Test
    public void avatarUploadedThroughFileLoaderBecomesTheProfilePhoto() throws Exception {
        TLRPC.User ann = AppStart.signIn(0, phone(), "Ann");
        AppStart.signIn(1, phone(), "Bob");
        File image = new File(ApplicationLoader.applicationContext.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 1000 by 500 image, so the stored sizes show whether the 2:1 shape is kept.
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TLRPC.InputFile[] uploaded = new TLRPC.InputFile[1];
        // Argument 1 of fileUploaded is the InputFile that later requests refer to.
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> uploaded[0] = (TLRPC.InputFile) args[1], NotificationCenter.fileUploaded);
        FileLoader.getInstance(0).uploadFile(image.getAbsolutePath(), false, true, ConnectionsManager.FileTypePhoto);
        // Polls at most 500 times, 10 ms each, so the wait lasts up to 5 s. Main-looper posts are
        // run between polls.
        for (int i = 0; i < 500 && uploaded[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(uploaded[0]);

        TLRPC.TL_photos_uploadProfilePhoto request = new TLRPC.TL_photos_uploadProfilePhoto();
        request.file = uploaded[0];
        request.flags |= 1;
        TLRPC.TL_photos_photo photo = (TLRPC.TL_photos_photo) AppStart.request(0, request, 0)[0];
        TLRPC.PhotoSize small = FileLoader.getClosestPhotoSizeWithSize(photo.photo.sizes, 150);
        TLRPC.PhotoSize full = FileLoader.getClosestPhotoSizeWithSize(photo.photo.sizes, 1000);
        // The size closest to 150 is a 160 by 80 thumbnail: the long side is scaled to 160 and the
        // 2:1 ratio kept. The full size stays 1000 by 500.
        assertEquals(160, small.w);
        assertEquals(80, small.h);
        assertEquals(1000, full.w);
        assertEquals(500, full.h);

        TLRPC.TL_users_getUsers getUsers = new TLRPC.TL_users_getUsers();
        TLRPC.TL_inputUser input = new TLRPC.TL_inputUser();
        input.user_id = ann.id;
        input.access_hash = ann.access_hash;
        getUsers.id.add(input);
        // Bob fetches Ann by id and access hash and sees the new photo's id on her profile.
        TLRPC.User seen = (TLRPC.User) ((Vector) AppStart.request(1, getUsers, 0)[0]).objects.get(0);
        assertEquals(photo.photo.id, seen.photo.photo_id);
        // Sending the same request again is rejected, so an uploaded file serves only one profile
        // photo.
        assertEquals("FILE_PARTS_INVALID", ((TLRPC.TL_error) AppStart.request(0, request, 0)[1]).text);
    }

    @Test
    public void newNameReachesTheAccountsThatChatWithTheUser() throws Exception {
        TLRPC.User ann = AppStart.signIn(0, phone(), "Ann");
        TLRPC.User bob = AppStart.signIn(1, phone(), "Bob");
        hello(bob);
        ArrayList<Object> updates = new ArrayList<>();
        // Argument 1 of updateInterfaces is a list of updates, and the observer collects it.
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> updates.addAll((ArrayList<?>) args[1]), NotificationCenter.updateInterfaces);

        TL_account.updateProfile request = new TL_account.updateProfile();
        request.flags = 3;
        request.first_name = " ";
        request.last_name = "";
        // A first name that is only a space is rejected before any change is made.
        assertEquals("FIRSTNAME_INVALID", ((TLRPC.TL_error) AppStart.request(0, request, 0)[1]).text);
        request.first_name = "Annie";
        TLRPC.User user = (TLRPC.User) AppStart.request(0, request, 0)[0];
        assertEquals("Annie", user.first_name);
        assertTrue(user.self);

        // One round trip on account 1, after which the checks below expect the name update to have
        // been posted.
        AppStart.request(1, new TLRPC.TL_messages_getDialogs(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        TLRPC.TL_updateUserName name = null;
        // Keeps the last name update in the list, if there is more than one.
        for (Object update : updates) {
            if (update instanceof TLRPC.TL_updateUserName) {
                name = (TLRPC.TL_updateUserName) update;
            }
        }
        assertNotNull(name);
        assertEquals(ann.id, name.user_id);
        assertEquals("Annie", name.first_name);
    }
}
