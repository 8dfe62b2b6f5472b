/*
 * Opens the mall on the tabs fragment and taps its clickable views by index, following the order
 * listed above hit. Each request or confirmation is seen through the dialog counts from
 * CommerceScreens. openMall checks two of those indexes against their images, so a change in
 * layout order fails there first. The tests cover the record lists and clearing them, signing in,
 * the flow exchange with and without an amount, the notice and the points page.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatMallActivityTest {

    // The Mine tab's mall row opens the mall with this line.
    static GatMallActivity openMall(LaunchActivity activity) throws Exception {
        CommerceScreens.tabs(activity).presentFragment(new GatMallActivity());
        GatMallActivity mall = (GatMallActivity) CommerceScreens.top(activity);
        // The count starts at zero before any tap, and each test below expects it to grow step by
        // step from here.
        assertTrue(CommerceScreens.waitForDialog(0));
        assertEquals(hit(mall, 3), CommerceScreens.clickableImage(mall.getFragmentView(), R.drawable.im_mall_daily_sign_bg));
        assertEquals(hit(mall, 5), CommerceScreens.clickableImage(mall.getFragmentView(), R.drawable.im_mall_record_button_bg));
        return mall;
    }

    // back, refresh, my points, daily sign, flow exchange, then the sign / points / exchange records and the notice
    static View hit(GatMallActivity mall, int index) {
        ArrayList<View> hits = CommerceScreens.clickable(mall.getFragmentView(), new ArrayList<>());
        return hits.get(index);
    }

    @Test
    public void eachRecordListAsksTheServerAndClearingAsksFirst() throws Exception {
        GatMallActivity mall = openMall(CommerceScreens.start());
        // Indexes 5, 6 and 7 are the three record lists. Each tap is expected to raise the dialog
        // count by one, to 1, 2 and then 3.
        for (int i = 0; i < 3; i++) {
            hit(mall, 5 + i).performClick();
            assertTrue(CommerceScreens.waitForDialog(1 + i));
        }
        CommerceScreens.clickableImage(mall.getFragmentView(), R.drawable.im_mall_clear_button).performClick();
        // The clear confirmation is itself the fourth dialog. Pressing its positive button is
        // expected to bring the count to 5.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(CommerceScreens.waitForDialog(5));
    }

    @Test
    public void signingInAndExchangingFlowWaitForTheRewardRules() throws Exception {
        GatMallActivity mall = openMall(CommerceScreens.start());
        hit(mall, 3).performClick();
        // Right after the sign-in tap the test expects two dialogs in total.
        assertEquals(2, CommerceScreens.dialogs());

        hit(mall, 4).performClick();
        assertTrue(CommerceScreens.waitForDialog(2));
        EditText amount = LoginEntryTest.find(mall.getFragmentView(), EditText.class, new ArrayList<>()).get(0);
        ArrayList<View> hits = CommerceScreens.clickable(mall.getFragmentView(), new ArrayList<>());
        // The confirm button is the last clickable view. Tapped with the amount empty it is
        // expected to bring the count to 4, and with 50 entered to 5.
        View confirm = hits.get(hits.size() - 1);
        confirm.performClick();
        assertEquals(4, CommerceScreens.dialogs());
        amount.setText("50");
        confirm.performClick();
        assertEquals(5, CommerceScreens.dialogs());
    }

    @Test
    public void myPointsOpenThePointsPageAndTheNoticeIsShownHere() throws Exception {
        LaunchActivity activity = CommerceScreens.start();
        GatMallActivity mall = openMall(activity);
        // Index 8 is the notice, expected to make the count 2. Index 2, my points, pushes the
        // points page.
        hit(mall, 8).performClick();
        assertEquals(2, CommerceScreens.dialogs());
        hit(mall, 2).performClick();
        assertTrue(CommerceScreens.top(activity) instanceof GatPointsActivity);
    }
}
