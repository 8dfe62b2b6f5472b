/*
 * Exercises the lock-password page by reading its private fields. open reaches the page from the
 * Mine tab, waits for its settings to load and clears any dialog. zones picks its tappable plain
 * views, type sets the passcode input and runs the main looper, and storePasscode writes a salted
 * hash into SharedConfig so the next launch waits for a passcode. One test enters a new passcode,
 * a mismatch and then a match. The other unlocks the app, locks it again from a chat button and
 * then turns the lock off on the page.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.AccountScreens.*;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GatLockPasswordActivityTest {

    /**
     * Only views whose class is exactly View and that have a click listener count, so the indexes
     * the tests use follow their order in the layout.
     */
    private static ArrayList<View> zones(GatLockPasswordActivity lock) {
        return views(lock.getFragmentView(), v -> v.getClass() == View.class && v.hasOnClickListeners());
    }

    private static GatLockPasswordActivity open(LaunchActivity activity) throws Exception {
        GatLockPasswordActivity lock = (GatLockPasswordActivity) openRow(activity, openMine(activity), LOCK);
        // Loading must end before the page is used. A dialog left up by loading is dismissed so
        // that later dialog checks only see new ones.
        assertTrue(waitUntil(() -> !(Boolean) field(lock, "loadingSettings")));
        if (lock.getVisibleDialog() != null) {
            lock.getVisibleDialog().dismiss();
        }
        return lock;
    }

    private static void type(GatLockPasswordActivity lock, String passcode) {
        ((EditText) field(lock, "passcodeInput")).setText(passcode);
        // Advancing the main looper by 150 ms lets work posted with a delay of up to that long run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    // A passcode stored as the lock page stores it once the server accepts it.
    private static void storePasscode(String passcode) {
        SharedConfig.passcodeSalt = new byte[16];
        Utilities.random.nextBytes(SharedConfig.passcodeSalt);
        byte[] code = passcode.getBytes(StandardCharsets.UTF_8);
        // The buffer holds the 16 salt bytes, the UTF-8 passcode, then the same 16 salt bytes
        // again. For the six-digit "135790" that is 16 + 6 + 16 = 38 bytes, which equals 32 +
        // code.length.
        byte[] hashed = new byte[32 + code.length];
        System.arraycopy(SharedConfig.passcodeSalt, 0, hashed, 0, 16);
        System.arraycopy(code, 0, hashed, 16, code.length);
        System.arraycopy(SharedConfig.passcodeSalt, 0, hashed, 16 + code.length, 16);
        // The SHA-256 digest is kept as a hex string and saved, so the launch that follows finds a
        // passcode set.
        SharedConfig.passcodeHash = Utilities.bytesToHex(Utilities.computeSHA256(hashed));
        SharedConfig.saveConfig();
    }

    @Test
    public void aNewPasscodeIsAskedTwiceAndThenRunsToTheServerError() throws Exception {
        signIn(phone(), "Ann");
        LaunchActivity activity = start();
        GatLockPasswordActivity lock = open(activity);
        // Zone 1 on the opening page moves to page 1, where a new passcode is entered.
        zones(lock).get(1).performClick();
        idle();
        assertEquals(1, field(lock, "currentPage"));

        int toasts = ShadowToast.shownToastCount();
        // The first entry switches into confirmation and shows one toast. A different second entry
        // ends confirmation and shows a dialog instead of saving.
        type(lock, "135790");
        assertTrue((Boolean) field(lock, "confirmingPasscode"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        type(lock, "246802");
        assertFalse((Boolean) field(lock, "confirmingPasscode"));
        assertNotNull(dialog(lock));
        lock.getVisibleDialog().dismiss();

        // Typing the same code twice sends it. After saving ends, a dialog is up, the controller
        // still reports the lock as off and the page stays at 1.
        type(lock, "135790");
        type(lock, "135790");
        assertTrue(waitUntil(() -> !(Boolean) field(lock, "savingSettings") && dialog(lock) != null));
        assertFalse(GatLockPasswordController.isEnabled());
        assertEquals(1, field(lock, "currentPage"));
    }

    @Test
    public void withAPasscodeSetTheChatLockButtonLocksTheAppAndTurningItOffWaitsForTheServer() throws Exception {
        TLRPC.User ann = ChatScreens.signIn(ChatScreens.ME, "Ann");
        ChatScreens.signIn(ChatScreens.PEER, "Bob");
        ChatScreens.send(ChatScreens.PEER, ChatScreens.peer(ann), "lock up when you leave");
        storePasscode("135790");
        LaunchActivity activity = start();
        // With a stored hash the launch waits for the passcode. Typing it and pressing done clears
        // appLocked.
        assertTrue(SharedConfig.isWaitingForPasscodeEnter);
        EditText unlock = (EditText) field(activity, "passcodeInput");
        unlock.setText("135790");
        unlock.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(SharedConfig.appLocked);

        GatChatActivity chat = (GatChatActivity) ChatScreens.openRow(activity, "Bob");
        ImageView lockButton = (ImageView) field(chat, "gatLockButton");
        assertEquals(View.VISIBLE, lockButton.getVisibility());
        // The chat's lock button locks the app again and shows the passcode view. The same entry
        // unlocks it before the chat is left.
        lockButton.performClick();
        idle();
        assertTrue(SharedConfig.appLocked);
        assertEquals(View.VISIBLE, ((View) field(activity, "passcodeView")).getVisibility());
        unlock.setText("135790");
        unlock.onEditorAction(EditorInfo.IME_ACTION_DONE);
        chat.finishFragment();
        idle();

        GatLockPasswordActivity lock = open(activity);
        // With a passcode set, the page opens at page 2. Tapping zone 1 there asks to turn the
        // lock off, and after saving ends the controller still reports it as on.
        assertEquals(2, field(lock, "currentPage"));
        zones(lock).get(1).performClick();
        assertTrue(waitUntil(() -> !(Boolean) field(lock, "savingSettings") && dialog(lock) != null));
        assertTrue(GatLockPasswordController.isEnabled());
    }
}
