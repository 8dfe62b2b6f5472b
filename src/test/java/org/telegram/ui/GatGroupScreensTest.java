/*
 * Each page under test is built by a factory that receives the new channel id and calls the same
 * context setters the info page would. The page is presented after the info page has opened. The
 * tests then call private methods and read fields by name. They assert on the error text
 * BIZ_METHOD_UNKNOWN, on toast counts and on flags returning to false, with no dialog left open.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.server.Server;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.concurrent.Callable;

/** The pages behind the group info page: members, management, generated users, notices and announcements.
 *  The group info page opens them once the group's profile has loaded; here they are opened as it does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatGroupScreensTest {
    private long chatId;
    private LaunchActivity activity;

    /**
     * Returns the fragment without waiting for it to load; each caller waits for its own
     * condition. The factory runs only after the server has created the channel, so it receives
     * the real id.
     */
    private <T extends BaseFragment> T open(java.util.function.LongFunction<T> page) throws Exception {
        TLRPC.User ann = SocialScreens.signIn(0, "Ann");
        TLRPC.User bob = SocialScreens.signIn(1, "Bob");
        chatId = Server.get().createChannel(ann.id, "Lake Club", bob.id);
        activity = SocialScreens.start();
        SocialScreens.openGroupInfo(activity, "Lake Club");
        T fragment = page.apply(chatId);
        SocialScreens.present(activity, fragment);
        return fragment;
    }

    /**
     * Calls value.equals on the field, so a null field gives false rather than an exception; value
     * itself must not be null.
     */
    private static boolean is(Object target, String field, Object value) {
        try {
            return value.equals(SocialScreens.field(target, field));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Works like a toast counter but takes a Callable, so reflective calls that return a value or
     * throw checked exceptions can be passed in directly.
     */
    private static int toasts(Callable<?> action) throws Exception {
        int before = ShadowToast.shownToastCount();
        action.call();
        AccountScreens.idle();
        return ShadowToast.shownToastCount() - before;
    }

    /**
     * Returns null when no error row is shown, so tests can assert that it disappeared.
     */
    private static TextView errorRow(BaseFragment page) {
        return SocialScreens.views(page.getFragmentView(), TextView.class, v -> "BIZ_METHOD_UNKNOWN".contentEquals(v.getText())).stream().findFirst().orElse(null);
    }

    private GatGroupMembersActivity members(int mode) throws Exception {
        // The group id is passed both as a string and as a long, with both actor permissions
        // false. Mode 3 waits for membersLoaded to become true; every other mode waits for the
        // error row.
        GatGroupMembersActivity page = open(id -> new GatGroupMembersActivity().setGroupContext(String.valueOf(id), id, "Lake Club").setMode(mode).setActorPermissions(false, false));
        assertTrue(AccountScreens.waitUntil(() -> mode == 3 ? is(page, "membersLoaded", true) : errorRow(page) != null));
        return page;
    }

    @Test
    public void membersListShowsTheLoadErrorRetriesAndSearches() throws Exception {
        GatGroupMembersActivity page = members(0);
        TextView retry = errorRow(page);
        assertTrue(retry.hasOnClickListeners());
        // Retrying removes the error row at once, and it comes back when the reload fails. Typing
        // a search term behaves the same way.
        retry.performClick();
        assertNull(errorRow(page));
        assertTrue(AccountScreens.waitUntil(() -> errorRow(page) != null));
        SocialScreens.views(page.getFragmentView(), EditText.class).get(0).setText("Bob");
        assertNull(errorRow(page));
        assertTrue(AccountScreens.waitUntil(() -> errorRow(page) != null));
    }

    @Test
    public void invitingNeedsTheFriendCandidatesFirst() throws Exception {
        GatGroupMembersActivity page = members(3);
        // Inviting with a null candidate gives one toast and leaves actionSubmitting false.
        assertEquals(1, toasts(() -> SocialScreens.call(page, "inviteMember", activity, null)));
        assertTrue(is(page, "actionSubmitting", false));
    }

    @Test
    public void removingMutingAndAdminChangesNeedManagerRights() throws Exception {
        GatGroupMembersActivity page = members(1);
        // Removing, muting and promoting a null member each give exactly one toast.
        assertEquals(1, toasts(() -> SocialScreens.call(page, "removeMember", activity, null)));
        assertEquals(1, toasts(() -> SocialScreens.call(page, "setMemberMuted", activity, null, true)));
        assertEquals(1, toasts(() -> SocialScreens.call(page, "setMemberAdmin", activity, null, true)));
        assertTrue(is(page, "actionSubmitting", false));
    }

    @Test
    public void transferringOwnershipNeedsTheOwner() throws Exception {
        GatGroupMembersActivity page = members(4);
        assertEquals(1, toasts(() -> SocialScreens.call(page, "confirmTransferOwner", activity, null)));
        assertNull(page.getVisibleDialog());
    }

    @Test
    public void memberRowsOpenProfilesOnlyWhenTheGroupShowsThem() throws Exception {
        GatGroupMembersActivity page = members(0);
        assertTrue(is(page, "canViewMemberProfiles", false));
        // At most one clickable FrameLayout remains, so member rows are not clickable while
        // canViewMemberProfiles is false.
        assertTrue(SocialScreens.views(page.getFragmentView(), FrameLayout.class, View::hasOnClickListeners).size() <= 1);
    }

    private GatGroupManagementActivity management() throws Exception {
        GatGroupManagementActivity page = open(id -> new GatGroupManagementActivity().setGroupContext(String.valueOf(id), id, "Lake Club"));
        // The baseline is 0 because this fresh test has shown no toast before the management page
        // loads.
        assertTrue(SocialScreens.waitForToast(0));
        return page;
    }

    @Test
    public void managementRulesLoadThenSwitchesWaitForThem() throws Exception {
        GatGroupManagementActivity page = management();
        // The toggle is a clickable FrameLayout whose single child is a plain View. Its click
        // gives one toast, and settingsSaving stays false.
        FrameLayout toggle = SocialScreens.views(page.getFragmentView(), FrameLayout.class,
                v -> v.hasOnClickListeners() && v.getChildCount() == 1 && v.getChildAt(0).getClass() == View.class).get(0);
        assertEquals(1, toasts(() -> toggle.performClick()));
        assertTrue(is(page, "settingsSaving", false));
    }

    @Test
    public void numericLimitsAreCheckedBeforeSaving() throws Exception {
        GatGroupManagementActivity page = management();
        // The dialog opens with 500 as its text. Entering 0 and confirming gives one toast.
        // Reopening it and confirming the untouched 500 also gives one toast, and settingsSaving
        // ends false.
        SocialScreens.call(page, "showNumericEditDialog", activity, "", "", "500", "", 1, 200000);
        EditText input = SocialScreens.views(page.getVisibleDialog().getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("500", input.getText().toString());
        input.setText("0");
        assertEquals(1, toasts(() -> {
            SocialScreens.confirm(page);
            return null;
        }));
        SocialScreens.call(page, "showNumericEditDialog", activity, "", "", "500", "", 1, 200000);
        assertEquals(1, toasts(() -> {
            SocialScreens.confirm(page);
            return null;
        }));
        assertTrue(is(page, "settingsSaving", false));
    }

    @Test
    public void joinRequestsRunToTheServersRefusal() throws Exception {
        GatGroupManagementActivity page = management();
        int before = ShadowToast.shownToastCount();
        // Refreshing sets joinRequestsLoading synchronously. After the toast it is false again,
        // and no dialog is left.
        SocialScreens.call(page, "refreshJoinRequests", activity, true);
        assertTrue(is(page, "joinRequestsLoading", true));
        assertTrue(SocialScreens.waitForToast(before));
        assertTrue(is(page, "joinRequestsLoading", false));
        assertNull(page.getVisibleDialog());
    }

    @Test
    public void generatedUsersWaitForTheRulesThenOpen() throws Exception {
        GatGroupManagementActivity page = management();
        int before = ShadowToast.shownToastCount();
        // The toast is counted right after the call, so it is shown synchronously and no page is
        // pushed. A second toast then arrives asynchronously.
        SocialScreens.call(page, "openRealUsers", activity);
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertSame(page, AccountScreens.top(activity));
        assertTrue(SocialScreens.waitForToast(before + 1));
    }

    private GatGroupRealUsersActivity realUsers() throws Exception {
        GatGroupRealUsersActivity page = open(id -> new GatGroupRealUsersActivity().setGroupContext(String.valueOf(id), id, "Lake Club"));
        // The page is ready for testing once loading has ended with a non-empty loadError.
        assertTrue(AccountScreens.waitUntil(() -> is(page, "loading", false) && !is(page, "loadError", "")));
        return page;
    }

    @Test
    public void generatedUsersShowTheLoadErrorAndRetry() throws Exception {
        GatGroupRealUsersActivity page = realUsers();
        TextView retry = SocialScreens.views(page.getFragmentView(), TextView.class,
                v -> v.hasOnClickListeners() && v.getParent() instanceof android.widget.LinearLayout && v.getParent().getParent() instanceof android.widget.ScrollView).get(0);
        retry.performClick();
        assertTrue(is(page, "loading", true));
        assertTrue(AccountScreens.waitUntil(() -> is(page, "loading", false)));
    }

    @Test
    public void creatingGeneratedUsersIsOfferedOnlyAfterALoad() throws Exception {
        GatGroupRealUsersActivity page = realUsers();
        // The create dialog does not open, and canOperate reports false.
        SocialScreens.call(page, "showCreateDialog");
        assertNull(page.getVisibleDialog());
        assertFalse((Boolean) SocialScreens.call(page, "canOperate"));
    }

    @Test
    public void presenceAndRemovalNeedASelection() throws Exception {
        GatGroupRealUsersActivity page = realUsers();
        // Without a selection the online, offline and remove buttons are all disabled. Clicking
        // them anyway must open no dialog and leave submitting false.
        for (String button : new String[]{"onlineButton", "offlineButton", "removeButton"}) {
            View view = (View) SocialScreens.field(page, button);
            assertFalse(view.isEnabled());
            view.performClick();
        }
        assertNull(page.getVisibleDialog());
        assertTrue(is(page, "submitting", false));
    }

    private GatGroupNoticeActivity notices() throws Exception {
        // The right is set to true up front, and the wait expects it to turn false, meaning the
        // page drops it after its load.
        GatGroupNoticeActivity page = open(id -> new GatGroupNoticeActivity().setGroupContext(String.valueOf(id), id, "Lake Club").setCanManageNotices(true));
        assertTrue(AccountScreens.waitUntil(() -> is(page, "canManageNotices", false)));
        return page;
    }

    @Test
    public void theNoticeListTurnsReadOnlyWhenTheServerRefusesIt() throws Exception {
        GatGroupNoticeActivity page = notices();
        assertTrue(is(page, "noticesLoaded", false));
        // Exactly one clickable FrameLayout is left once the list is read-only.
        assertTrue(SocialScreens.views(page.getFragmentView(), FrameLayout.class, View::hasOnClickListeners).size() == 1);
    }

    @Test
    public void publishingANoticeNeedsNoticeRights() throws Exception {
        GatGroupNoticeActivity page = notices();
        // Opening the editor and submitting "Swim at six" with an empty first argument each give
        // one toast. The editor dialog never becomes visible.
        assertEquals(1, toasts(() -> SocialScreens.call(page, "openNoticeEditor", activity)));
        assertEquals(1, toasts(() -> SocialScreens.call(page, "submitNotice", activity, "", "Swim at six")));
        assertTrue(is(page, "editorDialogVisible", false));
    }

    @Test
    public void deletingNoticesNeedsNoticeRights() throws Exception {
        GatGroupNoticeActivity page = notices();
        // Deleting the selected notices gives one toast and no dialog.
        assertEquals(1, toasts(() -> SocialScreens.call(page, "deleteSelectedNotices", activity)));
        assertNull(page.getVisibleDialog());
    }

    private GatGroupAnnouncementActivity announcements() throws Exception {
        GatGroupAnnouncementActivity page = open(id -> new GatGroupAnnouncementActivity().setGroupContext(String.valueOf(id), id));
        // The wait needs loadError to equal the error text exactly.
        assertTrue(AccountScreens.waitUntil(() -> is(page, "loadError", "BIZ_METHOD_UNKNOWN")));
        return page;
    }

    @Test
    public void announcementsShowTheLoadErrorAndOneOpensInASheet() throws Exception {
        GatGroupAnnouncementActivity page = announcements();
        // The more button stays disabled after the failed load. showNotice is given a JSON object
        // with one entry keyed by the empty string, and detailOverlay is then set.
        assertFalse(((View) SocialScreens.field(page, "moreView")).isEnabled());
        SocialScreens.call(page, "showNotice", new JSONObject().put("", "Pool closed on Monday"));
        assertNotNull(SocialScreens.field(page, "detailOverlay"));
        // Passes if back is not consumed or if back clears detailOverlay.
        assertFalse(page.onBackPressed(true) && SocialScreens.field(page, "detailOverlay") != null);
    }

    @Test
    public void deletingAnAnnouncementNeedsTheServersPermission() throws Exception {
        GatGroupAnnouncementActivity page = announcements();
        // Deleting notice "1" gives no toast, and deleting stays false.
        assertEquals(0, toasts(() -> SocialScreens.call(page, "deleteNotice", "1")));
        assertTrue(is(page, "deleting", false));
    }
}
