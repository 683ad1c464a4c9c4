/*
 * Checks that WalkRecorderManager keeps a trip counter that restarts from zero on each start and a
 * total counter that carries on across starts. It uses ticks sent to a handler, counted over
 * simulated main-looper time.
 */
package com.talletia.signal.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WalkRecorderManagerTest {

    /**
     * Counts every message the recorder delivers to the test handler.
     */
    private int ticks;

    private static void pass(int seconds) {
        // Advances the main looper's clock without waiting in real time, running the delayed
        // messages that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aNewTripStartsFromZeroWhileTheTotalGoesOn() {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ticks++;
            }
        };
        WalkRecorderManager recorder = new WalkRecorderManager();
        recorder.start(handler);
        recorder.addDistance(100);
        pass(10);
        recorder.stop();
        pass(5);
        // Ten seconds running gave ten ticks, and the five seconds after stop added none.
        assertEquals(10, ticks);

        recorder.start(handler);
        recorder.addDistance(50);
        pass(5);
        assertEquals(15, ticks);
        WalkRecorderManager.Counter trip = recorder.getTripCounter();
        WalkRecorderManager.Counter total = recorder.getTotalCounter();
        // The trip holds only the distance added since the second start; the total also keeps the
        // first 100.
        assertEquals(50, trip.getDistance());
        assertEquals(150, total.getDistance());
        assertEquals("0:00:05", trip.getTimeText());
        assertEquals("0:00:15", total.getTimeText());
        // 50 in 5 seconds and 150 in 15 seconds are both 10 per second; times 3.6 that gives 36.0.
        assertEquals(36.0, trip.getAverageSpeed(), 0.001);
        assertEquals(36.0, total.getAverageSpeed(), 0.001);
    }
}
