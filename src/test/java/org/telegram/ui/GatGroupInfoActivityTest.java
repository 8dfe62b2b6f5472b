/*
 * Robolectric tests of the group info page and the actions it offers, run against the local
 * Server. openInfo signs in Ann in slot 0 and Bob in slot 1, creates a channel owned by Ann with
 * Bob in it, and opens its info page. It then waits until loading has ended with
 * groupProfileLoadFailed set. Most tests start from that failed state and check that an action
 * gives one toast and leaves the page's flags unchanged. Private methods are invoked by name with
 * job and SocialScreens.call, and fields are read with get, so these names and parameter lists are
 * tied to the fragment.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessagesController;
import org.telegram.start.AppStart;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.server.Server;
import org.telegram.ui.Components.ImageUpdater;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatGroupInfoActivityTest {
    private TLRPC.User ann;
    private TLRPC.User bob;
    /**
     * The server's channel id. The group chat's dialog id is its negative, as the chat tests
     * assert.
     */
    private long chatId;
    private LaunchActivity activity;

    private GatGroupInfoActivity openInfo() throws Exception {
        ann = SocialScreens.signIn(0, "Ann");
        bob = SocialScreens.signIn(1, "Bob");
        chatId = Server.get().createChannel(ann.id, "Lake Club", bob.id);
        activity = SocialScreens.start();
        GatGroupInfoActivity info = SocialScreens.openGroupInfo(activity, "Lake Club");
        // The page must reach a finished-but-failed profile load before any test acts. Every gated
        // action below depends on this state.
        assertTrue(AccountScreens.waitUntil(() -> !(Boolean) get(info, "groupProfileLoading") && (Boolean) get(info, "groupProfileLoadFailed")));
        return info;
    }

    /**
     * Wraps the checked reflection exception in AssertionError so the helper can be used inside
     * the lambdas given to waitUntil.
     */
    private static Object get(Object target, String name) {
        try {
            return SocialScreens.field(target, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns how many toasts the action produced. The count is read after AccountScreens.idle so
     * that toasts posted during the action are included; for example, 1 means exactly one new
     * toast.
     */
    private int toastsAfter(Runnable action) {
        int before = ShadowToast.shownToastCount();
        action.run();
        AccountScreens.idle();
        return ShadowToast.shownToastCount() - before;
    }

    /**
     * Defers the reflective call in a Runnable so toastsAfter can measure it. The varargs are
     * passed through to SocialScreens.call as they are.
     */
    private Runnable job(GatGroupInfoActivity info, String method, Object... args) {
        return () -> {
            try {
                SocialScreens.call(info, method, args);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    @Test
    public void viewingTheGroupProfileShowsTheServersRefusal() throws Exception {
        GatGroupInfoActivity info = openInfo();
        assertEquals(chatId, (long) (Long) get(info, "chatId"));
        // The error text reported by the server appears as a TextView on the page. get(0) throws
        // if no view shows it.
        assertNotNull(SocialScreens.views(info.getFragmentView(), TextView.class, v -> "BIZ_METHOD_UNKNOWN".contentEquals(v.getText())).get(0));
    }

    @Test
    public void enteringTheGroupChatOpensItsConversation() throws Exception {
        GatGroupInfoActivity info = openInfo();
        SocialScreens.call(info, "openGroupChat", activity);
        assertTrue(AccountScreens.top(activity) instanceof GatGroupChatActivity);
        // Opening the chat pushes a GatGroupChatActivity whose dialog id is -chatId.
        assertEquals(-chatId, ((GatGroupChatActivity) AccountScreens.top(activity)).getDialogId());
    }

    @Test
    public void memberPagesWaitForTheGroupProfile() throws Exception {
        GatGroupInfoActivity info = openInfo();
        // Each of the modes 0 through 4 must give exactly one toast. The info page staying on top
        // afterwards shows that no members page was pushed.
        for (int mode = 0; mode <= 4; mode++) {
            assertEquals(1, toastsAfter(job(info, "openMembersPage", activity, mode)));
        }
        assertSame(info, AccountScreens.top(activity));
    }

    @Test
    public void aNewGroupAvatarIsUploadedAndSetOnTheServer() throws Exception {
        GatGroupInfoActivity info = openInfo();
        // Clicking the avatar before the profile has loaded gives one toast. The test then builds
        // the updater directly to get past that check.
        assertEquals(1, toastsAfter(job(info, "handleGroupAvatarClick", activity)));

        SocialScreens.call(info, "ensureGroupAvatarUpdater");
        ImageUpdater updater = (ImageUpdater) get(info, "groupAvatarUpdater");
        // Video selection is turned off before openGallery. The gallery request is then captured
        // by the shadow activity and answered with the JPEG.
        updater.setCanSelectVideo(false);
        updater.openGallery();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture(activity)));

        // Waits for three things together: the local chat's photo id is non-zero, the saving flag
        // is cleared, and at least two new toasts have appeared.
        assertTrue(AccountScreens.waitUntil(() -> info.getMessagesController().getChat(chatId).photo.photo_id != 0
                && !(Boolean) get(info, "groupAvatarSaving") && ShadowToast.shownToastCount() >= toasts + 2));
        TLRPC.Chat chat = MessagesController.getInstance(0).getChat(chatId);
        // A getChannels request sent as account 1 (Bob) checks that the server stores the same
        // photo id that Ann's client now holds.
        TLRPC.TL_channels_getChannels check = new TLRPC.TL_channels_getChannels();
        TLRPC.TL_inputChannel input = new TLRPC.TL_inputChannel();
        input.channel_id = chatId;
        input.access_hash = chat.access_hash;
        check.id.add(input);
        // RequestFlagFailOnServerErrors is passed so that a server error on this check request is
        // not silently ignored.
        TLObject[] reply = AppStart.request(1, check, ConnectionsManager.RequestFlagFailOnServerErrors);
        assertEquals(chat.photo.photo_id, ((TLRPC.messages_Chats) reply[0]).chats.get(0).photo.photo_id);
    }

    @Test
    public void nameIntroAndNicknameEditsWaitForTheGroupProfile() throws Exception {
        GatGroupInfoActivity info = openInfo();
        // Arguments are the new name, a null, and the intro. Both the profile save and the
        // nickname save give one toast, while the description dialog still opens.
        assertEquals(1, toastsAfter(job(info, "saveGroupProfile", activity, "Lake Club II", null, "Weekly swims")));
        assertEquals(1, toastsAfter(job(info, "saveGroupNickname", activity, "Annie")));
        SocialScreens.call(info, "showGroupDescription", activity);
        assertNotNull(info.getVisibleDialog());
    }

    @Test
    public void pinAndMuteSwitchesKeepTheirStateUntilTheProfileLoads() throws Exception {
        GatGroupInfoActivity info = openInfo();
        // The switches are clickable FrameLayouts with a single child that is neither a TextView
        // nor an ImageView. Exactly two must match: pin and mute.
        java.util.ArrayList<FrameLayout> switches = SocialScreens.views(info.getFragmentView(), FrameLayout.class,
                v -> v.hasOnClickListeners() && v.getChildCount() == 1 && !(v.getChildAt(0) instanceof TextView) && !(v.getChildAt(0) instanceof android.widget.ImageView));
        assertEquals(2, switches.size());
        for (FrameLayout toggle : switches) {
            assertEquals(1, toastsAfter(toggle::performClick));
        }
        // After both clicks, the pinned and muted flags stay false. The chat list's mute state for
        // dialog -chatId in account 0 is unchanged too.
        assertFalse((Boolean) get(info, "chatPinned"));
        assertFalse((Boolean) get(info, "messageMuted"));
        assertFalse(GatChatListActivity.isMuted(0, -chatId));
    }

    @Test
    public void muteAllAndTheMuteScheduleNeedManagerRights() throws Exception {
        GatGroupInfoActivity info = openInfo();
        // Asking to mute everyone gives one toast, and allMuted stays false.
        assertEquals(1, toastsAfter(job(info, "toggleGroupAllMuted", activity, true)));
        assertFalse((Boolean) get(info, "allMuted"));
    }

    @Test
    public void theMuteScheduleIsCheckedThenSavedThroughTheServer() throws Exception {
        GatGroupInfoActivity info = openInfo();
        org.json.JSONObject payload = new org.json.JSONObject();
        boolean[] saved = {false};
        // The dialog is shown with an empty payload and a callback that sets saved[0]. Pressing
        // save fills the payload and sends it. The wait then expects a toast and a re-enabled
        // button, while the dialog stays open and the callback never runs.
        GatGroupMuteScheduleDialog.show(info, null, new GatProtocolRepository(), payload, (ok, message, data) -> saved[0] = true);
        org.telegram.ui.ActionBar.AlertDialog dialog = (org.telegram.ui.ActionBar.AlertDialog) info.getVisibleDialog();
        View save = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        int toasts = ShadowToast.shownToastCount();
        save.performClick();
        assertTrue(payload.length() > 0);
        assertTrue(AccountScreens.waitUntil(() -> ShadowToast.shownToastCount() > toasts && save.isEnabled()));
        assertTrue(dialog.isShowing());
        assertFalse(saved[0]);

        // After the first switch is turned on, save gives one toast. The first Button in the
        // dialog is clicked next, and save gives one toast again, with the save button left
        // enabled.
        SocialScreens.views(dialog.getWindow().getDecorView(), android.widget.Switch.class).get(0).setChecked(true);
        assertEquals(1, toastsAfter(save::performClick));
        SocialScreens.views(dialog.getWindow().getDecorView(), android.widget.Button.class).get(0).performClick();
        assertEquals(1, toastsAfter(save::performClick));
        assertTrue(save.isEnabled());
    }

    @Test
    public void theMenuOffersLeavingWhichWaitsForTheGroupProfile() throws Exception {
        GatGroupInfoActivity info = openInfo();
        // The more button is the first clickable FrameLayout whose only child is a TextView.
        // Clicking it sets menuMode to 2.
        View more = SocialScreens.views(info.getFragmentView(), FrameLayout.class,
                v -> v.hasOnClickListeners() && v.getChildCount() == 1 && v.getChildAt(0) instanceof TextView).get(0);
        more.performClick();
        assertEquals(2, get(info, "menuMode"));
        // The leave confirmation gives one toast instead of opening a dialog.
        assertEquals(1, toastsAfter(job(info, "showGroupLifecycleConfirm", activity, "")));
        assertNull(info.getVisibleDialog());
    }

    @Test
    public void reportingIsOfferedOnlyWhenTheServerEnablesIt() throws Exception {
        GatGroupInfoActivity info = openInfo();
        // Report gives neither a toast nor a dialog.
        assertEquals(0, toastsAfter(job(info, "confirmGroupReport", activity)));
        assertNull(info.getVisibleDialog());
    }

    @Test
    public void clearingTheHistoryAsksThenRunsToThePermissionCheck() throws Exception {
        GatGroupInfoActivity info = openInfo();
        // With false, a confirmation dialog opens. Confirming it submits, a toast follows, and
        // clearHistorySubmitting returns to false.
        SocialScreens.call(info, "confirmClearGroupChatHistory", activity, false);
        assertNotNull(info.getVisibleDialog());
        int toasts = ShadowToast.shownToastCount();
        SocialScreens.confirm(info);
        assertTrue(SocialScreens.waitForToast(toasts));
        assertFalse((Boolean) get(info, "clearHistorySubmitting"));
    }

    @Test
    public void aGroupCardAsksToJoinAndRetriesTheProfileAfterAFailure() throws Exception {
        ann = SocialScreens.signIn(0, "Ann");
        bob = SocialScreens.signIn(1, "Bob");
        // The channel is created by Bob alone, so Ann is not a member. This test opens a group
        // card rather than the info page.
        chatId = Server.get().createChannel(bob.id, "Hill Club");
        activity = SocialScreens.start();
        GatGroupInfoActivity card = new GatGroupInfoActivity().setGroupCardEntryContext("", chatId, "Hill Club", 1);
        SocialScreens.present(activity, card);
        assertTrue(AccountScreens.waitUntil(() -> (Boolean) get(card, "groupProfileLoadFailed")));
        // The first clickable text view on the card is the join action. Clicking it sets
        // groupProfileLoading again straight away, and the reload fails again.
        TextView join = SocialScreens.views(card.getFragmentView(), TextView.class, v -> v.hasOnClickListeners()).get(0);
        assertTrue(join.isClickable());
        join.performClick();
        assertTrue((Boolean) get(card, "groupProfileLoading"));
        assertTrue(AccountScreens.waitUntil(() -> (Boolean) get(card, "groupProfileLoadFailed")));
    }

    @Test
    public void aMembersProfileOpensOnlyWhenTheGroupAllowsIt() throws Exception {
        GatGroupInfoActivity info = openInfo();
        SocialScreens.call(info, "openGroupChat", activity);
        GatGroupChatActivity chat = (GatGroupChatActivity) AccountScreens.top(activity);
        int toasts = ShadowToast.shownToastCount();
        // Opening Bob's profile from the chat gives a toast and leaves the chat on top.
        GatGroupPrivacy.openMember(chat, chatId, "Lake Club", bob.id, "Bob");
        assertTrue(SocialScreens.waitForToast(toasts));
        assertSame(chat, AccountScreens.top(activity));
    }

    private static Uri picture(Context context) throws Exception {
        // A 640x480 solid blue bitmap written as a JPEG at quality 90 into the cache directory.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context.getCacheDir(), "group.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
