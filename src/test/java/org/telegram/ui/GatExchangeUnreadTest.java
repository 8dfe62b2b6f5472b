/*
 * Tests the per-account unread counter for exchange orders. forAccount returns one shared instance
 * per account number. begin hands out a token that apply must present, and a summary carrying a
 * token older than a later change is ignored. Each accepted change notifies the callbacks
 * registered per screen until that screen stops observing. Static helpers classify paid sell
 * orders by their action list and validate read cursors.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GatExchangeUnreadTest {

    /**
     * Builds a summary in the server's shape; only count and processing vary, while done and
     * cancelled stay 0.
     */
    private static JSONObject summary(int count, int processing) throws Exception {
        return new JSONObject().put("count", count).put("processing", processing).put("done", 0).put("cancelled", 0);
    }

    @Test
    public void aSummaryOlderThanALaterChangeIsDropped() throws Exception {
        GatExchangeUnread unread = GatExchangeUnread.forAccount(5);
        assertSame(unread, GatExchangeUnread.forAccount(5));
        AtomicInteger changes = new AtomicInteger();
        BaseFragment screen = new BaseFragment();
        unread.observePaidOrders(screen, changes::incrementAndGet);

        // Trace: the baseline token is the latest, so apply sets count 3 and processing 2 and
        // fires the first notification.
        long baseline = unread.begin();
        unread.apply(baseline, summary(3, 2));
        assertEquals(3, unread.count);
        assertEquals(2, unread.processing);

        // stale is taken before afterRead, which counts as a later change: afterRead sets count 1
        // (second notification) and the apply with stale and 9/9 is dropped.
        long stale = unread.begin();
        assertTrue(unread.afterRead(summary(1, 1)));
        unread.apply(stale, summary(9, 9));
        assertEquals(1, unread.count);
        // A null summary is rejected and does not notify, so the count stays at two.
        assertFalse(unread.afterRead(null));
        assertEquals(2, changes.get());

        // After stopObservingPaidOrders, a fresh and accepted apply no longer reaches this
        // screen's callback.
        unread.stopObservingPaidOrders(screen);
        unread.apply(unread.begin(), summary(0, 0));
        assertEquals(2, changes.get());
    }

    @Test
    public void aTerminalOrderCountsOnlyForTheSignedInUser() throws Exception {
        TLRPC.User user = new TLRPC.TL_user();
        user.id = 4242;
        // Account 6's signed-in user is 4242, so the order for user 1 leaves count at 0 and only
        // the order for 4242 sets it to 7.
        UserConfig.getInstance(6).setCurrentUser(user);
        GatExchangeUnread unread = GatExchangeUnread.forAccount(6);
        unread.afterTerminalOrder(1, "o1", summary(7, 7));
        assertEquals(0, unread.count);
        unread.afterTerminalOrder(4242, "o1", summary(7, 7));
        assertEquals(7, unread.count);
    }

    @Test
    public void paidSellOrdersAndReadCursors() throws Exception {
        // An order counts as paid only when its actions hold the confirm-receipt action; a cancel
        // action, no actions or null all fail.
        JSONObject paid = new JSONObject().put("actions", new JSONArray().put(GatProtocolActions.CONFIRM_COIN_SELL_RECEIPT));
        JSONObject open = new JSONObject().put("actions", new JSONArray().put(GatProtocolActions.CANCEL_COIN_ORDER));
        assertTrue(GatExchangeUnread.isPaidSellOrder(paid));
        assertFalse(GatExchangeUnread.isPaidSellOrder(open));
        assertFalse(GatExchangeUnread.isPaidSellOrder(new JSONObject()));
        assertFalse(GatExchangeUnread.isPaidSellOrder(null));

        // The accepted cursor is digits, colon, digits; empty, null, a space and a 129-character
        // string are all rejected.
        assertTrue(GatExchangeUnread.validCursor("1700000000:42"));
        assertFalse(GatExchangeUnread.validCursor(""));
        assertFalse(GatExchangeUnread.validCursor(null));
        assertFalse(GatExchangeUnread.validCursor("a b"));
        assertFalse(GatExchangeUnread.validCursor(new String(new char[129]).replace('\0', '7')));
    }
}
