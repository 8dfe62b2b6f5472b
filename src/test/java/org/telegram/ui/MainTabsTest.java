/*
 * Exercises the signed-in home screen. Each test signs in a fresh phone number and starts
 * LaunchActivity, whose top fragment is MainTabsActivity. The current tab is read reflectively
 * from its private tabs array and currentTab index. Tabs are switched with openTab, bottom-bar
 * clicks and synthetic swipes. Further tests cover a chat row arriving from a second account,
 * logout, and the passcode lock.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.start.AppStart;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private static String newPhone() {
        // The low 30 bits of nanoTime are added, so the number lies between 13000000000 and
        // 14073741823.
        return String.valueOf(13_000_000_000L + (System.nanoTime() & 0x3FFFFFFF));
    }

    private static LaunchActivity signedInStart() throws Exception {
        AppStart.signIn(UserConfig.selectedAccount, newPhone(), "Ann");
        return AppStart.launch().<LaunchActivity>startNext().get();
    }

    private static BaseFragment currentTab(MainTabsActivity tabs) throws Exception {
        Field fragments = MainTabsActivity.class.getDeclaredField("tabs");
        Field current = MainTabsActivity.class.getDeclaredField("currentTab");
        fragments.setAccessible(true);
        current.setAccessible(true);
        // Indexes the fragments array with the current index, so both private field names must
        // stay as they are.
        return ((BaseFragment[]) fragments.get(tabs))[(Integer) current.get(tabs)];
    }

    private static View rowShowing(LaunchActivity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out at 720x1280 first makes isShown reflect the current screen, and
        // gives rows their positions.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        for (TextView view : LoginEntryTest.find(decor, TextView.class, new ArrayList<>())) {
            if (view.isShown() && text.contentEquals(view.getText())) {
                // Returns the parent of the first shown TextView with exactly this text, taken as
                // the row, or null if none matches.
                return (View) view.getParent();
            }
        }
        return null;
    }

    @Test
    public void signedInStartShowsTheTabsAndEachShownTabOpensItsFragment() throws Exception {
        LaunchActivity activity = signedInStart();
        MainTabsActivity tabs = (MainTabsActivity) AppStart.layout(activity).getLastFragment();
        assertTrue(currentTab(tabs) instanceof GatChatListActivity);
        tabs.openTab(GatBottomTabBar.POSITION_PLATFORM, false);
        assertTrue(currentTab(tabs) instanceof GatMainPlaceholderFragment);
        tabs.openTab(GatBottomTabBar.POSITION_GALLERY, false);
        assertTrue(currentTab(tabs) instanceof GatMainPlaceholderFragment);
        tabs.openTab(GatBottomTabBar.POSITION_MALL, false);
        assertTrue(currentTab(tabs) instanceof GatExchangeHallActivity);
        tabs.openTab(GatBottomTabBar.POSITION_FRIENDS, false);
        assertTrue(currentTab(tabs) instanceof GatFriendsActivity);
        tabs.openTab(GatBottomTabBar.POSITION_PROFILE, false);
        assertTrue(currentTab(tabs) instanceof GatMineActivity);
        // Back from a non-first tab is consumed by the tabs and returns to the chat list rather
        // than leaving.
        assertTrue(AppStart.layout(activity).onBackPressed());
        assertTrue(currentTab(tabs) instanceof GatChatListActivity);
    }

    private static void swipe(LaunchActivity activity, int fromX, int toX) {
        AccountScreens.layout(activity);
        View root = activity.getWindow().getDecorView();
        long time = android.os.SystemClock.uptimeMillis();
        // Moves go in 40 px steps, so the gap between fromX and toX must be a multiple of 40 or
        // the loop never reaches toX. For 600 to 120, moves are sent at 560, 520 and so on down to
        // 160: eleven moves.
        int step = toX < fromX ? -40 : 40;
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, fromX, 600, 0));
        for (int x = fromX + step; x != toX; x += step) {
            // Event time grows with distance travelled, one millisecond per pixel, and the up
            // event is stamped 600 ms after the down.
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + Math.abs(x - fromX), android.view.MotionEvent.ACTION_MOVE, x, 600, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 600, android.view.MotionEvent.ACTION_UP, toX, 600, 0));
    }

    @Test
    public void aSidewaysSwipeMovesToTheNextTabThatCanBeShown() throws Exception {
        LaunchActivity activity = signedInStart();
        MainTabsActivity tabs = (MainTabsActivity) AppStart.layout(activity).getLastFragment();
        // A leftward drag of 480 px from the chat list lands on a placeholder tab.
        swipe(activity, 600, 120);
        assertTrue(currentTab(tabs) instanceof GatMainPlaceholderFragment);
    }

    @Test
    public void swipesFromThePlaceholderTabsMoveBetweenThem() throws Exception {
        LaunchActivity activity = signedInStart();
        MainTabsActivity tabs = (MainTabsActivity) AppStart.layout(activity).getLastFragment();
        // Bar children are offset by one, so tab position p is child 1 + p.
        LoginEntryTest.find(activity.getWindow().getDecorView(), GatBottomTabBar.class, new ArrayList<>()).get(0).getChildAt(1 + GatBottomTabBar.POSITION_PLATFORM).performClick();
        BaseFragment platform = currentTab(tabs);
        swipe(activity, 600, 120);
        BaseFragment gallery = currentTab(tabs);
        assertTrue(gallery instanceof GatMainPlaceholderFragment && gallery != platform);
        swipe(activity, 120, 600);
        // Swiping back the other way returns the very same fragment instance.
        assertEquals(platform, currentTab(tabs));
    }

    @Test
    public void chatListShowsADialogThatAnotherAccountStartedAndOpensIt() throws Exception {
        int account = UserConfig.selectedAccount;
        LaunchActivity activity = signedInStart();
        TLRPC.User ann = UserConfig.getInstance(account).getCurrentUser();
        // Bob is signed in on the next account slot, so his message reaches Ann through the
        // backend.
        AppStart.signIn(account + 1, newPhone(), "Bob");
        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        send.peer = new TLRPC.TL_inputPeerUser();
        send.peer.user_id = ann.id;
        send.peer.access_hash = ann.access_hash;
        send.message = "hello Ann";
        send.random_id = Utilities.random.nextLong();
        // Index 1 of the request result holds the error, and null means the send succeeded.
        assertNull(AppStart.request(account + 1, send, ConnectionsManager.RequestFlagFailOnServerErrors)[1]);

        LoginEntryTest.waitFor(() -> rowShowing(activity, "hello Ann") != null);
        View row = rowShowing(activity, "Bob");
        assertNotNull(row);
        // The sender's name and the message text must sit in the same row.
        assertEquals(row, rowShowing(activity, "hello Ann"));
        int stack = AppStart.layout(activity).getFragmentStack().size();
        row.performClick();
        // Opening the chat pushes exactly one fragment.
        assertEquals(stack + 1, AppStart.layout(activity).getFragmentStack().size());
    }

    @Test
    public void logoutReturnsToTheLoginEntry() throws Exception {
        LaunchActivity activity = signedInStart();
        MessagesController.getInstance(UserConfig.selectedAccount).performLogout(1);
        LoginEntryTest.waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GatLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppStart.layout(activity).getFragmentStack().isEmpty());
    }

    @Test
    public void aSetAppLockAsksForThePasscodeAndAcceptsOnlyTheRightOne() throws Exception {
        // The lock hash is SHA-256 over salt, code, salt. For the 4-byte code the 36-byte buffer
        // holds the salt at 0 to 15, the code at 16 to 19, and the salt again at 20 to 35.
        SharedConfig.passcodeSalt = new byte[16];
        Utilities.random.nextBytes(SharedConfig.passcodeSalt);
        byte[] code = "2468".getBytes(StandardCharsets.UTF_8);
        byte[] hashed = new byte[32 + code.length];
        System.arraycopy(SharedConfig.passcodeSalt, 0, hashed, 0, 16);
        System.arraycopy(code, 0, hashed, 16, code.length);
        System.arraycopy(SharedConfig.passcodeSalt, 0, hashed, 16 + code.length, 16);
        SharedConfig.passcodeHash = Utilities.bytesToHex(Utilities.computeSHA256(hashed));
        SharedConfig.saveConfig();
        try {
            LaunchActivity activity = signedInStart();
            // With a passcode set, the first EditText in the window is the lock's input, and its
            // parent is the lock view.
            EditText input = LoginEntryTest.find(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
            View lock = (View) input.getParent();
            assertTrue(lock.isShown());
            input.setText("1357");
            input.onEditorAction(0);
            // A wrong code leaves the lock shown and the app locked; only the matching code clears
            // both.
            assertTrue(lock.isShown());
            assertTrue(SharedConfig.appLocked);
            input.setText("2468");
            input.onEditorAction(0);
            assertTrue(!lock.isShown());
            assertTrue(!SharedConfig.appLocked);
        } finally {
            // Clears the passcode even on failure, since it persists in SharedConfig and would
            // lock later tests.
            SharedConfig.passcodeHash = "";
            SharedConfig.appLocked = false;
            SharedConfig.saveConfig();
        }
    }
}
