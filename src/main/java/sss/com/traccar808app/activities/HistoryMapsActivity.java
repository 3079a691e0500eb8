/*
 * Shows the recorded tracks of several devices on a Google map for a UTC time range given in the
 * launching Intent. onCreate reads parallel arrays of ids, names and colors and builds one view
 * model per device. It then asks for the map asynchronously. When the map is ready, onMapReady
 * draws the saved points of interest and sends one position query per device. Each successful
 * reply adds its positions to the matching view model. When the success count reaches the device
 * count, every track is drawn as a line with start and end markers, and the camera is fitted to
 * all points.
 */
package sss.com.traccar808app.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import io.swagger.client.model.Position;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.HistoryDisplayViewModel;
import sss.com.traccar808app.model.LocationOnMap;
import sss.com.traccar808app.model.LocationPair;
import sss.com.traccar808app.model.MainApplication;
import sss.com.traccar808app.model.WebServiceCallback;
import sss.com.traccar808app.persistance.AppPreferencesManager;
import sss.com.traccar808app.persistance.LocationOnMapDBAdapter;

public class HistoryMapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private static final String TAG = HistoryMapsActivity.class.getName();
    public static final String EXTRA_STR_START_DATE = "EXTRA_STR_START_DATE";
    public static final String EXTRA_STR_END_DATE = "EXTRA_STR_END_DATE";
    /**
     * One entry per device, in the same order as m_ArrIDs. DrawPetsHistory fills m_ArrPolyLines in
     * this order.
     */
    ArrayList<HistoryDisplayViewModel> m_HisVM = new ArrayList<HistoryDisplayViewModel>();
    GoogleMap m_Map;
    /**
     * m_ArrIDs, m_ArrNames and m_Colors are indexed together. InitializeViewModel and
     * GetPositionsReports read names and colors at the same index as the ids, so those arrays must
     * be at least as long as m_ArrIDs.
     */
    int[] m_ArrIDs;
    String[] m_ArrNames;
    int[] m_Colors;
    /**
     * Kept as received. onCreate parses them only to build the view models, and the raw strings go
     * unchanged to the position query.
     */
    String strStartDate;
    String strEndDate;
    /**
     * Sized in onCreate to hold one line per view model.
     */
    Polyline[] m_ArrPolyLines;

    /**
     * Points of interest loaded from the local database, each drawn as one marker kept in
     * m_list_MarkerLocOnMap.
     */
    List<LocationOnMap> m_list_LocationsInterestMap = new ArrayList<LocationOnMap>();
    List<Marker> m_list_MarkerLocOnMap = new ArrayList<Marker>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything here shares one try. A parse failure or a missing extra is only logged, and
        // any fields not yet set stay unset.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_history_maps);
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_history);
            // The map comes later, through onMapReady. That callback reads the extras and view
            // models set below.
            mapFragment.getMapAsync(this);

            m_ArrIDs = getIntent().getIntArrayExtra("EXTRA_ARR_IDS");
            m_ArrNames = getIntent().getStringArrayExtra("EXTRA_ARR_DEV_NAMES");
            m_Colors= getIntent().getIntArrayExtra("EXTRA_ARR_DEV_COLORS");
            strStartDate = getIntent().getStringExtra(EXTRA_STR_START_DATE);
            strEndDate = getIntent().getStringExtra(EXTRA_STR_END_DATE);

            // The 'Z' is matched as a literal character. The UTC time zone makes the parsed Date
            // treat the text as UTC rather than local time.
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            s.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date sDate = s.parse(strStartDate);
            Date eDate = s.parse(strEndDate);

            InitializeViewModel(sDate, eDate);
            // Created after the view models so its length matches the number of devices.
            m_ArrPolyLines = new Polyline[m_HisVM.size()];
        } catch (Exception e) {
            Log.e(TAG, "Error onCreate():" + e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Reopens the range selection screen with the same three arrays and finishes this one. The
        // selection screen gets the device list back, and this map is not left on the back stack.
        try {
            Intent i = new Intent(this, SelectHistoryRangeActivity.class);
            i.putExtra("EXTRA_ARR_IDS", m_ArrIDs);
            i.putExtra("EXTRA_ARR_DEV_NAMES", m_ArrNames);
            i.putExtra("EXTRA_ARR_DEV_COLORS", m_Colors);
            startActivity(i);
            this.finish();
        } catch (Exception e) {
            Log.e(TAG, "Error in onBackPressed: " + e.toString());
        }
    }

    public void InitializeViewModel(Date sDate,Date eDate) {
        // Clearing first lets repeated calls rebuild the list without duplicating devices.
        m_HisVM.clear();
        for (int i = 0; i < m_ArrIDs.length; i++) {
            m_HisVM.add(new HistoryDisplayViewModel(m_ArrIDs[i], m_ArrNames[i],m_Colors[i], sDate,eDate));
        }
    }


    /**
     * Sends one asynchronous request per id. The counters are reset before any request is queued,
     * so the callbacks count from zero. Drawing happens only when successCnt equals deviceCount,
     * after every request has succeeded, whatever order they finish in. With an empty id array
     * nothing is queued or drawn.
     */
    void GetPositionsReports(int[] ids,String sDate,String eDate) {
        // both date format displayed in GMT
        successCnt =0;
        deviceCount=ids.length;
        try {
            final MainApplication app = (MainApplication) this.getApplication();
            for (int i = 0; i < ids.length; i++) {
                ActivityUtil.MakeToast("Querying records for : \"" + m_ArrNames[i] + "\"", getBaseContext());
                Log.i(TAG, "Querying Pet id: " + ids[i] + ",Name: " + m_ArrNames[i]);
                app.getService().getPositions(ids[i], sDate, eDate).enqueue(new WebServiceCallback<List<Position>>(getBaseContext()) {
                    @Override
                    public void onFailure(Call<List<Position>> call, Throwable t) {
                        ActivityUtil.MakeToast("Error encountered when retrieving records.", HistoryMapsActivity.this.getBaseContext());
                    }
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        try {
                            // If the reply body is missing, the exception is caught below.
                            // successCnt is then not raised for that device.
                            int rcdsCnt= response.body().size();
                            if(rcdsCnt>0) {
                                // The name comes from the first record's device id. A query is for
                                // a single device, so all its records share that id.
                                ActivityUtil.MakeToast("Found Records: " + response.body().size() + ", for: " + GetNameByID(response.body().get(0).getDeviceId()), HistoryMapsActivity.this.getBaseContext());
                            }
                            for (int j = 0; j < response.body().size(); j++) {
                                Position pos = response.body().get(j);
                                AddPetHistoryPosition(pos);
                            }
                            // Counted only after all positions are added, so the final draw sees
                            // every point from this reply.
                            successCnt++;
                            if(successCnt==deviceCount){
                                DrawPetsHistory();
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, ex.toString());
                            ActivityUtil.MakeToast("There was a problem starting history viewing screen.", HistoryMapsActivity.this.getBaseContext());
                        }
                    }
                });
            } // end of for
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }


    /**
     * Searches the view models linearly for the device id and adds the point to each match. A
     * position whose device id matches no view model is dropped.
     */
    void AddPetHistoryPosition(Position SPosition) {
        // check if device Id  exist in location history dispView. if YES add corresponding location time pair
        for (int i = 0; i < m_HisVM.size(); i++) {
            HistoryDisplayViewModel tempLoc = m_HisVM.get(i);
            if (tempLoc.getId_Device() == SPosition.getDeviceId().intValue()) {
                tempLoc.addPosition(SPosition.getLatitude().doubleValue(), SPosition.getLongitude().doubleValue());
                tempLoc.processDate(SPosition.getDeviceTime());
            }
        }
    }


    /**
     * For each view model, it places a marker at the first and last coordinate and draws a 3-pixel
     * geodesic line through the transformed coordinates in the device's color. It collects every
     * point so the camera can fit them all.
     */
    private void DrawPetsHistory() {
        LocationPair locPair;
        List<LatLng> PointsHistory = new ArrayList<LatLng>();
        if (m_HisVM == null) {
            ActivityUtil.MakeToast("History data could not be found.",getBaseContext());
            return;
        }
        int iCnt=0;
        int iKnt = 0;
        for (HistoryDisplayViewModel hisDispView : m_HisVM) {
            if (hisDispView == null) {
                continue;
            }

            // mark start and end location
            for (int i = 0; i < hisDispView.get_ListCoordinates().size(); i++) {
                locPair = hisDispView.get_ListCoordinates().get(i);
                // With only one coordinate, just the start marker is placed, because i == 0 is
                // checked first. An empty list gets no markers.
                if (i == 0) {
                    m_Map.addMarker(GetPetMarkerOptions(hisDispView, locPair.latitude, locPair.longitude, true));
                }
                else if (i == hisDispView.get_ListCoordinates().size() - 1) {
                    m_Map.addMarker(GetPetMarkerOptions(hisDispView, locPair.latitude, locPair.longitude, false));
                }
            }
            // iKnt counts view models whose entry is not null, so each line fills the next free
            // slot in m_ArrPolyLines.
            m_ArrPolyLines[iKnt]= m_Map.addPolyline(new PolylineOptions()
                    .width(3.0F)
                    .geodesic(true)
                    .addAll(hisDispView.get_TransformedListCoordinates()).color(hisDispView.get_Color()));
            PointsHistory.addAll(hisDispView.get_TransformedListCoordinates());
            iKnt++;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (iCnt=0; iCnt < PointsHistory.size(); iCnt++) {
            builder.include(PointsHistory.get(iCnt));
        }
        // build() needs at least one included point, so the bounds and camera move are skipped
        // when no device returned any position.
        if(PointsHistory.size()>0) {
            // only move the camera when there are location points
            LatLngBounds bounds = builder.build();
            DisplayMetrics metrics = new DisplayMetrics();
            // The full display size in pixels is the box the bounds are fitted into. The 70-pixel
            // padding keeps points off the edges: on a 1080x1920 display, points fit within
            // 940x1780.
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            //To provide a padding from screen margin for location points shown in MAP.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, 70);
            m_Map.animateCamera(cu, 2000, null);
        }
    }

    /**
     * Returns the name at the first index whose id matches. If no id matches, it returns an empty
     * string.
     */
    String GetNameByID(int deviceID)
    {
        String strName="";
        for(int iCnt=0;iCnt<m_ArrIDs.length;iCnt++)
        {
            if(m_ArrIDs[iCnt]==deviceID) {
                strName=m_ArrNames[iCnt];
                break;
            }
        }
        return strName;
    }


    /**
     * The snippet holds the coordinates rounded to four decimals, so 12.345678 and -1.5 become
     * "12.3457,-1.5000". Hue 30 gives an orange default marker.
     */
    public MarkerOptions GetMarkerOptionsForLocationOnMap(String LocName,double latitude, double longitude)
    {
        MarkerOptions TempMarkerOptions = new MarkerOptions();
        TempMarkerOptions.draggable(false);
        TempMarkerOptions.title(LocName);
        String markerSnippet = String.format("%.4f",latitude) + "," + String.format("%.4f",longitude);
        TempMarkerOptions.snippet(markerSnippet);
        LatLng llp = new LatLng (latitude, longitude);
        TempMarkerOptions.position (llp);
        TempMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(30.0F));
        return TempMarkerOptions;
    }


    /**
     * Despite its name, locPair is the device's view model. It supplies the title, the color and
     * either the start or the end date shown after the coordinates.
     */
    public MarkerOptions GetPetMarkerOptions(HistoryDisplayViewModel locPair, double latitude, double longitude, boolean locStart)
    {
        MarkerOptions TempMarkerOptions = new MarkerOptions();
        TempMarkerOptions.draggable(false);
        TempMarkerOptions.title(locPair.get_DevName());
        String markerSnippet="";
        if(locStart){
            markerSnippet = String.format("%.4f",latitude) + "," + String.format("%.4f",longitude) + "," +  locPair.get_StartDate();
        }
        else {
            markerSnippet = String.format("%.4f",latitude) + "," + String.format("%.4f",longitude) + "," +  locPair.get_EndDate();
        }
        TempMarkerOptions.snippet(markerSnippet);
        LatLng llp = new LatLng (latitude, longitude);
        TempMarkerOptions.position (llp);
        TempMarkerOptions.visible(true);
        // Each marker gets its own bitmap tinted with the device color, so markers of different
        // devices can be told apart.
        Bitmap b_Dog =changeBitmapColor(locPair.get_Color(),false);
        TempMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(b_Dog));
        return TempMarkerOptions;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            m_Map = googleMap;
            SetGoogleMapProperties(m_Map);
            PopulateLocationsOnMap();
            DrawLocationsOnMap();
            //Get Pet history
            GetPositionsReports(m_ArrIDs,strStartDate,strEndDate);

            m_Map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    Log.i(TAG, "Map Loaded callback.");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "onMapReady: " + e.toString());
            ActivityUtil.MakeToast("There was a problem when loading historical map data.",getBaseContext());
        }
    }


    private void SetGoogleMapProperties(GoogleMap map) {
        if (map != null) {
            map.getUiSettings().setMyLocationButtonEnabled(true);
            // A default zoom of 10 is animated over 2000 ms. DrawPetsHistory later replaces it
            // with a move to the track bounds.
            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(10.0F);
            map.animateCamera(cameraUpdate,2000,null);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
            // The map type comes from the stored history-map preference.
            map.setMapType(AppPreferencesManager.GetPrefHistoryMap(getBaseContext()));
        }
    }

    private void PopulateLocationsOnMap(){
        m_list_LocationsInterestMap.clear();
        // The adapter's result replaces the list object, so any earlier contents are discarded.
        m_list_LocationsInterestMap=new LocationOnMapDBAdapter(getBaseContext()).GetAllLocationOnMap();
    }
    /**
     * Shared with the GetPositionsReports callbacks, and reset on each call to that method.
     */
    int successCnt=0;
    int deviceCount =0;
    private void DrawLocationsOnMap() {
        // Markers from an earlier call get remove() and the list is emptied, so it only holds the
        // markers created below.
        for(int counter = 0; counter < m_list_MarkerLocOnMap.size(); counter++){
            m_list_MarkerLocOnMap.get(counter).remove();
        }
        m_list_MarkerLocOnMap.clear();

        // Adds one marker per point of interest, in list order, and keeps each one so a later call
        // can remove it.
        for (int iCnt = 0; iCnt < m_list_LocationsInterestMap.size(); iCnt++) {
            Marker m_Marker = m_Map.addMarker(GetMarkerOptionsForLocationOnMap(m_list_LocationsInterestMap.get(iCnt).m_Name,
                    m_list_LocationsInterestMap.get(iCnt).m_Lat, m_list_LocationsInterestMap.get(iCnt).m_Long));
            m_list_MarkerLocOnMap.add(m_Marker);
        }
    }

    /**
     * Draws the dog drawable plain, then draws it again through a SRC_IN filter. The second pass
     * paints the given color wherever the drawable is opaque and keeps its alpha, giving a
     * silhouette in the device color.
     */
    private Bitmap changeBitmapColor(int color,boolean boolBorder)
    {
        Bitmap newBmp;
        Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.dog);
        newBmp= Bitmap.createBitmap(src.getWidth(),src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBmp);
        Paint p1 = new Paint();
        canvas.drawBitmap(src, 0, 0, p1);
        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color,
                PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);
        canvas.drawBitmap(src, 0, 0, p);

        // Optionally strokes a 4-pixel outline around the whole bitmap. GetPetMarkerOptions always
        // passes false.
        if(boolBorder) {
            Paint myPaint = new Paint(Color.BLACK);
            myPaint.setStyle(Paint.Style.STROKE);
            myPaint.setStrokeWidth(4);
            canvas.drawRect(0, 0, src.getWidth(), src.getHeight(), myPaint);
        }
        canvas.drawBitmap(newBmp, 0, 0, null);
        return newBmp;
    }
}
