package app.broadcast;

import android.content.Context;

/**
 * broadcast.LocalBroadcast under this version's package.
 */
public class LocalBroadcast {
   public static broadcast.LocalBroadcast getInstance(Context context) {
      return broadcast.LocalBroadcast.getInstance(context);
   }
}
