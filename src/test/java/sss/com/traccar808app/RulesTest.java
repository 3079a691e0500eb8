package sss.com.traccar808app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.a.a.c.g;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.chrono.ISOChronology;
import org.junit.Test;

import sss.com.traccar808app.activities.ActivityUtil;
import sss.com.traccar808app.model.Conversions;
import sss.com.traccar808app.model.InputValidator;
import sss.com.traccar808app.model.PetLocation;

/** The plain rules; none of these touches an Android class. */
public class RulesTest {

    @Test
    public void inputValidatorChecksNumbersAndIps() {
        assertFalse(InputValidator.ValidateNumberString("", 10));
        assertFalse(InputValidator.ValidateNumberString("8o82", 65535));
        assertFalse(InputValidator.ValidateNumberString("65536", 65535));
        assertTrue(InputValidator.ValidateNumberString("65535", 65535));
        assertTrue(InputValidator.ValidateIP("127.0.0.1"));
        assertFalse(InputValidator.ValidateIP(" "));
    }

    @Test
    public void secondsDegreesAndFixQuality() {
        assertEquals(86400, Conversions.GetSecondsFrom2000(new DateTime(2000, 1, 2, 0, 0, DateTimeZone.UTC)));
        assertEquals(270, ActivityUtil.NormalizeDegree(-90), 0);
        assertEquals(0, ActivityUtil.NormalizeDegree(0), 0);
        assertEquals(180, ActivityUtil.NormalizeDegree(180), 0);
        assertFalse(PetLocation.GetLocationValidDecision((byte) 0));
        assertTrue(PetLocation.GetLocationValidDecision((byte) 1));
    }

    /** Job 16: each overflow throws, an in-range value passes through. */
    @Test
    public void overflowCheckedArithmetic() {
        assertEquals(5, g.a(2, 3));
        assertEquals(7L, g.a(7L));
        assertEquals(-12L, g.a(4L, -3));
        assertEquals(5L, g.a(2L, 3L));
        assertEquals(-12L, g.b(4L, -3L));
        assertTrue(g.a((Object) null, null) && g.a("x", "x") && !g.a("x", null));
        g.a(DateTimeFieldType.hourOfDay(), 23, 0, 23);
        g.a(ISOChronology.getInstanceUTC().hourOfDay(), 0, 0, 23);

        Class<ArithmeticException> overflow = ArithmeticException.class;
        throwsOn(overflow, () -> g.a(Integer.MAX_VALUE, 1));
        throwsOn(overflow, () -> g.a(Integer.MIN_VALUE - 1L));
        throwsOn(overflow, () -> g.a(Long.MIN_VALUE, -1));
        throwsOn(overflow, () -> g.a(Long.MAX_VALUE, 2));
        throwsOn(overflow, () -> g.a(Long.MIN_VALUE, -1L));
        throwsOn(overflow, () -> g.b(Long.MIN_VALUE, -1L));
        throwsOn(overflow, () -> g.b(Long.MAX_VALUE, 3L));
        throwsOn(IllegalFieldValueException.class, () -> g.a(DateTimeFieldType.hourOfDay(), 24, 0, 23));
        throwsOn(IllegalFieldValueException.class, () -> g.a(ISOChronology.getInstanceUTC().hourOfDay(), -1, 0, 23));
    }

    private static void throwsOn(Class<? extends RuntimeException> expected, Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            assertEquals(expected, e.getClass());
            return;
        }
        fail("accepted");
    }
}
