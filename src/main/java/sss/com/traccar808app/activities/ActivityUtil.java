/*
 * Static helpers for the activities: a centred short toast, an adjustment for negative heading
 * angles, and a check for a connected active network.
 */
package sss.com.traccar808app.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

public class ActivityUtil
{
    static public void MakeToast(String txt, Context cntx)
    {
        Toast ln = Toast.makeText(cntx, txt, Toast.LENGTH_SHORT);
        ln.setGravity(Gravity.CENTER, 0, 0);
        ln.show();
    }

    static public double NormalizeDegree(double dg)
    {
        // Values from 0 to 180 pass through unchanged; any other value has 360 added, so -90
        // becomes 270.
        return (dg >= 0 && dg <= 180) ? dg : dg+180+180;
    }

    static public boolean isNetworkAvailable(Context cntx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as unavailable, as does one that exists but is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
