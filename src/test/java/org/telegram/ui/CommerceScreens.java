/*
 * Helpers for the exchange and mall tests. They sign in a fresh account and launch, find
 * MainTabsActivity in the layout, and read the current tab by indexing the private tabs array with
 * the private currentTab field. They also wait for and dismiss dialogs and collect shown clickable
 * views. clickableImage finds the clickable view that displays a given drawable resource.
 */
package org.telegram.ui;

import static org.telegram.ui.AccountScreens.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.UserConfig;
import org.telegram.start.AppStart;
import org.telegram.ui.ActionBar.BaseFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/** What the exchange and mall tests share: the signed-in start, the tabs, waiting for replies, finding views. */
final class CommerceScreens {
    private CommerceScreens() {
    }

    static LaunchActivity start() throws Exception {
        // The phone number is 17_000_000_000 plus the low 30 bits of nanoTime, so each start uses
        // a new account.
        AppStart.signIn(UserConfig.selectedAccount, String.valueOf(17_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        return AppStart.launch().<LaunchActivity>startNext().get();
    }

    static MainTabsActivity tabs(LaunchActivity activity) {
        return AppStart.layout(activity).findFragment(MainTabsActivity.class);
    }

    static BaseFragment currentTab(MainTabsActivity tabs) throws Exception {
        Field fragments = MainTabsActivity.class.getDeclaredField("tabs");
        Field current = MainTabsActivity.class.getDeclaredField("currentTab");
        fragments.setAccessible(true);
        current.setAccessible(true);
        // The tab shown is tabs[currentTab]; both fields are read on the same MainTabsActivity.
        return ((BaseFragment[]) fragments.get(tabs))[(Integer) current.get(tabs)];
    }

    static BaseFragment top(LaunchActivity activity) {
        // 20 ms of looper time lets pending posts, such as a fragment push, finish before the last
        // fragment is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return AppStart.layout(activity).getLastFragment();
    }

    /** Waits for a dialog after the first {@code shown} ones; dismisses it. */
    static boolean waitForDialog(int shown) throws InterruptedException {
        // ShadowDialog lists every dialog shown so far, so callers pass dialogs() taken before
        // their action. If the wait times out, false comes back and nothing is dismissed.
        // Otherwise the newest dialog is dismissed.
        boolean appeared = waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown);
        if (appeared) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
            dialog.dismiss();
        }
        return appeared;
    }

    static int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    static ArrayList<View> clickable(View view, ArrayList<View> out) {
        // isShown also requires every ancestor to be visible, so views inside hidden containers
        // are skipped.
        if (view.hasOnClickListeners() && view.isShown()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickable(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The clickable view that shows the drawable {@code res} (itself or its button frame). */
    static View clickableImage(View root, int res) {
        // clickable lists parents before children. If both a frame and its image are clickable,
        // the frame wins, because shows finds the ImageView inside it.
        for (View view : clickable(root, new ArrayList<>())) {
            if (shows(view, res)) {
                return view;
            }
        }
        return null;
    }

    private static boolean shows(View view, int res) {
        if (view instanceof ImageView) {
            // Matches on the resource id that Robolectric's drawable shadow recorded at creation.
            // An ImageView with no drawable, or a drawable not loaded from a resource, never
            // matches.
            return ((ImageView) view).getDrawable() != null && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == res;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), res)) {
                    return true;
                }
            }
        }
        return false;
    }
}
