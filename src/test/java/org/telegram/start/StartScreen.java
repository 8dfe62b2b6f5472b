/*
 * Runs the program's start once and prints each activity it reaches, the launch fragments, and a
 * screenshot path. System properties can sign an account in first. After that, the splash
 * launches, its handover activity is built, and one more handover is followed if that activity
 * finishes.
 */
package org.telegram.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;

/** The program's start, run by StartRunner (not a test: surefire doesn't pick this name up). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = ApplicationLoader.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only if the system property start.signedIn is set to "true".
        if (Boolean.getBoolean("start.signedIn")) {
            TLRPC.User user = AppStart.signIn(UserConfig.selectedAccount, System.getProperty("start.phone", "13800000000"), System.getProperty("start.name", "Tester"));
            System.out.println("signed in: " + user.first_name + " (" + user.phone + ", id " + user.id + ")");
        }
        AppStart start = AppStart.launch();
        System.out.println("activity: " + start.splash.get().getClass().getName() + (start.splash.get().isFinishing() ? " (finished)" : ""));
        // With no handover, the splash is the last screen, and no screenshot is taken.
        if (start.handover == null) {
            System.out.println("no activity started after the splash");
            return;
        }
        Activity activity = start.startNext().get();
        System.out.println("activity: " + activity.getClass().getName());
        // Only LaunchActivity has its fragment stack listed.
        if (activity instanceof LaunchActivity) {
            for (BaseFragment fragment : AppStart.layout(activity).getFragmentStack()) {
                System.out.println("  fragment: " + fragment.getClass().getName());
            }
        }
        android.content.Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        // Follows one more handover, and only when the current activity finished and started
        // another.
        if (activity.isFinishing() && next != null) {
            activity = org.robolectric.Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("activity: " + activity.getClass().getName());
        }
        // The screenshot is of whichever activity was reached last.
        System.out.println("screenshot: " + AppStart.screenshot(activity, "start").getPath());
    }
}
