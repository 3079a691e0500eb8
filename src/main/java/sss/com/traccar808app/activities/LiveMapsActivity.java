/*
 * Shows tracked devices live on a Google map, along with the phone user's own location and saved
 * locations of interest. onMapReady sets up the map and draws the saved location markers. It then
 * calls createWebSocket, which fetches the device list, sizes a set of parallel per-device arrays
 * and opens a web socket whose messages handleMessage turns into track points. The arrays for
 * devices, positions, tracks, markers, lines, colours and motion flags share one index: the
 * device's place in the iteration order of the devices map. A handler loop about once a second
 * redraws the user marker, and redraws the device markers and lines when the semaphore shows new
 * points. Most menu items pass the current data to another activity through intent extras and
 * finish this one.
 */
package sss.com.traccar808app.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Polyline;

import io.swagger.client.model.Device;
import io.swagger.client.model.Position;
import io.swagger.client.model.User;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Semaphore;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.Compass;
import sss.com.traccar808app.model.DistanceViewPetModel;
import sss.com.traccar808app.model.LocationOnMap;
import sss.com.traccar808app.model.MainApplication;
import sss.com.traccar808app.model.Update;
import sss.com.traccar808app.model.WebService;
import sss.com.traccar808app.model.WebServiceCallback;
import sss.com.traccar808app.persistance.AppPreferencesManager;
import sss.com.traccar808app.persistance.LocationOnMapDBAdapter;

public class LiveMapsActivity extends FragmentActivity implements LocationListener, GoogleMap.OnInfoWindowLongClickListener, OnMapReadyCallback, MyDialogResultListener {
    private static final String TAG = LiveMapsActivity.class.getCanonicalName();
    /**
     * Request code passed to requestPermissions in CheckLocationAccessRight and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;
    /**
     * Stays true until DrawUserMarker first centres the camera on a user fix that is not (0,0).
     */
    boolean bFirstTimeUserLocFixed = true;
    /**
     * Maximum number of points kept per device track. onCreate replaces this default with the
     * stored preference, and addDeviceLocation drops the oldest point once a track grows past it.
     */
    int LOCATION_BUFFER_LIMIT = AppPreferencesManager.DEFAULT_POSITIONS_PER_DEVICE;
    private Device[] m_ArrDevices;
    /**
     * onCreate configures this mapper, and handleMessage uses it to read each web socket message
     * into an Update.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    private GoogleMap m_Map;
    /**
     * Colour for each device index, filled by initMarkerColors. It tints the device icon, colours
     * the track line and goes to the command screens in the EXTRA_ARR_DEV_COLORS extra.
     */
    public static int[] COLORINT_PETs;
    /**
     * (0,0) stands for "no fix yet". GetDistanceString and DrawUserMarker both test for it before
     * using the value.
     */
    LatLng m_UserLoc = new LatLng(0.0, 0.0);
    private Marker m_UserLocMarker;
    /**
     * Maps device id to Device. Its iteration order sets the shared index: initArrays' caller
     * fills m_ArrDevices in this order, and getDeviceIndex counts through the same order.
     */
    private Map<Long, Device> devices = new HashMap<>();
    private WebSocketCall webSocket;
    /**
     * Index of the device whose info window getInfoContents last built, or -1 before any.
     * EraseDrawPetMarkers uses it to reopen that window so its text is rebuilt.
     */
    int m_IndexInfoWinMarker = -1;
    /**
     * Holds one track list per device index. initArrays creates the lists, addDeviceLocation
     * appends to them, and the redraw loop reads them.
     */
    List<List<LatLng>> m_LatLngPets = Collections.synchronizedList(new ArrayList<List<LatLng>>());
    Marker[] m_MarkerPets;
    Position[] m_Positions;
    Polyline[] m_LinePets;
    /**
     * Per-device flags. The first is set by addDeviceLocation when the reported speed is below
     * 0.1. The second is toggled by the redraw loop to make the outline box blink.
     */
    boolean[] bIsNotMovingArray;
    boolean[] bDrawStillBoxonIcon;
    List<LocationOnMap> m_list_LocationsInterestMap = new ArrayList<>();
    List<Marker> m_list_MarkerLocOnMap = new ArrayList<>();
    boolean bIsLocationAccessAllowed = false;
    private Handler handler = new Handler();
    /**
     * Counts positions received but not yet drawn. It starts at zero, addDeviceLocation releases
     * one permit per position, and the redraw loop takes all permits at once.
     */
    Semaphore semDrawMarkers = new Semaphore(0);
    /**
     * Set by initArrays after the first device list arrives. Until then the per-device arrays are
     * null, so onOptionsItemSelected refuses every menu item.
     */
    boolean bAlreadySetup = false;
    /**
     * Holds this activity so the anonymous long-click listener can hand it to ShowLocMarkerDialog
     * as the result listener.
     */
    MyDialogResultListener myDRS;
    private Compass compass;
    /**
     * Arrow angle for the user icon: the compass azimuth minus the camera bearing, as computed by
     * adjustArrow.
     */
    private float currentAzimuth;
    /**
     * Set by adjustArrow when the camera bearing changes. It tells the redraw loop to rebuild the
     * device icons, whose course arrows depend on that bearing.
     */
    boolean m_BMapRotated = false;
    float fLastCameraBearing = 0;

