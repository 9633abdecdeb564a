package app.friends;

import org.json.JSONObject;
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
}
