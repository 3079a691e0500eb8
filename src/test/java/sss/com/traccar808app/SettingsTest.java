/*
 * Drives the server-settings and app-settings screens against the tracking server that
 * ServerTestBase starts, and checks the toasts, the stored preferences and the screen each
 * successful save starts. The helpers find views by id, take the next started intent, and try
 * session logins on a client with no cookies. The app-settings tests call addUser and then
 * loginApp before building the screen, so the server knows the account and the app already holds
 * its service.
 */
package sss.com.traccar808app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sss.com.traccar808app.activities.AppSettingsActivity;
import sss.com.traccar808app.activities.LiveMapsActivity;
import sss.com.traccar808app.activities.LoginActivity;
import sss.com.traccar808app.activities.ServerSettingsActivity;
import sss.com.traccar808app.persistance.AppPreferencesManager;

public class SettingsTest extends ServerTestBase {

    /**
     * Taking the intent consumes it, so the next call sees the one after it. The call fails unless
     * the intent targets the expected class and the source activity is finishing. The intent is
     * returned so the test can build the target activity from it.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return intent;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A session login's status, as another client would try it. */
    private int sessionCode(String email, String password) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.getPort() + "/api/session")
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "email=" + email + "&password=" + password)).build();
        // This is a fresh client with no cookie jar, so the session that addUser opened does not
        // affect the result. The code is returned, not asserted, so a 401 can be tested.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code();
        }
    }

    private static boolean checked(Activity a, int id) {
        return ((RadioButton) a.findViewById(id)).isChecked();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Login → server settings: stored values shown, bad ones refused, good ones saved, back to login. */
    @Test
    public void serverSettingsAreCheckedSavedAndLeadBackToLogin() {
        // These stored values differ from the ones typed below, so the test can tell whether a
        // refused save left them alone.
        AppPreferencesManager.SetPrefServerIP(app, "192.0.2.7");
        AppPreferencesManager.SetPrefServerPort(app, 9000);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.bttnServerSettings);
        Activity settings = Robolectric.buildActivity(ServerSettingsActivity.class, next(login, ServerSettingsActivity.class)).setup().get();
        assertEquals("192.0.2.7", text(settings, R.id.et_ServerIP));
        assertEquals("9000", text(settings, R.id.et_ServerPort));

        type(settings, R.id.et_ServerIP, "");
        click(settings, R.id.bttnServerSave);
        assertEquals("Please enter a valid server IP.", ShadowToast.getTextOfLatestToast());
        type(settings, R.id.et_ServerIP, "127.0.0.1");
        // The IP is valid now and only the port is bad, so the asserts after the save show that a
        // partly valid save writes neither field.
        type(settings, R.id.et_ServerPort, "80a");
        click(settings, R.id.bttnServerSave);
        assertEquals("Please enter a valid server port.", ShadowToast.getTextOfLatestToast());
        assertEquals("192.0.2.7", AppPreferencesManager.GetPrefServerIP(app));
        assertEquals(9000, AppPreferencesManager.GetPrefServerPort(app));

        // With both fields valid, the typed values are stored and the screen finishes back to
        // LoginActivity.
        type(settings, R.id.et_ServerPort, "8090");
        click(settings, R.id.bttnServerSave);
        assertEquals("127.0.0.1", AppPreferencesManager.GetPrefServerIP(app));
        assertEquals(8090, AppPreferencesManager.GetPrefServerPort(app));
        next(settings, LoginActivity.class);
    }

    /** Map types and positions per device round trip; back to the live map. */
    @Test
    public void appSettingsSaveMapTypesAndBufferSize() throws Exception {
        addUser(EMAIL, PASSWORD);
        loginApp(EMAIL, PASSWORD);
        // These values are not the stub map's default type, so the checked radio buttons prove the
        // screen loads them from preferences.
        AppPreferencesManager.SetPrefLiveMap(app, GoogleMap.MAP_TYPE_TERRAIN);
        AppPreferencesManager.SetPrefHistoryMap(app, GoogleMap.MAP_TYPE_HYBRID);
        Activity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        assertEquals(EMAIL, text(settings, R.id.tv_ApSet_UserName));
        assertTrue(checked(settings, R.id.rTerrainMap) && checked(settings, R.id.rHisHybridMap));

        click(settings, R.id.rSatelliteMap);
        click(settings, R.id.rHisNormalMap);
        type(settings, R.id.et_PositionsPerDevice, "25");
        click(settings, R.id.bttnSaveSettings);
        next(settings, LiveMapsActivity.class);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, AppPreferencesManager.GetPrefLiveMap(app));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, AppPreferencesManager.GetPrefHistoryMap(app));

        // A new activity reads the preferences again, so this shows that the choices and the count
        // 25 were stored, not just left in the old views.
        Activity again = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        assertTrue(checked(again, R.id.rSatelliteMap) && checked(again, R.id.rHisNormalMap));
        assertEquals("25", text(again, R.id.et_PositionsPerDevice));
    }

    /** The password checks, then a valid new password changes it on the server. */
    @Test
    public void appSettingsChangeThePassword() throws Exception {
        addUser(EMAIL, PASSWORD);
        loginApp(EMAIL, PASSWORD);
        Activity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // Each row holds the new password, its repeat and the expected toast. The rows are tried
        // in order on one screen, each overwriting both fields. Only the last row gets past the
        // empty and match checks, so it is the one that reaches the length rule.
        String[][] refused = {{"", "x", "New Password cannot be empty."},
                {"newpass", "", "New Password repeat value cannot be empty."},
                {"newpass", "newpasz", "New Password and its repeat value do not match."},
                {"abc", "abc", "Password must be atleast 4 characters long."}};
        for (String[] c : refused) {
            type(settings, R.id.et_ApSet_NewPass, c[0]);
            type(settings, R.id.et_ApSet_NewPassRpt, c[1]);
            click(settings, R.id.bttnSaveNewPWD);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        type(settings, R.id.et_ApSet_NewPass, "newpass");
        type(settings, R.id.et_ApSet_NewPassRpt, "newpass");
        click(settings, R.id.bttnSaveNewPWD);
        // The change is sent to the server, so the looper is run until the success toast shows,
        // not checked at once.
        waitFor(() -> ShadowToast.showedToast("Password changed successfully."));
        assertEquals("newpass", AppPreferencesManager.GetPrefEmailPassword(app));
        // The old password now gets 401 and the new one 200, so the server itself changed the
        // password, not only the app's stored copy.
        assertEquals(401, sessionCode(EMAIL, PASSWORD));
        assertEquals(200, sessionCode(EMAIL, "newpass"));
    }
}
