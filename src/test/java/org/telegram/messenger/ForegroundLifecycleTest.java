package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

import java.lang.reflect.Field;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLifecycleTest {
    @Test
    public void leavingTheAppAndComingBackRunsTheAssistantGameSelectionLifecycle() throws Exception {
        // The registration is once per process; this test's application makes it as a fresh process would.
        Field registered = GatYataiSelectionState.class.getDeclaredField("lifecycleRegistered");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        ((ApplicationLoader) RuntimeEnvironment.getApplication()).onCreate();
        Field shieldStarting = GatGameShield.class.getDeclaredField("starting");
        shieldStarting.setAccessible(true);
        for (int a = 0; a < 250 && shieldStarting.getBoolean(null); a++) {
            Thread.sleep(20); // the shield's start (which fails without its seed) ends before this test goes on
        }
        int account = UserConfig.selectedAccount;
        TLRPC.User self = AppStart.signIn(account, String.valueOf(13_300_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        ActivityController<LaunchActivity> screen = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Its preference file and keys are hidden (empty) names: the game selection is the entry that selectGame adds.
        SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences("", Context.MODE_PRIVATE);
        HashSet<String> before = new HashSet<>(prefs.getAll().keySet());
        GatYataiSelectionState.selectGame(account, self.id, GatYataiSelectionState.getSelectedGame(account));
        HashSet<String> added = new HashSet<>(prefs.getAll().keySet());
        added.removeAll(before);
        assertEquals(1, added.size());
        String key = added.iterator().next();

        long left = System.currentTimeMillis();
        screen.pause().stop();
        assertTrue(prefs.getLong(key, 0) >= left);
        screen.restart().start().resume();
        assertFalse(prefs.contains(key));
    }
}
