/*
 * Lists the user's devices from the web service in a table, with one row per device carrying edit
 * and delete buttons, and offers a way to add a device. onCreate shows the progress bar and starts
 * RetrieveDevices, whose asynchronous callback fills m_ListDevices, builds the rows through
 * AddDetailsRow and hides the bar. Edit and Add open AddEditDeviceActivity and finish this screen.
 * Delete calls the service and, on success, recreates the activity so the list is fetched again.
 * ma is set in RetrieveDevices and reused by DeleteDevice.
 */
package sss.com.traccar808app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.client.model.Device;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.MainApplication;
import sss.com.traccar808app.model.WebServiceCallback;
import sss.com.traccar808app.persistance.AppPreferencesManager;

public class ManageDevicesActivity extends Activity {

    private static final String TAG = ManageDevicesActivity.class.getName();
    /**
     * Filled only in the success callback. The row buttons carry Device objects from this list as
     * their tags.
     */
    ArrayList<Device> m_ListDevices = new ArrayList<Device>();
    Button bttnAdd,bttnCancel;
    ProgressBar pbLoad;
    /**
     * Assigned in RetrieveDevices, which onCreate calls before any delete button can exist, so
     * DeleteDevice finds it set.
     */
    MainApplication ma;

    private void AddDetailsRow() {
        TableLayout table = (TableLayout) findViewById(R.id.tl_DevicesSummary);

        // Each device adds seven cells, in this order: unique id, name, phone, password, color,
        // edit button and delete button.
        for (int i = 0; i < m_ListDevices.size(); i++) {
            TableRow row = new TableRow(getApplicationContext());

            TextView id = new TextView(this);
            id.setText(m_ListDevices.get(i).getUniqueId());
            SetTVProps_Child(id);
            row.addView(id);

            TextView name = new TextView(this);
            name.setText(m_ListDevices.get(i).getName());
            SetTVProps_Child(name);
            row.addView(name);

            TextView phone = new TextView(this);
            phone.setText(m_ListDevices.get(i).getPhone());
            SetTVProps_Child(phone);
            row.addView(phone);

            TextView pwd = new TextView(this);
            // Falls back to the default device password when the attributes have no "pwd" entry.
            String strPwd = AppPreferencesManager.DEFAULT_DEV_PASSWORD;
            if (m_ListDevices.get(i).getAttributes().containsKey("pwd"))
                strPwd = (String) m_ListDevices.get(i).getAttributes().get("pwd");
            pwd.setText(strPwd);
            SetTVProps_Child(pwd);
            row.addView(pwd);

            TextView color = new TextView(this);
            boolean bColor = m_ListDevices.get(i).getAttributes().containsKey("color");
            SetTVProps_Child(color);
            // The "color" attribute is cast to int and used as the cell background. Without it,
            // the cell shows the undefined text instead.
            if (bColor)
                color.setBackgroundColor((int) m_ListDevices.get(i).getAttributes().get("color"));
            else color.setText(getText(R.string.str_undefined));
            row.addView(color);

            Button bttnEdit = new Button(this);
            bttnEdit.setText(m_ListDevices.get(i).getName());
            // The tag carries the device, so the shared edit and delete listeners know which row
            // was clicked.
            bttnEdit.setTag(m_ListDevices.get(i));
            bttnEdit.setOnClickListener(OnEditBtnClick);
            bttnEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit, 0, 0, 0);
            row.addView(bttnEdit);

            Button bttnDelete = new Button(this);
            bttnDelete.setText(m_ListDevices.get(i).getName());
            bttnDelete.setTag(m_ListDevices.get(i));
            bttnDelete.setOnClickListener(OnDeleteBtnClick);
            bttnDelete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete, 0, 0, 0);
            row.addView(bttnDelete);

