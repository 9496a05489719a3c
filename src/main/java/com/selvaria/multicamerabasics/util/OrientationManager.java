/*
 * Turns accelerometer readings into one of four screen rotations and tells registered listeners
 * when that rotation changes. The owner calls resume() to start sensor events and pause() to stop
 * them. Between those calls, onSensorChanged picks a rotation from the x and y gravity components
 * and stores it in the field that getRotation() reads. Listeners get the old and new angle in
 * degrees, and only when the rotation actually differs.
 */
package com.selvaria.multicamerabasics.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public class OrientationManager implements SensorEventListener
{
    /**
     * Acceleration in m/s² that one axis must pass, in either direction, before a rotation is
     * chosen. Gravity is about 9.8, so an axis needs a bit more than half of it.
     */
    private static final float VECTOR_THRESHOLD = 5.0f;

    /**
     * Each constant carries its angle in degrees, which toDegrees() returns and which listeners
     * receive.
     */
    public enum Rotation
    {
        PORTRAIT(0),
        LANDSCAPE(90),
        REVERSE_PORTRAIT(180),
        REVERSE_LANDSCAPE(270);

        private final int VALUE_IN_DEGREES;

        Rotation (int orientationValue)
        {
            this.VALUE_IN_DEGREES = orientationValue;
        }

        public int toDegrees()
        {
            return VALUE_IN_DEGREES;
        }
    }

    public interface OrientationChangeListener
    {
        void onOrientationChange(int oldRotation, int newRotation);
    }

    private List<OrientationChangeListener> mOrientationChangeListenerList;

    /**
     * Starts as LANDSCAPE, so a first reading that also resolves to LANDSCAPE notifies nobody.
     */
    private Rotation mCurrentRotation = Rotation.LANDSCAPE;

    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;

    public OrientationManager(Context context)
    {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null)
        {
            throw new IllegalStateException("Can't find SensorManager");
        }
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Registers this object for accelerometer events at the normal rate; pair each call with
     * pause() so the listener is not left registered.
     */
    public void resume()
    {
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void pause()
    {
        // Unregisters this listener from every sensor it was registered for.
        mSensorManager.unregisterListener(this);
    }

    public Rotation getRotation()
    {
        return mCurrentRotation;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
        {
            // Ignore non-accel sensors
            return;
        }

        // x and y are the acceleration along the device axes, and only these two decide the
        // rotation.
        float x = event.values[0];
        float y = event.values[1];
        Rotation newRotation = null;

        // Order sets priority: x is checked before y, so x = 6 and y = 7 gives LANDSCAPE. With
        // both axes inside ±5, such as x = 3 and y = 4 when the device lies nearly flat,
        // newRotation stays null and the current rotation is kept.
        if (x > VECTOR_THRESHOLD)
        {
            newRotation = Rotation.LANDSCAPE;
        }
        else if (x < -VECTOR_THRESHOLD)
        {
            newRotation = Rotation.REVERSE_LANDSCAPE;
        }
        else if (y > VECTOR_THRESHOLD)
        {
            newRotation = Rotation.PORTRAIT;
        }
        else if (y < -VECTOR_THRESHOLD)
        {
            newRotation = Rotation.REVERSE_PORTRAIT;
        }

        if (newRotation != null && newRotation != mCurrentRotation)
        {
            // The listener list is created lazily, so it may not exist yet
            if (mOrientationChangeListenerList != null)
            {
                for (OrientationChangeListener listener : mOrientationChangeListenerList)
                {
                    listener.onOrientationChange(mCurrentRotation.toDegrees(), newRotation.toDegrees());
                }
            }
            // Assigned after the loop, so a listener that calls getRotation() during notification
            // still sees the old value.
            mCurrentRotation = newRotation;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    public final void addOrientationChangeListener(OrientationChangeListener listener)
    {
        if (mOrientationChangeListenerList == null)
        {
            mOrientationChangeListenerList = new ArrayList<>();
        }
        mOrientationChangeListenerList.add(listener);
    }

}
