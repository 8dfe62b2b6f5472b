/*
 * Checks that service notifications of the mute and assistant push types reach their handlers
 * without posting either event when the payload matches nothing, and that an empty mute payload
 * throws. A signed-in account receives the pushes through its ConnectionsManager, exactly as
 * server updates arrive. A name update rides in the same batch, and its effect ends the wait. The
 * test registers its observer on the account's NotificationCenter and removes it at the end.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.start.AppStart;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerPushTest {
    /**
     * Every event id the observer receives, in arrival order; the test expects it to stay empty.
     */
    private final ArrayList<Integer> posted = new ArrayList<>();

    /**
     * Builds a service notification whose type selects the handler and whose message carries the
     * payload.
     */
    private static TLRPC.TL_updateServiceNotification notice(String type, String payload) {
        TLRPC.TL_updateServiceNotification notice = new TLRPC.TL_updateServiceNotification();
        notice.type = type;
        notice.message = payload;
        return notice;
    }

    // Pushed as the server replacement pushes: through the connection's delegate into MessagesController.processUpdates.
    private static void push(int account, BooleanSupplier applied, TLRPC.Update... list) throws InterruptedException {
        // Wraps the given updates in one batch, so they are processed in the order listed.
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.addAll(List.of(list));
        ConnectionsManager.getInstance(account).onUpdates(updates);
        // Polls at most 100 times; each round sleeps 20 ms of real time and advances the main
        // looper 20 ms, so the wait caps near 2 s. It returns quietly on timeout, so callers
        // assert on their own.
        for (int a = 0; a < 100 && !applied.getAsBoolean(); a++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void muteAndAssistantPushesReachTheirParsersWhoseHiddenFormatsMatchNothingSent() throws Exception {
        int account = UserConfig.selectedAccount;
        // Masking nanoTime to its low 30 bits keeps a unique phone number inside a fixed range
        // above the base for each run.
        TLRPC.User self = AppStart.signIn(account, String.valueOf(13_200_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        NotificationCenter center = NotificationCenter.getInstance(account);
        NotificationCenter.NotificationCenterDelegate observer = (id, acc, args) -> posted.add(id);
        center.addObserver(observer, NotificationCenter.gatGroupMemberMuteChanged);
        center.addObserver(observer, NotificationCenter.assistantMessageReceived);
        // A visible change whose arrival ends the wait, which the test takes as a sign that the
        // batch has been processed.
        TLRPC.TL_updateUserName name = new TLRPC.TL_updateUserName();
        name.user_id = self.id;
        name.first_name = "Anna";

        MessagesController messages = MessagesController.getInstance(account);
        push(account, () -> "Anna".equals(messages.getUser(self.id).first_name),
                notice(GatGroupMutePush.TYPE, "group:1001"), notice(GatAssistantPush.TYPE, "{\"\":1}"), name);
        // Drains any posts still queued, so a late mute or assistant event would show up before
        // the empty check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna", messages.getUser(self.id).first_name);
        assertTrue(posted.isEmpty());

        // The hidden payload pattern is empty: only an empty payload matches it, and it has no group 1 to read.
        assertThrows(IndexOutOfBoundsException.class, () -> push(account, () -> false, notice(GatGroupMutePush.TYPE, "")));
        // The observer is removed because statics outlive each test, and a stale observer would
        // otherwise see later tests' events.
        center.removeObserver(observer, NotificationCenter.gatGroupMemberMuteChanged);
        center.removeObserver(observer, NotificationCenter.assistantMessageReceived);
    }
}
