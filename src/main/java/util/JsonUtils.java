/*
 * Converts org.json values into plain Java collections: fromJson walks objects and arrays
 * recursively, toList and toMap only cast its result, and jsonToList and listToJson map flat
 * string arrays to and from List<String>.
 */
package util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class JsonUtils {
   /** JSONObjects become HashMaps and JSONArrays ArrayLists, deeply; JSON null becomes null. */
   public static Object fromJson(Object json) throws JSONException {
      if (json instanceof JSONObject) {
         JSONObject obj = (JSONObject) json;
         HashMap map = new HashMap();
         for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // obj.get yields JSONObject.NULL for a JSON null, which the recursive call turns into
            // a real null value stored under that key.
            map.put(key, fromJson(obj.get(key)));
         }
         return map;
      }
      if (json instanceof JSONArray) {
         JSONArray arr = (JSONArray) json;
         ArrayList list = new ArrayList();
         for (int i = 0; i < arr.length(); i++) list.add(fromJson(arr.get(i)));
         return list;
      }
      return json == JSONObject.NULL ? null : json;
   }

   /** The array as a list, deeply (see fromJson). */
   public static ArrayList toList(JSONArray arr) throws JSONException {
      return (ArrayList) fromJson(arr);
   }

   public static HashMap toMap(JSONObject obj) throws JSONException {
      return (HashMap) fromJson(obj);
   }

   public static List<String> jsonToList(JSONArray arr) throws JSONException {
      List<String> list = new ArrayList<String>();
      // Unlike toList this does not recurse; each element is read with getString.
      for (int i = 0; i < arr.length(); i++) list.add(arr.getString(i));
      return list;
   }

   public static JSONArray listToJson(List<String> list) {
      return new JSONArray(list);
   }
}
