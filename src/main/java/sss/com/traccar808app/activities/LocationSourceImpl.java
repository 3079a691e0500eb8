/*
 * Passes GPS fixes from a LocationManager to a Google Maps LocationSource listener, setting each
 * fix's bearing to the last heading supplied through updateHeadingInDegrees. Updates are requested
 * in the constructor and again in activate. deactivate clears the listener and removes the
 * updates. Incoming fixes and heading changes both go through notifyListener, which resends the
 * latest fix.
 */
package sss.com.traccar808app.activities;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.LocationSource;

public class LocationSourceImpl implements LocationListener, LocationSource {

    private static final String PREF_LOC_SRC = LocationManager.GPS_PROVIDER;

    private final LocationManager mLocationManager;

    private LocationSource.OnLocationChangedListener mListener = null;
    private Location mLastLoc = null;
    /**
     * Float.MAX_VALUE marks that no heading has been supplied yet, so the provider's own bearing
     * is left untouched.
     */
    private float mLastHeading = Float.MAX_VALUE;

    public LocationSourceImpl(LocationManager aManager) {
        mLocationManager = aManager;
        //TODO get the provider from preferences?
        try {
            // requestLocationUpdates throws SecurityException without location permission. It is
            // swallowed here, so no fixes arrive.
            mLocationManager.requestLocationUpdates(PREF_LOC_SRC, 0, 0, this);
        } catch (SecurityException e) {
            //TODO: Deal with this somehow
        }
    }

    @Override
    public void onLocationChanged(Location aLoc) {
        mLastLoc = aLoc;
        notifyListener();
    }



    public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
    }

    public void onProviderEnabled(String aProvider) {
    }

    public void onProviderDisabled(String aProvider) {
    }

    private void notifyListener() {
        // Nothing is sent until a listener is attached and a fix exists. A heading that arrives
        // earlier is kept and applied to the first fix.
        if (mListener == null || mLastLoc == null) {
            return;
        }
        if (mLastHeading != Float.MAX_VALUE) {
            // This changes the stored Location object itself, so the heading stays on it for later
            // resends.
            mLastLoc.setBearing(mLastHeading);
        }
        mListener.onLocationChanged(mLastLoc);
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener aOnLocationChangedListener) {
        mListener = aOnLocationChangedListener;
        try {
            mLocationManager.requestLocationUpdates(PREF_LOC_SRC, 0, 0, this);
        } catch (SecurityException e) {
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        mLocationManager.removeUpdates(this);
    }

    public void updateHeadingInDegrees(float aDegrees) {
        mLastHeading = aDegrees;
        notifyListener();
    }
}
