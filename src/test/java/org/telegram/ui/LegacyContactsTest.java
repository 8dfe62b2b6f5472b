/*
 * Covers the contact list and group list reached from GatFriendSubpageActivity. fromPage signs in
 * Ann on account 0 and Bob on account 1, and creates one channel owned by each with the other as
 * member. It starts the app, presents the subpage in the given mode and taps its first clickable
 * ImageView. Contact tests then feed Bob into account 0's contacts and post contactsDidLoad by
 * hand. Group tests wait for both channels to reach the list.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.server.Server;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.Components.RecyclerListView;

/** The contact list and group list that the friend requests and my groups pages open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LegacyContactsTest {
    /**
     * Account 0's user; the screens under test belong to this account.
     */
    private TLRPC.User ann;
    /**
     * Account 1's user; he becomes Ann's contact and owns the Hill Club channel.
     */
    private TLRPC.User bob;
    private LaunchActivity activity;

    private void fromPage(int mode, Class<?> expected) throws Exception {
        ann = SocialScreens.signIn(0, "Ann");
        bob = SocialScreens.signIn(1, "Bob");
        // Two channels, one created from each side, so Ann's group list should hold exactly two
        // entries.
        Server.get().createChannel(ann.id, "Lake Club", bob.id);
        Server.get().createChannel(bob.id, "Hill Club", ann.id);
        activity = SocialScreens.start();
        GatFriendSubpageActivity page = new GatFriendSubpageActivity(mode);
        SocialScreens.present(activity, page);
        // The first clickable ImageView on the subpage is the entry that opens the mode's list
        // screen.
        SocialScreens.views(page.getFragmentView(), ImageView.class, View::hasOnClickListeners).get(0).performClick();
        assertTrue(expected.isInstance(AccountScreens.top(activity)));
    }

    private RecyclerListView list() {
        // Lays out the activity first, so visibility and child views reflect the latest data.
        SocialScreens.layout(activity);
        return SocialScreens.views(AccountScreens.top(activity).getFragmentView(), RecyclerListView.class).get(0);
    }

    @Test
    public void newFriendsListsTheAccountsContacts() throws Exception {
        fromPage(GatFriendSubpageActivity.MODE_REQUESTS, NewFriendsActivity.class);
        // With no contacts loaded the list is hidden rather than shown empty.
        assertEquals(View.GONE, list().getVisibility());
        TLRPC.TL_contact contact = new TLRPC.TL_contact();
        contact.user_id = bob.id;
        // Contacts are added straight to the controller's list. The user is also put into
        // MessagesController so the row can resolve Bob's details.
        ContactsController.getInstance(0).contacts.add(contact);
        AccountScreens.top(activity).getMessagesController().putUser(bob, false);
        // The screen only refreshes on this notification, so posting it and idling is what brings
        // the list back.
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.contactsDidLoad);
        AccountScreens.idle();
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void aContactOpensTheirProfile() throws Exception {
        fromPage(GatFriendSubpageActivity.MODE_REQUESTS, NewFriendsActivity.class);
        TLRPC.TL_contact contact = new TLRPC.TL_contact();
        contact.user_id = bob.id;
        ContactsController.getInstance(0).contacts.add(contact);
        AccountScreens.top(activity).getMessagesController().putUser(bob, false);
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.contactsDidLoad);
        AccountScreens.idle();
        RecyclerListView list = list();
        // The first visible child is Bob's row, the only contact.
        SocialScreens.tap(list, list.getChildAt(0));
        assertTrue(AccountScreens.top(activity) instanceof GatPersonalInfoActivity);
    }

    @Test
    public void thePlusButtonOpensAddFriend() throws Exception {
        fromPage(GatFriendSubpageActivity.MODE_REQUESTS, NewFriendsActivity.class);
        ((ActionBarMenu) SocialScreens.views(AppStart.layout(activity), ActionBarMenu.class).get(0)).getChildAt(0).performClick();
        assertTrue(AccountScreens.top(activity) instanceof GatAddFriendActivity);
    }

    @Test
    public void myGroupsListsAndSearchesTheGroupsOfTheChatList() throws Exception {
        fromPage(GatFriendSubpageActivity.MODE_GROUPS, MyGroupsActivity.class);
        MyGroupsActivity groups = (MyGroupsActivity) AccountScreens.top(activity);
        // Groups arrive from the chat list asynchronously, so the test waits until both channels
        // are counted.
        assertTrue(AccountScreens.waitUntil(() -> list().getAdapter().getItemCount() == 2));
        SocialScreens.views(groups.getFragmentView(), EditText.class).get(0).setText("hill");
        // Lowercase "hill" is expected to match "Hill Club" only.
        assertEquals(1, list().getAdapter().getItemCount());
        SocialScreens.views(groups.getFragmentView(), EditText.class).get(0).setText("sea");
        // A query with no match hides the list entirely.
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void aGroupOpensItsChat() throws Exception {
        fromPage(GatFriendSubpageActivity.MODE_GROUPS, MyGroupsActivity.class);
        MyGroupsActivity groups = (MyGroupsActivity) AccountScreens.top(activity);
        assertTrue(AccountScreens.waitUntil(() -> list().getAdapter().getItemCount() == 2));
        RecyclerListView list = list();
        SocialScreens.tap(list, list.getChildAt(0));
        assertTrue(AccountScreens.top(activity) instanceof ChatActivity);
        long dialogId = ((ChatActivity) AccountScreens.top(activity)).getDialogId();
        // Group and channel dialogs use negative ids. The opened id must also appear in the
        // controller's groups-only dialog list.
        assertTrue(dialogId < 0);
        assertTrue(groups.getMessagesController().dialogsGroupsOnly.stream().anyMatch(d -> d.id == dialogId));
    }
}
