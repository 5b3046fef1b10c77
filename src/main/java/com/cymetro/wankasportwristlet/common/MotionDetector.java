/*
 * Listens to the accelerometer and keeps a 32-bit history of readings, one bit per reading,
 * recording whether each reading's magnitude strayed more than 1 m/s² from standard gravity, so
 * callers can ask whether the device has been still. The constructor registers the listener,
 * onSensorChanged shifts in a bit and stamps the time for each reading, and isMotionless reads
 * both the bits and the timestamp; close unregisters the listener.
 */
package com.cymetro.wankasportwristlet.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cymetro.wankasportwristlet.util.FormatUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.io.Closeable;

public class MotionDetector implements SensorEventListener, Closeable {
    private float accelX, accelY, accelZ;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private boolean registered = false;
    /**
     * A value of -1 means no reading has arrived yet, and isMotionless returns false in that
     * state.
     */
    private long lastMotionTime = -1;
    // One bit per reading, newest in the lowest bit; 1 means the reading deviated from gravity
    private int motionBits = 0;

    public MotionDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // With no accelerometer, registered stays false, so isMotionless can never report true.
        if (accelerometer != null)
            registered = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelX = event.values[0];
            accelY = event.values[1];
            accelZ = event.values[2];

//            此处设置触发变化值为1
            int bit = Math.abs(Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ) - SensorManager.GRAVITY_EARTH) <= 1 ? 0 : 1;
            // After 32 more shifts a set bit falls off the top, so old motion is forgotten.
            motionBits <<= 1;
            motionBits |= bit;

            lastMotionTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * With all 32 bits set, the device counts as motionless only when none of the last 32 readings
     * deviated; bits not yet filled by readings stay 0 and count as still.
     */
    private static final int motionMask = ~0 ;

    public boolean isMotionless() {
        // A gap of more than 10 000 ms since the last reading counts as stale.
        if (lastMotionTime == -1 || System.currentTimeMillis() - lastMotionTime > 1000 * 10) {
//            上次值改变时长大于10秒，sensor可能被关闭了~，直接返回false
            LogHelper.wSensor("上次值改变时长大于10秒，sensor可能被关闭了~，直接返回false");
            return false;
        }
        boolean isMotionless = (motionBits & motionMask) == 0;
        LogHelper.wSensor(FormatUtils.formatBinary(motionBits), "is Motionless：" + isMotionless);
        // The result also requires that listener registration succeeded.
        return isMotionless && registered;
    }

    @Override
    public void close() {
        sensorManager.unregisterListener(this);
    }
}
