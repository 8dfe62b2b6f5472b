/*
 * Checks the Mine tab from end to end. Its rows and name header open their screens, and the
 * service row and share end in toasts without an approved real name. The top-right popup menu
 * opens the invite screen and logs out, a rename made from a second session reaches the header,
 * and confirmed logout leaves only the other session on the server. Helpers find the bottom bar's
 * profile tab, read the latest popup from the Robolectric application shadow and tap one menu
 * entry by its child index. AccountScreens supplies signing in, starting, field access, dialogs
 * and waiting.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.AccountScreens.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatMineActivityTest {

    private static View mineTab(LaunchActivity activity) {
        // Takes the first GatBottomTabBar in the window's decor view; its profile tab is what
        // these tests call the Mine tab.
        return LoginEntryTest.find(activity.getWindow().getDecorView(), GatBottomTabBar.class, new ArrayList<>()).get(0).getProfileTab();
    }

    private static PopupWindow menu() {
        // The popup is read from the application shadow, so this returns whichever popup opened
        // last, not one tied to a given screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the top-right menu button of the Mine tab, then the menu's entry (invite, share, log out). */
    private static void chooseFromMenu(LaunchActivity activity, int entry) {
        CommerceScreens.clickableImage(activity.getWindow().getDecorView(), R.drawable.im_mine_s1_003).performClick();
        ((ViewGroup) menu().getContentView()).getChildAt(entry).performClick();
        idle();
    }

    @Test
    public void mineTabShowsMyNameAndItsRowsOpenTheirScreens() throws Exception {
        signIn(phone(), "Ann");
        LaunchActivity activity = start();
        GatMineActivity mine = openMine(activity);
        assertEquals("Ann", ((TextView) field(mine, "nameView")).getText().toString());

        // The array lines up with the row constants through row - FAVOURITES. Rows FAVOURITES
        // through SETTINGS must therefore be contiguous and in this order.
        Class<?>[] screens = {GatCollectActivity.class, GatMallActivity.class, GatAccountSecurityActivity.class,
                GatLockPasswordActivity.class, GatDeviceManagementActivity.class, GatSettingsActivity.class};
        for (int row = FAVOURITES; row <= SETTINGS; row++) {
            BaseFragment opened = openRow(activity, mine, row);
            assertEquals(screens[row - FAVOURITES], opened.getClass());
            // Each opened screen is finished and the looper idled, so the next row is again opened
            // from the Mine tab.
            opened.finishFragment();
            idle();
        }
        ((View) field(mine, "nameHitView")).performClick();
        idle();
        // The name hit view opens the settings screen on its page 1.
        assertTrue(top(activity) instanceof GatSettingsActivity);
        assertEquals(1, (int) (Integer) field(top(activity), "currentPage"));
    }

    @Test
    public void serviceRowAndShareRunToTheirErrorWithoutAnApprovedRealName() throws Exception {
        signIn(phone(), "Ann");
        LaunchActivity activity = start();
        GatMineActivity mine = openMine(activity);
        int toasts = ShadowToast.shownToastCount();
        // Without an approved real name, the service row leaves the tabs fragment on top. openRow
        // then returns the MainTabsActivity found in the parent layout, and the test waits for a
        // toast instead.
        assertSame(mine.getParentLayout().findFragment(MainTabsActivity.class), openRow(activity, mine, SERVICE));
        assertTrue(waitUntil(() -> ShadowToast.shownToastCount() > toasts));
        assertTrue(top(activity) instanceof MainTabsActivity);

        // Entry 1 is share. It is expected to end in one more toast, with the share panel still
        // gone.
        chooseFromMenu(activity, 1);
        assertTrue(waitUntil(() -> ShadowToast.shownToastCount() > toasts + 1));
        assertEquals(View.GONE, ((View) field(mine, "sharePanelLayer")).getVisibility());
    }

    @Test
    public void aSecondTapOnMineOpensAndClosesItsMenuWhoseInviteEntryOpensTheInviteCodeScreen() throws Exception {
        signIn(phone(), "Ann");
        LaunchActivity activity = start();
        // The first tap selects Mine and a layout pass follows. A second tap on the selected tab
        // opens the menu with three entries, each with text in its second child, and a third tap
        // closes it.
        mineTab(activity).performClick();
        layout(activity);
        mineTab(activity).performClick();
        PopupWindow menu = menu();
        assertTrue(menu.isShowing());
        ViewGroup entries = (ViewGroup) menu.getContentView();
        assertEquals(3, entries.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertFalse(TextUtils.isEmpty(((TextView) ((ViewGroup) entries.getChildAt(i)).getChildAt(1)).getText()));
        }
        mineTab(activity).performClick();
        assertFalse(menu.isShowing());
        // Closed by a tap outside it, the menu leaves back to the tabs: back shows the chats tab.
        mineTab(activity).performClick();
        menu().dismiss();
        activity.onBackPressed();
        assertTrue(CommerceScreens.currentTab(CommerceScreens.tabs(activity)) instanceof GatChatListActivity);
        // Two taps select Mine again and open the menu; entry 0 opens the invite-code screen.
        mineTab(activity).performClick();
        mineTab(activity).performClick();
        ((ViewGroup) menu().getContentView()).getChildAt(0).performClick();
        idle();
        assertTrue(top(activity) instanceof GatInviteCodeActivity);
    }

    @Test
    public void theMenusLogOutAsksAndThenReturnsToLogin() throws Exception {
        signIn(phone(), "Ann");
        LaunchActivity activity = start();
        GatMineActivity mine = openMine(activity);
        chooseFromMenu(activity, 2);
        // Entry 2 asks first. The positive button finishes the activity, deactivates account 0 and
        // starts GatLoginActivity next.
        press(dialog(mine), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(activity::isFinishing));
        assertFalse(UserConfig.getInstance(0).isClientActivated());
        assertEquals(GatLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNameChangedOnAnotherDeviceReachesTheMineHeader() throws Exception {
        String phone = phone();
        signIn(phone, "Ann");
        LaunchActivity activity = start();
        GatMineActivity mine = openMine(activity);
        // Account 1 is a second session on the same phone. It renames the user to Annie with an
        // empty last name, and the getDialogs call on account 0 gives that account a request
        // through which the change can arrive.
        AppStart.signIn(1, phone, "Ann");

        TL_account.updateProfile rename = new TL_account.updateProfile();
        rename.flags = 3;
        rename.first_name = "Annie";
        rename.last_name = "";
        assertTrue(AppStart.request(1, rename, 0)[0] instanceof TLRPC.User);
        AppStart.request(0, new TLRPC.TL_messages_getDialogs(), 0);
        TextView name = (TextView) field(mine, "nameView");
        assertTrue(waitUntil(() -> "Annie".contentEquals(name.getText())));
    }

    @Test
    public void logoutAfterConfirmingEndsTheSessionAndReturnsToLogin() throws Exception {
        String phone = phone();
        signIn(phone, "Ann");
        AppStart.signIn(1, phone, "Ann");
        LaunchActivity activity = start();
        GatMineActivity mine = openMine(activity);
        // The logout button is the last TextView with a click listener in the Mine view.
        ArrayList<View> tappable = views(mine.getFragmentView(), v -> v instanceof TextView && v.hasOnClickListeners());
        tappable.get(tappable.size() - 1).performClick();
        idle();
        AlertDialog confirm = dialog(mine);
        assertNotNull(confirm);
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        assertTrue(waitUntil(activity::isFinishing));
        assertFalse(UserConfig.getInstance(0).isClientActivated());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GatLoginActivity.class.getName(), next.getComponent().getClassName());
        // The second session on the same phone then lists only one authorization, its own current
        // one. So confirming logout ended account 0's session on the server.
        TL_account.authorizations left = (TL_account.authorizations) AppStart.request(1, new TL_account.getAuthorizations(), 0)[0];
        assertEquals(1, left.authorizations.size());
        assertTrue(left.authorizations.get(0).current);
    }
}
