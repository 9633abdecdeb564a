package ru.dalvalio.android4.base;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import app.friends.App;
import app.friends.ServerApi;

/**
 * The push service that both GCMIntentService classes extend. The push client hands it its
 * intents: a registration's new id ("registration_id") goes to the server and is stored once the
 * server has it; a message's text ("msg") is shown as a notification that opens the app.
 */
public class BaseGCMIntentService extends IntentService {
   public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
   public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
   static final String CHANNEL_ID = "push";
   static final int NOTIFICATION_ID = 1;

   public BaseGCMIntentService() {
      super("GCMIntentService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) return;
      if (ACTION_REGISTRATION.equals(intent.getAction())) {
         String id = intent.getStringExtra("registration_id");
         if (id != null && id.length() > 0) onRegistered(id);
      } else if (ACTION_RECEIVE.equals(intent.getAction())) {
         onMessage(intent.getStringExtra("msg"));
      }
   }

   /** A new id replaces the stored one on the server; it is kept only when the server took it. */
   protected void onRegistered(String id) {
      App.push.pending = false;
      String old = App.pushIds.getPushId();
      if (id.equals(old)) return;
      JSONObject res = ServerApi.notifyC2dm(old, id);
      if (res != null && "success".equals(res.optString("status"))) {
         App.pushIds.setGcmId(id);
      }
   }

   protected void onMessage(String text) {
      if (text == null || text.length() == 0) return;
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
               getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
      }
      NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setAutoCancel(true);
      Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (open != null) {
         b.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
      }
      nm.notify(NOTIFICATION_ID, b.build());
   }
}
