/*
 * Public-field record of one pet position fix: pet number, coordinates, timestamp in milliseconds,
 * satellite count and fix quality, plus a static check that turns fix quality into a valid/invalid
 * decision.
 */
package sss.com.traccar808app.model;

import java.sql.Date;

public class PetLocation
{
    public long   m_ID;

    public int  m_Petnumber;

    public float  m_Lat;
    public float  m_Long;

    public long   m_TimeStampMS;

    //Number of satelite  used in location detection
    public byte   m_SatsVisible;
    //LOW MED OR HIGH (3 levels 0,1 and 2).
    public  byte   m_FixQuality;

    // time of retrivall...
    public Date m_Date;

    public static final int MAX_PETS_CNT = 3;
    public static final int MIN_PET_ID   = 1;
    /**
     * With 1 as the lowest id and 3 pets, the highest id is 1 + 3 - 1 = 3.
     */
    public static final int MAX_PET_ID   = MIN_PET_ID + MAX_PETS_CNT - 1;

    /**
     * Leaves m_ID at 0 and m_Date null; the no-argument constructor leaves every field at its
     * default.
     */
    public PetLocation(int R_Petnumber, float R_Lat, float R_Long, long R_TimeStampMS,byte SatsVisible, byte FixQuality)
    {
        this.m_Petnumber   = R_Petnumber;
        this.m_Lat         = R_Lat;
        this.m_Long        = R_Long;
        this.m_TimeStampMS = R_TimeStampMS;
        this.m_SatsVisible = SatsVisible;
        this.m_FixQuality  = FixQuality;
    }

    public static boolean GetLocationValidDecision(byte FixQuality)
    {
        boolean bFixStatus = true;

        // A fix quality below 1 means no location.
        if(FixQuality < 1  )
        {
            bFixStatus = false;
        }

        return bFixStatus;
    }

    public PetLocation()
    {

    }
}
