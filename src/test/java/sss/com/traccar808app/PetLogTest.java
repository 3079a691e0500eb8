/*
 * Checks PetLogDBAdapter on Robolectric's SQLite: a batch insert, reads of all rows, reads by pet
 * number and by time period, then delete all. DBAdapter is opened and closed first so that the
 * schema exists before the log adapter is used.
 */
package sss.com.traccar808app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sss.com.traccar808app.model.PetLocation;
import sss.com.traccar808app.persistance.DBAdapter;
import sss.com.traccar808app.persistance.PetLogDBAdapter;

/** The pet log in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class PetLogTest {

    /**
     * Keeps list order, so the asserts check the order of rows as well as their times.
     */
    private static List<Long> times(List<PetLocation> logs) {
        List<Long> times = new ArrayList<>();
        for (PetLocation l : logs) times.add(l.m_TimeStampMS);
        return times;
    }

    @Test
    public void logKeepsReadsByPetAndPeriodAndDeletes() {
        Context context = RuntimeEnvironment.getApplication();
        new DBAdapter(context).Open().Close();
        PetLogDBAdapter log = new PetLogDBAdapter(context);

        // The batch returns the number of rows inserted: four for pet 1 and one for pet 2.
        assertEquals(5, log.CreateLogEntryInBatch(Arrays.asList(
                new PetLocation(1, 45.5f, 15.25f, 1000, (byte) 7, (byte) 2),
                new PetLocation(1, 45.6f, 15.3f, 2000, (byte) 7, (byte) 2),
                new PetLocation(1, 45.7f, 15.35f, 3000, (byte) 7, (byte) 2),
                new PetLocation(1, 45.8f, 15.4f, 4000, (byte) 7, (byte) 2),
                new PetLocation(2, 46.0f, 16.0f, 2000, (byte) 4, (byte) 1))));

        assertEquals(5, log.GetAllPetLogs().size());
        List<PetLocation> second = log.GetAllPetLogsByNumber(2);
        assertEquals(Arrays.asList(2000L), times(second));
        PetLocation p = second.get(0);
        // Floats, satellites and fix quality come back exactly as stored.
        assertEquals(46.0f, p.m_Lat, 0);
        assertEquals(16.0f, p.m_Long, 0);
        assertEquals(4, p.m_SatsVisible);
        assertEquals(1, p.m_FixQuality);
        assertEquals(Arrays.asList(1000L, 2000L, 3000L, 4000L), times(log.GetAllPetLogsByNumber(1)));
        // Both ends of the period count: 2000 and 3000 are returned, while 2001–2999 holds no row
        // for pet 1.
        assertEquals(Arrays.asList(2000L, 3000L), times(log.GetAllPetLogsByNumberPeriod(1, 2000, 3000)));
        assertEquals(Arrays.asList(), times(log.GetAllPetLogsByNumberPeriod(1, 2001, 2999)));

        // Clears every pet's rows, not just one pet's.
        log.DeleteAll();
        assertEquals(0, log.GetAllPetLogs().size());
    }
}
