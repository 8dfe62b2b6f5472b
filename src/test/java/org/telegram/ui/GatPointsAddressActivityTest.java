/*
 * Opens the points address book from the checkout panel's title. The address book loads, rejects
 * an empty form, and keeps the typed values when the server refuses the save.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.R;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatPointsAddressActivityTest {

    @Test
    public void checkoutTitleOpensTheAddressBookWhichLoadsSavesAndChecksTheForm() throws Exception {
        // The checkout panel needs goods, which only the mall's preview shows without a server that knows the mall.
        LaunchActivity activity = CommerceScreens.start();
        // Mode 0 is the mall's preview. Per the comment above, it is the mall view that shows
        // goods here.
        CommerceScreens.tabs(activity).presentFragment(new GatMallActivity().setInitialModeForQa(0));
        GatMallActivity mall = (GatMallActivity) CommerceScreens.top(activity);
        CommerceScreens.clickableImage(mall.getFragmentView(), R.drawable.im_mall_exchange_button).performClick();
        ViewGroup panel = null;
        for (ImageView image : LoginEntryTest.find(mall.getFragmentView(), ImageView.class, new ArrayList<>())) {
            // Finds the ImageView created from the address panel background resource. Its parent
            // is taken as the panel. If several match, the last one wins.
            if (image.getDrawable() != null && org.robolectric.Shadows.shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.im_points_address_panel_bg) {
                panel = (ViewGroup) image.getParent();
            }
        }
        // The panel's first clickable TextView is the title that opens the address book.
        View title = CommerceScreens.clickable(panel, new ArrayList<>()).stream().filter(v -> v instanceof TextView).findFirst().get();
        title.performClick();
        GatPointsAddressActivity address = (GatPointsAddressActivity) CommerceScreens.top(activity);
        assertTrue(CommerceScreens.waitForDialog(0));

        // Taps the back chip image. The clickable list is then read again from the current layout.
        CommerceScreens.clickableImage(address.getFragmentView(), R.drawable.im_points_address_back_chip).performClick();
        ArrayList<View> hits = CommerceScreens.clickable(address.getFragmentView(), new ArrayList<>());
        // The last clickable view on the page is taken as the save control.
        View save = hits.get(hits.size() - 1);
        save.performClick();
        // Saving with empty fields raises the dialog count to 2 right away, with no wait.
        assertEquals(2, CommerceScreens.dialogs());
        for (EditText input : LoginEntryTest.find(address.getFragmentView(), EditText.class, new ArrayList<>())) {
            // Fills every EditText with "1" so the form passes the local check and the save
            // reaches the server.
            input.setText("1");
        }
        save.performClick();
        assertTrue(CommerceScreens.waitForDialog(2));
        // The refused save keeps what was typed.
        for (EditText input : LoginEntryTest.find(address.getFragmentView(), EditText.class, new ArrayList<>())) {
            assertEquals("1", input.getText().toString());
        }
    }
}