            table.addView(row, new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.FILL_PARENT,
                    TableLayout.LayoutParams.FILL_PARENT));
        }
        ActivityUtil.MakeToast("Rows added", getBaseContext());
    }

    private void RetrieveDevices() {
        ma = ((MainApplication) getApplication());
        // The call is queued asynchronously, and onCreate goes on wiring the buttons before the
        // response arrives.
        Call<List<Device>> call = ma.getService().getDevices();
        call.enqueue(new WebServiceCallback<List<Device>>(getBaseContext()) {
            @Override
            public void onSuccess(Response<List<Device>> response) {
                // An empty list hides the whole table. The progress bar is hidden in both
                // branches.
                if (response.body().size() == 0) {
                    ActivityUtil.MakeToast("No devices found.", getBaseContext());
                    TableLayout tl = (TableLayout) findViewById(R.id.tl_DevicesSummary);
                    tl.setVisibility(View.INVISIBLE);
                } else {
                    // Devices are appended, not replaced. A recreate builds a new activity with an
                    // empty list, so rows are not duplicated.
                    for (Device device : response.body())
                        m_ListDevices.add(device);
                    AddDetailsRow();
                }

                pbLoad.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<Device>> call, Throwable t) {
                // On failure the table is left with no rows.
                ActivityUtil.MakeToast("Failed to read device list. Aborting.", getBaseContext());
                pbLoad.setVisibility(View.GONE);
            }

        });
    }

    private void SetTVProps_Child(TextView aTV) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.FILL_PARENT);
        aTV.setPadding(5, 5, 5, 5);
        aTV.setLayoutParams(params);
        aTV.setGravity(Gravity.CENTER);
        aTV.setBackgroundResource(R.drawable.cell_style_child);
    }

    /**
     * Same as SetTVProps_Child except for the header cell background.
     */
    private void SetTVProps_Header(TextView aTV) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.FILL_PARENT);
        aTV.setPadding(5, 5, 5, 5);
        aTV.setLayoutParams(params);
        aTV.setGravity(Gravity.CENTER);
        aTV.setBackgroundResource(R.drawable.cell_style_header);
    }

    @Override
    public void onBackPressed() {
        try {
            // Back explicitly opens LiveMapsActivity and finishes this screen.
            startActivity(new Intent(this, LiveMapsActivity.class));
            finish();
        } catch (Exception ex) {
            Log.e(TAG, "Error in onBackPressed: " + ex.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_manage_devices);
            pbLoad = (ProgressBar) findViewById(R.id.pbMD_Load);

            // The bar is shown before the request starts, and both callbacks hide it.
            pbLoad.setVisibility(View.VISIBLE);
            RetrieveDevices();

            bttnAdd = (Button) findViewById(R.id.bttnDM_AddDevice);
            bttnAdd.setOnClickListener(OnBtnClick);
            bttnCancel = (Button) findViewById(R.id.bttnDM_Cancel);
            bttnCancel.setOnClickListener(OnBtnClick);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    View.OnClickListener OnBtnClick = new View.OnClickListener() {
        public void onClick(View aButton) {
            switch (aButton.getId()) {
                case R.id.bttnDM_AddDevice:
                    startActivity(new Intent(ManageDevicesActivity.this, AddEditDeviceActivity.class));
                    finish();
                    break;
                case R.id.bttnDM_Cancel:
                    onBackPressed();
                    break;
            }
        }
    };

    View.OnClickListener OnEditBtnClick = new View.OnClickListener() {
        public void onClick(View view) {
            Button tmpButton = (Button) view;
            EditDevice((Device) tmpButton.getTag());
        }
    };

    View.OnClickListener OnDeleteBtnClick = new View.OnClickListener() {
        public void onClick(View view) {
            Button tmpButton = (Button) view;
            DeleteDevice((Device) tmpButton.getTag());
        }
    };

    void DeleteDevice(Device u) {
        try {
            // Deletes by the server id of the device carried in the button tag.
            Call<ObjectNode> call = ma.getService().deleteDevice(u.getId());
            call.enqueue(new WebServiceCallback<ObjectNode>(getBaseContext()) {
                @Override
                public void onSuccess(Response<ObjectNode> response) {
                    try {
                        ActivityUtil.MakeToast("Deleted device successfully.", getBaseContext());
                        // recreate runs onCreate again, which reloads the device list from the
                        // server without the deleted device.
                        recreate();
                    } catch (Exception ex) {
                        Log.e(TAG, "Error in deleting device method:" + ex.toString());
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ObjectNode> call, Throwable t) {
                    ActivityUtil.MakeToast("Could not delete device.", getBaseContext());
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.toString());
            ActivityUtil.MakeToast("Could not delete device.", getBaseContext());
        }
    }

    //TODO: Write something better here
    void EditDevice(Device U) {
        try {
            Intent i = new Intent(this, AddEditDeviceActivity.class);
            // Edit mode and the device id are passed as extras under these literal keys, which
            // AddEditDeviceActivity has to read.
            i.putExtra("EXTRA_DISP_MODE", "EXTRA_DISP_MODE_EDIT");
            i.putExtra("EXTRA_DEVICE_EDIT_ID", U.getId());
            startActivity(i);
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.toString());
            ActivityUtil.MakeToast("There was a problem starting editing screen for device.", getBaseContext());
        }
    }
}
