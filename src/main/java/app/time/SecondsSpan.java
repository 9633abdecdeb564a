package app.time;

import datetime.DateCalc;
import datetime.Timestamp;

/**
 * Whole seconds between two times, through datetime.DateCalc.
 */
public class SecondsSpan {
   public static DateCalc.Span between(Timestamp a, Timestamp b) {
      return DateCalc.secondsBetween(a, b);
   }
}
