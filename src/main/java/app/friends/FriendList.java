/*
 * Keeps the signed-in user's friends as a map from name to a friend map, plus an ordered list for
 * display, loaded at construction from a JSON string in prefs or a serialized file and written
 * back by saveCache. Public actions put a command code and its arguments into a Bundle and run
 * FriendCommandTask, which calls ServerApi off the main thread; its onPostExecute then merges
 * fetched friends or shows a toast. A full fetch goes through mergeFriendList and a page fetch
 * through sortAndStoreFriends. Changes are announced as local broadcasts, and the requestInFlight
 * and refreshPending flags hold back new fetches until a reply is handled.
 */
package app.friends;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import datetime.DateCalc;
import datetime.Timestamp;
import util.JsonUtils;
import util.TimeUtils;
import util.ToastUtils;

public class FriendList {

   /**
    * Command codes carried under "cmd" in each task Bundle. The task compares these boxed codes
    * with == in places, which depends on Integer.valueOf returning shared instances for values
    * from -128 to 127, so new codes must stay in that range.
    */
   private final Integer cmdFetch = 1;
   private final Integer cmdForceFetch = 2;
   private final Integer cmdAccept = 3;
   private final Integer cmdBlock = 4;
   private final Integer cmdFetchPage = 5;
   private final Integer cmdDecline = 6;
   private final Integer cmdPin = 7;
   private final Integer cmdInviteMonster = 8;
   private final Integer cmdUnfriend = 9;
   private final Integer cmdClearHistory = 10;

   /**
    * Name to friend map; entries use "name", "p" (any non-null value means pinned), "msg" with
    * "id", "from", "read" and "sent_at", and the local "is_new" flag. saveCache Java-serializes
    * the whole map.
    */
   private HashMap friendsByName;
   /**
    * Display order: sorted by sortAndStoreFriends, but set to the server's order by
    * mergeFriendList. It is replaced and never edited, so a list a caller holds does not change
    * under it.
    */
   public ArrayList friends;
   /**
    * True after resetState; mergeFriendList and the file load set it false. maybeFetchPage fetches
    * no page while it is true, so a full merge must come first.
    */
   public Boolean changed;
   /**
    * Mid of the last applied fetch, -1 before any. savedMid is the value last persisted, and
    * saveCache writes only when the two differ. midCount is the count last reported to
    * maybeFetchPage.
    */
   private Integer midCursor;
   private Integer savedMid;
   private Integer midCount;
   /**
    * Friends with a non-null "p", used to widen page limits in maybeFetchPage.
    */
   private Integer pinnedCount;
   /**
    * Set by maybeFetchPage and forceRefresh and cleared in onPostExecute; while it is set, neither
    * of them sends another request.
    */
   private Boolean requestInFlight;
   /** While a refreshFriends fetch is on its way (the friends tab shows it as loading). */
   public Boolean refreshPending;

   FriendList(){
      friendsByName = new HashMap();
      friends = new ArrayList();
      resetState();

      // cacheKey needs a user name, so without one nothing loads and every field keeps its reset
      // value.
      String userName = App.prefs.getUserName();
      if ((userName != null && userName.length() > 0)){
         // A JSON copy in prefs takes priority; once applied it is removed, so later starts read
         // the serialized file instead.
         String jsonString = App.prefs.getString(this.cacheKey());
         String key = this.cacheKey();
         if (jsonString != null && jsonString.length() > 0){
            try {
               JSONArray friendsJson = new JSONArray(jsonString);
               // Passes no mid and no force, so no completion broadcast is sent, and the list
               // keeps the server order.
               this.applyFriendsJson(friendsJson, false, null, false);
               App.prefs.remove(this.cacheKey());
            } catch (JSONException e){
               e.printStackTrace();
            }
         } else {
            FileInputStream fis = null;
            try {
               // A missing file only means nothing was cached yet, so FileNotFoundException is
               // passed over quietly.
               fis = App.context.openFileInput(key);

               ObjectInputStream ois;
               ois = new ObjectInputStream(fis);
               friendsByName = (HashMap)ois.readObject();
               // An empty list merges nothing; the call just rebuilds the sorted list and
               // pinnedCount from the loaded map and broadcasts. Clearing changed afterwards lets
               // page fetches start from this cache.
               this.sortAndStoreFriends(new ArrayList(), false);
               changed = false;
               ois.close();
               fis.close();

            } catch (OptionalDataException e){
               e.printStackTrace();
            } catch (ClassNotFoundException e){
               e.printStackTrace();
            } catch (FileNotFoundException e){
               // pass
            } catch (IOException e){
               e.printStackTrace();
            }
         }
         // Cursor and savedMid start equal, so saveCache writes nothing until a fetch moves the
         // cursor.
         this.savedMid = this.midCursor = App.prefs.getInteger(String.format("%s_mid",key));
         this.midCount = App.prefs.getInteger(String.format("%s_midn",key));
      }
   }

