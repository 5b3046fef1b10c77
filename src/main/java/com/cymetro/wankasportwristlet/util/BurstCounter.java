/*
 * Counts record() calls that come within windowMs of the previous call and fires onThreshold when
 * the count reaches threshold, then starts over. A gap of windowMs or more resets the count.
 */
package com.cymetro.wankasportwristlet.util;

public abstract class BurstCounter {
    private long windowMs;
    private int threshold;
    private int count = 0;
    private long lastTime = 0;

    public BurstCounter(long windowMs, int threshold) {
        this.windowMs = windowMs;
        this.threshold = threshold;
    }

    public void record() {
        // lastTime starts at 0, so the first call resets the count. With threshold 3 and calls 100
        // ms apart, onThreshold fires on the fourth call.
        if (System.currentTimeMillis() - lastTime < windowMs) {
            count++;
            if (count >= threshold) {
                onThreshold();
                count = 0;
            }
        } else {
            count = 0;
        }
        lastTime = System.currentTimeMillis();
    }

    protected abstract void onThreshold();
}
