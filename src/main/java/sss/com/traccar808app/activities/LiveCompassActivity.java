/*
 * Shows a compass screen on which each tracked device appears as a colored marker placed around
 * the center, at its bearing from the phone measured against the current heading. The device list
 * is fetched through the app's web service, and positions then arrive as JSON over a websocket.
 * They are stored in parallel arrays whose index follows the iteration order of the devices map. A
 * runnable on the main-thread handler redraws the whole image every 20 ms from those arrays, the
 * compass heading and the latest phone fix, which the location and compass listeners keep updated.
 * Lifecycle callbacks start and stop the compass, and onDestroy stops the redraw loop, the socket
 * and location updates.
 */
package sss.com.traccar808app.activities;

import okio.Buffer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;

import io.swagger.client.model.Device;
import io.swagger.client.model.Position;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.Compass;
import sss.com.traccar808app.model.MainApplication;
import sss.com.traccar808app.model.Update;
import sss.com.traccar808app.model.WebService;
import sss.com.traccar808app.model.WebServiceCallback;
import sss.com.traccar808app.persistance.AppPreferencesManager;

public class LiveCompassActivity extends Activity implements LocationListener {

    /**
     * One color per device slot, index-aligned with m_ArrDevices, m_Positions, bIsNotMovingArray
     * and bDrawStillBoxOnIcon; it is static, so it is shared by every instance of this activity.
     */
    public static int[] COLORINT_PETs;

    /**
     * Heading in degrees, written by the compass listener and read by each redraw to rotate the
     * dial and the pet bearings.
     */
    private double currentHeadingCompass;
    /**
     * Stays null until the first onLocationChanged, so until then the heading is used without
     * declination correction.
     */
    GeomagneticField geoField;
    private Compass compass;
    private ObjectMapper objectMapper = new ObjectMapper();
    Location m_UserLocation;
    private WebSocketCall webSocket;
    /**
     * Filled from the devices map in its iteration order; getDeviceIndex relies on that same order
     * to find a device's slot.
     */
    private Device[] m_ArrDevices;
    Position[] m_Positions;
    LatLng m_UserLL = new LatLng(0, 0);
    /**
     * Keyed by device id; it is cleared and refilled on every successful device fetch, so devices
     * the server no longer lists drop out.
     */
    private Map<Long, Device> devices = new HashMap<>();

    /**
     * Created during field initialization on the thread that builds the activity, so every
     * runnable posted here runs there, which is the main thread.
     */
    private Handler handler = new Handler();

    /**
     * canvas and bmCanvasArea are replaced by DrawCompassBitmap on each frame; the pet markers are
     * then drawn onto the same new canvas.
     */
    Canvas canvas;
    Bitmap bmCanvasArea;
    int scaledCompassTextSize;

    /**
     * Per-slot flags: whether the device reported near-zero speed, and whether its marker gets the
     * outline in the current frame.
     */
    boolean[] bIsNotMovingArray;
    boolean[] bDrawStillBoxOnIcon;

    TextView txtUserLoc;
    ImageView ivCompass;
    private static final String TAG = LiveCompassActivity.class.getCanonicalName();