   /**
    * Shared by the constructor and clearAll. -1 marks no mid or count known yet, and changed
    * starts true so that no page is fetched before a full merge.
    */
   private void resetState(){
      this.midCursor = -1;
      this.midCount = -1;
      this.pinnedCount = 0;
      this.requestInFlight = false;
      this.refreshPending = false;
      this.changed = true;
      this.savedMid = -1;
   }


   /**
    * Converts the array with JsonUtils and then merges it; sortAndStore picks the page path (add
    * and re-sort) over the full path (replace). When a mid is given and differs from the cursor,
    * the cursor moves and "friends_update_completed" is sent: with cursor 40, mid 42 sends it and
    * sets 42, while mid 40 sends it only if forced. A JSONException from the conversion leaves all
    * state as it was.
    */
   private void applyFriendsJson(JSONArray friendsJson, Boolean forced, Integer mid, boolean sortAndStore){
      try{
         ArrayList parsedFriends = (ArrayList)JsonUtils.fromJson(friendsJson);

         if (sortAndStore){
            this.sortAndStoreFriends(parsedFriends, forced);
         } else {
            this.mergeFriendList(parsedFriends, forced);
         }

         Boolean allDone = false;

         if (mid != null){
            if (this.midCursor == null || !this.midCursor.equals(mid)){
               allDone = true;
            }
            this.midCursor = mid;
         }

         if ((forced != null && forced) || allDone){
            Intent intent = new Intent("friends_update_completed");
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
         }
      } catch (JSONException e){
         e.printStackTrace();
      }
   }

   /**
    * False when the friend is unknown or has no "is_new" flag.
    */
   public boolean isNew(String friendName){
      if (this.friendsByName != null){
         Map fData = (Map)this.friendsByName.get(friendName);
         if (fData != null){
            Boolean isNew = (Boolean)fData.get("is_new");
            if (isNew != null)
               return isNew;
         }
      }
      return false;
   }
   public Boolean hasPin(String friendName){
      // Any non-null "p" counts as pinned; its value is not read.
      if (this.friendsByName.get(friendName) != null && ((Map)this.friendsByName.get(friendName)).get("p") != null){
         return true;
      }
      return false;
   }
   /**
    * Changes the stored map in place, with no broadcast. mergeFriendList keeps that map while the
    * friend's server data is unchanged, so the cleared flag survives.
    */
   public void clearNew(String friendName){
      if (this.friendsByName == null)
         return;
      Map fData = (Map)this.friendsByName.get(friendName);
      if (fData == null)
         return;
      fData.put("is_new",false);
   }

