/*
 * Form screen that either creates a device on the server or edits an existing one, depending on
 * the EXTRA_DISP_MODE intent extra. In edit mode, onCreate starts LoadDevice, which fetches the
 * device list asynchronously, keeps the entry whose id matches EXTRA_DEVICE_EDIT_ID in m_Device,
 * and fills the fields. OK stays disabled until that match arrives. OK routes to AddNewDevice or
 * SaveEditedDevice; both read the text fields and the colour view's background and send the result
 * through the application's service with toast feedback. Password and colour travel in the
 * device's attributes map under "pwd" and "color", and both Cancel and Back return to
 * ManageDevicesActivity.
 */
package sss.com.traccar808app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import io.swagger.client.model.Device;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.MainApplication;
import sss.com.traccar808app.model.WebServiceCallback;
import sss.com.traccar808app.persistance.AppPreferencesManager;

public class AddEditDeviceActivity extends Activity
{
    private static final String TAG = AddEditDeviceActivity.class.getCanonicalName();
    //region View Controls
    EditText etIMEI;
    EditText etName;
    EditText etPhone;
    EditText etPWD;
    TextView tvColor;
    Button bttnOK;
    Button bttnCancel;
    //endregion

    MainApplication ma;

    /**
     * Intent extra holding the mode string; a missing or blank value is treated as add mode.
     */
    public static final String EXTRA_DISP_MODE = "EXTRA_DISP_MODE";
    public static final String EXTRA_DISP_MODE_ADD = "EXTRA_DISP_MODE_ADD";
    public static final String EXTRA_DISP_MODE_EDIT = "EXTRA_DISP_MODE_EDIT";
    /**
     * Intent extra with the int id of the device to edit; it is read only in edit mode and
     * defaults to 0 when absent.
     */
    public static final String EXTRA_DEVICE_EDIT_ID = "EXTRA_DEVICE_EDIT_ID";
    /**
     * Compared against the mode constants both in onCreate and in the OK handler.
     */
    String m_Mode;
    int m_DevID;
    /**
     * Server copy of the device being edited; it stays null until LoadDevice finds a matching id,
     * and SaveEditedDevice sends nothing while it is null.
     */
    Device m_Device;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_add_edit_device);

            bttnOK = (Button) findViewById(R.id.bttnDevOK);
            bttnOK.setOnClickListener(onCommandButtonClick);
            // OK starts disabled: add mode enables it immediately, but edit mode enables it only
            // after the device has been found, so an empty edit form cannot be saved.
            bttnOK.setEnabled(false);

            bttnCancel = (Button) findViewById(R.id.bttnDevCancel);
            bttnCancel.setOnClickListener(onCommandButtonClick);

            etIMEI = (EditText) findViewById(R.id.et_Dev_IMEI);
            etName = (EditText) findViewById(R.id.et_Dev_Name);
            etPhone = (EditText) findViewById(R.id.et_Dev_Phone);
            etPWD = (EditText) findViewById(R.id.et_Dev_PWD);
            tvColor = (TextView) findViewById(R.id.tv_Dev_Color);
            tvColor.setOnClickListener(OnColorClick);

            ma = (MainApplication) getApplication();

            m_Mode = getIntent().getStringExtra(EXTRA_DISP_MODE);
            if(m_Mode == null || m_Mode.trim().isEmpty())
                m_Mode = EXTRA_DISP_MODE_ADD;

            if(m_Mode.equals(EXTRA_DISP_MODE_EDIT)){
                m_DevID = getIntent().getIntExtra(EXTRA_DEVICE_EDIT_ID, 0);

                setTitle(getString(R.string.title_activity_edit_device));

                LoadDevice();
            }
            else
            {
                setTitle(getString(R.string.title_activity_add_device));
                bttnOK.setEnabled(true);

                // Add mode starts the swatch with a colour from AppPreferencesManager; the save
                // methods later read this back from the background ColorDrawable.
                int deflColor = AppPreferencesManager.getColor(1000000);
                tvColor.setBackgroundColor(deflColor);
            }
        }
        catch (Exception ex)
        {
            // Setup failures are only logged, so the activity stays open with whatever views were
            // wired before the exception.
            Log.e(TAG, ex.toString());
        }
    }

    private void LoadDevice(){
        // There is no single-device lookup: the full device list is fetched and scanned for
        // m_DevID.
        ma.getService().getDevices().enqueue(new WebServiceCallback<List<Device>>(getBaseContext()) {
            @Override
            public void onFailure(Call<List<Device>> call, Throwable t){
                ActivityUtil.MakeToast("Device to edit could not be loaded from server.", getBaseContext());
            }

            @Override
            public void onSuccess(Response<List<Device>> response){
                for (Device d:response.body()) {
                    // The first non-null device with a matching id wins and ends the scan.
                    if(d != null && d.getId() == (m_DevID))
                    {
                        m_Device = d;
                        Log.i(TAG, "Found matching device.");
                        bttnOK.setEnabled(true);
                        PopulateFields(m_Device);
                        break;
                    }
                }
                // Also reached when the list contains no match, which shows the same message as a
                // network failure.
                if(m_Device == null)
                    ActivityUtil.MakeToast("Device to edit could not be loaded from server.", getBaseContext());
            }
        });
    }

    private View.OnClickListener onCommandButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.bttnDevOK:
                    try {
                        // Only an exact add-mode match creates a device; any other mode string
                        // goes to SaveEditedDevice.
                        if (m_Mode.equals(EXTRA_DISP_MODE_ADD))
                            AddNewDevice();
                        else
                            SaveEditedDevice();
                    }
                    catch (Exception ex)
                    {
                        // Catches exceptions thrown while building the request, such as a failed
                        // ColorDrawable cast; server errors arrive through the callbacks instead.
                        ActivityUtil.MakeToast("Error saving device settings.", getBaseContext());
                        Log.e(TAG, ex.toString());
                    }
                    break;
                case R.id.bttnDevCancel:
                    // Cancel reuses onBackPressed, so it also opens ManageDevicesActivity.
                    onBackPressed();
                    break;
            }
        }
    };

    View.OnClickListener OnColorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {

                // The cast relies on the swatch background being a ColorDrawable, as set by
                // setBackgroundColor; the picker then opens on the current colour.
                ColorDrawable vwColorInit = (ColorDrawable) tvColor.getBackground();
                int col = vwColorInit.getColor();

                ColorPickerDialogBuilder.with(AddEditDeviceActivity.this).setTitle("Choose color").initialColor(col).wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE).density(12).setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, Integer[] integers) {
                        // i is the chosen colour; clearing the text removes the undefined label
                        // that PopulateFields may have shown.
                        tvColor.setBackgroundColor(i);
                        tvColor.setText("");
                    }
                }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    // Cancelling leaves the swatch colour unchanged.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).build().show();
            }
            catch (Exception ex){
                Log.e(TAG, "onClick: " + ex.toString());
            }
        }
    };

    /**
     * Builds a new Device from the form: the IMEI field becomes the uniqueId, and the password and
     * colour go into a fresh attributes map.
     */
    void AddNewDevice(){
        Device newDev = new Device();
        ColorDrawable cd = (ColorDrawable) tvColor.getBackground();
        int color = cd.getColor();

        newDev.setUniqueId(etIMEI.getText().toString());
        newDev.setName(etName.getText().toString());
        newDev.setPhone(etPhone.getText().toString());
        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("pwd", etPWD.getText().toString());
        attrs.put("color", color);
        newDev.setAttributes(attrs);

        ActivityUtil.MakeToast("Calling server to add device.", getBaseContext());
        // On success the activity only shows a toast and stays open.
        ma.getService().createDevice(newDev).enqueue(new WebServiceCallback<Device>(getBaseContext()) {
            @Override
            public void onFailure(Call<Device> call, Throwable t){
                ActivityUtil.MakeToast("Device addition failed.", getBaseContext());
            }

            @Override
            public void onSuccess(Response<Device> response){
                ActivityUtil.MakeToast("Device added successfully.", getBaseContext());
            }
        });
    }

    void PopulateFields(Device d) {
        etIMEI.setText(d.getUniqueId());
        etName.setText(d.getName());
        etPhone.setText(d.getPhone());
        // A device with no "pwd" attribute shows DEFAULT_DEV_PASSWORD, which will be written to
        // the server if the form is saved.
        String pwd = (String)d.getAttributes().get("pwd");
        if(pwd == null)
            pwd = AppPreferencesManager.DEFAULT_DEV_PASSWORD;
        etPWD.setText(pwd);

        int color = 0;
        if(d.getAttributes().containsKey("color")) {
            // The cast assumes the stored colour attribute is an Integer.
            color = (Integer) d.getAttributes().get("color");
        }
        else{
            // With no stored colour, a preference colour is shown and labelled undefined; it
            // reaches the server only when the form is saved.
            color = AppPreferencesManager.getColor(100000);
            tvColor.setText(getText(R.string.str_undefined));
        }

        tvColor.setBackgroundColor(color);
    }

    /**
     * Modifies m_Device in place, so its id and any properties not on the form are sent back
     * unchanged.
     */
    void SaveEditedDevice(){
        if (m_Device != null) {
            ColorDrawable cd = (ColorDrawable) tvColor.getBackground();
            int color = cd.getColor();

            m_Device.setUniqueId(etIMEI.getText().toString());
            m_Device.setName(etName.getText().toString());
            m_Device.setPhone(etPhone.getText().toString());

            // Writes into the existing attributes map, so attributes other than "pwd" and "color"
            // are kept.
            m_Device.getAttributes().put("pwd", etPWD.getText().toString());

            m_Device.getAttributes().put("color", color);

            ActivityUtil.MakeToast("Calling server to update existing device. IMEI:" + m_Device.getUniqueId(), getBaseContext());
            // The loaded device's id is passed alongside the updated body.
            ma.getService().updateDevice(m_Device.getId(), m_Device).enqueue(new WebServiceCallback<Device>(getBaseContext()) {
                @Override
                public void onFailure(Call<Device> call, Throwable t) {
                    ActivityUtil.MakeToast("Device updating failed.", getBaseContext());
                }

                @Override
                public void onSuccess(Response<Device> response) {
                    ActivityUtil.MakeToast("Device updated successfully.", getBaseContext());
                }
            });
        }
        else{
            ActivityUtil.MakeToast("Device to update does not have an ID set.", getBaseContext());
        }
    }

    @Override
    public void onBackPressed(){
        try {
            // Send us to the ManageDevices controls
            Intent intNew = new Intent(AddEditDeviceActivity.this, ManageDevicesActivity.class);
            startActivity(intNew);
            finish();
        }
        catch(Exception ex){
            Log.e(TAG, "Error in onBackPressed: " + ex.toString());
        }
    }
}
