package org.telegram.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatPointsActivityTest {

    // From the mall's points value: the page asks for the balance and the records, and shows both refusals.
    private static GatPointsActivity openPoints() throws Exception {
        LaunchActivity activity = CommerceScreens.start();
        GatMallActivityTest.hit(GatMallActivityTest.openMall(activity), 2).performClick();
        GatPointsActivity points = (GatPointsActivity) CommerceScreens.top(activity);
        assertTrue(AccountScreens.waitUntil(() -> CommerceScreens.dialogs() == 3));
        return points;
    }

    @Test
    public void recordsAreAskedPerTabAndClearingAsksFirst() throws Exception {
        GatPointsActivity points = openPoints();
        // back, flow exchange, then the three record tabs
        ArrayList<View> hits = CommerceScreens.clickable(points.getFragmentView(), new ArrayList<>());
        hits.get(3).performClick();
        assertTrue(CommerceScreens.waitForDialog(3));

        CommerceScreens.clickableImage(points.getFragmentView(), R.drawable.im_points_clear_bg).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(CommerceScreens.waitForDialog(5));
    }

    // A tab switch draws the records anew; the old records list must not stay held by the window.
    @Test
    public void aTabSwitchLetsTheOldRecordsListGo() throws Exception {
        GatPointsActivity points = openPoints();
        WeakReference<ScrollView> old = recordsList(points);
        CommerceScreens.clickable(points.getFragmentView(), new ArrayList<>()).get(3).performClick();
        assertTrue(CommerceScreens.waitForDialog(3));
        for (int i = 0; i < 10 && old.get() != null; i++) {
            System.gc();
        }
        assertNull(old.get());
    }

    // The records list is the scroll view inside the page's own scroll view.
    private static WeakReference<ScrollView> recordsList(GatPointsActivity points) {
        return new WeakReference<>(ChatScreens.views(points.getFragmentView(), ScrollView.class, new ArrayList<>()).get(1));
    }
}
