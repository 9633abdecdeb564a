package app.friends;

import java.util.Map;

import org.json.JSONObject;

/**
 * ServerApi's calls under the names the hero tab uses.
 */
public class ApiClient {
   /** The arena fight log: wins and losses per opponent. */
   public static JSONObject loadWinLoss() { return ServerApi.getArenaFightLogs(); }

   public static JSONObject sendAction(String action) { return ServerApi.godCommandSimple(action); }

   public static JSONObject sendActionWithArgs(String action, Map args) { return ServerApi.godCommand(action, args); }

   public static JSONObject loadTraderOrders() { return ServerApi.getOrders(); }

   public static JSONObject loadLab() { return ServerApi.loadLab(); }

   public static JSONObject loadDungeonMap(String cmd, java.util.HashMap locations) { return ServerApi.setDmapLocation(cmd, locations); }

   public static JSONObject loadUpgrades(String cmd, String t) { return ServerApi.upgradeData(cmd, t); }
}
