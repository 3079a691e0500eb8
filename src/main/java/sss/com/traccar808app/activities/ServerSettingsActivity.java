/*
 * Shows the saved server IP and port for editing, and on save checks both with InputValidator
 * before storing them through AppPreferencesManager. A failed check shows a toast and keeps the
 * screen open. A successful save leaves through onBackPressed, the same path as the back key,
 * which opens LoginActivity and finishes this screen.
 */
package sss.com.traccar808app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.InputValidator;
import sss.com.traccar808app.persistance.AppPreferencesManager;

/**
 * The server's IP and port, checked and saved; saving or back returns to the login screen.
 */
public class ServerSettingsActivity extends Activity {

    private static final String TAG = ServerSettingsActivity.class.getName();
    EditText etServerIP;
    EditText etServerPort;

    @Override
    public void onBackPressed() {
        try {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } catch (Exception ex) {
            Log.e(TAG, "Error in onBackPressed: " + ex.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_server_settings);

            etServerIP = (EditText) findViewById(R.id.et_ServerIP);
            etServerPort = (EditText) findViewById(R.id.et_ServerPort);
            // The fields start with the stored values, the port turned into text, so saving
            // unchanged input writes the same values back.
            etServerIP.setText(AppPreferencesManager.GetPrefServerIP(this));
            etServerPort.setText(String.valueOf(AppPreferencesManager.GetPrefServerPort(this)));

            Button bttnSave = (Button) findViewById(R.id.bttnServerSave);
            bttnSave.setOnClickListener(onBtnClick);
        } catch (Exception ex) {
            Log.e(TAG, "OnCreate Error: " + ex.toString());
        }
    }

    private View.OnClickListener onBtnClick = new View.OnClickListener() {
        public void onClick(View aButton) {
            String strIP = etServerIP.getText().toString().trim();
            String strPort = etServerPort.getText().toString().trim();

            // The IP is checked first and each failure returns at once, so at most one toast
            // appears per click.
            if (!InputValidator.ValidateIP(strIP)) {
                ActivityUtil.MakeToast("Please enter a valid server IP.", ServerSettingsActivity.this);
                return;
            }
            // 65535 is handed to the validator as the port bound; it is the largest TCP or UDP
            // port number.
            if (!InputValidator.ValidateNumberString(strPort, 65535)) {
                ActivityUtil.MakeToast("Please enter a valid server port.", ServerSettingsActivity.this);
                return;
            }
            // Nothing is written until both checks pass, so a rejected port never leaves a new IP
            // saved on its own.
            AppPreferencesManager.SetPrefServerIP(ServerSettingsActivity.this, strIP);
            AppPreferencesManager.SetPrefServerPort(ServerSettingsActivity.this, Integer.parseInt(strPort));
            onBackPressed();
        }
    };
}
