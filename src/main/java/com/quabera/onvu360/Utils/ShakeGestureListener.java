package com.quabera.onvu360.Utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Listens to the accelerometer in order to determine if the user shook his phone.
 */

public class ShakeGestureListener implements SensorEventListener
{
    /**
     * Listener that will be called when the shake gesture will occur.
     */
    private OnShakeGestureListener mListener;

    /**
     * No reading yet: NaN makes every movement of the first event NaN, which no check below
     * passes, so the first event only stores the reading (gravity alone is no shake).
     */
    private float mLastX= Float.NaN, mLastY = Float.NaN, mLastZ = Float.NaN;
    private final float NOISE = 5.0f;

    public ShakeGestureListener(){}

    /**
     * When the shake gesture is detected the shakeEvent() method of this callback will be called.
     * @param listener shake event listener
     */
    public void setOnShakeListener(OnShakeGestureListener listener) {
        mListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float movementX = Math.abs(mLastX - x);
        float movementY = Math.abs(mLastY - y);
        float movementZ = Math.abs(mLastZ - z);

        // Per-axis changes under NOISE (5.0) count as no movement: a jump of 4.9 becomes 0, and
        // 5.0 is kept.
        if (movementX < NOISE) movementX = 0.0f;
        if (movementY < NOISE) movementY = 0.0f;
        if (movementZ < NOISE) movementZ = 0.0f;

        // Stored on every event, so movement is always relative to the previous reading.
        mLastX = x;
        mLastY = y;
        mLastZ = z;

        // setOnShakeListener must be called before events arrive. The X and Y checks fire once
        // whenever the filtered X and Y movements differ, and the Z check when Z moves most.
        if (movementX > movementY) {
            mListener.shakeEvent();
        }
        if (movementY > movementX) {
            mListener.shakeEvent();
        }
        if (movementZ > movementX && movementZ > movementY) {
            mListener.shakeEvent();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // Do nothing
    }

    /**
     * Interface for the shake gesture.
     */
    public interface OnShakeGestureListener
    {
        /**
         * Method should be called when a shake event is captured.
         */
        public void shakeEvent();
    }
}
