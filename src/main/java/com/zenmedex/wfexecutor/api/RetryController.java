/*
 * Paces reconnect attempts with exponential backoff: callers report link state through
 * resetConnectionStatus, and waitForRetry blocks for a growing delay only while the link is marked
 * down; the delay returns to its initial value when the link comes back up.
 */
package com.zenmedex.wfexecutor.api;

import java.util.concurrent.atomic.AtomicBoolean;

public class RetryController {

    private long initialInterval = 100;
    private volatile long interval = 100;
    private volatile long maxInterval = 30000;
    private volatile double multiplier = 2.0;
    private volatile AtomicBoolean connectionStatus = new AtomicBoolean(true);

    public RetryController(long initialInterval, long maxInterval, double multiplier) {
        this.initialInterval = initialInterval;
        this.interval = initialInterval;
        this.maxInterval = maxInterval;
        this.multiplier = multiplier;
    }

    public void resetConnectionStatus(boolean status) {

        // reset interval to initialInterval if current status is down and new status is connected
        if (!connectionStatus.get() && status) {
            this.interval = initialInterval;

        }
        this.connectionStatus.getAndSet(status);
    }


    public long waitForRetry() {

        // While connected this returns 0 at once, and an interrupt during the sleep is rethrown as
        // an unchecked exception.
        if (!this.connectionStatus.get()) {
            try {

                long sleepTime = getSleepAndIncrement();
                Thread.sleep(sleepTime);
                return sleepTime;

            } catch (InterruptedException e) {

                throw new RuntimeException("Thread interrupted while sleeping", e);

            }
        }
        return 0l;

    }

    /**
     * Returns the current delay and multiplies it until it passes maxInterval, after which the cap
     * is returned and the interval stops changing; with 100, 2.0 and 30000 the sleeps run 100,
     * 200, 400 up to 25600, then 30000 on every later call.
     */
    public synchronized long getSleepAndIncrement() {
        long sleep = this.interval;

        if (sleep > this.maxInterval) {

            sleep = this.maxInterval;

        } else {

            this.interval = getNextInterval();

        }
        return sleep;
    }

    protected long getNextInterval() {
        return (long) (this.interval * multiplier);
    }

}
