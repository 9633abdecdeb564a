package datetime;

import java.time.Instant;

/**
 * A point in time.
 */
public class Timestamp implements Comparable<Timestamp> {
   final Instant instant;

   public Timestamp() { this(Instant.now()); }

   public Timestamp(Instant instant) { this.instant = instant; }

   @Override
   public int compareTo(Timestamp other) { return instant.compareTo(other.instant); }
}
