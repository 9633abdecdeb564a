package util;

import android.util.Log;

/**
 * Debug output to the system log.
 */
public class Logger {
   public static void log(String tag, String message) {
      Log.d(tag, message);
   }
}
