/*
 * Checks the push-messaging service against the test server. Registration intents are reported to
 * /mob/notify_c2dm and stored in App.pushIds only when the server takes them. A message intent
 * becomes a notification that opens ScreenMain. deliver starts a service with one intent, register
 * then waits until that service has stopped itself, and pushIds copies the server's stored ids
 * while holding the server's monitor.
 */
package ru.dalvalio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import app.friends.App;
import app.friends.ServerTestBase;
import app.friends.TestServer;
import ru.dalvalio.android4.base.BaseGCMIntentService;
import ru.dalvalio.android4.base.fragments.ScreenMain;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest extends ServerTestBase {
   /** Hands the intent to a new service; the service stops itself once it has handled it. */
   private static GCMIntentService deliver(Intent intent) {
      // create runs onCreate, and startCommand(0, 1) runs onStartCommand with flags 0 and start id
      // 1; the instance is returned so its shadow can be polled.
      return Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
   }

   private static void register(String id) throws InterruptedException {
      GCMIntentService service = deliver(new Intent(BaseGCMIntentService.ACTION_REGISTRATION).putExtra("registration_id", id));
      TestServer.await(() -> shadowOf(service).isStoppedBySelf());
   }

   private JSONObject pushIds() throws Exception {
      // The round trip through toString takes a copy while the monitor is held, so later server
      // writes do not show through it.
      synchronized (server) { return new JSONObject(server.state.getJSONObject("push_ids").toString()); }
   }

   /** A registration reaches the server and is stored; a push message shows a notification that opens the app. */
   @Test
   public void registrationReachesTheServerAndAMessageIsShown() throws Exception {
      register("reg-1");
      assertEquals("reg-1", App.pushIds.getPushId());
      assertEquals("reg-1", pushIds().getString("gcm_id"));
      // A first registration, with no earlier id, sends no gcm_id_o field.
      assertFalse(((JSONObject) server.last("/mob/notify_c2dm").json()).has("gcm_id_o"));

      deliver(new Intent(BaseGCMIntentService.ACTION_RECEIVE).putExtra("msg", "Your hero found a golden spoon."));
      ShadowNotificationManager nm = shadowOf((NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
      // The notification appears asynchronously, so the test polls the notification manager until
      // exactly one is posted.
      TestServer.await(() -> nm.size() == 1);
      Notification n = nm.getAllNotifications().get(0);
      assertEquals("Your hero found a golden spoon.", n.extras.getString(Notification.EXTRA_TEXT));
      assertEquals(ScreenMain.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
   }

   /** A new id names the old one; the same id sends nothing; an id the server did not take is not stored. */
   @Test
   public void onlyANewIdTheServerTookIsStored() throws Exception {
      // Seeding an old id makes the next registration a change, reported with reg-1 as gcm_id_o.
      App.pushIds.setGcmId("reg-1");
      register("reg-2");
      assertEquals("reg-2", App.pushIds.getPushId());
      JSONObject sent = (JSONObject) server.last("/mob/notify_c2dm").json();
      assertEquals("reg-2", sent.getString("gcm_id"));
      assertEquals("reg-1", sent.getString("gcm_id_o"));

      // Registering the same id again adds no request at all, as the unchanged request count
      // shows.
      int before = server.requests.size();
      register("reg-2");
      assertEquals(before, server.requests.size());

      // With the server stopped the reg-3 report fails, so the stored id stays reg-2.
      server.stop();
      register("reg-3");
      assertEquals("reg-2", App.pushIds.getPushId());
   }
}
