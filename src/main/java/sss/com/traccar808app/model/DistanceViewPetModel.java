/*
 * Serializable holder for one pet's name and coordinates, plus a flag saying whether those
 * coordinates may be used. Every field is set and read through the plain accessors below.
 */
package sss.com.traccar808app.model;

import java.io.Serializable;

public class DistanceViewPetModel implements Serializable {

    private String m_PetName;
    private double m_Lat;
    private double m_Long;
    /**
     * Defaults to false, so a model whose flag was never set reads as having no valid location.
     */
    private boolean m_bIsLocationValid;

    public String get_Name()
    {
        return m_PetName;
    }

    public boolean get_bIsLocationValid()
    {
        return m_bIsLocationValid;
    }

    public double get_Lat()
    {
        return m_Lat;
    }

    public double get_Long()
    {
        return m_Long;
    }

    public void set_Name(String m_PetName)
    {
        this.m_PetName = m_PetName;
    }

    public void set_bIsLocationValid(boolean m_bIsLocationValid)
    {
        this.m_bIsLocationValid = m_bIsLocationValid;
    }

    public void set_Lat(double distLat)
    {
        this.m_Lat = distLat;
    }

    public void set_Long(double distLon)
    {
        this.m_Long = distLon;
    }
}
