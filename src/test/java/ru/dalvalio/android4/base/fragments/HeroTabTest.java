package ru.dalvalio.android4.base.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.friends.App;
import app.friends.TestServer;
import ru.dalvalio.android4.base.activities.SettingsActivity;
import ru.dalvalio.android4.base.dialogs.DungeonMapDialog;
import ru.dalvalio.android4.base.dialogs.UpgradesWebDialog;
import server.GameServer;

/** The hero tab from the start screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HeroTabTest extends TabTestBase {
    int tabButton() {
        return ru.dalvalio.android4.base.R.id.tab_hero;
    }

    @Override
    @Before
    public void start() throws Exception {
        super.start();
        TestServer.await(() -> "Aurelia".equals(value("godname")));
    }

    // ---- helpers: the tab's cells by name (or button type), dialogs, the server ----

    int pos(String name) {
        return pos(name, null);
    }

    Object value(String name) {
        int p = pos(name);
        return p < 0 ? null : tab.cells.get(p).get("value");
    }

    List<Object> names() {
        List<Object> l = new ArrayList<Object>();
        for (Map c : tab.cells) l.add("button".equals(c.get("cell")) ? c.get("type") : c.get("cell"));
        return l;
    }

    void tap(String name) {
        tap(name, null);
    }

    /** Long-presses the row and picks the context-menu item. */
    void menu(String name, int item) {
        pick(menu(name, null), item);
    }

    static RecyclerView list(DialogFragment f) {
        return list(f.getDialog());
    }

    /** The text shown in row pos of the dialog's list. */
    static String rowText(DialogFragment f, int pos) {
        return rowText(list(f), pos);
    }

    static void tapRow(DialogFragment f, int pos) {
        row(list(f), pos).performClick();
        idle();
    }

    /** Loads the hero again the way the start does on resume, and waits for the cells. */
    void reload(java.util.function.BooleanSupplier until) throws Exception {
        ctl.pause().resume();
        TestServer.await(until);
    }

    String nextActivityUrl() {
        Intent i = shadowOf(act).getNextStartedActivity();
        return i == null ? null : i.getStringExtra("url");
    }

    // ---- the jobs ----

    /** The rows follow the hero state and are rebuilt on hero_update. */
    @Test
    public void statsFollowHeroAndRebuildOnHeroUpdate() throws Exception {
        assertEquals(-1, pos("finish_reg"));
        assertEquals(0, pos("header_hero_stats"));
        assertEquals("Brightwick", value("name"));
        assertEquals("25 (40%)", value("level_progress"));
        assertEquals("find the lighthouse keeper's lost spoon (35%)", value("quest"));
        assertEquals("help a goat cross a bridge (60%)", value("side_quest"));
        assertEquals("Order of the Lamp (keeper)", value("clan"));
        assertEquals("Sparky", value("pet_rename"));
        assertEquals("ark_rename", tab.cells.get(pos("ark_rename")).get("type"));
        assertEquals("“Lucky Finds”", value("shop_rename"));
        assertTrue(pos("send_to_shop") > pos("shop_rename"));
        assertEquals(2, pos("footer") - pos("skill_cell"));
        assertEquals("sword dance|5|", rowText(tab.listView, pos("skill_cell")));
        assertEquals("footer", tab.cells.get(tab.cells.size() - 1).get("cell"));
        // What the list shows is the cells.
        assertEquals(tab.cells.size(), tab.listView.getAdapter().getItemCount());

        synchronized (server) {
            hero().put("needs_reg", true).put("level", 5).put("t_cmd", 2).put("pet_rename", "false");
        }
        reload(() -> pos("finish_reg") == 0);
        assertEquals(-1, pos("motto"));
        assertEquals(-1, pos("winlost"));
        assertEquals("Sparky", value("pet_name"));
        assertTrue(pos("leave_shop") > 0);
        assertEquals(tab.cells.size(), tab.listView.getAdapter().getItemCount());
    }

    /** Missing fields hide their rows, and only stats or skills updates rebuild. */
    @Test
    public void rowsFollowMissingFieldsAndOnlyStatsUpdatesRebuild() throws Exception {
        JSONObject h = new JSONObject(hero().toString());
        for (String k : new String[] {"ark_completed_at", "mf_at", "book_at", "souls_at", "has_pet", "trader_av", "side_quest"}) h.remove(k);
        App.hero.update(h);
        Intent other = new Intent("hero_update").putExtra("inventory", 1);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(act).sendBroadcast(other);
        idle();
        assertTrue(pos("show_dnmap") > 0);  // not rebuilt yet

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("hero_update").putExtra("skills", 1));
        idle();
        List<Object> n = names();
        // Without the ark completed, wood shows in the main list; without book_at the words row
        // shows and the map doesn't; without souls_at or mf_at no upgrades or lab button.
        assertTrue(n.contains("wood") && n.contains("wrd") && n.contains("sl"));
        for (String gone : new String[] {"show_dnmap", "show_upg", "show_lab", "side_quest", "pet_name", "pet_rename", "shop_rename", "ark_rename"})
            assertFalse(gone, n.contains(gone));
        // Full wood without a pet: the pet header and the ark's prompt, no store button.
        assertTrue(n.contains("center_text") && !n.contains("pet_store"));

        h.put("has_pet", true).put("t_cmd", 0).put("trader_av", true).put("pet_level", -1).put("pets_max", 1);
        App.hero.update(h);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("hero_update").putExtra("stats", 1));
        idle();
        n = names();
        assertFalse(n.contains("pet_level"));
        assertFalse(n.contains("pet_store"));  // the ark is full (1 of 1)
        assertFalse(n.contains("send_to_shop") || n.contains("leave_shop"));
    }

    /** Each rename sends the field's text and shows the reply. */
    @Test
    public void renamesReachServerAndShowReply() throws Exception {
        String[][] cases = {
                {"motto", "change_motto_dialog", "/mob/set_motto", "motto", "Onward, upward, outward", "The motto has been changed."},
                {"pet_rename", "change_pet_name_dialog", "/mob/rename_pet", "name", "Sparky", "The new name is Spark."},
                {"ark_rename", "change_ark_name_dialog", "/mob/set_ark_name", "name", "", "The new name is Floaty."},
                {"shop_rename", "change_shop_name_dialog", "/mob/rename_shop", "name", "", "The new name is Odds."}};
        for (String[] c : cases) {
            tap(c[0]);
            DialogFragment d = shown(c[1]);
            EditText edit = find(d.getDialog().getWindow().getDecorView(), EditText.class);
            assertEquals(c[4], edit.getText().toString());
            String text = c[5].startsWith("The new name is ") ? c[5].substring(16, c[5].length() - 1) : "Ever onward";
            edit.setText(text);
            press(DialogInterface.BUTTON_POSITIVE);
            awaitToast(c[5]);
            assertEquals(text, body(c[2]).getString(c[3]));
        }
        assertEquals("Ever onward", hero().getString("motto"));
        // An error reply's text is shown too: the ark has its name now.
        tap("ark_rename");
        shown("change_ark_name_dialog");
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("The ark already has a name.");
    }

    /** The fight list opens from the loader's reply and closes the progress dialog. */
    @Test
    public void fightListOpensFromArenaLog() throws Exception {
        tap("winlost");
        DialogFragment d = shown("winloss_dialog");
        assertNull(((HeroStatsFragment) tab).progressDialog);
        assertEquals(java.util.Arrays.asList("/mob/arena_fight_logs"), paths("/mob/arena_fight_logs"));
        assertTrue(rowText(d, 0), rowText(d, 0).contains("Wickerby|3 / 1"));
        tapRow(d, 1);
        assertTrue(nextActivityUrl().endsWith("/gods/Morrow"));
        // The last-fight button shows, as the hero has fought.
        ((androidx.appcompat.app.AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(nextActivityUrl().endsWith("/hero/last_fight"));
    }

    /** A request that gets no reply still closes its progress dialog. */
    @Test
    public void progressClosesWithoutReply() throws Exception {
        server.stop();
        for (String b : new String[] {"winlost", "view_orders", "show_lab", "show_dnmap", "show_upg"}) {
            tap(b);
            TestServer.await(() -> ((HeroStatsFragment) tab).progressDialog == null
                    && act.getSupportFragmentManager().findFragmentByTag("progress_dialog") == null);
        }
    }

    List<String> paths(String prefix) {
        List<String> l = new ArrayList<String>();
        for (GameServer.Request r : server.requests) if (r.path.startsWith(prefix)) l.add(r.path);
        return l;
    }

    /** Send to the shop, leave it, and order from the trader. */
    @Test
    public void traderSendLeaveAndOrder() throws Exception {
        tap("send_to_shop");
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Your hero has gone to the shop.");
        assertEquals("send_trader", body("/mob/god_command").getString("action"));
        tap("send_to_shop"); // the row stays until the next load: the server refuses
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Your hero is at the shop already.");
        reload(() -> pos("leave_shop") > 0);
        tap("leave_shop");
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Your hero has left the shop.");
        assertEquals("stop_trader", body("/mob/god_command").getString("action"));

        tap("view_orders");
        DialogFragment d = shown("trader_orders_dialog");
        assertTrue(rowText(d, 1).contains("bottomless mug|120 gold"));
        tapRow(d, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("The trader will bring the golden compass.");
        assertEquals("o1", body("/mob/make_order").getString("artifact"));

        // With an order under way the orders don't open: its name is shown.
        tap("view_orders");
        awaitToast("The trader is bringing golden compass already.");
        TestServer.await(() -> ((HeroStatsFragment) tab).progressDialog == null);
    }

    /** Without 50 godpower the store and shop buttons refuse and send nothing. */
    @Test
    public void godpowerBelowFiftyIsRefused() throws Exception {
        synchronized (server) {
            hero().put("godpower", 40);
        }
        reload(() -> App.hero.getInt("godpower") == 40);
        int before = server.requests.size();
        for (String b : new String[] {"pet_store", "send_to_shop"}) {
            tap(b);
            android.app.AlertDialog a = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Not enough godpower: it takes 50%.", shadowOf(a).getMessage().toString());
            assertEquals(View.GONE, a.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
            press(DialogInterface.BUTTON_NEGATIVE);
        }
        Thread.sleep(300);
        idle();
        assertEquals(before, server.requests.size());
    }

    /** The pet goes into the ark, and comes back out from the ark's list. */
    @Test
    public void petStoreAndArkPets() throws Exception {
        tap("pet_store");
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Sparky is in the ark now.");
        assertEquals("store_pet", body("/mob/god_command").getString("action"));

        reload(() -> App.hero.pets.size() == 2);
        tap("show_pets");
        DialogFragment d = shown("ark_pets_dialog");
        assertTrue(rowText(d, 0).contains("Grumbles|grumpy hedgehog, level 4"));
        tapRow(d, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Grumbles is back with your hero.");
        JSONObject b = body("/mob/god_command");
        assertEquals("restore_pet", b.getString("action"));
        assertEquals("Grumbles", b.getString("name"));
        assertEquals("grumpy hedgehog", b.getString("class"));
    }

    /** The lab opens from its reply; summoning and waking reach the server. */
    @Test
    public void labSummonsAndWakes() throws Exception {
        tap("show_lab");
        DialogFragment d = shown("lab_dialog");
        assertTrue(rowText(d, 0).contains("Parts|12"));
        assertTrue(rowText(d, 2).contains("Clockwork Beetle|300 hp"));
        int summonOwl = list(d).getAdapter().getItemCount() - 2;
        assertTrue(rowText(d, summonOwl).contains("Brass Owl"));
        tapRow(d, summonOwl);
        awaitToast("Brass Owl is assembled.");
        assertEquals(1, body("/mob/summon_boss").getInt("t"));
        assertTrue(rowText(d, 3).contains("Brass Owl|400 hp"));
        assertTrue(rowText(d, 0).contains("Parts|7"));
        tapRow(d, 4);  // wake the boss
        awaitToast("Clockwork Beetle is awake.");
        assertNotNull(server.last("/mob/awake_boss"));
    }

    WebView web(DialogFragment d) {
        return find(d.getDialog().getWindow().getDecorView(), WebView.class);
    }

    /** An image of the page fails to load (the page itself is loaded). */
    void imageFails(DialogFragment d) {
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(server.url() + "/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        shadowOf(web(d)).getWebViewClient().onReceivedHttpError(web(d), image, new WebResourceResponse("image/png", "utf-8", 404, "Not Found", null, null));
    }

    /** The dungeon map's commands reach the server and the reply goes back to the page. */
    @Test
    public void dungeonMapCommandsPushReplyToPage() throws Exception {
        tap("show_dnmap");
        DialogFragment d = shown("wrdn_map_dialog");
        ShadowWebView w = shadowOf(web(d));
        assertEquals(server.url() + "/hero/dungeon_map", w.getLastLoadedUrl());
        DungeonMapDialog.JsBridge snav = (DungeonMapDialog.JsBridge) w.getJavascriptInterface("Snav");
        snav.ready("true");
        TestServer.await(() -> w.getLastEvaluatedJavascript() != null);
        assertTrue(w.getLastEvaluatedJavascript().startsWith("javascript:try{dm({\"godpower\":100,\"enough\":true},{"));
        imageFails(d); // the page stays ready

        snav.loc("{\"room\":\"hall\"}");
        snav.cmd("e");
        TestServer.await(() -> w.getLastEvaluatedJavascript().contains("\"pos\":[4,1]"));
        JSONObject b = body("/mob/wrd_dmap");
        assertEquals("e", b.getString("cmd"));
        assertEquals("hall", b.getJSONObject("loc").getString("room"));

        // A wall: the error is shown and the page keeps the last map.
        snav.cmd("n");
        awaitToast("A wall is in the way.");
        assertTrue(w.getLastEvaluatedJavascript().contains("\"pos\":[4,1]"));
    }

    /** The upgrades page's command, with its text, reaches the server; the reply goes back. */
    @Test
    public void upgradesCommandPushesReplyToPage() throws Exception {
        tap("show_upg");
        DialogFragment d = shown("upgrades_dialog");
        ShadowWebView w = shadowOf(web(d));
        assertEquals(server.url() + "/hero/upgrades", w.getLastLoadedUrl());
        UpgradesWebDialog.JsBridge snav = (UpgradesWebDialog.JsBridge) w.getJavascriptInterface("Snav");
        snav.ready("true");
        idle();
        imageFails(d); // the page stays ready
        snav.t("u2");
        snav.cmd("buy");
        TestServer.await(() -> w.getLastEvaluatedJavascript() != null && w.getLastEvaluatedJavascript().contains("\"pts\":4"));
        JSONObject b = body("/mob/upg_data");
        assertEquals("buy", b.getString("cmd"));
        assertEquals("u2", b.getString("t"));
        awaitToast("thicker boots is now level 1.");
    }

    /** A web dialog closed with back no longer reloads on wb_rld. */
    @Test
    public void webDialogClosedWithBackStopsReloading() throws Exception {
        for (String[] c : new String[][] {{"show_dnmap", "wrdn_map_dialog", "/mob/wrd_dmap"}, {"show_upg", "upgrades_dialog", "/mob/upg_data"}}) {
            tap(c[0]);
            shown(c[1]).getDialog().onBackPressed();
            idle();
            int before = paths(c[2]).size();
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("wb_rld"));
            TestServer.settle();
            assertEquals(c[2], before, paths(c[2]).size());
        }
    }

    /** A redirect page renews the session and reloads; outside links open the browser. */
    @Test
    public void webDialogRedirectRenewsSessionAndLinksOpenBrowser() throws Exception {
        tap("show_dnmap");
        DialogFragment d = shown("wrdn_map_dialog");
        WebView view = web(d);
        ShadowWebView w = shadowOf(view);
        server.requests.clear();
        w.getWebViewClient().onPageFinished(view, server.url() + "/login?redirect_url=/hero/dungeon_map");
        TestServer.await(() -> server.last("/mob/wrd_dmap") != null);
        assertEquals("/login/login_mob", server.requests.get(0).path);
        assertFalse(body("/mob/wrd_dmap").has("cmd"));

        assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/page"));
        assertEquals("http://example.org/page", nextActivityUrl());
        assertFalse(w.getWebViewClient().shouldOverrideUrlLoading(view, server.url() + "/hero/dungeon_map?x=1"));
    }

    /** Relics activate and mark after a confirmation, then the list reloads. */
    @Test
    public void relicsActivateAndMark() throws Exception {
        tap("open_relics");
        DialogFragment d = shown("relics_dialog");
        TestServer.await(() -> list(d).getAdapter().getItemCount() == 4);
        assertEquals(0, menu(row(list(d), 3)).size()); // the footer opens no menu
        tapRow(d, 0);
        assertEquals("Activate the Relic of Patience? It takes 50% of the godpower.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Relic of Patience is active.");
        assertEquals("r1", body("/mob/act_relic").getString("id"));
        int opens = paths("/mob/get_relics").size();
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        TestServer.await(() -> paths("/mob/get_relics").size() == opens + 1);

        tapRow(d, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Relic of Thunder is marked.");
        assertEquals("Relic of Thunder", body("/mob/mark_relic").getString("t"));
        // A relic with neither flag does nothing.
        int n = server.requests.size();
        tapRow(d, 2);
        assertEquals(n, server.requests.size());
    }

    /** With no relics, the placeholder row opens no menu. */
    @Test
    public void noRelicsRowOpensNoMenu() throws Exception {
        synchronized (server) {
            server.state.put("relics", new JSONArray());
        }
        tap("open_relics");
        DialogFragment d = shown("relics_dialog");
        TestServer.await(() -> list(d).getAdapter().getItemCount() == 2);
        assertEquals(0, menu(row(list(d), 0)).size());
    }

    /** Activating needs 50 godpower, checked before any confirmation. */
    @Test
    public void relicWithoutGodpowerIsRefused() throws Exception {
        synchronized (server) {
            hero().put("godpower", 30);
        }
        reload(() -> App.hero.getInt("godpower") == 30);
        tap("open_relics");
        DialogFragment d = shown("relics_dialog");
        TestServer.await(() -> list(d).getAdapter().getItemCount() == 4);
        Dialog before = ShadowDialog.getLatestDialog();
        tapRow(d, 0);
        assertEquals("Activating takes 50% of the godpower.", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        tapRow(d, 1);  // marking needs only 25
        assertNotSame(before, ShadowDialog.getLatestDialog());
    }

    /** The heat loads, heat is added, and a full heat is used after the checks. */
    @Test
    public void heatAddsAndUses() throws Exception {
        DialogFragment d;
        synchronized (server) { // holds the first load: until it comes, the list shows its loading line
            tap("sl");
            d = shown("souls_dialog");
            assertEquals("Loading…|", rowText(d, 0));
        }
        TestServer.await(() -> rowText(d, 0).contains("Souls|12"));
        assertFalse(body("/mob/sl_data").has("cmd"));
        int add = 4, use = 6;
        assertTrue(rowText(d, add).contains("Add heat"));
        tapRow(d, add);
        TestServer.await(() -> rowText(d, add + 1).startsWith("Heat|145%"));
        assertEquals("add", body("/mob/sl_data").getString("cmd"));

        synchronized (server) { // the reply comes while the screen is stopped
            tapRow(d, use);
            press(DialogInterface.BUTTON_POSITIVE);
            ctl.pause().stop();
        }
        // The reply's act "close" closes the dialog.
        TestServer.await(() -> !d.isAdded());
        ctl.restart().resume();
        assertEquals("use", body("/mob/sl_data").getString("cmd"));
        assertEquals(45, server.state.getJSONObject("heat").getInt("h"));
    }

    /** Using the heat needs 100% heat; the check shows a toast and asks nothing. */
    @Test
    public void heatBelowHundredIsRefused() throws Exception {
        synchronized (server) {
            server.state.getJSONObject("heat").put("h", 80);
        }
        tap("sl");
        DialogFragment d = shown("souls_dialog");
        TestServer.await(() -> rowText(d, 0).contains("Souls|12"));
        Dialog before = ShadowDialog.getLatestDialog();
        tapRow(d, 6);
        assertEquals("The souls need 100% heat.", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /** A row's hint item opens the hints; a hint opens with its link, closing the list. */
    @Test
    public void cellHintOpensHints() throws Exception {
        menu("clan", 40);
        DialogFragment d = shown("game_hints_dialog");
        assertEquals("level12", d.getArguments().getString("hint_id"));
        TestServer.await(() -> list(d).getAdapter().getItemCount() == 5);
        assertEquals(new JSONArray(), server.last("/mob/hints").json());
        int guilds = -1;
        for (int i = 0; i < 5; i++) if (rowText(d, i).contains("Guilds")) guilds = i;
        tapRow(d, guilds);
        assertTrue(message().startsWith("From level 12 a hero may join a guild."));
        assertTrue(message().contains("Open"));
        assertFalse(d.isAdded());
    }

    /** The rows and menu items open their web pages in the in-app browser. */
    @Test
    public void webLinksOpenBrowser() throws Exception {
        String host = server.url().substring("http://".length());
        tap("godname");
        assertEquals(server.url() + "/gods/Aurelia", nextActivityUrl());
        tap("clan");
        assertEquals(server.url() + "/stats/guild/Order of the Lamp", nextActivityUrl());
        tap("pet_class");
        assertEquals("http://wiki." + host + "/ninja tortoise", nextActivityUrl());
        menu("godname", 31);
        assertEquals("http://stats." + host + "/me", nextActivityUrl());
        menu("level_progress", 39);
        assertEquals(server.url() + "/hero/help_more/level", nextActivityUrl());
    }

    /** The header opens the notification settings; the push switch reaches the server. */
    @Test
    public void settingsOpenAndSendPushSetting() throws Exception {
        tap("header_hero_stats");
        Intent i = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("notif_settings", 0));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        assertEquals("Notifications", s.getTitle().toString());
        assertTrue(s.pushBox.isChecked());
        s.pushBox.performClick();
        TestServer.await(() -> server.last("/mob/set_settings") != null && ((JSONObject) server.last("/mob/set_settings").json()).has("push_settings"));
        assertFalse(body("/mob/set_settings").getJSONObject("push_settings").getBoolean("push"));
        assertEquals(7, body("/mob/set_settings").getInt("g"));
        assertFalse(App.prefs.pushEnabled());
    }
}
