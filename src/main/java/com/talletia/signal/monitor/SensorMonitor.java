/*
 * Reads the device's orientation sensor and keeps the latest heading for the owner to poll.
 * startMonitor registers for events at the normal rate. Each event stores values[0] and notifies
 * the SensorListener. stopMonitor unregisters and drops the listener.
 */
package com.talletia.signal.monitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talletia.signal.log.Logger;

public class SensorMonitor implements SensorEventListener {

    private static final String TAG = "SensorMonitor";
    private Context context;
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private SensorListener listener;


    /**
     * Holds values[0] of the orientation sensor, the azimuth in degrees; it stays 0 until the
     * first event.
     */
    private float orientation;

    public SensorMonitor(Context context, SensorListener listener) {
        this.context = context;
        this.listener = listener;

        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

    }

    public void startMonitor() {
        Logger.info(TAG, "startMonitor");
        // Without that sensor nothing is registered, and the orientation stays at 0.
        if (orientationSensor != null) {
            sensorManager.registerListener(this, orientationSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * The listener dropped here is never restored, so after a later startMonitor the stored
     * orientation keeps updating but no callback is made.
     */
    public void stopMonitor() {
        sensorManager.unregisterListener(this, orientationSensor);
        // Events that arrive after this still update the stored orientation but notify no one.
        listener = null;
    }

    public float getOrientation() {
        return orientation;
    }

    /**
     * Rounds half up, so 359.6 becomes 360 rather than wrapping to 0.
     */
    public int getOrientationRounded() {
        return Math.round(orientation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        orientation = event.values[0];

        if (listener != null) {
            listener.onOrientationChanged();
        }
    }
}
