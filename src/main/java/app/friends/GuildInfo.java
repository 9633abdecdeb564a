package app.friends;

import org.json.JSONObject;

/**
 * The hero's state: the hero object of the server's last reply.
 */
public class GuildInfo {
   private JSONObject data = new JSONObject();

   /** Takes the hero object of a /mob/hero reply. */
   public void update(JSONObject hero) {
      data = hero == null ? new JSONObject() : hero;
   }

   public String getString(String key) { return data.optString(key, ""); }

   public int getInt(String key) { return data.optInt(key, 0); }

   public boolean getBoolean(String key) { return data.optBoolean(key, false); }

   /** The god's name, which the messages' "from" fields carry. */
   public String getName() { return getString("godname"); }

   public boolean isDmo() { return getBoolean("dmo"); }

   public int getGroupId() { return getInt("g"); }
}
