/*
 * Holds helpers that sign accounts in, send requests and wait for what the controllers post, for
 * tests in this package. signIn and request delegate to AppStart and turn interrupts into
 * assertion failures. waitFor and settle drive the Robolectric main looper while background
 * threads run. Events records the notifications one account posts, so a test can wait for a
 * matching one.
 */
package org.telegram.messenger;

import org.robolectric.shadows.ShadowLooper;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Signs accounts in on the in-process server (through the start's sign-in) and waits for the events the controllers post. */
final class TestAccounts {
    /**
     * The run's nanoTime picks a block of a thousand numbers, and each signIn takes the next one.
     * For example, a remainder of 123456 gives 79123456000, so the first phone is 79123456001.
     */
    private static long lastPhone = 79000000000L + (System.nanoTime() % 1000000L) * 1000L;

    private TestAccounts() {
    }

    static TLRPC.User signIn(int account, String firstName) {
        // Logs the account out first, so a session left by an earlier sign-in doesn't carry over.
        MessagesController.getInstance(account).performLogout(0);
        try {
            return AppStart.signIn(account, String.valueOf(++lastPhone), firstName);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static TLObject request(int account, TLObject req, int flags) {
        try {
            TLObject[] result = AppStart.request(account, req, flags);
            // Returns the response, or the error when there is no response, so callers check the
            // type.
            return result[0] != null ? result[0] : result[1];
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fails with "timed out" after 10 s of wall-clock time. Between checks it runs queued
     * main-looper work and sleeps 5 ms so background threads make progress.
     */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass delivers posts queued in the same step that made the condition true.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Keeps running the main looper for a fixed 300 ms, for cases with no condition to wait on.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records what one NotificationCenter posts for the given event ids. */
    static final class Events implements NotificationCenter.NotificationCenterDelegate {
        /**
         * Kept in step with ids: index i of both lists describes the same notification.
         */
        final ArrayList<Object[]> posted = new ArrayList<>();
        final ArrayList<Integer> ids = new ArrayList<>();

        Events(int account, int... events) {
            for (int id : events) {
                NotificationCenter.getInstance(account).addObserver(this, id);
            }
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            ids.add(id);
            posted.add(args);
        }

        Object[] await(int id) {
            return await(id, args -> true);
        }

        /**
         * Scans every recorded event in arrival order and returns the first one with this id whose
         * arguments pass the match. A one-slot array carries the result out of the lambda.
         */
        Object[] await(int id, java.util.function.Predicate<Object[]> match) {
            Object[][] found = new Object[1][];
            waitFor(() -> {
                for (int i = 0; i < ids.size(); i++) {
                    if (ids.get(i) == id && match.test(posted.get(i))) {
                        found[0] = posted.get(i);
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        boolean has(int id) {
            return ids.contains(id);
        }
    }
}
