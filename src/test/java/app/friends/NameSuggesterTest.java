/*
 * Checks NameSuggester's name lists: a new instance answers at once with a built-in default while
 * a fetch from /login/search_list runs, keeping the lists in prefs under g_list and s_list, and
 * each test waits for fetchInProgress to turn false before relying on them.
 */
package app.friends;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import datetime.DateValue;
import util.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class NameSuggesterTest extends ServerTestBase {
   /** The lists are fetched once, names come from them and are kept for 7 days. */
   @Test
   public void fetchesListsOnceAndServesNamesFromThem() throws Exception {
      NameSuggester suggester = new NameSuggester();
      assertEquals("Thunderer", suggester.randomGodName());
      TestServer.await(() -> !suggester.fetchInProgress);
      List<String> gods = JsonUtils.jsonToList(new JSONArray(App.prefs.getString("g_list")));
      List<String> ships = JsonUtils.jsonToList(new JSONArray(App.prefs.getString("s_list")));
      assertTrue(gods.contains(suggester.randomGodName()));
      assertTrue(ships.contains(suggester.randomShipName()));

      // The second instance finds fresh lists in prefs, so the request count must stay as it was.
      int fetches = count("/login/search_list");
      NameSuggester cached = new NameSuggester();
      assertTrue(gods.contains(cached.randomGodName()));
      assertEquals(fetches, count("/login/search_list"));
   }

   @Test
   public void staleListsAreFetchedAgainAndDefaultsServedMeanwhile() throws Exception {
      App.prefs.putString("s_list", "[\"Old Ship\"]");
      App.prefs.putString("g_list", "[\"Old God\"]");
      // An old s_list_date makes the stored lists stale: the default Wanderer is served instead of
      // Old Ship, and exactly one fetch replaces them.
      App.prefs.putDate("s_list_date", DateValue.parse("2000-01-01"));
      NameSuggester suggester = new NameSuggester();
      assertEquals("Wanderer", suggester.randomShipName());
      TestServer.await(() -> !suggester.fetchInProgress);
      assertEquals(1, count("/login/search_list"));
      assertNotEquals("Old God", suggester.randomGodName());
   }

   @Test
   public void failedFetchKeepsDefaultName() throws Exception {
      // With the server stopped the fetch fails and the default stays.
      server.stop();
      NameSuggester suggester = new NameSuggester();
      suggester.randomGodName();
      TestServer.await(() -> !suggester.fetchInProgress);
      assertEquals("Thunderer", suggester.randomGodName());
   }

   private int count(String path) {
      return (int) server.requests.stream().filter(r -> r.path.equals(path)).count();
   }
}
