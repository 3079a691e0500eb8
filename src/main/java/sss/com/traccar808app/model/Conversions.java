package sss.com.traccar808app.model;

import android.util.Log;

import org.a.a.b_2;
import org.a.a.f;

public class Conversions
{
    public static final String TAG = Conversions.class.getName();

    public static int GetSecondsFrom2000(b_2 B1)
    {
        long lTime = 0;

        try
        {
            int years = 2000;
            int month = 1;
            int day = 1;
            int hour =0,min=0,sec=0;
            f  Zone =  f.a;
            long msec = 0;

            b_2 b1Start = new b_2(years, month, day, hour, min, sec, (int)msec,Zone);
            lTime = (B1.a() - b1Start.a())/1000;
        } catch (Exception e)
        {
            Log.e(TAG,e.toString());
        }

        return (int)lTime;
    }
}
