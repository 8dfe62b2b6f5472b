/*
 * Robolectric tests for the friends tab (tab 4). openTab signs in Ann and Bob and has Bob send Ann
 * a message, so Ann's chats contain him. It then sets mutual_contact on Ann's cached copy of Bob,
 * which decides whether he appears in the tab's fallback friend list built from mutual contacts
 * among the chats. Tests then drive the list, search field, top-right menu, shortcuts and request
 * badge through their views, reading private fields by reflection.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;
import org.telegram.start.AppStart;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatFriendsActivityTest {
    private TLRPC.User bob;
    private LaunchActivity activity;

    /** Ann signs in; Bob writes to her, so the chat list knows him; tab 4 opens. */
    private GatFriendsActivity openTab(boolean bobIsMutualContact) throws Exception {
        TLRPC.User ann = SocialScreens.signIn(0, "Ann");
        bob = SocialScreens.signIn(1, "Bob");
        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        send.peer = new TLRPC.TL_inputPeerUser();
        send.peer.user_id = ann.id;
        send.peer.access_hash = ann.access_hash;
        send.message = "hi Ann";
        send.random_id = Utilities.random.nextLong();
        // Bob sends as account 1 straight through AppStart, so the message exists on the server
        // before Ann's app starts.
        AppStart.request(1, send, ConnectionsManager.RequestFlagFailOnServerErrors);
        activity = SocialScreens.start();
        // Waits until Ann's account has Bob cached; the flag below is set on that cached object,
        // so it must exist first.
        assertTrue(AccountScreens.waitUntil(() -> MessagesController.getInstance(0).getUser(bob.id) != null));
        // The server keeps no contact lists: Ann's copy of Bob is marked as her mutual contact, as a contacts reply would.
        MessagesController.getInstance(0).getUser(bob.id).mutual_contact = bobIsMutualContact;
        GatFriendsActivity friends = SocialScreens.friendsTab(activity);
        assertNotNull(friends);
        return friends;
    }

    /**
     * Lays the activity out first so the RecyclerView's adapter and children reflect the latest
     * data.
     */
    private RecyclerView list(GatFriendsActivity friends) {
        SocialScreens.layout(activity);
        return SocialScreens.views(friends.getFragmentView(), RecyclerView.class).get(0);
    }

    /**
     * Compares the adapter's item count rather than laid-out children, so off-screen rows still
     * count.
     */
    private boolean shows(GatFriendsActivity friends, int rows) {
        return list(friends).getAdapter().getItemCount() == rows;
    }

    @Test
    public void theFriendListFallsBackToMutualContactsAmongTheChats() throws Exception {
        GatFriendsActivity friends = openTab(true);
        // One row, Bob, and the empty text hidden.
        assertTrue(AccountScreens.waitUntil(() -> shows(friends, 1)));
        TextView empty = (TextView) SocialScreens.field(friends, "emptyText");
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void chatsWithoutMutualContactsLeaveTheListEmpty() throws Exception {
        GatFriendsActivity friends = openTab(false);
        // friendFallbackActive shows the chat-based fallback ran; idling the main looper 10
        // seconds lets pending loads finish before loadingFriends is checked.
        assertTrue(AccountScreens.waitUntil(() -> (Boolean) get(friends, "friendFallbackActive")));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(false, get(friends, "loadingFriends"));
        assertTrue(shows(friends, 0));
        assertEquals(View.VISIBLE, ((TextView) SocialScreens.field(friends, "emptyText")).getVisibility());
    }

    @Test
    public void searchingFiltersFriendsByName() throws Exception {
        GatFriendsActivity friends = openTab(true);
        assertTrue(AccountScreens.waitUntil(() -> shows(friends, 1)));
        EditText search = SocialScreens.views(friends.getFragmentView(), EditText.class).get(0);
        // Lowercase "bo" still matches Bob, so the filter ignores case; "zed" matches nothing and
        // clearing the text restores the one row.
        search.setText("bo");
        assertTrue(shows(friends, 1));
        search.setText("zed");
        assertTrue(shows(friends, 0));
        search.setText("");
        assertTrue(shows(friends, 1));
    }

    @Test
    public void aFriendOpensTheirPrivateChat() throws Exception {
        GatFriendsActivity friends = openTab(true);
        assertTrue(AccountScreens.waitUntil(() -> list(friends).getChildCount() == 1));
        // The first clickable view in the first row is the friend card, which opens the private
        // chat.
        ArrayList<View> card = SocialScreens.views(list(friends).getChildAt(0), View.class, View::hasOnClickListeners);
        card.get(0).performClick();
        assertTrue(AccountScreens.top(activity) instanceof GatChatActivity);
    }

    @Test
    public void theTopRightMenuOpensAddFriend() throws Exception {
        GatFriendsActivity friends = openTab(false);
        // The menu hit area is the first view whose class is exactly View and that has a click
        // listener.
        View menuHit = SocialScreens.views(friends.getFragmentView(), View.class, v -> v.hasOnClickListeners() && v.getClass() == View.class).get(0);
        menuHit.performClick();
        FrameLayout overlay = (FrameLayout) SocialScreens.field(friends, "menuOverlayLayer");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ArrayList<View> hits = SocialScreens.views(overlay, View.class, View::hasOnClickListeners);
        // The last clickable view in the overlay is the add-friend entry; choosing it also hides
        // the overlay.
        hits.get(hits.size() - 1).performClick();
        assertTrue(AccountScreens.top(activity) instanceof GatAddFriendActivity);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void shortcutsOpenTheFriendSubpages() throws Exception {
        GatFriendsActivity friends = openTab(false);
        FrameLayout shortcuts = (FrameLayout) SocialScreens.field(friends, "shortcutGroup");
        // Exactly five shortcuts; each opens a subpage, and finishing it returns to the main tabs,
        // so MainTabsActivity is on top after the loop.
        ArrayList<FrameLayout> items = SocialScreens.views(shortcuts, FrameLayout.class, View::hasOnClickListeners);
        assertEquals(5, items.size());
        for (FrameLayout item : items) {
            item.performClick();
            assertTrue(AccountScreens.top(activity) instanceof GatFriendSubpageActivity);
            AccountScreens.top(activity).finishFragment();
        }
        assertSame(AppStart.layout(activity).findFragment(MainTabsActivity.class), AccountScreens.top(activity));
    }

    @Test
    public void theRequestBadgeFollowsTheCountTheRequestsPagePosts() throws Exception {
        GatFriendsActivity friends = openTab(false);
        TextView badge = (TextView) SocialScreens.field(friends, "friendRequestBadge");
        assertEquals(View.GONE, badge.getVisibility());
        // A posted count of 3 shows the badge with "3" and a count of 0 hides it; idle runs the
        // posted UI work before each check.
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.friendRequestBadgeChanged, 3);
        AccountScreens.idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.friendRequestBadgeChanged, 0);
        AccountScreens.idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    /**
     * Wraps reflection failures in AssertionError so waitUntil lambdas can call it.
     */
    private static Object get(Object target, String name) {
        try {
            return SocialScreens.field(target, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
