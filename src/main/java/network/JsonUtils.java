/*
 * Converts nested Maps and Lists into org.json objects and arrays by recursion. Map keys become
 * strings through String.valueOf, so a null key becomes "null". A null value becomes
 * JSONObject.NULL, so the slot is kept. Other values are returned unchanged.
 */
package network;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class JsonUtils {
   /** Maps become JSONObjects and lists JSONArrays, deeply; other values stay. */
   public static Object toJson(Object value) {
      try {
         if (value instanceof Map) {
            JSONObject obj = new JSONObject();
            for (Map.Entry e : ((Map<?, ?>) value).entrySet()) {
               obj.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return obj;
         }
         if (value instanceof List) {
            JSONArray arr = new JSONArray();
            for (Object o : (List) value) arr.put(toJson(o));
            return arr;
         }
      } catch (org.json.JSONException e) {
         // JSONObject.put throws JSONException for a NaN or infinite number; the exception leaves
         // as an unchecked IllegalArgumentException.
         throw new IllegalArgumentException(e);
      }
      return value == null ? JSONObject.NULL : value;
   }
}
