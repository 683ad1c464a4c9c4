package com.talletia.signal.monitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talletia.signal.log.Logger;

/**
 * Listens to the sensor chosen in the constructor and keeps the first value of the latest event.
 */
public class SensorMonitor implements SensorEventListener {

    private static final String TAG = "SensorMonitor";
    private Context context;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    private SensorListener listener;


    private float lightLevel;

    public SensorMonitor(Context context, SensorListener listener) {
        this.context = context;
        this.listener = listener;

        sensorManager = (SensorManager) this.context.getSystemService(this.context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

    }

    public void startMonitor() {
        Logger.info(TAG, "startMonitor");
        // Without that sensor nothing is registered, and the level stays at 0.
        if (lightSensor != null) {
            sensorManager.registerListener(this, lightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopMonitor() {
        sensorManager.unregisterListener(this, lightSensor);
        // Events that arrive after this still update the stored level but notify no one.
        listener = null;
    }

    public float getLightLevel() {
        return lightLevel;
    }

    public int getLightLevelRounded() {
        // Rounds half up: 2.5 gives 3.
        return Math.round(lightLevel);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        lightLevel = event.values[0];

        if (listener != null) {
            listener.onLightChanged();
        }
    }
}
