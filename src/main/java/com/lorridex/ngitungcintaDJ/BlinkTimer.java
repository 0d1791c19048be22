/*
 * Repeats a callback on the main looper every 500 ms. tick runs it and posts itself again only
 * while running is true, so a caller sets running and posts tick to start the cycle, and stop ends
 * it.
 */
package com.lorridex.ngitungcintaDJ;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis on the main thread while running is set.
 */
public class BlinkTimer {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final int intervalMillis = 500;
    public final Runnable tick;

    public BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
