/*
 * Fragment that takes a tone intensity and duration and builds a TONE command string.
 * isCmdDataEntryValid and getErrorString apply the same checks in the same order: both fields
 * non-empty, numeric, then intensity at most MAX_INTENSITY and duration at most MAX_DURATION_SEC.
 * getErrorString returns an empty string when all checks pass.
 */
package sss.com.traccar808app.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import sss.com.traccar808app.R;

public class CmdToneFragment extends Fragment  implements ICmdFragmentStatus {

    public  static final String TAG = CmdToneFragment.class.getName();
    static final int MAX_INTENSITY = 10;
    static final int MAX_DURATION_SEC = 5;
    EditText etIntensity, etDuration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.frag_cmd_tone, container, false);
    }
    @Override
    public void onViewCreated(View V, Bundle savedInstanceState ){
        etIntensity = (EditText)getView().findViewById(R.id.et_Cmd_Intensity);
        // Defaults of 10 and 3 are written each time the view is created.
        etIntensity.setText("10");
        etDuration = (EditText)getView().findViewById(R.id.et_Cmd_Duration);
        etDuration.setText("3");
    }

    @Override
    public String getCmdText(){
        //TONE,L=3,T=5
        String cmd = "";

        try{
            int intVal = Integer.parseInt(etIntensity.getText().toString().trim());
            int intTime = Integer.parseInt(etDuration.getText().toString().trim());

            // With the defaults this yields "TONE,L=10,T=3", with no trailing semicolon.
            cmd = "TONE,L=" + intVal + ",T=" + intTime;
        }
        catch(Exception ex){
            // A parse failure is logged, and the empty string is returned.
            Log.e(TAG, ex.toString());
        }

        return cmd;
    }

    @Override
    public boolean isCmdDataEntryValid(){
        boolean bRes = false;

        try{
            if(etIntensity.getText().toString().trim().isEmpty())
                return bRes;
            if(etDuration.getText().toString().trim().isEmpty())
                return bRes;

            int intval = Integer.parseInt(etIntensity.getText().toString().trim());
            int intTimes = Integer.parseInt(etDuration.getText().toString().trim());

            // Only upper limits are compared; for example, an intensity of 11 or a duration of 6
            // makes the result false.
            if(intval > MAX_INTENSITY || intTimes > MAX_DURATION_SEC)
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

        if(etIntensity.getText().toString().trim().isEmpty())
        {
            res = "Tone intensity cannot be empty.";
        }
        else if(etDuration.getText().toString().trim().isEmpty())
        {
            res = "Tone duration cannot be empty.";
        }
        else{
            int intval = 0;
            int intTimes = 0;


            // Separate parses let the message name the field that is not a number.
            try{
                intval = Integer.parseInt(etIntensity.getText().toString().trim());
            }
            catch(NumberFormatException ex){
                Log.e(TAG, ex.toString());
                return "Intensity value is not a valid number.";
            }
            try{
                intTimes = Integer.parseInt(etDuration.getText().toString().trim());
            }
            catch(NumberFormatException ex){
                Log.e(TAG, ex.toString());
                return "Tone duration value is not a valid number.";
            }

            // Intensity is checked before duration, so only the first exceeded limit is reported.
            if(intval > MAX_INTENSITY)
                res = "Tone intensity maximum is 10";
            else if(intTimes > MAX_DURATION_SEC)
                res = "Tone duration maximum is 5";
        }
        return res;
    }
}
