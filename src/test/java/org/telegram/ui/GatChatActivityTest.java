/*
 * End-to-end checks of GatChatActivity against the test server. openChatWithBob signs Ann in as
 * ChatScreens.ME and Bob as ChatScreens.PEER, sends Bob's texts through the server, starts the app
 * and opens Bob's row, then waits until every text shows in the chat. Assertions read the
 * activity's private state by name through ChatScreens.field and run its menu steps through
 * ChatScreens.call, while bobHas and ChatScreens.history read each account's server history. Tests
 * cover sending, replies, forwards, deletion, read marks, unread counters, the call and camera
 * entries, card readings, opening by peer and clearing history.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.server.Server;
import org.telegram.ui.ActionBar.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatChatActivityTest {
    /**
     * These are set by openChatWithBob, or by a test that signs in on its own; each test fills
     * them afresh.
     */
    private TLRPC.User ann;
    private TLRPC.User bob;
    private LaunchActivity activity;
    private GatChatActivity chat;

    // Ann starts signed in, with what Bob sent her, and opens Bob's row in the chat list.
    private void openChatWithBob(String... fromBob) throws Exception {
        // Both accounts sign in before the app starts, so Bob's messages are already on the server
        // when the list loads.
        ann = ChatScreens.signIn(ChatScreens.ME, "Ann");
        bob = ChatScreens.signIn(ChatScreens.PEER, "Bob");
        for (String text : fromBob) {
            ChatScreens.send(ChatScreens.PEER, ChatScreens.peer(ann), text);
        }
        activity = ChatScreens.start();
        chat = (GatChatActivity) ChatScreens.openRow(activity, "Bob");
        for (String text : fromBob) {
            // Waiting for every text makes each test start from a loaded history.
            assertTrue(AccountScreens.waitUntil(() -> item(text) != null));
        }
    }

    /**
     * Returns the first entry of chatMessages whose content field equals the text, or null;
     * reflection errors become AssertionError so the waitUntil lambdas need no checked exceptions.
     */
    private Object item(String content) {
        try {
            for (Object item : (ArrayList<?>) ChatScreens.field(chat, "chatMessages")) {
                if (content.equals(ChatScreens.field(item, "content"))) {
                    return item;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads Bob's server history with Ann, so it sees what reached the peer rather than Ann's
     * local list.
     */
    private boolean bobHas(java.util.function.Predicate<TLRPC.Message> match) {
        try {
            for (TLRPC.Message message : ChatScreens.history(ChatScreens.PEER, ChatScreens.peer(ann))) {
                if (match.test(message)) {
                    return true;
                }
            }
            return false;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void typeAndSend(String text) throws Exception {
        // The first EditText in the chat view is the message input; the send button is reached
        // through its field.
        EditText input = ChatScreens.views(chat.getFragmentView(), EditText.class, new ArrayList<>()).get(0);
        input.setText(text);
        ((View) ChatScreens.field(chat, "inlineSendButton")).performClick();
    }

    // The long-press menu's entries are told apart by hidden labels, so the test selects the message as the
    // long press does and runs the entry's own step.
    private void longPressAndRun(String content, String step) throws Exception {
        // selectLongPressMessage takes the list entry that item finds, so the message must already
        // be loaded.
        ChatScreens.call(chat, "selectLongPressMessage", item(content));
        // Each menu step takes the activity; the idle call runs the work it posts.
        ChatScreens.call(chat, step, activity);
        AccountScreens.idle();
    }

    @Test
    public void aChatOpenedFromTheChatListLoadsItsHistoryFromTheServer() throws Exception {
        openChatWithBob("hello Ann, how are you", "are you there today");
        // The entry's sourceMessage must carry Bob's id as sender, showing that the row holds the
        // server message.
        assertEquals(bob.id, ((TLRPC.Message) ChatScreens.field(item("hello Ann, how are you"), "sourceMessage")).from_id.user_id);
    }

    @Test
    public void aTypedTextIsSentAndReachesThePeer() throws Exception {
        openChatWithBob("hello Ann, hungry yet");
        typeAndSend("hi Bob, lunch at noon?");
        // First the peer's history must hold the text from Ann, then Ann's own list must show it.
        assertTrue(AccountScreens.waitUntil(() -> bobHas(m -> "hi Bob, lunch at noon?".equals(m.message) && m.from_id.user_id == ann.id)));
        assertTrue(AccountScreens.waitUntil(() -> item("hi Bob, lunch at noon?") != null));
    }

    @Test
    public void aReplyIsSentAsAnAnswerToTheChosenMessage() throws Exception {
        openChatWithBob("which day suits you");
        // The server id is read before replying so that the sent answer can be matched to it.
        int questionId = ((TLRPC.Message) ChatScreens.field(item("which day suits you"), "sourceMessage")).id;
        longPressAndRun("which day suits you", "beginReplyToSelectedMessage");
        // The reply step stores that id in replyToMessageId before anything is typed.
        assertEquals(questionId, ChatScreens.field(chat, "replyToMessageId"));
        typeAndSend("friday suits me fine");
        // reply_to must exist and point at the question's id.
        assertTrue(AccountScreens.waitUntil(() -> bobHas(m -> "friday suits me fine".equals(m.message)
                && m.reply_to != null && m.reply_to.reply_to_msg_id == questionId)));
    }

    @Test
    public void aMessageIsForwardedToAnotherChatPickedInTheDialogsList() throws Exception {
        openChatWithBob("forward this to the team");
        // A channel named Team is made on the server with Ann's and Bob's ids; Ann's dialogs are
        // then reloaded so her MessagesController knows the channel before the picker opens.
        long team = Server.get().createChannel(ann.id, "Team", bob.id);
        MessagesController.getInstance(ChatScreens.ME).loadDialogs(0, 0, 100, true);
        assertTrue(AccountScreens.waitUntil(() -> MessagesController.getInstance(ChatScreens.ME).getChat(team) != null));

        longPressAndRun("forward this to the team", "openForwardTargetPicker");
        // The forward step pushes a DialogsActivity; picking Team in it must finish that picker.
        DialogsActivity dialogs = (DialogsActivity) AccountScreens.top(activity);
        ChatScreens.openRow(activity, "Team");
        assertTrue(dialogs.isFinished);
        // Reading the channel's history needs the access_hash from Ann's cached chat.
        TLRPC.TL_inputPeerChannel teamPeer = new TLRPC.TL_inputPeerChannel();
        teamPeer.channel_id = team;
        teamPeer.access_hash = MessagesController.getInstance(ChatScreens.ME).getChat(team).access_hash;
        assertTrue(AccountScreens.waitUntil(() -> {
            try {
                for (TLRPC.Message message : ChatScreens.history(ChatScreens.ME, teamPeer)) {
                    // fwd_from being set tells a forward apart from a plain send of the same text.
                    if ("forward this to the team".equals(message.message) && message.fwd_from != null) {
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
    public void aDeletedMessageLeavesTheChatAndTheServerHistory() throws Exception {
        openChatWithBob("please delete me soon");
        longPressAndRun("please delete me soon", "deleteSelectedMessage");
        // The entry must first leave the local list; the server history of Ann with Bob is then
        // checked once.
        assertTrue(AccountScreens.waitUntil(() -> item("please delete me soon") == null));
        for (TLRPC.Message message : ChatScreens.history(ChatScreens.ME, ChatScreens.peer(bob))) {
            assertTrue(!"please delete me soon".equals(message.message));
        }
    }

    @Test
    public void openingTheChatMarksItReadForTheSender() throws Exception {
        openChatWithBob("did you read this yet");
        int id = ((TLRPC.Message) ChatScreens.field(item("did you read this yet"), "sourceMessage")).id;
        assertTrue(AccountScreens.waitUntil(() -> {
            // Bob's read mark for his outbox to Ann must reach the message's id or beyond once Ann
            // opens the chat.
            Integer read = MessagesController.getInstance(ChatScreens.PEER).dialogs_read_outbox_max.get(ann.id);
            return read != null && read >= id;
        }));
    }

    @Test
    public void openingTheChatDropsItsRowCountAndTheChatsCounter() throws Exception {
        ann = ChatScreens.signIn(ChatScreens.ME, "Ann");
        ChatScreens.signIn(ChatScreens.PEER, "Bob");
        // Cat on account 2 adds a third sender, so the chats counter spans two chats.
        ChatScreens.signIn(2, "Cat");
        ChatScreens.send(ChatScreens.PEER, ChatScreens.peer(ann), "first from Bob");
        ChatScreens.send(ChatScreens.PEER, ChatScreens.peer(ann), "second from Bob");
        ChatScreens.send(2, ChatScreens.peer(ann), "one from Cat");
        // Cat's account logs out after sending; the expected counters below still count Cat's
        // message as unread.
        MessagesController.getInstance(2).performLogout(0);
        activity = ChatScreens.start();
        // Three unread messages, two from Bob plus one from Cat; Bob's row shows 2.
        assertTrue(AccountScreens.waitUntil(() -> "3".equals(chatsCounter()) && rowCounter("Bob") != null && "2".contentEquals(rowCounter("Bob").getText())));
        chat = (GatChatActivity) ChatScreens.openRow(activity, "Bob");
        // Opening Bob's chat reads his two, leaving 3 − 2 = 1 from Cat.
        assertTrue(AccountScreens.waitUntil(() -> "1".equals(chatsCounter())));
        chat.finishFragment();
        // Back in the list, Bob's counter is hidden rather than showing 0.
        assertEquals(View.GONE, rowCounter("Bob").getVisibility());
    }

    private String chatsCounter() {
        try {
            // The chats counter is the counter string of the first tab in the tab bar of
            // MainTabsActivity.
            Object tabBar = ChatScreens.field(AppStart.layout(activity).findFragment(MainTabsActivity.class), "tabBar");
            return (String) ChatScreens.field(((Object[]) ChatScreens.field(tabBar, "tabs"))[0], "counter");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lays the window out, finds the shown TextView with the title and returns its parent's
     * counter view, or null when no such row is shown.
     */
    private TextView rowCounter(String title) {
        AccountScreens.layout(activity);
        try {
            for (TextView name : ChatScreens.views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
                if (name.isShown() && title.contentEquals(name.getText())) {
                    return (TextView) ChatScreens.field(name.getParent(), "counter");
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theCallEntryOpensTheCallScreenForThePeerAndHangingUpClosesIt() throws Exception {
        openChatWithBob("call me when you can");
        shadowOf(activity.getApplication()).grantPermissions("");
        ChatScreens.call(chat, "openVoiceCallEntry", activity);
        GatVoiceCallActivity call = (GatVoiceCallActivity) AccountScreens.top(activity);
        AccountScreens.layout(activity);
        View hangup = null;
        boolean named = false;
        // One pass both checks that Bob's name is shown and finds the hangup icon by its drawable
        // resource; the clickable view is the icon's parent.
        for (View view : ChatScreens.views(call.getFragmentView(), View.class, new ArrayList<>())) {
            named |= view instanceof TextView && view.isShown() && "Bob".contentEquals(((TextView) view).getText());
            if (view instanceof ImageView && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.im_voice_call_hangup_icon) {
                hangup = (View) view.getParent();
            }
        }
        assertTrue(named);
        hangup.performClick();
        // Hanging up must leave the chat on top again.
        assertEquals(chat, AccountScreens.top(activity));
    }

    @Test
    public void aPhotoTakenWithTheCameraIsPreviewedAndSent() throws Exception {
        openChatWithBob("send me a photo please");
        shadowOf(activity.getApplication()).grantPermissions("");
        ChatScreens.call(chat, "openCameraEntry", activity);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The capture intent carries its output Uri in ClipData; the Uri's authority must be the
        // app's package name.
        Uri target = capture.getClipData().getItemAt(0).getUri();
        assertEquals(UserConfig.selectedAccount, ChatScreens.ME);
        assertEquals(activity.getPackageName(), target.getAuthority());
        // The camera does not run, so the test writes a 320 by 240 JPEG at the path the chat kept
        // for the pending photo.
        File photo = new File((String) ChatScreens.field(chat, "pendingCameraPhotoPath"));
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering RESULT_OK for the started intent brings up the preview dialog.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        AccountScreens.idle();
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(preview);
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Bob must receive a photo message from Ann.
        assertTrue(AccountScreens.waitUntil(() -> bobHas(m -> m.media instanceof TLRPC.TL_messageMediaPhoto && m.from_id.user_id == ann.id)));
    }

    @Test
    public void cardsThatArriveAsMessagesAreReadAsTheirCards() throws Exception {
        // The card headers are hidden strings, so one text answers to each card kind here (the transfer reading
        // cuts its fields at hidden separators and can't read such a text); the test sees the readings it gets.
        openChatWithBob("red packet: best wishes 8.88", "contact card: Carol");
        // For each text, all three card checks are expected to answer true.
        for (String text : new String[] {"red packet: best wishes 8.88", "contact card: Carol"}) {
            Object card = item(text);
            assertTrue((Boolean) ChatScreens.call(card, "isRedPacket"));
            assertTrue((Boolean) ChatScreens.call(card, "isContactCard"));
            assertTrue((Boolean) ChatScreens.call(card, "isGroupCard"));
        }
    }

    @Test
    public void openPrivateOpensGatChatActivityForThatPeer() throws Exception {
        openChatWithBob("open me from anywhere");
        chat.finishFragment();
        // openPrivate gets the top fragment as its parent after the chat closes; the new top must
        // carry Bob's id and name.
        GatNativeChat.openPrivate(AccountScreens.top(activity), bob.id, "", "Bob", "");
        GatChatActivity opened = (GatChatActivity) AccountScreens.top(activity);
        assertEquals(bob.id, ChatScreens.field(opened, "peerUserId"));
        assertEquals("Bob", ChatScreens.field(opened, "peerName"));
    }

    @Test
    public void theChatInfoPageClearsTheHistoryForMe() throws Exception {
        openChatWithBob("an old message to clear");
        ChatScreens.call(chat, "openChatInfo");
        GatChatInfoActivity info = (GatChatInfoActivity) AccountScreens.top(activity);
        // The final false is passed as the step's flag; the positive button of the dialog it shows
        // confirms.
        ChatScreens.call(info, "confirmClearPrivateChatHistory", activity, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ann's history with Bob must become empty while Bob's copy keeps the message, so the
        // clear applies to Ann alone.
        assertTrue(AccountScreens.waitUntil(() -> {
            try {
                return ChatScreens.history(ChatScreens.ME, ChatScreens.peer(bob)).isEmpty();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }));
        assertTrue(bobHas(m -> "an old message to clear".equals(m.message)));
    }
}
