/*
 * Opens a mall order's detail screen and checks that a refused order request offers a retry
 * control, and that tapping retry sends the request again.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatOrderDetailActivityTest {

    /**
     * The retry control is the first clickable TextView under the fragment view. Null means none
     * is shown yet, for example while a request is still pending.
     */
    private static View retry(GatOrderDetailActivity detail) {
        return CommerceScreens.clickable(detail.getFragmentView(), new ArrayList<>()).stream()
                .filter(v -> v instanceof TextView).findFirst().orElse(null);
    }

    @Test
    public void aMallOrdersDetailAsksForTheOrderAndRetriesAfterTheRefusal() throws Exception {
        LaunchActivity activity = CommerceScreens.start();
        // A row of the mall's order records opens its detail so (the server replacement lists no orders).
        GatMallActivityTest.openMall(activity).presentFragment(new GatOrderDetailActivity(0, "m-1"));
        GatOrderDetailActivity detail = (GatOrderDetailActivity) CommerceScreens.top(activity);
        assertTrue(AccountScreens.waitUntil(() -> retry(detail) != null));
        retry(detail).performClick();
        // Tapping retry removes the control at once. It comes back only when the repeated request
        // is refused too.
        assertNull(retry(detail));
        assertTrue(AccountScreens.waitUntil(() -> retry(detail) != null));
    }
}
