package app.friends;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The phrases the god has sent to the hero, newest first, kept in the prefs apart for arena
 * fights, dungeons and the rest, so the god-voice dialog offers those of the hero's situation.
 */
public class Phrases {
   /** An arena fight wins over a dungeon: the fight is what the phrase was for. */
   private static String key(Boolean arenaFight, Boolean dungeon) {
      if (Boolean.TRUE.equals(arenaFight)) return "phrases_arena";
      return Boolean.TRUE.equals(dungeon) ? "phrases_dungeon" : "phrases";
   }

   public List<String> getPhrases(Boolean arenaFight, Boolean dungeon) {
      List<String> list = new ArrayList<String>();
      String json = App.prefs.getString(key(arenaFight, dungeon));
      if (json.length() == 0) return list;
      try {
         JSONArray a = new JSONArray(json);
         for (int i = 0; i < a.length(); i++) list.add(a.getString(i));
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return list;
   }

   /** A phrase said again moves to the top. */
   public void addPhrase(String phrase, Boolean arenaFight, Boolean dungeon) {
      List<String> list = getPhrases(arenaFight, dungeon);
      list.remove(phrase);
      list.add(0, phrase);
      save(list, arenaFight, dungeon);
   }

   public void removePhrase(String phrase, Boolean arenaFight, Boolean dungeon) {
      List<String> list = getPhrases(arenaFight, dungeon);
      list.remove(phrase);
      save(list, arenaFight, dungeon);
   }

   private void save(List<String> list, Boolean arenaFight, Boolean dungeon) {
      App.prefs.putString(key(arenaFight, dungeon), new JSONArray(list).toString());
   }
}
