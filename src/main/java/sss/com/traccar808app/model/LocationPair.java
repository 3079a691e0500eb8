/*
 * Serializable latitude/longitude pair that HistoryDisplayViewModel stores for each track point
 * and later converts to LatLng.
 */
package sss.com.traccar808app.model;

import java.io.Serializable;

public class LocationPair implements Serializable
{
    public double latitude;
    public double longitude;

    public LocationPair(double Latitude, double Longitude)
    {
        this.latitude = Latitude;
        this.longitude = Longitude;
    }
}
