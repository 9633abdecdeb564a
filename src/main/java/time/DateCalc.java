package time;

import datetime.DateValue;

/**
 * datetime.DateCalc under this version's name.
 */
public class DateCalc extends datetime.DateCalc {
   /** Whole days from a to b. */
   public static Span between(DateValue a, DateValue b) {
      return daysBetween(a, b);
   }
}
