/*
 * Robolectric tests for the friend subpage in its requests, groups, blacklist and blocked modes.
 * open signs in Ann as account 0 and Bob as account 1, has the server create the channel Lake Club
 * owned by Ann with Bob as member, starts the app and presents the page. Private handlers are
 * invoked by reflection through SocialScreens.call, and flags are read through
 * SocialScreens.field. Most tests check that savingAction is set while a request runs and that the
 * server's answer, mostly a refusal, shows up as a modal on the page.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.server.Server;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatFriendSubpageActivityTest {
    /**
     * Set by open; tests pass these ids and names to the page's handlers.
     */
    private TLRPC.User ann;
    private TLRPC.User bob;
    private LaunchActivity activity;

    private GatFriendSubpageActivity open(int mode) throws Exception {
        ann = SocialScreens.signIn(0, "Ann");
        bob = SocialScreens.signIn(1, "Bob");
        Server.get().createChannel(ann.id, "Lake Club", bob.id);
        activity = SocialScreens.start();
        GatFriendSubpageActivity page = new GatFriendSubpageActivity(mode);
        SocialScreens.present(activity, page);
        return page;
    }

    /**
     * Calls a page method by reflection and checks the request life cycle: savingAction is true
     * right after the call, so the request is still pending, and it is cleared once the answer's
     * modal shows. The modal is dismissed so a following call can show and detect its own.
     */
    private void requestThenModal(GatFriendSubpageActivity page, String method, Object... args) throws Exception {
        SocialScreens.call(page, method, args);
        assertTrue((Boolean) SocialScreens.field(page, "savingAction"));
        assertTrue(AccountScreens.waitUntil(() -> SocialScreens.modalShown(page)));
        assertFalse((Boolean) SocialScreens.field(page, "savingAction"));
        page.getVisibleDialog().dismiss();
    }

    @Test
    public void friendRequestsStayLoadingWhenTheServerRefusesTheList() throws Exception {
        // Starts at -1 so any badge post, even a count of 0, would change it.
        int[] badge = {-1};
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> badge[0] = (Integer) args[0];
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.friendRequestBadgeChanged);
        GatFriendSubpageActivity page = open(GatFriendSubpageActivity.MODE_REQUESTS);
        // The condition never holds, so waitUntil runs out its wait, giving the refused list
        // request time to come back.
        AccountScreens.waitUntil(() -> false);
        // With the list refused, the page neither marks its data loaded nor posts a badge count.
        assertFalse((Boolean) SocialScreens.field(page, "requestDataLoaded"));
        assertEquals(-1, badge[0]);
    }

    @Test
    public void acceptingOrRejectingARequestShowsTheServersAnswer() throws Exception {
        GatFriendSubpageActivity page = open(GatFriendSubpageActivity.MODE_REQUESTS);
        // Accepting (true) and then rejecting (false) Bob each send one request and show one
        // answer.
        requestThenModal(page, "handleFriendRequest", activity, bob.id, "Bob", true);
        requestThenModal(page, "handleFriendRequest", activity, bob.id, "Bob", false);
    }

    @Test
    public void myGroupsFallBackToTheChatListAndOpenTheGroupChat() throws Exception {
        GatFriendSubpageActivity page = open(GatFriendSubpageActivity.MODE_GROUPS);
        // The group list falls back to the chat list, so the channel created in open appears under
        // its title.
        assertTrue(AccountScreens.waitUntil(() -> SocialScreens.shownText(activity, "Lake Club") != null));
        // The title's parent is the clickable row.
        View row = (View) SocialScreens.shownText(activity, "Lake Club").getParent();
        row.performClick();
        assertTrue(AccountScreens.top(activity) instanceof GatGroupChatActivity);
        GatGroupChatActivity chat = (GatGroupChatActivity) AccountScreens.top(activity);
        // A channel's dialog id is the negated chat id, so -getDialogId() gives the id to look up
        // the title.
        assertEquals("Lake Club", MessagesController.getInstance(0).getChat(-chat.getDialogId()).title);
    }

    @Test
    public void theBlacklistShowsTheLoadErrorAndRemovingAsksThenAnswers() throws Exception {
        GatFriendSubpageActivity page = open(GatFriendSubpageActivity.MODE_BLACKLIST);
        // The blacklist load fails and shows its error first; dismissing it lets the next modal be
        // detected.
        assertTrue(AccountScreens.waitUntil(() -> SocialScreens.modalShown(page)));
        page.getVisibleDialog().dismiss();
        SocialScreens.call(page, "confirmRemoveFromList", activity, bob.id, "Bob");
        // confirm presses the confirmation dialog's button; only then is the removal sent and its
        // answer shown.
        SocialScreens.confirm(page);
        assertTrue(AccountScreens.waitUntil(() -> SocialScreens.modalShown(page)));
        // savingAction is cleared even though the server refused.
        assertFalse((Boolean) SocialScreens.field(page, "savingAction"));
    }

    @Test
    public void theChatBlockedListUnblocksThroughThePrivateChatSettings() throws Exception {
        GatFriendSubpageActivity page = open(GatFriendSubpageActivity.MODE_BLOCKED);
        assertTrue(AccountScreens.waitUntil(() -> SocialScreens.modalShown(page)));
        page.getVisibleDialog().dismiss();
        SocialScreens.call(page, "confirmRemoveFromList", activity, bob.id, "Bob");
        SocialScreens.confirm(page);
        assertTrue(AccountScreens.waitUntil(() -> SocialScreens.modalShown(page)));
    }

    @Test
    public void theMallTabVisibilityKeepsItsSettingWhenTheServerRefuses() throws Exception {
        GatFriendSubpageActivity page = open(GatFriendSubpageActivity.MODE_GROUPS);
        // Done once at least one visibility request has started (generation above 0) and none is
        // in flight. The lambda cannot throw checked exceptions, so reflection failures are
        // rethrown as AssertionError.
        assertTrue(AccountScreens.waitUntil(() -> {
            try {
                return (Integer) SocialScreens.field(page, "mainTabVisibilityGeneration") > 0
                        && !(Boolean) SocialScreens.field(page, "mainTabVisibilityRequestInFlight");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        // No main setting is keyed by Ann's id, so the refused request stored nothing, and the tab
        // bar is still on the page.
        assertFalse(MessagesController.getMainSettings(0).contains(String.valueOf(ann.id)));
        assertNotNull(SocialScreens.views(page.getFragmentView(), GatBottomTabBar.class).get(0));
    }

    @Test
    public void theRequestsAndGroupsPagesOpenTheContactAndGroupLists() throws Exception {
        GatFriendSubpageActivity requests = open(GatFriendSubpageActivity.MODE_REQUESTS);
        // The first clickable ImageView on each page is the entry to the full list.
        ArrayList<ImageView> entry = SocialScreens.views(requests.getFragmentView(), ImageView.class, View::hasOnClickListeners);
        entry.get(0).performClick();
        assertTrue(AccountScreens.top(activity) instanceof NewFriendsActivity);
        // Closing the contacts page returns to the requests page before the groups page is
        // presented on top.
        AccountScreens.top(activity).finishFragment();

        GatFriendSubpageActivity groups = new GatFriendSubpageActivity(GatFriendSubpageActivity.MODE_GROUPS);
        SocialScreens.present(activity, groups);
        SocialScreens.views(groups.getFragmentView(), ImageView.class, View::hasOnClickListeners).get(0).performClick();
        assertTrue(AccountScreens.top(activity) instanceof MyGroupsActivity);
    }
}
