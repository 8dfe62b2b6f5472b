/*
 * Tests NotificationCenter dispatch with Recorder observers that log each delivery as
 * "id/account/first argument". It checks three things. Posts reach only observers registered on
 * the same account instance for the same event. Observers removed during a delivery miss the rest
 * of it. A post from a worker thread is queued and then delivered on the main looper. Each test
 * unregisters its recorders at the end.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    /**
     * onReceive runs after the delivery is logged, which lets a test change registrations
     * mid-dispatch or capture the delivering thread.
     */
    private static class Recorder implements NotificationCenter.NotificationCenterDelegate {
        final ArrayList<String> got = new ArrayList<>();
        Runnable onReceive;

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            // With no arguments the third field is empty, so a global post without args logs as
            // "id/-1/".
            got.add(id + "/" + account + "/" + (args.length > 0 ? args[0] : ""));
            if (onReceive != null) {
                onReceive.run();
            }
        }
    }

    @Test
    public void deliversOnlyToObserversOfThatAccountAndEvent() {
        Recorder account0 = new Recorder();
        Recorder otherEvent = new Recorder();
        NotificationCenter.getInstance(0).addObserver(account0, NotificationCenter.mainUserInfoChanged);
        NotificationCenter.getInstance(0).addObserver(otherEvent, NotificationCenter.dialogsNeedReload);

        // A post on account 1 must not reach an observer registered on account 0, even for the
        // same event id.
        NotificationCenter.getInstance(1).postNotificationName(NotificationCenter.mainUserInfoChanged, "one");
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.mainUserInfoChanged, "zero");

        assertEquals(1, account0.got.size());
        assertEquals(NotificationCenter.mainUserInfoChanged + "/0/zero", account0.got.get(0));
        assertTrue(otherEvent.got.isEmpty());
        NotificationCenter.getInstance(0).removeObserver(account0, NotificationCenter.mainUserInfoChanged);
        NotificationCenter.getInstance(0).removeObserver(otherEvent, NotificationCenter.dialogsNeedReload);
    }

    @Test
    public void observersRemovedDuringDeliveryAreSkipped() {
        NotificationCenter center = NotificationCenter.getInstance(0);
        int id = NotificationCenter.updateInterfaces;
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Recorder third = new Recorder();
        // first removes itself and second while post 1 is being delivered. As a result second,
        // registered after it, gets nothing, third still gets both posts, and first sees only post
        // 1.
        first.onReceive = () -> {
            center.removeObserver(first, id);
            center.removeObserver(second, id);
        };
        center.addObserver(first, id);
        center.addObserver(second, id);
        center.addObserver(third, id);

        center.postNotificationName(id, 1);
        center.postNotificationName(id, 2);

        assertEquals(1, first.got.size());
        assertTrue(second.got.isEmpty());
        assertEquals(2, third.got.size());
        center.removeObserver(third, id);
    }

    @Test
    public void postFromBackgroundThreadArrivesOnUiThread() throws Exception {
        Recorder recorder = new Recorder();
        Thread[] deliveredOn = new Thread[1];
        recorder.onReceive = () -> deliveredOn[0] = Thread.currentThread();
        NotificationCenter.getGlobalInstance().addObserver(recorder, NotificationCenter.didSetNewWallpapper);

        Thread worker = new Thread(() -> NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.didSetNewWallpapper));
        worker.start();
        worker.join();
        // join has returned, yet nothing is logged: the post was queued, and idling the main
        // looper runs it.
        assertTrue(recorder.got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // The global instance reports its account as -1.
        assertEquals(NotificationCenter.didSetNewWallpapper + "/-1/", recorder.got.get(0));
        assertEquals(Looper.getMainLooper().getThread(), deliveredOn[0]);
        NotificationCenter.getGlobalInstance().removeObserver(recorder, NotificationCenter.didSetNewWallpapper);
    }
}
