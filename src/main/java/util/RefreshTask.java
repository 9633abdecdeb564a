package util;

import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONObject;

import app.friends.App;
import app.friends.ServerApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Renews the session when a web page was sent to a login redirect: logs in again with the stored
 * name, password and token, then tells the web views ("async_token_updated", and "wb_rld" for the
 * web dialogs) to load again with the new cookie.
 */
public class RefreshTask extends AsyncTask<String, Void, JSONObject> {
   @Override
   protected JSONObject doInBackground(String... params) {
      try {
         return ServerApi.login(App.prefs.getName(), App.prefs.getPassword(), App.prefs.getToken());
      } catch (Exception e) {
         return null;
      }
   }

   @Override
   protected void onPostExecute(JSONObject result) {
      if (result == null || !"success".equals(result.optString("status"))) return;
      LocalBroadcastManager lb = LocalBroadcastManager.getInstance(App.getContext());
      lb.sendBroadcast(new Intent("async_token_updated"));
      lb.sendBroadcast(new Intent("wb_rld"));
   }
}
