/*
 * Reports a shake from accelerometer readings by calling a listener once the device has stayed
 * still for over half a second after moving. A single shared instance is created lazily: start
 * resets state and registers at the normal sensor rate, stop unregisters, and recycle also drops
 * the instance so the next getInstance builds a new one. Each reading is compared with the
 * previous integer-truncated one through a state value: 0 means no baseline yet, 1 still, 2
 * moving.
 */
package com.rd.video.recorder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Calendar;

class ShakeDetector implements SensorEventListener {
    private ShakeListener listener;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Time, in milliseconds, at which the last movement came to rest.
     */
    private long lastShakeTime = 0;
    private int lastX;
    private int lastY;
    private int lastZ;
    private static ShakeDetector instance;
    private Calendar calendar;
    /**
     * While set, every reading resets the detector, so no shake is reported and the baseline is
     * rebuilt once pausing ends.
     */
    boolean paused = false;
    /**
     * Set when movement stops and cleared once the shake is reported or the detector is reset.
     */
    boolean pendingShake = false;
    boolean listening = false;

    private int state = 0;
    private int initialState = 1;


    private ShakeDetector(Context context) {
        if (context != null) {
            this.sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static ShakeDetector getInstance(Context context) {
        if (instance == null) {
            instance = new ShakeDetector(context);
        }
        return instance;
    }

    public void recycle() {
        if (sensorManager != null) {
            stop();
        }
        this.accelerometer = null;
        this.sensorManager = null;
        instance = null;
        Log.d("SensorControler", "recycle");
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void start() {
        reset();
        listening = true;
        sensorManager.registerListener(this,
                accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sensorManager.unregisterListener(this, accelerometer);
        listening = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null) {
            return;
        }
        if (paused) {
            reset();
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Casting truncates toward zero, so 9.7 and 9.2 both read as 9, and small jitter below
            // one unit goes unseen.
            int x = (int) event.values[0];
            int y = (int) event.values[1];
            int z = (int) event.values[2];


            calendar = Calendar.getInstance();
            long lastUpdateTime = calendar.getTimeInMillis();
            int lastUpdateSecond = calendar.get(Calendar.SECOND);
            if (state != 0) {
                int deltaX = Math.abs(lastX - x);
                int deltaY = Math.abs(lastY - y);
                int deltaZ = Math.abs(lastZ - z);

                // Movement is the length of the change vector. For example, (0,9,0) to (1,8,1)
                // gives sqrt(3), about 1.73, above 1.4, so it counts as moving, while a change of
                // 1 on a single axis gives 1.0 and counts as still.
                double delta = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
                if (delta > 1.4) {
                    state = 2;
                } else {
                    // The first still reading after movement records when the motion ended and
                    // marks a shake as pending.
                    if (state == 2) {
                        this.lastShakeTime = lastUpdateTime;
                        this.pendingShake = true;
                    }

                    // The shake fires on a later still reading more than 500 ms after the motion
                    // ended. For example, if motion ends at t=1000, a reading at 1200 waits and
                    // one at 1600 fires. New movement in between restarts the wait.
                    if (this.pendingShake && lastUpdateTime - this.lastShakeTime > 500) {
                        if (!this.paused) {
                            this.pendingShake = false;
                            if (this.listener != null) {
                                this.listener.onShake();
                            }
                        }
                    }
                    state = 1;
                }
            } else {
                // The first reading after a reset only sets the baseline and never counts as
                // movement.
                this.lastShakeTime = lastUpdateTime;
                state = 1;
            }

            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }


    private void reset() {
        state = 0;
        pendingShake = false;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }


    /**
     * 摇晃回调
     */
    public interface ShakeListener {
        /**
         * Called on the sensor event thread after a completed shake.
         */
        public void onShake();
    }


}
