/*
 * Popup dialog of shortcuts for one device, keyed by its IMEI string. The location, shock and tone
 * buttons resend the last command of that kind held in CommandStore for the IMEI, and the detail
 * button opens DeviceCommandActivity with the IMEI preselected. onCreate wires all four buttons to
 * onClick, which routes by view id and closes the dialog afterwards.
 */
package sss.com.traccar808app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import io.swagger.client.model.Command;

import java.util.HashMap;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.CommandStore;
import sss.com.traccar808app.model.MainApplication;

public class DialogQuickCommand extends Dialog implements View.OnClickListener {

    public static final String TAG = "DialogQuickCommand";

    public Activity activity;
	public Button bttn_IconLocation;
	public Button bttn_IconShock;
	public Button bttn_IconTone;
	public Button bttn_CmdDetail;
	private String strIMEI;

    /**
     * strIMEI serves as both the CommandStore lookup key and the EXTRA_DEV_INITIAL_IMEI value
     * passed on.
     */
    public DialogQuickCommand(Activity a, String strIMEI) {
        super(a);
        this.activity = a;
        this.strIMEI = strIMEI;
    }
    
    /**
     * The device id is looked up from the IMEI. Errors here are logged and shown to the user.
     */
    private void SendCommand(String strCMD)
    {
    	try
    	{
			Command command = new Command();
			// Resolves the numeric device id through CommandStore from the IMEI, not from
			// MainApplication's device array.
			command.setDeviceId(CommandStore.GetDeviceIDByIMEI(activity, strIMEI));
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("data",strCMD);
	        // Builds the same "custom" shape as DeviceCommandActivity.sendCommand, with the whole
	        // stored string in the "data" attribute.
	        command.setType("custom");
	        command.setAttributes(map);
			Log.i(TAG, command.toString());
			MainApplication mainApp = ((MainApplication)activity.getApplication());
			mainApp.sendCommand(command, strCMD);
    	}
    	catch(Exception ex)
    	{
			Log.e(TAG,  "Error when sending command, " + ex.toString());
			ActivityUtil.MakeToast("There was an error sending the command.", activity);
    	}
    }
    
    @Override
    public void onClick(View v) {
    	
    	try{
    	switch (v.getId()) {
        case R.id.bttn_Icon_Location:
        	{
	        	// Replays the stored command text as-is, password prefix included, with no new
	        	// data entry.
	        	final String strLoc = CommandStore.GetLast_LOC_Cmd(activity, this.strIMEI);
	            SendCommand(strLoc);
        	}
            dismiss();
            break;
        case R.id.bttn_Icon_Shock:
        	{
	        	final String strShock = CommandStore.GetLast_Shock_Cmd(activity, this.strIMEI);
	        	SendCommand(strShock);
        	}
        	dismiss();
            break;
        case R.id.bttn_Icon_Tone:
        	{
	        	final String strTone = CommandStore.GetLast_Tone_Cmd(activity, this.strIMEI);
		        	SendCommand(strTone);
        	}
        	dismiss();
            break;  
        case R.id.bttn_Icon_Command_Detail:
        	//Open DevCmd activity
        	final Intent _Intent = new Intent(activity, DeviceCommandActivity.class);
        	_Intent.putExtra(DeviceCommandActivity.EXTRA_DEV_INITIAL_IMEI, strIMEI);
        	// Started from the clicked view's context, with the IMEI extra so the activity selects
        	// this device.
        	v.getContext().startActivity(_Intent);
            dismiss();
            break;
        default:
            break;
    	}
    	}
    	catch(Exception ex)
    	{
    		ActivityUtil.MakeToast("There was an error sending the command.", activity);
    		Log.e(TAG,  ex.toString());
    	}
        // Runs after every case, including unknown ids and caught errors, so any click closes the
        // dialog.
        dismiss();				
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_device_cmd_popup);
        bttn_IconLocation = (Button) findViewById(R.id.bttn_Icon_Location);
        bttn_IconLocation.setOnClickListener(this);
        bttn_IconShock = (Button) findViewById(R.id.bttn_Icon_Shock);
        bttn_IconShock.setOnClickListener(this);
        bttn_IconTone = (Button) findViewById(R.id.bttn_Icon_Tone);
        bttn_IconTone.setOnClickListener(this);        
        bttn_CmdDetail = (Button) findViewById(R.id.bttn_Icon_Command_Detail);
        bttn_CmdDetail.setOnClickListener(this);
    }
}
