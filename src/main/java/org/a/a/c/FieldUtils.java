/*
 * Integer and long arithmetic that throws ArithmeticException on overflow instead of wrapping. It
 * also has range checks that raise IllegalFieldValueException and an equality test that accepts
 * nulls. Every method is static and keeps no state.
 */
package org.a.a.c;

import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.IllegalFieldValueException;

public class FieldUtils
{
  public static int safeAdd(int x, int y)
  {
    int sum = x + y;
    // Overflow can only happen when both operands have the same sign and the sum's sign differs
    // from theirs; for example, MAX_VALUE + 1 wraps to MIN_VALUE, so x^sum is negative while x^y
    // is not.
    if (((x ^ sum) < 0) && ((x ^ y) >= 0)) {
      throw new ArithmeticException("The calculation caused an overflow: " + x + " + " + y);
    }
    return sum;
  }
  
  public static int safeToInt(long value)
  {
    if ((Integer.MIN_VALUE > value) || (value > Integer.MAX_VALUE)) {
      throw new ArithmeticException("Value cannot fit in an int: " + value);
    }
    return (int)value;
  }
  
  public static long safeMultiply(long value, int multiplier)
  {
    switch (multiplier)
    {
    case 0: 
      return 0L;
    case 1: 
      return value;
    case -1: 
      // Negating Long.MIN_VALUE gives Long.MIN_VALUE again, so it is the only input that overflows
      // for a multiplier of -1.
      if (value == Long.MIN_VALUE) {
        throw new ArithmeticException("Multiplication overflows a long: " + value + " * " + multiplier);
      }
      return -value;
    }
    long total = value * multiplier;
    // Dividing back detects wrap-around; the multiplier cannot be zero here because case 0 already
    // returned.
    if (total / multiplier != value) {
      throw new ArithmeticException("Multiplication overflows a long: " + value + " * " + multiplier);
    }
    return total;
  }
  
  public static long safeAdd(long x, long y)
  {
    long sum = x + y;
    if (((x ^ sum) < 0L) && ((x ^ y) >= 0L)) {
      throw new ArithmeticException("The calculation caused an overflow: " + x + " + " + y);
    }
    return sum;
  }
  
  /**
   * Throws IllegalFieldValueException when value lies outside the inclusive range lowerBound..upperBound.
   */
  public static void verifyValueBounds(DateTimeField field, int value, int lowerBound, int upperBound)
  {
    if ((value < lowerBound) || (value > upperBound)) {
      throw new IllegalFieldValueException(field.getType(), Integer.valueOf(value), Integer.valueOf(lowerBound), Integer.valueOf(upperBound));
    }
  }
  
  public static void verifyValueBounds(DateTimeFieldType fieldType, int value, int lowerBound, int upperBound)
  {
    if ((value < lowerBound) || (value > upperBound)) {
      throw new IllegalFieldValueException(fieldType, Integer.valueOf(value), Integer.valueOf(lowerBound), Integer.valueOf(upperBound));
    }
  }
  
  public static boolean equals(Object first, Object second)
  {
    // Two identical references, including both null, are equal; exactly one null gives false;
    // otherwise the result comes from first.equals.
    return first == second ? true : (first == null) || (second == null) ? false : first.equals(second);
  }
  
  public static long safeMultiply(long first, long second)
  {
    if (second == 1L) {
      return first;
    }
    if (first == 1L) {
      return second;
    }
    if ((first == 0L) || (second == 0L)) {
      return 0L;
    }
    long product = first * second;
    // The division check misses MIN_VALUE * -1, because the product wraps to MIN_VALUE and
    // dividing that by -1 wraps back to MIN_VALUE, which still equals first; so that pair is
    // tested explicitly.
    if ((product / second != first) || ((first == Long.MIN_VALUE) && (second == -1L)) || ((second == Long.MIN_VALUE) && (first == -1L))) {
      throw new ArithmeticException("Multiplication overflows a long: " + first + " * " + second);
    }
    return product;
  }
}