   public void saveCache(){
      // Writes only when the cursor moved since the last save, so repeated calls with no new fetch
      // do nothing.
      if (this.midCursor != this.savedMid){
         FileOutputStream fos = null;
         try {
            // Private file named by cacheKey, the same name the constructor opens.
            fos = App.context.openFileOutput(this.cacheKey(), App.context.MODE_PRIVATE);

            ObjectOutputStream oos;
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this.friendsByName);
            oos.close();
            fos.close();

         } catch (FileNotFoundException e){
            e.printStackTrace();
         } catch (IOException e){
            e.printStackTrace();
         }
         // save mid and midn
         App.prefs.putInteger(String.format("%s_mid",this.cacheKey()),this.midCursor);
         App.prefs.putInteger(String.format("%s_midn",this.cacheKey()),this.midCount);
         // savedMid is updated even if the file write failed, since those exceptions are only
         // printed.
         this.savedMid = this.midCursor;
      }
   }

   private String cacheKey(){
      // Lowercased with App.locale so one user's cache is shared whatever the case of the name;
      // throws if the user name is null.
      return String.format("fr_upd_%s", App.prefs.getUserName().toLowerCase(App.locale));
   }

   public void pinFriend(String name, Boolean pinned){
      // The reply comes back as a "pinned_finished" broadcast carrying the name and the requested
      // pin value.
      Bundle b = new Bundle();
      b.putString("friend_name",name);
      b.putBoolean("p",pinned);
      b.putInt("cmd",this.cmdPin);
      FriendCommandTask task = new FriendCommandTask();
      task.execute(b);
   }

   public void unfriend(String name){
      Bundle b = new Bundle();
      b.putString("friend_name",name);
      b.putInt("cmd",this.cmdUnfriend);
      FriendCommandTask task = new FriendCommandTask();
      task.execute(b);
   }

   public void cacheFriendsJson(JSONArray friendsJson){
      // A short-lived cache, separate from the per-user file: the JSON under "fr_chf" and the time
      // in seconds under "fr_chft".
      App.prefs.putString("fr_chf", friendsJson.toString());
      App.prefs.putLong("fr_chft", new Long(System.currentTimeMillis() / 1000));
   }

   /** The challenge pick's favorites (past opponents) go through the same cache. */
   public void setFavorites(JSONArray favorites){
      // Writes the same two prefs keys as cacheFriendsJson, so favorites and cached friends JSON
      // overwrite each other, and getFavorites reads back whichever came last.
      cacheFriendsJson(favorites);
   }

   public JSONArray getFavorites(){
      return loadCachedFriendsJson();
   }

   public void declineRequest(String name){
      Bundle b = new Bundle();
      b.putString("friend_name",name);
      b.putInt("cmd",this.cmdDecline);
      FriendCommandTask task = new FriendCommandTask();
      task.execute(b);
   }

   public boolean maybeFetchPage(Integer mid, Integer midCount){
      // No page fetch with an empty map, a request pending or an unchanged count.
      if (friendsByName == null || friendsByName.size() <= 0 || this.requestInFlight || this.midCount.equals(midCount))
         return false;
      // The count gap and the mid gap, each widened by the pinned friends, must agree. With count
      // 20 to 23, cursor 50, mid 53 and 2 pinned, both are 5, so five friends are asked for; mid
      // 56 would give 8 against 5 and fetch nothing.
      int expectedLim = midCount - this.midCount + this.pinnedCount;
      int expectedCount = mid - this.midCursor + this.pinnedCount;
      // Stored before the checks below, so a refused call still takes the new count, and the same
      // count next time returns at the first test.
      this.midCount = midCount;
      // A limit of zero or less, or of 10 or more, is not fetched as a page.
      if (this.changed || expectedLim <= 0 || expectedLim != expectedCount || expectedLim >= 10){
         return false;
      }

      this.requestInFlight = true;
      Bundle b = new Bundle();
      b.putInt("cmd",this.cmdFetchPage);
      b.putInt("mid", mid);
      b.putInt("limit", expectedLim);
      FriendCommandTask task = new FriendCommandTask();
      task.execute(b);
      return true;
   }

   public void forceRefresh(Integer mid){
      // Nothing to do when the cursor already equals mid or another request is pending.
      if (this.midCursor.equals(mid) || this.requestInFlight)
         return;
      this.requestInFlight = true;
      Bundle b = new Bundle();
      b.putInt("cmd",this.cmdForceFetch);
      b.putInt("mid",mid);
      FriendCommandTask task = new FriendCommandTask();
      task.execute(b);
   }

   public JSONArray loadCachedFriendsJson(){
      // Used for 300 seconds: saved at 1000 and read at 1299 returns the array, while a read at
      // 1300 returns null.
      Long updatedAt = App.prefs.getLong("fr_chft");
      if (updatedAt != null){
         String cachedFriendsJson = App.prefs.getString("fr_chf");
         if (cachedFriendsJson != null && cachedFriendsJson.length() > 0){
            Long diff = (System.currentTimeMillis() / 1000L) - updatedAt;
            if (diff < 300){
               try {
                  return new JSONArray(cachedFriendsJson);
               } catch (JSONException e){
                  e.printStackTrace();
               }
            }
         }
      }
      return null;
   }

   public void clearAll(){
      // Drops the in-memory list and the short-lived prefs cache; the per-user file and the mid
      // prefs written by saveCache stay.
      this.friendsByName = new HashMap();
      this.friends = new ArrayList();
      this.resetState();
      App.prefs.remove("fr_chf");
      App.prefs.remove("fr_chft");
   }

   public void acceptFriend(String name){
      // kick ourselves off
      Bundle b = new Bundle();
      b.putString("friend_name",name);
      b.putInt("cmd",this.cmdAccept);
      FriendCommandTask task = new FriendCommandTask();
      task.execute(b);
   }

   // The names the friends tab uses.
   public void remove(String name){ unfriend(name); }

   public void block(String name){ blockFriend(name); }

   public void setPinned(String name, Boolean pinned){ pinFriend(name, pinned); }

   public void markRead(String name){ clearNew(name); }

   /** Deletes the messages with the friend, who stays a friend. */
   public void clearHistory(String name){
      // The delete loop runs in the task; only a failure shows anything, the generic error toast.
      Bundle b = new Bundle();
      b.putString("friend_name",name);
      b.putInt("cmd",this.cmdClearHistory);
      FriendCommandTask task = new FriendCommandTask();
      task.execute(b);
   }

   public void blockFriend(String name){
      // kick ourselves off
      Bundle b = new Bundle();
      b.putString("friend_name",name);
      b.putInt("cmd",this.cmdBlock);
      FriendCommandTask task = new FriendCommandTask();
      task.execute(b);
   }

   public void refreshFriends(){
      // kick ourselves off
      if (!this.refreshPending){
         this.refreshPending = true;
         Bundle b = new Bundle();
         b.putInt("cmd",this.cmdForceFetch);
         FriendCommandTask task = new FriendCommandTask();
         task.execute(b);
      }
   }

   private void broadcastFriendsUpdate(){
      // Whole-list change, sent after any change to the friends or on a forced fetch.
      Intent intent = new Intent("friends_update");
      LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
   }

   private void broadcastFriendUpdate(String name){
      // Per-friend change; receivers get the name from the "name" extra.
      Intent intent = new Intent("friend_update");
      intent.putExtra("name",name);
      LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
   }

   public Boolean hasFriend(String name){
      if (this.friendsByName.get(name) != null){
         return true;
      } else {
         return false;
      }
   }

   private void mergeFriendList(ArrayList fList, Boolean forced){
      Boolean chg = false; // should we just use this.changed?
      ArrayList broadcast = new ArrayList();
      HashMap nFriendsHash = new HashMap();
      // Cleared at the start, so after any merge, changed or not, page fetches are allowed.
      this.changed = chg;
      Integer pCount = 0;
      // Lowercased so that a message whose "from" is the current player, in any case, is never
      // marked new.
      String currentPlayer = App.player.getName().toLowerCase();

      // First fill: an empty list receiving more than one friend sends only the list broadcast,
      // not one per friend. Receiving a single friend still broadcasts that friend.
      Boolean wasEmpty = (this.friends.size() == 0 && fList.size() > 1);
      // A size change alone counts as a change. Friends missing from fList never enter
      // nFriendsHash, so removals depend on this.
      if (fList.size() != this.friends.size()){
         chg = true;
      }

      int fListSize = fList.size();
      for (int i = 0; i < fListSize; i++){
         Map item = (Map)fList.get(i);
         String friendName = (String)item.get("name");
         Map storedFriend = (Map)this.friendsByName.get(friendName);
         // Pins are counted over the incoming list only.
         if (item.get("p") != null)
            pCount++;
         if (storedFriend != null){
            Boolean itemChanged = false;
            Map storedMsg = (Map)storedFriend.get("msg");
            Map newMsg = (Map)item.get("msg");
            Boolean oldMsgRead = false;
            Boolean newMsgRead = false;
            if (storedMsg != null)
               oldMsgRead = (Boolean)storedMsg.get("read");
            if (newMsg != null)
               newMsgRead = (Boolean)newMsg.get("read");

            // check if the pin changed
            if ((storedFriend.get("p") == null && item.get("p") != null) ||
                  (storedFriend.get("p") != null && item.get("p") == null)){
               itemChanged = true;
               // for pins, we don't rebroadcast so preserve
               // is_new state
               if (storedFriend.get("is_new") != null)
                  item.put("is_new", storedFriend.get("is_new"));
            }

            if (storedMsg == null && newMsg != null){ // new thing
               itemChanged = true;
               // A missing "read" counts as unread. The friend is broadcast even when the message
               // is the player's own.
               String fromName = (String)newMsg.get("from");
               Boolean read = (Boolean)newMsg.get("read");
               if (!fromName.toLowerCase().equals(currentPlayer) && read == null)
                  item.put("is_new", true);
               broadcast.add(friendName);
            } else if (storedMsg != null && newMsg == null){ // message removed
               itemChanged = true;
            } else if (storedMsg != null && newMsg != null){ // compare
               // The stored id is compared with equals, so a stored message must carry an id.
               Integer nMessageId = (Integer)newMsg.get("id");
               if (!storedMsg.get("id").equals(nMessageId)){ // different message
                  itemChanged = true;
                  if (!((String)newMsg.get("from")).toLowerCase().equals(currentPlayer) && newMsgRead == null){
                     item.put("is_new", true);
                  }
                  broadcast.add(friendName);
               } else {
                  if (newMsgRead != null){ // check if we should rebroadcast
                     // Same message, so the read state decides. Stored null and new true marks a
                     // change and clears is_new; stored true and new false marks a change and sets
                     // is_new with a broadcast.
                     if (oldMsgRead != null){
                        if (newMsgRead != oldMsgRead){
                           // definitely changed
                           itemChanged = true;
                        }
                     }
                     if (newMsgRead && (oldMsgRead == null || newMsgRead != oldMsgRead)){
                        // message was read
                        itemChanged = true;
                        item.put("is_new",false);
                     } else if (!(newMsgRead && oldMsgRead)) {
                        // not read yet
                        item.put("is_new", true);
                        broadcast.add(friendName);
                     } 
                  }
               }
            }
            // Unchanged friends keep their stored map, so local flags such as a cleared is_new
            // carry over.
            if (itemChanged){
               chg = true;
               nFriendsHash.put(friendName,item);
            } else
               nFriendsHash.put(friendName,storedFriend);
         } else {
            chg = true;
            Map msg = (Map)item.get("msg");
            if (msg != null){
               Boolean wasRead = (Boolean)msg.get("read");
               // For a friend not seen before, a message within 90 of now by DateCalc's measure
               // and not read is marked new unless the player sent it. An older or read one is
               // marked not new.
               long elapsed = DateCalc.between(TimeUtils.parse((String)msg.get("sent_at")),new Timestamp())
                  .getValue();
               if (elapsed <= 90 && (wasRead == null || !wasRead)){
                  if (!((String)msg.get("from")).toLowerCase().equals(currentPlayer)){
                     // chg was set true just above, so this stores true.
                     item.put("is_new", chg);
                  }
               } else {
                  item.put("is_new", false);
               }
            }
            nFriendsHash.put(friendName, item);
            if (!wasEmpty)
               broadcast.add(friendName);
         }
      }

      // On a change the incoming list becomes friends in server order, unsorted, and the list
      // broadcast goes out before the per-friend ones. With no change, only a forced fetch sends
      // the list broadcast.
      if (chg){
         this.friendsByName = nFriendsHash;
         this.friends = fList;
         this.pinnedCount = pCount;
         this.broadcastFriendsUpdate();
         for (String s : (ArrayList<String>)broadcast){
            this.broadcastFriendUpdate(s);
         }
      } else {
         if (forced != null && forced){
            this.broadcastFriendsUpdate();
         }
      }
   }


   /**
    * One server command per execute. doInBackground runs off the main thread and returns a map
    * with "cmd", the "response" if any, and extras for the command. onPostExecute runs on the main
    * thread and applies that map to this FriendList's fields.
    */
   private class FriendCommandTask extends AsyncTask<Bundle, Void, Map> {
      protected Map doInBackground(Bundle... bundle){
         Bundle b = bundle[0];
         Map ret = new HashMap();

         Integer ftype = b.getInt("cmd");
         if (ftype == cmdForceFetch){
            // A forced fetch runs as a plain fetch flagged "forced", so onPostExecute handles both
            // alike.
            ftype = cmdFetch;
            ret.put("forced", true);
         }
         JSONObject response = null;

         if (ftype == cmdFetch){
            // Passes -1 where a page fetch passes its computed limit.
            response = ServerApi.getFriends(-1);
            // Bundle.getInt gives 0 when no "mid" was put, as from refreshFriends, so that fetch
            // moves the cursor to 0.
            ret.put("mid",b.getInt("mid"));
         } else if (ftype == cmdAccept){
            String fn = b.getString("friend_name");
            // Accept and decline both call deleteFriend, differing only in the flag.
            response = ServerApi.deleteFriend(fn, true);
         } else if (ftype == cmdDecline){
            String fn = b.getString("friend_name");
            response = ServerApi.deleteFriend(fn, false);
         } else if (ftype == cmdUnfriend){
            String fn = b.getString("friend_name");
            response = ServerApi.deleteFriendByName(fn, false);
         } else if (ftype == cmdBlock){
            String fn = b.getString("friend_name");
            // Blocking is sent as ServerApi.deleteMsgsFriend.
            response = ServerApi.deleteMsgsFriend(fn);
         } else if (ftype == cmdClearHistory){
            // The newest page of messages, each deleted by its id, until a page comes empty.
            String fn = b.getString("friend_name");
            response = ServerApi.getMsgForFriend(fn, 1);
            JSONArray msgs = response == null ? null : response.optJSONArray("msgs");
            while (msgs != null && msgs.length() > 0){
               // Stops early if a delete returns null. After a full page the first page is read
               // again, since deleted messages leave it. For example, three deletes succeed, the
               // next page comes back empty, and that reply is the one onPostExecute judges.
               for (int i = 0; i < msgs.length() && response != null; i++)
                  response = ServerApi.deleteMsg(msgs.optJSONObject(i).optInt("id"));
               // A refused delete would come back on the next page: it ends the clearing.
               if (response == null || !response.optString("status").equals("success")) break;
               response = ServerApi.getMsgForFriend(fn, 1);
               msgs = response == null ? null : response.optJSONArray("msgs");
            }
         } else if (ftype == cmdFetchPage){
            response = ServerApi.getFriends(b.getInt("limit"));
            ret.put("mid",b.getInt("mid"));
         } else if (ftype == cmdPin){
            String fName = b.getString("friend_name");
            Boolean shouldPin = b.getBoolean("p");
            response = ServerApi.pinFriend(fName, shouldPin);
            ret.put("friend_name",fName);
            ret.put("p", shouldPin);
         } else if (ftype == cmdInviteMonster){
            String monsterName = b.getString("monster_name");
            Map<String,String> params = new HashMap();
            params.put("value", monsterName);
            // Sent through godCommand with the name as "value"; its reply only feeds a toast.
            response = ServerApi.godCommand("invite_monster",params);
            ret.put("monster_name", monsterName);
         }

         // Recorded after the force mapping, so onPostExecute never sees cmdForceFetch.
         ret.put("cmd", ftype);

         if (response != null){
            ret.put("response", response);
         }

         // response could be dud, pass to post to handle
         return ret;
      }

      protected void onPostExecute(Map ret){
         if (ret != null){
            JSONObject response = (JSONObject)ret.get("response");
            Integer ftype = (Integer)ret.get("cmd");
            // A reply without "status" counts as "error".
            if (response != null && ftype != cmdInviteMonster){
               String status = response.optString("status","error");
               if (ftype == cmdFetch || ftype == cmdFetchPage){
                  if (status.equals("success")){
                     Boolean forced = (Boolean)ret.get("forced");
                     Integer mid = (Integer)ret.get("mid");
                     JSONArray f = response.optJSONArray("friends");
                     // Page fetches add to the map and re-sort it; full fetches replace it.
                     applyFriendsJson(f, forced, mid, ftype == cmdFetchPage);
                  }
               } else if (ftype.equals(cmdAccept) || ftype.equals(cmdDecline) ||
                     ftype.equals(cmdBlock) || ftype.equals(cmdClearHistory)){
                  // Success is silent and starts no refetch, so the list stays as it was until the
                  // next fetch.
                  if (!status.equals("success"))
                     ToastUtils.show (App.getAppContext(), App.getAppContext().getString(StringIds.genericError),
                           ToastUtils.Duration.Long);
               } else if (ftype.equals(cmdUnfriend)){
                  // Shows the server's "desc" text if it sent one, whether or not the call
                  // succeeded.
                  String desc = response.optString("desc", "");
                  if (desc.length() > 0)
                     ToastUtils.show (App.getAppContext(), desc, ToastUtils.Duration.Long);
               } else if (ftype.equals(cmdPin)){
                  String desc = response.optString("desc", "");
                  if (desc.length() > 0)
                     ToastUtils.show (App.getAppContext(), desc, ToastUtils.Duration.Long);
                  String friendName = (String)ret.get("friend_name");
                  Boolean p = (Boolean)ret.get("p");
                  Intent intent = new Intent("pinned_finished");
                  intent.putExtra("friend_name",friendName);
                  intent.putExtra("p", p);
                  LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
               }
               // Cleared for every non-invite reply, even a failed fetch, so the next fetch can go
               // out.
               requestInFlight = false;
               refreshPending = false;
            } else if (response != null && ftype == cmdInviteMonster){
               // Invites leave the fetch flags alone.
               String desc = response.optString("desc", "");
               if (desc.length() > 0)
                  ToastUtils.show (App.getAppContext(), desc, ToastUtils.Duration.Long);
            } else {
               // A null response shows the generic error, and also clears the flags so that the
               // next fetch can go out.
               ToastUtils.show (App.getAppContext(), App.getAppContext().getString(StringIds.genericError),
                     ToastUtils.Duration.Long);
               requestInFlight = false;
               refreshPending = false;
            }
         } else {
            ToastUtils.show (App.getAppContext(), App.getAppContext().getString(StringIds.genericError),
                  ToastUtils.Duration.Long);
         }
      }
   }

   public void inviteMonster(String monsterName){
      Bundle b = new Bundle();
      b.putString("monster_name", monsterName);
      b.putInt("cmd", cmdInviteMonster);
      FriendCommandTask task = new FriendCommandTask();
      task.execute(b);
   }


   /**
    * Page merge: adds or updates each incoming friend in friendsByName and never removes any,
    * broadcasting each one added or changed. It then rebuilds friends sorted from the whole map
    * and recounts pins. Here "from" is checked against the friend's own name, case-sensitively, to
    * decide is_new.
    */
   private void sortAndStoreFriends(ArrayList fList, Boolean forced){
      String currentPlayer = App.player.getName();
      Integer pCount = 0;

      for (int i = 0; i < fList.size(); i++){
         Map item = (Map)fList.get(i);
         String friendName = (String)item.get("name");
         Map storedFriend = (Map)this.friendsByName.get(friendName);
         if (storedFriend == null){
            Map msg = (Map)item.get("msg");
            if (msg != null){
               Boolean read = (Boolean)msg.get("read");
               // A new friend is marked not new only when its message is read; otherwise any
               // "is_new" sent by the server stays.
               if (read != null && read){
                  item.put("is_new",false);
               }
            }
            this.friendsByName.put(friendName,item);
            this.broadcastFriendUpdate(friendName);
         } else {
            Boolean chg = false; // should we just use this.changed?
            if ((storedFriend.get("p") == null && item.get("p") != null) ||
                  (storedFriend.get("p") != null && item.get("p") == null)){
               chg = true;
            }
            Map storedMsg = (Map)storedFriend.get("msg");
            Map newMsg = (Map)item.get("msg");
            if (storedMsg == null && newMsg != null){ // new thing
               String fromName = (String)newMsg.get("from");
               Boolean read = (Boolean)newMsg.get("read");
               if (fromName.equals(friendName) && read == null){
                  item.put("is_new", true);
               }
               chg = true;
            } else if (storedMsg != null && newMsg == null){
               chg = true;
            } else if (storedMsg != null && newMsg != null){
               Integer sMessageId = (Integer)storedMsg.get("id");
               Integer nMessageId = (Integer)newMsg.get("id");
               String fromName = (String)newMsg.get("from");
               Boolean read = (Boolean)newMsg.get("read");
               Boolean storedIsNew = (Boolean)storedFriend.get("is_new");
               // A stored unread flag holds until a newer message arrives. With stored id 7 marked
               // new, an unread incoming id 9 from the friend replaces it, while incoming id 7
               // keeps the stored entry unless the pin changed.
               if (storedIsNew != null && storedIsNew && read == null &&
                     fromName.equals(friendName)){
                  // Both ids must be present; a lower incoming id is ignored here.
                  if (nMessageId.intValue() > sMessageId.intValue()){
                     chg = true;
                     item.put("is_new",true);
                  }
               } else if (!sMessageId.equals(nMessageId)){ // different message
                  chg = true;
                  if (fromName.equals(friendName) && read == null){
                     item.put("is_new", true);
                  }
               }
            }
            if (chg){
               this.friendsByName.put(friendName, item);
               this.broadcastFriendUpdate(friendName);
            }
         }
      }
      // now sort and store in this.friends
      ArrayList f = new ArrayList();
      // Pins are counted over the whole map, not just the page.
      Set<Map.Entry<String, Map>> entries = this.friendsByName.entrySet();
      for (Map.Entry<String, Map> entry : entries){
         Map m = entry.getValue();
         f.add(m);
         if (m.get("p") != null)
            pCount++;
      }
      // Pinned friends come first; within each group, compareByLastMessage orders the rest.
      Collections.sort(f, new Comparator<Map>(){
            public int compare(Map n, Map b){
            if (b.get("p") != null && n.get("p") != null){
            return this.compareByLastMessage(n,b);
            } else if (b.get("p") == null && n.get("p") != null){
            return -1;
            } else if (b.get("p") != null && n.get("p") == null){
            return 1;
            }
            return this.compareByLastMessage(n,b);
            }
            // A friend with a message sorts before one without. Between two messages, one with
            // sent_at comes first, and comparing b's time with n's reverses Timestamp's natural
            // order. When neither friend has a message, names sort ascending.
            private int compareByLastMessage(Map n, Map b){
            Map bl = (Map)b.get("msg");
            Map nl = (Map)n.get("msg");
            if (bl != null && nl != null){
            if (bl.get("sent_at") == null && nl.get("sent_at") != null){
            return -1;
            } else if (bl.get("sent_at") != null && nl.get("sent_at") == null){
            return 1;
            }

            String bls = (String)bl.get("sent_at");
            Timestamp nls = TimeUtils.parse((String)nl.get("sent_at"));
            return TimeUtils.parse(bls).compareTo(nls);
            } else if (nl == null && bl != null){
            return 1;
            } else if (bl == null && nl != null){
            return -1;
            }
            // neither has last chat
            String bn = (String)b.get("name");
            return ((String)n.get("name")).compareTo(bn);
            }
            });
      // Create as fL from
      // above f
      ArrayList fL = new ArrayList();
      // A fresh list is assigned, so a list a caller already holds does not change.
      for (int i = 0; i < f.size(); i++){
         fL.add((Map)f.get(i));
      }
      this.friends = fL;
      this.pinnedCount = pCount;
      this.broadcastFriendsUpdate();
   }

}
