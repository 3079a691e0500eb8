/*
 * Converts a Joda DateTime into whole seconds since 2000-01-01 00:00:00 UTC, the value
 * CommandStore writes into S fields. Any exception is logged and produces 0.
 */
package sss.com.traccar808app.model;

import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Conversions
{
    public static final String TAG = Conversions.class.getName();

    public static int GetSecondsFrom2000(DateTime dateTime)
    {
        long lTime = 0;

        try
        {
            int years = 2000;
            int month = 1;
            int day = 1;
            int hour =0,min=0,sec=0;
            DateTimeZone  Zone =  DateTimeZone.UTC;
            int msec = 0;

            DateTime start2000 = new DateTime(years, month, day, hour, min, sec, msec,Zone);
            // Integer division truncates toward zero: 2000-01-01T00:01:30.900Z gives 90, and
            // earlier instants give negative values.
            lTime = (dateTime.getMillis() - start2000.getMillis())/1000;
        } catch (Exception e)
        {
            Log.e(TAG,e.toString());
        }

        // Narrowing to int covers roughly 68 years of seconds on either side of 2000.
        return (int)lTime;
    }
}
