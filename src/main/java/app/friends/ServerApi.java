/*
 * Wraps game-server endpoints in static calls that build a small JSON request, send it through
 * HttpClient and return the parsed JSON reply, or null when the exchange fails. Most calls go
 * through postWithRetry or requestGet. These bracket the exchange with App.acquire/App.release,
 * and when the reply's status is "session_expired" they log in again through login and repeat the
 * request. The login calls (loginMob, loginToken, logout, registerAccount) post form fields
 * directly and RSA-encrypt credentials with AppConfig.rsaKey. On success, loginMob, loginToken and
 * logout pass the reply to applyLoginResponse, which updates App and App.prefs: server address,
 * push ids, the lbp threshold, warnings and similar values. A non-success login or logout status
 * also broadcasts a local "logout" intent.
 */
package app.friends;

import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import errors.NetworkException;
import errors.ServerException;
import network.Base64Decoder;
import network.HttpClient;
import network.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and only static methods. All shared state is read from or written to App,
 * App.prefs, AppConfig and DeviceInfo.
 */
public class ServerApi {
    /**
     * The body is a bare JSON array such as ["a","b"], not an object, and an empty list posts [].
     * The result comes from postWithRetry, so null covers network errors, unparseable replies and
     * a session that stays expired.
     */
    public static JSONObject sendHints(ArrayList<String> names)
    {
        JSONArray jsonArr = new JSONArray();
        for(String name: names)
        {
            jsonArr.put(name);
        }

        JSONObject ret = postWithRetry("/mob/hints", jsonArr.toString());
        return ret;
    }

    /**
     * Forwards to sendHints, so both names produce the same request to the same endpoint.
     */
    public static JSONObject getHints(ArrayList<String> names)
    {
        return sendHints(names);
    }

    /**
     * Uses the same bare-array body as sendHints, sent to the mark_hints endpoint.
     */
    public static JSONObject markHints(ArrayList<String> names)
    {
        JSONArray jsonArr = new JSONArray();
        for(String name: names)
        {
            jsonArr.put(name);
        }

        JSONObject ret = postWithRetry("/mob/mark_hints", jsonArr.toString());
        return ret;
    }

    /**
     * Posts {"t": v_type}. With a string key, put does not throw, so the empty catch leaves the
     * body as built.
     */
    public static JSONObject loadVoices(String v_type)
    {
        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("t", v_type);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/load_voices", reqJson.toString());
        return ret;
    }

    /**
     * A parameterless GET through requestGet. A session_expired reply triggers one relogin and one
     * repeated GET.
     */
    public static JSONObject getBlockedFriends()
    {
        JSONObject ret = requestGet("/mob/blocked_friends");
        return ret;
    }

    /**
     * The body pairs type under "t" with slg under "s".
     */
    public static JSONObject sendSlg(String type, String slg) {
        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("t", type);
            reqJson.put("s", slg);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/slg", reqJson.toString());
        return ret;
    }

    /**
     * Adds gcm_id only for a non-null, non-empty id. Otherwise the server receives an empty object
     * {}.
     */
    public static JSONObject testAndroidNotif(String gcm_id)
    {
        JSONObject reqJson = new JSONObject();
        try {
            if(gcm_id != null && gcm_id.length() > 0)
            {
                reqJson.put("gcm_id", gcm_id);
            }

        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/test_andr_notif", reqJson.toString());
        return ret;
    }

    /**
     * Names go into a nested array under "vt". For example, pack "p" with names [a, b] gives
     * {"t":"p","vt":["a","b"]}.
     */
    public static JSONObject saveVoices(String pack, List<String> names)
    {
        JSONArray vt_arr = new JSONArray();
        for(String name: names)
        {
            vt_arr.put(name);
        }
        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("t", pack);
            reqJson.put("vt", vt_arr);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/save_voices", reqJson.toString());
        return ret;
    }

    /**
     * Fetches the profile by GET, with requestGet's single relogin-and-retry on an expired
     * session.
     */
    public static JSONObject getProfile()
    {
        JSONObject res = requestGet("/mob/profile_android");
        return res;
    }

    /**
     * org.json's put with a null value removes the key, so a null id posts {} rather than
     * {"id":null}.
     */
    public static JSONObject getPlayerInfo(Integer id)
    {
        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("id", id);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/get_player_info", reqJson.toString());
        return ret;
    }

    public static JSONObject sendEmailConfirm()
    {
        JSONObject ret = requestGet("/mob/send_email_confirm");
        return ret;
    }

    /**
     * JsonUtils.toJson must return a JSONObject for the map, because the cast would otherwise
     * raise ClassCastException, which the JSONException catch does not handle. The group id from
     * App.playerState is added under "g" only when send_g is true.
     */
    public static JSONObject setPushSettings(HashMap vals, boolean send_g)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("push_settings", (JSONObject) JsonUtils.toJson(vals));
            if(send_g)
            {
                reqJson.put("g", App.playerState.getGroupId());
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/set_settings", reqJson.toString());
        return ret;
    }

    /**
     * Any value other than 1 sends numeric 0. postSingleField nests the object under
     * "hero_settings", so au=1 posts {"hero_settings":{"au":1}}. The null return is reached only
     * if building the inner object throws.
     */
    public static JSONObject setAutoUpdate(Integer au)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            if(au == 1)
            {
                reqJson.put("au", 1);
            }
            else
            {
                reqJson.put("au", 0);
            }

            return postSingleField("/mob/set_settings", "hero_settings", reqJson);
        } catch(JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public static JSONObject getGcBanned()
    {
        JSONObject ret = requestGet("/mob/gc_banned");
        return ret;
    }

    /**
     * Sends the zone string unchanged under "zone".
     */
    public static JSONObject setTimezone(String timezone)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("zone", timezone);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/set_timezone", reqJson.toString());
        return ret;
    }

    /**
     * Unlike setAutoUpdate, the flag is sent as the string "1" or "0", not as a number. Any value
     * but 1 maps to "0", and the result is nested under "hero_settings".
     */
    public static JSONObject setPhrasesEnabled(Integer f_enabled)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            if(f_enabled == 1)
            {
                reqJson.put("u_phr", "1");
            }
            else
            {
                reqJson.put("u_phr", "0");
            }

