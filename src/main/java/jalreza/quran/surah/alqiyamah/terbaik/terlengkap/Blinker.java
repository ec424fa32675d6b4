/*
 * Repeats an action on the Handler of the thread that creates it: each run posts itself again 500
 * ms after the action ends, and stop removes the pending run.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.os.Handler;

/**
 * Runs an action every interval while running; the caller starts it by posting runnable.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, interval);
            }
        };
    }

    void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
