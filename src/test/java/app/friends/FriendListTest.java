/*
 * Drives App.friends against the test server of ServerTestBase: each test starts a refresh or
 * command, waits with TestServer.await for a local broadcast or a recorded request, then checks
 * the list, the request bodies or the cache. The @Before receiver collects friends_update and
 * pinned_finished intents into received, which is cleared before each awaited refresh so a
 * broadcast from an earlier step cannot end the wait. find and firstMessage edit server.state
 * directly to stage what the next fetch returns.
 */
package app.friends;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;


@RunWith(RobolectricTestRunner.class)
public class FriendListTest extends ServerTestBase {
   private final List<Intent> received = new ArrayList<Intent>();

   @Before
   public void listen() {
      BroadcastReceiver receiver = new BroadcastReceiver() {
         public void onReceive(Context c, Intent i) { received.add(i); }
      };
      IntentFilter filter = new IntentFilter("friends_update");
      filter.addAction("pinned_finished");
      LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(receiver, filter);
   }

   /** The fetch fills the list from the server and broadcasts friends_update. */
   @Test
   public void fetchFillsTheListAndBroadcasts() throws Exception {
      fetch(App.friends);
      assertEquals(server.state.getJSONArray("friends").length(), App.friends.friends.size());
      assertTrue(App.friends.hasFriend("Kestrel"));
      assertTrue(App.friends.hasPin("Tarragon"));
      assertFalse(App.friends.hasPin("Kestrel"));
      assertTrue(actions().contains("friends_update"));
   }

   /** The cache file brings the list back for the same user, pinned first, newest message first. */
   @Test
   public void cacheSurvivesANewListSorted() throws Exception {
      fetch(App.friends);
      App.friends.saveCache();
      // saveCache wrote the file this fresh FriendList reads back; the asserted order puts the
      // pinned Tarragon first, then the others by newest message.
      FriendList reloaded = new FriendList();
      assertEquals(Arrays.asList("Tarragon", "Borealis", "Quillon", "Morrow", "Saffron", "Kestrel"), names(reloaded));
   }

   @Test
   public void commandsReachTheServer() throws Exception {
      fetch(App.friends);
      App.friends.pinFriend("Kestrel", true);
      // The pin request runs asynchronously; waiting for pinned_finished ensures it was recorded
      // before server.last reads it.
      TestServer.await(() -> actions().contains("pinned_finished"));
      JSONObject pin = (JSONObject) server.last("/mob/pin_friend").json();
      assertEquals("Kestrel", pin.getString("name"));
      assertTrue(pin.getBoolean("p"));

      // acceptFriend and unfriend both post /mob/delete_friend, with del true and without del
      // respectively, so the unfriend step waits for two such requests before reading the last.
      App.friends.acceptFriend("Quillon");
      TestServer.await(() -> server.last("/mob/delete_friend") != null);
      assertTrue(((JSONObject) server.last("/mob/delete_friend").json()).getBoolean("del"));

      App.friends.blockFriend("Saffron");
      TestServer.await(() -> server.last("/mob/delete_msgs_friend") != null);
      assertEquals("Saffron", ((JSONObject) server.last("/mob/delete_msgs_friend").json()).getString("name"));

      App.friends.unfriend("Morrow");
      TestServer.await(() -> server.requests.stream().filter(r -> r.path.equals("/mob/delete_friend")).count() == 2);
      assertFalse(((JSONObject) server.last("/mob/delete_friend").json()).has("del"));

      received.clear();
      App.friends.refreshFriends();
      TestServer.await(() -> actions().contains("friends_update"));
      assertFalse(App.friends.hasFriend("Morrow"));
      assertTrue(App.friends.hasPin("Kestrel"));
   }

