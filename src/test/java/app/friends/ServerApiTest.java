/*
 * Tests ServerApi's requests and its re-login against the test server by reading the recorded
 * requests, their paths, form fields and JSON bodies. The tests cover an expired session repaired
 * by one login and one repeat, token login and the removal of a rejected token, a failed re-login
 * that yields null and a logout broadcast, the state a login copies into App and prefs, logout,
 * and the exact bodies of rarely used calls.
 */
package app.friends;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest extends ServerTestBase {
   /** An expired session logs in with the password (RSA fields) and repeats the request once. */
   @Test
   public void expiredSessionLogsInAndRepeatsOnce() throws Exception {
      JSONObject reply = ServerApi.setMotto("Ever onward");
      assertEquals("success", reply.getString("status"));
      // Exactly three requests: the call fails, one password login follows, and the call is
      // repeated once.
      assertEquals(Arrays.asList("/mob/set_motto", "/login/login_mob", "/mob/set_motto"), paths());
      JSONObject login = new JSONObject(server.last("/login/login_mob").form.get("json"));
      assertEquals("Aurelia", login.getString("name"));
      assertEquals(AppConfig.api.intValue(), login.getInt("api"));
      assertTrue(server.last("/login/login_mob").form.containsKey("s"));

      // The session holds: the next call goes straight through.
      server.requests.clear();
      assertEquals("success", ServerApi.getBlockedFriends().getString("status"));
      assertEquals(Arrays.asList("/mob/blocked_friends"), paths());
   }

   @Test
   public void storedTokenLogsInWithTokenAndWrongTokenIsDeleted() throws Exception {
      String token = server.state.getJSONObject("account").getString("token");
      App.prefs.setToken(token);
      assertEquals("success", ServerApi.getPanthPos().getString("status"));
      JSONObject login = new JSONObject(server.last("/login/login_t").form.get("json"));
      assertEquals(token, login.getString("t"));
      // Token login sends the token as t and cp as "1".
      assertEquals("1", server.last("/login/login_t").form.get("cp"));

      // With sessions expired and a stale token, the token login fails and the stored token is
      // cleared to the empty string.
      server.expireSessions();
      App.prefs.setToken("stale");
      ServerApi.getPanthPos();
      assertEquals("", App.prefs.getToken());
   }

   @Test
   public void failedReloginGivesNullAndBroadcastsLogout() throws Exception {
      App.prefs.putString("password", "wrong");
      List<String> logouts = new ArrayList<String>();
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(
            new android.content.BroadcastReceiver() {
               public void onReceive(android.content.Context c, android.content.Intent i) {
                  logouts.add(i.getStringExtra("switch_to_login"));
               }
            }, new android.content.IntentFilter("logout"));
      assertNull(ServerApi.setMotto("Ever onward"));
      // After the failed login the call is not repeated; the logout intent is delivered only when
      // the main looper is idled, and only once.
      assertEquals(Arrays.asList("/mob/set_motto", "/login/login_mob"), paths());
      org.robolectric.shadows.ShadowLooper.idleMainLooper();
      assertEquals(1, logouts.size());
   }

   @Test
   public void emptyPasswordWithoutPdSendsNoLogin() throws Exception {
      // An empty password with these flags returns null without sending any request.
      assertNull(ServerApi.loginMob("Aurelia", "", false, true, false));
      assertTrue(server.requests.isEmpty());
   }

   @Test
   public void loginAppliesServerState() throws Exception {
      JSONObject reply = ServerApi.login("Aurelia", App.prefs.getPassword(), "");
      assertEquals("success", reply.getString("status"));
      JSONObject account = server.state.getJSONObject("account");
      // The login copies the account's lbp into App.lbpThreshold and prefs, and hg into h_gender.
      assertEquals(account.getInt("lbp"), App.lbpThreshold);
      assertEquals(account.getInt("lbp"), App.prefs.getInt("lbp").intValue());
      assertEquals(account.getString("hg"), App.prefs.getString("h_gender"));
   }

   /** With pushkit on, the login registers the stored pk id, not the gcm id. */
   @Test
   public void loginSendsThePkId() throws Exception {
      App.pushIds.setGcmId("gcm-1");
      App.prefs.setPkId("pk-1");
      // finally restores pkEnabled to false so later tests are unaffected even if the login
      // throws.
      App.pkEnabled = true;
      try {
         ServerApi.login("Aurelia", App.prefs.getPassword(), "");
      } finally {
         App.pkEnabled = false;
      }
      assertEquals("pk-1", server.last("/login/login_mob").form.get("pk_id"));
   }

   @Test
   public void logoutEndsTheSession() throws Exception {
      ServerApi.login("Aurelia", App.prefs.getPassword(), "");
      assertEquals("success", ServerApi.logout("", "login-token").getString("status"));
      assertEquals("login-token", server.last("/login/logout_mob").form.get("at"));
      server.requests.clear();
      ServerApi.getBlockedFriends();
      // After logout the session is gone: the first request fails and the second recorded one is a
      // login.
      assertEquals("/login/login_mob", paths().get(1));
   }

   /** Calls that no screen makes send their bodies as written. */
   @Test
   public void otherCallsSendTheirRequestsAsWritten() throws Exception {
      // Duplicates and order are kept in the sent array.
      assertEquals("success", ServerApi.markHints(new ArrayList<String>(Arrays.asList("a", "a", "b"))).getString("status"));
      assertEquals(new JSONArray("[\"a\",\"a\",\"b\"]").toString(), server.last("/mob/mark_hints").json().toString());

      ServerApi.setAutoUpdate(5);
      JSONObject settings = (JSONObject) server.last("/mob/set_settings").json();
      // The value goes in under hero_settings, and 5 is asserted to arrive as au 0.
      assertEquals(0, settings.getJSONObject("hero_settings").getInt("au"));

      ServerApi.testAndroidNotif("");
      // An empty string yields an empty JSON body.
      assertEquals(0, ((JSONObject) server.last("/mob/test_andr_notif").json()).length());

      HashMap<String, Object> push = new HashMap<String, Object>();
      push.put("q", 1);
      ServerApi.setPushSettings(push, false);
      JSONObject sent = (JSONObject) server.last("/mob/set_settings").json();
      assertEquals(1, sent.getJSONObject("push_settings").getInt("q"));
      // With false, the body has push_settings and no g key.
      assertFalse(sent.has("g"));

      ServerApi.saveVoices("pack", Arrays.asList("v1", "v2"));
      JSONObject voices = (JSONObject) server.last("/mob/save_voices").json();
      assertEquals("pack", voices.getString("t"));
      // Voices go as t for the pack name and vt for the list.
      assertEquals(2, voices.getJSONArray("vt").length());
   }

   private List<String> paths() {
      return server.requests.stream().map(r -> r.path).collect(Collectors.toList());
   }
}
