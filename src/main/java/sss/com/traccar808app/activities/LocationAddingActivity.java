/*
 * Shows a latitude and longitude passed in the launching intent, asks the user for a name, and
 * saves the named location through LocationOnMapDBAdapter. onCreate reads the extras into m_Lat
 * and m_Long, and the OK handler later stores them. Both buttons share one listener. Cancel and a
 * successful save both return to LiveMapsActivity through onBackPressed, while an empty name or a
 * failed insert keeps this screen open and shows a toast.
 */
package sss.com.traccar808app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import sss.com.traccar808app.R;
import sss.com.traccar808app.persistance.LocationOnMapDBAdapter;

public class LocationAddingActivity  extends Activity {
    /**
     * Intent extra keys. Callers must put doubles under these names, or the coordinates default to
     * 0.
     */
    public static final String EXTRA_LAT = "LATITUDE";
    public static final String EXTRA_LONG = "LONGITUDE";
    private static final String TAG = LocationAddingActivity.class.getName();
    /**
     * Set once in onCreate from the intent and read by the OK handler when inserting.
     */
    private double m_Lat = 0d;
    private double m_Long = 0d;

    @Override
    public void onBackPressed() {
        try {
            // Back always opens LiveMapsActivity explicitly and finishes this screen, rather than
            // just popping the back stack.
            startActivity(new Intent(this, LiveMapsActivity.class));
            finish();
        } catch (Exception ex) {
            Log.e(TAG, "Error in onBackPressed: " + ex.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_add_location);
            Intent i=getIntent();
            // A missing extra yields 0.0, so a bare launch shows and would save the point 0, 0.
            m_Lat = i.getDoubleExtra(EXTRA_LAT, 0d);
            m_Long=i.getDoubleExtra(EXTRA_LONG, 0d);

            TextView txtLat = (TextView)findViewById(R.id.txtLocLatitude);
            TextView txtLong = (TextView)findViewById(R.id.txtLocLongitude);

            // Only the display is rounded to two decimals, so 51.5074 shows as "51.51"; the
            // full-precision fields are what get saved.
            txtLat.setText(String.format("%.2f",m_Lat));
            txtLong.setText(String.format("%.2f", m_Long));

            Button bttnCancel = (Button)findViewById(R.id.bttnLocCancel);
            Button bttnOk = (Button)findViewById(R.id.bttnLocOK);
            bttnCancel.setOnClickListener(onRemoteButtonClick);
            bttnOk.setOnClickListener(onRemoteButtonClick);
        } catch (Exception ex) {
            Log.e(TAG, "OnCreate Error: " + ex.toString());
        }
    }

    /**
     * One listener serves both buttons, and the switch picks the action by view id.
     */
    private View.OnClickListener onRemoteButtonClick = new View.OnClickListener() {
        public void onClick(View aButton)
        {
            try {
                switch (aButton.getId()) {
                    case R.id.bttnLocCancel:
                        // Cancel saves nothing and falls through to onBackPressed after the
                        // switch.
                        break;

                    case R.id.bttnLocOK:
                        EditText edtLocName = (EditText)findViewById(R.id.txtLocName);

                        // The name is trimmed, so a whitespace-only name is rejected, and the same
                        // trimmed text is what gets stored.
                        if (edtLocName.getText().toString().trim().isEmpty()) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Location name cannot be empty !", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }

                        final LocationOnMapDBAdapter m_LocDB= new LocationOnMapDBAdapter(getApplicationContext());
                        long id = m_LocDB.CreateLocationOnMap
                                (edtLocName.getText().toString().trim(),
                                        m_Lat,
                                        m_Long);
                        // The adapter returns -1 for a failed insert. Returning here skips
                        // onBackPressed, so the user can retry.
                        if(id == -1)
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), "Failed to add Location information !", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                        else{
                            Toast toast = Toast.makeText(getApplicationContext(), "Added new Location information successfully!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        break;

                    default:
                        // An unknown id returns without navigating away.
                        return;

                } //endswitch
                // Reached only after Cancel or a successful save.
                onBackPressed();

            } catch (Exception ex) {
                Log.e(TAG, "onClick Listener: " + ex.getMessage());
            }
        }
    };
}
