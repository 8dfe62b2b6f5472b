/*
 * Checks GatChatListActivity on the main screen: the order of chat rows with and without a
 * remembered pin, the system messages row, and the flow that clears all history. Helpers sign
 * accounts in with varying phone numbers and send messages straight to the server through
 * AppStart.request. They also find text views in the view tree and read row positions after a
 * fixed layout.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.start.AppStart;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatChatListActivityTest {

    private static LaunchActivity start() throws Exception {
        // The phone number is 13000000000 plus the low 30 bits of nanoTime, masked with
        // 0x3FFFFFFF, so it lies between 13000000000 and 14073741823 and varies with the clock.
        AppStart.signIn(UserConfig.selectedAccount, String.valueOf(13_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        return AppStart.launch().<LaunchActivity>startNext().get();
    }

    /**
     * Clicks the first TextView that shows the text, or its parent when the text view has no
     * listener; if nothing matches, it throws.
     */
    private static void clickText(View root, String text) {
        for (TextView view : LoginEntryTest.find(root, TextView.class, new ArrayList<>())) {
            if (text.contentEquals(view.getText())) {
                (view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    private static void send(int from, TLRPC.User to, String text) throws Exception {
        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        send.peer = new TLRPC.TL_inputPeerUser();
        send.peer.user_id = to.id;
        send.peer.access_hash = to.access_hash;
        send.message = text;
        send.random_id = Utilities.random.nextLong();
        // The message is sent with the fail-on-server-errors flag, and index 1 of the reply must
        // be null.
        assertNull(AppStart.request(from, send, ConnectionsManager.RequestFlagFailOnServerErrors)[1]);
    }

    private static float rowTop(LaunchActivity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        // An exact 720 by 1280 measure and layout gives every row a real position before it is
        // read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        for (TextView view : LoginEntryTest.find(decor, TextView.class, new ArrayList<>())) {
            if (view.isShown() && text.contentEquals(view.getText())) {
                // A row's top is its parent's Y; -1 means the text is not shown yet, which the
                // waits below treat as not loaded.
                return ((View) view.getParent()).getY();
            }
        }
        return -1;
    }

    @Test
    public void aRememberedPinPutsTheChatAboveNewerOnes() throws Exception {
        int account = UserConfig.selectedAccount;
        LaunchActivity activity = start();
        TLRPC.User ann = UserConfig.getInstance(account).getCurrentUser();
        // Bob and Cid sign in on the next two account slots, each with its own number range.
        TLRPC.User bob = AppStart.signIn(account + 1, String.valueOf(13_100_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Bob");
        AppStart.signIn(account + 2, String.valueOf(13_200_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Cid");
        send(account + 1, ann, "from Bob");
        // The pause puts Cid's message more than a second after Bob's, so Cid's chat is the newer
        // one.
        Thread.sleep(1100);
        send(account + 2, ann, "from Cid");
        LoginEntryTest.waitFor(() -> rowTop(activity, "from Bob") >= 0 && rowTop(activity, "from Cid") >= 0);
        // Without a pin, the newer chat sits higher.
        assertTrue(rowTop(activity, "from Cid") < rowTop(activity, "from Bob"));

        // The pin is remembered for Bob's chat and the list is told to reload; Bob's row must then
        // rise above Cid's.
        GatChatListActivity.rememberPrivateChatPinned(account, bob.id, true);
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.dialogsNeedReload);
        LoginEntryTest.waitFor(() -> rowTop(activity, "from Bob") < rowTop(activity, "from Cid"));
    }

    @Test
    public void systemMessagesRowOpensTheSystemMessages() throws Exception {
        LaunchActivity activity = start();
        clickText(activity.getWindow().getDecorView(), activity.getString(R.string.SystemMessages));
        assertTrue(AppStart.layout(activity).getLastFragment() instanceof GatSystemMessagesActivity);
    }

    @Test
    public void clearingAllChatHistoryAsksFirstAndRunsToTheServersReply() throws Exception {
        LaunchActivity activity = start();
        String clear = activity.getString(R.string.ClearHistory);
        // The clear control is found by content description, with a null description compared as
        // empty; every match is clicked.
        for (View view : LoginEntryTest.find(activity.getWindow().getDecorView(), View.class, new ArrayList<>())) {
            if (clear.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
                view.performClick();
            }
        }
        // The menu dialog comes first; its clear entry opens a separate confirm dialog.
        Dialog menu = ShadowDialog.getLatestDialog();
        clickText(menu.getWindow().getDecorView(), clear);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm != menu && confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the server's reply ends in a toast, which must be the failure text.
        LoginEntryTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.ClearHistoryFailed), ShadowToast.getTextOfLatestToast());
    }
}
