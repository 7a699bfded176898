package com.bririzo.newdiamondmp3;

import android.os.Handler;

/**
 * Runs a runnable every intervalMillis while running is set. The owner starts it by posting
 * blinkRunnable and setting running; it stops it by removing blinkRunnable and clearing running.
 */
final class BlinkTimer {
    boolean running;
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    final Runnable blinkRunnable;

    BlinkTimer(final Runnable task) {
        blinkRunnable = new Runnable() {
            public void run() {
                task.run();
                // Checked after the task runs, so a task that clears running ends the cycle
                // without posting again.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
