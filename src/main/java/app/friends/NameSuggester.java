/*
 * Hands out a random god name or ship name, and falls back to a fixed text from TextIds while no
 * usable list is held. Lists come from preferences when they were saved under "s_list" and
 * "g_list" less than 7 days ago. Otherwise they come from ServerApi.getSearchList on an AsyncTask,
 * which replaces both lists, saves them and stamps the date. The getters and onPostExecute share
 * two flags: the getters start a fetch while listsLoaded is false, and onPostExecute clears
 * fetchInProgress and sets listsLoaded.
 */
package app.friends;

import android.os.AsyncTask;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import datetime.DateCalc;
import datetime.DateValue;
import util.JsonUtils;
import util.ToastUtils;

public class NameSuggester {
   /**
    * True from the start of a FetchListTask until its onPostExecute runs, so getter calls made
    * during a fetch don't start another task.
    */
   boolean fetchInProgress = false;

   List<String> godNames;

   /**
    * Once true, the getters stop fetching even if a list is null or empty; after construction only
    * reset() sets it back to false.
    */
   boolean listsLoaded = false;

   List<String> shipNames;

   public NameSuggester() {
      String storedList = App.prefs.getString("s_list");
      if (storedList != null && storedList.length() > 0) {
         DateValue listDate = App.prefs.getDate("s_list_date");
         // Age is counted in whole days from getDays(): a list saved 6 days ago gives 6 < 7 and is
         // used, while 7 days or more leaves the flag false so the first getter call fetches.
         if (listDate != null && DateCalc.daysBetween(listDate, new DateValue()).getDays() < 7) {
            try {
               this.shipNames = JsonUtils.jsonToList(new JSONArray(storedList));
            } catch (JSONException e) {
            }

            // A JSON parse error is swallowed and the flag is still set, so shipNames stays null
            // and randomShipName returns the default until reset().
            this.listsLoaded = true;
         }
      }

      storedList = App.prefs.getString("g_list");
      if (storedList != null && storedList.length() > 0) {
         // The god list is aged by the same "s_list_date" stamp, which is the only date
         // onPostExecute writes.
         DateValue listDate = App.prefs.getDate("s_list_date");
         if (listDate != null) {
            if (DateCalc.daysBetween(listDate, new DateValue()).getDays() < 7) {
               try {
                  this.godNames = JsonUtils.jsonToList(new JSONArray(storedList));
               } catch (JSONException e) {
               }

               this.listsLoaded = true;
            }
         } else {
            this.listsLoaded = false;
         }
      }

   }

   private void fetchFromServer() {
      if (!this.fetchInProgress) {
         this.fetchInProgress = true;
         (new NameSuggester.FetchListTask()).execute(new Void[0]);
      }
   }

   /**
    * Clearing fetchInProgress too lets the next getter start a new task even if one already
    * started has not returned.
    */
   public void reset() {
      this.listsLoaded = false;
      this.fetchInProgress = false;
   }

   /**
    * While listsLoaded is false, each call starts a fetch and still returns the default at once;
    * once loaded, a null or empty list also yields the default without fetching.
    */
   public String randomGodName() {
      if (!this.listsLoaded) {
         this.fetchFromServer();
      } else {
         List<String> names = this.godNames;
         if (names != null && names.size() > 0) {
            // nextInt(size) returns an index from 0 to size-1, so a list of 3 names picks index 0,
            // 1 or 2 with equal chance.
            return this.godNames.get((new Random()).nextInt(this.godNames.size()));
         }
      }

      return App.getContext().getString(TextIds.defaultGodName);
   }

   public String randomShipName() {
      if (!this.listsLoaded) {
         this.fetchFromServer();
         return App.getContext().getString(TextIds.defaultShipName);
      } else {
         if (this.shipNames == null || this.shipNames.isEmpty()) {
            return App.getContext().getString(TextIds.defaultShipName);
         }
         return this.shipNames.get((new Random()).nextInt(this.shipNames.size()));
      }
   }

   /**
    * doInBackground runs on a worker thread and onPostExecute on the main thread, so the network
    * call stays off the main thread and the results are stored back on it.
    */
   private class FetchListTask extends AsyncTask<Void, Integer, JSONObject> {
      @Override
      protected JSONObject doInBackground(Void... params) {
         return ServerApi.getSearchList();
      }

      @Override
      protected void onPostExecute(JSONObject response) {
         // Cleared first, so a failed or non-success reply still lets the next getter retry.
         NameSuggester.this.fetchInProgress = false;
         if (response != null) {
            if (response.optString("status", "").equals("success")) {
               try {
                  // If "g_list" is missing, getJSONArray throws after shipNames has already been
                  // replaced; nothing is saved and listsLoaded keeps its value.
                  NameSuggester.this.shipNames = JsonUtils.jsonToList(response.getJSONArray("list"));
                  NameSuggester.this.godNames = JsonUtils.jsonToList(response.getJSONArray("g_list"));
                  App.prefs.putString("s_list", JsonUtils.listToJson(NameSuggester.this.shipNames).toString());
                  App.prefs.putString("g_list", JsonUtils.listToJson(NameSuggester.this.godNames).toString());
                  App.prefs.putDate("s_list_date", new DateValue());
                  NameSuggester.this.listsLoaded = true;
               } catch (JSONException e) {
               }
            }
         } else {
            // Only a null response shows the toast; a reply whose status isn't "success" fails
            // silently.
            String message = App.getContext().getString(TextIds.connectionError);
            ToastUtils.showToast(App.getContext(), message, ToastUtils.Duration.Long);
         }

      }
   }
}
