package com.pelnotra.musicana;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and the proximity sensor. A shake (acceleration above
 * SHAKE_THRESHOLD_GRAVITY) is reported at most once per SHAKE_SLOP_TIME_MS; shakes closer together
 * than SHAKE_COUNT_RESET_TIME_MS add up in the count. Every proximity reading is passed on.
 */
public class ShakeDetector implements SensorEventListener {

    /**
     * Acceleration, in multiples of gravity, that counts as a shake.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

    private OnShakeListener mListener;
    private long mShakeTimestamp;
    private int mShakeCount;

    public void setOnShakeListener(OnShakeListener listener) {
        this.mListener = listener;
    }

    public interface OnShakeListener {
        void onShake(int count);

        void onHover(SensorEvent event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The listener is cleared when the service stops, while the sensors may still report.
        if (mListener == null) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            mListener.onHover(event);
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
            float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
            float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;

            // About 1 at rest, whichever way the phone lies.
            float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            if (gForce > SHAKE_THRESHOLD_GRAVITY) {
                final long now = System.currentTimeMillis();
                // Ignore readings that belong to the shake already reported.
                if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                    return;
                }

                // Start counting again after a pause.
                if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                    mShakeCount = 0;
                }

                mShakeTimestamp = now;
                mShakeCount++;

                mListener.onShake(mShakeCount);
            }
        }
    }
}
