/*
 * Tests the business protocol layer against the in-process test server. One test checks that a
 * business call comes back with its error on the UI thread. Another checks that screen requests
 * use the screen's own account, and that shared calls use the given account. Two more cover the
 * per-account complaint-report flag with its view-bound listeners, and the rule for spotting a
 * mute request. Async results are caught in AtomicReferences and read only after await has pumped
 * the main looper.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.server.Server;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GatProtocolRepositoryTest {

    /**
     * Polls up to 500 times with a 10 ms sleep, about 5 seconds in all, and idles the main looper
     * each time so that callbacks posted there can run. The test fails if no result arrives.
     */
    private static Object[] await(AtomicReference<Object[]> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(result.get());
        return result.get();
    }

    private static void signUp(int account) throws InterruptedException {
        // Builds a fresh phone number for each run: the fixed prefix plus a random 8-digit number
        // from 10000000 to 99999998. Repeated runs do not hit an existing account.
        String phone = "86139" + (10000000 + (int) (Math.random() * 89999999));
        TLRPC.TL_auth_signUpByPassword request = new TLRPC.TL_auth_signUpByPassword();
        request.phone_number = phone;
        // The code comes straight from the server's sendCode, so no SMS step is needed. The
        // request is sent with RequestFlagWithoutLogin because the account has no session yet.
        request.phone_code = Server.get().sendCode(phone).code;
        request.first_name = "Biz";
        request.password = "secret";
        AtomicReference<Object[]> result = new AtomicReference<>();
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> result.set(new Object[]{response}),
                ConnectionsManager.RequestFlagWithoutLogin);
        TLRPC.User user = ((TLRPC.TL_auth_authorization) await(result)[0]).user;
        // Setting the current user and the connection's user id marks the account as signed in for
        // later business requests.
        UserConfig.getInstance(account).setCurrentUser(user);
        ConnectionsManager.getInstance(account).setUserId(user.id);
    }

    private static GatProtocolRepository.BizRawCallback recorder(AtomicReference<Object[]> result) {
        // Records ok, error and data, plus whether the callback ran on the main looper. That last
        // value is the fourth element checked by the tests.
        return (ok, error, data) -> result.set(new Object[]{ok, error, data, Looper.myLooper() == Looper.getMainLooper()});
    }

    @Test
    public void businessRequestReachesTheServerAndItsErrorComesBackOnTheUiThread() throws Exception {
        UserConfig.selectedAccount = 0;
        signUp(0);
        AtomicReference<Object[]> result = new AtomicReference<>();
        new GatProtocolRepository().getMineHome(recorder(result));
        Object[] reply = await(result);
        // The server does not know this business method, so the callback reports failure with
        // BIZ_METHOD_UNKNOWN and null data, on the main thread.
        assertEquals(false, reply[0]);
        assertEquals("BIZ_METHOD_UNKNOWN", reply[1]);
        assertNull(reply[2]);
        assertEquals(true, reply[3]);
    }

    @Test
    public void screenRequestGoesOutOnTheScreensAccount() throws Exception {
        UserConfig.selectedAccount = 0;
        signUp(0);
        BaseFragment signedOutScreen = new BaseFragment();
        // Account 2 never signed up, while selectedAccount is 0. The unregistered-key error shows
        // that the fragment's account was used.
        signedOutScreen.setCurrentAccount(2);
        AtomicReference<Object[]> result = new AtomicReference<>();
        GatNativeChat.request(signedOutScreen, GatProtocolActions.GET_EXCHANGE_HALL, new JSONObject(), recorder(result));
        assertEquals("AUTH_KEY_UNREGISTERED", await(result)[1]);

        AtomicReference<Object[]> shared = new AtomicReference<>();
        // The shared call is pinned to account 0 and reaches the server, which answers with a null
        // reply and BIZ_METHOD_UNKNOWN.
        GatNativeChat.invokeOnShared(0, GatProtocolActions.DISSOLVE_GROUP, "g1", "cleanup", null, null,
                (reply, error) -> shared.set(new Object[]{reply, error}));
        Object[] sharedReply = await(shared);
        assertNull(sharedReply[0]);
        assertEquals("BIZ_METHOD_UNKNOWN", sharedReply[1]);
    }

    @Test
    public void complaintReportListenersHearChangesOnlyWhileTheirViewIsShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        AtomicInteger heard = new AtomicInteger();
        // The listener is tied to root and to account 3. The flag starts off.
        GatProtocolRepository.listenComplaintReport(3, root, heard::incrementAndGet);
        assertFalse(GatProtocolRepository.isComplaintReportEnabled(3));

        GatProtocolRepository.setComplaintReportEnabled(3, true);
        // Root is not attached to a window yet, so the change is stored but the listener is not
        // called.
        assertEquals(0, heard.get());
        activity.setContentView(root);
        GatProtocolRepository.setComplaintReportEnabled(3, false);
        // Once root is attached, the first switch to false notifies. The repeated false is not a
        // change, so the count stays at 1. Account 0's flag is unaffected.
        GatProtocolRepository.setComplaintReportEnabled(3, false);
        assertEquals(1, heard.get());
        assertFalse(GatProtocolRepository.isComplaintReportEnabled(3));
        assertFalse(GatProtocolRepository.isComplaintReportEnabled(0));

        // Replacing the content view detaches root. The flag still changes, but the listener is no
        // longer called.
        activity.setContentView(new FrameLayout(activity));
        GatProtocolRepository.setComplaintReportEnabled(3, true);
        assertEquals(1, heard.get());
        assertTrue(GatProtocolRepository.isComplaintReportEnabled(3));
    }

    @Test
    public void onlyARoleChangeThatMutesIsAMuteRequest() throws Exception {
        JSONObject mute = new JSONObject().put("user_id", 5).put("muted", true);
        // Only a role change whose payload carries muted = true counts. The same payload on a
        // remove action, a role change without muted, or a null payload is not a mute.
        assertTrue(GatProtocolRepository.isGroupMemberMuteRequest(GatProtocolActions.SET_GROUP_MEMBER_ROLE, mute));
        assertFalse(GatProtocolRepository.isGroupMemberMuteRequest(GatProtocolActions.REMOVE_GROUP_MEMBER, mute));
        assertFalse(GatProtocolRepository.isGroupMemberMuteRequest(GatProtocolActions.SET_GROUP_MEMBER_ROLE,
                new JSONObject().put("user_id", 5)));
        assertFalse(GatProtocolRepository.isGroupMemberMuteRequest(GatProtocolActions.SET_GROUP_MEMBER_ROLE, null));
    }
}
