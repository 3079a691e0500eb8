/*
 * Lets the user pick a device by its unique id and a command type, then builds a custom command
 * string and sends it through MainApplication. onCreate takes the device array from the
 * application, fills both spinners, preselects the device named by the intent extra and loads a
 * command-entry fragment tagged "CMDFRAG". Choosing another command type swaps that fragment. The
 * send button reads the entered text from the fragment, prefixes "FACID,<password>,", stores it in
 * CommandStore, optionally sends a wake-up SMS, waits half a second and then sends the command.
 * Device spinner position i always stands for m_Devices[i], and every lookup here relies on that.
 */
package sss.com.traccar808app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import io.swagger.client.model.Command;
import io.swagger.client.model.Device;

import java.util.HashMap;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.CommandStore;
import sss.com.traccar808app.model.MainApplication;
import sss.com.traccar808app.persistance.AppPreferencesManager;

public class DeviceCommandActivity extends Activity
{
	public static final String TAG = DeviceCommandActivity.class.getName();
	/**
	 * Read in onCreate and compared with each device's getUniqueId to choose the starting
	 * selection and name label.
	 */
	public static final String EXTRA_DEV_INITIAL_IMEI = "EXTRA_DEV_INITIAL_IMEI";
	public static final String EXTRA_MAP_IMEI_NAME = "EXTRA_MAP_IMEI_NAME";
	public static final String EXTRA_ARR_IDS = "EXTRA_ARR_IDS";
	public static final String EXTRA_ARR_IMEIS = "EXTRA_ARR_IMEIS";
	public static final String EXTRA_ARR_PWDS = "EXTRA_ARR_PWDS";
	public static final String EXTRA_ARR_PHONE_NUM = "EXTRA_ARR_PHONE_NUM";
	public static final String EXTRA_ARR_DEV_COLORS = "EXTRA_ARR_DEV_COLORS";
	public static final String EXTRA_ARR_DEV_NAMES = "EXTRA_ARR_DEV_NAMES";

	/**
	 * Request code passed to requestPermissions when asking for SEND_SMS.
	 */
	private static final int REQUEST_SMS = 0;

	String m_InitialIMEI;


	Button bttnSend;
	Button bttnBack;
	Spinner spDevIMEIs;
	Spinner spCommandType;
	TextView tvDevName;
	String[] m_strArr_CommandType;

	MainApplication application;

	/**
	 * Filled from application.get_DevicesPets() in onCreate; AddDeviceListToSpinner lists ids in
	 * this same order, so spinner positions index straight into this array.
	 */
	Device[] m_Devices;

	private AdapterView.OnItemSelectedListener onSpinnerIMEIChange = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				// Uses the spinner's current position rather than the position argument; an empty
				// or out-of-range array throws, and the exception is logged instead of crashing.
				String strDevName = m_Devices[spDevIMEIs.getSelectedItemPosition()].getName();
				tvDevName.setText(strDevName);
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Error getting device name from IMEI, " + ex.toString());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	};

