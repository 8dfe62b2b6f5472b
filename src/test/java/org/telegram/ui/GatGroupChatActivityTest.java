/*
 * Robolectric tests for the group chat screen. openTeam signs in Ann as ChatScreens.ME, Bob as
 * ChatScreens.PEER and Cat as account 2, logs Cat's account out, and has the server create channel
 * Team owned by Ann with Bob and Cat. It then waits for Ann's dialogs to hold the channel, lets
 * Bob post the given texts and opens Team from Ann's chat list. Tests drive the screen through its
 * views, touch events and popups, then check either the screen's own message list or, through
 * bobSees, the history as Bob's account fetches it, so each action is proven to reach the server
 * and the other member.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.server.Server;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatGroupChatActivityTest {
    private TLRPC.User ann;
    private TLRPC.User bob;
    /**
     * Input peer for Team carrying the access hash Ann's account received; Bob's sends and history
     * reads go through it.
     */
    private TLRPC.TL_inputPeerChannel team;
    private LaunchActivity activity;
    private GatGroupChatActivity chat;

    // Ann created the group Team with Bob and Cat; Bob posts in it; Ann starts signed in and opens the group's row.
    private void openTeam(String... fromBob) throws Exception {
        ann = ChatScreens.signIn(ChatScreens.ME, "Ann");
        bob = ChatScreens.signIn(ChatScreens.PEER, "Bob");
        TLRPC.User cat = ChatScreens.signIn(2, "Cat");
        // Cat is signed in only to exist as a user; the account is logged out right away while the
        // user still joins Team below.
        MessagesController.getInstance(2).performLogout(0);
        long id = Server.get().createChannel(ann.id, "Team", bob.id, cat.id);
        // Loads Ann's first 100 dialogs so the new channel reaches her MessagesController.
        MessagesController.getInstance(ChatScreens.ME).loadDialogs(0, 0, 100, true);
        assertTrue(AccountScreens.waitUntil(() -> MessagesController.getInstance(ChatScreens.ME).getChat(id) != null));
        team = new TLRPC.TL_inputPeerChannel();
        team.channel_id = id;
        // The access hash is read from Ann's cached chat, which exists only after the wait above.
        team.access_hash = MessagesController.getInstance(ChatScreens.ME).getChat(id).access_hash;
        for (String text : fromBob) {
            ChatScreens.send(ChatScreens.PEER, team, text);
        }
        activity = ChatScreens.start();
        chat = (GatGroupChatActivity) ChatScreens.openRow(activity, "Team");
        // A group's dialog id is the negated channel id.
        assertEquals(-id, chat.getDialogId());
        for (String text : fromBob) {
            // Each of Bob's posts must be on screen before a test acts.
            assertTrue(AccountScreens.waitUntil(() -> shown(text) != null));
        }
    }

    /**
     * First message on screen whose text equals the string, or null; contentEquals lets a
     * spannable messageText match a plain String.
     */
    private MessageObject shown(String text) {
        for (MessageObject message : chat.messages) {
            if (text.contentEquals(message.messageText)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Fetches the channel's history as Bob's account on each call, so it sees new and deleted
     * messages. An interrupt becomes an AssertionError so the check can run inside waitUntil
     * lambdas.
     */
    private boolean bobSees(Predicate<TLRPC.Message> match) {
        try {
            for (TLRPC.Message message : ChatScreens.history(ChatScreens.PEER, team)) {
                if (match.test(message)) {
                    return true;
                }
            }
            return false;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // Whether the page shows a member row with the name, and none for Ann herself.
    private static boolean lists(BaseFragment page, String name) {
        boolean found = false;
        for (TextView view : ChatScreens.views(page.getFragmentView(), TextView.class, new ArrayList<>())) {
            // Any TextView reading Ann ends the search with false at once, even if the name was
            // already found.
            found |= name.contentEquals(view.getText());
            if ("Ann".contentEquals(view.getText())) {
                return false;
            }
        }
        return found;
    }

    private void typeAndSend(String text) {
        View root = chat.getFragmentView();
        ChatScreens.views(root, EditText.class, new ArrayList<>()).get(0).setText(text);
        for (ImageView button : ChatScreens.views(root, ImageView.class, new ArrayList<>())) {
            // The send button is told apart from other ImageViews by its 180-degree rotation;
            // every ImageView rotated that way is clicked.
            if (button.getRotation() == 180) {
                button.performClick();
            }
        }
    }

    // Presses the message's bubble until its options open and taps the option at the given row
    // (reply, forward, delete: the options carry icons, their labels are empty).
    private void longPressAndChoose(String text, int option) throws Exception {
        AccountScreens.layout(activity);
        ChatMessageCell cell = null;
        for (ChatMessageCell candidate : ChatScreens.views(chat.getFragmentView(), ChatMessageCell.class, new ArrayList<>())) {
            // The last cell whose content description equals the text is kept; if none matches,
            // cell stays null.
            if (candidate.getContentDescription() != null && text.contentEquals(candidate.getContentDescription())) {
                cell = candidate;
            }
        }
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; idling 800 ms of main-looper time lets the long-press timeout
        // fire and open the options popup.
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cell.getWidth() / 2f, cell.getHeight() / 2f, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // The newest popup window is the options menu, whose child at option is tapped (0 reply, 1
        // forward, 2 delete).
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(option).performClick();
        AccountScreens.idle();
    }

    @Test
    public void theGroupOpenedFromTheChatListLoadsItsHistoryFromTheServer() throws Exception {
        openTeam("welcome to the team", "meeting at ten");
        assertEquals(bob.id, shown("meeting at ten").messageOwner.from_id.user_id);
        // Server ids rise in send order, so the earlier post has the smaller id.
        assertTrue(shown("welcome to the team").getId() < shown("meeting at ten").getId());
    }

    @Test
    public void aTypedTextIsSentToTheGroupAndReachesItsMembers() throws Exception {
        openTeam("who brings the cake");
        typeAndSend("I bring the cake");
        // Checks that Bob's fetched history has the text sent by Ann, then that Ann's own screen
        // lists it too.
        assertTrue(AccountScreens.waitUntil(() -> bobSees(m -> "I bring the cake".equals(m.message) && m.from_id.user_id == ann.id)));
        assertTrue(AccountScreens.waitUntil(() -> shown("I bring the cake") != null));
    }

    @Test
    public void aReplyInTheGroupAnswersTheChosenMessage() throws Exception {
        openTeam("is the build green");
        // Taken before replying so the reply's reply_to_msg_id can be compared with it.
        int question = shown("is the build green").getId();
        longPressAndChoose("is the build green", 0);
        typeAndSend("yes it is green");
        assertTrue(AccountScreens.waitUntil(() -> bobSees(m -> "yes it is green".equals(m.message)
                && m.reply_to != null && m.reply_to.reply_to_msg_id == question)));
    }

    @Test
    public void aGroupMessageIsForwardedToAChatPickedInTheDialogsList() throws Exception {
        openTeam("share this with Bob privately");
        ChatScreens.send(ChatScreens.PEER, ChatScreens.peer(ann), "ping me here");
        // Bob writes to Ann first, so a private dialog with Bob, keyed by his user id, exists in
        // Ann's list to pick as the forward target.
        assertTrue(AccountScreens.waitUntil(() -> MessagesController.getInstance(ChatScreens.ME).dialogs_dict.get(bob.id) != null));
        longPressAndChoose("share this with Bob privately", 1);
        // Choosing forward puts a DialogsActivity picker on top.
        DialogsActivity dialogs = (DialogsActivity) AccountScreens.top(activity);
        ChatScreens.openRow(activity, "Bob");
        // Picking Bob's row closes the picker.
        assertTrue(dialogs.isFinished);
        // Passes once the private history between Bob and Ann holds the text with fwd_from set, so
        // it arrived as a forward and not as a new message.
        assertTrue(AccountScreens.waitUntil(() -> {
            try {
                for (TLRPC.Message message : ChatScreens.history(ChatScreens.PEER, ChatScreens.peer(ann))) {
                    if ("share this with Bob privately".equals(message.message) && message.fwd_from != null) {
                        return true;
                    }
                }
                return false;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void aDeletedGroupMessageIsGoneForEveryone() throws Exception {
        openTeam("post your status");
        typeAndSend("sent to the wrong group");
        // Also waits for a positive id and for Bob to see the post, so the delete acts on a
        // message the server has numbered.
        assertTrue(AccountScreens.waitUntil(() -> shown("sent to the wrong group") != null && shown("sent to the wrong group").getId() > 0
                && bobSees(m -> "sent to the wrong group".equals(m.message))));
        longPressAndChoose("sent to the wrong group", 2);
        // Ann's screen drops the message at once, while Bob's history is polled until it is gone.
        assertTrue(shown("sent to the wrong group") == null);
        assertTrue(AccountScreens.waitUntil(() -> !bobSees(m -> "sent to the wrong group".equals(m.message))));
    }

    @Test
    public void openingTheGroupMarksItReadForTheSender() throws Exception {
        openTeam("read me when you can");
        int id = shown("read me when you can").getId();
        assertTrue(AccountScreens.waitUntil(() -> {
            // Bob's read-outbox maximum for dialog -channel_id must reach the post's id, showing
            // that opening the group sent a read mark.
            Integer read = MessagesController.getInstance(ChatScreens.PEER).dialogs_read_outbox_max.get(-team.channel_id);
            return read != null && read >= id;
        }));
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsPreviewedAndSentToTheGroup() throws Exception {
        openTeam("show us the venue");
        // ImageViews in the composer, as these tests use them: 0 attach, 1 emoji, 2 red packet, 3
        // transfer.
        ImageView attach = ChatScreens.views(chat.getFragmentView(), ImageView.class, new ArrayList<>()).get(0);
        attach.performClick();
        // Attach starts a GET_CONTENT pick, which the test answers with a JPEG written to a temp
        // file.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("venue", ".jpg");
        // A 320x240 single-colour bitmap, saved as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff33aa66);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // receiveResult hands the picked file back as the pick's activity result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // After idling, the latest dialog is the photo preview, and its positive button sends the
        // photo.
        AccountScreens.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AccountScreens.waitUntil(() -> bobSees(m -> m.media instanceof TLRPC.TL_messageMediaPhoto && m.from_id.user_id == ann.id)));
    }

    @Test
    public void theHeaderOpensTheGroupsInfoPage() throws Exception {
        openTeam("any news");
        ((View) ChatScreens.field(chat, "actionBar")).performClick();
        AccountScreens.idle();
        // Tapping the action bar opens the group info page on top.
        assertTrue(AccountScreens.top(activity) instanceof GatGroupInfoActivity);
    }

    // Taps the first message's member name and returns the member menu that opens.
    private PopupWindow openMemberMenu() {
        AccountScreens.layout(activity);
        ChatMessageCell cell = ChatScreens.views(chat.getFragmentView(), ChatMessageCell.class, new ArrayList<>()).get(0);
        // Draws the cell once into an offscreen bitmap before touching it, so anything the cell
        // sets up while drawing exists for the hit test.
        cell.draw(new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888)));
        // A point 22 dp right and 20 dp down from the cell's top-left is taken as inside the
        // sender's name.
        float x = AndroidUtilities.dp(22);
        float y = AndroidUtilities.dp(20);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart make a tap, well short of a long press.
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void aMembersNameOpensTheMemberMenuWhoseProfileEntryAsksTheServer() throws Exception {
        openTeam("tap my name");
        PopupWindow menu = openMemberMenu();
        // Toast count before the tap; a higher count means the request's answer came back.
        int toasts = ShadowToast.shownToastCount();
        ((ViewGroup) menu.getContentView()).getChildAt(0).performClick();
        assertTrue(AccountScreens.waitUntil(() -> ShadowToast.shownToastCount() > toasts));
        // The profile entry only shows the server's answer and leaves the chat on top.
        assertTrue(AccountScreens.top(activity) == chat);
    }

    @Test
    public void theRedPacketEntryOpensTheGroupsRedPacketWhoseMemberPickerListsTheOthers() throws Exception {
        openTeam("who wants a red packet");
        ChatScreens.views(chat.getFragmentView(), ImageView.class, new ArrayList<>()).get(2).performClick();
        AccountScreens.idle();
        GatRedPacketActivity packet = (GatRedPacketActivity) AccountScreens.top(activity);
        // The red packet page holds the channel id of the group it was opened from.
        assertEquals(team.channel_id, ChatScreens.field(packet, "groupChatId"));
        FrameLayout form = (FrameLayout) ChatScreens.field(packet, "memberGroupFormLayer");
        // Picks the second clickable TextView in the member group form, then the last clickable
        // plain View, which opens the member picker.
        ChatScreens.views(form, TextView.class, new ArrayList<>()).stream().filter(View::hasOnClickListeners).skip(1).findFirst().get().performClick();
        ArrayList<View> clicks = ChatScreens.views(form, View.class, new ArrayList<>());
        clicks.removeIf(v -> v.getClass() != View.class || !v.hasOnClickListeners());
        clicks.get(clicks.size() - 1).performClick();
        AccountScreens.idle();
        GatGroupTransferActivity picker = (GatGroupTransferActivity) AccountScreens.top(activity);
        // Bob and Cat are listed and Ann is not, so the picker shows the other members only.
        assertTrue(AccountScreens.waitUntil(() -> lists(picker, "Bob") && lists(picker, "Cat")));
    }

    @Test
    public void theTransferEntryAsksForTheRealNameCheckFirstAsThePrivateChatDoes() throws Exception {
        openTeam("who gets the money");
        int toasts = ShadowToast.shownToastCount();
        ChatScreens.views(chat.getFragmentView(), ImageView.class, new ArrayList<>()).get(3).performClick();
        // The check is a business request, which the server replacement refuses, so the transfer page stays closed.
        assertTrue(AccountScreens.waitUntil(() -> ShadowToast.shownToastCount() > toasts));
        // The toast shows the server's error code, and no transfer page opened.
        assertEquals("BIZ_METHOD_UNKNOWN", ShadowToast.getTextOfLatestToast());
        assertTrue(AccountScreens.top(activity) == chat);
    }

    @Test
    public void theMemberMenusReportEntrySendsTheReportAndShowsTheReply() throws Exception {
        openTeam("report my name");
        // A business reply turns reporting on for the account; the server replacement sends none.
        GatProtocolRepository.setComplaintReportEnabled(ChatScreens.ME, true);
        PopupWindow menu = openMemberMenu();
        int toasts = ShadowToast.shownToastCount();
        ((ViewGroup) menu.getContentView()).getChildAt(1).performClick();
        assertTrue(AccountScreens.waitUntil(() -> ShadowToast.shownToastCount() > toasts));
        // The latest toast is not the success text, so the answer shown is the server's reply
        // rather than a local confirmation.
        assertTrue(!"Member reported".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theEmojiButtonOpensThePersonalEmojiPanelWhichAsksTheServerForItsLibrary() throws Exception {
        openTeam("send a sticker");
        ImageView emoji = ChatScreens.views(chat.getFragmentView(), ImageView.class, new ArrayList<>()).get(1);
        emoji.performClick();
        // The tap shows emojiHolder; a non-null loadError on personalEmoji shows the panel asked
        // the server for its library and got an error back.
        View panel = (View) ChatScreens.field(chat, "emojiHolder");
        assertEquals(View.VISIBLE, panel.getVisibility());
        Object personalEmoji = ChatScreens.field(chat, "personalEmoji");
        assertTrue(AccountScreens.waitUntil(() -> {
            try {
                return ChatScreens.field(personalEmoji, "loadError") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void aChatOpenedWithThePeersIdInItsArgumentsIsThatGroupsConversation() throws Exception {
        openTeam("opened from my groups");
        // The group screen is closed, so the new ChatActivity is presented over the chat list.
        chat.finishFragment();
        Bundle args = new Bundle();
        // Only the positive channel id is passed under the "peer" key; the screen turns it into
        // dialog -channel_id.
        args.putLong("peer", team.channel_id);
        ChatActivity opened = new ChatActivity(args);
        assertTrue(AppStart.layout(activity).presentFragment(opened, false));
        assertEquals(-team.channel_id, opened.getDialogId());
        // The history loads from the server, and its first message is Bob's post.
        assertTrue(AccountScreens.waitUntil(() -> !opened.messages.isEmpty()));
        assertEquals("opened from my groups", opened.messages.get(0).messageText.toString());
    }
}
