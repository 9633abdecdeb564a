package app.friends;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONObject;

import util.ToastUtils;

/**
 * Challenges the friend in the bundle's "godname" to a duel (the god command "chf", as the
 * challenge pick sends it) and shows the server's answer.
 */
public class ChallengeFriendTask extends AsyncTask<Bundle, Void, JSONObject> {
   @Override
   protected JSONObject doInBackground(Bundle... args) {
      HashMap params = new HashMap();
      params.put("opp", args[0].getString("godname"));
      return ServerApi.godCommand("chf", params);
   }

   @Override
   protected void onPostExecute(JSONObject response) {
      String text = response == null ? App.getContext().getString(StringIds.connection_error)
            : response.optString("desc", "");
      if (text.length() > 0) ToastUtils.show(App.getContext(), text, ToastUtils.Duration.Long);
   }
}
