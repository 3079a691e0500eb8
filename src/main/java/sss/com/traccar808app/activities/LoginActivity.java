/*
 * Login screen: it validates the email and password, then either logs in through MainApplication's
 * asynchronous service setup or registers a new user, and it also offers a jump to server
 * settings. Credentials are written to AppPreferencesManager before the server is contacted. On
 * success the remember-checkbox choice is stored and the app moves to LiveMapsActivity; on failure
 * the user is marked as not authenticated. onCreate prefills the email from preferences, and also
 * the password when the remember flag is set.
 */
package sss.com.traccar808app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import io.swagger.client.model.User;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import sss.com.traccar808app.R;
import sss.com.traccar808app.model.MainApplication;
import sss.com.traccar808app.model.WebService;
import sss.com.traccar808app.persistance.AppPreferencesManager;
import sss.com.traccar808app.persistance.DBAdapter;

public class LoginActivity extends Activity {

    EditText etEmail;
    EditText etPwd;
    CheckBox cbRemember;
    Button bttnLogin;
    Button bttnRegister;
    Button bttnServerSettings;
    /**
     * Set to this activity in onCreate. MakeToast relies on it.
     */
    Context context;

    private static final String TAG = LoginActivity.class.getName();
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    @Override
    public void onBackPressed() {
        try {
            finish();
            // Back terminates the process after finishing, instead of returning to an earlier
            // screen.
            System.exit(0);
        } catch (Exception ex) {
            Log.e(TAG, "Error in onBackPressed: " + ex.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);

            etEmail = (EditText) findViewById(R.id.etLoginEmail);
            etPwd = (EditText) findViewById(R.id.etLoginPwd);
            bttnLogin = (Button) findViewById(R.id.bttnLogin);
            bttnLogin.setOnClickListener(onBtnClick);
            bttnRegister = (Button) findViewById(R.id.bttnRegister);
            bttnRegister.setOnClickListener(onBtnClick);
            bttnServerSettings = (Button) findViewById(R.id.bttnServerSettings);
            bttnServerSettings.setOnClickListener(onBtnClick);
            cbRemember = (CheckBox) findViewById(R.id.cb_RememberPWD);

            etEmail.setText(AppPreferencesManager.GetPrefEmail(this));
            // The password is filled in only when the remember box was checked at the last
            // successful login.
            if (AppPreferencesManager.GetPrefShowPwdLogin(this)) {
                etPwd.setText(AppPreferencesManager.GetPrefEmailPassword(this));
                cbRemember.setChecked(true);
            }

            context = this;
            DBAdapter dba = new DBAdapter(getApplicationContext());

            // The adapter is opened and closed at once; nothing is read or written here.
            dba.Open();
            dba.Close();

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

    }

    boolean IsEmailValid(String email) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email);
        // Because the pattern is anchored with ^ and $, find succeeds only when the whole string
        // matches.
        return matcher.find();
    }

    void MakeToast(String strMsg) {
        Toast toast = Toast.makeText(context, strMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    boolean ValidateInputs() {
        String strEmail = etEmail.getText().toString().trim();
        String strPwd = etPwd.getText().toString().trim();

        // The trimmed text is checked, but the click handlers read the fields again without
        // trimming when they save or send them.
        return !strEmail.equalsIgnoreCase("") && IsEmailValid(strEmail) && !strPwd.equalsIgnoreCase("");
    }

    @SuppressWarnings("deprecation")
    private View.OnClickListener onBtnClick = new View.OnClickListener() {
        public void onClick(View aButton) {
            try {
                switch (aButton.getId()) {
                    // Opening settings replaces this screen, because finish removes it.
                    case R.id.bttnServerSettings: {
                        Intent intentMain = new Intent(LoginActivity.this, ServerSettingsActivity.class);
                        startActivity(intentMain);
                        finish();
                        break;
                    }
                    case R.id.bttnLogin: {
                        // Input syntax is checked before network availability, and each failure
                        // returns early with its own toast.
                        if (!ValidateInputs()) {
                            MakeToast("Please enter Email and password in correct syntax");
                            return;
                        } else if (!ActivityUtil.isNetworkAvailable(getBaseContext())) {
                            MakeToast("Please check if internet is connected.");
                            return;
                        }
                        // Credentials are stored before the login attempt, so they remain saved
                        // even if the login fails.
                        AppPreferencesManager.SetPrefEmail(getBaseContext(), etEmail.getText().toString());
                        AppPreferencesManager.SetPrefEmailPassword(getBaseContext(), etPwd.getText().toString());
                        loginWithService();
                        break;
                    }
                    case R.id.bttnRegister: {
                        // Registration applies the same two checks as login, uses the email as the
                        // name, and fixes the units to km and km/h. It then hands off to
                        // MainApplication.registerUser, and this screen does not navigate away.
                        User user = new User();
                        if (!ValidateInputs()) {
                            MakeToast("Please enter Email and password in correct syntax");
                            return;
                        } else if (!ActivityUtil.isNetworkAvailable(getBaseContext())) {
                            MakeToast("Please check if internet is connected.");
                            return;
                        }
                        user.setName(etEmail.getText().toString()); //TODO: Change this
                        user.setEmail(etEmail.getText().toString());
                        user.setPassword(etPwd.getText().toString());
                        user.setDistanceUnit("km");
                        user.setSpeedUnit("kmh");
                        ((MainApplication) getApplication()).registerUser(user);
                    }

                }

            } catch (Exception ex) {
                // Any exception in any branch produces the same login-problem toast.
                MakeToast("There was a problem during login.");
                Log.e(TAG, "Error: " + ex.toString());
            }
        }

    };

    @SuppressWarnings("deprecation")
    private void loginWithService() {
        // The dialog cannot be cancelled, so only a callback or the catch block below can dismiss
        // it.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading)); //Set loading screen
        progress.setCancelable(false);
        progress.show();

        final MainApplication application = (MainApplication) getApplication();
        try {
            // Any service the application already holds is removed before a new one is requested,
            // so a previous session's service is not reused.
            if (application.getService() != null) application.removeService();
            application.getServiceAsync(new MainApplication.GetServiceCallback() {
                @Override
                public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService service) {
                    // Guarded with isShowing because the dialog may already have been dismissed.
                    if (progress.isShowing()) progress.dismiss();
                    MakeToast("Login successful.");
                    AppPreferencesManager.SetPrefAuthenticated(getBaseContext(), true);
                    // The remember flag is saved only on success. It decides whether onCreate
                    // prefills the password next time.
                    AppPreferencesManager.SetPrefShowPwdLogin(getBaseContext(), cbRemember.isChecked());
                    Intent intent = new Intent(getBaseContext(), LiveMapsActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public boolean onFailure() {
                    if (progress.isShowing()) progress.dismiss();
                    MakeToast("Login failed.");
                    AppPreferencesManager.SetPrefAuthenticated(getBaseContext(), false);
                    return false;
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Error in service setup: " + ex.toString());
            // Dismissed here as well, because a non-cancelable dialog would otherwise stay on
            // screen after a setup exception.
            if (progress.isShowing()) progress.dismiss();
        }
    }
}
