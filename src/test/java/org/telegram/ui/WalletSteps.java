/*
 * Steps for the wallet tests: sign account 0 in under a fresh number, launch, and present wallet
 * fragments on the activity's layout. Waits poll by sleeping 20 ms and then draining the main
 * looper, so replies posted to the main thread get run between checks. View lookups go through
 * AccountScreens.views and pick matches by tree order.
 */
package org.telegram.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.telegram.start.AppStart;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

// Steps the wallet tests share: a signed-in start, waiting for replies, finding views of a screen.
final class WalletSteps {
    private WalletSteps() {
    }

    static LaunchActivity signedInStart() throws Exception {
        // Same number scheme as SocialScreens.signIn: 16,000,000,000 plus the low 30 bits of
        // nanoTime, always for the user "Ann".
        AppStart.signIn(0, String.valueOf(16_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        return AppStart.launch().<LaunchActivity>startNext().get();
    }

    static <T extends BaseFragment> T open(LaunchActivity activity, T fragment) {
        // A false result from presentFragment fails the test here. The fragment is returned so the
        // caller can keep using it.
        assertTrue(AppStart.layout(activity).presentFragment(fragment, false));
        return fragment;
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, stopping early once the condition
        // holds. The final check gives the result.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    static void idle(int millis) throws InterruptedException {
        // Integer division sets the round count: idle(50) runs two rounds of 40 ms, and anything
        // under 20 does nothing.
        for (int i = 0; i < millis / 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static BaseFragment top(BaseFragment fragment) {
        return fragment.getParentLayout().getLastFragment();
    }

    static ArrayList<View> all(View root, Predicate<View> test) {
        return AccountScreens.views(root, test);
    }

    static <T extends View> T find(View root, Class<T> type, int index) {
        // The index counts matches of the type, subclasses included, in tree order; fewer matches
        // than index + 1 throws IndexOutOfBoundsException.
        return type.cast(all(root, type::isInstance).get(index));
    }

    static View clickable(View root, Class<?> exactType, int index) {
        // Needs the exact class, so subclasses are skipped, unlike find.
        return all(root, v -> v.getClass() == exactType && v.hasOnClickListeners()).get(index);
    }

    static ImageView slice(View root, int resId) {
        // Matches on the resource the drawable was created from, read through Robolectric's
        // shadow; no match gives null instead of throwing.
        ArrayList<View> found = all(root, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == resId);
        return found.isEmpty() ? null : (ImageView) found.get(0);
    }
}
