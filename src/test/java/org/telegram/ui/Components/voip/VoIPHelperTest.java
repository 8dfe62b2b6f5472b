package org.telegram.ui.Components.voip;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.AccountInstance;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class VoIPHelperTest {

    @Test
    public void aCallRequestReachesTheServerAndItsAnswerIsShown() throws Exception {
        AppStart.signIn(0, String.valueOf(16_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        TLRPC.User bob = AppStart.signIn(1, String.valueOf(16_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Bob");
        LaunchActivity activity = AppStart.launch().<LaunchActivity>startNext().get();
        VoIPHelper.startCall(bob, true, false, activity, null, AccountInstance.getInstance(0));
        Dialog dialog = null;
        for (int i = 0; i < 250 && !(dialog instanceof AlertDialog); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView()).contains("phone_requestCall"));
    }

    private static String text(View view) {
        StringBuilder builder = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }
}
