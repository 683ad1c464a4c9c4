/*
 * Called in order onTick, any onProgress, then one of onFinalSpeed or onFailed. A failure while
 * connecting comes with no onTick, and a stop brings no further call.
 */
package com.talletia.signal.util;

/**
 * DownloadSpeedTester's reports, made on its own thread.
 */
public interface SpeedTestListener {

    /**
     * curTime seconds have passed, lastTime remain; speed is the average so far in kbps.
     */
    public void onProgress(int curTime, int lastTime, float speed);

    /**
     * The download started.
     */
    public void onTick();

    /**
     * The test ended with this average speed in kbps.
     */
    public void onFinalSpeed(float speedKbps);

    public void onFailed();
}
