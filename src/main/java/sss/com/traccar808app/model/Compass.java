/*
 * Copies each accelerometer and magnetometer reading into its own buffer. After every event it
 * combines the latest pair into a rotation matrix and an orientation, and the orientation's first
 * angle becomes the azimuth. Readings arrive only between start and stop, and an azimuth reaches
 * the listener only once one has been set.
 */
package sss.com.traccar808app.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the accelerometer and magnetic-field readings into an azimuth in degrees (0..360,
 * clockwise from magnetic north) and hands it to the listener while started.
 */
public class Compass implements SensorEventListener {

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    private final SensorManager sensorManager;
    private final Sensor gsensor;
    private final Sensor msensor;
    /**
     * Each buffer keeps the last reading of its sensor, because the two sensors report in separate
     * events.
     */
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private final float[] mRotation = new float[9];
    private final float[] mOrientation = new float[3];
    private CompassListener listener;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void start() {
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void setListener(CompassListener l) {
        listener = l;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, mGravity, 0, 3);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
        }

        // False means no rotation could be derived from the current pair, and then nothing is
        // reported for this event.
        if (SensorManager.getRotationMatrix(mRotation, null, mGravity, mGeomagnetic)) {
            SensorManager.getOrientation(mRotation, mOrientation);
            // getOrientation gives radians in -pi..pi. After conversion to degrees, adding 360 and
            // taking the remainder maps -90 to 270 and leaves 45 as 45.
            float azimuth = ((float) Math.toDegrees(mOrientation[0]) + 360) % 360;
            if (listener != null) {
                listener.onNewAzimuth(azimuth);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
