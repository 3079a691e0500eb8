/*
 * Callback for a dialog: the positive result carries a latitude and a longitude, and the negative
 * result carries nothing.
 */
package sss.com.traccar808app.activities;

public interface MyDialogResultListener {
    public void onPositiveResult(double m_LastLat, double m_LastLng);
    public void onNegativeResult();

}