    /**
     * Redraw loop: builds the compass image, draws pet markers on top, shows the result, and posts
     * itself again 20 ms later.
     */
    private Runnable runGuiUpdate = new Runnable() {
        @Override
        public void run() {
            //////////////////////////////////////////////////////////////////////
            // draw one compass and phone background.
            //////////////////////////////////////////////////////////////////////
            try {
                // Must run before DrawPetMarkers because it creates the canvas that the markers
                // are drawn on.
                DrawCompassBitmap();
            } catch (Exception ex) {
                Log.e(TAG, "Error drawing user location marker (rotated) : " + ex.toString());
            }


            //////////////////////////////////////////////////////////////////////
            // draw the pet markers
            //////////////////////////////////////////////////////////////////////
            try {
                // Both arrays are null until the first device list has been received, so no
                // markers are drawn before then.
                if (bIsNotMovingArray != null && m_Positions != null) {

                    for (int i = 0; i < bIsNotMovingArray.length; i++) {

                        if (bIsNotMovingArray[i]) {
                            bDrawStillBoxOnIcon[i] = !bDrawStillBoxOnIcon[i];// toggle it.
                            // a still pet gets its box toggled on every gui update, so it blinks.


                        } else {
                            bDrawStillBoxOnIcon[i] = false;
                        }
                    }

                    // With one toggle per 20 ms frame, a still device's outline switches on and
                    // off every 20 ms.
                    DrawPetMarkers(canvas);
                }

                ivCompass.setImageDrawable(new BitmapDrawable(getResources(), bmCanvasArea));
            } catch (Exception ex) {
                String strError = "Error in GUI Update when drawing pet markers : " + ex.toString();
                Log.e(TAG, strError);
            }

            // Reposting happens even after an exception above, so a single bad frame does not stop
            // the loop.
            handler.postDelayed(this, 20);
        }


        // Returns "" when the phone location is still (0,0), otherwise the distance in km to two
        // decimals; for example, 1234.5 m gives "1.23km".
        public String GetDistanceString(double _lat, double _Long) {
            String strDistance = "";
            float[] results = new float[10];
            results[0] = 0;

            // Both coordinates exactly zero means no fix yet, so the label stays empty.
            if (m_UserLL.latitude != 0 || m_UserLL.longitude != 0) {
                strDistance = "- km";

                try {
                    Location.distanceBetween(_lat, _Long,
                            m_UserLL.latitude, m_UserLL.longitude, results);
                    if (results.length < 1) {
                        strDistance = "- km";
                    } else {
                        strDistance = String.format("%.2f", results[0] / 1000f) + "km";
                    }
                } catch (Exception er) {

                }
            }

            return strDistance;
        }

        // Builds a tinted copy of the dog drawable, optionally outlined, with a direction arrow
        // rotated by the device's course drawn over it.
        private Bitmap CreatePetMarkerBitmap(int _Color, boolean drawStillBox, double _Course) {
            Bitmap bmPet = BitmapFactory.decodeResource(LiveCompassActivity.this.getResources(), R.drawable.dog);

            // modify the PET image with properly colored.
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            Bitmap bmRetDog = Bitmap.createBitmap(bmPet.getWidth(), bmPet.getHeight(), Bitmap.Config.ARGB_8888);
            // The decoded resource is immutable, so everything is drawn onto the new mutable ARGB
            // copy.
            Canvas canvasDog = new Canvas(bmRetDog);
            Paint paintDog = new Paint();
            canvasDog.drawBitmap(bmPet, 0, 0, paintDog);
            // The second draw uses SRC_IN, which keeps the dog's alpha but replaces its pixels
            // with _Color, tinting the shape.
            paintDog.setColorFilter(new PorterDuffColorFilter(_Color, PorterDuff.Mode.SRC_IN));
            canvasDog.drawBitmap(bmPet, 0, 0, paintDog);

            // Outlining a still device, together with the per-frame toggle, makes its marker
            // blink.
            if (drawStillBox) {
                // then we attract attention if the dot is still
                Paint paintBlack = new Paint(Color.BLACK);
                paintBlack.setStyle(Paint.Style.STROKE);
                paintBlack.setStrokeWidth(4);
                canvasDog.drawRect(0, 0, bmPet.getWidth(), bmPet.getHeight(), paintBlack);
            }

            canvasDog.drawBitmap(bmRetDog, 0, 0, null);

            Bitmap bmArrow = BitmapFactory.decodeResource(LiveCompassActivity.this.getResources(), R.drawable.arrowr);
            Matrix matrix = new Matrix();
            // Offset by -90 degrees, so a course of 90 leaves the arrow as in the resource, and a
            // course of 0 turns it 90 degrees counter-clockwise.
            matrix.preRotate((float) _Course - 90);

            Bitmap bmRet = Bitmap.createBitmap(bmArrow, 0, 0, bmArrow.getWidth(), bmArrow.getHeight(), matrix, true);
            // Rotation enlarges the bounding box, so these offsets are negative and keep the arrow
            // centered on its unrotated box; a 40x40 arrow rotated 45 degrees is about 57x57,
            // giving (40-57)/2 = -8.
            int originX = (bmArrow.getWidth() - bmRet.getWidth()) / 2;
            int originY = (bmArrow.getHeight() - bmRet.getHeight()) / 2;
            canvasDog.drawBitmap(bmRet, originX, originY, null);

            return bmRetDog;
        }

        // Each slot is drawn on its own; an exception in one slot is logged and the others are
        // still drawn.
        private void DrawPetMarkers(Canvas _canvas) {
            if (m_Positions == null) return;

            for (int i = 0; i < m_Positions.length; i++) {
                if (m_Positions[i] == null) continue;
                if (m_UserLL == null) continue;

                try {

                    Location locPet = new Location("Pet Loc");
                    locPet.setLatitude(m_Positions[i].getLatitude());
                    locPet.setLongitude(m_Positions[i].getLongitude());

                    // Bearing to the device minus the phone heading gives the angle on screen; for
                    // example, a bearing of 30 with a heading of 350 passes -320 to
                    // NormalizeDegree. m_UserLocation is only set by onLocationChanged, so before
                    // the first fix this call throws and the slot is skipped.
                    double lBearing = ActivityUtil.NormalizeDegree(m_UserLocation.bearingTo(locPet) - currentHeadingCompass);

                    // now we have to get a bitmap of the correct color.
                    Bitmap bmPet = CreatePetMarkerBitmap(COLORINT_PETs[i], bDrawStillBoxOnIcon[i], m_Positions[i].getCourse());

                    // Markers sit on a circle a quarter of the canvas width from the center;
                    // integer division makes a 400 px canvas give a radius of 100.
                    double distanceFromCenter = _canvas.getWidth() / 4;
                    int xDiff = (int) (distanceFromCenter * Math.sin(Math.toRadians(lBearing)));

                    int yDiff = (int) (distanceFromCenter * Math.cos(Math.toRadians(lBearing)));

                    // Screen y grows downward, so yDiff is subtracted: at bearing 0, yDiff is 100
                    // and the marker sits 100 px above the center; at bearing 90, xDiff is 100 and
                    // it sits 100 px to the right.
                    float top = _canvas.getHeight() / 2
                            - bmPet.getHeight() / 2
                            - yDiff;

                    float left = _canvas.getWidth() / 2
                            - bmPet.getWidth() / 2
                            + xDiff;

                    _canvas.drawBitmap(bmPet, left, top, null);

                    String strDistance = GetDistanceString(m_Positions[i].getLatitude(), m_Positions[i].getLongitude());
                    String label =
                            strDistance + "," + String.format("%.0f", m_Positions[i].getCourse()) + "\u00B0";

                    Paint paintText = new Paint();
                    paintText.setColor(Color.WHITE);
                    paintText.setTextSize(scaledCompassTextSize);

                    float textWidthPx = paintText.measureText(label);
                    // Centers the label horizontally under the icon; the label's baseline is 5 px
                    // below the icon's bottom edge.
                    float xPos = left - ((textWidthPx - bmPet.getWidth()) / 2f);
                    float yPos = top + (bmPet.getHeight()) + 5f;

                    _canvas.drawText(label, xPos, yPos, paintText);
                } catch (Exception ex) {
                    Log.e(TAG, "Error drawing pet marker : " + i + "," + ex.toString());
                    Log.e(TAG, "Error drawing pet marker : " + m_ArrDevices[i].getName() + "," + ex.toString());
                }
            }
        }

        public Bitmap RotateBitmap(Bitmap source, float angle) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        // Each frame allocates a new bitmap the size of the compass drawable, fills the dark
        // background, and draws the dial and a center dot.
        private void DrawCompassBitmap() {
            Bitmap bmArrow = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
            bmCanvasArea = Bitmap.createBitmap(bmArrow.getWidth(),
                    bmArrow.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmCanvasArea);

            Paint paint = new Paint();
            paint.setColor(0xFF031D4C);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Both drawARGB(255, 3, 29, 76) and drawColor fill with the same opaque color as the
            // paint, 0xFF031D4C.
            canvas.drawARGB(255, 3, 29, 76);

            canvas.drawColor(0xFF031D4C);

            // Rotating by the negative heading keeps the dial's north pointing toward north while
            // the phone turns; a heading of 45 rotates the dial 45 degrees counter-clockwise.
            bmArrow = RotateBitmap(bmArrow, (float) -currentHeadingCompass);

            bmArrow.setHasAlpha(true);
            canvas.drawBitmap(bmArrow,
                    (bmCanvasArea.getWidth() - bmArrow.getWidth()) / 2,
                    (bmCanvasArea.getHeight() - bmArrow.getHeight()) / 2,
                    paint);

            Paint paintRedColor = new Paint();
            paintRedColor.setColor(0xFFFF0000);
            paintRedColor.setStyle(Paint.Style.FILL);
            // The red dot at the center marks the phone's own position.
            canvas.drawCircle(canvas.getWidth() / 2,
                    canvas.getHeight() / 2, 12, paintRedColor);


            // draw the user location text too
            if (m_UserLL.latitude != 0 && m_UserLL.longitude != 0) {
                // This text needs both coordinates nonzero, while GetDistanceString only needs one
                // of them, so near the equator or the prime meridian the distances can show while
                // this text does not.
                String strLat = String.format("%.4f", m_UserLL.latitude);
                String strLng = String.format("%.4f", m_UserLL.longitude);
                String strCompassDegrees = String.format("%.0f", currentHeadingCompass);
                String strUserLoc = "User Location: " + "\n" + strLat + "," + strLng + "\n\n" + "User Bearing: " + "\n" + strCompassDegrees + "\u00B0";

                UpdateUserLocation(strUserLoc);
            }
        }
    };



