package app.time;

import datetime.Timestamp;

/**
 * datetime.Timestamp under this version's name; new TimePoint() is now.
 */
public class TimePoint extends Timestamp {
}
