/*
 * Counts elapsed time across start and stop cycles and, while running, reports it as a formatted
 * string to a TickListener about once a second. Ticks come from a runnable that reposts itself on
 * the supplied handler, so listener calls run on that handler's thread.
 */
package com.cymetro.wankasportwristlet.activity.gps;

import android.os.Handler;

import com.cymetro.wankasportwristlet.util.DateUtils;

public class StopWatch {

    private TickListener listener;
    private Handler handler;

    private long elapsedMillis;
    private long startTimeMillis;
    private boolean running = false;

    public StopWatch(Handler handler) {
        this.handler = handler;
        elapsedMillis = 0L;
        startTimeMillis = 0L;
    }

    public synchronized void start() {
        if (!running) {
            startTimeMillis = System.currentTimeMillis();
            // The first tick is posted at once, later ones 1000 ms apart, not aligned to whole
            // elapsed seconds.
            handler.post(tickRunnable);
            running = true;
        }
    }

    public void stop() {
        if (running) {
            elapsedMillis += System.currentTimeMillis() - startTimeMillis;
            handler.removeCallbacks(tickRunnable);
            running = false;
        }
    }

    public void setTickListener(TickListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            // Delivers the current value at once, so a new listener need not wait for a tick.
            this.listener.onTick(this, toString());
        }
    }

    public int getElapsedSeconds() {
        // Truncates to whole seconds: 90 s from earlier runs plus 30.5 s in the current one gives
        // 120; returns 0 if never started.
        return startTimeMillis == 0 ? 0 : (int) ((running ? (System.currentTimeMillis() - startTimeMillis + elapsedMillis) : elapsedMillis) / 1000L);
    }

    @Override
    public String toString() {
        int[] hms = DateUtils.splitHms(getElapsedSeconds());
        return String.format("%02d:%02d:%02d", hms[0], hms[1], hms[2]);
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTick(StopWatch.this, StopWatch.this.toString());
            }
            handler.postDelayed(this, 1000);
        }
    };

    public interface TickListener {
        void onTick(StopWatch stopWatch, String time);
    }
}
