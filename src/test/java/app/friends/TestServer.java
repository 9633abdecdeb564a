package app.friends;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import server.GameServer;

/**
 * Starts the stand-in server and points the app at it, logged out, with the account's
 * credentials in the prefs.
 */
public final class TestServer {
   public static GameServer start() throws Exception {
      GameServer server = GameServer.start();
      AppConfig.baseUrl = server.url();
      JSONObject account = server.state.getJSONObject("account");
      App.prefs.putString("name", account.getString("god_name"));
      App.prefs.putString("password", account.getString("password"));
      return server;
   }

   /** Runs the main looper until the condition holds; fails after 15 s. */
   public static void await(BooleanSupplier condition) throws InterruptedException {
      long end = System.currentTimeMillis() + 15000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
         ShadowLooper.idleMainLooper();
         Thread.sleep(20);
      }
   }

   /**
    * Ends a test: waits for what it started (settle), destroys its screen, if any, so its
    * receivers leave the app-wide LocalBroadcastManager, waits again, then stops the server.
    */
   public static void finish(GameServer server, ActivityController<?> screen) throws InterruptedException {
      settle();
      if (screen != null) {
         screen.pause().stop().destroy();
         settle();
      }
      server.stop();
   }

   /**
    * Waits until no AsyncTask is queued or running and the main looper has run all that is due,
    * so no reply of this test is delivered into the next one.
    */
   public static void settle() throws InterruptedException {
      await(() -> CountingAsyncTask.inFlight.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
   }
}