            return postSingleField("/mob/set_settings", "hero_settings", reqJson);
        } catch(JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same shape as setPhrasesEnabled, with the string flag under "voices" inside "hero_settings".
     */
    public static JSONObject setVoicesEnabled(Integer f_enabled)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            if(f_enabled == 1)
            {
                reqJson.put("voices", "1");
            }
            else
            {
                reqJson.put("voices", "0");
            }

            return postSingleField("/mob/set_settings", "hero_settings", reqJson);
        } catch(JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The path lies under /login, but the request still goes through requestGet and can trigger a
     * relogin.
     */
    public static JSONObject getSearchList()
    {
        JSONObject ret = requestGet("/login/search_list");
        return ret;
    }

    /**
     * sid is added only when since is non-null, and perms only when save_perms is true. Unlike
     * most siblings, a JSONException here is rethrown as a RuntimeException instead of being
     * swallowed.
     */
    public static JSONObject getGcMessages(Integer since, Boolean save_perms)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            if(since != null)
            {
                reqJson.put("sid", since.intValue());
            }

            if(save_perms == true)
            {
                reqJson.put("perms", true);
            }
        } catch(JSONException e) {throw new RuntimeException(e);}

        JSONObject ret = postWithRetry("/mob/gc_get_messages", reqJson.toString());
        return ret;
    }

    /**
     * The type argument is sent under the key "sid", next to the message under "msg".
     */
    public static JSONObject postGcMessage(Integer type, String message)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("sid", type);
            reqJson.put("msg", message);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/gc_post", reqJson.toString());
        return ret;
    }

    /**
     * Posts the friend's name under "name".
     */
    public static JSONObject deleteMsgsFriend(String fname)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("name", fname);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/delete_msgs_friend", reqJson.toString());
        return ret;
    }

    /**
     * postSingleField produces {"motto": motto}.
     */
    public static JSONObject setMotto(String motto)
    {
        JSONObject ret = postSingleField("/mob/set_motto", "motto", motto);
        return ret;
    }

    /**
     * The pin flag is sent as a JSON boolean, true or false, under "p".
     */
    public static JSONObject pinFriend(String name, boolean pin)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("name", name);
            reqJson.put("p", pin);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/pin_friend", reqJson.toString());
        return ret;
    }

    /**
     * The mutual flag is sent as a JSON boolean under "del", next to the name.
     */
    public static JSONObject deleteFriend(String from_name, boolean mutual)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("name", from_name);
            reqJson.put("del", mutual);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/delete_friend", reqJson.toString());
        return ret;
    }

    /**
     * Posts {"friend_name": from_name}.
     */
    public static JSONObject deleteBlockedFriend(String from_name)
    {
        return postSingleField("/mob/del_blocked_friend", "friend_name", from_name);
    }

    /**
     * Sends only {"name": from_name} to the delete_friend endpoint that deleteFriend also uses.
     */
    public static JSONObject deleteFriendByName(String from_name, boolean mutual)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("name", from_name);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/delete_friend", reqJson.toString());
        return ret;
    }

    /**
     * Posts the numeric id as {"id": msg_id}. A null id leaves the body empty.
     */
    public static JSONObject deleteMsg(Integer msg_id)
    {
        JSONObject ret = postSingleField("/mob/delete_msg", "id", msg_id);
        return ret;
    }

    public static JSONObject deletePart(String item_type)
    {
        JSONObject ret = postSingleField("/mob/delete_part", "item_type", item_type);
        return ret;
    }

    public static JSONObject renameShop(String name)
    {
        JSONObject ret = postSingleField("/mob/rename_shop", "name", name);
        return ret;
    }

    /**
     * The name goes under "u" and the reason under "m".
     */
    public static JSONObject gcBan(String name, String reason)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("u", name);
            reqJson.put("m", reason);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/gc_ban", reqJson.toString());
        return ret;
    }

    /**
     * Posts {"u": name} to the name-check endpoint.
     */
    public static JSONObject checkGcName(String name)
    {
        JSONObject ret = postSingleField("/mob/gn_check", "u", name);
        return ret;
    }

    public static JSONObject unbanGcUser(String name)
    {
        JSONObject ret = postSingleField("/mob/gc_unban", "u", name);
        return ret;
    }

    public static JSONObject renamePet(String name)
    {
        JSONObject ret = postSingleField("/mob/rename_pet", "name", name);
        return ret;
    }

    /**
     * The new id is always sent as gcm_id. The previous id is added as gcm_id_o only when it is
     * non-null and non-empty.
     */
    public static JSONObject notifyC2dm(String old_id, String id)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("gcm_id", id);
            if(old_id != null && old_id.length() > 0)
            {
                reqJson.put("gcm_id_o", old_id);
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/notify_c2dm", reqJson.toString());
        return ret;
    }

    /**
     * The text always goes under "c". The version key "v" is added only when version is non-null.
     */
    public static JSONObject fightNotify(String text, String version)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("c", text);

            if(version != null)
            {
                reqJson.put("v", version);
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/fight_notify", reqJson.toString());
        return ret;
    }

    /**
     * The body holds msg under "s" and tname under "c".
     */
    public static JSONObject sendTutorialNotice(String msg, String tname, String version)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("s", msg);

            reqJson.put("c", tname);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/tutn", reqJson.toString());
        return ret;
    }

    /**
     * Same pattern as notifyC2dm, with pk_id and pk_id_o as the keys.
     */
    public static JSONObject notifyPushkit(String old_id, String id)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("pk_id", id);
            if(old_id != null && old_id.length() > 0)
            {
                reqJson.put("pk_id_o", old_id);
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/notify_pushkit", reqJson.toString());
        return ret;
    }

    /**
     * Same pattern as notifyC2dm, with rs_id and rs_id_o as the keys.
     */
    public static JSONObject notifyRs(String old_id, String id)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("rs_id", id);
            if(old_id != null && old_id.length() > 0)
            {
                reqJson.put("rs_id_o", old_id);
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/notify_rs", reqJson.toString());
        return ret;
    }

    /**
     * Same pattern as notifyC2dm, with adm_id and adm_id_o as the keys.
     */
    public static JSONObject notifyAdm(String old_id, String id)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("adm_id", id);
            if(old_id != null && old_id.length() > 0)
            {
                reqJson.put("adm_id_o", old_id);
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/notify_adm", reqJson.toString());
        return ret;
    }

    /**
     * package_id is sent as "pid" and art_id as "token", and b_for is added only when non-null.
     * Because this goes through postWithRetry, a session_expired reply makes it log in and post
     * the same purchase data a second time.
     */
    public static JSONObject notifyPurchase(String payload, String signature, String package_id, String art_id, String b_for)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("payload", payload);
            reqJson.put("signature", signature);
            reqJson.put("pid", package_id);
            reqJson.put("token", art_id);
            if(b_for != null)
            {
                reqJson.put("b_for", b_for);
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/market_pay_callback92a/notify_382n18", reqJson.toString());
        return ret;
    }

    /**
     * Builds a one-key object and posts it. For example, ("/mob/delete_msg", "id", 42) posts
     * {"id":42]. A JSONObject value nests as an object, as the settings calls rely on, and a null
     * value yields {}.
     */
    private static JSONObject postSingleField(String url, String name, Object value)
    {
        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put(name, value);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry(url, reqJson.toString());
        return ret;
    }

    /**
     * The extra "r":1 is sent only for the first page. Page 1 posts {"name":…,"page":1,"r":1},
     * while page 2 omits r.
     */
    public static JSONObject getMsgForFriend(String friend, Integer page)
    {
        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("name", friend);
            reqJson.put("page", page);
            if(page == 1)
            {
                reqJson.put("r", 1);
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/get_msg_for_friend", reqJson.toString());
        return ret;
    }

    public static JSONObject setEmail(String email)
    {
        JSONObject ret = postSingleField("/mob/set_email", "email", email);
        return ret;
    }

    public static JSONObject getRelics()
    {
        JSONObject ret = requestGet("/mob/get_relics");
        return ret;
    }

    public static JSONObject getOrders()
    {
        JSONObject ret = requestGet("/mob/get_orders");
        return ret;
    }

    public static JSONObject getPranaLogs()
    {
        JSONObject ret = requestGet("/mob/prana_logs");
        return ret;
    }

    public static JSONObject getArenaFightLogs()
    {
        JSONObject ret = requestGet("/mob/arena_fight_logs");
        return ret;
    }

    /**
     * A positive limit posts {"l": limit}. Zero or a negative limit switches to a plain GET of the
     * same path with no body.
     */
    public static JSONObject getFriends(int limit)
    {
        if(limit > 0)
        {
            JSONObject reqJson = new JSONObject();
            try {
                reqJson.put("l", limit);
            } catch(JSONException e) {}

            JSONObject ret = postWithRetry("/mob/get_friends", reqJson.toString());
            return ret;
        }
        else
        {
            JSONObject ret = requestGet("/mob/get_friends");
            return ret;
        }
    }

    public static JSONObject confirmWood()
    {
        JSONObject ret = requestGet("/mob/wood_confirm");
        return ret;
    }

    public static JSONObject makeOrder(String artifact_id)
    {
        JSONObject ret = postSingleField("/mob/make_order", "artifact", artifact_id);
        return ret;
    }

    /**
     * App.markActive runs before the request, as it does in the other user-action calls in this
     * class.
     */
    public static JSONObject activateItem(String artifact_id)
    {
        App.markActive();
        return postSingleField("/mob/activate_item", "id", artifact_id);
    }

    /**
     * The Boolean answer becomes the string "1" or "0" under "chfr", with the requester and source
     * under chfr_by and chfr_src.
     */
    public static JSONObject chfResponse(String by, Boolean response, String src)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("chfr", response? "1" : "0");
            reqJson.put("chfr_by", by);
            reqJson.put("chfr_src", src);
        } catch(JSONException e) {}

        App.markActive();
        JSONObject ret = postWithRetry("/mob/chf_reponse", reqJson.toString());
        return ret;
    }

    /**
     * Forwards to chfResponse with the same arguments.
     */
    public static JSONObject answerFriendRequest(String by, Boolean response, String src)
    {
        return chfResponse(by, response, src);
    }

    public static JSONObject getChfPast()
    {
        JSONObject ret = requestGet("/mob/chf_past");
        return ret;
    }

    /**
     * The boss type is sent under the key "idx".
     */
    public static JSONObject replaceBoss(Integer boss_type)
    {
        JSONObject ret = postSingleField("/mob/replace_boss", "idx", boss_type);
        return ret;
    }

    /**
     * Posts email, message text and source, marking the app active first.
     */
    public static JSONObject inviteFriend(String email, String comment, String src)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("email", email);
            reqJson.put("msg", comment);
            reqJson.put("src", src);
        } catch(JSONException e) {}

        App.markActive();
        JSONObject ret = postWithRetry("/mob/invite_friend", reqJson.toString());
        return ret;
    }

    public static JSONObject awakeBoss()
    {
        JSONObject ret = requestGet("/mob/awake_boss");
        return ret;
    }

    public static JSONObject loadLab()
    {
        JSONObject ret = requestGet("/mob/load_lab");
        return ret;
    }

    /**
     * The boss type is sent under "t", unlike replaceBoss, which uses "idx".
     */
    public static JSONObject summonBoss(Integer boss_type)
    {
        JSONObject ret = postSingleField("/mob/summon_boss", "t", boss_type);
        return ret;
    }

    /**
     * Posts {"type": type}.
     */
    public static JSONObject checkFightAvailable(String type)
    {
        JSONObject ret = postSingleField("/mob/check_fight_available", "type", type);
        return ret;
    }

    /**
     * Sends the names as a bare JSON array, like sendHints.
     */
    public static JSONObject markFriends(ArrayList<String> names)
    {
        JSONArray jsonArr = new JSONArray();
        for(String name: names)
        {
            jsonArr.put(name);
        }

        JSONObject ret = postWithRetry("/mob/mark_ft", jsonArr.toString());
        return ret;
    }

    /**
     * Same bare-array body as markFriends, sent to the description endpoint.
     */
    public static JSONObject describeFriends(ArrayList<String> names)
    {
        JSONArray jsonArr = new JSONArray();
        for(String name: names)
        {
            jsonArr.put(name);
        }

        JSONObject ret = postWithRetry("/mob/ft_desc", jsonArr.toString());
        return ret;
    }

    public static JSONObject getPanthPos()
    {
        JSONObject ret = requestGet("/mob/panth_pos");
        return ret;
    }

    /**
     * Returns null without any network traffic when App.hasPd() is false and the password is
     * empty. The credentials JSON built here is RSA-encrypted inside buildLoginParams. fl and dmo
     * are added only when their flags are true.
     */
    public static JSONObject loginMob(String name, String password, Boolean do_full, Boolean do_mob, Boolean dmo) throws NetworkException
    {
        if(!App.hasPd() && password.length() == 0)
        {
            return null;
        }

        JSONObject params = new JSONObject();
        try
        {
            params.put("name", name);
            params.put("password", password);
            params.put("api", AppConfig.api);
            if(do_full == true)
            {
                params.put("fl", 1);
            }
            if(dmo == true)
            {
                params.put("dmo", 1);
            }
        } catch(JSONException e) {}

        // vars collects the one push id that buildLoginParams chooses to send. applyLoginResponse
        // later stores exactly that id, and only after a successful reply.
        HashMap<String, String> vars = new HashMap<String, String>();
        List<String> arg_list = buildLoginParams(vars, params);
        String e_token = App.prefs.getToken();
        String wgValue = App.prefs.getWgValue();

        // These fields are added only when do_mob is false: cp=1, the stored token under "t"
        // (added whatever its value), and wg=1 while no wg value is stored yet. login() passes
        // do_mob=true, so relogins from the retry loops never send them.
        if(do_mob == false)
        {
            arg_list.add("cp");
            arg_list.add("1");

            arg_list.add("t");
            arg_list.add(e_token);

            if(wgValue.length() == 0)
            {
                arg_list.add("wg");
                arg_list.add("1");
            }
        }

        // The stored lbp is sent only when it is non-null and below App.lbpThreshold.
        // applyLoginResponse raises the threshold from the reply and compares it with this stored
        // value.
        Integer lbp = App.prefs.getInt("lbp");
        if(lbp != null && lbp < App.lbpThreshold)
        {
            arg_list.add("lbp");
            arg_list.add(lbp.toString());
        }

        // Keys and values alternate in the list, so its length is always even. It is copied to an
        // array for postForm's varargs.
        String[] arg_arr = new String[arg_list.size()];
        arg_list.toArray(arg_arr);

        JSONObject ret = null;
        // The login posts with HttpClient.postForm directly instead of postWithRetry, so it never
        // re-enters the session-expired loop that calls login().
        String response = HttpClient.postForm("/login/login_mob", arg_arr);
        if(response != null)
        {
            try
            {
                ret = new JSONObject(response);

                // optString defaults to "", so a missing status counts as a failure. The reply is
                // broadcast as "logout" and returned without being applied. The description
                // becomes the switch_to_login extra only when it is non-empty.
                String status = ret.optString("status", "");
                if(status != null && !status.equals("success"))
                {
                    String err_str = ret.optString("description", "");
                    Intent intent = new Intent("logout");
                    if(err_str != null && err_str.length() > 0)
                    {
                        intent.putExtra("switch_to_login", err_str);
                    }
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                    return ret;
                }

                // applyLoginResponse can throw when "wrn" is present without "wrnl". The empty
                // catch below absorbs that, so ret is still returned even though some App state
                // was already updated.
                applyLoginResponse(vars, ret);

            } catch(JSONException e) {}
        }

        return ret;
    }

    /**
     * Iterates over a copy of achs, so the array reflects the list's contents at entry.
     */
    public static JSONObject markAchievements(ArrayList<String> achs)
    {
        ArrayList<String> list = new ArrayList<String>(achs);

        JSONArray jsonArr = new JSONArray();

        for(String name: list)
        {
            jsonArr.put(name);
        }

        JSONObject ret = postWithRetry("/mob/mark_ach", jsonArr.toString());
        return ret;
    }

    /**
     * Same bare-array body as markAchievements, iterated over achs directly.
     */
    public static JSONObject describeAchievements(ArrayList<String> achs)
    {

        JSONArray jsonArr = new JSONArray();

        for(String name: achs)
        {
            jsonArr.put(name);
        }

        JSONObject ret = postWithRetry("/mob/ach_desc", jsonArr.toString());
        return ret;
    }

    /**
     * The timestamp is sent as a JSON long under "t". "pd":1 is added only for a daily update.
     */
    public static JSONObject sendTimeSync(long timestamp, boolean dailyUpdate)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("t", timestamp);
            if(dailyUpdate)
            {
                reqJson.put("pd", 1);
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/te_sync", reqJson.toString());
        return ret;
    }

    /**
     * Forwards to sendTimeSync unchanged.
     */
    public static JSONObject travelTime(long timestamp, boolean dailyUpdate)
    {
        return sendTimeSync(timestamp, dailyUpdate);
    }

    /**
     * Applies the same early-null guard as loginMob, on passw. The user name and token travel
     * inside the encrypted json under "u" and "t", so no plain "t" form field is added. cp=1 is
     * always sent, and wg=1 only while no wg value is stored.
     */
    public static JSONObject loginToken(String u_name, String token, String passw) throws NetworkException
    {
        if(!App.hasPd() && passw.length() == 0)
        {
            return null;
        }

        JSONObject params = new JSONObject();
        String wgValue = App.prefs.getWgValue();
        try
        {
            params.put("u", u_name);
            params.put("t", token);
            params.put("api", AppConfig.api);
        } catch(JSONException e) {}

        HashMap<String, String> vars = new HashMap<String, String>();
        List<String> arg_list = buildLoginParams(vars, params);
        App.prefs.getToken();

        arg_list.add("cp");
        arg_list.add("1");

        if(wgValue.length() == 0)
        {
            arg_list.add("wg");
            arg_list.add("1");
        }

        Integer lbp = App.prefs.getInt("lbp");
        if(lbp != null && lbp < App.lbpThreshold)
        {
            arg_list.add("lbp");
            arg_list.add(lbp.toString());
        }

        String[] arg_arr = new String[arg_list.size()];
        arg_list.toArray(arg_arr);

        JSONObject ret = null;
        String response = HttpClient.postForm("/login/login_t", arg_arr);
        if(response != null)
        {
            try
            {
                ret = new JSONObject(response);

                // A non-success status is broadcast and returned unapplied, as in loginMob. The
                // status "delete_token" also clears the stored token, so the next login() sees an
                // empty token and takes the loginMob branch.
                String status = ret.optString("status", "");
                if(status != null && !status.equals("success"))
                {
                    if(status.equals("delete_token"))
                    {
                        App.prefs.setToken("");
                    }
                    String err_str = ret.optString("description", "");
                    Intent intent = new Intent("logout");
                    if(err_str != null && err_str.length() > 0)
                    {
                        intent.putExtra("switch_to_login", err_str);
                    }
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                    return ret;
                }

                applyLoginResponse(vars, ret);

            } catch(JSONException e) {}
        }
        return ret;
    }

    /**
     * A non-empty login_token is sent under "at", otherwise auth_token goes under "gt". The app
     * version and the stored token are sent either way.
     */
    public static JSONObject logout(String auth_token, String login_token) throws NetworkException
    {
        JSONObject ret = null;
        String version = App.versionInfo.getVersion();
        String e_token = App.prefs.getToken();
        String response;
        if(login_token != null && login_token.length() > 0)
        {
            response = HttpClient.postForm("/login/logout_mob", "at", login_token, "v", version, "t", e_token);
        }
        else
        {
            response = HttpClient.postForm("/login/logout_mob", "gt", auth_token, "v", version, "t", e_token);
        }

        if(response != null)
        {
            try
            {
                ret = new JSONObject(response);

                String status = ret.optString("status", "");
                if(status != null && !status.equals("success"))
                {
                    String err_str = ret.optString("description", "");
                    Intent intent = new Intent("logout");
                    if(err_str != null && err_str.length() > 0)
                    {
                        intent.putExtra("switch_to_login", err_str);
                    }
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                    return ret;
                }

                // Only the "at" variant clears the stored auth token after success.
                // applyLoginResponse then runs with null vars, which skips storing push ids but
                // still updates the address, lbp, pd, version, warning and wg values.
                if(login_token != null && login_token.length() > 0)
                {
                    App.prefs.clearAuthToken("");
                }

                applyLoginResponse(null, ret);

            } catch(JSONException e) {}
        }

        return ret;
    }

    /**
     * Calls godCommand with no extra parameters, so the body holds only action and ts.
     */
    public static JSONObject godCommandSimple(String action)
    {
        return godCommand(action, null);
    }

    /**
     * ts is the current time in milliseconds. Map entries are copied after action and ts, keyed by
     * key.toString(), so a map key named "action" or "ts" replaces those values. Errors while
     * building are rethrown unchecked.
     */
    public static JSONObject godCommand(String action, Map params)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("action", action);

            reqJson.put("ts", System.currentTimeMillis());

            if(params != null)
            {
                Iterator it = params.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry pairs = (Map.Entry)it.next();
                    reqJson.put(pairs.getKey().toString(), pairs.getValue());
                }
            }
        } catch(JSONException e) {throw new RuntimeException(e);}

        App.markActive();
        JSONObject ret = postWithRetry("/mob/god_command", reqJson.toString());
        return ret;
    }

    /**
     * Forwards to godCommand with the same action and map.
     */
    public static JSONObject sendAction(String action, Map params)
    {
        return godCommand(action, params);
    }

    /**
     * attempts_left starts at 2, so up to three GETs happen, each session_expired reply costing
     * one relogin. A relogin reply with status "login_error" ends the loop with null. A reply
     * without "status" makes get throw JSONException, which also returns null.
     */
    public static JSONObject getHero(String hash)
    {
        App.acquire();
        try
        {
            JSONObject ret = null;

            int attempts_left = 2;

            String hero_path = String.format("/mob/hero/%s", hash);
            // In dmo mode the same hero path gets the query suffix dmo=1.
            if(App.playerState.isDmo())
            {
                hero_path = String.format("/mob/hero/%s?dmo=1", hash);
            }

            while(attempts_left >= 0)
            {
                try
                {
                    String res_body;

                    res_body = HttpClient.get(hero_path);
                    if(res_body == null)
                    {
                        return null;
                    }

                    ret = new JSONObject(res_body);

                    if(ret.get("status").equals("session_expired"))
                    {
                        JSONObject login_res = login(App.prefs.getName(),
                                App.prefs.getPassword(),
                                App.prefs.getToken());
                        if(login_res != null)
                        {
                            String login_status = login_res.optString("status", "");
                            if(login_status != null && login_status.equals("login_error"))
                            {
                                return null;
                            }
                        }

                        // Trace: 2 becomes 1 and then 0, and each value passes the >=0 test. A
                        // third expired reply drops the count to -1, leaving the loop to return
                        // null.
                        attempts_left--;
                        continue;
                    }
                    else
                    {
                        return ret;
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    return null;
                }
                catch (NetworkException n)
                {
                    n.printStackTrace();
                    return null;
                }
                catch(NumberFormatException e)
                {
                    return null;
                }
            }

            return null;
        }
        finally
        {
            App.release();
        }
    }

    /**
     * Uses HttpClient.getText without App.acquire and without a relogin. Network and parse errors
     * are swallowed and give null.
     */
    public static JSONObject getCachedHero()
    {
        try
        {
            String res_body = HttpClient.getText("/mob/hero");
            if(res_body != null)
            {
                JSONObject ret = new JSONObject(res_body);
                return ret;
            }
        }
        catch(NetworkException n) {}
        catch(JSONException e) {}

        return null;
    }

    /**
     * The whole parameter object, api and both passwords, is RSA-encrypted as one block. Any
     * non-null fromMobile, even 0, sends "m":1. The stored token is added as a form field only
     * when non-empty. There is no session retry.
     */
    public static JSONObject changePassword(String old_password, String new_password, Integer fromMobile)
    {
        JSONObject cParams = new JSONObject();
        try {

            cParams.put("api", AppConfig.api);
            cParams.put("old_password", old_password);
            cParams.put("new_password", new_password);
            if(fromMobile != null)
            {
                cParams.put("m", 1);
            }

        } catch(JSONException e) {throw new RuntimeException(e);}

        // rsaEncrypt throws an unchecked exception on failure, which escapes before App.acquire is
        // called.
        String enc_json = rsaEncrypt(cParams.toString(), AppConfig.rsaKey);

        String url = "/mob/change_password";

        App.acquire();
        try
        {
            JSONObject ret;

            String res_body;
            String e_token = App.prefs.getToken();

            if(e_token != null && e_token.length() > 0)
            {
                res_body = HttpClient.postForm(url, "json", enc_json, "t", e_token);
            }
            else
            {
                res_body = HttpClient.postForm(url, "json", enc_json);
            }

            ret = new JSONObject(res_body);
            return ret;
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NetworkException n) {
            n.printStackTrace();
            return null;
        }
        finally
        {
            App.release();
        }
    }

    /**
     * Posts only the encrypted json field. It runs without App.acquire and without a relogin, so
     * any network or parse error yields null after a stack trace.
     */
    public static JSONObject checkHeroName(String hero_name)
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("hero_name", hero_name);
            params.put("api", AppConfig.api);
        } catch(JSONException e) {}

        String[] arg_arr = {"json", rsaEncrypt(params.toString(), AppConfig.rsaKey)};

        JSONObject ret = null;
        try
        {
            String res_body = HttpClient.postForm("/login/check_hero_name_mob", arg_arr);
            if(res_body != null)
            {
                ret = new JSONObject(res_body);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        } catch (NetworkException n) {
            n.printStackTrace();
        }

        return ret;
    }

    /**
     * Same flow as checkHeroName, with god_name in the encrypted payload.
     */
    public static JSONObject checkUserName(String god_name)
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("god_name", god_name);
            params.put("api", AppConfig.api);
        } catch(JSONException e) {}

        String[] arg_arr = {"json", rsaEncrypt(params.toString(), AppConfig.rsaKey)};

        JSONObject ret = null;
        try
        {
            String res_body = HttpClient.postForm("/login/check_user_name_mob", arg_arr);
            if(res_body != null)
            {
                ret = new JSONObject(res_body);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        } catch (NetworkException n) {
            n.printStackTrace();
        }

        return ret;
    }

    /**
     * attempts_left starts at 1, so at most two GETs happen. Unlike postWithRetry, the relogin
     * result is ignored, so a failed relogin still leads to the second GET. A NetworkException
     * thrown by login() is caught below and returns null.
     */
    private static JSONObject requestGet(String url)
    {
        App.acquire();
        try
        {
            JSONObject ret = null;
            int attempts_left = 1;
            while(attempts_left >= 0)
            {
                try
                {
                    String res_body = HttpClient.get(url);
                    if(res_body == null)
                    {
                        return null;
                    }

                    ret = new JSONObject(res_body);

                    // get throws JSONException when "status" is absent, so any reply without a
                    // status key returns null.
                    if(ret.get("status").equals("session_expired"))
                    {
                        login(App.prefs.getName(), App.prefs.getPassword(), App.prefs.getToken());
                        attempts_left--;
                        continue;
                    }
                    else
                    {
                        return ret;
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    return null;
                }
                catch (NetworkException n)
                {
                    n.printStackTrace();
                    return null;
                }
            }

            return null;
        }
        finally
        {
            App.release();
        }
    }

    /**
     * Goes through requestGet, so it gets the same relogin behaviour, and passes v3=1 as a query
     * parameter.
     */
    public static JSONObject getGpPackages()
    {
        JSONObject ret = requestGet("/market_pay_callback92a/get_gp_packages?v3=1");
        return ret;
    }

    /**
     * Chooses the token login only when a non-empty token exists and App.hasPd() is false.
     * Otherwise it calls loginMob as a plain mobile login: do_mob=true, so no cp, t or wg fields.
     */
    public static JSONObject login(String name, String passw, String gem_token) throws NetworkException
    {
        if(gem_token != null && gem_token.length() > 0 && !App.hasPd())
        {
            return loginToken(name, gem_token, passw);
        }
        else
        {
            return loginMob(name, passw, false, true, false);
        }
    }

    /**
     * Returns a flat list of alternating form keys and values, and records the chosen push id in
     * vars. Credentials and a time token are RSA-encrypted separately, so each must fit one RSA
     * block.
     */
    private static List<String> buildLoginParams(HashMap<String, String> vars, JSONObject params)
    {
        Date now = Calendar.getInstance().getTime();
        // SimpleDateFormat uses the device's default time zone and locale, so the month
        // abbreviation in "d" follows the device language.
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        String sDate = fmt.format(now);

        // The token is wrapped as a string in {"s": "<token>"} before encryption.
        Long time_token = getTimeToken();
        JSONObject time_json = new JSONObject();
        try {
            time_json.put("s", time_token.toString());
        } catch(JSONException e) {}

        String enc_time = rsaEncrypt(time_json.toString(), AppConfig.rsaKey);

        String enc_json = rsaEncrypt(params.toString(), AppConfig.rsaKey);

        String gcm_id = App.pushIds.getPushId();
        String version = App.versionInfo.getVersion();
        String pkIdToRegister = App.prefs.getString("pk_id");
        String vkpId = App.pushIds.getVkpId();
        String rsPreffered = App.prefs.getString("notif_rs");

        // The fixed fields always come first, in the order json, v, s, d. Optional pairs are
        // appended after them.
        List<String> arg_list = new ArrayList<String>(Arrays.asList("json", enc_json, "v", version, "s", enc_time, "d", sDate));

        // Only one push id is sent. vkp_id wins when the notif_rs pref is "true", App.vkpEnabled
        // is set and a vkp id exists. Otherwise pk_id is used when enabled and non-empty, then
        // gcm_id. For example, with vkp off and pk_id empty, a gcm id "abc" adds "gcm_id","abc".
        if(rsPreffered.equals("true") && App.vkpEnabled && vkpId != null && vkpId.length() > 0)
        {
            vars.put("vkp_id", vkpId);
            arg_list.add("vkp_id");
            arg_list.add(vkpId);
        }
        else if(App.pkEnabled && pkIdToRegister != null && pkIdToRegister.length() > 0)
        {
            vars.put("pk_id", pkIdToRegister);
            arg_list.add("pk_id");
            arg_list.add(pkIdToRegister);
        }
        else if(gcm_id != null && gcm_id.length() > 0)
        {
            vars.put("gcm_id", gcm_id);
            arg_list.add("gcm_id");
            arg_list.add(gcm_id);
        }

        // The device id is sent only when non-empty. It is not put in vars, so applyLoginResponse
        // never stores it.
        if(DeviceInfo.id.length() > 0)
        {
            arg_list.add("did");
            arg_list.add(DeviceInfo.id);
        }
        return arg_list;
    }

    /**
     * The key string is Base64 of an X.509 SubjectPublicKeyInfo, and the ciphertext is returned as
     * Base64. data.getBytes() uses the platform default charset.
     */
    private static String rsaEncrypt(String data, String base64PublicKey) {
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            java.security.spec.X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64Decoder.decode(base64PublicKey));
            PublicKey key = keyFactory.generatePublic(keySpec);

            // PKCS#1 v1.5 padding allows at most the key size in bytes minus 11 of plaintext, for
            // example 245 bytes with a 2048-bit key. There is no chunking, so a longer JSON fails.
            final Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1PADDING");

            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] bytes = cipher.doFinal(data.getBytes());
            String res = Base64Decoder.encode(bytes);

            return res;
        }
        catch(Exception e)
        {
            // Every failure, including an oversized payload, surfaces as an unchecked
            // RuntimeException, not a null. The login and registration callers do not catch it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Integer division truncates, so the value changes once every 100 seconds. For example,
     * 1,600,000,000,000 ms becomes 1,600,000,000 s, then 16,000,000, and subtracting 15147648
     * gives 852,352.
     */
    static private Long getTimeToken()
    {
        //Сотни секунд, прошедшие с полуночи 1 января 1970 года
        Long tokenInt = System.currentTimeMillis()/1000/100;

        //Отсчитываем от 1 января 2018 года 00:00 UTC.
        tokenInt = tokenInt - 15147648;

        return tokenInt;
    }

    /**
     * Applies the fields of a successful login or logout reply to App and App.prefs in a fixed
     * order. A missing "wrnl" throws partway through, after the earlier fields are already
     * applied.
     */
    public static void applyLoginResponse(HashMap<String, String> vars, JSONObject data) throws JSONException
    {
        String rawAddr = data.optString("p_addr", "");
        Integer rawPort = data.optInt("p_port", 0);
        // Runs on every call. A reply without p_addr/p_port passes "" and 0 to setServerAddr.
        App.prefs.setServerAddr(rawPort, rawAddr);
        if(vars != null)
        {
            // A push id is persisted only if buildLoginParams put it in vars with a non-empty
            // value, so only the id actually sent is stored.
            if(vars.containsKey("gcm_id") && vars.get("gcm_id").length() > 0)
            {
                App.pushIds.setGcmId(vars.get("gcm_id"));
            }
            if(vars.containsKey("pk_id") && vars.get("pk_id").length() > 0)
            {
                App.prefs.setPkId(vars.get("pk_id"));
            }
            if(vars.containsKey("vkp_id") && vars.get("vkp_id").length() > 0)
            {
                App.prefs.setVkpId(vars.get("vkp_id"));
            }
        }

        //Обновление lbp
        Integer newValue;
        // -1 marks an absent "lbp" in the reply and also an unset lbp in prefs.
        final int NO_VALUE = -1;
        newValue = data.optInt("lbp", NO_VALUE);
        if(newValue != NO_VALUE)
        {
            App.lbpThreshold = newValue;
            // The stored lbp is seeded from the new threshold only while it is still -1, so a
            // first login never broadcasts. Example: stored -1 and server 7 gives stored 7, and 7
            // > 7 is false. Stored 5 and server 7 broadcasts hero_update with the lbp_t text.
            if(App.prefs.getInt("lbp") == -1)
            {
                App.prefs.putInt("lbp", App.lbpThreshold);
            }
            Integer cachedLbp = App.prefs.getInt("lbp");
            String hintText = data.optString("lbp_t", "");
            if(App.lbpThreshold > cachedLbp)
            {
                Intent intent = new Intent("hero_update");
                intent.putExtra("blog_post_notification", true);
                intent.putExtra("blog_post_notification_text", hintText);
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
            }
        }

        //Обновление пола героя
        String heroGender = data.optString("hg", "");
        // A changed or first-seen hero gender clears App.genderCache before the new gender is
        // stored.
        if(heroGender != null && heroGender.length() > 0)
        {
            String oldGender = App.prefs.getString("h_gender");
            if(oldGender == null || !oldGender.equals(heroGender))
            {
                App.genderCache.clear();
                App.prefs.putString("h_gender", heroGender);
            }
        }

        //Обновление pd
        newValue = data.optInt("pd", NO_VALUE);
        // Only the presence of a readable "pd" integer matters. Any such value sets App.pd to
        // true, and a missing key sets it to false. A stored value of -1 also counts as absent.
        if(newValue != NO_VALUE)
        {
            App.pd = true;
        }
        else
        {
            App.pd = false;
        }

        //Обновление версии
        App.appVersion = data.optInt("a_v");

        //Обновление warning
        String rawWarning =  data.optString("wrn", "");
        // A non-empty "wrn" requires "wrnl", because getString throws when that key is missing. An
        // empty or missing warning clears both the text and the link.
        if(rawWarning.length() > 0) {
            App.warning = rawWarning;
            String rawLink = data.getString("wrnl");
            App.warningLink = rawLink;
        }
        else
        {
            App.warning = "";
            App.warningLink = "";
        }

        // optString returns "" for a missing key, so the stored wg value is replaced only when the
        // reply carries one. The login calls send wg=1 until this has happened.
        String wgValue = data.optString("wg");
        if(wgValue.length() > 0)
        {
            App.prefs.setWgValue(wgValue);
        }
    }

    public static JSONObject getTimezones() {
        JSONObject ret = requestGet("/mob/get_timezones");
        return ret;
    }

    /**
     * Each key is added only when its argument is non-null, so two nulls post {}.
     */
    public static JSONObject upgradeData(String cmd, String t)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            if(cmd != null)
            {
                reqJson.put("cmd", cmd);
            }
            if(t != null)
            {
                reqJson.put("t", JsonUtils.toJson(t));
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/upg_data", reqJson.toString());
        return ret;
    }

    /**
     * Posts {"name": ark_name}.
     */
    public static JSONObject setArkName(String ark_name)
    {
        JSONObject ret = postSingleField("/mob/set_ark_name", "name", ark_name);
        return ret;
    }

    /**
     * Posts the relic id and type under "id" and "t".
     */
    public static JSONObject markRelic(String id, String type)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("id", id);
            reqJson.put("t", type);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/mark_relic", reqJson.toString());
        return ret;
    }

    /**
     * Same body as markRelic, sent to the activation endpoint.
     */
    public static JSONObject actRelic(String id, String type)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("id", id);
            reqJson.put("t", type);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/act_relic", reqJson.toString());
        return ret;
    }

    /**
     * email must be non-null, because its length is read below. The response is not checked for a
     * success status.
     */
    public static JSONObject registerAccount(String god_name, String hero_name, String password, String god_g, String hero_g, String email, Boolean dedicated_mode)
    {
        if(dedicated_mode)
        {
            //В режиме dmo все поля получают значение email
            god_name = email;
            hero_name = god_name;
            password = hero_name;
            god_g = password;
            hero_g = god_g;
        }

        boolean touch_support = true;
        // Touch support is reported as absent only when accessibility is enabled and touch
        // exploration is on.
        AccessibilityManager am = (AccessibilityManager) App.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        if(am.isEnabled() && am.isTouchExplorationEnabled())
        {
            touch_support = false;
        }

        JSONObject params = new JSONObject();
        try
        {
            // Only api, god_name and password are encrypted. The result is embedded as the
            // "credentials" string, while the outer params travel as plain JSON in the "json" form
            // field.
            JSONObject cParams = new JSONObject();

            cParams.put("api", AppConfig.api);

            cParams.put("god_name", god_name);
            cParams.put("password", password);

            params.put("hero_name", hero_name);
            params.put("god_gender", god_g);
            params.put("hero_gender", hero_g);
            params.put("dmo", dedicated_mode);

            if(email.length() > 0)
            {
                params.put("email", email);
            }

            String enc_json = rsaEncrypt(cParams.toString(), AppConfig.rsaKey);
            params.put("credentials", enc_json);

            params.put("cp", "1");

            String e_token = App.prefs.getToken();
            if(e_token != null && e_token.length() > 0)
            {
                params.put("t", e_token);
            }

            if(touch_support == true)
            {
                params.put("ts", "1");
            }
            else
            {
                params.put("ts", "0");
            }

            if(DeviceInfo.id.length() > 0)
            {
                params.put("did", DeviceInfo.id);
            }

        } catch(JSONException e) {}

        JSONObject ret = null;
        try
        {
            String url = "/login/register_mob";

            String res_body;

            // Posts once, without App.acquire and without a relogin. Network or parse failure
            // returns null.
            res_body = HttpClient.postForm(url, "json", params.toString());

            if(res_body != null)
            {
                ret = new JSONObject(res_body);

                // The server address is stored from any parsed reply, whatever its status.
                String rawAddr = ret.optString("p_addr", "");
                Integer rawPort = ret.optInt("p_port", 0);
                App.prefs.setServerAddr(rawPort, rawAddr);

                // Only a returned "ts" of 1 sets App.tsFlag. Any other value leaves the flag
                // unchanged instead of clearing it.
                Integer wantsTs = ret.optInt("ts", -1);
                if(wantsTs == 1)
                {
                    App.tsFlag = true;
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        } catch (NetworkException n) {
            n.printStackTrace();
        }

        return ret;
    }

    /**
     * Adds cmd and the converted location map only when non-null.
     */
    public static JSONObject setDmapLocation(String cmd, HashMap loc)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            if(cmd != null)
            {
                reqJson.put("cmd", cmd);
            }
            if(loc != null)
            {
                reqJson.put("loc", JsonUtils.toJson(loc));
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/wrd_dmap", reqJson.toString());
        return ret;
    }

    /**
     * The token is appended to the path as given, without encoding.
     */
    public static JSONObject clearGcmBadge(String token)
    {
        JSONObject res = requestGet("/mob/clear_gcm_badge/" + token);
        return res;
    }

    /**
     * A null message posts {}.
     */
    public static JSONObject sendSlData(String slmsg)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            if(slmsg != null)
            {
                reqJson.put("cmd", slmsg);
            }
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/sl_data", reqJson.toString());
        return ret;
    }

    /** The souls' heat: a null cmd loads it. */
    public static JSONObject requestHeat(String cmd)
    {
        return sendSlData(cmd);
    }

    /**
     * Marks the app active, then posts the vote id and flag.
     */
    public static JSONObject sendVoiceVote(String vote_id, String flag)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("vote_id", vote_id);
            reqJson.put("vote", flag);
        } catch(JSONException e) {}

        App.markActive();
        JSONObject ret = postWithRetry("/mob/send_voice_vote", reqJson.toString());
        return ret;
    }

    /**
     * Forwards to sendVoiceVote unchanged.
     */
    public static JSONObject vote(String vote_id, String flag)
    {
        return sendVoiceVote(vote_id, flag);
    }

    /**
     * The id is formatted into the path with %d, and the body is an empty object {}.
     */
    public static JSONObject sendTestPush(long d_id)
    {
        JSONObject reqJson = new JSONObject();
        JSONObject ret = postWithRetry(String.format("/mob/test_push/%d", d_id), reqJson.toString());
        return ret;
    }

    /**
     * Same body shape as reactToGcMessage, {"id":…,"c":…}, sent to a different endpoint.
     */
    public static JSONObject addMsgReaction(Integer msg_id, String reaction)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("id", msg_id);
            reqJson.put("c", reaction);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/add_msg_reaction", reqJson.toString());
        return ret;
    }

    public static JSONObject reactToGcMessage(Integer msg_id, String reaction)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("id", msg_id);
            reqJson.put("c", reaction);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/gc_reaction", reqJson.toString());
        return ret;
    }

    public static JSONObject reportVoice(String vote_id, String author, String text, String desc)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("vote_id", vote_id);
            reqJson.put("text", text);
            reqJson.put("author", author);
            reqJson.put("desc", desc);
        } catch(JSONException e) {}

        App.markActive();
        JSONObject ret = postWithRetry("/mob/report_voice", reqJson.toString());
        return ret;
    }

    /**
     * Although the path lies under /login, this posts through postWithRetry, so an expired session
     * triggers a relogin first.
     */
    public static JSONObject getCpImage(String value)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("c", value);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/login/cp_image", reqJson.toString());
        return ret;
    }

    /**
     * Posts the value under "c" and r under "r" to the verify endpoint.
     */
    public static JSONObject verifyCp(String value, String r)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("c", value);
            reqJson.put("r", r);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/login/cp_verify", reqJson.toString());
        return ret;
    }

    /**
     * The recipient goes under "to" and the text under "msg".
     */
    public static JSONObject sendMessage(String name, String msg)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("to", name);
            reqJson.put("msg", msg);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/send_msg", reqJson.toString());
        return ret;
    }

    /**
     * page_id is always the fixed string "andr_pro".
     */
    public static JSONObject sendCorrection(String original, String corrected, String explanation)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("page_id", "andr_pro");
            reqJson.put("original", original);
            reqJson.put("corrected", corrected);
            reqJson.put("explanation", explanation);
        } catch(JSONException e) {}

        JSONObject ret = postWithRetry("/mob/send_correction", reqJson.toString());
        return ret;
    }

    /** FeedbackActivity's message of a type: f_type, message and comment as one JSON POST. */
    public static JSONObject sendFeedback(String f_type, String message, String comment)
    {
        JSONObject reqJson = new JSONObject();
        try
        {
            reqJson.put("f_type", f_type);
            reqJson.put("message", message);
            reqJson.put("comment", comment);
        } catch(JSONException e) {}

        return postWithRetry("/mob/feedback", reqJson.toString());
    }

    /**
     * attempts_left starts at 1, so at most two POSTs happen, each with the same body. A null
     * body, a parse error, a missing "status", a NetworkException or a ServerException all return
     * null. App.release in finally balances App.acquire on every path.
     */
    private static JSONObject postWithRetry(String url, String postBody)
    {
        App.acquire();
        try
        {
            JSONObject ret = null;
            int attempts_left = 1;
            while(attempts_left >= 0)
            {
                try
                {
                    String res_body;

                    // Unlike requestGet, ServerException from post is caught here and turned into
                    // null.
                    res_body = HttpClient.post(url, postBody);

                    if(res_body == null)
                    {
                        return null;
                    }

                    ret = new JSONObject(res_body);

                    if(ret.get("status").equals("session_expired"))
                    {
                        // Relogs with the stored name, password and token. A NetworkException from
                        // login lands in the catch below and returns null. Only the explicit
                        // status "login_error" stops the retry.
                        JSONObject login_res = login(App.prefs.getName(), App.prefs.getPassword(), App.prefs.getToken());
                        if(login_res != null)
                        {
                            String login_status = login_res.optString("status", "");
                            if(login_status !=null && login_status.equals("login_error"))
                            {
                                return null;
                            }
                        }

                        // Trace: 1 becomes 0 and the POST is repeated. A second expired reply
                        // makes it -1, and the loop falls through to return null.
                        attempts_left--;
                        continue;
                    }
                    else
                    {
                        return ret;
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    return null;
                }
                catch (NetworkException n)
                {
                    n.printStackTrace();
                    return null;
                }
                catch (ServerException s)
                {
                    s.printStackTrace();
                    return null;
                }
            }

            return null;
        }
        finally
        {
            App.release();
        }
    }
}
