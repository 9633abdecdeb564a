package app.utils;

/**
 * util.TimeUtils under this version's package.
 */
public class TimeUtils extends util.TimeUtils {
}
