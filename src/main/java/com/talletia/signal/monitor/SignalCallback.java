package com.talletia.signal.monitor;

/**
 * Receives SignalMonitor's updates, possibly off the main thread.
 */
public interface SignalCallback {

    /**
     * A new signal reading was taken; read it from the monitor.
     */
    public void refreshSignal();

    /**
     * The network type's level (2, 3, 4, or 0 for none) changed from the first to the second.
     */
    public void onSignalChanged(int oldLevel, int newLevel);
}