    @Override
    public void onBackPressed() {
        try {
            // Cancels the socket before returning to login. Any close or failure callback that
            // follows finds the activity finishing, so reconnectWebSocket opens no new connection.
            if (webSocket != null) {
                webSocket.cancel();
            }
            Intent intnt = new Intent(LiveMapsActivity.this, LoginActivity.class);
            startActivity(intnt);
            this.finish();
        } catch (Exception ex) {
            Log.e(TAG, "Error in onBackPressed: " + ex.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_maps);
        // Reads the per-device track length from preferences before any position can arrive.
        LOCATION_BUFFER_LIMIT = AppPreferencesManager.GetPrefPositionsPerDev(getBaseContext());
        // Lets readValue skip JSON fields the model classes lack, and accept a single object where
        // an array field is declared.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true);
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map_live);
        // Work that needs m_Map starts in onMapReady once the map is delivered.
        mapFragment.getMapAsync(this);
        myDRS = this;
        // The compass must exist before onStart and onResume call compass.start().
        setupCompass();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_live_maps, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the redraw loop, which would otherwise keep reposting itself every second.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (webSocket != null) {
            webSocket.cancel();
        }
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onInfoWindowLongClick(Marker m) {
        String id = "";
        // Before the first device list there are no device markers, so there is nothing to act on.
        if (m_MarkerPets == null)
            return;
        // EraseDrawPetMarkers tags each device marker with the device's unique id. The user and
        // location markers carry no tag, so a long click on them opens no dialog.
        id = (String) m.getTag();

        if (id != null && !id.trim().equalsIgnoreCase(""))//Will have ID for mobile device
            new DialogQuickCommand(this, id).show();
    }

    @Override
    public void onLocationChanged(Location location) {
        double Lat = location.getLatitude();
        double Long = location.getLongitude();
        // Only stores the fix. DrawUserMarker moves the user marker to it on the next tick of the
        // redraw loop.
        m_UserLoc = new LatLng(Lat, Long);
    }

    private void applyConditionalMapProperties() {
        try {
            // Either fine or coarse permission is enough here, though CheckLocationAccessRight
            // asks only for fine.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            )) {
                m_Map.setMyLocationEnabled(true);
                LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
                Criteria crta = new Criteria();
                crta.setBearingRequired(true);
                // Picks the best enabled provider that can report bearing. If none is found, the
                // following calls throw and the catch below logs it.
                String provider = locationManager.getBestProvider(crta, true);
                // Cached fix, which may be null. It is captured as final so the timer callback can
                // use it.
                final Location location = locationManager.getLastKnownLocation(provider);

                // Waits 5000 ms, then applies the cached fix and centres the camera on it. onTick
                // does nothing, so the 1 ms interval has no visible effect.
                new CountDownTimer(5000, 1) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (location != null) {
                            onLocationChanged(location);
                            m_Map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                        }
                    }
                }.start();
                // Both the chosen provider and the network provider feed onLocationChanged, each
                // at most every 5000 ms and with no minimum distance.
                locationManager.requestLocationUpdates(provider, 5000, 0, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        m_Map = googleMap;
        // Order matters here: map settings and the permission check come first, then the stored
        // location markers, then the device list and socket. The redraw loop starts last.
        setGoogleMapProperties(m_Map);
        PopulateLocationsOnMap();
        DrawLocationsOnMap();
        createWebSocket();
        m_Map.setInfoWindowAdapter(infowinad);
        // First redraw tick after 500 ms. Each tick then reposts itself every 1000 ms.
        handler.postDelayed(runnable, 500);
        m_Map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
            }
        });
        m_Map.setOnInfoWindowLongClickListener(this);
    }

    @Override
    public void onNegativeResult() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case below reads per-device arrays that stay null until initArrays runs, so the
        // menu is blocked until then.
        if (!bAlreadySetup) {
            ActivityUtil.MakeToast("Please wait while device data is loaded from server...", getBaseContext());
            return true;
        }
        switch (item.getItemId()) {
            case R.id.mnu_live_settings:
                startActivity(new Intent(this, AppSettingsActivity.class));
                this.finish();
                return true;
            case R.id.mnu_live_compass_view:
                startActivity(new Intent(this, LiveCompassActivity.class));
                this.finish();
                return true;
            case R.id.mnu_live_send_cmds:
                // An empty device list would give the command screen empty arrays, so the user
                // gets a message instead.
                if (m_ArrDevices.length == 0) {
                    ActivityUtil.MakeToast("No devices have been defined.", getBaseContext());
                    return true;
                }
                Intent i = getCmdActivityBasicIntent();
                startActivity(i);
                this.finish();
                return true;
            case R.id.mnu_live_loc_distances:
                if (m_ArrDevices.length == 0) {
                    ActivityUtil.MakeToast("No devices have been defined.", getBaseContext());
                    return true;
                }
                if (m_list_LocationsInterestMap.size() == 0) {
                    ActivityUtil.MakeToast("No locations have been defined.", getBaseContext());
                    return true;
                }
                // One model per device slot. Populate_DistanceViewPetModels leaves out coordinates
                // for devices with no received position yet.
                DistanceViewPetModel[] dvpmArr = new DistanceViewPetModel[m_ArrDevices.length];
                Populate_DistanceViewPetModels(dvpmArr);
                Intent iNew = new Intent(getBaseContext(), DistanceViewActivity.class);
                iNew.putExtra("EXTRA_ARR_DVPM", dvpmArr);
                iNew.putExtra("EXTRA_USER_LAT", m_UserLoc.latitude);
                iNew.putExtra("EXTRA_USER_LONG", m_UserLoc.longitude);
                // bFirstTimeUserLocFixed turns false after the first DrawUserMarker run with a fix.
                iNew.putExtra("EXTRA_USER_VALID", !bFirstTimeUserLocFixed);
                startActivity(iNew);
                this.finish();
                return true;
            case R.id.mnu_live_history_select:
                if (m_ArrDevices.length == 0) {
                    ActivityUtil.MakeToast("No devices have been defined.", getBaseContext());
                    return true;
                }
                Intent iHistory = getCmdActivityBasicIntent();
                iHistory.setClass(getBaseContext(), SelectHistoryRangeActivity.class);
                startActivity(iHistory);
                this.finish();
                return true;
            case R.id.mnu_live_manage_devices:
                startActivity(new Intent(this, ManageDevicesActivity.class));
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
    }

    @Override
    public void onPositiveResult(double Lat, double Long) {
        try {
            Intent intnt = new Intent(getBaseContext(), LocationAddingActivity.class);
            intnt.putExtra("LATITUDE", Lat);
            intnt.putExtra("LONGITUDE", Long);
            startActivity(intnt);
            this.finish();
        } catch (Exception ex) {
            Log.e(TAG, "Error starting Location adding activity: " + ex.toString());
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_FINE_LOCATION:
                // Only the first result is checked because the request asks for a single
                // permission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bIsLocationAccessAllowed = true;
                    applyConditionalMapProperties();
                } else {
                    bIsLocationAccessAllowed = false;
                }
                return;
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // onStart also starts the compass, so a normal launch calls compass.start() twice.
            compass.start();
        } catch (Exception ex) {
            Log.e(TAG, "Error resuming: " + ex.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "start compass");
        compass.start();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "stop compass");
        compass.stop();
    }

    private void adjustArrow(float azimuth) {
        if (m_Map != null && m_Map.getCameraPosition() != null) {
            Log.d(TAG, "Will set rotation from " + currentAzimuth + " to "
                    + azimuth + ", Camera bearing " + m_Map.getCameraPosition().bearing);

            // Subtracting the bearing keeps the arrow true on a rotated map. For example, azimuth
            // 90 with camera bearing 30 gives 60, and getRotatedUserIconWithDirection then turns
            // the arrow image by 60 - 90 = -30 degrees.
            currentAzimuth = azimuth - m_Map.getCameraPosition().bearing;
            // Any change in bearing since the last compass reading marks the map as rotated for
            // the redraw loop.
            if (fLastCameraBearing != m_Map.getCameraPosition().bearing)
                m_BMapRotated = true;

            fLastCameraBearing = m_Map.getCameraPosition().bearing;
        }
    }

    /**
     * Main-thread loop, started by onMapReady and stopped by onDestroy. Each tick redraws the user
     * marker, advances the blink state and redraws the device markers and lines when new positions
     * have arrived.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The user marker is redrawn on every tick, whether or not device data has
                // arrived.
                DrawUserMarker();
            } catch (Exception ex) {
                Log.e(TAG, "Error drawing user location marker (rotated) : " + ex.toString());
            }
            try {
                // Still null until the first device list arrives, so only the user marker is drawn
                // until then.
                if (bIsNotMovingArray != null) {
                    for (int i = 0; i < bIsNotMovingArray.length; i++) {
                        if (bIsNotMovingArray[i]) {//if not moving adjust 'sort of' blinking marker
                            // At one tick per second, a still device's box is shown for one second
                            // and hidden for the next.
                            bDrawStillBoxonIcon[i] = !bDrawStillBoxonIcon[i];
                        } else {//if started moving...
                            bDrawStillBoxonIcon[i] = false;
                        }
                    }

                    // No new positions. The next tick is scheduled here, and the return below
                    // skips the repost at the end. Markers are still rebuilt when some device is
                    // still, so the box blinks, or when the bearing changed, so course arrows
                    // turn. Lines are left as they are.
                    if (semDrawMarkers.availablePermits() <= 0) {
                        Log.v(TAG, "No new points to draw");
                        handler.postDelayed(this, 1000);
                        for (int i = 0; i < bIsNotMovingArray.length; i++)
                            if (bIsNotMovingArray[i] || m_BMapRotated) {
                                EraseDrawPetMarkers();
                                m_BMapRotated = false;
                                break;
                            }
                        return;
                    } else
                        semDrawMarkers.acquire(semDrawMarkers.availablePermits());

                    EraseDrawPetMarkers();
                    EraseDrawLinesBWPoints();
                }
            } catch (Exception ex) {
                String str = "Error in GUI Update thread: " + ex.toString();
                Log.e(TAG, str);
            }
            // Reached after a redraw or after an error, so the loop keeps running until onDestroy
            // removes it.
            handler.postDelayed(this, 1000);
        }

        private void EraseDrawLinesBWPoints() {
            if (m_LinePets == null)
                return;
            for (int i = 0; i < m_LinePets.length; i++) {
                try {
                    List<LatLng> list = m_LatLngPets.get(i);
                    // An empty track is skipped and any existing line for it stays on the map.
                    if (list == null || list.size() <= 0)
                        continue;
                    // Polylines are replaced rather than extended: the old one is removed and the
                    // whole track is added again.
                    if (m_LinePets[i] != null)
                        m_LinePets[i].remove();
                    m_LinePets[i] = m_Map.addPolyline(new PolylineOptions().geodesic(true).width(3.0f).color(COLORINT_PETs[i]).addAll(list));
                } catch (Exception ex) {
                    Log.e(TAG, "Error drawing path line : " + i + "," + ex.toString());
                }
            }
        }

        private void EraseDrawPetMarkers() {
            if (m_MarkerPets == null || m_LatLngPets == null)
                return;

            for (int i = 0; i < m_MarkerPets.length; i++) {
                List<LatLng> list = m_LatLngPets.get(i);
                if (list == null)
                    continue;
                try {
                    if (list.size() > 0 && m_MarkerPets != null) {
                        // The last point of the track is the device's current position.
                        double lat = list.get(list.size() - 1).latitude;
                        double lng = list.get(list.size() - 1).longitude;
                        // An existing marker is moved and updated in place, and a missing one is
                        // created. The icon is rebuilt each time because the box state and course
                        // may have changed.
                        if (m_MarkerPets[i] != null) {
                            m_MarkerPets[i].setPosition((list.get(list.size() - 1)));
                            m_MarkerPets[i].setIcon(BitmapDescriptorFactory.fromBitmap(createPetMarkerIcon(COLORINT_PETs[i], bDrawStillBoxonIcon[i], m_Positions[i].getCourse().intValue())));
                            m_MarkerPets[i].setTitle(m_ArrDevices[i].getName() + ", " + GetDistanceString(lat, lng));
                        } else {
                            m_MarkerPets[i] = m_Map.addMarker(GetPetMarkerOptions(i, lat, lng, bDrawStillBoxonIcon[i]));
                        }
                        String details = formatDetails(m_Positions[i], m_ArrDevices[i].getStatus());
                        m_MarkerPets[i].setSnippet(details);
                        // The unique id set here is what onInfoWindowLongClick reads back.
                        m_MarkerPets[i].setTag(m_ArrDevices[i].getUniqueId());

                        // An open info window keeps the contents it was built with. Hiding and
                        // showing it again makes getInfoContents rebuild them from the new
                        // snippet.
                        if (i == m_IndexInfoWinMarker) {
                            if (m_MarkerPets[i].isInfoWindowShown()) {
                                m_MarkerPets[i].hideInfoWindow();
                                m_MarkerPets[i].showInfoWindow();
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error drawing pet marker : " + i + "," + ex.toString());
                }
            }
        }

        private Bitmap createPetMarkerIcon(int clr, boolean bBoxIcon, int iCourse) {
            // Builds the icon on a fresh ARGB bitmap the size of the dog image. The image is drawn
            // once plain, then again through a SRC_IN colour filter, which paints the device
            // colour over the image's opaque pixels only.
            Bitmap pet_src = BitmapFactory.decodeResource(getResources(), R.drawable.dog);
            Bitmap pet_dest = Bitmap.createBitmap(pet_src.getWidth(), pet_src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cs = new Canvas(pet_dest);
            Paint pnt = new Paint();
            cs.drawBitmap(pet_src, 0f, 0f, pnt);

            pnt.setColorFilter(new PorterDuffColorFilter(clr, PorterDuff.Mode.SRC_IN));

            cs.drawBitmap(pet_src, 0f, 0f, pnt);
            // Still devices get a stroke-only rectangle, 4 px wide, around the whole icon on
            // alternate ticks.
            if (bBoxIcon) {
                Paint pRect = new Paint(Color.BLACK);
                pRect.setStyle(Paint.Style.STROKE);
                pRect.setStrokeWidth(4);
                cs.drawRect(0, 0, pet_src.getWidth(), pet_src.getHeight(), pRect);
            }

            cs.drawBitmap(pet_dest, 0f, 0f, null);


            Bitmap arrow_src = BitmapFactory.decodeResource(getResources(), R.drawable.arrowr);

            Matrix mx = new Matrix();
            // Course minus 90 minus camera bearing keeps the arrow pointing along the device's
            // course on a rotated map. For example, course 180 with bearing 30 rotates the image
            // by 60 degrees.
            mx.preRotate(iCourse - 90 - m_Map.getCameraPosition().bearing);
            Bitmap bitmapRotated = Bitmap.createBitmap(arrow_src, 0, 0, arrow_src.getWidth(), arrow_src.getHeight(), mx, true);

            // A rotated bitmap grows, so the offsets centre it over the original arrow's box. For
            // example, a 100x100 image at 45 degrees is about 142 px wide, which gives offset (100
            // - 142) / 2 = -21; the parts that fall off the canvas are clipped.
            cs.drawBitmap(bitmapRotated, (arrow_src.getWidth() - bitmapRotated.getWidth()) / 2, (arrow_src.getHeight() - bitmapRotated.getHeight()) / 2, null);
            return pet_dest;
        }

        private String formatDetails(Position i_pos, String status) {
            // Time format and speed unit come from the logged-in user entity held by the
            // application.
            User user = ((MainApplication) getApplicationContext()).getUserEntity();

            SimpleDateFormat format;
            if (user.getTwelveHourFormat()) {
                format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            } else {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            String speedUnits = getString(R.string.user_kmh);

            double speedConversion = 1.0;

            // A null or unrecognised unit keeps km/h with factor 1.0, because default shares the
            // kmh case. With mph, a raw speed of 10 shows as 6.2.
            if (user.getSpeedUnit() != null) {
                switch (user.getSpeedUnit()) {
                    case "kmh":
                    default:
                        speedUnits = getString(R.string.user_kmh);
                        speedConversion = 1.0;
                        break;
                    case "mph":
                        speedUnits = getString(R.string.user_mph);
                        speedConversion = 0.621371;
                        break;
                    case "kn":
                        speedUnits = getString(R.string.user_kn);
                        speedConversion = 0.53996;
                        break;
                }
            }
            double speed = i_pos.getSpeed().doubleValue() * speedConversion;

            StringBuilder builder = new StringBuilder();

            // Fix and server times are optional. Latitude and longitude below always appear with 5
            // decimals, and altitude, speed and course with 1.
            if (i_pos.getFixTime() != null) {
                builder.append(getString(R.string.position_fix_time));
                builder.append(": ");
                builder.append(format.format(i_pos.getFixTime()));
                builder.append('\n');
            }

            if (i_pos.getServerTime() != null) {
                builder.append(getString(R.string.position_server_time));
                builder.append(": ");
                builder.append(format.format(i_pos.getServerTime()));
                builder.append('\n');
            }

            if (status != null) {
                builder.append(getString(R.string.position_device_status));
                builder.append(": ");
                builder.append(status);
                builder.append('\n');
            }

            builder.append(getString(R.string.position_latitude));
            builder.append(": ");
            builder.append(String.format("%.5f", i_pos.getLatitude()));
            builder.append('\n');

            builder.append(getString(R.string.position_longitude));
            builder.append(": ");
            builder.append(String.format("%.5f", i_pos.getLongitude()));
            builder.append('\n');

            builder.append(getString(R.string.position_altitude));
            builder.append(": ");
            builder.append(String.format("%.1f", i_pos.getAltitude()));
            builder.append('\n');

            builder.append(getString(R.string.position_speed));
            builder.append(": ");
            builder.append(String.format("%.1f", speed));
            builder.append(' ');
            builder.append(speedUnits);
            builder.append('\n');

            builder.append(getString(R.string.position_course));
            builder.append(": ");
            builder.append(String.format("%.1f", i_pos.getCourse()));
            builder.append('\n');

            // Only the power, charge and sat attributes are shown, each only when present.
            if (i_pos.getAttributes() != null) {
                if (i_pos.getAttributes().containsKey("power")) {
                    builder.append(getString(R.string.position_battery_left));
                    builder.append(": ");
                    // The '%' suffix written here is what getInfoContents parses. Attribute values,
                    // text or numbers, are written as text.
                    builder.append(String.valueOf(i_pos.getAttributes().get("power")));
                    builder.append("%\n");
                }
                if (i_pos.getAttributes().containsKey("charge")) {
                    builder.append(getString(R.string.position_charge));
                    builder.append(": ");
                    builder.append(String.valueOf(i_pos.getAttributes().get("charge")));
                    builder.append('\n');
                }
                if (i_pos.getAttributes().containsKey("sat")) {
                    builder.append(getString(R.string.position_sat));
                    builder.append(": ");
                    builder.append(String.valueOf(i_pos.getAttributes().get("sat")));
                    builder.append('\n');
                }
            }

            return builder.toString();
        }

        // Returns the straight-line distance in km from the given point to the user's last fix, or
        // "Unknown" while there is no fix.
        public String GetDistanceString(double lat, double lng) {
            String s = "Distance to user: Unknown";
            float[] farr = new float[10];
            // (0,0) means no user fix yet, so the text stays "Unknown".
            if (m_UserLoc.latitude != 0.0 || m_UserLoc.longitude != 0.0) {
                try {
                    // distanceBetween writes the distance in metres into farr[0]. For example,
                    // 1534.7 m becomes "1.53km".
                    Location.distanceBetween(lat, lng, m_UserLoc.latitude, m_UserLoc.longitude, farr);
                    if (farr.length < 1)
                        s = "Distance to user: Unknown";
                    else {
                        s = "Distance to user: " + String.format("%.2f", farr[0] / 1000.0f) + "km";
                    }
                } catch (Exception ex) {

                }
            }
            return s;
        }

        public MarkerOptions GetPetMarkerOptions(int i, double lat, double lng,
                                                 boolean bBoxIcon) {
            String s = GetDistanceString(lat, lng);
            MarkerOptions mcOpts = new MarkerOptions();
            mcOpts.draggable(false);
            mcOpts.title(m_ArrDevices[i].getName() + ", " + s);
            // This coordinate snippet is temporary. EraseDrawPetMarkers replaces it with the
            // formatDetails text right after adding the marker.
            mcOpts.snippet(String.format("%.4f", lat) + "," + String.format("%.4f", lng));
            mcOpts.position(new LatLng(lat, lng));
            mcOpts.visible(true);
            mcOpts.icon(BitmapDescriptorFactory.fromBitmap(createPetMarkerIcon(COLORINT_PETs[i], bBoxIcon, m_Positions[i].getCourse().intValue())));

            return mcOpts;
        }

        private void DrawUserMarker() {
            // Created once, hidden at (0,0). Later ticks only update it.
            if (m_UserLocMarker == null) {
                MarkerOptions mcOpts = new MarkerOptions();
                mcOpts.draggable(false);
                mcOpts.title("User Position");
                mcOpts.position(new LatLng(0.0, 0.0));
                mcOpts.visible(false);
                m_UserLocMarker = m_Map.addMarker(mcOpts);
            }

            m_UserLocMarker.setVisible(false);
            m_UserLocMarker.setPosition(m_UserLoc);
            m_UserLocMarker.setVisible(true);
            m_UserLocMarker.setTitle("User Position");
            m_UserLocMarker.setSnippet(m_UserLoc.latitude + ", " + m_UserLoc.longitude);
            // The icon is rebuilt every tick so the arrow follows the latest compass angle.
            m_UserLocMarker.setIcon(BitmapDescriptorFactory.fromBitmap(getRotatedUserIconWithDirection(currentAzimuth)));
            // Runs on the first tick with a fix (the user location is no longer (0,0)); after
            // it, bFirstTimeUserLocFixed stays false.
            if (bFirstTimeUserLocFixed && (m_UserLoc.latitude != 0.0 || m_UserLoc.longitude != 0.0)) {
                m_Map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        m_UserLoc, 13.0f));
                bFirstTimeUserLocFixed = false;
            }
        }
    };

    /**
     * Unlike the device icon, this one subtracts no camera bearing, because adjustArrow has
     * already removed it from currentAzimuth.
     */
    Bitmap getRotatedUserIconWithDirection(float iCourse) {
        Bitmap user_src = BitmapFactory.decodeResource(getResources(), R.drawable.userloc);
        Bitmap pet_dest = Bitmap.createBitmap(user_src.getWidth(), user_src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cs = new Canvas(pet_dest);
        Paint pnt = new Paint();
        cs.drawBitmap(user_src, 0f, 0f, pnt);
        cs.drawBitmap(pet_dest, 0f, 0f, null);

        Bitmap arrow_src = BitmapFactory.decodeResource(getResources(), R.drawable.arrowr);

        Matrix mx = new Matrix();
        mx.preRotate(iCourse - 90);
        Bitmap bitmapRotated = Bitmap.createBitmap(arrow_src, 0, 0, arrow_src.getWidth(), arrow_src.getHeight(), mx, true);

        cs.drawBitmap(bitmapRotated, (arrow_src.getWidth() - bitmapRotated.getWidth()) / 2, (arrow_src.getHeight() - bitmapRotated.getHeight()) / 2, null);
        return pet_dest;
    }

    /**
     * A long press on the map asks to place a location marker. Yes leads to onPositiveResult,
     * which opens LocationAddingActivity with the coordinates and finishes this activity.
     */
    public GoogleMap.OnMapLongClickListener onGMLCListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latlng) {
            try {
                ShowLocMarkerDialog(latlng, myDRS);
            } catch (Exception ex) {
                Log.e(TAG, "Failed creating Location Adding Activity: " + ex.toString());
            }
        }
    };

    /**
     * Set different settings of google maps object
     *
     * @param map Google Map Object
     */
    private void setGoogleMapProperties(GoogleMap map) {
        if (map != null) {
            map.getUiSettings().setMyLocationButtonEnabled(true);
            // May request the location permission, or, if already granted, check GPS and start
            // location updates.
            CheckLocationAccessRight();
            // Zooms to level 10 over 2000 ms. createWebSocket later moves the camera to the user's
            // saved view.
            map.animateCamera(CameraUpdateFactory.zoomTo(10.0f),
                    2000, null);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);

            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.setOnMapLongClickListener(onGMLCListener);

            // Map type comes from the live-map preference.
            map.setMapType(AppPreferencesManager.GetPrefLiveMap(getBaseContext()));
        }
    }


    private GoogleMap.InfoWindowAdapter infowinad = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker ma) {
            // Returning null keeps the default window frame and lets getInfoContents supply only
            // the contents.
            return null;
        }

        @Override
        public View getInfoContents(Marker ma) {
            try {
                // Finds the device by exact marker position. User and location markers match no
                // device, so the index stays as it was. A null marker array throws here and is
                // logged.
                for (int i = 0; i < m_MarkerPets.length; i++) {
                    if (m_MarkerPets[i] == null || ma.getPosition().latitude != m_MarkerPets[i].getPosition().latitude
                            || ma.getPosition().longitude != m_MarkerPets[i].getPosition().longitude)
                        continue;
                    m_IndexInfoWinMarker = i;
                    break;
                }
            } catch (Exception ex) {
                Log.e(TAG, "getInfoContents" + ex.toString());
                ex.printStackTrace();
            }
            LinearLayout llInfoholder = new LinearLayout(getBaseContext());
            llInfoholder.setOrientation(LinearLayout.VERTICAL);
            try {
                TextView txtTitle = new TextView(getBaseContext());
                txtTitle.setTextColor(Color.BLACK);
                txtTitle.setGravity(Gravity.CENTER);
                txtTitle.setTypeface(null, Typeface.BOLD);
                // Setting the title for the marker.
                // This will be displayed on taping the marker
                txtTitle.setText(ma.getTitle());

                // Getting reference to the TextView to set snippet
                TextView txtdetail = new TextView(getBaseContext());
                txtdetail.setTextColor(Color.GRAY);
                txtdetail.setSingleLine(false);

                // Colour spans are placed on the full snippet, and Scanner walks it line by line.
                Spannable spn = new SpannableString(ma.getSnippet());
                Scanner scn = new Scanner(ma.getSnippet());
                while (scn.hasNextLine()) {
                    String nextln = scn.nextLine();
                    if (nextln.contains(getString(R.string.position_battery_left))) {
                        // The label's first occurrence in the whole snippet marks where the
                        // battery line starts, since formatDetails writes each line as label,
                        // colon, value.
                        int index = ma.getSnippet().indexOf(getString(R.string.position_battery_left));
                        int spanlength = nextln.length();
                        // Reads the number between the first ':' and the '%'. For example, "...:
                        // 17%" gives 17, which is below 25, so the line turns red; 40 would turn
                        // it blue.
                        int startIndex = nextln.indexOf(":") + 1;
                        int endIndex = nextln.indexOf("%");
                        String strPerc = nextln.substring(startIndex, endIndex).trim();
                        // If the value does not parse, the catch below logs it and the layout is
                        // returned without its title and detail views.
                        float fPerc = Float.parseFloat(strPerc);
                        ForegroundColorSpan clrSpan = null;
                        if (fPerc >= 25)
                            clrSpan = new ForegroundColorSpan(Color.BLUE);
                        else
                            clrSpan = new ForegroundColorSpan(Color.RED);

                        spn.setSpan(clrSpan, index, index + spanlength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                scn.close();
                // Setting the snippet for the marker.
                txtdetail.setText(spn);

                llInfoholder.addView(txtTitle);
                llInfoholder.addView(txtdetail);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
            return llInfoholder;
        }
    };


    private void createWebSocket() {

        // The service arrives asynchronously. Its onFailure returns false and does nothing else.
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public boolean onFailure() {
                return false;
            }

            @Override
            public void onServiceReady(final OkHttpClient client, final Retrofit retrofit, WebService webService) {
                final User user = application.getUserEntity();
                // Starts from the view stored for the user: latitude, longitude and zoom.
                m_Map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(user.getLatitude(), user.getLongitude()), user.getZoom()));

                webService.getDevices().enqueue(new WebServiceCallback<List<Device>>(getBaseContext()) {
                    @Override
                    public void onSuccess(final Response<List<Device>> response) {
                        // The count includes any null entries. Nulls are skipped and repeated ids
                        // overwrite each other in the map, so those cases leave trailing slots of
                        // m_ArrDevices null.
                        final int deviceCount = response.body().size();
                        // Sizes the arrays before they are filled. After a reconnect with the same
                        // device count, the existing arrays and tracks are kept.
                        initArrays(deviceCount);

                        devices.clear();
                        for (Device passedDev : response.body()) {
                            if (passedDev == null)
                                continue;
                            devices.put((long) passedDev.getId(), passedDev);
                        }
                        int ind = 0;
                        // This iteration order sets each device's index, and getDeviceIndex relies
                        // on the same order.
                        for (Map.Entry<Long, Device> entry : devices.entrySet()) {
                            m_ArrDevices[ind] = entry.getValue();
                            ind++;
                        }
                        application.set_DevicesPets(m_ArrDevices);
                        // Runs after m_ArrDevices is filled, because it reads each device's
                        // attributes.
                        initMarkerColors();
                        Request request = new Request.Builder()
                                .url(retrofit.baseUrl().url().toString() + "api/socket")
                                .build();
                        // Kept in a field so onBackPressed and onDestroy can cancel it.
                        webSocket = WebSocketCall.create(client, request);
                        webSocket.enqueue(new WebSocketListener() {

                            @Override
                            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                            }

                            @Override
                            public void onPong(Buffer payload) {
                            }

                            @Override
                            public void onClose(int code, String reason) {
                                // Both a close and a failure lead to a full reconnect, which also
                                // fetches the device list again.
                                reconnectWebSocket();
                            }

                            @Override
                            public void onFailure(IOException e, okhttp3.Response response) {
                                reconnectWebSocket();
                            }

                            @Override
                            public void onMessage(ResponseBody message) throws IOException {
                                // The body is read on the socket's thread, and handling is posted
                                // to the main thread. That way handleMessage runs on the same
                                // thread as the redraw loop that reads the arrays.
                                final String json = message.string();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleMessage(json);
                                        } catch (IOException e) {
                                            Log.e(TAG, e.toString());
                                        }
                                    }
                                });
                            }

                        });
                    }

                    @Override
                    public void onFailure(Call<List<Device>> call, Throwable t) {
                        // Only a message is shown; this path makes no retry.
                        final String errorStr = "Failed to read device list. Aborting.";
                        ActivityUtil.MakeToast(errorStr, getBaseContext());
                    }
                });
            }
        });
    }

    /**
     * Sizes the arrays for the first device list, and anew for a later list of another size, whose
     * devices then start with new markers, lines and tracks.
     */
    void initArrays(int deviceCount) {
        try {
            if (!bAlreadySetup || m_ArrDevices.length != deviceCount) {
                // Removes the old markers and lines from the map before their arrays are replaced.
                for (int i = 0; m_MarkerPets != null && i < m_MarkerPets.length; i++) {
                    if (m_MarkerPets[i] != null)
                        m_MarkerPets[i].remove();
                    if (m_LinePets[i] != null)
                        m_LinePets[i].remove();
                }
                m_LatLngPets.clear();
                COLORINT_PETs = new int[deviceCount];
                m_MarkerPets = new Marker[deviceCount];
                m_Positions = new Position[deviceCount];
                m_LinePets = new Polyline[deviceCount];
                bIsNotMovingArray = new boolean[deviceCount];
                bDrawStillBoxonIcon = new boolean[deviceCount];
                // One empty track per device, at the same index as the other arrays.
                for (int i = 0; i < deviceCount; i++)
                    m_LatLngPets.add(new ArrayList<LatLng>());

                // The box starts visible and every device starts as moving, until its first
                // position says otherwise.
                Arrays.fill(bDrawStillBoxonIcon, Boolean.TRUE);
                Arrays.fill(bIsNotMovingArray, Boolean.FALSE);

                m_ArrDevices = new Device[deviceCount];
                bAlreadySetup = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "initArrays" + ex.toString());
        }
    }

    void initMarkerColors() {
        for (int i = 0; i < m_ArrDevices.length; i++) {
            try {
                // A "color" attribute is cast to Integer. A value of another type, or a null
                // device or attribute map, throws into the catch, which falls back to the palette
                // colour for that index.
                if (m_ArrDevices[i].getAttributes().containsKey("color"))
                    COLORINT_PETs[i] = (Integer) m_ArrDevices[i].getAttributes().get("color");
                else
                    COLORINT_PETs[i] = AppPreferencesManager.getColor(i);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                COLORINT_PETs[i] = AppPreferencesManager.getColor(i);
            }
        }
    }

    private void reconnectWebSocket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A screen that is left or gone opens no new connection.
                if (!isFinishing() && !isDestroyed())
                    createWebSocket();
            }
        });
    }

    /**
     * Only positions whose device id is already in devices are applied. A device in
     * update.devices replaces the stored device with the same id.
     */
    private void handleMessage(String json) throws IOException {
        // A parse failure throws IOException to the posted runnable, which logs it.
        Update update = objectMapper.readValue(json, Update.class);

        if (update != null && update.positions != null) {
            Position[] plist = update.positions;
            for (int i = 0; i < plist.length; i++) {
                Position position = plist[i];
                long deviceId = position.getDeviceId();
                if (devices.containsKey(deviceId)) {
                    // containsKey has already been checked, so the index is a real match and not
                    // getDeviceIndex's fallback of 0.
                    int ind = getDeviceIndex(deviceId);
                    addDeviceLocation(ind, position);
                    // Stored after the track update. EraseDrawPetMarkers reads the course and
                    // details from here.
                    m_Positions[ind] = position;
                    // Devices in the update are matched by id against each position's device.
                    // Devices that have no position in the same message are not applied.
                    if (update.devices != null)
                        for (Device device : update.devices)
                            if (device != null && device.getId() == deviceId)
                                m_ArrDevices[ind] = device;
                }
            }
        }
    }

    void addDeviceLocation(int ind, Position i_pos) {
        LatLng latlng = new LatLng(i_pos.getLatitude(), i_pos.getLongitude());
        List<LatLng> list = m_LatLngPets.get(ind);
        list.add(latlng);
        // Keeps a sliding window. For example, with a limit of 50 the 51st point drops the oldest,
        // leaving 50.
        if (list.size() > LOCATION_BUFFER_LIMIT) {
            list.remove(0);
        }
        // One permit per point, so the redraw loop knows there is something new to draw.
        semDrawMarkers.release();
        // A speed below 0.1 counts as still, which makes the icon's box blink.
        if (i_pos.getSpeed().floatValue() < 0.1f)
            bIsNotMovingArray[ind] = true;
        else
            bIsNotMovingArray[ind] = false;
    }

    int getDeviceIndex(long i_deviceID) {
        int ind = 0;
        int position = 0;
        // Counts places in the devices map's iteration order, matching how m_ArrDevices was filled
        // as long as the map has not changed since. An id not in the map yields 0.
        for (Map.Entry<Long, Device> entry : devices.entrySet()) {
            if (entry.getKey() == i_deviceID) {
                ind = position;
                break;
            }
            position++;
        }
        return ind;
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by back or outside touch. Yes opens the system location
        // settings, and No closes the dialog.
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void statusGPSCheck() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a phone with only network location enabled still
        // sees the dialog.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
    }

    private Compass.CompassListener getCompassListener() {
        return new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(final float azimuth) {
                // UI updates only in UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adjustArrow(azimuth);
                    }
                });
            }
        };
    }

    private void setupCompass() {

        compass = new Compass(this);
        Compass.CompassListener compassListener = getCompassListener();
        compass.setListener(compassListener);

    }

    private Intent getCmdActivityBasicIntent() {
        Intent in = new Intent(getBaseContext(), DeviceCommandActivity.class);
        // Builds parallel arrays by device index for the command and history screens.
        int ii = m_ArrDevices.length;
        Map<String, String> mapIMEI_NAMES = new HashMap<String, String>();
        int[] arrIDs = new int[ii];
        String[] arrIMEIs = new String[ii];
        String[] arrPHONESNUM = new String[ii];
        String[] arrPWDs = new String[ii];
        String[] arrDevNames = new String[ii];
        int[] arrDevCols = new int[ii];
        for (int k = 0; k < ii; k++) {
            String imei = m_ArrDevices[k].getUniqueId();
            mapIMEI_NAMES.put(imei, m_ArrDevices[k].getName());
            arrIDs[k] = m_ArrDevices[k].getId();
            arrIMEIs[k] = new String(imei);
            String devPhone = m_ArrDevices[k].getPhone();
            arrPHONESNUM[k] = devPhone;
            // Uses the device's "pwd" attribute when present, else the default password from
            // preferences.
            String devPwd = (String) m_ArrDevices[k].getAttributes().get("pwd");
            arrDevNames[k] = new String(m_ArrDevices[k].getName());
            arrDevCols[k] = COLORINT_PETs[k];
            if (devPwd != null)
                arrPWDs[k] = devPwd;
            else
                arrPWDs[k] = AppPreferencesManager.DEFAULT_DEV_PASSWORD;
        }
        // HashMap is Serializable, so the cast lets the map travel as a single extra.
        in.putExtra("EXTRA_MAP_IMEI_NAME", (Serializable) mapIMEI_NAMES);
        in.putExtra("EXTRA_ARR_IDS", arrIDs);
        in.putExtra("EXTRA_ARR_IMEIS", arrIMEIs);
        in.putExtra("EXTRA_ARR_PHONE_NUM", arrPHONESNUM);
        in.putExtra("EXTRA_ARR_PWDS", arrPWDs);
        in.putExtra("EXTRA_ARR_DEV_NAMES", arrDevNames);
        in.putExtra("EXTRA_ARR_DEV_COLORS", arrDevCols);
        return in;
    }

    private void DrawLocationsOnMap() {
        MarkerOptions mks = null;
        Marker mk = null;
        // Removes the previously drawn location markers first, so a repeat call does not stack
        // duplicates.
        for (int m = 0; m < m_list_MarkerLocOnMap.size(); m++) {
            mk = m_list_MarkerLocOnMap.get(m);
            mk.remove();
        }

        m_list_MarkerLocOnMap.clear();
        for (int ii = 0; ii < m_list_LocationsInterestMap.size(); ii++) {
            mks = GetMarkerOptionsForLocationOnMap(m_list_LocationsInterestMap.get(ii).m_Name,
                    m_list_LocationsInterestMap.get(ii).m_Lat, m_list_LocationsInterestMap.get(ii).m_Long);
            mk = m_Map.addMarker(mks);
            m_list_MarkerLocOnMap.add(mk);
        }
    }

    private void PopulateLocationsOnMap() {
        m_list_LocationsInterestMap.clear();
        LocationOnMapDBAdapter dbada = new LocationOnMapDBAdapter(getBaseContext());
        // The list is replaced by the adapter's result, so the clear above affects only the old
        // list object.
        m_list_LocationsInterestMap = dbada.GetAllLocationOnMap();//Add All locationsthat are saved to DB
    }

    private void Populate_DistanceViewPetModels(DistanceViewPetModel[] dvpmArr) {
        for (int k = 0; k < m_ArrDevices.length; k++) {
            dvpmArr[k] = new DistanceViewPetModel();
            // A device with no received position yet gets only its name.
            if (m_Positions[k] != null) {
                dvpmArr[k].set_Lat(m_Positions[k].getLatitude());
                dvpmArr[k].set_Long(m_Positions[k].getLongitude());
                dvpmArr[k].set_bIsLocationValid(m_Positions[k].getValid());
            }
            if (m_ArrDevices[k] != null)
                dvpmArr[k].set_Name(m_ArrDevices[k].getName());
        }
    }

    public MarkerOptions GetMarkerOptionsForLocationOnMap(String strName, double lat, double lng) {
        MarkerOptions mcOpts = new MarkerOptions();
        mcOpts.draggable(false);
        mcOpts.title(strName);
        mcOpts.snippet(String.format("%.4f", lat) + "," + String.format("%.4f", lng));
        mcOpts.position(new LatLng(lat, lng));
        // A default pin with hue 30 degrees, which sets these markers apart from the device icons.
        mcOpts.icon(BitmapDescriptorFactory.defaultMarker(30f));
        return mcOpts;
    }

    /**
     * The listener receives the tapped coordinates on Yes, or the negative callback on No.
     */
    protected void ShowLocMarkerDialog(final LatLng latlng, final MyDialogResultListener drs) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Place Location Marker")
                .setMessage("Are you sure you want to place a new Location marker here?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        drs.onPositiveResult(latlng.latitude, latlng.longitude);
                    }

                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        drs.onNegativeResult();
                    }
                })
                .create()
                .show();
    }

    void CheckLocationAccessRight() {
        // Only fine location is checked. When it is missing, a request is made and the answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityUtil.MakeToast("Application needs access to location to calculate distances to objects.", getBaseContext());
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSION_ACCESS_FINE_LOCATION);
        } else {
            // When already granted, the GPS dialog is shown if needed, then the map's location
            // layer and location updates are set up.
            statusGPSCheck();
            bIsLocationAccessAllowed = true;
            applyConditionalMapProperties();
        }
    }
}
