/*
 * Watches the gyroscope and accelerometer and tells one registered listener when the phone moves.
 * startMovementMonitor looks up both sensors and registers this object at game rate,
 * onSensorChanged handles each sample by sensor type, and stopMovementMonitor unregisters it. A
 * gyroscope sample counts on its angular speed alone. An accelerometer sample first has a running
 * gravity estimate removed and reports only once for each rise above the threshold, using the
 * gravity and latch fields kept between calls.
 */
package com.example.vibrationalarm;

import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class MovementMonitor implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor gyroscope;
    private Sensor accelerometer;
    private onMovementListener listener;
    Context context;
    Service parentService;

    /**
     * Set true only when a SensorManager was obtained, even if the device has neither sensor, and
     * cleared by stopMovementMonitor.
     */
    boolean isRunning = false;

    /**
     * The gravity estimate starts from the first accelerometer sample after each start, so a phone
     * lying still reads no movement.
     */
    private float[] gravity = new float[3];
    private boolean gravityKnown = false;
    private float[] linearAcceleration = new float[3];
    /**
     * Latch for the accelerometer path: true from the first sample above the threshold until a
     * sample falls back to or below it, so one push reports once.
     */
    private boolean thresholdExceeded = false;
    /**
     * Angular speed threshold in rad/s, which a sample must strictly exceed.
     */
    private float gyroSensitivity = 1;
    private float accelerometerSensitivity = 0.2f;

    /**
     * Interface for movement detection callback.
     */
    public interface onMovementListener {
        void onPhoneMoved(float magnitude);
    }

    /**
     * Keeps the application context rather than the one passed, so the monitor does not hold on to
     * an activity or service.
     */
    public MovementMonitor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.context = context.getApplicationContext(); // Optionally store the application context
    }

    public MovementMonitor(AppCompatActivity parentActivity){
    }

    /**
     * set movement listener so you know when phone is moved
     *
     * @param listener movement listener
     */
    public void setOnMovementListener(onMovementListener listener) {
        this.listener = listener;
    }

    public boolean isRunning(){
        return isRunning;
    }
    public Sensor getGyroscope() {
        return gyroscope;
    }
    public Sensor getAccelerometer() {
        return accelerometer;
    }
    public void setAccelerometerSensitivity(float newSens) {
        accelerometerSensitivity = newSens;
    }
    public void setGyroSensitivity(float newSens) {
        gyroSensitivity = newSens;
    }


    /**
     * Each call looks the sensors up again and resets gravityKnown, so the next accelerometer
     * sample becomes the new gravity baseline. A missing sensor is skipped while the other still
     * reports.
     */
    public void startMovementMonitor() {


        sensorManager = (SensorManager) context.getSystemService(Service.SENSOR_SERVICE);
        if (sensorManager != null) {
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            isRunning=true;
        }
        gravityKnown = false;
        if (gyroscope != null) {
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        }
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Does nothing if start never got a SensorManager. The sensor fields stay set afterwards, so
     * both getters keep returning them.
     */
    void stopMovementMonitor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, gyroscope);
            sensorManager.unregisterListener(this, accelerometer);
            isRunning=false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // GYROSCOPE
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Magnitude of the rotation vector, for example x=0.6, y=0.8, z=0 gives 1.0, which
            // does not exceed the default threshold of 1.
            float angularSpeed = (float) Math.sqrt(x * x + y * y + z * z);

            // There is no latch here, so every gyroscope sample above the threshold reaches the
            // listener, possibly many per second at game rate.
            if (angularSpeed > gyroSensitivity && listener != null) {
                Log.d("MovementMonitor", "(Gyro) Moved with linear acceleration magnitude: " + angularSpeed);
                listener.onPhoneMoved(angularSpeed);
            }
        }

        // ACCELEROMETER
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final float alpha = 0.8f; // Adjust this value for smoothing vs responsiveness
            if (!gravityKnown) {
                System.arraycopy(event.values, 0, gravity, 0, 3);
                gravityKnown = true;
            }
            // Low-pass filter keeping 80% of the old estimate and 20% of the new sample, for
            // example gravity z 9.8 and sample z 10.8 give 0.8·9.8 + 0.2·10.8 = 10.0.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            // Subtracting the smoothed gravity leaves the fast change: continuing the example,
            // 10.8 − 10.0 = 0.8, above the default 0.2, so movement is reported.
            linearAcceleration[0] = event.values[0] - gravity[0];
            linearAcceleration[1] = event.values[1] - gravity[1];
            linearAcceleration[2] = event.values[2] - gravity[2];

            float x = linearAcceleration[0];
            float y = linearAcceleration[1];
            float z = linearAcceleration[2];
            float linearAccelerationMagnitude = (float) Math.sqrt(x * x + y * y + z * z);

            // Only trigger callback once per movement cycle
            if (linearAccelerationMagnitude > accelerometerSensitivity) {
                if (!thresholdExceeded) {
                    thresholdExceeded = true;
                    Log.d("MovementMonitor", "(Accel) Moved with linear acceleration magnitude: " + linearAccelerationMagnitude);
                    if (listener != null) {
                        listener.onPhoneMoved(linearAccelerationMagnitude);
                    }
                }
            } else {
                // Reset the flag when the threshold is not exceeded
                thresholdExceeded = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
