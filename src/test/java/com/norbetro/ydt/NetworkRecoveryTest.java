/*
 * Checks that NetworkRecovery retries a recovery whose factory throws, reporting the failure once
 * and scheduling the retry after 250 ms.
 */
package com.norbetro.ydt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class NetworkRecoveryTest {
    @Test
    public void aFailedRecoveryIsRetriedAfterAQuarterSecond() {
        NetworkSignal signal = new NetworkSignal() {
            @Override
            public void cancel() {
            }

            @Override
            public void close() {
            }
        };
        List<Long> delays = new ArrayList<>();
        List<Exception> failures = new ArrayList<>();
        int[] attempts = {0};
        // The factory throws on its first call only, so attempts ends at 2. The scheduler records
        // each requested delay and runs the operation inline.
        NetworkRecovery recovery = new NetworkRecovery(new Object(), reason -> {
            if (attempts[0]++ == 0) {
                throw new IllegalStateException();
            }
            return signal;
        }, (operation, delayMs) -> {
            delays.add(delayMs);
            operation.run();
            return Unit.INSTANCE;
        }, () -> 0L, error -> {
            failures.add(error);
            return Unit.INSTANCE;
        });
        recovery.onStarted(() -> signal);

        recovery.request(RecoveryReason.NETWORK);

        assertEquals(2, attempts[0]);
        assertEquals(1, failures.size());
        // Three schedules are recorded: the first attempt at 0, the retry at 250 after the throw,
        // and one more at 0 after that.
        assertEquals(List.of(0L, 250L, 0L), delays);
    }
}