    /**
     * Registers for updates every 5000 ms with no minimum distance, from the best enabled provider
     * that offers bearing and also from the network provider. Any failure, such as getBestProvider
     * returning null, is only logged.
     */
    private void SetupLocationUpdates() throws Exception, SecurityException {
        try
        {
        // Get the location manager
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Define the criteria for selecting the location provider
        Criteria criteria = new Criteria();
        criteria.setBearingRequired(true);


        String provider = locationManager.getBestProvider(criteria, true);
        locationManager.requestLocationUpdates(provider, 5000, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);

        // The last known fix sets only m_UserLL; m_UserLocation, which the bearing calculation
        // needs, waits for the first onLocationChanged.
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            m_UserLL = new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                m_UserLL = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }}catch (Exception ex){
            Log.e(TAG,ex.toString());
        }
    }

    /**
     * Runs at startup and again after every websocket close or failure, so each reconnect fetches
     * the device list again before opening a new socket.
     */
    private void createWebSocket() {
        final MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(final OkHttpClient client, final Retrofit retrofit, final WebService webService) {
                application.getUserEntity();

                webService.getDevices().enqueue(new WebServiceCallback<List<Device>>(getBaseContext()) {
                    @Override
                    public void onFailure(Call<List<Device>> call, Throwable t) {
                        ActivityUtil.MakeToast("Failed to read device list. Aborting.", getBaseContext());
                        // Leaves this screen through onBackPressed, which goes to the map
                        // activity.
                        LiveCompassActivity.this.onBackPressed();
                    }

                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        int iCnt = response.body().size();
                        // Arrays are sized by the count of the list received, including null
                        // entries.
                        initArrays(iCnt);
                        // Ids are cast through intValue to long, so these keys match the long ids
                        // read in handleWebSocketMessage. Null entries and duplicate ids produce
                        // fewer map entries than iCnt, so the trailing slots of m_ArrDevices stay
                        // null.
                        devices.clear();

                        for (Device device : response.body()) {
                                if (device != null) {
                                    devices.put((long) device.getId().intValue(), device);
                                }
                        }

                        // Copies in map iteration order; getDeviceIndex walks the same map in the
                        // same order, which keeps the indexes aligned.
                        int i = 0;
                        for (Map.Entry<Long, Device> entry : devices.entrySet()) {
                            m_ArrDevices[i] = entry.getValue();
                            i++;
                        }

                        // Colors need m_ArrDevices to be filled first, because they come from each
                        // device's "color" attribute.
                        application.set_DevicesPets(m_ArrDevices);

                        initMarkerColors();

                        // The socket URL is the Retrofit base URL with "api/socket" appended, and
                        // it uses the same OkHttpClient as the REST calls.
                        final Request request = new Request.Builder().url(retrofit.baseUrl().url().toString() + "api/socket").build();
                        webSocket = WebSocketCall.create(client, request);
                        webSocket.enqueue(new WebSocketListener() {
                            @Override
                            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                                // connection opened
                            }

                            @Override
                            public void onMessage(final ResponseBody message) throws IOException {
                                // The body is read here on the socket thread, because the handler
                                // runs the runnable later.
                                final String data = message.string();

                                // Parsing and array updates happen on the handler's thread, the
                                // same one as the redraw loop, so a frame never sees half of an
                                // update.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleWebSocketMessage(data);
                                        } catch (IOException ioexception) {
                                            Log.e(TAG, ioexception.toString());
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onPong(Buffer payload) {
                                //pong
                            }

                            @Override
                            public void onClose(int code, String reason) {
                                // Closing and failure both lead to a reconnect; the isFinishing
                                // check there stops the cancel in onBackPressed or onDestroy from
                                // opening a new socket.
                                reconnectWebSocket();
                            }

                            @Override
                            public void onFailure(IOException e, okhttp3.Response response) {
                                reconnectWebSocket();
                            }
                        });
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }


    /**
     * Stores each new azimuth and adds the local magnetic declination once geoField exists; for
     * example, an azimuth of 10 with a declination of 3.5 gives 13.5.
     */
    private Compass.CompassListener getCompassListener() {
        return new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(float azimuth) {
                currentHeadingCompass = azimuth;

                if (geoField != null) {
                    // correct magnetic north to true north
                    currentHeadingCompass = currentHeadingCompass + geoField.getDeclination();

                }
            }
        };
    }


    /**
     * Positions for device ids absent from the devices map are ignored. Each stored position
     * replaces the previous one in that device's slot, and its speed sets the still flag.
     */
    private void handleWebSocketMessage(String json) throws IOException {
        Update update = objectMapper.readValue(json, Update.class);

        if (update != null && update.positions != null) {

            for (int iPos = 0; iPos < update.positions.length; iPos++) {
                Position position = update.positions[iPos];
                long deviceId = position.getDeviceId();
                if (devices.containsKey(deviceId)) {
                    // containsKey was checked first, so the fallback index 0 in getDeviceIndex is
                    // not reached from here.
                    int iDev = getDeviceIndex(deviceId);
                    addDeviceLocation(iDev, position);

                    m_Positions[iDev] = position;

                    // A device entry with the position's device id replaces the stored device.
                    if(update.devices!=null){
                        for(Device device : update.devices){
                            if(device!=null && device.getId()==deviceId){
                                m_ArrDevices[iDev]=device;
                            }
                        }
                    }
                }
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


    private void setupCompass() {
        compass = new Compass(this);
        Compass.CompassListener cl = getCompassListener();
        compass.setListener(cl);

    }

    /**
     * Posted to the UI thread because the TextView may only be touched there; from the redraw loop
     * it already runs there, so the text is set at once.
     */
    void UpdateUserLocation(final String _userLoc) {
        runOnUiThread(new Runnable() {
            public void run() {
                txtUserLoc.setText(_userLoc);
            }
        });
    }

    /**
     * A speed below 0.1 counts as still; for example, 0.05 marks the slot still and 0.2 clears it.
     */
    void addDeviceLocation(final int _iPetIndex, final Position position) {
        if (position.getSpeed() < 0.1f)
            this.bIsNotMovingArray[_iPetIndex] = true;
        else
            this.bIsNotMovingArray[_iPetIndex] = false;
    }

    /**
     * Counts map entries until the id matches, giving the slot that the fill loop in onSuccess
     * assigned; an unknown id returns 0, the first slot.
     */
    int getDeviceIndex(long deviceId) {
        int iDevIndex = 0;
        int iCnt = 0;
        for (Map.Entry<Long, Device> entry : devices.entrySet()) {
            if (entry.getKey() == deviceId) {
                return iCnt;
            }
            iCnt++;
        }
        return iDevIndex;
    }

    boolean bAlreadySetup = false;

    /**
     * The first call allocates, and so does a later call from a reconnect with another device
     * count.
     */
    void initArrays(int iCnt) {
        try
        {

            // Short-circuit evaluation means m_ArrDevices is only dereferenced after the first
            // setup. With an unchanged count, the old positions and flags are kept across
            // reconnects.
            if (!bAlreadySetup || m_ArrDevices.length != iCnt) {
                COLORINT_PETs = new int[iCnt];
                m_Positions = new Position[iCnt];
                bIsNotMovingArray = new boolean[iCnt];
                bDrawStillBoxOnIcon = new boolean[iCnt];
                // The outline flag starts true, so it toggles from there once the device reports
                // being still.
                Arrays.fill(bDrawStillBoxOnIcon, true);
                Arrays.fill(bIsNotMovingArray, false);
                m_ArrDevices = new Device[iCnt];
                bAlreadySetup = true;
            }
        }catch (Exception ex)
        {
            Log.e(TAG,"initArrays"+ex.toString());
        }
    }

    /**
     * A device without a "color" attribute, a null slot, or a value that cannot be cast to int
     * falls back to the per-index color stored in preferences.
     */
    void initMarkerColors() {
        for (int i = 0; i < m_ArrDevices.length; i++) {
            try {
                if (m_ArrDevices[i].getAttributes().containsKey("color")) {
                    COLORINT_PETs[i] = (int) m_ArrDevices[i].getAttributes().get("color");
                } else {
                    COLORINT_PETs[i] = AppPreferencesManager.getColor(i);
                }
            } catch (Exception e) {
                Log.e(TAG,e.toString());
                COLORINT_PETs[i] = AppPreferencesManager.getColor(i);
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The socket is canceled before leaving so that no message or reconnect arrives for a
            // finishing screen.
            if (webSocket != null)
                webSocket.cancel();
            Intent i = new Intent(this, LiveMapsActivity.class);
            this.startActivity(i);
            finish();
        } catch (Exception ex) {
            Log.e(TAG,"Error in onBackPressed: "+ex.toString());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_live_compass);

            ivCompass = (ImageView) findViewById(R.id.ivCompass);
            txtUserLoc = (TextView) findViewById(R.id.lblCompassUserLoc);
            // Unknown JSON fields are ignored, and a single object is accepted where an array is
            // expected, for example a lone position instead of a positions list.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS, true);

            // The compass exists before onStart calls start on it. createWebSocket fetches devices
            // asynchronously, so the arrays stay null until the fetch succeeds.
            setupCompass();
            createWebSocket();
            SetupLocationUpdates();

            scaledCompassTextSize = this.getResources().getDimensionPixelSize(R.dimen.CompassFontSize);
            // The first frame is drawn 500 ms after creation; after that, the runnable reposts
            // itself every 20 ms.
            handler.postDelayed(runGuiUpdate, 500);
        }catch (Exception ex)
        {
            Log.e(TAG,"Error in onCreate");
            Log.e(TAG,ex.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the runnable stops the 20 ms loop; otherwise the handler would keep this
        // activity alive and drawing.
        if (handler != null)
            handler.removeCallbacks(runGuiUpdate);

        if (webSocket != null)
            webSocket.cancel();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // Both the LatLng and the Location are kept: the LatLng is used for text and distance,
            // and the Location for bearingTo.
            m_UserLL = new LatLng(latitude, longitude);

            m_UserLocation = location;

            // The declination model is rebuilt on each fix from its position, altitude and the
            // current time, so the heading correction follows the phone's location.
            geoField = new GeomagneticField(
                    (float) location.getLatitude(),
                    (float) location.getLongitude(),
                    (float) location.getAltitude(),
                    System.currentTimeMillis()
            );

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // On a normal exit, onPause and then onStop each call stop, so stop runs twice.
        compass.stop();
    }

    @Override
    public void onProviderDisabled(String provider) {
        ActivityUtil.MakeToast("Please turn ON location updates to view the distance calculations", this);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // After onStart, onResume calls start a second time on a normal launch.
            compass.start();
        } catch (Exception ex) {
            Log.e(TAG, "Error resuming: " + ex.toString());

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Start compass");
        // The compass was created in onCreate, which always runs before onStart.
        compass.start();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "Stop compass");
        compass.stop();
    }

}
