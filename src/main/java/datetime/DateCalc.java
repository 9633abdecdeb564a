package datetime;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

/**
 * Spans between times and dates.
 */
public class DateCalc {
   /** Whole minutes from a to b. */
   public static Span between(Timestamp a, Timestamp b) {
      return new Span(Duration.between(a.instant, b.instant).toMinutes());
   }

   /** Whole seconds from a to b. */
   public static Span secondsBetween(Timestamp a, Timestamp b) {
      return new Span(Duration.between(a.instant, b.instant).getSeconds());
   }

   /** Whole days from a to b. */
   public static Span daysBetween(DateValue a, DateValue b) {
      return new Span(ChronoUnit.DAYS.between(a.date, b.date));
   }

   public static class Span {
      private final long value;

      Span(long value) { this.value = value; }

      public long getValue() { return value; }

      public int getDays() { return (int) value; }

      public int days() { return getDays(); }

      public long seconds() { return value; }
   }
}
