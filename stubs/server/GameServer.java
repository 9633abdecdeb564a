/*
 * A stand-in for the game's server, which can't be had. It is a small HTTP server on a loopback
 * port that answers the app's requests from the game state in state.json (beside this file) and
 * from the request itself, and applies the requests that change state. Every reply carries
 * "status". A path that no screen reads data from gets the one generic answer: the request is
 * recorded and answered with {"status":"success"}.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
    /** The live game state. Handlers run one at a time, synchronized on this server. */
    public JSONObject state;
    /** Every request, in arrival order. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // sid -> god name
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private PrivateKey key;
    private String newSid; // set by a login while its request is handled

    public static class Request {
        public final String path, query, method, body;
        /** Decoded form fields; "json" and "s" decrypted, and register's "credentials" too. */
        public final Map<String, String> form = new LinkedHashMap<>();

        Request(String path, String query, String method, String body) {
            this.path = path;
            this.query = query;
            this.method = method;
            this.body = body;
        }

        /** The body parsed: a JSONObject, a JSONArray, or null. */
        public Object json() {
            String b = body.trim();
            try {
                if (b.startsWith("{")) return new JSONObject(b);
                if (b.startsWith("[")) return new JSONArray(b);
            } catch (JSONException e) {
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    public static GameServer start() {
        try {
            if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
            GameServer s = new GameServer();
            s.state = new JSONObject(read("state.json"));
            byte[] der = Base64.getMimeDecoder().decode(read("rsa_private.key").trim());
            s.key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            s.http.createContext("/", s::handle);
            s.http.start();
            return s;
        } catch (Exception e) {
            throw new RuntimeException("the stand-in server did not start", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Request last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) return requests.get(i);
        }
        return null;
    }

    /** Drops every session: the next /mob/ request answers session_expired until a login. */
    public void expireSessions() {
        sessions.clear();
    }

    public static void main(String[] args) {
        System.out.println(start().url());
    }

    private static String read(String name) throws IOException {
        InputStream in = GameServer.class.getResourceAsStream("/server/" + name);
        if (in == null) in = new FileInputStream("stubs/server/" + name);
        try (InputStream i = in) {
            return new String(i.readAllBytes(), UTF_8);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            Request r = new Request(uri.getPath(), uri.getQuery(), ex.getRequestMethod(),
                    new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) readForm(r);
            requests.add(r);
            String sid = cookie(ex.getRequestHeaders().getFirst("Cookie"), "sid");
            JSONObject reply;
            synchronized (this) {
                newSid = null;
                boolean needsSession = r.path.startsWith("/mob/") || r.path.startsWith("/market_pay_callback92a/");
                try {
                    reply = needsSession && (sid == null || !sessions.containsKey(sid))
                            ? new JSONObject().put("status", "session_expired") : route(r, sid);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = err("error", "The stand-in server failed: " + e);
                }
                if (newSid != null) ex.getResponseHeaders().add("Set-Cookie", "sid=" + newSid + "; Path=/");
            }
            byte[] out = reply.toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    private void readForm(Request r) {
        for (String pair : r.body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], UTF_8), v = kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "";
            r.form.put(k, k.equals("json") || k.equals("s") ? decrypt(v) : v);
        }
        try { // registration sends plain JSON holding encrypted "credentials"
            JSONObject j = new JSONObject(r.form.getOrDefault("json", "{}"));
            if (j.has("credentials")) r.form.put("credentials", decrypt(j.getString("credentials")));
        } catch (JSONException e) {
        }
    }

    /** RSA PKCS#1 v1.5 of Base64 text; text that isn't such a block comes back unchanged. */
    private String decrypt(String b64) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            return new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), UTF_8);
        } catch (Exception e) {
            return b64;
        }
    }

    private static JSONObject input(Request r) {
        try {
            if (r.form.containsKey("json")) return new JSONObject(r.form.get("json"));
        } catch (JSONException e) {
        }
        Object j = r.json();
        return j instanceof JSONObject ? (JSONObject) j : new JSONObject();
    }

    // ---- routes ----

    private JSONObject route(Request r, String sid) throws Exception {
        String p = r.path;
        JSONObject in = input(r), h = hero();
        if (p.equals("/mob/hero") || p.startsWith("/mob/hero/")) {
            h.put("gc_cnt", arr(obj(state, "guild"), "msgs").length());
            return ok().put("hash", Integer.toHexString(h.toString().hashCode())).put("hero", h);
        }
        switch (p) {
            // login and account
            case "/login/login_mob": return login(r, in.optString("name"), in.optString("password"), null);
            case "/login/login_t": return login(r, in.optString("u"), null, in.optString("t"));
            case "/login/logout_mob": if (sid != null) sessions.remove(sid); return ok();
            case "/login/check_hero_name_mob": return nameFree(in.optString("hero_name"));
            case "/login/check_user_name_mob": return nameFree(in.optString("god_name"));
            case "/login/register_mob": return register(r, in);
            case "/mob/change_password": return changePassword(in, sessions.get(sid));
            case "/login/search_list": {
                JSONObject n = obj(state, "names");
                return ok().put("list", arr(n, "ships")).put("g_list", arr(n, "gods"));
            }
            case "/login/cp_image": return captchaImage(in.optString("c"));
            case "/login/cp_verify": return captchaVerify(in.optString("c"), in.optString("r"));
            case "/mob/send_email_confirm": {
                String e = account().optString("email");
                return e.isEmpty() ? err("error", "No e-mail address is set.")
                        : ok("A confirmation letter has been sent to " + e + ".");
            }
            case "/mob/set_email": {
                String e = in.optString("email").trim();
                if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("error", "That is not an e-mail address.");
                account().put("email", e).put("email_confirmed", false);
                return ok("E-mail saved. A confirmation letter has been sent to " + e + ".");
            }
            // friends
            case "/mob/get_friends": return getFriends(in.optInt("l", 0));
            case "/mob/delete_friend": return deleteFriend(in);
            case "/mob/delete_msgs_friend": return blockFriend(in.optString("name"));
            case "/mob/pin_friend": {
                JSONObject f = friend(in.optString("name"));
                if (f == null) return noFriend(in.optString("name"));
                if (in.optBoolean("p")) f.put("p", 1); else f.remove("p");
                return ok();
            }
            case "/mob/blocked_friends": {
                JSONArray b = arr(state, "blocked");
                JSONObject res = ok().put("friends", b);
                return b.length() == 0 ? res.put("desc", "You have blocked no one.") : res;
            }
            case "/mob/del_blocked_friend": return unblock(in.optString("friend_name"));
            case "/mob/get_msg_for_friend": return messages(in);
            case "/mob/send_msg": return sendMessage(in.optString("to"), in.optString("msg"));
            case "/mob/delete_msg": {
                JSONArray[] where = new JSONArray[1];
                JSONObject m = findMessage(in.optInt("id"), where);
                if (m == null) return err("error", "No such message.");
                remove(where[0], m);
                return ok();
            }
            case "/mob/add_msg_reaction": case "/mob/gc_reaction": {
                JSONObject m = findMessage(in.optInt("id"), new JSONArray[1]);
                if (m == null) return err("error", "No such message.");
                arr(m, "reactions").put(in.optString("c"));
                return ok();
            }
            case "/mob/invite_friend": {
                String e = in.optString("email").trim();
                if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("error", "That is not an e-mail address.");
                if (h.optInt("invites_left") <= 0) return err("error", "You have no invitations left.");
                h.put("invites_left", h.optInt("invites_left") - 1);
                arr(state, "invites").put(in);
                return ok("The invitation has been sent to " + e + ".");
            }
            case "/mob/gn_check": {
                JSONObject g = someGod(in.optString("u"));
                return g == null ? err("error", "There is no god named " + in.optString("u") + ".")
                        : ok().put("god", g.optString("name")).put("hero", g.optString("heroname"));
            }
            case "/mob/chf_past": return ok().put("a", arr(state, "chf_past"));
            // guild council
            case "/mob/gc_get_messages": return councilMessages(in);
            case "/mob/gc_post": return councilPost(in);
            case "/mob/gc_banned": return ok().put("list", arr(obj(state, "guild"), "banned"));
            case "/mob/gc_ban": case "/mob/gc_unban": {
                JSONObject g = obj(state, "guild");
                if (!obj(g, "perms").optBoolean("ban")) return err("error", "You may not ban anyone in this council.");
                JSONObject b = find(arr(g, "banned"), "name", in.optString("u"));
                if (p.endsWith("unban")) {
                    if (b == null) return err("error", in.optString("u") + " is not banned.");
                    remove(arr(g, "banned"), b);
                } else if (b == null) {
                    arr(g, "banned").put(new JSONObject().put("name", in.optString("u")).put("reason", in.optString("m")));
                }
                return ok();
            }
            // hero
            case "/mob/god_command": return godCommand(in, h);
            case "/mob/chf_reponse": return challengeAnswer(in, h);
            case "/mob/activate_item": return activateItem(in.optString("id"), h);
            case "/mob/set_motto": {
                String m = in.optString("motto").trim();
                if (m.length() > 80) return err("error", "The motto is too long.");
                h.put("motto", m);
                return ok("The motto has been changed.");
            }
            case "/mob/rename_pet": return rename(h, "has_pet", "pet_name", in.optString("name"), "Your hero has no pet.");
            case "/mob/rename_shop": return rename(h, "trader_av", "shop_name", in.optString("name"), "Your hero has no shop.");
            case "/mob/set_ark_name":
                if (!h.optString("ark_name").isEmpty()) return err("error", "The ark already has a name.");
                return rename(h, "souls_at", "ark_name", in.optString("name"), "The ark isn't finished.");
            case "/mob/arena_fight_logs":
                return ok().put("fights_list", arr(state, "fights"))
                        .put("last_fight_available", h.optInt("arena_won") + h.optInt("arena_lost") > 0);
            case "/mob/get_orders": return ok().put("orders", arr(state, "orders")).put("active", state.optString("active_order"));
            case "/mob/make_order": return makeOrder(in.optString("artifact"), h);
            case "/mob/load_lab": return merge(ok(), obj(state, "lab"));
            case "/mob/summon_boss": case "/mob/replace_boss": case "/mob/awake_boss": return lab(p, in);
            case "/mob/get_relics": return ok().put("relics", arr(state, "relics"));
            case "/mob/act_relic": case "/mob/mark_relic": return relic(p.endsWith("act_relic"), in.optString("id"));
            case "/mob/upg_data": return upgrades(in);
            case "/mob/wrd_dmap": return dungeonMap(in);
            case "/mob/souls_heat": case "/mob/sl_data": return heat(in.optString("cmd"));
            case "/mob/hints": {
                JSONObject all = obj(state, "hints"), sub = new JSONObject();
                JSONArray ask = r.json() instanceof JSONArray ? (JSONArray) r.json() : new JSONArray(), ids = new JSONArray();
                for (String id : keys(all)) {
                    if (ask.length() == 0 || contains(ask, id)) {
                        ids.put(id);
                        sub.put(id, all.get(id));
                    }
                }
                return ok().put("ids", ids).put("hints", sub);
            }
            case "/mob/mark_hints": {
                JSONArray names = r.json() instanceof JSONArray ? (JSONArray) r.json() : new JSONArray();
                for (int i = 0; i < names.length(); i++) addUnique(arr(state, "hints_seen"), names.getString(i));
                return ok();
            }
            // diary
            case "/mob/send_voice_vote": case "/mob/report_voice": {
                JSONObject d = find(arr(h, "diary"), "voice_id", in.optString("vote_id"));
                if (d == null) return err("error", "That voice is gone.");
                if (p.endsWith("vote")) {
                    d.put("voted", in.optString("vote"));
                    arr(state, "votes").put(in);
                    return ok();
                }
                arr(state, "reports").put(in);
                return ok("Thank you, the report has been sent.");
            }
            case "/mob/te_sync": {
                h.put("te_at", in.optLong("t"));
                if (in.optInt("pd") == 1) {
                    JSONArray te = arr(h, "third_eye");
                    for (int i = 0; i < te.length(); i++) te.getJSONObject(i).remove("new");
                }
                return ok();
            }
            case "/mob/send_correction": arr(state, "corrections").put(in); return ok("Thank you for the correction.");
            case "/mob/feedback": arr(state, "feedback").put(in.put("at", now())); return ok("Thank you, your message has been received.");
            // settings and push
            case "/mob/set_settings": {
                JSONObject s = obj(state, "settings");
                for (String k : keys(in)) {
                    if (in.get(k) instanceof JSONObject) merge(obj(s, k), in.getJSONObject(k)); else s.put(k, in.get(k));
                }
                return ok();
            }
            case "/mob/notify_c2dm": case "/mob/notify_pushkit": case "/mob/notify_rs": case "/mob/notify_adm": {
                JSONObject ids = obj(state, "push_ids");
                for (String k : keys(in)) if (k.endsWith("_id")) ids.put(k, in.get(k));
                return ok();
            }
            default: return ok(); // the generic answer
        }
    }

    // ---- login ----

    private JSONObject login(Request r, String name, String password, String token) throws JSONException {
        JSONObject a = account(name);
        if (token != null) {
            if (a == null || token.isEmpty() || !token.equals(a.optString("token")))
                return err("delete_token", "Your login has expired. Please log in with your password.");
        } else if (a == null || !a.optString("password").equals(password)) {
            return err("login_error", "Wrong god name or password.");
        }
        newSession(a);
        for (String k : new String[] {"gcm_id", "pk_id", "vkp_id"}) {
            if (r.form.containsKey(k)) obj(state, "push_ids").put(k, r.form.get(k));
        }
        JSONObject res = ok();
        for (String k : new String[] {"hg", "a_v", "lbp", "lbp_t", "pd", "wrn", "wrnl", "wg"}) {
            if (a.has(k)) res.put(k, a.opt(k));
        }
        return res;
    }

    private void newSession(JSONObject account) {
        newSid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(newSid, account.optString("god_name"));
    }

    private JSONObject account() {
        return obj(state, "account");
    }

    /** The main account or a registered one, by god name, ignoring case. */
    private JSONObject account(String godName) {
        if (account().optString("god_name").equalsIgnoreCase(godName)) return account();
        return find(arr(state, "registered"), "god_name", godName);
    }

    private boolean nameUsed(String n) {
        if (account(n) != null || find(arr(state, "registered"), "hero_name", n) != null) return true;
        if (hero().optString("name").equalsIgnoreCase(n)) return true;
        for (String list : new String[] {"friends", "blocked", "gods"}) {
            JSONArray a = arr(state, list);
            if (find(a, "name", n) != null || find(a, "heroname", n) != null) return true;
        }
        return false;
    }

    private JSONObject nameFree(String n) throws JSONException {
        n = n.trim();
        if (n.length() < 3 || n.length() > 30) return err("error", "A name has 3 to 30 letters.");
        return nameUsed(n) ? err("error", "The name " + n + " is taken.") : ok("The name " + n + " is free.");
    }

    private JSONObject register(Request r, JSONObject in) throws JSONException {
        JSONObject c = new JSONObject(r.form.getOrDefault("credentials", "{}"));
        String god = c.optString("god_name").trim(), hero = in.optString("hero_name").trim();
        JSONObject check = nameFree(god);
        if (!check.optString("status").equals("success")) return check;
        if (!(check = nameFree(hero)).optString("status").equals("success")) return check;
        if (c.optString("password").length() < 4) return err("error", "The password is too short.");
        JSONObject a = new JSONObject().put("god_name", god).put("password", c.optString("password"))
                .put("hero_name", hero).put("email", in.optString("email")).put("hg", in.optString("hero_gender"))
                .put("token", Long.toHexString(random.nextLong()));
        arr(state, "registered").put(a);
        newSession(a);
        return ok().put("hg", a.optString("hg"));
    }

    private JSONObject changePassword(JSONObject in, String god) throws JSONException {
        JSONObject a = account(god);
        if (a == null || !a.optString("password").equals(in.optString("old_password")))
            return err("error", "The old password is wrong.");
        if (in.optString("new_password").length() < 4) return err("error", "The new password is too short.");
        a.put("password", in.optString("new_password"));
        return ok("The password has been changed.");
    }

    // ---- captcha ----

    private String newChallenge(String id) {
        String letters = "ABCDEFHKMNPRSTUVWXYZ2345678", answer = "";
        for (int i = 0; i < 5; i++) answer += letters.charAt(random.nextInt(letters.length()));
        if (id == null || id.isEmpty()) id = Long.toHexString(random.nextLong());
        put(obj(state, "captchas"), id, answer);
        return id;
    }

    /** A challenge the app names is issued on first sight; its answer is in state.captchas. */
    private JSONObject captchaImage(String c) throws IOException, JSONException {
        if (c.isEmpty()) return err("error", "No challenge.").put("cpc", newChallenge(null));
        if (!obj(state, "captchas").has(c)) newChallenge(c);
        String text = obj(state, "captchas").getString(c);
        BufferedImage img = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 150, 50);
        Random noise = new Random(c.hashCode());
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 10; i++) g.drawLine(noise.nextInt(150), noise.nextInt(50), noise.nextInt(150), noise.nextInt(50));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(40, 40, 90));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        for (int i = 0; i < text.length(); i++) g.drawString(text.substring(i, i + 1), 12 + i * 26, 35 + noise.nextInt(7) - 3);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return ok().put("cpc", c).put("image", Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    private JSONObject captchaVerify(String c, String answer) throws JSONException {
        Object expected = obj(state, "captchas").remove(c);
        if (expected != null && expected.toString().equalsIgnoreCase(answer.trim()))
            return ok().put("t", Long.toHexString(random.nextLong()));
        return err("error", "Wrong answer, try another one.").put("cpc", newChallenge(null));
    }

    // ---- friends ----

    private JSONObject friend(String name) {
        return find(arr(state, "friends"), "name", name);
    }

    private JSONObject noFriend(String name) {
        return err("error", "You have no friend named " + name + ".");
    }

    /** A friend, a blocked friend or another known god. */
    private JSONObject someGod(String name) {
        for (String list : new String[] {"friends", "blocked", "gods"}) {
            JSONObject g = find(arr(state, list), "name", name);
            if (g != null) return g;
        }
        return null;
    }

    /** The friend as the list shows it: "msgs" replaced by "msg", the latest message. */
    private static JSONObject friendOut(JSONObject f) throws JSONException {
        JSONObject o = new JSONObject(f.toString());
        o.remove("msgs");
        JSONArray m = f.optJSONArray("msgs");
        if (m != null && m.length() > 0) o.put("msg", new JSONObject(m.get(m.length() - 1).toString()));
        return o;
    }

    /** Pinned first, then by latest message, newest first, then friends without one by name. */
    private JSONObject getFriends(int limit) throws JSONException {
        JSONArray all = arr(state, "friends"), out = new JSONArray();
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) list.add(friendOut(all.getJSONObject(i)));
        list.sort((a, b) -> {
            if (a.has("p") != b.has("p")) return a.has("p") ? -1 : 1;
            JSONObject ma = a.optJSONObject("msg"), mb = b.optJSONObject("msg");
            if (ma != null && mb != null)
                return OffsetDateTime.parse(mb.optString("sent_at")).compareTo(OffsetDateTime.parse(ma.optString("sent_at")));
            if ((ma == null) != (mb == null)) return ma == null ? 1 : -1;
            return a.optString("name").compareTo(b.optString("name"));
        });
        for (JSONObject f : list) if (limit <= 0 || out.length() < limit) out.put(f);
        return ok().put("friends", out);
    }

    /** "del" true accepts a friend request, false declines it; without "del" it unfriends. */
    private JSONObject deleteFriend(JSONObject in) throws JSONException {
        String n = in.optString("name");
        JSONObject f = friend(n);
        if (f == null) return noFriend(n);
        if (in.has("del") && in.optBoolean("del")) {
            f.remove("req");
            return ok(f.optString("name") + " is now your friend.");
        }
        remove(arr(state, "friends"), f);
        return ok(in.has("del") ? "The friend request from " + f.optString("name") + " is declined."
                : f.optString("name") + " is no longer your friend.");
    }

    /** Blocks: the friend and your messages with them go, and they join the blocked list. */
    private JSONObject blockFriend(String n) throws JSONException {
        JSONObject f = friend(n);
        if (f == null) return noFriend(n);
        remove(arr(state, "friends"), f);
        arr(state, "blocked").put(new JSONObject().put("name", f.optString("name")).put("heroname", f.optString("heroname")));
        return ok(f.optString("name") + " is blocked.");
    }

    private JSONObject unblock(String n) throws JSONException {
        JSONObject b = find(arr(state, "blocked"), "name", n);
        if (b == null) return err("error", n + " is not blocked.");
        remove(arr(state, "blocked"), b);
        arr(state, "friends").put(b.put("msgs", new JSONArray()));
        return ok(b.optString("name") + " is your friend again.");
    }

    /** Pages of 20, page 1 the newest, each oldest first; r=1 marks the friend's messages read. */
    private JSONObject messages(JSONObject in) throws JSONException {
        JSONObject f = friend(in.optString("name"));
        if (f == null) return noFriend(in.optString("name"));
        JSONArray m = arr(f, "msgs"), out = new JSONArray();
        if (in.optInt("r") == 1) {
            for (int i = 0; i < m.length(); i++) {
                if (!m.getJSONObject(i).optString("from").equalsIgnoreCase(god())) m.getJSONObject(i).put("read", true);
            }
        }
        int page = Math.max(1, in.optInt("page", 1)), end = Math.max(0, m.length() - (page - 1) * 20);
        for (int i = Math.max(0, end - 20); i < end; i++) out.put(m.get(i));
        return ok().put("name", f.optString("name")).put("heroname", f.optString("heroname")).put("msgs", out)
                .put("page", page).put("pages", Math.max(1, (m.length() + 19) / 20));
    }

    private JSONObject sendMessage(String to, String text) throws JSONException {
        JSONObject f = friend(to);
        if (f == null) return noFriend(to);
        text = text.trim();
        if (text.isEmpty() || text.length() > 500) return err("error", "A message has 1 to 500 letters.");
        JSONObject m = new JSONObject().put("id", nextId()).put("from", god()).put("to", f.optString("name"))
                .put("text", text).put("sent_at", now());
        arr(f, "msgs").put(m);
        return ok().put("msg", m);
    }

    /** A friend message or a council message by id; where[0] gets the array holding it. */
    private JSONObject findMessage(int id, JSONArray[] where) throws JSONException {
        List<JSONArray> lists = new ArrayList<>();
        JSONArray fs = arr(state, "friends");
        for (int i = 0; i < fs.length(); i++) lists.add(arr(fs.optJSONObject(i), "msgs"));
        lists.add(arr(obj(state, "guild"), "msgs"));
        for (JSONArray a : lists) {
            for (int i = 0; i < a.length(); i++) {
                if (a.optJSONObject(i).optInt("id") == id) {
                    where[0] = a;
                    return a.optJSONObject(i);
                }
            }
        }
        return null;
    }

    private JSONObject councilMessages(JSONObject in) throws JSONException {
        JSONObject g = obj(state, "guild");
        JSONArray all = arr(g, "msgs"), out = new JSONArray();
        int since = in.optInt("sid", 0), last = since;
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            if (m.optInt("id") > since) out.put(m);
            last = Math.max(last, m.optInt("id"));
        }
        JSONObject res = ok().put("name", g.optString("name")).put("msgs", out).put("sid", last).put("cnt", all.length());
        return in.optBoolean("perms") ? res.put("perms", obj(g, "perms")) : res;
    }

    private JSONObject councilPost(JSONObject in) throws JSONException {
        JSONObject g = obj(state, "guild");
        String text = in.optString("msg").trim();
        if (find(arr(g, "banned"), "name", god()) != null) return err("error", "You are banned from the council.");
        if (!obj(g, "perms").optBoolean("post")) return err("error", "You may not post in this council.");
        if (text.isEmpty() || text.length() > 500) return err("error", "A message has 1 to 500 letters.");
        JSONObject m = new JSONObject().put("id", nextId()).put("from", god()).put("hero", hero().optString("name"))
                .put("msg", text).put("t", now()).put("type", in.optInt("sid"));
        arr(g, "msgs").put(m);
        hero().put("gc_cnt", arr(g, "msgs").length());
        return ok().put("msg", m);
    }

    // ---- hero ----

    private JSONObject godCommand(JSONObject in, JSONObject h) throws JSONException {
        String a = in.optString("action"), v = in.optString("value");
        switch (a) {
            case "invite_monster": {
                if (v.isEmpty()) v = h.optString("monster_name");
                if (h.optInt("level") < 12 || h.optInt("invites_left") <= 0) return err("error", "You have no invitations left.");
                if (!h.optString("inv_m").isEmpty()) return err("error", h.optString("inv_m") + " is already invited.");
                h.put("inv_m", v).put("invites_left", h.optInt("invites_left") - 1);
                return ok("The invitation has gone to " + v + ".");
            }
            case "chf": {
                JSONObject o = someGod(in.optString("opp"));
                if (o == null) return err("error", "There is no god named " + in.optString("opp") + ".");
                if (h.optBoolean("arena_fight") || !h.optBoolean("is_chf_available") || h.optInt("chfr_after") > 0)
                    return err("error", "Your hero can't challenge anyone now.");
                h.put("is_chf_available", false).put("chfr_after", 3600);
                addUnique(arr(state, "chf_past"), o.optString("heroname"));
                diary("Challenged " + o.optString("heroname") + " to a duel.");
                return ok("The challenge has been sent to " + o.optString("name") + ".");
            }
            case "god_phrase": {
                if (v.isEmpty()) v = in.optString("god_phrase");
                v = v.trim();
                if (v.isEmpty() || v.length() > 120) return err("error", "A phrase has 1 to 120 letters.");
                diary("A voice from above said: " + v).put("voice_a", god());
                return ok("Your hero heard you.");
            }
            case "store_pet": {
                JSONArray pets = arr(h, "pets");
                if (!h.optBoolean("has_pet")) return err("error", "Your hero has no pet.");
                if (h.optInt("wood_cnt") < 1000 || pets.length() >= h.optInt("pets_max")) return err("error", "There is no room in the ark.");
                if (!spend(50)) return err("error", "Not enough godpower.");
                pets.put(new JSONObject().put("name", h.optString("pet_name")).put("class", h.optString("pet_class"))
                        .put("level", h.optInt("pet_level")));
                h.put("has_pet", false).put("pet_name", "").put("pet_class", "").put("pet_level", -1);
                return ok(pets.getJSONObject(pets.length() - 1).optString("name") + " is in the ark now.");
            }
            case "restore_pet": {
                JSONArray pets = arr(h, "pets");
                JSONObject pet = find(pets, "name", in.optString("name"));
                if (pet == null) return err("error", "There is no such pet in the ark.");
                remove(pets, pet);
                if (h.optBoolean("has_pet")) {
                    pets.put(new JSONObject().put("name", h.optString("pet_name")).put("class", h.optString("pet_class"))
                            .put("level", h.optInt("pet_level")));
                }
                h.put("has_pet", true).put("pet_name", pet.optString("name")).put("pet_class", pet.optString("class"))
                        .put("pet_level", pet.optInt("level"));
                return ok(pet.optString("name") + " is back with your hero.");
            }
            case "send_trader":
                if (h.optInt("t_cmd") != 1) return err("error", "Your hero is at the shop already.");
                if (!spend(50)) return err("error", "Not enough godpower.");
                h.put("t_cmd", 2);
                diary("Went to mind the shop " + h.optString("shop_name") + ".");
                return ok("Your hero has gone to the shop.");
            case "stop_trader":
                if (h.optInt("t_cmd") != 2) return err("error", "Your hero isn't at the shop.");
                h.put("t_cmd", 1);
                return ok("Your hero has left the shop.");
            case "sign": {
                if (h.optInt("gold") < 25) return err("error", "Not enough gold.");
                h.put("gold", h.optInt("gold") - 25);
                JSONArray d = arr(h, "diary");
                for (int i = 0; i < d.length(); i++) {
                    JSONObject s = d.getJSONObject(i).optJSONObject("sgn");
                    if (s != null && s.optInt("id") == in.optInt("value")) d.getJSONObject(i).remove("sgn");
                }
                return ok("You paid 25 gold for the sign.");
            }
            case "craft": {
                JSONArray inv = arr(h, "inventory");
                JSONObject x = find(inv, "name", v), y = find(inv, "name", in.optString("with"));
                if (x == null || y == null || (x == y && x.optInt("cnt") < 2)) return err("error", "Those items aren't in the inventory.");
                take(inv, x);
                take(inv, y);
                String made = v + " & " + in.optString("with");
                inv.put(new JSONObject().put("name", made).put("cnt", 1).put("description", "Crafted from " + made + "."));
                return ok("Your hero crafted " + made + ".");
            }
            default:
                return ok();
        }
    }

    private JSONObject challengeAnswer(JSONObject in, JSONObject h) throws JSONException {
        String by = in.optString("chfr_by");
        if (by.isEmpty() || !by.equalsIgnoreCase(h.optString("chf_pending")))
            return err("error", "There is no challenge from " + by + ".").put("msg", "There is no challenge from " + by + ".");
        h.put("chf_pending", "");
        if (in.optString("chfr").equals("1")) {
            h.put("arena_fight", true).put("fight_type", "challenge");
            diary("Accepted a challenge from " + by + ".");
            return ok().put("msg", "The duel with " + by + " begins!");
        }
        diary("Declined a challenge from " + by + ".");
        return ok().put("msg", "You declined the challenge from " + by + ".");
    }

    private JSONObject activateItem(String name, JSONObject h) throws JSONException {
        JSONArray inv = arr(h, "inventory");
        JSONObject it = find(inv, "name", name);
        if (it == null) return err("error", "There is no " + name + " in the inventory.");
        if (!it.optBoolean("activate_by_user") && !it.optBoolean("activate_on_arena")) return err("error", "It can't be activated.");
        if (it.optBoolean("activate_on_arena") != h.optBoolean("arena_fight")) return err("error", "Not now.");
        if (!spend(it.optInt("needs_godpower"))) return err("error", "Not enough godpower.");
        take(inv, it);
        diary("Activated the " + it.optString("name") + ".");
        return ok("The " + it.optString("name") + " is activated.");
    }

    /** Sets a hero name field; the hero must have the feature flag field set (true or non-empty). */
    private JSONObject rename(JSONObject h, String flag, String field, String name, String missing) throws JSONException {
        Object f = h.opt(flag);
        if (f == null || Boolean.FALSE.equals(f) || f.toString().isEmpty()) return err("error", missing);
        name = name.trim();
        if (name.isEmpty() || name.length() > 30) return err("error", "A name has 1 to 30 letters.");
        h.put(field, name);
        return ok("The new name is " + name + ".");
    }

    private JSONObject makeOrder(String id, JSONObject h) throws JSONException {
        if (!state.optString("active_order").isEmpty()) return err("error", "An order is on its way already.");
        JSONObject o = find(arr(state, "orders"), "id", id);
        if (o == null) o = find(arr(state, "orders"), "name", id);
        if (o == null) return err("error", "The trader has no such thing.");
        if (h.optInt("gold") < o.optInt("price")) return err("error", "Not enough gold.");
        h.put("gold", h.optInt("gold") - o.optInt("price"));
        state.put("active_order", o.optString("name"));
        return ok("The trader will bring the " + o.optString("name") + ".");
    }

    /** Summon (t: kind index) and replace (idx) cost 5 parts; awake wakes the first sleeper. */
    private JSONObject lab(String p, JSONObject in) throws JSONException {
        JSONObject lab = obj(state, "lab");
        JSONArray bosses = arr(lab, "bosses"), kinds = arr(lab, "kinds");
        String msg;
        if (p.endsWith("awake_boss")) {
            JSONObject b = find(bosses, "awake", "false");
            if (b == null) return err("error", "No boss is asleep.");
            b.put("awake", true);
            msg = b.optString("name") + " is awake.";
        } else {
            boolean replace = p.endsWith("replace_boss");
            int idx = replace ? in.optInt("idx") : bosses.length(), kind = in.optInt("t");
            if (replace && (idx < 0 || idx >= bosses.length())) return err("error", "There is no such boss.");
            if (!replace && (bosses.length() >= lab.optInt("max") || kind < 0 || kind >= kinds.length()))
                return err("error", "No boss can be summoned now.");
            if (lab.optInt("parts") < 5) return err("error", "Not enough parts.");
            if (replace) kind = (indexOf(kinds, bosses.getJSONObject(idx).optString("name")) + 1) % kinds.length();
            lab.put("parts", lab.optInt("parts") - 5);
            bosses.put(idx, new JSONObject().put("idx", idx).put("name", kinds.getString(kind)).put("hp", 300 + 100 * kind).put("awake", false));
            msg = kinds.getString(kind) + " is assembled.";
        }
        return merge(ok(msg), lab);
    }

    private JSONObject relic(boolean activate, String id) throws JSONException {
        JSONObject r = find(arr(state, "relics"), "i", id);
        String flag = activate ? "a" : "m";
        if (r == null || !r.has(flag)) return err("error", "That relic can't be " + (activate ? "activated." : "marked."));
        if (!spend(activate ? 50 : 25)) return err("error", "Not enough godpower.");
        r.remove(flag);
        r.put(activate ? "active" : "marked", true);
        return ok(r.optString("t") + (activate ? " is active." : " is marked."));
    }

    /** cmd "buy" with t the upgrade id (or {"id": ...}) raises its level for its cost in points. */
    private JSONObject upgrades(JSONObject in) throws JSONException {
        JSONObject up = obj(state, "upgrades");
        String msg = null;
        if (in.optString("cmd").equals("buy")) {
            Object t = in.opt("t");
            String id = t instanceof JSONObject ? ((JSONObject) t).optString("id") : String.valueOf(t);
            JSONObject u = find(arr(up, "list"), "id", id);
            if (u == null) return err("error", "There is no such upgrade.");
            if (u.optInt("lvl") >= u.optInt("max")) return err("error", "It is at its best already.");
            if (up.optInt("pts") < u.optInt("cost")) return err("error", "Not enough points.");
            up.put("pts", up.optInt("pts") - u.optInt("cost"));
            u.put("lvl", u.optInt("lvl") + 1);
            msg = u.optString("name") + " is now level " + u.optInt("lvl") + ".";
        }
        return merge(msg == null ? ok() : ok(msg), up);
    }

    /** cmd n, s, e or w moves one step unless a wall ('#') is there; loc is merged into "loc". */
    private JSONObject dungeonMap(JSONObject in) throws JSONException {
        JSONObject dm = obj(state, "dmap");
        if (in.optJSONObject("loc") != null) merge(obj(dm, "loc"), in.getJSONObject("loc"));
        String cmd = in.optString("cmd");
        int i = "nsew".indexOf(cmd);
        if (cmd.length() == 1 && i >= 0) {
            JSONArray pos = arr(dm, "pos"), map = arr(dm, "map");
            int x = pos.optInt(0) + new int[] {0, 0, 1, -1}[i], y = pos.optInt(1) + new int[] {-1, 1, 0, 0}[i];
            if (y < 0 || y >= map.length() || x < 0 || x >= map.getString(y).length() || map.getString(y).charAt(x) == '#')
                return err("error", "A wall is in the way.");
            dm.put("pos", new JSONArray().put(x).put(y));
        }
        return merge(ok(), dm);
    }

    /** No cmd loads; add (10 godpower, +25 heat), use and use_prepare (100 heat, 50 godpower), imm_on. */
    private JSONObject heat(String cmd) throws JSONException {
        JSONObject ht = obj(state, "heat");
        int h = ht.optInt("h"), mh = ht.optInt("mh");
        String msg = null;
        if (cmd.equals("add")) {
            if (h >= mh) return err("error", "The souls are as hot as they get.");
            if (!spend(10)) return err("error", "Not enough godpower.");
            ht.put("h", Math.min(mh, h + 25));
            msg = "The souls are warmer.";
        } else if (cmd.equals("use") || cmd.equals("use_prepare")) {
            if (h < 100) return err("error", "The souls need 100% heat.");
            if (!spend(50)) return err("error", "Not enough godpower.");
            ht.put("h", h - 100);
            diary(cmd.equals("use") ? "The souls' heat sealed the gate." : "The souls' heat is stored for later.");
            return merge(ok("The heat is used."), ht).put("act", "close");
        } else if (cmd.equals("imm_on")) {
            if (ht.has("imm_left")) return err("error", "Immortality is on already.");
            if (!spend(ht.optInt("imm_gp"))) return err("error", "Not enough godpower.");
            ht.put("imm_left", "Immortality is on for 24 hours.");
            msg = "Your hero is immortal for a while.";
        }
        return merge(msg == null ? ok() : ok(msg), ht);
    }

    // ---- helpers ----

    private JSONObject hero() {
        return obj(state, "hero");
    }

    private String god() {
        return hero().optString("godname");
    }

    /** Adds a diary entry at the top and returns it. */
    private JSONObject diary(String msg) throws JSONException {
        JSONObject e = new JSONObject().put("time", now()).put("msg", msg);
        JSONArray d = arr(hero(), "diary");
        for (int i = d.length(); i > 0; i--) d.put(i, d.opt(i - 1));
        d.put(0, e);
        return e;
    }

    private boolean spend(int godpower) {
        int gp = hero().optInt("godpower");
        if (gp < godpower) return false;
        put(hero(), "godpower", gp - godpower);
        return true;
    }

    /** One of the item is used up: its count drops, and it goes at zero. */
    private static void take(JSONArray inv, JSONObject item) {
        put(item, "cnt", item.optInt("cnt", 1) - 1);
        if (item.optInt("cnt") <= 0) remove(inv, item);
    }

    private int nextId() throws JSONException {
        int id = state.optInt("next_id", 1000);
        state.put("next_id", id + 1);
        return id;
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(3)).truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** o.put(k, v) without the checked exception, which a non-null key and value never raise. */
    private static JSONObject put(JSONObject o, String k, Object v) {
        try {
            return o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject ok() {
        return put(new JSONObject(), "status", "success");
    }

    /** Success with the message the app shows ("desc" and "display_string": screens read either). */
    private static JSONObject ok(String msg) {
        return put(put(ok(), "desc", msg), "display_string", msg);
    }

    /** A refusal, with its message under every name the screens read. */
    private static JSONObject err(String status, String msg) {
        return put(put(put(put(new JSONObject(), "status", status), "description", msg), "desc", msg), "display_string", msg);
    }

    /** The array under key, created when missing. */
    private static JSONArray arr(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        if (a == null) put(o, key, a = new JSONArray());
        return a;
    }

    /** The object under key, created when missing. */
    private static JSONObject obj(JSONObject o, String key) {
        JSONObject a = o.optJSONObject(key);
        if (a == null) put(o, key, a = new JSONObject());
        return a;
    }

    /** The first object in a whose key has the value v as text, ignoring case. */
    private static JSONObject find(JSONArray a, String key, String v) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.has(key) && o.opt(key).toString().equalsIgnoreCase(v)) return o;
        }
        return null;
    }

    private static int indexOf(JSONArray a, Object o) {
        for (int i = 0; i < a.length(); i++) if (a.opt(i) == o || java.util.Objects.equals(a.opt(i), o)) return i;
        return -1;
    }

    private static boolean contains(JSONArray a, Object o) {
        return indexOf(a, o) >= 0;
    }

    private static void remove(JSONArray a, Object o) {
        int i = indexOf(a, o);
        if (i >= 0) a.remove(i);
    }

    private static void addUnique(JSONArray a, Object o) {
        if (!contains(a, o)) a.put(o);
    }

    private static List<String> keys(JSONObject o) {
        List<String> k = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) k.add(it.next());
        return k;
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (String k : keys(from)) into.put(k, from.opt(k));
        return into;
    }
}
