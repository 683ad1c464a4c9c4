package com.talletia.signal.util;
// SKELETON: to be written for real
public class DownloadSpeedTester {
    public DownloadSpeedTester(String url, SpeedTestListener listener, int timeoutSeconds) { }
    public void startTest() { }
    public void stopTest() { }
}
