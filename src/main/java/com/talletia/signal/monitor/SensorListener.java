/*
 * Callback fired after each new orientation reading.
 */
package com.talletia.signal.monitor;

public interface SensorListener {

    public void onOrientationChanged();
}
