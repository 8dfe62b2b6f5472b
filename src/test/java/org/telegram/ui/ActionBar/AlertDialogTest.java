/*
 * Robolectric tests of AlertDialog shown through a fragment. Before each test the app is signed in
 * and launched, and a bare Screen fragment is pushed onto the action bar layout. The tests show
 * dialogs through that screen and check that it is shown, which codes button and item listeners
 * receive, when the dialog dismisses, and how the fragment tracks its visible dialog when it is
 * replaced or finished.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.start.AppStart;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

    /**
     * Minimal fragment with an empty FrameLayout that records each dialog passed to
     * onDialogDismiss, so tests can count dismissals.
     */
    static class Screen extends BaseFragment {
        final ArrayList<Dialog> dismissed = new ArrayList<>();

        @Override
        public View createView(Context context) {
            fragmentView = new FrameLayout(context);
            return fragmentView;
        }

        @Override
        protected void onDialogDismiss(Dialog dialog) {
            dismissed.add(dialog);
        }
    }

    private Screen screen;
    /**
     * Listeners append "label which" strings; the tests join them with commas to check both which
     * callbacks ran and how many.
     */
    private final ArrayList<String> clicks = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Signs in with a fixed phone before launch, so the app starts signed in.
        AppStart.signIn(org.telegram.messenger.UserConfig.selectedAccount, "13700000002", "Ann");
        LaunchActivity activity = AppStart.launch().<LaunchActivity>startNext().get();
        screen = new Screen();
        AppStart.layout(activity).presentFragment(screen, false);
    }

    /**
     * A two-button builder whose listeners log the which value they receive.
     */
    private AlertDialog.Builder builder() {
        return new AlertDialog.Builder(screen.getParentActivity())
                .setTitle("Delete")
                .setMessage("Delete this message?")
                .setNegativeButton("Cancel", (dialog, which) -> clicks.add("negative " + which))
                .setPositiveButton("Delete", (dialog, which) -> clicks.add("positive " + which));
    }

    @Test
    public void showDialogShowsTheDialogAndItsButtonRunsTheListenerAndDismisses() {
        AlertDialog dialog = builder().create();
        // showDialog returns the dialog it showed.
        assertSame(dialog, screen.showDialog(dialog));
        assertTrue(dialog.isShowing());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertSame(dialog, screen.getVisibleDialog());
        View content = dialog.getWindow().getDecorView();
        assertNotNull(findText(content, "Delete this message?"));
        assertNotNull(findText(content, "Cancel"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The positive listener receives DialogInterface.BUTTON_POSITIVE (-1), and it runs only
        // once.
        assertEquals("positive " + DialogInterface.BUTTON_POSITIVE, String.join(",", clicks));
        assertFalse(dialog.isShowing());
        assertNull(screen.getVisibleDialog());
        // Dismissing through the button reports the dialog to the fragment once.
        assertEquals(1, screen.dismissed.size());
    }

    @Test
    public void buttonsKeepTheDialogOpenWhenDismissByButtonsIsOff() {
        AlertDialog dialog = builder().create();
        // With dismissing by buttons off, the listener still runs but the dialog stays open.
        dialog.setDismissDialogByButtons(false);
        screen.showDialog(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("negative " + DialogInterface.BUTTON_NEGATIVE, String.join(",", clicks));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pickingAnItemReportsItsIndexAndCloses() {
        AlertDialog dialog = new AlertDialog.Builder(screen.getParentActivity())
                .setItems(new CharSequence[]{"Copy", "Forward"}, (d, which) -> clicks.add("item " + which))
                .show();
        // The item's row is found by its text; "Forward" is index 1 in the item array.
        View forward = findText(dialog.getWindow().getDecorView(), "Forward");
        forward.performClick();
        assertEquals("item 1", String.join(",", clicks));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSecondDialogReplacesTheFirstAndFinishingTheScreenClosesIt() {
        AlertDialog first = builder().create();
        screen.showDialog(first);
        AlertDialog second = builder().create();
        // Showing a second dialog closes the first.
        screen.showDialog(second);
        assertFalse(first.isShowing());
        assertSame(second, screen.getVisibleDialog());
        AlertDialog third = builder().create();
        // Finishing the screen dismisses its visible dialog, and afterwards showDialog refuses by
        // returning null.
        screen.finishFragment();
        assertFalse(second.isShowing());
        assertNull(screen.showDialog(third));
    }

    /**
     * Depth-first search returning the first TextView whose text equals the given string exactly,
     * or null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int a = 0; a < ((ViewGroup) view).getChildCount(); a++) {
                View found = findText(((ViewGroup) view).getChildAt(a), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
