/*
 * Fragment that collects shock intensity, duration and timeout, plus a checkbox for ignoring the
 * start time, and builds a SHOCK command string. The start time comes from the current UTC time
 * converted by Conversions.GetSecondsFrom2000, or is sent as 0 when the checkbox is ticked.
 * isCmdDataEntryValid and getErrorString share the same order of checks: each field non-empty,
 * then numeric, then within MAX_INTENSITY, MAX_DURATION_MS and MAX_TIMEOUT_SECS. getErrorString
 * returns an empty string when all checks pass.
 */
package sss.com.traccar808app.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.Conversions;

public class CmdShockFragment extends Fragment  implements ICmdFragmentStatus {

    public  static final String TAG = CmdShockFragment.class.getName();
    /**
     * Upper limits used by both validation methods. The error messages repeat these numbers as
     * literals, so changing a limit means changing its message too.
     */
    static final int MAX_INTENSITY = 10;
    static final int MAX_DURATION_MS = 1000;
    static final int MAX_TIMEOUT_SECS = 30;
    EditText etShockIntensity, etDuration, etTimeout;
    CheckBox cbIgnoreTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.frag_cmd_shock, container, false);
    }
    @Override
    public void onViewCreated(View V, Bundle savedInstanceState ){
        etShockIntensity = (EditText)getView().findViewById(R.id.et_Cmd_ShockIntensityVal);
        // Defaults of 5, 500 and 4 are set each time the view is created; the checkbox keeps its
        // layout state.
        etShockIntensity.setText("5");
        etDuration = (EditText)getView().findViewById(R.id.et_Cmd_ShockDurationVal);
        etDuration.setText("500");
        etTimeout = (EditText)getView().findViewById(R.id.et_Cmd_ShockTimeout);
        etTimeout.setText("4");
        cbIgnoreTime = (CheckBox)getView().findViewById(R.id.cb_IgnoreTimeBound);
    }

    @Override
    public String getCmdText(){
        /*
        SHOCK,L=2,T=3,S=0,O=4;
        where:
        - L short for level - intensity of shock (0-10)
        - T short for time duration in ms (0-1000)
        - S short for start time in seconds counted from 1.1.2000
        - O short for operation timeout in seconds (0-30) timeout is operation start cancel timeout default value is 4 seconds
        */

        String cmd = "";

        // Taken at the moment the command text is built, not when the fragment was shown.
        DateTime dtNowUTC = new DateTime(DateTimeZone.UTC);

        try{
            int intVal = Integer.parseInt(etShockIntensity.getText().toString().trim());
            int intDuration = Integer.parseInt(etDuration.getText().toString().trim());

            int inSeconds = Conversions.GetSecondsFrom2000(dtNowUTC);

            int intTimeout = Integer.parseInt(etTimeout.getText().toString().trim());

            String time = String.valueOf(inSeconds);

            //No time bounding required
            if(cbIgnoreTime.isChecked())
                time = "0";

            // With the defaults and the box ticked, the result is "SHOCK,L=5,T=500,S=0,O=4;".
            cmd = "SHOCK,L=" + intVal + ",T=" + intDuration + ",S=" + time  + ",O=" + intTimeout + ";";
        }
        catch(Exception ex){
            // Any parse failure is logged, and the method returns an empty string instead of
            // throwing.
            Log.e(TAG, ex.toString());
        }

        return cmd;
    }

    @Override
    public boolean isCmdDataEntryValid(){
        boolean bRes = false;

        try{
            String sIM = etShockIntensity.getText().toString().trim();
            String sDur = etDuration.getText().toString().trim();
            String sTimet = etTimeout.getText().toString().trim();

            if(sIM.isEmpty())
                return bRes;
            if(sDur.isEmpty())
                return bRes;
            if(sTimet.isEmpty())
                return bRes;

            int im = Integer.parseInt(sIM);
            int dur = Integer.parseInt(sDur);
            int timet = Integer.parseInt(sTimet);

            // Only upper limits are compared; for example, an intensity of 11 or a timeout of 31
            // makes the result false.
            if(im > MAX_INTENSITY
                    || dur > MAX_DURATION_MS
                    || timet > MAX_TIMEOUT_SECS)
                return bRes;

            bRes = true;
        }
        catch(Exception ex){
            Log.e(TAG, ex.toString());
        }

        return bRes;
    }

    @Override
    public String getErrorString(){
        String res = "";

        String sIM = etShockIntensity.getText().toString().trim();
        String sDur = etDuration.getText().toString().trim();
        String sTimet = etTimeout.getText().toString().trim();

        if(sIM.isEmpty())
        {
            res = "Shock intensity cannot be empty.";
        }
        else if(sDur.isEmpty())
        {
            res = "Shock duration cannot be empty.";
        }
        else if(sTimet.isEmpty())
        {
            res = "Shock command timeout cannot be empty.";
        }
        else{

            int intIM = 0;
            int intDuration = 0;
            int intTimet = 0;


            // Fields are parsed one by one, so the returned message names the first field that is
            // not a number.
            try{
                intIM = Integer.parseInt(sIM);
            }
            catch(NumberFormatException ex){
                Log.e(TAG, ex.toString());
                return "Shock intensity value is not a valid number.";
            }
            try{
                intDuration = Integer.parseInt(sDur);
            }
            catch(NumberFormatException ex){
                Log.e(TAG, ex.toString());
                return "Shock duration value is not a valid number.";
            }
            try{
                intTimet = Integer.parseInt(sTimet);
            }
            catch(NumberFormatException ex){
                Log.e(TAG, ex.toString());
                return "Shock command timeout value is not a valid number.";
            }

            // Only the first exceeded limit is reported, checked in the order intensity, duration,
            // timeout.
            if(intIM > MAX_INTENSITY)
                res = "Shock intensity maximum is 10";
            else if(intDuration > MAX_DURATION_MS)
                res = "Shock duration maximum is 1000";
            else if(intTimet > MAX_TIMEOUT_SECS)
                res = "Shock command timeout maximum is 30";
        }
        return res;
    }
}
