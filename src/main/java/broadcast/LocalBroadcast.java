package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's local broadcasts, all through the one LocalBroadcastManager.
 */
public class LocalBroadcast {
   private final LocalBroadcastManager manager;

   private LocalBroadcast(LocalBroadcastManager manager) { this.manager = manager; }

   public static LocalBroadcast getInstance(Context context) {
      return new LocalBroadcast(LocalBroadcastManager.getInstance(context));
   }

   public boolean send(Intent intent) { return manager.sendBroadcast(intent); }

   public boolean sendBroadcast(Intent intent) { return send(intent); }

   public void register(BroadcastReceiver receiver, IntentFilter filter) { manager.registerReceiver(receiver, filter); }

   public void unregister(BroadcastReceiver receiver) { manager.unregisterReceiver(receiver); }
}
