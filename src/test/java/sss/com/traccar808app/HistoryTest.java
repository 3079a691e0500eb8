/*
 * Runs the history flow end to end against the test server: devices report fixes, the live map's
 * menu opens the period screen, the typed local period is checked and passed on as UTC extras, and
 * the history map draws one track and one marker per fix for each device. The test sets the
 * default time zone to GMT+02:00 so that typed local times map to known UTC instants. restoreZone
 * then puts back the zone captured when the test instance was built.
 */
package sss.com.traccar808app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sss.com.traccar808app.activities.HistoryMapsActivity;
import sss.com.traccar808app.activities.LiveMapsActivity;
import sss.com.traccar808app.activities.SelectHistoryRangeActivity;

public class HistoryTest extends ServerTestBase {
    /**
     * Read when JUnit builds the test instance, before the test changes the default zone; JUnit
     * builds a fresh instance for each test method.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // TimeZone.setDefault is JVM-wide, so without this, later tests that format dates would
        // still run in GMT+02:00.
        TimeZone.setDefault(zone);
    }

    private void reportAt(String imei, String utc, double lat, double lon) throws Exception {
        // The timestamp goes as whole epoch seconds, e.g. "2026-01-10T10:00:00Z" becomes
        // 1768039200.
        report("id=" + imei + "&lat=" + lat + "&lon=" + lon + "&timestamp=" + Instant.parse(utc).getEpochSecond());
    }

    /** A history marker's snippet: its position and the time of the fix it stands on. */
    private static String fixAt(String position, String utcTime) {
        // The time half comes from Date.toString, which renders in the default zone, so the
        // expected text follows the GMT+02:00 set by the test (10:00 UTC reads as 12:00).
        return position + "," + Date.from(Instant.parse("2026-01-10T" + utcTime + ":00Z"));
    }

    private static SelectHistoryRangeActivity showPeriod(Intent intent, String start, String end) {
        // Each call builds a new period screen from the same intent, types both fields and clicks
        // show; the caller inspects what the returned screen started.
        SelectHistoryRangeActivity range = Robolectric.buildActivity(SelectHistoryRangeActivity.class, intent).setup().get();
        ((EditText) range.findViewById(R.id.et_HistoryStart)).setText(start);
        ((EditText) range.findViewById(R.id.et_HistoryEnd)).setText(end);
        range.findViewById(R.id.bttnShowHistory).performClick();
        return range;
    }

    @Test
    public void periodScreenOpensEachDevicesTrackInThePeriod() throws Exception {
        // Under GMT+02:00 the typed 11:30 and 13:00 become 09:30Z and 11:00Z.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        addUser(EMAIL, PASSWORD);
        addDevice("100000000000001", "Rex", "{}");
        addDevice("100000000000002", "Tom", "{}");
        // Rex's fixes at 09:00 and 12:00 lie outside the 09:30Z–11:00Z window, so only its 10:00
        // and 10:30 fixes should show; both of Tom's fall inside.
        reportAt("100000000000001", "2026-01-10T09:00:00Z", 9, 19);
        reportAt("100000000000001", "2026-01-10T10:00:00Z", 10, 20);
        reportAt("100000000000002", "2026-01-10T10:15:00Z", 10.04, 20);
        reportAt("100000000000001", "2026-01-10T10:30:00Z", 10.01, 20.02);
        reportAt("100000000000002", "2026-01-10T10:45:00Z", 10.03, 20.01);
        reportAt("100000000000001", "2026-01-10T12:00:00Z", 11, 21);
        loginApp(EMAIL, PASSWORD);
        LiveMapsActivity live = Robolectric.buildActivity(LiveMapsActivity.class).setup().get();
        Intent period = fromMenu(live, R.id.mnu_live_history_select);

        // A day-first start date is refused with a toast, and nothing is started.
        SelectHistoryRangeActivity range = showPeriod(period, "10.01.2026 11:30", "2026-01-10 13:00");
        assertEquals("Please enter the period as yyyy-MM-dd HH:mm.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(range).getNextStartedActivity());

        range = showPeriod(period, "2026-01-10 11:30", "2026-01-10 13:00");
        Intent shown = shadowOf(range).getNextStartedActivity();
        assertEquals(HistoryMapsActivity.class.getName(), shown.getComponent().getClassName());
        // Start and end are handed on as ISO UTC instants, two hours earlier than typed.
        assertEquals("2026-01-10T09:30:00Z 2026-01-10T11:00:00Z", shown.getStringExtra(HistoryMapsActivity.EXTRA_STR_START_DATE)
                + " " + shown.getStringExtra(HistoryMapsActivity.EXTRA_STR_END_DATE));

        HistoryMapsActivity history = Robolectric.buildActivity(HistoryMapsActivity.class, shown).setup().get();
        GoogleMap map = mapOf(history, R.id.map_history);
        // The tracks load asynchronously, so the asserts below wait until both polylines exist.
        waitFor(() -> map.getPolylines().size() == 2);
        List<LatLng> rex = Arrays.asList(new LatLng(10, 20), new LatLng(10.01, 20.02));
        List<LatLng> tom = Arrays.asList(new LatLng(10.04, 20), new LatLng(10.03, 20.01));
        // Compared as sets because the test does not fix which device's track is drawn first;
        // within a track, points must follow fix order.
        assertEquals(new HashSet<>(Arrays.asList(rex, tom)), map.getPolylines().stream().map(Polyline::getPoints).collect(Collectors.toSet()));
        assertEquals(new HashSet<>(Arrays.asList("Rex" + rex.get(0), "Rex" + rex.get(1), "Tom" + tom.get(0), "Tom" + tom.get(1))),
                map.getMarkers().stream().map(m -> m.getTitle() + m.getPosition()).collect(Collectors.toSet()));
        assertEquals(4, map.getMarkers().size());
        // Snippets show the position to four decimals, followed by the fix time.
        assertEquals(new HashSet<>(Arrays.asList(fixAt("10.0000,20.0000", "10:00"), fixAt("10.0100,20.0200", "10:30"),
                        fixAt("10.0400,20.0000", "10:15"), fixAt("10.0300,20.0100", "10:45"))),
                map.getMarkers().stream().map(Marker::getSnippet).collect(Collectors.toSet()));
        // The camera centres on the middle of the bounding box of the four points: latitude (10 +
        // 10.04) / 2 = 10.02 and longitude (20 + 20.02) / 2 = 20.01. The mean longitude would be
        // 20.0075.
        assertEquals(10.02, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(20.01, map.getCameraPosition().target.longitude, 1e-9);

        // Back from the history map returns to the period screen.
        history.onBackPressed();
        assertEquals(SelectHistoryRangeActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }
}
