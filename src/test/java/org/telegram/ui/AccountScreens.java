/*
 * Static helpers shared by the account UI tests: sign-in on slot 0, launch, forced layout at
 * 720x1280, opening the Mine tab and its rows, driving the main looper, finding views and dialogs,
 * and reading private fields. openRow finds Mine's clickable rows in tree order, and the row
 * constants are indexes into that list. Most helpers lay out or idle after acting, so the returned
 * fragment or view reflects the finished step.
 */
package org.telegram.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.UserConfig;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What the account tests share: a signed-in start, the Mine tab and its rows, waiting, finding views. */
final class AccountScreens {
    /**
     * Indexes into the row list openRow collects, in the top-to-bottom order given on openRow.
     */
    static final int SERVICE = 0;
    static final int FAVOURITES = 1;
    static final int MALL = 2;
    static final int SECURITY = 3;
    static final int LOCK = 4;
    static final int DEVICES = 5;
    static final int SETTINGS = 6;

    private AccountScreens() {
    }

    /**
     * The 15 prefix keeps these numbers apart from the 13-prefixed numbers used by the tgnet
     * tests.
     */
    static String phone() {
        return String.valueOf(15_000_000_000L + (System.nanoTime() & 0x3FFFFFFF));
    }

    static TLRPC.User signIn(String phone, String name) throws InterruptedException {
        // Selects slot 0 before signing in, so the app launched afterwards uses this account.
        UserConfig.selectedAccount = 0;
        return AppStart.signIn(0, phone, name);
    }

    static LaunchActivity start() throws Exception {
        LaunchActivity activity = AppStart.launch().<LaunchActivity>startNext().get();
        // Measures and lays out the window so later view searches and clicks operate on sized
        // views.
        layout(activity);
        return activity;
    }

    /** Taps the Mine tab of the main tabs and returns its page. */
    static GatMineActivity openMine(LaunchActivity activity) throws Exception {
        MainTabsActivity tabs = AppStart.layout(activity).findFragment(MainTabsActivity.class);
        tabs.openTab(GatBottomTabBar.POSITION_PROFILE, false);
        // The tabs array is private, so reflection reads the fragment held at the profile
        // position.
        Field fragments = MainTabsActivity.class.getDeclaredField("tabs");
        fragments.setAccessible(true);
        GatMineActivity mine = (GatMineActivity) ((BaseFragment[]) fragments.get(tabs))[GatBottomTabBar.POSITION_PROFILE];
        layout(activity);
        return mine;
    }

    /** The click layers of Mine's rows, top to bottom (service, favourites, mall, security, lock, devices, settings). */
    static BaseFragment openRow(LaunchActivity activity, GatMineActivity mine, int row) {
        // Rows are found as views whose class is exactly FrameLayout (subclasses excluded) with a
        // click listener, in depth-first order from the top.
        ArrayList<View> rows = views(mine.getFragmentView(), v -> v.getClass() == FrameLayout.class && v.hasOnClickListeners());
        // performClick returns false when no listener ran, which fails the test.
        assertTrue(rows.get(row).performClick());
        idle();
        layout(activity);
        return top(activity);
    }

    static void idle() {
        // Advances the main looper clock by 20 ms, running any tasks that become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Polls up to 250 times, sleeping 20 ms and advancing the looper each time (about 5 seconds),
     * and returns the final check so the caller can assert it.
     */
    static boolean waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        return done.getAsBoolean();
    }

    static void layout(LaunchActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Exact 720x1280 pixel specs.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
    }

    static BaseFragment top(LaunchActivity activity) {
        return AppStart.layout(activity).getLastFragment();
    }

    /** The dialog the screen shows now (its modal or confirmation). */
    static AlertDialog dialog(BaseFragment fragment) {
        // Prefers the fragment's own visible dialog and falls back to the latest dialog shown
        // anywhere; the result is null unless it is a showing AlertDialog.
        Dialog dialog = fragment.getVisibleDialog() != null ? fragment.getVisibleDialog() : ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static void press(AlertDialog dialog, int which) {
        // Clicks the button, then idles so its listener and the dismissal run.
        dialog.getButton(which).performClick();
        idle();
    }

    static ArrayList<View> views(View root, Predicate<View> test) {
        ArrayList<View> found = new ArrayList<>();
        collect(root, test, found);
        return found;
    }

    /**
     * Pre-order traversal: a parent is added before its children.
     */
    private static void collect(View view, Predicate<View> test, ArrayList<View> found) {
        if (test.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), test, found);
            }
        }
    }

    static Object field(Object owner, String name) {
        // Walks up the superclasses because getDeclaredField sees only a class's own fields; the
        // first match wins, and an AssertionError is thrown if no class declares the name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