	private AdapterView.OnItemSelectedListener onSpinnerCmdSelected = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			try
			{
				// Any new selection replaces the fragment, so data typed into the previous command
				// fragment is dropped.
				LoadFragmentState();
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Error loading fragment, " + ex.toString());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private int GetDeviceSelectionIndex()
	{
		// Returns AdapterView.INVALID_POSITION (-1) when nothing is selected, which sendCommand
		// rejects.
		return this.spDevIMEIs.getSelectedItemPosition();
	}

	private View.OnClickListener onBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// This check runs for both buttons before the switch. The permission request is
			// asynchronous, so the click carries on at once, and the send path checks the
			// permission again before texting.
			if (ContextCompat.checkSelfPermission(DeviceCommandActivity.this,
					Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
			{
				Log.i(TAG, "SMS permission has NOT been granted. Requesting permission.");
				ActivityCompat.shouldShowRequestPermissionRationale(DeviceCommandActivity.this, Manifest.permission.SEND_SMS);
				ActivityCompat.requestPermissions(DeviceCommandActivity.this, new String[]{Manifest.permission.SEND_SMS}, REQUEST_SMS);
			}

			switch(view.getId()){
				case R.id.bttn_DevCmd_Back:
					onBackPressed();
					break;
				case R.id.bttn_DevCmd_Send:
					try
					{
						String strPWD;
						// Finds the fragment that LoadFragmentState added under the "CMDFRAG" tag;
						// if none is present the null dereference is caught below and shown as a
						// send failure.
						ICmdFragmentStatus fragment = (ICmdFragmentStatus)getFragmentManager().findFragmentByTag("CMDFRAG");
						if (fragment.isCmdDataEntryValid() == false) {
							ActivityUtil.MakeToast(fragment.getErrorString(), getBaseContext());
							return;
						}
						String strCMD_Data = fragment.getCmdText();

						//Get the PWD to send command
						strPWD = (String)m_Devices[GetDeviceSelectionIndex()].getAttributes().get("pwd");

						if(strPWD == null || strPWD.length() == 0)
							strPWD = AppPreferencesManager.DEFAULT_DEV_PASSWORD;//Use default pwd if not provided.

						strCMD_Data = "FACID," + strPWD + "," + strCMD_Data;
						//Save this command, for this phone or IMEI
						CommandStore.StoreCommand(DeviceCommandActivity.this, m_Devices[GetDeviceSelectionIndex()].getUniqueId(), strCMD_Data);
						//Send SMS with GPS command to wake up the device.
						final String strGPS_Cmd = "FACID," + strPWD + ",SMS,FAST;";
						String strPhoneN = m_Devices[GetDeviceSelectionIndex()].getPhone();
						// A missing or blank phone number, or no SMS permission, skips the SMS, but
						// the command is still sent.
						if(strPhoneN != null && strPhoneN.trim().length() > 0 && ContextCompat.checkSelfPermission(DeviceCommandActivity.this,
								Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED){
							ActivityUtil.MakeToast("Sent SMS to wake up device.", getBaseContext());
							sendSMS(strPhoneN, strGPS_Cmd);
						}
						else
							ActivityUtil.MakeToast("Device Phone number is not valid or SMS is not permitted to send wake up SMS. Continuing anyway.", getBaseContext());

						// Blocks the click handler's thread for 500 ms, which spaces the wake-up
						// SMS and the command apart.
						Thread.sleep(500, 0);
						//Now send actual command
						sendCommand(strCMD_Data);
					}
					catch(Exception ex)
					{
						ActivityUtil.MakeToast("There was a problem sending command to device.", getBaseContext());
						Log.e(TAG, ex.toString());
					}

					break;
			}
		}
	};

	/**
	 * Compares the selected text case-insensitively with entries 0, 1 and 2 of
	 * str_array_command_descriptions; any other entry leaves the current fragment in place. Each
	 * branch replaces the placeholder under the tag "CMDFRAG", which the send button depends on.
	 */
	private void LoadFragmentState()
	{
		String strSelected =  spCommandType.getSelectedItem().toString();

		m_strArr_CommandType = getResources().getStringArray(R.array.str_array_command_descriptions);
		//Now decide which fragment to load.
		if(strSelected.equalsIgnoreCase(m_strArr_CommandType[0]) == true) //Set Device Interval.
		{
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			Fragment CmdInterval = new CmdIntervalFragment();
			fragmentTransaction.replace(R.id.frag_CmdPlaceHolder, CmdInterval, "CMDFRAG").commit();
		}
		else if(strSelected.equalsIgnoreCase(m_strArr_CommandType[1]) == true) //Set shock alert.
		{
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			Fragment CmdInterval = new CmdShockFragment();
			fragmentTransaction.replace(R.id.frag_CmdPlaceHolder, CmdInterval, "CMDFRAG").commit();
		}
		else if(strSelected.equalsIgnoreCase(m_strArr_CommandType[2]) == true)//Tone command.
		{
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				Fragment CmdInterval = new CmdToneFragment();
				fragmentTransaction.replace(R.id.frag_CmdPlaceHolder, CmdInterval, "CMDFRAG").commit();
		}
	}

	void AddCommandListToSpinner()
	{
		// The spinner shows the descriptions in resource order, so the indexes used in
		// LoadFragmentState match what the user sees.
		m_strArr_CommandType = getResources().getStringArray(R.array.str_array_command_descriptions);
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(getApplicationContext(),R.layout.spinner_tv,m_strArr_CommandType);
		adapter.setDropDownViewResource(R.layout.spinner_tv);
		spCommandType.setAdapter(adapter);

	}

	void AddDeviceListToSpinner()
	{
		// Copies unique ids in m_Devices order; a null m_Devices throws here during onCreate.
		String strIMEIs[] = new String[m_Devices.length];
		for(int i = 0; i < m_Devices.length; i++)
		{
			strIMEIs[i] = new String(m_Devices[i].getUniqueId());
		}

		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(getApplicationContext(),R.layout.spinner_tv,strIMEIs);
		adapter.setDropDownViewResource(R.layout.spinner_tv);
		spDevIMEIs.setAdapter(adapter);
	}


	/**
	 * Bad input is only logged: a missing selection, empty text or an index past the array end
	 * returns without telling the user. Otherwise it builds a "custom" Command for the device's id
	 * whose "data" attribute holds the full string, and passes it to MainApplication.sendCommand.
	 */
	private void sendCommand(String strCommand) throws Exception
	{
		Command CMD_To_Send = new Command();

		int index = GetDeviceSelectionIndex();

		if(index < 0){
			Log.e(TAG, "Illegal device index");
			return;
		}
		else if(strCommand == null || strCommand.length() == 0){
			Log.e(TAG, "Illegal command length");
			return;
		}
		else if(index >= m_Devices.length){
			Log.e(TAG, "Illegal array index");
			return;
		}

		CMD_To_Send.setDeviceId(m_Devices[index].getId());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("data", strCommand);

		CMD_To_Send.setType("custom");
		CMD_To_Send.setAttributes(map);
		Log.i(TAG, CMD_To_Send.toString());
		application.sendCommand(CMD_To_Send, strCommand);
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// Back always opens LiveMapsActivity and finishes this activity, rather than returning
			// to whatever screen opened it.
			final Intent _Intent = new Intent(this, LiveMapsActivity.class);
			startActivity(_Intent);
			finish();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Error in onBackPressed: " + ex.toString());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_command);
		m_InitialIMEI = getIntent().getStringExtra(EXTRA_DEV_INITIAL_IMEI);
		application = (MainApplication)getApplication();
		m_Devices = application.get_DevicesPets();

		spDevIMEIs = (Spinner)findViewById(R.id.sp_DevCmd_IMEI);
		spDevIMEIs.setOnItemSelectedListener(onSpinnerIMEIChange);
		spCommandType = (Spinner)findViewById(R.id.sp_CommandType);
		spCommandType.setOnItemSelectedListener(onSpinnerCmdSelected);
		tvDevName = (TextView)findViewById(R.id.lbl_Device_Name);
		bttnSend = (Button)findViewById(R.id.bttn_DevCmd_Send);
		bttnBack =(Button)findViewById(R.id.bttn_DevCmd_Back);
		bttnSend.setOnClickListener(onBtnClick);
		bttnBack.setOnClickListener(onBtnClick);
		AddDeviceListToSpinner();
		AddCommandListToSpinner();

		//Set device name and selected IMEI from intent.
		for(int i=0;i<m_Devices.length;i++)
		{
			if(m_Devices[i].getUniqueId().equals(m_InitialIMEI))
			{
				tvDevName.setText(m_Devices[i].getName());
			}

			// Item i is strIMEIs[i] from AddDeviceListToSpinner; changing the selection also
			// triggers onSpinnerIMEIChange, which sets the name label again.
			if(spDevIMEIs.getItemAtPosition(i).toString().equalsIgnoreCase(m_InitialIMEI)){
				spDevIMEIs.setSelection(i);
			}
		}
		//Now create the command fragment and load it into the layout
		LoadFragmentState();
	}

	private void sendSMS(String phoneNo, String msg) {
		SmsManager smsManager = SmsManager.getDefault();
		// No sent or delivery PendingIntents are passed, so the result of the SMS is not reported
		// back here.
		smsManager.sendTextMessage(phoneNo, null, msg, null, null);
	}

}
