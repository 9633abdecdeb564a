package time;

import datetime.DateValue;

/**
 * datetime.DateValue under this version's name; new DateContext() is today.
 */
public class DateContext extends DateValue {
}
