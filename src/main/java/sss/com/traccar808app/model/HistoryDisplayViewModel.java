/*
 * Collects one device's history track for map display. Positions are appended as LocationPair
 * values, and each fix time passed to processDate narrows a start/end span to the earliest and
 * latest times seen. The map side reads the points converted to Google Maps LatLng values, along
 * with the colour, name and span.
 */
package sss.com.traccar808app.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryDisplayViewModel implements Serializable
{
    int id_Device;
    int m_Color;

    String   str_DevName;
    ArrayList<LocationPair> m_ListCoordinates;

    Date m_StartDate;
    Date m_EndDate;

    public HistoryDisplayViewModel(int id_Device, String strDevName, int m_Color,Date StartDate, Date EndDate)
    {
        this.id_Device = id_Device;
        this.str_DevName = strDevName;
        this.m_ListCoordinates = new ArrayList<>();
        this.m_Color = m_Color;
        // Start from the period's end and end from its start, so processDate leaves the earliest
        // fix time in the start and the latest in the end.
        this.m_StartDate = new Date();
        this.m_StartDate.setTime(EndDate.getTime());
        this.m_EndDate = new Date();
        this.m_EndDate.setTime(StartDate.getTime());
    }

    public void addPosition(double Latitude, double Longitude)
    {
        LocationPair pair = new LocationPair(Latitude,Longitude);

        m_ListCoordinates.add(pair);
    }

    /**
     * Compares in milliseconds. A fix inside the requested period replaces both bounds on the
     * first call, because they start at opposite ends. For example, with a period of 10:00–12:00
     * and fixes at 10:30 and 11:15, the span ends up 10:30–11:15. The Date object passed in is
     * kept, not copied.
     */
    public void processDate(Date D)
    {
        if(m_StartDate.getTime() > D.getTime())
        {
            m_StartDate = D;
        }

        if(m_EndDate.getTime() < D.getTime())
        {
            m_EndDate = D;
        }
    }

    public int getId_Device() {
        return id_Device;
    }

    public int get_Color() {
        return m_Color;
    }

    /**
     * Builds a new LatLng list in insertion order on every call, whereas get_ListCoordinates
     * returns the internal list itself.
     */
    public List<LatLng> get_TransformedListCoordinates()
    {
        ArrayList<LatLng> latLngList = new ArrayList<>();

        for(LocationPair LP : m_ListCoordinates)
        {
            LatLng latLng = new LatLng(LP.latitude, LP.longitude);

            latLngList.add(latLng);
        }

        return latLngList;
    }

    public String get_DevName() {
        return str_DevName;
    }

    public Date get_EndDate() {
        return m_EndDate;
    }

    public List<LocationPair> get_ListCoordinates() {
        return m_ListCoordinates;
    }

    public Date get_StartDate() {
        return m_StartDate;
    }
}
