/*
 * Exercises the live map screen against the test server. Setup registers a user and a device "Rex"
 * whose attributes carry a pwd, logs the app in, opens the places table and grants fine location.
 * Each test then reports fixes, opens LiveMapsActivity and checks what the map shows: details
 * text, battery colour, track length, adding places, quick commands, the distances table,
 * reconnecting and the location source. Markers and polylines appear asynchronously. marker() and
 * waitFor therefore poll the map until the expected state appears, and only then do the asserts
 * run.
 */
package sss.com.traccar808app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import io.swagger.client.model.Command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sss.com.traccar808app.activities.DeviceCommandActivity;
import sss.com.traccar808app.activities.DistanceViewActivity;
import sss.com.traccar808app.activities.LiveMapsActivity;
import sss.com.traccar808app.activities.LocationAddingActivity;
import sss.com.traccar808app.activities.LocationSourceImpl;
import sss.com.traccar808app.model.LocationOnMap;
import sss.com.traccar808app.persistance.AppPreferencesManager;
import sss.com.traccar808app.persistance.LocationOnMapDBAdapter;

public class LiveMapTest extends ServerTestBase {
    /**
     * Device markers carry this IMEI as their tag, and pet() finds Rex's marker by it.
     */
    private static final String IMEI = "100000000000001";
    /**
     * The server's id for Rex, compared with the device id on each command the server receives.
     */
    private int deviceId;
    /**
     * Set by openLiveMap or the reconnect test, and read by tests that check which screen it
     * started.
     */
    private LiveMapsActivity live;
    private LocationOnMapDBAdapter places;

    @Before
    public void userWithDevice() throws Exception {
        addUser(EMAIL, PASSWORD);
        // The pwd value 4321 reappears inside the command data that the quick-command buttons
        // send.
        deviceId = addDevice(IMEI, "Rex", "{\"pwd\":\"4321\"}");
        loginApp(EMAIL, PASSWORD);
        places = new LocationOnMapDBAdapter(app);
        // Granted before any screen opens, so the live map can track the user's position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private GoogleMap openLiveMap() throws Exception {
        // Each call builds and sets up a new live screen, replacing the one held in live.
        live = Robolectric.buildActivity(LiveMapsActivity.class).setup().get();
        return mapOf(live, R.id.map_live);
    }

    private void reportAt(double lat, String more) throws Exception {
        // Every report sits at lon 20 with speed 12.5 and bearing 90; more is appended as is, so
        // it must start with "&".
        report("id=" + IMEI + "&lat=" + lat + "&lon=20&speed=12.5&bearing=90" + more);
    }

    private static Marker marker(GoogleMap map, Predicate<Marker> which) throws InterruptedException {
        // Waits for a match and then filters again with the same predicate to return the first
        // matching marker.
        waitFor(() -> map.getMarkers().stream().anyMatch(which));
        return map.getMarkers().stream().filter(which).findFirst().get();
    }

    private static Marker pet(GoogleMap map) throws InterruptedException {
        return marker(map, m -> IMEI.equals(m.getTag()));
    }