   /** A merge marks a friend's new unread message as new, and a read one clears it. */
   @Test
   public void mergeMarksNewMessages() throws Exception {
      fetch(App.friends);
      JSONObject borealis = find("Borealis");
      // A message staged on the server for Borealis plus a first message for Kestrel: after the
      // refresh both friends are new, and clearNew resets Borealis.
      JSONObject msg = new JSONObject().put("id", 999).put("from", "Borealis").put("to", "Aurelia")
            .put("text", "Again!").put("sent_at", "2026-12-16T09:00:00+03:00");
      borealis.getJSONArray("msgs").put(msg);
      firstMessage("Kestrel");
      received.clear();
      App.friends.refreshFriends();
      TestServer.await(() -> actions().contains("friends_update"));
      assertTrue(App.friends.isNew("Borealis"));
      assertTrue(App.friends.isNew("Kestrel"));
      App.friends.clearNew("Borealis");
      assertFalse(App.friends.isNew("Borealis"));
   }

   /** A page fetch asks for the new items and the pinned ones, and marks a friend's first message new. */
   @Test
   public void pageFetchCountsPinsAndMarksFirstMessages() throws Exception {
      fetch(App.friends);
      firstMessage("Kestrel");
      assertTrue(App.friends.maybeFetchPage(3, 2));
      TestServer.await(() -> server.last("/mob/get_friends") != null);
      // await returns once the request is recorded, which can be before the reply is handled;
      // settle is called before isNew is read.
      TestServer.settle();
      assertEquals(4, ((JSONObject) server.last("/mob/get_friends").json()).getInt("l"));
      assertTrue(App.friends.isNew("Kestrel"));
   }

   /** A fetch that gets no reply does not hold back the next one. */
   @Test
   public void failedFetchLetsTheNextGoOut() throws Exception {
      String url = AppConfig.baseUrl;
      // Nothing answers on port 1 of the loopback address, so the refresh gets no reply;
      // refreshPending must still end false and, with the URL restored, the next fetch must
      // broadcast.
      AppConfig.baseUrl = "http://127.0.0.1:1";
      App.friends.refreshFriends();
      TestServer.settle();
      assertFalse(App.friends.refreshPending);
      AppConfig.baseUrl = url;
      fetch(App.friends);
   }

   @Test
   public void cachedJsonExpiresAfterFiveMinutes() throws Exception {
      App.friends.cacheFriendsJson(new JSONArray("[{\"name\":\"X\"}]"));
      assertEquals(1, App.friends.loadCachedFriendsJson().length());
      // fr_chft is in seconds; backdating it by exactly 300 s, five minutes, already makes the
      // cached array expire, so the limit is reached at 300 rather than after it.
      App.prefs.putLong("fr_chft", System.currentTimeMillis() / 1000 - 300);
      assertNull(App.friends.loadCachedFriendsJson());
   }

   private void fetch(FriendList list) throws Exception {
      received.clear();
      list.refreshFriends();
      TestServer.await(() -> actions().contains("friends_update"));
   }

   private List<String> actions() {
      return received.stream().map(Intent::getAction).collect(Collectors.toList());
   }

   private static List<String> names(FriendList list) {
      // The cast assumes friends holds maps with a name key; the stream keeps the list's order.
      return ((List<Map>) list.friends).stream().map(m -> (String) m.get("name")).collect(Collectors.toList());
   }

   private void firstMessage(String name) throws Exception {
      find(name).getJSONArray("msgs").put(new JSONObject().put("id", 998).put("from", name).put("to", "Aurelia")
            .put("text", "Hello!").put("sent_at", "2026-12-16T09:30:00+03:00"));
   }

   /**
    * Returns the live JSONObject inside server.state, so changes to it alter what the server
    * holds; null when no friend has the name.
    */
   private JSONObject find(String name) throws Exception {
      JSONArray friends = server.state.getJSONArray("friends");
      for (int i = 0; i < friends.length(); i++) {
         if (friends.getJSONObject(i).getString("name").equals(name)) return friends.getJSONObject(i);
      }
      return null;
   }
}
