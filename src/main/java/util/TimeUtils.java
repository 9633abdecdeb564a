package util;

import java.time.OffsetDateTime;

import datetime.Timestamp;

public class TimeUtils {
   /** Reads an ISO-8601 time with an offset, such as "2026-12-16T09:00:00+03:00". */
   public static Timestamp parse(String text) {
      return new Timestamp(OffsetDateTime.parse(text).toInstant());
   }

   /** The local time of day of an ISO-8601 time, such as "09:05". */
   public static String formatTime(String text) {
      return parse(text).format("HH:mm", java.util.Locale.getDefault());
   }
}