    @Test
    public void showsPlacesAndTheDeviceWithDetailsTrackAndMapType() throws Exception {
        // The place lies 0.01 degrees north of the fix reported below.
        places.CreateLocationOnMap("Park", 10.01, 20.0);
        // Stored before the screen opens, so the map should start as terrain.
        AppPreferencesManager.SetPrefLiveMap(app, GoogleMap.MAP_TYPE_TERRAIN);
        // 1768039200 is 2026-01-10T10:00:00Z, with battery power 80.
        reportAt(10, "&timestamp=1768039200&power=80");

        GoogleMap map = openLiveMap();

        marker(map, m -> "Park".equals(m.getTitle()) && "10.0100,20.0000".equals(m.getSnippet()));
        Marker pet = pet(map);
        assertTrue(pet.getTitle(), pet.getTitle().startsWith("Rex, Distance to user: "));
        // Formatted in the default zone with the same pattern the snippet is expected to use.
        String fixTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1768039200000L));
        for (String line : new String[]{"Fix time: " + fixTime, "Speed: 12.5 km/h", "Battery: 80%"})
            assertTrue(pet.getSnippet(), pet.getSnippet().contains(line + "\n"));
        waitFor(() -> map.getPolylines().size() == 1);
        // A single fix gives a one-point track.
        assertEquals(Collections.singletonList(new LatLng(10, 20)), map.getPolylines().get(0).getPoints());
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
    }

    @Test
    public void trackKeepsTheLastPositionsPerDeviceSetting() throws Exception {
        // Only the last two positions per device are kept.
        AppPreferencesManager.SetPrefPositionsPerDev(app, 2);
        reportAt(10.00, "");
        GoogleMap map = openLiveMap();
        // Waits for the first marker, so the next two reports arrive while the screen is showing.
        pet(map);
        reportAt(10.01, "");
        reportAt(10.02, "");

        // Waits for the newest point; the assert then shows that 10.00 was dropped and the last
        // two remain in order.
        waitFor(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().contains(new LatLng(10.02, 20)));
        assertEquals(Arrays.asList(new LatLng(10.01, 20), new LatLng(10.02, 20)), map.getPolylines().get(0).getPoints());
    }

    private static int batteryColour(Marker marker) {
        // The info window is built only on show; its second child is the details text.
        marker.showInfoWindow();
        TextView details = (TextView) ((LinearLayout) marker.getInfoWindowView()).getChildAt(1);
        Spanned text = (Spanned) details.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Exactly one colour span must exist, and it must cover the battery line and nothing else.
        assertEquals(1, spans.length);
        assertTrue(text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString().matches("Battery: \\d+%"));
        return spans[0].getForegroundColor();
    }

    @Test
    public void batteryLineIsRedBelow25AndBlueFrom25() throws Exception {
        reportAt(10, "&power=24");
        GoogleMap map = openLiveMap();
        // Power 24 is below 25, so the line is red.
        assertEquals(Color.RED, batteryColour(pet(map)));

        reportAt(10, "&power=25");
        // Power 25 gives blue; the marker is found by its new snippet so that the updated details
        // are read.
        assertEquals(Color.BLUE, batteryColour(marker(map, m -> m.getSnippet().contains("Battery: 25%"))));
    }

    @Test
    public void longPressAddsANamedPlace() throws Exception {
        GoogleMap map = openLiveMap();
        // The long-click listener is set only once the map is ready.
        waitFor(() -> map.getOnMapLongClickListener() != null);
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(10.5, 20.25));
        // Confirming the dialog opens the place-adding screen for the pressed point.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(live).peekNextStartedActivity() != null);
        Intent adding = shadowOf(live).getNextStartedActivity();
        assertEquals(LocationAddingActivity.class.getName(), adding.getComponent().getClassName());

        LocationAddingActivity add = Robolectric.buildActivity(LocationAddingActivity.class, adding).setup().get();
        add.findViewById(R.id.bttnLocOK).performClick();
        // An empty name is refused with a toast, and nothing is stored.
        assertEquals("Location name cannot be empty !", ShadowToast.getTextOfLatestToast());
        assertEquals(0, places.GetAllLocationOnMap().size());

        ((EditText) add.findViewById(R.id.txtLocName)).setText("Pond");
        add.findViewById(R.id.bttnLocOK).performClick();
        LocationOnMap saved = places.GetAllLocationOnMap().get(0);
        // The coordinates saved are those of the long-pressed point.
        assertEquals("Pond 10.5 20.25", saved.m_Name + " " + saved.m_Lat + " " + saved.m_Long);
        // A second adapter sees the same row, and an update by its ID reports success.
        assertTrue(new LocationOnMapDBAdapter(app).UpdateRecordByID(saved.m_ID, "Lake", 10.5, 20.25));
        assertEquals("Lake", places.GetAllLocationOnMap().get(0).m_Name);
        // After saving, the adding screen returns to the live map.
        assertEquals(LiveMapsActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickCommandsReachTheServerAndDetailOpensTheCommandScreen() throws Exception {
        // A second device with no pwd attribute.
        String noPassword = "100000000000002";
        addDevice(noPassword, "Max", "{}");
        report("id=" + noPassword + "&lat=11&lon=20");
        reportAt(10, "");
        GoogleMap map = openLiveMap();
        Marker pet = pet(map);
        // Expected data prefixes for the tone, location and shock buttons; the fourth button,
        // detail, sends nothing.
        String[] expected = {"FACID,4321,TONE,L=5,T=2;", "FACID,4321,LOC,I=15,T=999;", "FACID,4321,SHOCK,L=5,T=500,"};
        int[] buttons = {R.id.bttn_Icon_Tone, R.id.bttn_Icon_Location, R.id.bttn_Icon_Shock, R.id.bttn_Icon_Command_Detail};
        // Each round reopens the long-click dialog on Rex's marker and clicks one button. When i
        // reaches 3 (detail), the loop stops before waiting, because no command is sent. Commands
        // are read by index i, so each must reach the server in click order.
        for (int i = 0; i < buttons.length; i++) {
            map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(pet);
            ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
            if (i == expected.length)
                break;
            final int sent = i + 1;
            waitFor(() -> server.getCommands().size() == sent);
            Command command = server.getCommands().get(i);
            // Every quick command goes as type "custom" to Rex's server id.
            assertEquals("custom " + deviceId, command.getType() + " " + command.getDeviceId());
            // Only a prefix is checked; the shock data goes on past "T=500,".
            assertTrue(command.getAttributes().get("data"), command.getAttributes().get("data").startsWith(expected[i]));
        }
        // The detail button opens the command screen with Rex's IMEI as the initial IMEI.
        Intent detail = shadowOf(live).getNextStartedActivity();
        assertEquals(DeviceCommandActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(IMEI, detail.getStringExtra(DeviceCommandActivity.EXTRA_DEV_INITIAL_IMEI));

        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(marker(map, m -> noPassword.equals(m.getTag())));
        ShadowDialog.getLatestDialog().findViewById(R.id.bttn_Icon_Location).performClick();
        waitFor(() -> server.getCommands().size() == 4);
        // For the device without a pwd attribute, 123456 takes the password's place, giving the
        // fourth command.
        assertEquals("FACID,123456,LOC,I=15,T=999;", server.getCommands().get(3).getAttributes().get("data"));

        AppPreferencesManager.SetPrefServerPort(app, 0); // no URL has port 0: nothing goes to the previous server
        map.getOnInfoWindowLongClickListener().onInfoWindowLongClick(pet);
        ShadowDialog.getLatestDialog().findViewById(R.id.bttn_Icon_Tone).performClick();
        // After idling, the send has failed with a toast, and the server still holds only four
        // commands.
        idle();
        assertTrue(ShadowToast.showedToast("There was an error sending the command."));
        assertEquals(4, server.getCommands().size());
    }

    @Test
    public void distancesTableAndRemovingAllPlaces() throws Exception {
        places.CreateLocationOnMap("Park", 10.01, 20.0);
        reportAt(10, "");
        GoogleMap map = openLiveMap();
        pet(map);
        idle(); // with no fix yet, the user column has no distance
        DistanceViewActivity before = Robolectric.buildActivity(DistanceViewActivity.class, fromMenu(live, R.id.mnu_live_loc_distances)).setup().get();
        // Columns: place, coordinates, "-" for the user with no fix, then 1.11km from Rex (0.01
        // degrees of latitude).
        assertEquals("Park 10.01, 20.00 - 1.11km ", cells((TableRow) ((TableLayout) before.findViewById(R.id.tl_LocDistances)).getChildAt(1)));
        Location user = new Location(LocationManager.GPS_PROVIDER);
        user.setLatitude(10.03);
        user.setLongitude(20.0);
        // A user fix at 10.03 makes the user 0.03 degrees from Rex and 0.02 from the park; the
        // report that follows refreshes Rex's marker title.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(user);
        reportAt(10, "");
        // 0.03, 0.02 and 0.01 degrees of latitude show as 3.32, 2.21 and 1.11 km, with two
        // decimals.
        marker(map, m -> m.getTitle().equals("Rex, Distance to user: 3.32km"));

        DistanceViewActivity distances = Robolectric.buildActivity(DistanceViewActivity.class, fromMenu(live, R.id.mnu_live_loc_distances)).setup().get();
        TableLayout table = distances.findViewById(R.id.tl_LocDistances);
        // A header row plus one row for the single place.
        assertEquals(2, table.getChildCount());
        // Header: place, coordinates, the user, then one column per device by name.
        assertEquals("Place Coordinates User Rex ", cells((TableRow) table.getChildAt(0)));
        assertEquals("Park 10.01, 20.00 2.21km 1.11km ", cells((TableRow) table.getChildAt(1)));

        // Removing all places empties the table and returns to the live map.
        shadowOf(distances).clickMenuItem(R.id.menu_remove_all_locs);
        assertEquals(0, places.GetAllLocationOnMap().size());
        assertEquals(LiveMapsActivity.class.getName(), shadowOf(distances).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDroppedSocketReconnectsWithTheNewDeviceListAndLeavingStopsSocketAndLocation() throws Exception {
        reportAt(10, "");
        ActivityController<LiveMapsActivity> screen = Robolectric.buildActivity(LiveMapsActivity.class).setup();
        live = screen.get();
        GoogleMap map = mapOf(live, R.id.map_live);
        pet(map);
        String other = "100000000000002";
        // The second device exists on the server only after the screen has loaded its device list.
        addDevice(other, "Max", "{}");
        report("id=" + other + "&lat=11&lon=20");
        // Once the socket drops and reconnects, the new device's marker appears, so the device
        // list was fetched again.
        dropSocket(live);
        marker(map, m -> other.equals(m.getTag()));
        // Only device markers carry a tag, so this counts the two devices and skips places.
        assertEquals(2, map.getMarkers().stream().filter(m -> m.getTag() != null).count());
        // Checked by the base class after the screen is closed.
        leaveAndCheckSocketAndLocationStop(screen);
    }

    @Test
    public void mapLocationSourceHandsOnFixesWhileActive() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        LocationSourceImpl source = new LocationSourceImpl(locations);
        List<Location> handed = new ArrayList<>();
        // Activating registers the source with the location manager and passes each fix on to the
        // given listener.
        source.activate(handed::add);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(10);
        shadowOf(locations).simulateLocation(fix);
        // Updates arrive on the main looper, so it is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, handed.size());

        source.deactivate();
        // The source itself is the registered listener; after deactivating it is gone, and
        // activating again restores delivery.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(source));
        source.activate(handed::add);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, handed.size());
    }

    private static String cells(TableRow row) {
        // Each cell's text is followed by a space, so the expected row strings end in a space.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++)
            text.append(((TextView) row.getChildAt(i)).getText()).append(' ');
        return text.toString();
    }
}
