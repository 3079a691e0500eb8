/*
 * Covers the login screen: the launch intent, prefilling the stored email, creating the database,
 * registering once, logging in or being refused, and a server port of 0 that makes no URL. typeIn
 * builds a new LoginActivity on each call and fills email and password without clicking, so each
 * test chooses which button to press. Server calls end in toasts or a started screen, so the test
 * waits for those rather than reading them right away.
 */
package sss.com.traccar808app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sss.com.traccar808app.activities.LiveMapsActivity;
import sss.com.traccar808app.activities.LoginActivity;
import sss.com.traccar808app.persistance.AppPreferencesManager;
import sss.com.traccar808app.persistance.DBAdapter;

public class LoginTest extends ServerTestBase {

    private LoginActivity typeIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etLoginPwd)).setText(password);
        return login;
    }

    @Test
    public void startShowsStoredEmailAndCreatesDatabase() {
        // Stored before launch, so the new screen should prefill it.
        AppPreferencesManager.SetPrefEmail(app, EMAIL);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The app's launcher intent targets the login screen.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertEquals(EMAIL, ((EditText) login.findViewById(R.id.etLoginEmail)).getText().toString());
        // Opened read-only after the screen has started. queryNumEntries throws if a table is
        // missing, so both counts of 0 show that the tables exist and are empty.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DBAdapter.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "locations"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "petlog"));
        db.close();
    }

    @Test
    public void registerCreatesTheUserOnce() throws Exception {
        LoginActivity login = typeIn(EMAIL, PASSWORD);
        login.findViewById(R.id.bttnRegister).performClick();
        // The first registration succeeds. A second one with the same email fails, yet the user
        // can still log in with the password.
        waitFor(() -> "User added successfully".equals(ShadowToast.getTextOfLatestToast()));

        login.findViewById(R.id.bttnRegister).performClick();
        waitFor(() -> "User creation failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(EMAIL, loginApp(EMAIL, PASSWORD).getUserEntity().getEmail());
    }

    @Test
    public void loginOpensTheLiveMapAndRefusesAWrongPassword() throws Exception {
        addUser(EMAIL, PASSWORD);

        LoginActivity login = typeIn(EMAIL, "wrong");
        login.findViewById(R.id.bttnLogin).performClick();
        // A wrong password ends in a toast, and no screen is started.
        waitFor(() -> ShadowToast.showedToast("Login failed."));
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        login = typeIn("not an e-mail", PASSWORD);
        login.findViewById(R.id.bttnLogin).performClick();
        // Read at once with no wait, so the syntax check happens before any request.
        assertEquals("Please enter Email and password in correct syntax", ShadowToast.getTextOfLatestToast());

        LoginActivity ok = typeIn(EMAIL, PASSWORD);
        ok.findViewById(R.id.bttnLogin).performClick();
        waitFor(() -> shadowOf(ok).peekNextStartedActivity() != null);
        assertEquals(LiveMapsActivity.class.getName(), shadowOf(ok).getNextStartedActivity().getComponent().getClassName());
        // A successful login opens the live map and finishes the login screen.
        assertTrue(ok.isFinishing());
    }

    @Test
    public void aServerAddressThatMakesNoUrlIsNotSentToThePreviousServer() throws Exception {
        addUser(EMAIL, PASSWORD);
        loginApp(EMAIL, PASSWORD);
        AppPreferencesManager.SetPrefServerPort(app, 0); // Server settings takes port 0; no URL has it

        LoginActivity login = typeIn(EMAIL, PASSWORD);
        login.findViewById(R.id.bttnLogin).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("127.0.0.1:0"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.etLoginEmail)).setText("new@example.com");
        login.findViewById(R.id.bttnRegister).performClick();
        idle();
        // Registering with that port fails as well, with the general login error.
        assertEquals("There was a problem during login.", ShadowToast.getTextOfLatestToast());
    }
}
