/*
 * Checks the YingCaiBao tab inside the service screen against a backend that refuses its requests.
 * Each test opens the tab, waits for the two refusal toasts from the initial account and record
 * loads, and stores the toast count in shown. It then clicks one of the indexed click areas and
 * compares later toasts or dialogs with that baseline.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.ActionBar.AlertDialog;

// YingCaiBao as the service screen embeds it: its account and records load first (both refused).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatYingCaiBaoActivityTest {
    /**
     * Rebuilt by openTab() for every test, since each test calls it first.
     */
    private GatServiceActivity service;
    /**
     * Toast count right after the tab's two initial loads have been refused; later assertions
     * count new toasts from here.
     */
    private int shown;

    // Click areas: 0 wallet tab, 1 product intro, 2-3 balance eye, 4 transfer in, 5 transfer out, 6 records, 7 account, 8-11 record filters, 12 clear.
    private View area(int index) {
        // The index counts clickable views of any class in WalletSteps.clickable's walk order, so
        // adding or reordering clickable views on the page shifts every index listed above.
        return WalletSteps.clickable(service.getFragmentView(), View.class, index);
    }

    private void openTab() throws Exception {
        service = GatServiceActivityTest.openService();
        // The tab switch is the second FrameLayout of that exact class that has two children and a
        // click listener.
        WalletSteps.all(service.getFragmentView(), v -> v.getClass() == FrameLayout.class
                && ((ViewGroup) v).getChildCount() == 2 && v.hasOnClickListeners()).get(1).performClick();
        // Opening the tab triggers the account load and the records load, and each refusal raises
        // a toast, hence waiting for at least two.
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() >= 2));
        shown = ShadowToast.shownToastCount();
    }

    @Test
    public void filteringRecordsAsksForThemAndShowsTheRefusal() throws Exception {
        openTab();
        area(9).performClick();
        // Filtering goes through a request, so the refusal toast arrives later and must be waited
        // for.
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() > shown));
    }

    @Test
    public void transferWithoutAnOpenAccountIsRefusedOnTheSpot() throws Exception {
        openTab();
        area(4).performClick();
        // No wait is used here: each transfer must raise its toast synchronously within
        // performClick, one toast per click.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        area(5).performClick();
        assertEquals(shown + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void clearingRecordsIsConfirmedThenAskedFor() throws Exception {
        openTab();
        area(12).performClick();
        // The confirmation is expected to be an AlertDialog shown by the fragment.
        AlertDialog dialog = (AlertDialog) service.getVisibleDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the clear request's outcome shows as a different AlertDialog, so the
        // test waits for one that is not the confirmation.
        assertTrue(WalletSteps.waitFor(() -> service.getVisibleDialog() instanceof AlertDialog && service.getVisibleDialog() != dialog));
    }

    @Test
    public void productIntroOpensOverThePage() throws Exception {
        openTab();
        // Counts every view under the fragment; the intro is judged open when the tree has grown.
        int before = WalletSteps.all(service.getFragmentView(), v -> true).size();
        area(1).performClick();
        assertTrue(WalletSteps.all(service.getFragmentView(), v -> true).size() > before);
    }
}
