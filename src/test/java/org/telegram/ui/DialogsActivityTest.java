/*
 * Signs in Ann as account 0 and Bob as account 1, then launches the app. It presents
 * DialogsActivity for account 0 with a delegate that records the picked dialog id and finishes the
 * fragment. Bob then sends Ann a message so that her list gets one dialog. The test polls until
 * that row appears, taps its centre, and expects Bob's id to be picked, the selection revision to
 * reach 1 and the fragment to be finished.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.telegram.start.AppStart;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Cells.UserCell;
import org.telegram.ui.Components.RecyclerListView;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DialogsActivityTest {

    @Test
    public void listsTheAccountsDialogsAndHandsThePickedOneToTheDelegate() throws Exception {
        // The phone number is 15_000_000_000 plus the low 30 bits of nanoTime; the two separate
        // calls give the two accounts different numbers.
        TLRPC.User ann = AppStart.signIn(0, String.valueOf(15_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        TLRPC.User bob = AppStart.signIn(1, String.valueOf(15_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Bob");
        LaunchActivity activity = AppStart.launch().<LaunchActivity>startNext().get();
        DialogsActivity dialogs = new DialogsActivity(new Bundle());
        dialogs.setCurrentAccount(0);
        ArrayList<Long> picked = new ArrayList<>();
        // Only the first picked dialog id is recorded. Finishing the fragment here is what the
        // final isFinished check relies on.
        dialogs.setDelegate((fragment, dids, message, param, notify, scheduleDate, period, topicsFragment) -> {
            picked.add(dids.get(0).dialogId);
            fragment.finishFragment();
            return true;
        });
        assertTrue(AppStart.layout(activity).presentFragment(dialogs, false));

        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        send.peer = new TLRPC.TL_inputPeerUser();
        send.peer.user_id = ann.id;
        send.peer.access_hash = ann.access_hash;
        send.message = "hi Ann";
        send.random_id = 7;
        // Account 1 sends to Ann's input peer, built from her id and access hash.
        AppStart.request(1, send, ConnectionsManager.RequestFlagFailOnServerErrors);

        RecyclerListView list = find(dialogs.getFragmentView());
        // Up to 250 polls of 20 ms each, about 5 s in all. Each poll idles the looper and measures
        // and lays the list out again at 720x1200 so new rows get views.
        for (int i = 0; i < 250 && list.getChildCount() == 0; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1200);
        }
        assertEquals(1, list.getChildCount());
        assertTrue(list.getChildAt(0) instanceof UserCell);

        View row = list.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // The tap uses only the row's own size, so it assumes the first row starts at the list's
        // top-left corner.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, picked.size());
        assertEquals(bob.id, (long) picked.get(0));
        // One pick is expected to raise the forward selection revision to exactly 1.
        assertEquals(1, dialogs.gatForwardSelectionRevision);
        assertTrue(dialogs.isFinished);
    }

    /**
     * Returns the first RecyclerListView found depth-first, parent before children, or null when
     * there is none.
     */
    private static RecyclerListView find(View view) {
        if (view instanceof RecyclerListView) {
            return (RecyclerListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
