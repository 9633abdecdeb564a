package datetime;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A point in time.
 */
public class Timestamp implements Comparable<Timestamp> {
   final Instant instant;

   public Timestamp() { this(Instant.now()); }

   public Timestamp(Instant instant) { this.instant = instant; }

   /** Formatted with a SimpleDateFormat pattern in the default time zone. */
   public String format(String pattern, Locale locale) {
      return new SimpleDateFormat(pattern, locale).format(Date.from(instant));
   }

   /** The local calendar date of this time. */
   public DateValue toDate() { return new DateValue(instant.atZone(ZoneId.systemDefault()).toLocalDate()); }

   public Calendar toCalendar(Locale locale) {
      Calendar c = Calendar.getInstance(locale);
      c.setTimeInMillis(instant.toEpochMilli());
      return c;
   }

   @Override
   public int compareTo(Timestamp other) { return instant.compareTo(other.instant); }
}
