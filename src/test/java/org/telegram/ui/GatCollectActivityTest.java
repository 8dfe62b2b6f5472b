/*
 * Checks that the favourites row on the Me page opens GatCollectActivity and that this screen then
 * shows a dialog. The test finds the ImageView drawn from im_mine_s1_013 and takes the first
 * clickable FrameLayout that follows it among the icon's siblings as the row.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.R;
import org.telegram.start.AppStart;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatCollectActivityTest {

    @Test
    public void theFavouritesRowOfTheMeTabOpensTheFavouritesWhoseListRequestEndsInItsErrorDialog() throws Exception {
        ChatScreens.signIn(ChatScreens.ME, "Ann");
        LaunchActivity activity = ChatScreens.start();
        // The Me page is the tabs' last page; it is shown here on its own.
        AppStart.layout(activity).presentFragment(new GatMineActivity(), false);
        AccountScreens.layout(activity);
        View row = null;
        for (ImageView image : ChatScreens.views(activity.getWindow().getDecorView(), ImageView.class, new ArrayList<>())) {
            // Images without a drawable are skipped before the resource check.
            if (image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.im_mine_s1_013) {
                ViewGroup parent = (ViewGroup) image.getParent();
                // The search starts right after the icon and stops at the first match, because row
                // is then no longer null.
                for (int i = parent.indexOfChild(image) + 1; i < parent.getChildCount() && row == null; i++) {
                    if (parent.getChildAt(i) instanceof FrameLayout && parent.getChildAt(i).isClickable()) {
                        row = parent.getChildAt(i);
                    }
                }
            }
        }
        // If no icon or no clickable sibling is found, row stays null and the test fails here.
        assertNotNull(row);
        row.performClick();
        assertTrue(AccountScreens.top(activity) instanceof GatCollectActivity);
        GatCollectActivity collect = (GatCollectActivity) AccountScreens.top(activity);
        // The list request finishes after the screen opens, so the test waits until a dialog is
        // showing.
        assertTrue(AccountScreens.waitUntil(() -> collect.getVisibleDialog() != null && collect.getVisibleDialog().isShowing()));
    }
}
