/*
 * Public-field record of a named map point with an id and float coordinates.
 */
package sss.com.traccar808app.model;

public class LocationOnMap
{
    public long   m_ID;

    public String m_Name;

    public float  m_Lat;
    public float  m_Long;
}
