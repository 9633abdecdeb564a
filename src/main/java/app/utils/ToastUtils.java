package app.utils;

/**
 * util.ToastUtils under this version's package.
 */
public class ToastUtils extends util.ToastUtils {
}
