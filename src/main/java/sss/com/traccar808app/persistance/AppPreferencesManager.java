/*
 * Static getters and setters that persist login, server and map settings in the app's default
 * SharedPreferences. Each getter and setter pair shares one key constant, and the getter falls
 * back to the matching DEFAULT constant until the setter has written a value. Setters call
 * commit(), which writes synchronously and blocks the calling thread, so a read made right after a
 * set sees the new value. getColor maps a small index to a fixed drawing color.
 */
package sss.com.traccar808app.persistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;

public class AppPreferencesManager {
    //Preferences constants
    public static final String PREFERENCE_EMAIL = "PREFERENCE_EMAIL";
    public static final String DEFAULT_EMAIL = "";
    public static final String PREFERENCE_EMAIL_PASSWORD = "PREFERENCE_EMAIL_PASSWORD";
    public static final String DEFAULT_EMAIL_PASSWORD = "";
    public static final String PREFERENCE_AUTHENTICATED = "PREFERENCE_AUTHENTICATED";
    public static final boolean DEFAULT_AUTHENTICATED = false;
    public static final String PREFERENCE_SERVER_IP = "PREFERENCE_SERVER_IP";
    /**
     * GetPrefServerIP returns this until SetPrefServerIP stores another address.
     */
    public static final String DEFAULT_IP = "203.0.113.10";
    public static final String DEFAULT_DEV_PASSWORD = "123456";
    public static final String PREFERENCE_SERVER_PORT = "PREFERENCE_SERVER_PORT";
    public static final int DEFAULT_PORT = 8082;
    public static final String PREFERENCE_POSITIONS_PER_DEVICE = "PREFERENCE_POSITIONS_PER_DEVICE";
    public static final int DEFAULT_POSITIONS_PER_DEVICE = 10;
    /**
     * The stored key is "PREFERENCE_SHOW_PWD_LOGIN", not the constant's own name; keep it as is so
     * flags saved earlier still load.
     */
    public static final String PREFERENCE_SHOW_PWD_NEXT_LOGIN = "PREFERENCE_SHOW_PWD_LOGIN";
    public static final boolean DEFAULT_SHOW_PWD_NEXT_LOGIN = false;
    public static final String PREFERENCE_LIVE_MAP = "PREFERENCE_LIVE_MAP";
    public static final String PREFERENCE_HISTORY_MAP = "PREFERENCE_HISTORY_MAP";
    /**
     * Both the live and the history map preference start from this GoogleMap type constant and
     * store it as a plain int.
     */
    public static final int DEFAULT_MAP_TYPE = GoogleMap.MAP_TYPE_SATELLITE;

    /**
     * Indices 0 to 5 select a fixed color, with 3 and 5 both giving green; any other index,
     * including negatives, falls to black, e.g. getColor(4) is red and getColor(6) is black.
     */
    public static int getColor(int index){
        int color = Color.BLACK;
        switch(index){
            case 0:
                color = Color.BLUE;
                break;
            case 1:
                color = Color.CYAN;
                break;
            case 2:
                color = Color.GRAY;
                break;
            case 3:
                color = Color.GREEN;
                break;
            case 4:
                color = Color.RED;
                break;
            case 5:
                color = Color.GREEN;
                break;
            default:
                color = Color.BLACK;
        }
        return color;
    }

    /**
     * Reads false until SetPrefAuthenticated has stored a value.
     */
    public static boolean GetPrefAuthenticated(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREFERENCE_AUTHENTICATED, DEFAULT_AUTHENTICATED);
    }

    public static void SetPrefAuthenticated(Context context, boolean authenticated)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(PREFERENCE_AUTHENTICATED, authenticated);
        // commit() finishes writing before it returns, so the flag is already saved when this
        // method returns.
        edit.commit();
    }

    public static String GetPrefEmail(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREFERENCE_EMAIL, DEFAULT_EMAIL);
    }

    public static void SetPrefEmail(Context context, String email)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_EMAIL, email);
        edit.commit();
    }

    public static String GetPrefEmailPassword(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREFERENCE_EMAIL_PASSWORD, DEFAULT_EMAIL_PASSWORD);
    }

    public static void SetPrefEmailPassword(Context context, String emailPassword)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_EMAIL_PASSWORD, emailPassword);
        edit.commit();
    }

    public static String GetPrefServerIP(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREFERENCE_SERVER_IP, DEFAULT_IP);
    }

    public static void SetPrefServerIP(Context context, String serverIP)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_SERVER_IP, serverIP);
        edit.commit();
    }

    /**
     * The port is read with getInt, so it has to have been stored as an int, as SetPrefServerPort
     * does.
     */
    public static int GetPrefServerPort(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREFERENCE_SERVER_PORT, DEFAULT_PORT);
    }

    public static void SetPrefServerPort(Context context, int serverPort)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFERENCE_SERVER_PORT, serverPort);
        edit.commit();
    }


    /**
     * Defaults to 10 until SetPrefPositionsPerDev stores another count.
     */
    public static int GetPrefPositionsPerDev(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREFERENCE_POSITIONS_PER_DEVICE, DEFAULT_POSITIONS_PER_DEVICE);
    }

    public static void SetPrefPositionsPerDev(Context context, int positionsPerDev)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFERENCE_POSITIONS_PER_DEVICE, positionsPerDev);
        edit.commit();
    }

    public static boolean GetPrefShowPwdLogin(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREFERENCE_SHOW_PWD_NEXT_LOGIN, DEFAULT_SHOW_PWD_NEXT_LOGIN);
    }

    public static void SetPrefShowPwdLogin(Context context, boolean showPwdLogin)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(PREFERENCE_SHOW_PWD_NEXT_LOGIN, showPwdLogin);
        edit.commit();
    }

    /**
     * The live and history maps use separate keys, so each keeps its own map type.
     */
    public static int GetPrefLiveMap(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREFERENCE_LIVE_MAP, DEFAULT_MAP_TYPE);
    }

    public static void SetPrefLiveMap(Context context, int mapType)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFERENCE_LIVE_MAP, mapType);
        edit.commit();
    }

    public static int GetPrefHistoryMap(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREFERENCE_HISTORY_MAP, DEFAULT_MAP_TYPE);
    }

    public static void SetPrefHistoryMap(Context context, int mapType)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFERENCE_HISTORY_MAP, mapType);
        edit.commit();
    }
}
