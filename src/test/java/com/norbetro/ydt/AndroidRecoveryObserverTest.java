/*
 * Checks, under Robolectric, that an activity going to the background and coming back makes the
 * registered observer request a FOREGROUND recovery after a 2 s absence, and request nothing after
 * a 300 ms one. Setup joins a NetworkRecovery to the observer registered on the application, and
 * the recovery records each reason it acts on in recovered. Teardown closes the observation before
 * the recovery.
 */
package com.norbetro.ydt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class AndroidRecoveryObserverTest {
    private final List<RecoveryReason> recovered = new ArrayList<>();
    private NetworkRecovery recovery;
    private AutoCloseable observation;

    @Before
    public void wireAsTheShieldDoes() {
        NetworkSignal signal = new NetworkSignal() {
            @Override
            public void cancel() {
            }

            @Override
            public void close() {
            }
        };
        // The scheduler lambda ignores delayMs and runs the operation inline, so any recovery has
        // finished before request returns. The clock is SystemClock.elapsedRealtime, which the
        // main looper's idleFor moves forward under Robolectric.
        recovery = new NetworkRecovery(this, reason -> {
            recovered.add(reason);
            return signal;
        }, (operation, delayMs) -> {
            operation.run();
            return Unit.INSTANCE;
        }, android.os.SystemClock::elapsedRealtime, error -> Unit.INSTANCE);
        recovery.onStarted(() -> signal);
        observation = AndroidRecoveryObserver.INSTANCE.register(RuntimeEnvironment.getApplication(), reason -> {
            recovery.request(reason);
            return Unit.INSTANCE;
        });
    }

    @After
    public void close() throws Exception {
        observation.close();
        recovery.close();
    }

    /**
     * Drives one activity through pause and stop, advances the main looper clock by the given
     * absence, then restarts and resumes it, which the observer sees as a trip to the background
     * and back.
     */
    private void leaveAndReturn(Duration away) {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(away);
        screen.restart().start().resume();
    }

    @Test
    public void returningFromTheBackgroundRecoversTheNetworkPath() {
        leaveAndReturn(Duration.ofSeconds(2));

        assertEquals(List.of(RecoveryReason.FOREGROUND), recovered);
    }

    @Test
    public void aShortTripAwayRecoversNothing() {
        leaveAndReturn(Duration.ofMillis(300));

        assertEquals(List.of(), recovered);
    }
}
