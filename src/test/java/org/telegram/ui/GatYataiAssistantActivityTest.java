/*
 * Drives the assistant screens through Robolectric. One test opens the standalone QA activity with
 * the debug flag raised. The other signs in a generated account, starts LaunchActivity, and
 * presents the Aocai assistant once for each of its seven initial states. Games and the four
 * header buttons are located by view shape: class, click listener, parent and child count. Which
 * game is selected is read from its text color.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.start.AppStart;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatYataiAssistantActivityTest {
    /**
     * Set by start() and used to reach the fragment layout; only the Aocai test calls start().
     */
    private LaunchActivity activity;

    @Test
    public void qaActivityShowsTheAssistantsStaticPage() {
        // The debug flag is process-wide, so the finally block puts it back to false even when an
        // assertion fails.
        BuildVars.DEBUG_VERSION = true;
        try {
            GatYataiAssistantQaActivity qa = Robolectric.buildActivity(GatYataiAssistantQaActivity.class, new Intent()).setup().get();
            ViewGroup content = qa.findViewById(android.R.id.content);
            // The activity's own page is the first child of the window content frame.
            ViewGroup page = (ViewGroup) content.getChildAt(0);
            // More than ten children is taken as evidence that the full page was built. No dialog
            // may be shown over it.
            assertTrue(page.getChildCount() > 10);
            assertTrue(ShadowDialog.getLatestDialog() == null);
        } finally {
            BuildVars.DEBUG_VERSION = false;
        }
    }

    @Test
    public void aocaiAssistantShowsEachGamesStateAndItsGameList() throws Exception {
        start();
        for (int state = 0; state < 7; state++) {
            // States 0 to 6 match the seven games counted below.
            BaseFragment shown = new GatAocaiAssistantActivity().setInitialStateForQa(state);
            // The second argument is false only for state 0. From state 1 on it is true, which is
            // taken to mean each new assistant replaces the previous one instead of stacking above
            // it.
            assertTrue(AppStart.layout(activity).presentFragment(shown, state > 0));
            ViewGroup root = (ViewGroup) shown.getFragmentView();
            // The header buttons are FrameLayouts hanging directly off the fragment root, each
            // with a click listener and exactly two children.
            List<View> buttons = AccountScreens.views(root, v -> v instanceof FrameLayout && v.hasOnClickListeners() && v.getParent() == root
                    && ((ViewGroup) v).getChildCount() == 2);
            assertEquals(4, buttons.size());
            assertEquals(7, games(root).size());
            // The game at the chosen state's index is drawn in fully opaque white, marking it as
            // selected.
            assertEquals(0xffffffff, ((TextView) games(root).get(state)).getCurrentTextColor());
        }
        // After the loop the top fragment is the one built for state 6, so game 6 starts out
        // selected.
        ViewGroup root = (ViewGroup) AppStart.layout(activity).getLastFragment().getFragmentView();
        games(root).get(2).performClick();
        assertEquals(0xffffffff, ((TextView) games(root).get(2)).getCurrentTextColor());
        // Clicking game 2 moves the white color to it, and game 6 falls back to the other color
        // value.
        assertEquals(0xff001f86, ((TextView) games(root).get(6)).getCurrentTextColor());
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    /**
     * Games are clickable TextViews one level below a direct child of the root. That child must
     * hold more than seven views, which singles out the game strip among the other rows.
     */
    private static List<View> games(ViewGroup root) {
        return AccountScreens.views(root, v -> v instanceof TextView && v.hasOnClickListeners() && v.getParent().getParent() == root
                && ((ViewGroup) v.getParent()).getChildCount() > 7);
    }

    private void start() throws Exception {
        // The mask keeps the low 30 bits of nanoTime, adding 0 to 1073741823. The phone therefore
        // lies between 17000000000 and 18073741823, so repeated runs almost never reuse a number.
        AppStart.signIn(UserConfig.selectedAccount, String.valueOf(17_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        activity = AppStart.launch().<LaunchActivity>startNext().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times with a 20 ms real sleep, about five seconds at most. Each pass
        // drains the main looper so posted work can run before the next check.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Rechecking after the loop turns a timeout into a failed assertion rather than a silent
        // pass.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the first matching view in the tree walked by AccountScreens.views, and fails the
     * test if nothing matches.
     */
    private static View find(View view, Predicate<View> test) {
        List<View> found = AccountScreens.views(view, test);
        assertTrue(!found.isEmpty());
        return found.get(0);
    }
}
