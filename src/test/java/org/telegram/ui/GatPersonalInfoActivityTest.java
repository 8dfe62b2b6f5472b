/*
 * Drives the personal info screen opened from an avatar tap inside a chat, with two signed-in test
 * accounts. The own-profile test picks an image through a shadowed activity result, then confirms
 * from the peer account's view of the server that the new photo was stored. The other-profile test
 * runs blacklisting until the server's error dialog appears, then uses the profile's chat button
 * to return to the same chat instance. The fields carry the signed-in user, activity and chat from
 * the helper to the assertions.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.AccountScreens.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.ui.Components.BackupImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatPersonalInfoActivityTest {
    private TLRPC.User ann;
    private LaunchActivity activity;
    private GatChatActivity chat;

    // Ann opens Bob's chat from the chat list and taps an avatar in it: her own or Bob's.
    private GatPersonalInfoActivity openProfileFromChat(boolean own) throws Exception {
        // Both accounts sign in, and the peer sends a message so that a chat row with the peer
        // exists in the list.
        ann = ChatScreens.signIn(ChatScreens.ME, "Ann");
        ChatScreens.signIn(ChatScreens.PEER, "Bob");
        ChatScreens.send(ChatScreens.PEER, ChatScreens.peer(ann), "show me your new photo");
        activity = start();
        chat = (GatChatActivity) ChatScreens.openRow(activity, "Bob");
        // Calls the chat's openAvatarProfile reflectively with the own flag. Idling lets the new
        // fragment become the top one.
        ChatScreens.call(chat, "openAvatarProfile", activity, own);
        idle();
        return (GatPersonalInfoActivity) top(activity);
    }

    @Test
    public void aPhotoPickedOnMyOwnProfileBecomesMyProfilePhoto() throws Exception {
        GatPersonalInfoActivity profile = openProfileFromChat(true);
        // Avatars are BackupImageViews that have click listeners. The first one opens the image
        // picker.
        ArrayList<View> avatars = views(profile.getFragmentView(), v -> v instanceof BackupImageView && v.hasOnClickListeners());
        avatars.get(0).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started for a result. The result delivered below is matched through
        // picker.intent.
        assertEquals(14, picker.requestCode);

        File image = new File(ApplicationLoader.applicationContext.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a real 600×600 PNG into the cache directory so that the screen has a
            // decodable image to upload.
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Polls until account 0's current user has a nonzero photo id, which means the upload
        // finished.
        assertTrue(waitUntil(GatPersonalInfoActivityTest::profileHasPhoto));

        TLRPC.TL_users_getUsers getUsers = new TLRPC.TL_users_getUsers();
        TLRPC.TL_inputUser input = new TLRPC.TL_inputUser();
        input.user_id = ann.id;
        input.access_hash = ann.access_hash;
        getUsers.id.add(input);
        // Asks for the user by id and access hash from the peer account. A stored photo is then
        // visible on the server, not only in local state.
        TLRPC.User seenByBob = (TLRPC.User) ((Vector) AppStart.request(ChatScreens.PEER, getUsers, 0)[0]).objects.get(0);
        assertNotNull(seenByBob.photo);
        assertTrue(seenByBob.photo.photo_id != 0);
    }

    private static boolean profileHasPhoto() {
        TLRPC.User me = org.telegram.messenger.UserConfig.getInstance(0).getCurrentUser();
        return me != null && me.photo != null && me.photo.photo_id != 0;
    }

    @Test
    public void bobsProfileRunsBlacklistingToTheServerErrorAndItsChatButtonReturnsToTheChat() throws Exception {
        GatPersonalInfoActivity profile = openProfileFromChat(false);
        // The touch targets are plain View instances with click listeners. The second-to-last one
        // starts blacklisting.
        ArrayList<View> touches = views(profile.getFragmentView(), v -> v.getClass() == View.class && v.hasOnClickListeners());
        touches.get(touches.size() - 2).performClick();
        // Waits until the savingProfile flag is cleared and the error dialog is shown. The dialog
        // is dismissed so the next tap reaches the page.
        assertTrue(waitUntil(() -> !(Boolean) field(profile, "savingProfile") && dialog(profile) != null));
        profile.getVisibleDialog().dismiss();

        touches = views(profile.getFragmentView(), v -> v.getClass() == View.class && v.hasOnClickListeners());
        // The list is gathered again after the dialog closes, and its last entry is the chat
        // button. The original chat fragment must be back on top.
        touches.get(touches.size() - 1).performClick();
        idle();
        assertSame(chat, top(activity));
    }
}
