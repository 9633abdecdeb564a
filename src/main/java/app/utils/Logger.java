package app.utils;

/**
 * util.Logger under this version's package.
 */
public class Logger extends util.Logger {
}
