/*
 * Robolectric tests of the diary tab, the TravelMapFragment behind the map tab button on the start
 * screen. They cover the news, monster and diary rows, the travel map popover and its Snav
 * JavaScript bridge, the third eye dialog with its row menu, duel requests, voice entries and road
 * signs. prepare receives the hero JSON: it dates the third-eye entries relative to seen and
 * clears the static map state on TravelMapFragment and App.popover, which would otherwise persist
 * from one test to the next. The tests tap rows and menu items, then check the request bodies the
 * server received, the dialogs shown and the toasts.
 */
package ru.dalvalio.android4.base.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.OffsetDateTime;

import app.friends.App;
import app.friends.TestServer;
import ru.dalvalio.android4.base.R;
import ru.dalvalio.android4.base.activities.ImageShareActivity;

/** The diary tab from the start screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTabTest extends TabTestBase {
    /**
     * The current time with nanoseconds dropped, so its ISO string has no fractional seconds; it
     * dates the newest third-eye entry and is the time the te_sync request is expected to send.
     */
    OffsetDateTime seen = OffsetDateTime.now().withNano(0);

    @Override
    int tabButton() {
        // The diary rows belong to the fragment behind the map tab button, which is why tab can be
        // cast to TravelMapFragment.
        return R.id.tab_map;
    }

    @Override
    void prepare(JSONObject hero) throws Exception {
        // The third eye's entries: one new from today, one from yesterday.
        JSONArray te = hero.getJSONArray("third_eye");
        // Dating the first entry now makes it the new entry behind the "new" badge and the pd of
        // 1; the second entry falls into the "Yesterday" group.
        te.getJSONObject(0).put("time", seen.toString());
        te.getJSONObject(1).put("time", seen.minusDays(1).toString());
        // The appended five-day-old entry produces the "5 days ago" group.
        te.put(new JSONObject().put("time", seen.minusDays(5).toString()).put("msg", "The hero hummed an old song."));
        // The map is one WebView for the app's life: each test starts without it.
        TravelMapFragment.webView = null;
        // With no last refresh and the popover closed, the first tap on the nearby row loads the
        // map fresh.
        TravelMapFragment.setLastTravelRefresh(null);
        TravelMapFragment.setPopoverOpen(false);
        App.popover = null;
    }

    TravelMapFragment map() {
        return (TravelMapFragment) tab;
    }

    ShadowWebView web() {
        // Only valid once a tap on the nearby row has created the static WebView; before that,
        // webView is null.
        return shadowOf(TravelMapFragment.webView);
    }

    /** News, monster and diary rows; the nearby row opens and closes the map popover, whose Snav calls act. */
    @Test
    public void rowsAndTravelMapPopover() throws Exception {
        // In these expected strings, each text of the row is followed by "|".
        assertEquals("37 miles from the capital|", rowText(tab.listView, 0));
        assertEquals("Grumpy Toaster|", rowText(tab.listView, 1));
        assertEquals("A fair opens in Lamplight today.|", rowText(tab.listView, 2));
        assertEquals("Diary|new|", rowText(tab.listView, 3)); // the third eye has a new entry
        // The entry's time carries a +03:00 offset but is shown in the device's zone, so the
        // expected time is converted first; for example, 09:05+03:00 reads 06:05 in a UTC zone.
        assertEquals("Found a shiny pebble and named it Steve.|" + OffsetDateTime.parse("2026-12-16T09:05:00+03:00")
                .atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalTime() + "|", rowText(tab.listView, 4));
        // Six diary cells are listed, and the last cell is always the footer.
        assertEquals(6, tab.cells.stream().filter(c -> "diary_cell".equals(c.get("cell"))).count());
        assertEquals("footer", tab.cells.get(tab.cells.size() - 1).get("cell"));

        tap("news_nearby_cell", null);
        assertNotNull(App.popover);
        // The WebView's fourth ancestor is the popover root, which shows it was attached inside
        // the popover.
        assertSame(act.findViewById(R.id.popoverRoot), TravelMapFragment.webView.getParent().getParent().getParent().getParent());
        assertEquals(server.url() + "/hero/travel_map", web().getLastLoadedUrl());
        TravelMapFragment.JsBridge snav = (TravelMapFragment.JsBridge) web().getJavascriptInterface("Snav");
        // The page reports ready through the bridge. The hero's pending move is then evaluated in
        // the page inside try/catch, so a script error is only logged; 37 matches the miles in the
        // first row.
        snav.ready("true");
        idle();
        idle();
        assertEquals("javascript:try{move_hero(37,false,false,\"road\",\"Lamplight\")}catch(error){console.error(error.message);}",
                web().getLastEvaluatedJavascript());
        snav.msg("The road forks here.");
        assertEquals("The road forks here.", ShadowToast.getTextOfLatestToast());
        // pinfo reads hero, god, hp, hpm and c from the JSON and formats them into one toast.
        snav.pinfo("{\"hero\":\"Gale\",\"god\":\"Zephyrine\",\"hp\":50,\"hpm\":90,\"c\":\"Windwalkers\"}");
        assertEquals("Gale (god Zephyrine): health 50 of 90, Windwalkers", ShadowToast.getTextOfLatestToast());

        // A second tap on the same row closes the popover and detaches the WebView, so the WebView
        // can be attached again later.
        tap("news_nearby_cell", null);
        assertNull(App.popover);
        assertNull(TravelMapFragment.webView.getParent());
    }

    /** Making the map leaves the app's flags as they are. */
    @Test
    public void travelMapKeepsApplicationFlags() throws Exception {
        int flags = act.getApplicationInfo().flags;
        // Nonzero flags keep the equality check below from passing trivially.
        assertNotEquals(0, flags);
        tap("news_nearby_cell", null);
        assertNotNull(TravelMapFragment.webView);
        assertEquals(flags, act.getApplicationInfo().flags);
    }

    /** The third eye opens with the entries grouped by day; its menu copies, shares and sends a correction. */
    @Test
    public void thirdEyeAndItsMenu() throws Exception {
        tap("header_diary", null);
        // pos finds the header's current position, so the check does not depend on a fixed index.
        assertEquals("Diary|", rowText(tab.listView, pos("header_diary", null)));
        JSONObject sync = body("/mob/te_sync");
        // t is the newest entry's time in epoch seconds.
        assertEquals(seen.toEpochSecond(), sync.getLong("t"));
        assertEquals(1, sync.getInt("pd")); // an entry was new
        DialogFragment eye = shown("third_eye_dialog");
        RecyclerView list = list(eye.getDialog());
        // Seven items: three day headers, each followed by its one entry, then the footer, which
        // puts the headers at 0, 2 and 4 and the footer at 6.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Today|", rowText(list, 0));
        assertTrue(rowText(list, 1).startsWith("The hero looked at the sky and sighed.|"));
        assertEquals("Yesterday|", rowText(list, 2));
        assertEquals("5 days ago|", rowText(list, 4));
        assertEquals("Older entries are on the site.|", rowText(list, 6));

        // A copied line is the entry's HH:MM time in the device zone, a space, then the text.
        String line = String.format("%02d:%02d The hero looked at the sky and sighed.",
                seen.atZoneSameInstant(java.time.ZoneId.systemDefault()).getHour(),
                seen.atZoneSameInstant(java.time.ZoneId.systemDefault()).getMinute());
        // Menu item 1 copies the entry to the clipboard.
        menu(row(list, 1)).performIdentifierAction(1, 0);
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // The entry text is 38 characters plus its "|", so cutting at 39 leaves the row's second
        // text, the "HH:MM|" time.
        assertEquals(line.substring(0, 5) + "|", rowText(list, 1).substring(39));
        assertEquals(line, cm.getPrimaryClip().getItemAt(0).getText().toString());

        menu(row(list, 1)).performIdentifierAction(2, 0);
        // Item 2 shares text through a chooser, and the actual send intent sits in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(act.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(line + " (from my hero's diary)", send.getStringExtra(Intent.EXTRA_TEXT));

        // Item 9 starts ImageShareActivity. Run by hand, it writes a PNG of over 100 bytes to
        // shared/diary.png in the cache, shares it through a content URI under the app's share
        // authority, and finishes itself.
        menu(row(list, 1)).performIdentifierAction(9, 0);
        Intent image = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals(ImageShareActivity.class.getName(), image.getComponent().getClassName());
        ActivityController<ImageShareActivity> share = Robolectric.buildActivity(ImageShareActivity.class, image).setup();
        send = shadowOf(share.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.dalvalio.android4.base.share", png.getAuthority());
        assertTrue(new java.io.File(act.getCacheDir(), "shared/diary.png").length() > 100);
        assertTrue(share.get().isFinishing());

        // Item 7 opens the correction dialog, and the request sends the original text alongside
        // the corrected one and the explanation.
        menu(row(list, 1)).performIdentifierAction(7, 0);
        DialogFragment fix = shown("correction_dialog");
        ((EditText) fix.getDialog().findViewById(R.id.correction_text)).setText("The hero looked at the sky and smiled.");
        ((EditText) fix.getDialog().findViewById(R.id.correction_explanation)).setText("He was happy.");
        press(DialogInterface.BUTTON_POSITIVE);
        JSONObject sent = body("/mob/send_correction");
        assertEquals("The hero looked at the sky and sighed.", sent.getString("original"));
        assertEquals("The hero looked at the sky and smiled.", sent.getString("corrected"));
        assertEquals("He was happy.", sent.getString("explanation"));
        awaitToast("Thank you for the correction.");

        // Opened again with nothing new: no time is sent.
        eye.dismiss();
        // With the log cleared, the missing te_sync shows that a second opening with nothing new
        // sends no time.
        server.requests.clear();
        tap("header_diary", null);
        shown("third_eye_dialog");
        assertNull(server.last("/mob/te_sync"));
    }

    /** A friend request shows its dialog once, whichever tab shows, and the answer reaches the server. */
    @Test
    public void friendRequestAnswered() throws Exception {
        // Server-side hero fields are changed while holding the server object's monitor, the same
        // lock used around replies elsewhere in these tests.
        synchronized (server) {
            hero().put("chf_pending", "Zephyrine");
        }
        // Switching to the hero tab first shows that the request dialog does not depend on the
        // diary tab being visible.
        act.findViewById(R.id.tab_hero).performClick();
        reload();
        DialogFragment ask = shown("chf_dialog");
        assertEquals("Zephyrine challenges your hero to a duel. Accept?", message());
        reload(); // the same request again raises no second dialog
        // Counting fragments tagged chf_dialog proves the repeated reload added none.
        assertEquals(1, act.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "chf_dialog".equals(f.getTag())).count());

        press(DialogInterface.BUTTON_POSITIVE);
        JSONObject answer = body("/mob/chf_reponse");
        // "1" accepts the duel, and chfr_by names the challenger.
        assertEquals("1", answer.getString("chfr"));
        assertEquals("Zephyrine", answer.getString("chfr_by"));
        awaitToast("The duel with Zephyrine begins!");
        // After the answer, no fragment carries the tag, so a later request can show the dialog
        // again.
        assertNull(act.getSupportFragmentManager().findFragmentByTag("chf_dialog"));
        assertFalse(ask.isAdded());
        // A later request is asked too.
        synchronized (server) {
            hero().put("chf_pending", "Borealis");
        }
        reload();
        shown("chf_dialog");
        assertEquals("Borealis challenges your hero to a duel. Accept?", message());
    }

    /** A voice entry votes up and down and is reported; a sign is confirmed and sent, refused without the gold. */
    @Test
    public void voiceVotesReportAndSign() throws Exception {
        // A long press on the voice entry row opens its own menu, in which item 4 is the author's
        // profile.
        ContextMenuBuilder menu = menu("diary_cell", "Be brave!");
        assertEquals("Profile of Borealis", menu.findItem(4).getTitle().toString());
        assertNull(menu.findItem(0)); // a voice entry has its own items only
        // Item 22 votes up and item 23 votes down; the vote is sent as the string "true" or
        // "false" with the entry's vote_id.
        pick(menu, 22);
        assertEquals("true", body("/mob/send_voice_vote").getString("vote"));
        assertEquals("v-77", body("/mob/send_voice_vote").getString("vote_id"));
        awaitToast("Your vote is counted.");
        // Clearing the log ensures the next body read comes from the down vote.
        server.requests.clear();
        pick(menu("diary_cell", "Be brave!"), 23);
        assertEquals("false", body("/mob/send_voice_vote").getString("vote"));

        pick(menu("diary_cell", "Be brave!"), 3);
        DialogFragment report = shown("report_voice_dialog");
        ((EditText) report.getView().findViewById(R.id.voice_text)).setText("Shouting at heroes.");
        // The stop happens while this thread holds the server object's monitor, so the report
        // reply is handled with the screen stopped.
        synchronized (server) { // the reply comes while the screen is stopped
            report.getView().findViewById(R.id.voice_send).performClick();
            ctl.pause().stop();
        }
        JSONObject sent = body("/mob/report_voice");
        assertEquals("v-77", sent.getString("vote_id"));
        assertEquals("Borealis", sent.getString("author"));
        assertEquals("Shouting at heroes.", sent.getString("desc"));
        awaitToast("The report has been sent.");
        // The report dialog closes even while the screen is stopped.
        TestServer.await(() -> !report.isAdded());
        ctl.restart().resume();
        TestServer.settle();

        synchronized (server) {
            // With 10 gold against a 25-gold price, the sign is refused locally with a toast, and
            // no god_command is sent.
            hero().put("gold", 10);
        }
        reload();
        tap("diary_cell", "road sign");
        assertEquals("Sign under the road sign for 25 gold?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Not enough gold.", ShadowToast.getTextOfLatestToast());
        assertNull(server.last("/mob/god_command"));

        synchronized (server) {
            // With enough gold, menu item 37 confirms and sends the sign as a god_command with
            // action "sign".
            hero().put("gold", 1450);
        }
        reload();
        pick(menu("diary_cell", "road sign"), 37);
        press(DialogInterface.BUTTON_POSITIVE);
        JSONObject sign = body("/mob/god_command");
        assertEquals("sign", sign.getString("action"));
        assertEquals(3, sign.getInt("value"));
        awaitToast("You paid 25 gold for the sign.");
    }

    /** The show_third_eye broadcast opens the third eye, but not while the screen is stopped. */
    @Test
    public void thirdEyeBroadcastNotWhileStopped() throws Exception {
        androidx.localbroadcastmanager.content.LocalBroadcastManager lbm =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(act);
        // A broadcast sent while the screen is stopped is dropped, not held: nothing shows after
        // resume, and only a later broadcast opens the dialog.
        ctl.pause().stop();
        lbm.sendBroadcast(new Intent("show_third_eye"));
        idle();
        ctl.start().resume();
        idle();
        assertNull(act.getSupportFragmentManager().findFragmentByTag("third_eye_dialog"));
        lbm.sendBroadcast(new Intent("show_third_eye"));
        shown("third_eye_dialog");
    }

    /**
     * The map loads once and is reused while fresh; a ready map is never reloaded; a page that
     * ends on a login redirect renews the session and loads the map again; other links leave.
     */
    @Test
    public void travelMapLoadRules() throws Exception {
        String mapUrl = server.url() + "/hero/travel_map";
        tap("news_nearby_cell", null);
        // The first tap records a refresh object; while it is under 60 s old, later taps keep the
        // same object instead of loading again.
        Object loaded = TravelMapFragment.getLastTravelRefresh();
        tap("news_nearby_cell", null);
        tap("news_nearby_cell", null);
        assertSame(loaded, TravelMapFragment.getLastTravelRefresh()); // reused within 60 s

        WebViewClient client = web().getWebViewClient();
        // When a page finishes on the login URL with a redirect to the map, the refresh is
        // cleared, /login/login_mob renews the session, and the map URL is loaded again.
        TravelMapFragment.webView.loadUrl(server.url() + "/login?redirect_url=/hero/travel_map");
        client.onPageFinished(TravelMapFragment.webView, server.url() + "/login?redirect_url=/hero/travel_map");
        assertNull(TravelMapFragment.getLastTravelRefresh());
        TestServer.await(() -> mapUrl.equals(web().getLastLoadedUrl()));
        assertNotNull(server.last("/login/login_mob"));

        // URLs that start with the map URL stay in the WebView (false); other site URLs are taken
        // over (true) and opened in a new activity with a "url" extra.
        assertFalse(client.shouldOverrideUrlLoading(TravelMapFragment.webView, mapUrl + "?z=2"));
        assertTrue(client.shouldOverrideUrlLoading(TravelMapFragment.webView, server.url() + "/news"));
        assertEquals(server.url() + "/news",
                shadowOf(act.getApplication()).getNextStartedActivity().getStringExtra("url"));

        ((TravelMapFragment.JsBridge) web().getJavascriptInterface("Snav")).ready("true");
        idle();
        tap("news_nearby_cell", null);
        // Once the page has reported ready, a tap does not reload even with the refresh cleared,
        // so the last loaded URL stays about:blank.
        TravelMapFragment.setLastTravelRefresh(null);
        TravelMapFragment.webView.loadUrl("about:blank");
        tap("news_nearby_cell", null);
        assertEquals("about:blank", web().getLastLoadedUrl()); // ready: not loaded again

        // Leaving the tab closes the popover and detaches the WebView.
        act.findViewById(R.id.tab_inventory).performClick(); // leaving the tab closes the popover
        idle();
        assertNull(App.popover);
        assertNull(TravelMapFragment.webView.getParent());
    }
}
