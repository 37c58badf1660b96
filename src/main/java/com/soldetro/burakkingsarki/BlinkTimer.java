package com.soldetro.burakkingsarki;

import android.os.Handler;

/**
 * Runs a task every delayMillis while running is set. The caller posts task on handler to start
 * and removes it to stop; each run posts the next one.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long delayMillis = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable tick) {
        this.task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if(BlinkTimer.this.running) {
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.delayMillis);
                }
            }
        };
    }
}
