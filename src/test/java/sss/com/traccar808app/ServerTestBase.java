package sss.com.traccar808app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.net.CookieManager;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ws.WebSocketCall;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.TrackingServer;
import sss.com.traccar808app.model.MainApplication;
import sss.com.traccar808app.persistance.AppPreferencesManager;
import sss.com.traccar808app.persistance.DBAdapter;

/**
 * Starts the stand-in tracking server on a free port of 127.0.0.1 and points the app's server
 * settings at it. The set-up calls reach the server directly, as another client would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected static final String EMAIL = "owner@example.com";
    protected static final String PASSWORD = "secret1";

    protected TrackingServer server;
    protected Application app;
    private final OkHttpClient http = new OkHttpClient.Builder()
            .cookieJar(new JavaNetCookieJar(new CookieManager())).build();

    @Before
    public void startServer() throws Exception {
        server = new TrackingServer();
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        AppPreferencesManager.SetPrefServerIP(app, "127.0.0.1");
        AppPreferencesManager.SetPrefServerPort(app, server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper (and its clock) until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper (and its clock) for about two seconds, letting the network answer meanwhile. */
    protected static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** The screen's server connection drops, as a network would drop it. */
    protected static void dropSocket(Activity activity) {
        ((WebSocketCall) ReflectionHelpers.getField(activity, "webSocket")).cancel();
    }

    /** Back, then destroy: no new server connection is opened, and the location updates end. */
    protected void leaveAndCheckSocketAndLocationStop(ActivityController<? extends Activity> screen) throws InterruptedException {
        Activity activity = screen.get();
        LocationManager locations = app.getSystemService(LocationManager.class);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(activity));
        WebSocketCall socket = ReflectionHelpers.getField(activity, "webSocket");
        activity.onBackPressed();
        screen.pause().stop().destroy();
        idle();
        assertSame(socket, ReflectionHelpers.getField(activity, "webSocket"));
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(activity));
    }

    /** The stand-in map of the activity's map fragment, once it is handed out. */
    protected static GoogleMap mapOf(FragmentActivity activity, int fragmentId) throws InterruptedException {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Clicks the menu item until the screen acts on it (the live map waits for the device list); returns the started intent. */
    protected static Intent fromMenu(Activity activity, int itemId) throws InterruptedException {
        while (shadowOf(activity).getNextStartedActivity() != null) ; // e.g. a permission request
        waitFor(() -> {
            if (shadowOf(activity).peekNextStartedActivity() == null)
                shadowOf(activity).clickMenuItem(itemId);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A call to the server as this test's own client; returns the body, failing on an error. */
    protected String call(String method, String path, String json) throws Exception {
        return send(method, path, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
    }

    private String send(String method, String path, RequestBody body) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.getPort() + path).method(method, body).build();
        try (Response response = http.newCall(request).execute()) {
            assertTrue(method + " " + path + ": " + response.code(), response.isSuccessful());
            return response.body().string();
        }
    }

    /** Registers the user and opens this client's session. */
    protected void addUser(String email, String password) throws Exception {
        call("POST", "/api/users", "{\"name\":\"" + email + "\",\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"speedUnit\":\"kmh\"}");
        send("POST", "/api/session", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "email=" + email + "&password=" + password));
    }

    /** Adds a device of the session's user; returns its id. */
    protected int addDevice(String imei, String name, String attributesJson) throws Exception {
        String device = call("POST", "/api/devices", "{\"uniqueId\":\"" + imei + "\",\"name\":\"" + name
                + "\",\"phone\":\"+15550100\",\"attributes\":" + attributesJson + "}");
        return Integer.parseInt(device.replaceAll("^.*\"id\":(\\d+).*$", "$1"));
    }

    /** A tracker reports its position the OsmAnd way, e.g. "id=1&lat=1&lon=2&power=20". */
    protected void report(String query) throws Exception {
        call("GET", "/?" + query, null);
    }

    /** Logs the app in with the stored e-mail and password, as LoginActivity does (it also creates the database). */
    protected MainApplication loginApp(String email, String password) throws Exception {
        new DBAdapter(app).Open().Close();
        AppPreferencesManager.SetPrefEmail(app, email);
        AppPreferencesManager.SetPrefEmailPassword(app, password);
        final MainApplication application = (MainApplication) app;
        application.removeService();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, retrofit2.Retrofit retrofit, sss.com.traccar808app.model.WebService service) {
            }

            @Override
            public boolean onFailure() {
                return true;
            }
        });
        waitFor(() -> application.getService() != null);
        return application;
    }
}
