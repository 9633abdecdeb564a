/*
 * Checks the rows of AboutDialog shown over the test's screen. It covers which rows appear for
 * turbo, push, language, server mode and store settings, which page each row opens, the test push,
 * and the rated flag. open shows a new dialog and returns its list, while opens taps a row and
 * reads the page from the activity that was started. resetState restores the static settings these
 * tests change.
 */
package ru.dalvalio.android4.base.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.friends.App;
import app.friends.AppConfig;
import app.friends.TestServer;
import ru.dalvalio.android4.base.R;
import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest extends ScreenTest {
   @After
   public void resetState() {
      // These fields are static, so without the reset a change made here would be seen by later
      // tests in the same process.
      App.turbo = new App.Turbo();
      App.storeInfo = null;
      App.push.pending = false;
      AppConfig.language = "en";
      AppConfig.serverMode = 0;
   }

   private View open() {
      // Each call shows a new dialog, so the rows reflect the state at that moment.
      return show(new AboutDialog()).getDialog().findViewById(R.id.list);
   }

   /** The page a tap on the row opens in the in-app browser. */
   private String opens(View list, String row) {
      tapRow(list, row);
      Intent intent = shadowOf(screen).getNextStartedActivity();
      // The in-app browser receives its page as a url extra; when there is none, the intent's data
      // URI is the page.
      return intent.getStringExtra("url") != null ? intent.getStringExtra("url") : intent.getDataString();
   }

   @Test
   public void rowsShowStateOpenLinksAndSendTheTestPush() throws Exception {
      // The chained assignment sets both enabled and testMode, which the row shows as test mode.
      App.turbo.enabled = App.turbo.testMode = true;
      View list = open();
      List<String> rows = texts(list);
      assertEquals("Version " + App.build.versionName(), rows.get(0));
      assertTrue(rows.contains("Server: " + server.url()));
      assertTrue(rows.contains("The game's server"));
      assertTrue(rows.contains("Notifications: not registered"));
      assertTrue(rows.contains("Turbo: test mode"));
      assertEquals(server.url() + "/announcements/android_history", opens(list, rows.get(0)));
      assertEquals(server.url() + "/login/tos", opens(list, "Terms of service"));
      assertEquals("https://twitter.com/herogame_news", opens(list, "The game on Twitter"));

      // In test mode the turbo row sends a test push whose path ends in turboTestTime divided by
      // 1000, so milliseconds become seconds; the time must be no earlier than just before the
      // tap.
      long before = System.currentTimeMillis();
      tapRow(list, "Turbo: test mode");
      TestServer.await(() -> "The test notification has been sent.".equals(ShadowToast.getTextOfLatestToast()));
      GameServer.Request push = server.requests.stream().filter(r -> r.path.startsWith("/mob/test_push/")).findFirst().get();
      assertEquals("/mob/test_push/" + App.turboTestTime / 1000, push.path);
      assertTrue(App.turboTestTime >= before);
   }

   /** Push: registration first, then the setting, then a pending registration. */
   @Test
   public void rowsFollowPushTurboLanguageAndServerMode() throws Exception {
      // With push_enabled false the notifications row says turned off, and with no store info
      // there is no rate row.
      App.prefs.putBoolean("push_enabled", false);
      List<String> rows = texts(open());
      assertTrue(rows.contains("Notifications: turned off"));
      assertTrue(rows.contains("Turbo: off"));
      assertFalse(rows.contains("Rate the app"));

      App.push.pending = true;
      // A stored registration id shows as registered even with push turned off and a registration
      // pending.
      App.pushIds.setGcmId("reg-1");
      assertTrue(texts(open()).contains("Notifications: registered (Google)"));

      // An empty id with push on and a pending registration shows registering; language ru and
      // server mode 1 change the community link and name a test server.
      App.pushIds.setGcmId("");
      App.prefs.putBoolean("push_enabled", true);
      AppConfig.language = "ru";
      AppConfig.serverMode = 1;
      View list = open();
      rows = texts(list);
      assertTrue(rows.contains("Notifications: registering…"));
      assertTrue(rows.contains("A test server"));
      assertEquals("https://vk.com/ogodville", opens(list, "The game on VK"));
   }

   /** The rate row shows with a store, opens its page and counts as rated. */
   @Test
   public void rateOpensTheStoreAndCountsAsRated() throws Exception {
      // A store package makes the rate row appear; tapping it opens the market page for this
      // package and marks the app as rated.
      App.storeInfo = "com.android.vending";
      View list = open();
      assertFalse(App.prefs.isRated());
      assertEquals("market://details?id=" + screen.getPackageName(), opens(list, "Rate the app"));
      assertTrue(App.prefs.isRated());
   }
}
