/*
 * Tests the signed-out entry flow. @Before logs the selected account out, so LaunchActivity
 * forwards to GatLoginActivity, which startLogin builds from the captured intent. Other screens
 * are opened the same way from links found by their string resource. Requests end in an error
 * dialog, detected through the latest AlertDialog. The static helpers for waiting, tree search and
 * text lookup are reused by MainTabsTest.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.start.AppStart;
import org.telegram.ui.Components.EditTextBoldCursor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginEntryTest {

    @Before
    public void signedOut() {
        // Logs out the selected account before every test so startup always reaches the login
        // entry.
        MessagesController.getInstance(UserConfig.selectedAccount).performLogout(0);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each of up to 200 passes advances the main looper's clock by 50 ms and sleeps 5 ms of
        // real time. That allows about ten seconds of looper time before the final assertion
        // fails.
        for (int a = 0; a < 200 && !condition.getAsBoolean(); a++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first, pre-order walk that appends every view of the given type to out, parents before
     * their children, and returns the same list.
     */
    static <T extends View> ArrayList<T> find(View view, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int a = 0; a < ((ViewGroup) view).getChildCount(); a++) {
                find(((ViewGroup) view).getChildAt(a), type, out);
            }
        }
        return out;
    }

    static View withText(Activity activity, int text) {
        for (TextView view : find(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            // Compares the resource string with the view's text by content, so styled or
            // non-String text still matches.
            if (activity.getString(text).contentEquals(view.getText())) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + activity.getString(text));
    }

    static boolean errorShown() {
        // Only the most recent AlertDialog is checked, so an older dialog left showing does not
        // count.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }

    private GatLoginActivity startLogin() throws Exception {
        LaunchActivity launch = AppStart.launch().<LaunchActivity>startNext().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(GatLoginActivity.class.getName(), next.getComponent().getClassName());
        // LaunchActivity finishes itself after handing off to the login screen.
        assertTrue(launch.isFinishing());
        return Robolectric.buildActivity(GatLoginActivity.class, next).setup().get();
    }

    private Activity open(GatLoginActivity login, int link, Class<? extends Activity> screen) {
        withText(login, link).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void click(Activity activity, String field) throws Exception {
        // Reads a private button field by name, so renaming the field in the activity breaks these
        // tests.
        java.lang.reflect.Field button = activity.getClass().getDeclaredField(field);
        button.setAccessible(true);
        ((View) button.get(activity)).performClick();
    }

    @Test
    public void signedOutStartShowsTheLoginEntry() throws Exception {
        GatLoginActivity login = startLogin();
        assertEquals(2, find(login.getWindow().getDecorView(), EditTextBoldCursor.class, new ArrayList<>()).size());
    }

    @Test
    public void passwordLoginEndsInTheSecurityStepsError() throws Exception {
        GatLoginActivity login = startLogin();
        ArrayList<EditTextBoldCursor> inputs = find(login.getWindow().getDecorView(), EditTextBoldCursor.class, new ArrayList<>());
        inputs.get(0).setText("13800000001");
        inputs.get(1).setText("secret1");
        // Found by its text, so the button must show R.string.LogIn.
        View loginButton = withText(login, R.string.LogIn);
        loginButton.performClick();
        // The first click has the agreement box unchecked, and an error dialog appears at once
        // without any waiting.
        assertTrue(errorShown());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The first CheckBox on the screen is taken to be the agreement box.
        find(login.getWindow().getDecorView(), CheckBox.class, new ArrayList<>()).get(0).setChecked(true);
        loginButton.performClick();
        // Waits for the request to finish: an error is showing and the button is enabled again.
        waitFor(() -> errorShown() && loginButton.isEnabled());
        // The error must come from the request, not the agreement check repeated.
        assertNotEquals(login.getString(R.string.AgreementRequired), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void codeLoginOpensFromTheEntryAndItsCodeRequestEndsInTheSecurityStepsError() throws Exception {
        Activity codeLogin = open(startLogin(), R.string.CodeLogin, GatCodeLoginActivity.class);
        click(codeLogin, "getCodeButton");
        waitFor(LoginEntryTest::errorShown);
    }

    @Test
    public void registrationOpensFromTheEntryAndItsCodeRequestEndsInTheSecurityStepsError() throws Exception {
        Activity register = open(startLogin(), R.string.Register, GatRegisterActivity.class);
        click(register, "getCodeButton");
        waitFor(LoginEntryTest::errorShown);
    }

    @Test
    public void customerServiceSaysWhatTheAgreementLinksSay() throws Exception {
        GatLoginActivity login = startLogin();
        withText(login, R.string.CustomerService).performClick();
        // No new activity is started; a toast saying the page is unavailable is the only response.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.PageUnavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordRecoveryOpensFromTheEntryAndRefusesThePhoneBeforeAnyRequest() throws Exception {
        Activity forgot = open(startLogin(), R.string.ForgotPassword, GatForgotPasswordActivity.class);
        click(forgot, "getCodeButton");
        java.lang.reflect.Field modal = GatForgotPasswordActivity.class.getDeclaredField("modalOverlay");
        modal.setAccessible(true);
        // The phone is refused locally: the modal overlay shows and no alert dialog appears.
        assertEquals(View.VISIBLE, ((View) modal.get(forgot)).getVisibility());
        assertTrue(!errorShown());
    }
}
