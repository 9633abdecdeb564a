package app.friends;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Sends one stats line to the server off the main thread: execute(tag, text), as ServerApi.sendSlg.
 */
public class SendStatsTask extends AsyncTask<String, Void, JSONObject> {
   @Override
   protected JSONObject doInBackground(String... params) {
      return ServerApi.sendSlg(params[0], params[1]);
   }
}
