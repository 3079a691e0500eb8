/*
 * Settings screen that loads the saved live-map type, history-map type and positions-per-device
 * count from AppPreferencesManager into radio groups and a text field, and writes them back when
 * the save-settings button is pressed. A second button validates a new password typed twice, sends
 * it to the server through the application's service, and stores it locally in the success
 * callback. Both buttons share one click listener that branches on the view id. Leaving the
 * screen, whether after saving or by pressing back, always starts LiveMapsActivity and finishes
 * this one.
 */
package sss.com.traccar808app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import io.swagger.client.model.User;

import retrofit2.Call;
import retrofit2.Response;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.MainApplication;
import sss.com.traccar808app.model.WebServiceCallback;
import sss.com.traccar808app.persistance.AppPreferencesManager;

public class AppSettingsActivity extends Activity {
    /**
     * Log tag built from the fully qualified class name.
     */
    private static final String TAG = AppSettingsActivity.class.getName();
    Button bttnSaveSetting;
    Button bttnSaveNewPWD;
    EditText etNewPWD, etNewPWDRpt;
    TextView tvEmail;
    /**
     * Application object set in onCreate; it supplies the signed-in User and the web service used
     * by SaveNewPassword.
     */
    MainApplication ma;
    EditText etPositionsPerDev;
    @Override
    public void onCreate(Bundle b) {

        // Any exception here, such as an unknown saved map type thrown by the radio lookups, is
        // only logged and the rest of the setup is skipped. The button listeners are wired first,
        // so they stay attached even then.
        try{
            super.onCreate(b);
            setContentView(R.layout.activity_settings);

            bttnSaveSetting = (Button) findViewById(R.id.bttnSaveSettings);
            bttnSaveSetting.setOnClickListener(onCommandButtonClick);
            bttnSaveNewPWD = (Button) findViewById(R.id.bttnSaveNewPWD);
            bttnSaveNewPWD.setOnClickListener(onCommandButtonClick);

            // Checks the radio button that matches the stored map type, so the groups show the
            // current preference.
            RadioButton rb = (RadioButton)findViewById(GetSelectedRadioButtonIDMainMap());
            rb.setChecked(true);

            rb = (RadioButton)findViewById(GetSelectedRadioButtonIDHistoryMap());
            rb.setChecked(true);

            //Load size of location archive
            etPositionsPerDev=(EditText)findViewById(R.id.et_PositionsPerDevice);
            // The stored count is shown as text and read back with Integer.parseInt on save.
            int intPPD = AppPreferencesManager.GetPrefPositionsPerDev(getBaseContext());
            etPositionsPerDev.setText(String.valueOf(intPPD));


            etNewPWD = (EditText) findViewById(R.id.et_ApSet_NewPass);
            etNewPWDRpt = (EditText) findViewById(R.id.et_ApSet_NewPassRpt);
            tvEmail = (TextView) findViewById(R.id.tv_ApSet_UserName);

            ma = (MainApplication)getApplication();

            // Shows the email of the User cached in MainApplication.
            tvEmail.setText(ma.getUserEntity().getEmail());
        }
        catch(Exception ex){
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Maps the stored live-map GoogleMap type constant to its radio button id; a value outside the
     * four known types throws, which onCreate logs.
     */
    private int GetSelectedRadioButtonIDMainMap() throws Exception{
        int res;
        int iMT = AppPreferencesManager.GetPrefLiveMap(getBaseContext());

        if(iMT == GoogleMap.MAP_TYPE_NORMAL)
            res = R.id.rNormalMap;
        else if(iMT == GoogleMap.MAP_TYPE_SATELLITE)
            res = R.id.rSatelliteMap;
        else if(iMT == GoogleMap.MAP_TYPE_HYBRID)
            res = R.id.rHybridMap;
        else if(iMT == GoogleMap.MAP_TYPE_TERRAIN)
            res = R.id.rTerrainMap;
        else{
            throw new Exception("Saved Main Map Type is unknown!");
        }
        return res;
    }
    /**
     * Same mapping as the main-map lookup, but to the history group's radio ids.
     */
    private int GetSelectedRadioButtonIDHistoryMap() throws Exception{
        int res;
        int iMT = AppPreferencesManager.GetPrefHistoryMap(getBaseContext());

        if(iMT == GoogleMap.MAP_TYPE_NORMAL)
            res = R.id.rHisNormalMap;
        else if(iMT == GoogleMap.MAP_TYPE_SATELLITE)
            res = R.id.rHisSatelliteMap;
        else if(iMT == GoogleMap.MAP_TYPE_HYBRID)
            res = R.id.rHisHybridMap;
        else if(iMT == GoogleMap.MAP_TYPE_TERRAIN)
            res = R.id.rHisTerrainMap;
        else{
            throw new Exception("Saved History Map Type is unknown!");
        }
        return res;
    }
    /**
     * Single listener for both buttons; the case is picked from the clicked view's id.
     */
    private View.OnClickListener onCommandButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bttnSaveSettings:

                    // Steps run in order and stop at the first exception. A failure reading the
                    // history map or parsing the count therefore leaves any setting saved before
                    // it in place. On any failure an error toast is shown and the screen stays
                    // open.
                    try{
                        //Change in map type, read main map type
                        int iMT = GetSelectedMap_MainMap();
                        //Save to SharedPreferences
                        AppPreferencesManager.SetPrefLiveMap(AppSettingsActivity.this, iMT);

                        //Change in map type, read history map type
                        iMT = GetSelectedMap_HistoryMap();
                        //Save to SharedPreferences
                        AppPreferencesManager.SetPrefHistoryMap(AppSettingsActivity.this, iMT);

                        // Empty or non-numeric text throws NumberFormatException here, which sends
                        // control to the catch block.
                        int intPPD = Integer.parseInt(etPositionsPerDev.getText().toString());
                        AppPreferencesManager.SetPrefPositionsPerDev(AppSettingsActivity.this, intPPD);

                        ActivityUtil.MakeToast("Map and location buffer size settings saved.", getBaseContext());

                        // Goes through the overridden onBackPressed, which opens the live map
                        // screen.
                        onBackPressed();
                    }
                    catch(Exception ex){
                        String err = "Error saving application settings.";
                        ActivityUtil.MakeToast(err, getBaseContext());
                        Log.e(TAG, ex.toString());
                    }

                    break;
                case R.id.bttnSaveNewPWD:

                    // Both entries are trimmed before comparing, so leading and trailing spaces
                    // never count toward the password.
                    String pwd = etNewPWD.getText().toString().trim();
                    String pwdRpt = etNewPWDRpt.getText().toString().trim();
                    String err = "";

                    // Checks run in this order and only the first failing one sets the message.
                    // For example, "abcd" typed twice passes the empty and match checks but fails
                    // the length check, since its length of 4 is below 5.
                    if(pwd.isEmpty())
                        err = "New Password cannot be empty.";
                    else if(pwdRpt.isEmpty()){
                        err ="New Password repeat value cannot be empty.";
                    }
                    else if(!pwd.equals(pwdRpt)){
                        err = "New Password and its repeat value do not match.";
                    }
                    else if(pwd.length()<5){
                        err = "Password must be atleast 4 characters long.";
                    }
                    else{
                       SaveNewPassword(pwd);
                        // Valid input breaks out here, so the toast and refocus below run only
                        // when err was set.
                        break;
                    }
                    ActivityUtil.MakeToast(err, getBaseContext());
                    etNewPWDRpt.requestFocus();

                    break;
            }
        }
    };

    /**
     * Converts the history group's checked radio id back to a GoogleMap type. When nothing is
     * checked, getCheckedRadioButtonId returns -1, which matches no branch and throws.
     */
    private int GetSelectedMap_HistoryMap()  throws Exception{
        int iMap = 0;

        RadioGroup rg = (RadioGroup)findViewById(R.id.rgMapHistory);

        int rbid = rg.getCheckedRadioButtonId();

        if(rbid == R.id.rHisNormalMap)
            iMap = GoogleMap.MAP_TYPE_NORMAL;
        else if(rbid == R.id.rHisHybridMap)
            iMap = GoogleMap.MAP_TYPE_HYBRID;
        else if(rbid == R.id.rHisSatelliteMap)
            iMap = GoogleMap.MAP_TYPE_SATELLITE;
        else if(rbid == R.id.rHisTerrainMap)
            iMap = GoogleMap.MAP_TYPE_TERRAIN;
        else
            throw new Exception("History map type is not selected.");


        return iMap;
    }

    /**
     * Same conversion for the main map group.
     */
    private int GetSelectedMap_MainMap()  throws Exception{
        int iMap = 0;

        RadioGroup rg = (RadioGroup)findViewById(R.id.rgMapMain);

        int rbid = rg.getCheckedRadioButtonId();

        if(rbid == R.id.rNormalMap)
            iMap = GoogleMap.MAP_TYPE_NORMAL;
        else if(rbid == R.id.rHybridMap)
            iMap = GoogleMap.MAP_TYPE_HYBRID;
        else if(rbid == R.id.rSatelliteMap)
            iMap = GoogleMap.MAP_TYPE_SATELLITE;
        else if(rbid == R.id.rTerrainMap)
            iMap = GoogleMap.MAP_TYPE_TERRAIN;
        else
            throw new Exception("Main map type is not selected.");

        return iMap;
    }

    /**
     * Sets the new password on the User object held by MainApplication and sends that object to
     * updateUser with its id. The call is enqueued, so the result arrives later through the
     * callback.
     */
    void SaveNewPassword(final String sPWD){

        User ue = ma.getUserEntity();

        ue.setPassword(sPWD);

        String message = "Calling server to change password.";
        ActivityUtil.MakeToast(message, getBaseContext());

        //Invoking the service UPDATE method
        ma.getService().updateUser(ue.getId(), ue).enqueue(new WebServiceCallback<User>(getBaseContext()) {
            @Override
            public void onFailure(Call<User> call, Throwable t) {
                ActivityUtil.MakeToast("Password changed failed.", AppSettingsActivity.this.getBaseContext());
            }
            @Override
            public void onSuccess(Response<User> response) {
                ActivityUtil.MakeToast("Password changed successfully.", AppSettingsActivity.this.getBaseContext());

                //Save password
                AppPreferencesManager.SetPrefEmailPassword(AppSettingsActivity.this.getBaseContext(), sPWD);
            }
        });
    }

    /**
     * Replaces the default back behaviour: instead of returning to the previous screen, it starts
     * LiveMapsActivity and finishes this activity.
     */
    @Override
    public void onBackPressed()
    {

        try{
            Intent i = new Intent(this, LiveMapsActivity.class);
            startActivity(i);
            finish();
        }
        catch(Exception ex){
            Log.e(TAG, "Error in onBackPressed: " + ex.toString()) ;
        }
    }
}
