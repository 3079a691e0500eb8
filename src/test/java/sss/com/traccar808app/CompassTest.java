/*
 * Runs the live compass screen against the test server with shadow sensors and a simulated
 * location. The first test feeds one accelerometer and one magnetometer reading, then a user fix
 * and a device report. It then checks the heading, the drawn label's text and position, the user
 * info text and the dial's rotation, reading the activity's private fields by reflection. The
 * second test checks that a dropped socket reconnects with the server's new device list and that
 * leaving the screen stops both socket and location.
 */
package sss.com.traccar808app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import sss.com.traccar808app.activities.LiveCompassActivity;
import sss.com.traccar808app.model.MainApplication;

/** The compass view. */
public class CompassTest extends ServerTestBase {
    private static final String IMEI = "356000000000011";

    private SensorManager sensors;

    /**
     * Delivers the values as one event to the listeners registered with the shadow SensorManager
     * for that sensor.
     */
    private void sense(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    /** The label drawn in the latest frame, or null. */
    private static ShadowCanvas.TextHistoryEvent label(LiveCompassActivity activity) {
        // Returns null both before the activity has a canvas and while its frame holds no text,
        // which lets waitFor poll this until the label appears.
        Canvas canvas = ReflectionHelpers.getField(activity, "canvas");
        ShadowCanvas frame = canvas == null ? null : shadowOf(canvas);
        return frame == null || frame.getTextHistoryCount() == 0 ? null : frame.getDrawnTextEvent(0);
    }

    @Test
    public void dialFollowsTheHeadingAndTheDeviceSitsAtItsBearing() throws Exception {
        addUser(EMAIL, PASSWORD);
        addDevice(IMEI, "Rex", "{}");
        loginApp(EMAIL, PASSWORD);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before the activity is built; sense() later targets these same
        // sensor objects.
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        LiveCompassActivity activity = Robolectric.buildActivity(LiveCompassActivity.class).setup().get();

        // Lying flat, its top towards the west: north, the field's level part, is along the phone's +x.
        sense(gravity, 0, 0, 9.81f);
        sense(magnetic, 30, 0, -40);
        // A heading of 270 is west, the direction the phone's top faces in this pose.
        assertEquals(270, (double) ReflectionHelpers.getField(activity, "currentHeadingCompass"), 0.01);

        Location user = new Location(LocationManager.GPS_PROVIDER);
        user.setLatitude(45);
        user.setLongitude(15);
        user.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(user);
        report("id=" + IMEI + "&lat=45.01&lon=15&bearing=30"); // 1.11 km due north of the user
        waitFor(() -> label(activity) != null);

        ShadowCanvas.TextHistoryEvent drawn = label(activity);
        // The label holds the distance to two decimals and the device's reported bearing of 30,
        // not the direction to the device, which is due north.
        assertEquals("1.11km,30\u00B0", drawn.text);
        // North is to the phone's right: the label's centre is a quarter of the dial right of its centre.
        Canvas canvas = ReflectionHelpers.getField(activity, "canvas");
        // drawn.x is the text's left edge, so adding half the measured width gives its centre; the
        // tolerance is one pixel.
        assertEquals(canvas.getWidth() * 3 / 4f, drawn.x + drawn.paint.measureText(drawn.text) / 2, 1);
        assertEquals("User Location: \n45.0000,15.0000\n\nUser Bearing: \n270\u00B0",
                ((TextView) activity.findViewById(R.id.lblCompassUserLoc)).getText().toString());
        // The dial is turned back by the heading, so that its north mark points north.
        assertTrue(ShadowCanvas.visualize(canvas).contains("drawable/compass at (0,0) with width 240 and height 240 using matrix Matrix[pre=[], set={}, post=[rotate -270.0]]"));
    }

    @Test
    public void aDroppedSocketReconnectsWithTheNewDeviceListAndLeavingStopsSocketAndLocation() throws Exception {
        addUser(EMAIL, PASSWORD);
        addDevice(IMEI, "Rex", "{}");
        MainApplication application = loginApp(EMAIL, PASSWORD);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<LiveCompassActivity> screen = Robolectric.buildActivity(LiveCompassActivity.class).setup();
        // The webSocket field being set is taken as the connection being open, before the new
        // device is added and the socket dropped.
        waitFor(() -> ReflectionHelpers.getField(screen.get(), "webSocket") != null);
        addDevice("356000000000012", "Max", "{}");
        dropSocket(screen.get());
        // The second device exists only on the server until the reconnect, so a list of two shows
        // that the reconnect reloaded it.
        waitFor(() -> application.get_DevicesPets().length == 2);
        leaveAndCheckSocketAndLocationStop(screen);
    }
}
