/*
 * Times and measures walks with two Counter objects. start resets the trip and resumes both
 * counters, stop pauses both, and addDistance adds to both. A self-rescheduling Runnable on the
 * caller's Handler sends one message a second, so the owner can read the counters and refresh. The
 * counters change only through this class.
 */
package com.talletia.signal.control;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Records a walk: the current trip and the total over all trips, each with its distance and time.
 * While a trip runs, the handler given to start is sent an empty message each second.
 */
public class WalkRecorderManager {

    private static final long TICK_MILLIS = 1000;

    private final Counter tripCounter = new Counter();
    private final Counter totalCounter = new Counter();
    private Handler handler;

    /**
     * Sends message 0, then posts itself again one second later, so the ticks go on until stop
     * removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    /**
     * Starts a new trip; the total goes on from where the last trip left it.
     */
    public void start(Handler handler) {
        // Stopping first removes any earlier tick, so two starts never leave two tick loops
        // running.
        stop();
        this.handler = handler;
        tripCounter.reset();
        tripCounter.resume();
        totalCounter.resume();
        handler.postDelayed(tick, TICK_MILLIS);
    }

    public void stop() {
        // With no handler nothing is running, so calling stop before start does nothing.
        if (handler != null) {
            handler.removeCallbacks(tick);
            handler = null;
            tripCounter.pause();
            totalCounter.pause();
        }
    }

    /**
     * Adds a walked segment, in metres, to the trip and the total.
     */
    public void addDistance(int meters) {
        // Distance is added whether or not a trip is running.
        tripCounter.distance += meters;
        totalCounter.distance += meters;
    }

    public Counter getTripCounter() {
        return tripCounter;
    }

    public Counter getTotalCounter() {
        return totalCounter;
    }

    public static class Counter {
        private long distance;
        private long elapsedMillis;
        /**
         * The elapsed-realtime value when the counter was last resumed, or -1 while it is paused.
         */
        private long runningSince = -1;

        private void reset() {
            distance = 0;
            elapsedMillis = 0;
        }

        private void resume() {
            runningSince = SystemClock.elapsedRealtime();
        }

        private void pause() {
            elapsedMillis = getMillis();
            runningSince = -1;
        }

        private long getMillis() {
            // For example, 5000 ms stored plus 2000 ms running since the last resume gives 7000.
            return runningSince < 0 ? elapsedMillis : elapsedMillis + SystemClock.elapsedRealtime() - runningSince;
        }

        /**
         * Metres walked.
         */
        public long getDistance() {
            return distance;
        }

        /**
         * km/h over the time counted so far; 0 before a second has passed.
         */
        public double getAverageSpeed() {
            long seconds = getMillis() / 1000;
            // Metres per second times 3.6 gives km/h: 100 m over 60 s gives 100 * 3.6 / 60 = 6.
            return seconds == 0 ? 0 : distance * 3.6 / seconds;
        }

        /**
         * The time counted, as h:mm:ss.
         */
        public String getTimeText() {
            long seconds = getMillis() / 1000;
            // For example, 3725 s shows as 1:02:05.
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
    }
}
