/*
 * Unit tests for pure rules with no Robolectric runner: number and IP validation, seconds since
 * 2000, degree normalising, the fix-quality decision, and FieldUtils' overflow-checked arithmetic
 * and bounds checks. throwsOn runs a call and requires that it throw exactly the given exception
 * class.
 */
package sss.com.traccar808app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.a.a.c.FieldUtils;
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
        // An empty string, the letter o in "8o82" and a value one over the maximum are refused;
        // the maximum itself, 65535, is accepted.
        assertFalse(InputValidator.ValidateNumberString("", 10));
        assertFalse(InputValidator.ValidateNumberString("8o82", 65535));
        assertFalse(InputValidator.ValidateNumberString("65536", 65535));
        assertTrue(InputValidator.ValidateNumberString("65535", 65535));
        assertTrue(InputValidator.ValidateIP("127.0.0.1"));
        // A single space is not an IP.
        assertFalse(InputValidator.ValidateIP(" "));
    }

    @Test
    public void secondsDegreesAndFixQuality() {
        // One day after 2000-01-01 UTC gives 86400 seconds.
        assertEquals(86400, Conversions.GetSecondsFrom2000(new DateTime(2000, 1, 2, 0, 0, DateTimeZone.UTC)));
        // A negative angle gains 360 (-90 gives 270); 0 and 180 stay as they are.
        assertEquals(270, ActivityUtil.NormalizeDegree(-90), 0);
        assertEquals(0, ActivityUtil.NormalizeDegree(0), 0);
        assertEquals(180, ActivityUtil.NormalizeDegree(180), 0);
        // Fix quality 0 is not a valid location, and 1 is.
        assertFalse(PetLocation.GetLocationValidDecision((byte) 0));
        assertTrue(PetLocation.GetLocationValidDecision((byte) 1));
    }

    /** Each overflow throws, an in-range value passes through. */
    @Test
    public void overflowCheckedArithmetic() {
        assertEquals(5, FieldUtils.safeAdd(2, 3));
        // safeToInt returns the int 7, which is compared here as a long.
        assertEquals(7L, FieldUtils.safeToInt(7L));
        assertEquals(-12L, FieldUtils.safeMultiply(4L, -3));
        assertEquals(5L, FieldUtils.safeAdd(2L, 3L));
        assertEquals(-12L, FieldUtils.safeMultiply(4L, -3L));
        // Two nulls are equal; null and a string are not.
        assertTrue(FieldUtils.equals((Object) null, null) && FieldUtils.equals("x", "x") && !FieldUtils.equals("x", null));
        // Both bounds are inclusive: 23 and 0 pass for 0–23, while 24 and -1 below throw; one
        // overload takes a field type, the other a field.
        FieldUtils.verifyValueBounds(DateTimeFieldType.hourOfDay(), 23, 0, 23);
        FieldUtils.verifyValueBounds(ISOChronology.getInstanceUTC().hourOfDay(), 0, 0, 23);

        Class<ArithmeticException> overflow = ArithmeticException.class;
        throwsOn(overflow, () -> FieldUtils.safeAdd(Integer.MAX_VALUE, 1));
        // One below the int range, made in long arithmetic.
        throwsOn(overflow, () -> FieldUtils.safeToInt(Integer.MIN_VALUE - 1L));
        // Long.MIN_VALUE * -1 overflows, because the magnitude of MIN_VALUE is one more than
        // MAX_VALUE.
        throwsOn(overflow, () -> FieldUtils.safeMultiply(Long.MIN_VALUE, -1));
        throwsOn(overflow, () -> FieldUtils.safeMultiply(Long.MAX_VALUE, 2));
        throwsOn(overflow, () -> FieldUtils.safeAdd(Long.MIN_VALUE, -1L));
        throwsOn(overflow, () -> FieldUtils.safeMultiply(Long.MIN_VALUE, -1L));
        throwsOn(overflow, () -> FieldUtils.safeMultiply(Long.MAX_VALUE, 3L));
        throwsOn(IllegalFieldValueException.class, () -> FieldUtils.verifyValueBounds(DateTimeFieldType.hourOfDay(), 24, 0, 23));
        throwsOn(IllegalFieldValueException.class, () -> FieldUtils.verifyValueBounds(ISOChronology.getInstanceUTC().hourOfDay(), -1, 0, 23));
    }

    private static void throwsOn(Class<? extends RuntimeException> expected, Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            // The class must match exactly, so a subclass of the expected exception fails here.
            assertEquals(expected, e.getClass());
            return;
        }
        // Reached only when the call returns normally.
        fail("accepted");
    }
}
