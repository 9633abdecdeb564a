/*
 * Wraps a LocalDate, which DateCalc and Timestamp reach through package-private members.
 */
package datetime;

import java.time.LocalDate;

/**
 * A calendar date; new DateValue() is today.
 */
public class DateValue {
   final LocalDate date;

   public DateValue() { this(LocalDate.now()); }

   DateValue(LocalDate date) { this.date = date; }

   /**
    * Accepts ISO yyyy-MM-dd text, the form toString writes, and throws DateTimeParseException on
    * anything else.
    */
   public static DateValue parse(String text) { return new DateValue(LocalDate.parse(text)); }

   @Override
   public String toString() { return date.toString(); }
}
