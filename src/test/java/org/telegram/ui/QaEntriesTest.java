/*
 * Starts three debug entry activities the way adb would, with an explicit component and at most
 * one string extra, and checks them against the static BuildVars.DEBUG_VERSION switch. In a
 * release build each entry must finish at once with an empty content view. With the switch on, the
 * QA host, bottom-nav and raw-debug entries are checked for the fragment stack, selected tab and
 * error-log count they leave. Error lines are counted from ShadowLog after a clear, so the log
 * tests clear it before starting entries.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.telegram.messenger.BuildVars;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QaEntriesTest {
    /**
     * DEBUG_VERSION is a static shared by all tests, so without this reset a debug test would
     * leave later tests running in debug mode.
     */
    @After
    public void backToARelease() {
        BuildVars.DEBUG_VERSION = false;
    }

    // What `adb shell am start -n <package>/<activity> [--es <key> <value>]` hands the activity. Extra keys are hidden (empty).
    private static <T extends Activity> T start(Class<T> type, String extra) {
        // A null extra leaves the intent with no extras at all, while "" still puts an extra under
        // the empty key.
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), type));
        if (extra != null) {
            intent.putExtra("", extra);
        }
        // setup drives the activity through create to resume, so an entry that finishes while
        // starting up is already finishing when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Looks only at fields declared on the object's runtime class, so an inherited field throws
     * NoSuchFieldException here. SocialScreens.field walks up the superclasses instead.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // The entry's own log lines; the shield's start-up failure (logged from its own thread) ends in the error's class name.
    private static int errorLogs() {
        // Counts error-level lines under every tag since the last ShadowLog.clear. Any message
        // ending in "Exception" or "Error" is dropped.
        return (int) ShadowLog.getLogs().stream().filter(item -> item.type == Log.ERROR
                && !item.msg.endsWith("Exception") && !item.msg.endsWith("Error")).count();
    }

    @Test
    public void aReleaseBuildClosesEveryQaEntryAtOnce() {
        // Cleared first so log lines from earlier tests or app start-up don't add to the count.
        ShadowLog.clear();
        for (Class<? extends Activity> type : List.of(GatQaHostActivity.class, GatBottomNavQaActivity.class, GatBizRawDebugActivity.class)) {
            Activity activity = start(type, "");
            assertTrue(activity.isFinishing());
            // Zero children under android.R.id.content means the entry set no layout before
            // finishing; the type name labels which entry failed.
            assertEquals(type.getSimpleName(), 0, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        }
        // Two counted lines across three entries, so fewer than one per entry.
        assertEquals(2, errorLogs());
    }

    // The empty page key is one of the pages that open over the Mine tab: the tabs go first, then no page matches it.
    @Test
    public void qaHostStacksTheMineTabsForTheEmptyPageKeyAndFinishesWhenNoPageMatches() throws Exception {
        BuildVars.DEBUG_VERSION = true;
        GatQaHostActivity empty = start(GatQaHostActivity.class, "");
        // Goes through the class-own field helper, so actionBarLayout must be declared on
        // GatQaHostActivity itself.
        List<BaseFragment> stack = ((ActionBarLayout) field(empty, "actionBarLayout")).getFragmentStack();
        assertEquals(1, stack.size());
        assertEquals(GatBottomTabBar.POSITION_PROFILE, field(stack.get(0), "initialTab"));
        assertTrue(empty.isFinishing());

        // A key padded with spaces leaves the stack with no fragment at all, yet the entry still
        // finishes.
        GatQaHostActivity named = start(GatQaHostActivity.class, " Wallet ");
        assertTrue(((ActionBarLayout) field(named, "actionBarLayout")).getFragmentStack().isEmpty());
        assertTrue(named.isFinishing());
    }

    @Test
    public void bottomNavQaSelectsTheTabItsKeyNames() throws Exception {
        BuildVars.DEBUG_VERSION = true;
        // Keys and expected tabs pair by index: a null extra gives POSITION_CHATS, "" gives
        // POSITION_PLATFORM and "mall" gives POSITION_CHATS.
        int[] expected = {GatBottomTabBar.POSITION_CHATS, GatBottomTabBar.POSITION_PLATFORM, GatBottomTabBar.POSITION_CHATS};
        String[] keys = {null, "", "mall"};
        for (int a = 0; a < keys.length; a++) {
            GatBottomNavQaActivity activity = start(GatBottomNavQaActivity.class, keys[a]);
            // Unlike the release run, none of these starts may finish the activity.
            assertTrue(!activity.isFinishing());
            GatBottomTabBar bar = LoginEntryTest.find(activity.getWindow().getDecorView(), GatBottomTabBar.class, new ArrayList<>()).get(0);
            assertEquals(expected[a], field(bar, "currentPosition"));
        }
    }

    // Flow and method are read under one (hidden) key, so a flow name is never a method: the entry logs and finishes.
    @Test
    public void bizRawDebugLogsItsRunAndFinishesOnceEvenWhenTheTimeoutComes() {
        BuildVars.DEBUG_VERSION = true;
        // Cleared so only the two starts below are counted.
        ShadowLog.clear();
        GatBizRawDebugActivity unknownFlow = start(GatBizRawDebugActivity.class, "report");
        assertTrue(unknownFlow.isFinishing());
        GatBizRawDebugActivity noMethod = start(GatBizRawDebugActivity.class, null);
        assertTrue(noMethod.isFinishing());
        assertEquals(6, errorLogs());
        // Advancing the main looper by 20 seconds runs anything it has scheduled within that time.
        // The count staying at six shows none of it adds an error line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(6, errorLogs());
    }
}
