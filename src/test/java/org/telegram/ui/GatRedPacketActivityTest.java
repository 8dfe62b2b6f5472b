/*
 * Drives the red-packet screen under Robolectric on a fixed 360x640dp xhdpi screen. Each test
 * builds a GatRedPacketActivity and pushes it onto a signed-in start with WalletSteps.open. It
 * then clicks views found by their exact class and a click listener, not by id. The private-mode
 * tests share openPrivate, which waits for the first dialog and dismisses it so the form below can
 * be used. Outcomes are read from toast counts, the visible dialog and the top fragment.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

// Red packets, opened as the chat's red-packet entry (private) and the group chat (group context) open them.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatRedPacketActivityTest {

    /**
     * Opens personal-send mode for peer 1000123 named Bob, with a no-op completion delegate,
     * because the tests never check what the delegate receives.
     */
    static GatRedPacketActivity openPrivate() throws Exception {
        GatRedPacketActivity packet = WalletSteps.open(WalletSteps.signedInStart(), new GatRedPacketActivity(GatRedPacketActivity.MODE_PSD_SEND_PERSONAL)
                .setPeer("1000123", "Bob").setRedPacketCompletionDelegate((id, amount, display, greeting, peerId, peerName, sentAt, status) -> {
                }));
        // A dialog shows after opening and covers the form, so it is dismissed before any field is
        // touched; the assert fails the test if that dialog never appears.
        assertTrue(WalletSteps.waitFor(() -> packet.getVisibleDialog() != null));
        packet.getVisibleDialog().dismiss();
        return packet;
    }

    /**
     * The exact TextView class match leaves out subclasses such as EditText and Button. The tests
     * use this list's order: get(0) is clicked for the records entry and the last entry for
     * sending.
     */
    private static ArrayList<View> clickableTexts(BaseFragment fragment) {
        return WalletSteps.all(fragment.getFragmentView(), v -> v.getClass() == TextView.class && v.hasOnClickListeners());
    }

    @Test
    public void theMorePanelPreviewShowsAllItsEntries() throws Exception {
        GatRedPacketActivity packet = WalletSteps.open(WalletSteps.signedInStart(),
                new GatRedPacketActivity().setInitialModeForQa(GatRedPacketActivity.MODE_PSD_MORE_LEFT));
        // The more-left mode set through setInitialModeForQa must draw the im_chat_more_group_card
        // slice somewhere in the page.
        assertTrue(WalletSteps.slice(packet.getFragmentView(), org.telegram.messenger.R.drawable.im_chat_more_group_card) != null);
    }

    @Test
    public void aPrivateRedPacketIsCheckedBeforeItsPassword() throws Exception {
        GatRedPacketActivity packet = openPrivate();
        WalletSteps.find(packet.getFragmentView(), EditText.class, 0).setText("8");
        ArrayList<View> texts = clickableTexts(packet);
        // The last clickable text is taken as the send action. With amount 8 and nothing else
        // entered, the check must stop the send with exactly one toast and no password dialog
        // showing.
        texts.get(texts.size() - 1).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(packet.getVisibleDialog() == null || !packet.getVisibleDialog().isShowing());
    }

    @Test
    public void redPacketRecordsAreAskedForAndTheFailureIsShown() throws Exception {
        GatRedPacketActivity packet = openPrivate();
        // The first clickable text opens the records. The test passes once the page's first child
        // has left the view tree, which marks the page being redrawn after the records request
        // fails.
        clickableTexts(packet).get(0).performClick();
        View recordsPage = packet.getFragmentView();
        View first = ((android.view.ViewGroup) recordsPage).getChildAt(0);
        assertTrue(WalletSteps.waitFor(() -> first.getParent() == null));
    }

    // An exclusive group packet needs its member: sending without one opens the member picker, whose member list is refused.
    @Test
    public void anExclusiveGroupPacketOpensTheMemberPicker() throws Exception {
        // The test treats mode 8 with this group context as the exclusive group packet, which has
        // no member chosen yet.
        GatRedPacketActivity packet = WalletSteps.open(WalletSteps.signedInStart(), new GatRedPacketActivity(8).setGroupContext("g1", 42L, "Group", 3));
        // The idle lets the page finish its setup before its plain clickable Views are collected.
        WalletSteps.idle(300);
        for (View click : WalletSteps.all(packet.getFragmentView(), v -> v.getClass() == View.class && v.hasOnClickListeners())) {
            // Clicking stops as soon as a click pushes another fragment, so views behind the
            // member picker are not clicked as well.
            if (WalletSteps.top(packet) == packet) {
                click.performClick();
            }
        }
        assertTrue(WalletSteps.top(packet) instanceof GatGroupTransferActivity);
        // The toast count is taken only after the picker opens, so the wait passes only on a toast
        // raised afterwards, by the refused member list.
        int shown = ShadowToast.shownToastCount();
        assertTrue(WalletSteps.waitFor(() -> ShadowToast.shownToastCount() > shown));
    }
}
