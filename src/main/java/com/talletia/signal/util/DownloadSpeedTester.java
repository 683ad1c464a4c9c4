/*
 * Runs the transfer on one thread and, once the response stream opens, a clock thread beside it.
 * The ended flag is read and set only under the tester's monitor. That lets whichever comes first
 * of transfer end, timeout, stop or error make the single closing report. Listener calls also run
 * under that monitor. A read in progress is unblocked only by another thread closing the
 * connection.
 */
package com.talletia.signal.util;

import com.talletia.signal.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Times a download of one URL on its own thread. Once the transfer starts it reports onTick, then
 * about each second onProgress with the average so far, and onFinalSpeed with the average in kbps
 * when the transfer ends or the timeout passes; onFailed on an error. stopTest ends it with no
 * further report. Each report is made once the test has ended at most, on a tester thread.
 */
public class DownloadSpeedTester {

    private static final String TAG = "DownloadSpeedTester";

    private final String url;
    private final SpeedTestListener listener;
    private final int timeoutSeconds;
    /**
     * Volatile so stopTest and the clock thread can disconnect what the transfer thread opened.
     */
    private volatile HttpURLConnection connection;
    /**
     * Written by the transfer thread only; volatile so the clock reads a recent count.
     */
    private volatile long bytes;
    private long startNanos;
    private boolean ended;

    public DownloadSpeedTester(String url, SpeedTestListener listener, int timeoutSeconds) {
        this.url = url;
        this.listener = listener;
        this.timeoutSeconds = timeoutSeconds;
    }

    public void startTest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, TAG).start();
    }

    public void stopTest() {
        synchronized (this) {
            ended = true;
        }
        disconnect();
    }

    private void download() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(timeoutSeconds * 1000);
            conn.setReadTimeout(timeoutSeconds * 1000);
            InputStream in = conn.getInputStream();
            // Checked under the same monitor stopTest sets it under. A stop during connect, when
            // connection may still have been null, closes the stream here with no report.
            synchronized (this) {
                if (ended) {
                    in.close();
                    return;
                }
                startNanos = System.nanoTime();
                listener.onTick();
            }
            // Started after startNanos is set, since the clock's deadlines count from it.
            startClock();
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes += n;
            }
            in.close();
            finish();
        } catch (IOException e) {
            // After a timeout or stopTest, the closed connection lands here with the test ended.
            synchronized (this) {
                if (!ended) {
                    ended = true;
                    Logger.error(TAG, "download failed: " + e);
                    listener.onFailed();
                }
            }
        } finally {
            disconnect();
        }
    }

    /**
     * Reports the progress each second and ends the test when the timeout passes.
     */
    private void startClock() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int second = 1; ; second++) {
                    // Deadlines count from startNanos rather than a flat second per loop, so a
                    // late wake does not delay later reports: waking at 3.2 s leaves 0.8 s to the
                    // next deadline, and a passed deadline sleeps zero.
                    long wait = startNanos + second * 1000000000L - System.nanoTime();
                    try {
                        Thread.sleep(Math.max(0, wait / 1000000));
                    } catch (InterruptedException e) {
                        return;
                    }
                    // With timeoutSeconds 10, progress goes out at seconds 1 to 9 with 9 to 1
                    // left, then the final speed at 10. The disconnect then breaks the blocked
                    // read, whose exception finds the test ended and reports nothing.
                    if (second >= timeoutSeconds) {
                        finish();
                        disconnect();
                        return;
                    }
                    synchronized (DownloadSpeedTester.this) {
                        if (ended) {
                            return;
                        }
                        listener.onProgress(second, timeoutSeconds - second, averageKbps());
                    }
                }
            }
        }, TAG + " clock").start();
    }

    private synchronized void finish() {
        if (!ended) {
            ended = true;
            listener.onFinalSpeed(averageKbps());
        }
    }

    /** Kilobits per second since the transfer started; at least a millisecond is counted. */
    private float averageKbps() {
        // For example, 1,280,000 bytes over 2 s gives 1280000 × 8 / 1024 / 2 = 5000 kbps.
        long nanos = Math.max(System.nanoTime() - startNanos, 1000000L);
        return (float) (bytes * 8 / 1024.0 / (nanos / 1e9));
    }

    private void disconnect() {
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }
}
