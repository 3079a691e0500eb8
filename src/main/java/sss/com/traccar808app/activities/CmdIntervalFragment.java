/*
 * Fragment that takes a reporting interval and a repeat count and turns them into a LOC command
 * string. isCmdDataEntryValid and getErrorString apply the same checks in the same order:
 * non-empty, numeric, then interval at most 1000 and repeats at most 999. getErrorString returns
 * an empty string when all checks pass. getCmdText parses without catching, so it expects input
 * that has already passed validation.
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

public class CmdIntervalFragment extends Fragment  implements ICmdFragmentStatus {

    public  static final String TAG = CmdIntervalFragment.class.getName();
    EditText etInterval, etRepeatTimes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.frag_cmd_interval, container, false);
    }
    @Override
    public void onViewCreated(View V, Bundle savedInstanceState ){
        // Fills in defaults of 15 and 999 each time the view is created.
        etInterval = (EditText)getView().findViewById(R.id.et_Cmd_IntervalVal);
        etInterval.setText("15");
        etRepeatTimes = (EditText)getView().findViewById(R.id.et_Cmd_RepeatTimes);
        etRepeatTimes.setText("999");
    }

    @Override
    public String getCmdText(){
        //LOC,I=15,T=4;

        int intval = Integer.parseInt(etInterval.getText().toString().trim());
        int intTimes = Integer.parseInt(etRepeatTimes.getText().toString().trim());

        // With the defaults this yields "LOC,I=15,T=999;".
        String cmd = "LOC,I=" + intval + ",T=" + intTimes + ";";
        return cmd;
    }

    @Override
    public boolean isCmdDataEntryValid(){
        boolean bRes = false;

        try{
            if(etInterval.getText().toString().trim().isEmpty())
                return bRes;
            if(etRepeatTimes.getText().toString().trim().isEmpty())
                return bRes;

            int intval = Integer.parseInt(etInterval.getText().toString().trim());
            int intTimes = Integer.parseInt(etRepeatTimes.getText().toString().trim());

            // Only upper limits are compared; getErrorString's message gives the interval limit of
            // 1000 in seconds.
            if(intval > 1000 || intTimes > 999)
                return bRes;

            bRes = true;
        }
        catch(NumberFormatException ex){
            Log.e(TAG, ex.toString());
        }

        return bRes;
    }

    @Override
    public String getErrorString(){
        String res = "";

        if(etInterval.getText().toString().trim().isEmpty())
        {
            res = "Reporting interval value cannot be empty";
        }
        else if(etRepeatTimes.getText().toString().trim().isEmpty())
        {
            res = "Reporting repeat times cannot be empty";
        }
        else{
            int intval = 0;
            int intTimes = 0;


            // Each field is parsed separately, so the message names the field that failed.
            try{
                intval = Integer.parseInt(etInterval.getText().toString().trim());
            }
            catch(NumberFormatException ex){
                Log.e(TAG, ex.toString());
                return "Interval value is not a valid number.";
            }
            try{
                intTimes = Integer.parseInt(etRepeatTimes.getText().toString().trim());
            }
            catch(NumberFormatException ex){
                Log.e(TAG, ex.toString());
                return "Repeat times value is not a valid number.";
            }

            if(intval > 1000)
                res = "Reporting interval value cannot be larger than 1000 secs";
            else if(intTimes > 999)
                res = "Repeat value cannot be more than 999";
        }
        return res;
    }
}
