/*
 * Checks RetryController's backoff: each sleep grows by the multiplier up to a cap, waiting
 * happens only while the connection is marked down, and reconnecting restarts the sequence.
 */
package com.zenmedex.wfexecutor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RetryControllerTest {

    @Test
    void sleepGrowsByMultiplierUpToMaxInterval() {
        // Arguments are initial 2, max 10, multiplier 2.0: sleeps go 2, 4, 8, then 16 is capped to
        // 10 and stays there.
        RetryController retry = new RetryController(2, 10, 2.0);
        assertEquals(2, retry.getSleepAndIncrement());
        assertEquals(4, retry.getSleepAndIncrement());
        assertEquals(8, retry.getSleepAndIncrement());
        assertEquals(10, retry.getSleepAndIncrement());
        assertEquals(10, retry.getSleepAndIncrement());
    }

    @Test
    void waitsOnlyWhileDownAndRestartsAfterReconnect() {
        RetryController retry = new RetryController(2, 10, 3.0);
        // Connected by default, so no wait.
        assertEquals(0, retry.waitForRetry());

        retry.resetConnectionStatus(false);
        // Once marked down, waits grow 2, then 2×3 = 6.
        assertEquals(2, retry.waitForRetry());
        assertEquals(6, retry.waitForRetry());

        retry.resetConnectionStatus(true);
        // Reconnecting returns the wait to 0, and the next outage starts again at 2.
        assertEquals(0, retry.waitForRetry());
        retry.resetConnectionStatus(false);
        assertEquals(2, retry.waitForRetry());
    }
}
