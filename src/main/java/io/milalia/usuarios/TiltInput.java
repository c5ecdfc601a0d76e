/*
 * Turns phone tilt from a rotation-vector sensor into movement codes for either the vehicle or the
 * bucket. start() registers the listener on the main Handler, records the display rotation, begins
 * calibration and arms a watchdog. Each event remaps the rotation matrix to the screen rotation
 * and takes roll and pitch in degrees. The first 20 samples are averaged into a neutral center;
 * after that, wrapped offsets from the center go to ControlRules.Tilt.update, and the result is
 * reported. A change of screen rotation, or more than 400 ms without events, is reported as an
 * error.
 */
package io.milalia.usuarios;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

final class TiltInput implements SensorEventListener, AutoCloseable {
    interface Listener { void movement(int movement, String status); void error(String message); }

    private final Activity activity;
    private final Handler main;
    private final Listener listener;
    private final SensorManager manager;
    private final ControlRules.Tilt rules = new ControlRules.Tilt();
    /**
     * These buffers are reused for every event, so no arrays are allocated per sensor reading.
     */
    private final float[] matrix = new float[9];
    private final float[] remapped = new float[9];
    private final float[] angles = new float[3];

    private boolean bucket, closed;
    /**
     * calibration counts the samples averaged so far, from 0 up to 20; rotation is the display
     * rotation captured in start().
     */
    private int calibration, rotation;
    private float centerX, centerY;
    /**
     * Uptime of the latest sensor event, read by the watchdog.
     */
    private long last;
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (closed) return;
            // The watchdog checks every 100 ms. For example, if events stop at 1000 ms, a check
            // near 1500 ms sees a gap of 500 ms and reports an error; after that it stops
            // rescheduling itself.
            if (SystemClock.uptimeMillis() - last > 400) listener.error("Se interrumpió el sensor. Reactiva el giroscopio.");
            else main.postDelayed(this, 100);
        }
    };

    TiltInput(Activity activity, Handler main, Listener listener) {
        this.activity = activity;
        this.main = main;
        this.listener = listener;
        manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    void start() {
        // The game rotation vector is tried first, and the plain rotation vector is the fallback.
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (sensor == null && manager != null) sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Events are delivered on the main Handler, the same thread as the watchdog and the
        // listener, so the fields here are shared without locking.
        if (sensor == null || !manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, main)) {
            listener.error("Este dispositivo no ofrece un sensor de orientación compatible.");
            return;
        }
        rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        last = SystemClock.uptimeMillis();
        calibrate();
        // The first watchdog check runs 400 ms after start.
        main.postDelayed(watchdog, 400);
    }

    void calibrate() {
        calibration = 0;
        centerY = centerX = 0;
        rules.reset();
        // Each recalibration reports movement 0, which stops motion while the new center is
        // measured.
        listener.movement(0, "Mantén el teléfono quieto para calibrar…");
    }

    void target(boolean selectedBucket) {
        // Switching between vehicle and bucket always recalibrates.
        bucket = selectedBucket;
        calibrate();
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (closed) return;
        last = SystemClock.uptimeMillis();
        // After the rotation changes, every event is rejected until start() runs again and
        // captures the new rotation.
        if (rotation != activity.getWindowManager().getDefaultDisplay().getRotation()) {
            listener.error("Cambió la orientación de pantalla. Reactiva el giroscopio para calibrar.");
            return;
        }
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        // Remap axes so roll and pitch follow the current screen rotation.
        int rollAxis = SensorManager.AXIS_X;
        int pitchAxis = SensorManager.AXIS_Y;
        if (rotation == Surface.ROTATION_90) {
            rollAxis = SensorManager.AXIS_Y;
            pitchAxis = SensorManager.AXIS_MINUS_X;
        } else if (rotation == Surface.ROTATION_180) {
            rollAxis = SensorManager.AXIS_MINUS_X;
            pitchAxis = SensorManager.AXIS_MINUS_Y;
        } else if (rotation == Surface.ROTATION_270) {
            rollAxis = SensorManager.AXIS_MINUS_Y;
            pitchAxis = SensorManager.AXIS_X;
        }
        SensorManager.remapCoordinateSystem(matrix, rollAxis, pitchAxis, remapped);
        SensorManager.getOrientation(remapped, angles);
        // getOrientation returns radians, with roll in angles[2] and pitch in angles[1].
        float currentX = (float) Math.toDegrees(angles[2]);
        float currentY = (float) Math.toDegrees(angles[1]);
        if (calibration < 20) {
            // Each of the 20 samples adds one twentieth, so 20 readings of 10° give a center of
            // 10°. No movement is reported until the twentieth sample.
            centerX += currentX / 20f;
            centerY += currentY / 20f;
            if (++calibration == 20)
                listener.movement(0, "Calibrado · " + (bucket ? "Pala" : "Vehículo")
                    + ". Inclina para mover; centra para detener.");
            return;
        }
        float x = angle(currentX - centerX);
        float y = angle(currentY - centerY);
        listener.movement(rules.update(x, y, bucket), (bucket ? "Pala" : "Vehículo")
            + " · inclina para mover; centra para detener.");
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Wraps a difference into the range -180 to 180. For example, 170 - (-170) = 340, then 340 +
     * 540 = 880, 880 % 360 = 160, and 160 - 180 = -20. Adding 540 keeps the left side of %
     * positive for any difference of two angles.
     */
    private float angle(float value) { return (value + 540f) % 360f - 180f; }

    @Override public void close() {
        // The flag is set first so that any event already queued is ignored; then the watchdog is
        // removed and the sensor listener is unregistered.
        closed = true;
        main.removeCallbacks(watchdog);
        if (manager != null) manager.unregisterListener(this);
    }
}
