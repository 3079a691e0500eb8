/*
 * Keeps the last LOC, TONE and SHOCK command text for each device IMEI in the app's default
 * SharedPreferences and rebuilds ready-to-send command strings from it. StoreCommand routes a full
 * command to one of three setters by keyword. Each getter reads its slot, substitutes a default
 * when the slot is empty, and prefixes "FACID,<password>," using the password from
 * GetPassWordByIMEI. Device lookups read the Device array held by MainApplication, so they match
 * nothing until that array has been set.
 */
package sss.com.traccar808app.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import io.swagger.client.model.Device;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import sss.com.traccar808app.persistance.AppPreferencesManager;

public class CommandStore
{
    public static final String TAG = "CommandStore";


    /**
     * Each keyword serves both as the key prefix, giving keys like "TONE,<IMEI>", and as the
     * marker a getter searches for inside a stored value.
     */
    public static final String STRING_KEY_LOC   = "LOC";
    public static final String STRING_KEY_TONE  = "TONE";
    public static final String STRING_KEY_SHOCK = "SHOCK";

    /**
     * Overwrites any earlier LOC command for this IMEI; the tone and shock setters below follow
     * the same pattern under their own keys.
     */
    public static void SetLast_LOC_Cmd(Activity Act,String IMEI, String strLocCommand)
    {

        String IMEIkey =STRING_KEY_LOC + "," + IMEI;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Act);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(IMEIkey, strLocCommand);
        // commit() writes synchronously before returning, and its success flag is not checked.
        editor.commit();
    }

    public static void SetLast_Tone_Cmd(Activity Act,String IMEI, String strToneCommand)
    {
        String IMEIkey =  STRING_KEY_TONE + "," + IMEI;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Act);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(IMEIkey,strToneCommand);
        editor.commit();
    }

    public static void SetLast_Shock_Cmd(Activity Act,String IMEI, String strShockCommand)
    {
        String IMEIkey =  STRING_KEY_SHOCK + "," + IMEI;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Act);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(IMEIkey,strShockCommand);
        editor.commit();
    }

    /**
     * Builds a shock command with a current timestamp. A stored value with five comma-separated
     * fields keeps its L, T and O fields and has its S field rewritten. A missing value, or one
     * with any other number of fields, is replaced by the default L=5,T=500,S=<now>,O=2.
     */
    public static String GetLast_Shock_Cmd(Activity A,String IMEI)
    {
        // With a null default, getString returns null when nothing is stored, which selects the
        // default branch below.
        String strCommandToDefault = null;
        String IMEIkey =  STRING_KEY_SHOCK + "," + IMEI;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(A);
        String str = prefs.getString(IMEIkey, strCommandToDefault);

        // No stored command yet: fall through to the default command below
        String strCommand = null;
        if(str != null)
        {
            // The stored value must contain the keyword; otherwise indexOf returns -1 and
            // substring throws.
            int CommandStart = str.indexOf(STRING_KEY_SHOCK);
            strCommand = str.substring(CommandStart);
        }
        StringBuilder sb;

        if(strCommand == null) {
            int nSec = Conversions.GetSecondsFrom2000(new DateTime(DateTimeZone.UTC));
            int nType = 2;
            String ShockDur = "500";
            String Level = "5";

            sb = new StringBuilder();

            sb.append("SHOCK,");
            sb.append("L=");
            sb.append(Level);
            sb.append(",");
            sb.append("T=");
            sb.append(ShockDur);
            sb.append(",");
            sb.append("S= ");
            sb.append(nSec);
            sb.append(",");
            sb.append("O=");
            sb.append(nType);
            sb.append(";");
            strCommand = sb.toString();
        }else
        {
            // A value such as "SHOCK,L=5,T=500,S= 700000000,O=2;" splits into five parts, with the
            // seconds in arr[3] and the ";" still attached to arr[4].
            String [] arr = strCommand.split(",");

            if(arr.length == 5)
            {
                String strSecElem = arr[3];
                int nSecStart = strSecElem.indexOf("S=");
                String SecondsStr =  strSecElem.substring(nSecStart + "S=".length());
                // trim() absorbs the space that the default writes after "S="; a non-numeric field
                // makes parseInt throw, and nothing here catches it.
                int secNumber = Integer.parseInt(SecondsStr.trim());
                int nNowSec = Conversions.GetSecondsFrom2000(new DateTime(DateTimeZone.UTC));
                // A nonzero stored time becomes the current time, while a stored zero is kept as
                // zero.
                if(secNumber != 0)
                {
                    secNumber = nNowSec;
                }

                // For example, "S= 700000000" becomes "S=<now>", with no space.
                arr[3] = "S=" + secNumber;
                strCommand = "";
                for (int i=0;i<arr.length;i++)
                {
                    strCommand = strCommand + arr[i] + ",";
                }

                // The loop leaves a trailing comma, which this removes, so the result ends with
                // the ";" from arr[4], e.g. "SHOCK,L=5,T=500,S=<now>,O=2;".
                strCommand = strCommand.replaceAll(",$", "");

                Log.i(TAG,strCommand);
            }else
            {
                // Any other field count gets the same default as an empty slot.
                int nSec = Conversions.GetSecondsFrom2000(new DateTime(DateTimeZone.UTC));
                int nType = 2;
                String ShockDur = "500";
                String Level = "5";

                sb = new StringBuilder();

                sb.append("SHOCK,");
                sb.append("L=");
                sb.append(Level);
                sb.append(",");
                sb.append("T=");
                sb.append(ShockDur);
                sb.append(",");
                sb.append("S= ");
                sb.append(nSec);
                sb.append(",");
                sb.append("O=");
                sb.append(nType);
                sb.append(";");
                strCommand = sb.toString();
            }
        }

        // The FACID prefix is added only when reading, so stored values never contain the
        // password.
        String strPassword = GetPassWordByIMEI(A,IMEI);

        sb = new StringBuilder();
        sb.append("FACID,");
        sb.append(strPassword);
        sb.append(",");
        sb.append(strCommand);

        strCommand = sb.toString();

        return strCommand;
    }

    /**
     * Returns the stored TONE command, or "TONE,L=5,T=2;" when none is stored, prefixed with FACID
     * and the password; unlike the shock getter, it leaves the stored text unchanged.
     */
    public static String GetLast_Tone_Cmd(Activity A,String IMEI)
    {
        String strCommandToDefault = "TONE,L=5,T=2;";
        String IMEIkey =  STRING_KEY_TONE + "," + IMEI;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(A);
        String str = prefs.getString(IMEIkey, strCommandToDefault);

        int CommandStart = str.indexOf(STRING_KEY_TONE);
        String strCommand = str.substring(CommandStart);

        String strPassword = GetPassWordByIMEI(A,IMEI);

        StringBuilder sb = new StringBuilder();
        sb.append("FACID,");
        sb.append(strPassword);
        sb.append(",");
        sb.append(strCommand);

        strCommand = sb.toString();

        return strCommand;
    }

    /**
     * Same flow as the tone getter with the default "LOC,I=15,T=999;", giving for example
     * "FACID,<password>,LOC,I=15,T=999;".
     */
    public static String GetLast_LOC_Cmd(Activity A,String IMEI)
    {
        String strCommandToDefault = "LOC,I=15,T=999;";
        String IMEIkey =  STRING_KEY_LOC + "," + IMEI;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(A);
        String str = prefs.getString(IMEIkey, strCommandToDefault);

        int CommandStart = str.indexOf(STRING_KEY_LOC);
        String strCommand = str.substring(CommandStart);

        String strPassword = GetPassWordByIMEI(A,IMEI);

        StringBuilder sb = new StringBuilder();
        sb.append("FACID,");
        sb.append(strPassword);
        sb.append(",");
        sb.append(strCommand);

        strCommand = sb.toString();

        return strCommand;
    }

    /**
     * Keeps the text from the keyword onward, so "FACID,<password>,LOC,I=15,T=999;" is stored as
     * "LOC,I=15,T=999;". LOC is tested first, then SHOCK, then TONE, so the first keyword found in
     * that order picks the slot; a string containing none of them is only logged.
     */
    public static void StoreCommand(Activity Act, String IMEI, String strCommand)
    {
        if(strCommand.contains("LOC"))
        {
            int nPoss =  strCommand.indexOf("LOC");
            String strOnlyCommand = strCommand.substring(nPoss);
            SetLast_LOC_Cmd(Act, IMEI, strOnlyCommand);
        }else if(strCommand.contains("SHOCK"))
        {
            int nPoss =  strCommand.indexOf("SHOCK");
            String strOnlyCommand = strCommand.substring(nPoss);
            SetLast_Shock_Cmd(Act, IMEI, strOnlyCommand);
        }else if(strCommand.contains("TONE"))
        {
            int nPoss =  strCommand.indexOf("TONE");
            String strOnlyCommand = strCommand.substring(nPoss);
            SetLast_Tone_Cmd(Act, IMEI, strOnlyCommand);
        }else
        {
            Log.e(TAG,"ERROR saving last command contents");
        }
    }

    /**
     * Returns the server id of the first device whose unique id equals the IMEI; returns 0 when
     * the array is unset or no device matches.
     */
    public static int GetDeviceIDByIMEI(Activity Act, String IMEI)
    {
        int nDeviceID = 0;

        Device[] _DevicesPets = ((MainApplication)Act.getApplication()).get_DevicesPets();

        if(_DevicesPets != null)
        {

            for (int i = 0; i < _DevicesPets.length; ++i)
            {
                if(_DevicesPets[i].getUniqueId().equals(IMEI))
                {
                    nDeviceID = _DevicesPets[i].getId();
                    break;
                }
            }

        }

        return nDeviceID;
    }

    /**
     * Uses the matching device's "pwd" attribute when it is present; an unset array, an unknown
     * IMEI or a missing attribute leaves the app-wide default.
     */
    public static String GetPassWordByIMEI(Activity Act,String imei)
    {
        String strPass = AppPreferencesManager.DEFAULT_DEV_PASSWORD;

        Device[] _DevicesPets = ((MainApplication)Act.getApplication()).get_DevicesPets();

        if(_DevicesPets != null)
        {
            for (int i = 0; i < _DevicesPets.length; ++i)
            {
                if(_DevicesPets[i].getUniqueId().equals(imei))
                {
                    Map<String, Object> map =  _DevicesPets[i].getAttributes();
                    if(map.get("pwd") != null)
                        strPass = (String)map.get("pwd");
                    break;
                }
            }
        }
        return strPass;
    }
}
