package app.friends;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.JsonUtils;

/**
 * The hero's state: the hero object of the server's last reply.
 */
public class HeroState {
   private JSONObject data = new JSONObject();
   /** The hero's lists, as maps: diaryEntries is "diary", thirdEyeEntries (alias diary) "third_eye". */
   public ArrayList<Map> inventory = new ArrayList<Map>(), equipment = new ArrayList<Map>(),
         diaryEntries = new ArrayList<Map>(), thirdEyeEntries = new ArrayList<Map>(), diary = thirdEyeEntries,
         news = new ArrayList<Map>();
   public String mapState = "", progress = "";
   /** The god whose friend request (challenge) was last shown. */
   public String pendingFriend = "";
   /** The hero's skills and the pets in the ark, as maps. */
   public ArrayList<Map> skills = new ArrayList<Map>(), pets = new ArrayList<Map>();
   /** The side quest as [text, progress, header], empty when none; sideQuestNum its number text. */
   public ArrayList sideQuest;
   public String sideQuestNum;
   /** When the hero's state last came from the server; null before that. */
   public datetime.Timestamp date;
   /** The guild council's post count (the hero's "gc_cnt") and the count last seen ("gc_seen" pref). */
   public Integer councilPosts, councilPostsSeen;

   /** Takes the hero object of a /mob/hero reply. */
   public void update(JSONObject hero) {
      data = hero == null ? new JSONObject() : hero;
      date = new datetime.Timestamp();
      inventory = list("inventory");
      equipment = list("equipment");
      diaryEntries = list("diary");
      thirdEyeEntries = diary = list("third_eye");
      news = list("news");
      // New third-eye entries light the diary header until the third eye is opened.
      if (App.prefs != null && hasPending(thirdEyeEntries)) App.prefs.putBoolean("diary_i_is_new", true);
      skills = list("skills");
      pets = list("pets");
      sideQuest = list("side_quest");
      sideQuestNum = getString("side_quest_num");
      mapState = getString("map_state");
      progress = getString("progress");
      if (data.has("gc_cnt")) councilPosts = getInt("gc_cnt");
      if (councilPostsSeen == null && App.prefs != null) councilPostsSeen = App.prefs.getInteger("gc_seen");
   }

   /** null when absent (as getStr); a JSON null reads "null". */
   public String getString(String key) { return getStr(key); }

   public int getInt(String key) { return data.optInt(key, 0); }

   public boolean getBoolean(String key) { return data.optBoolean(key, false); }

   /** The god's name, which the messages' "from" fields carry. */
   public String getName() { return data.optString("godname", ""); }

   public boolean isDmo() { return getBoolean("dmo"); }

   public int getGroupId() { return getInt("g"); }

   /** The hero's guild ("clan"). */
   public String getGuildName() { return getString("clan"); }

   /** The account is a quick start whose registration is unfinished. */
   public boolean needsRegistration() { return getBoolean("needs_reg"); }

   public boolean isRegistrationUnfinished() { return needsRegistration(); }

   public String getClanName() { return getGuildName(); }

   /** The title of a stat ("level", "t_level") from the hero's "titles"; null when none. */
   public String getTitle(String key) {
      JSONObject titles = data.optJSONObject("titles");
      return titles == null || !titles.has(key) ? null : titles.optString(key);
   }

   /** null when absent; a JSON null reads "null". */
   public String getStr(String key) { return data.has(key) ? data.optString(key) : null; }

   /** null when absent. */
   public Integer getInteger(String key) { return data.has(key) ? data.optInt(key) : null; }

   /** null when absent. */
   public Boolean getBool(String key) { return data.has(key) ? data.optBoolean(key) : null; }

   /** Whether the hero holds the field (the feedback types: diary, monster, trophy...). */
   public boolean hasData(String key) { return data.has(key); }

   public boolean hasValue(String key) { return hasData(key); }

   /** Whether a feature ("quest") is there: the hero holds its field. */
   public boolean isAvailable(String key) { return hasValue(key); }

   public boolean hasGodpower(Integer needed) { return needed != null && getInt("godpower") >= needed; }

   /** Godpower: canAfford, hasEnough and canSpend are the same check (the heat dialog's). */
   public boolean canAfford(Integer price) { return hasGodpower(price); }

   public boolean hasEnough(Integer godpower) { return hasGodpower(godpower); }

   public boolean canSpend(Integer godpower) { return hasGodpower(godpower); }

   /** What the web pages' dm() gets first: the godpower and whether it covers cost. */
   public JSONObject getMapParam(int cost) {
      JSONObject p = new JSONObject();
      try {
         p.put("godpower", getInt("godpower")).put("enough", hasGodpower(cost));
      } catch (JSONException e) {
      }
      return p;
   }

   public JSONObject serialize(int cost) { return getMapParam(cost); }

   /** Gold: the sign's price (the diary tab's check). */
   public boolean hasGold(Integer price) { return getInt("gold") >= price; }

   /** Whether any entry is marked "new". */
   public boolean hasPending(List<Map> entries) {
      for (Map e : entries) if (Boolean.TRUE.equals(e.get("new"))) return true;
      return false;
   }

   public void clearFriendRequest(String name) {
      if (pendingFriend.equals(name)) pendingFriend = "";
      if (java.util.Objects.equals(getString("chf_pending"), name)) data.remove("chf_pending");
   }

   /** Marks the diary's voice entry as voted on. */
   public void markVoted(String voiceId) {
      for (Map e : diaryEntries) if (voiceId != null && voiceId.equals(e.get("voice_id"))) e.put("voted", true);
   }

   /** The player info the travel map sends as JSON; null when it isn't a JSON object. */
   public HashMap parsePlayerInfo(String json) {
      try {
         return (HashMap) JsonUtils.fromJson(new JSONObject(json));
      } catch (JSONException | NullPointerException e) {
         return null;
      }
   }

   private ArrayList<Map> list(String key) {
      try {
         Object l = JsonUtils.fromJson(data.optJSONArray(key));
         return l instanceof ArrayList ? (ArrayList<Map>) l : new ArrayList<Map>();
      } catch (JSONException e) {
         return new ArrayList<Map>();
      }
   }
}
