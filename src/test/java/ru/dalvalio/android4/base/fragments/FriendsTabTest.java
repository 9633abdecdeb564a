/*
 * Robolectric tests of the start screen and the friends tab, the FriendsFragment tagged "tab3",
 * against the TestServer's GameServer. start registers for hero_update and tab_selected before the
 * activity is built, so broadcasts sent during startup are kept. It then opens the friends tab and
 * waits for all six friends. Helpers read tab.cells, a list of maps keyed by "cell", "type",
 * "value" and "object", and lay out the RecyclerView to reach row views. They also drive
 * long-press menus through the latest AlertDialog and read request bodies with sent, which clears
 * the request log on every read.
 */
package ru.dalvalio.android4.base.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.friends.App;
import app.friends.CellAdapter;
import app.friends.TestServer;
import ru.dalvalio.android4.base.R;
import ru.dalvalio.android4.base.activities.FriendMessageActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;
import server.GameServer;

/** The start and the friends tab against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {
    GameServer server;
    ActivityController<ScreenMain> controller;
    ScreenMain activity;
    FriendsFragment tab;
    /**
     * Filled by the receiver registered in start with hero_update and tab_selected intents, in the
     * order they arrive.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void start() throws Exception {
        server = TestServer.start();
        BroadcastReceiver r = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { broadcasts.add(i); }
        };
        IntentFilter filter = new IntentFilter("hero_update");
        filter.addAction("tab_selected");
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(r, filter);
        controller = Robolectric.buildActivity(ScreenMain.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.tab_friends).performClick();
        tab = (FriendsFragment) activity.getSupportFragmentManager().findFragmentByTag("tab3");
        // Tests begin only after all six friends are loaded.
        TestServer.await(() -> names().size() == 6);
    }

    @After
    public void stop() throws Exception {
        TestServer.finish(server, controller);
    }

    List<String> names() {
        List<String> n = new ArrayList<String>();
        // Only "friend" cells count here; each name is read from the cell's object map.
        for (Map c : tab.cells) if (c.get("cell").equals("friend")) n.add((String) ((Map) c.get("object")).get("name"));
        return n;
    }

    List<Object> types() {
        List<Object> t = new ArrayList<Object>();
        // Collects the type of every cell in order, including null for a cell without one.
        for (Map c : tab.cells) t.add(c.get("type"));
        return t;
    }

    Map cell(Object type) {
        // Returns the first cell of that type, or null, which tests use to assert that a row is
        // gone.
        for (Map c : tab.cells) if (c.get("type").equals(type)) return c;
        return null;
    }

    View row(int position) {
        RecyclerView list = tab.listView;
        // Measuring and laying out at 480 by 4000 px makes the RecyclerView bind holders for the
        // rows tests ask for; without layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    int friendRow(String name) {
        // Index of the first cell whose object has that name; get throws NoSuchElementException if
        // there is no such friend.
        return tab.cells.indexOf(tab.cells.stream().filter(c -> c.get("object") != null
                && name.equals(((Map) c.get("object")).get("name"))).findFirst().get());
    }

    /** Long-presses the friend's row and picks the menu item with that title. */
    void menu(String friend, int title) {
        // The long press must be consumed, and it opens an AlertDialog list. The item whose title
        // equals the resource string is clicked, and the test fails if none matches.
        assertTrue(row(friendRow(friend)).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter a = items.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (((MenuItem) a.getItem(i)).getTitle().toString().equals(activity.getString(title))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        fail("no menu item " + activity.getString(title));
    }

    /**
     * Presses the positive button of the latest dialog, the confirmation that several menu actions
     * open.
     */
    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    JSONObject sent(String path) throws Exception {
        // Waits for the request and reads it, then clears the log, so a later call for the same
        // path waits for a new request instead of returning this one.
        TestServer.await(() -> server.last(path) != null);
        JSONObject body = (JSONObject) server.last(path).json();
        server.requests.clear();
        return body;
    }

    /** The start loads the hero, broadcasts it, fetches the friends and switches tabs. */
    @Test
    public void startLoadsTheHeroAndHostsTheTabs() throws Exception {
        // Idling delivers any broadcasts still queued from startup before they are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Aurelia", App.hero.getName());
        Intent update = broadcasts.stream().filter(i -> i.getAction().equals("hero_update")).findFirst().get();
        // The -1 default separates a missing extra from a real count.
        assertEquals(1, update.getIntExtra("inventory", -1));
        assertEquals(1, update.getIntExtra("diary", -1));
        assertTrue(server.requests.stream().anyMatch(q -> q.path.startsWith("/mob/hero/")));
        assertNotNull(activity.findViewById(R.id.sbRef));
        assertNotNull(activity.findViewById(R.id.popoverRoot));
        assertSame(activity, App.getMainActivity());
        // The selected tab's button is shown force-pressed.
        assertTrue(((TButton) activity.findViewById(R.id.tab_friends)).isForcePressed());
        assertFalse(((TButton) activity.findViewById(R.id.tab_hero)).isForcePressed());
        // reduce keeps the last tab_selected broadcast, and tab 3 is the friends tab chosen in
        // start.
        Intent selected = broadcasts.stream().filter(i -> i.getAction().equals("tab_selected")).reduce((a, b) -> b).get();
        assertEquals(3, selected.getIntExtra("tab_idx", -1));
        activity.findViewById(R.id.tab_hero).performClick();
        assertTrue(((TButton) activity.findViewById(R.id.tab_hero)).isForcePressed());
        // Switching tabs hides the friends fragment and shows the hero one rather than removing
        // either.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tab3").isHidden());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("tab0").isHidden());
    }

    /** The tab shows the friends from the server, pinned first, then by latest message. */
    @Test
    public void tabShowsTheFriendsFromTheServer() {
        // Tarragon is pinned and comes first; the others follow by their latest message.
        assertEquals(List.of("Tarragon", "Borealis", "Quillon", "Morrow", "Saffron", "Kestrel"), names());
        assertEquals(List.of("invite_friend", "invite_monster", "guild_council"), types().subList(0, 3));
        // The invite row shows how many invites are left.
        assertEquals("Invite a friend (2 left)", cell("invite_friend").get("value"));
        View tarragon = row(friendRow("Tarragon"));
        assertEquals("Tarragon", ((TextView) tarragon.findViewById(R.id.cell_title)).getText().toString());
        assertEquals("Paid in full this morning!", ((TextView) tarragon.findViewById(R.id.cell_value)).getText().toString());
        assertEquals(activity.getString(R.string.cell_friend_pinned), ((TextView) tarragon.findViewById(R.id.cell_badge)).getText().toString());
        assertNotNull(server.last("/mob/get_friends"));
    }

    /** The menu's actions reach the server, and the list follows on the next fetch. */
    @Test
    public void menuActionsReachTheServerAndTheList() throws Exception {
        menu("Morrow", R.string.menuRemoveFriend);
        confirm();
        assertEquals("Morrow", sent("/mob/delete_friend").getString("name"));
        menu("Saffron", R.string.blockFriend);
        confirm();
        assertEquals("Saffron", sent("/mob/delete_msgs_friend").getString("name"));
        menu("Borealis", R.string.menuClearHistory);
        confirm();
        // 103 is the id of the only message Borealis has.
        assertEquals(103, sent("/mob/delete_msg").getInt("id")); // Borealis's one message
        menu("Kestrel", R.string.menuPin);
        JSONObject pin = sent("/mob/pin_friend");
        assertEquals("Kestrel", pin.getString("name"));
        // Pinning needs no confirmation, and p is true to pin and false to unpin.
        assertTrue(pin.getBoolean("p"));
        menu("Tarragon", R.string.menuUnpin);
        assertFalse(sent("/mob/pin_friend").getBoolean("p"));
        menu("Quillon", R.string.menuChallenge);
        confirm();
        JSONObject chf = sent("/mob/god_command");
        assertEquals("chf", chf.getString("action"));
        assertEquals("Quillon", chf.getString("opp"));
        TestServer.await(() -> "The challenge has been sent to Quillon.".equals(ShadowToast.getTextOfLatestToast()));
        menu("Kestrel", R.string.menuOpen);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Kestrel", chat.getStringExtra("friend_name"));

        // Pausing and resuming fetches the list again. Morrow is removed and Saffron blocked,
        // which leaves four, and Kestrel, now pinned, moves first.
        controller.pause().resume();
        TestServer.await(() -> names().size() == 4);
        assertEquals(List.of("Kestrel", "Tarragon", "Quillon", "Borealis"), names());
        // Clearing the history emptied that friend's messages in the server's state.
        assertEquals(0, server.state.getJSONArray("friends").getJSONObject(1).getJSONArray("msgs").length());
        assertEquals(2, server.state.getJSONArray("blocked").length()); // Grimble and Saffron
    }

    /** Reloads the hero state with these fields changed and rebuilds the tab. */
    void hero(Object... kv) throws Exception {
        // The string round trip copies the server's hero, so these edits never change
        // server.state.
        JSONObject h = new JSONObject(server.state.getJSONObject("hero").toString());
        // Pairs are read as key then value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < kv.length; i += 2) h.put((String) kv[i], kv[i + 1]);
        App.hero.update(h);
        // gc_update makes the tab rebuild its cells from the updated hero.
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent("gc_update"));
        ShadowLooper.idleMainLooper();
    }

    List<String> menuTitles(String friend) {
        row(friendRow(friend)).performLongClick();
        ListAdapter a = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> t = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            MenuItem m = (MenuItem) a.getItem(i);
            // Disabled items get a "-" prefix so one list shows both titles and states.
            t.add((m.isEnabled() ? "" : "-") + m.getTitle());
        }
        // Dismissing the menu ensures the next long press's dialog is the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        return t;
    }

    /** The monster row invites the hero's monster. */
    @Test
    public void monsterRowInvitesTheMonster() throws Exception {
        // The monster row sends an invite_monster god_command with the monster's name as value.
        row(tab.cells.indexOf(cell("invite_monster"))).performClick();
        JSONObject cmd = sent("/mob/god_command");
        assertEquals("invite_monster", cmd.getString("action"));
        assertEquals("Grumpy Toaster", cmd.getString("value"));
        TestServer.await(() -> "The invitation has gone to Grumpy Toaster.".equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().resume();
        // After the refetch the invite row is gone, cell 1 shows the monster as invited, and the
        // invite count drops from 2 to 1.
        TestServer.await(() -> cell("invite_monster") == null);
        assertEquals("Grumpy Toaster is invited.", tab.cells.get(1).get("value"));
        assertEquals("Invite a friend (1 left)", cell("invite_friend").get("value"));
    }

    /** A tap on a friend marks it read and opens its chat. */
    @Test
    public void tapOpensTheChat() {
        row(friendRow("Borealis")).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Borealis", chat.getStringExtra("friend_name"));
    }

    /** The filter matches god or hero names; from 3 letters it offers the god search. */
    @Test
    public void filterAndGodSearch() throws Exception {
        ShadowLooper.idleMainLooper();
        androidx.appcompat.widget.Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem search = bar.getMenu().getItem(0);
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();
        // "RR" matches Tarragon and Morrow without regard to case, and two letters do not offer
        // the god search.
        field.setQuery("RR", false);
        assertEquals(List.of("Tarragon", "Morrow"), names());
        assertNull(cell("search_god"));
        // "inkw" is not in "Quillon", so the match is on the hero name; from three letters the
        // search_god row appears.
        field.setQuery("inkw", false);
        assertEquals(List.of("Quillon"), names());
        assertNotNull(cell("search_god"));
        field.setQuery("Zephyrine", false);
        assertTrue(names().isEmpty());
        // With no friend matching, cell 4 says nothing was found.
        assertEquals(activity.getString(R.string.nothingFound), tab.cells.get(4).get("value"));
        row(tab.cells.indexOf(cell("search_god"))).performClick();
        // The god name is sent in lower case, and a found god opens its page in GVBrowser while
        // the search row stays.
        assertEquals("zephyrine", sent("/mob/gn_check").getString("u"));
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNotNull(cell("search_god"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(GVBrowser.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/gods/zephyrine"));
        field.setQuery("nobody", false);
        row(tab.cells.indexOf(cell("search_god"))).performClick();
        // Called only to wait for the request and clear the log.
        sent("/mob/gn_check");
        // For an unknown god the search row is replaced by a searchingGod cell, and no page opens.
        TestServer.await(() -> cell("search_god") == null);
        assertTrue(tab.cells.stream().anyMatch(c -> Integer.valueOf(R.string.searchingGod).equals(c.get("loc_id"))));
        assertNull(shadowOf(activity).getNextStartedActivity());
        search.collapseActionView();
        // Collapsing the search clears the filter, so all six friends return.
        assertEquals(6, names().size());
    }

    /** The filter also passes over a friend that has no hero name. */
    @Test
    public void filterWithFriendWithoutHeroName() throws Exception {
        synchronized (server) {
            // A friend with a name but no hero field is added under the server's monitor.
            server.state.getJSONArray("friends").put(new JSONObject().put("name", "Ember"));
        }
        controller.pause().resume();
        TestServer.await(() -> names().size() == 7);
        MenuItem search = ((androidx.appcompat.widget.Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().getItem(0);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("emb", false);
        assertEquals(List.of("Ember"), names());
        ((SearchView) search.getActionView()).setQuery("dusk", false);
        // "dusk" matches Morrow's hero name.
        assertEquals(List.of("Morrow"), names());
    }

    /** The council badge counts the posts not seen, up to "999+", and needs a seen count. */
    @Test
    public void councilBadge() throws Exception {
        // The badge is gc_cnt minus the posts seen: 205 − 200 = 5, and 1250 − 200 = 1050, which is
        // over 999 and shows "999+". With none seen the badge is empty, and an empty clan removes
        // the council row.
        App.hero.councilPostsSeen = 200;
        hero("gc_cnt", 205);
        assertEquals("5", cell("guild_council").get("badge"));
        hero("gc_cnt", 1250);
        assertEquals("999+", cell("guild_council").get("badge"));
        App.hero.councilPostsSeen = 0;
        hero("gc_cnt", 1250);
        assertEquals("", cell("guild_council").get("badge"));
        hero("clan", "");
        assertNull(cell("guild_council"));
    }

    /** The challenge waits out chfr_after as a disabled countdown; invites follow the counts. */
    @Test
    public void challengeAndInviteRules() throws Exception {
        assertTrue(menuTitles("Kestrel").contains(activity.getString(R.string.menuChallenge)));
        // chfr_after counts seconds: 3725 s is 1 h 2 min 5 s and shows as "1 h 3 min", so part
        // minutes round up; 59 s shows "1 min". The item is listed disabled.
        hero("chfr_after", 3725);
        List<String> t = menuTitles("Kestrel");
        assertTrue(t.contains("-Challenge available in 1 h 3 min"));
        assertFalse(t.contains(activity.getString(R.string.menuChallenge)));
        hero("chfr_after", 59, "invites_left", 0);
        assertTrue(menuTitles("Kestrel").contains("-Challenge available in 1 min"));
        // With no invites left, cell 0 says so, and the monster invite row disappears.
        assertEquals(activity.getString(R.string.noInvitesLeft), tab.cells.get(0).get("value"));
        assertNull(cell("invite_monster"));
        hero("needs_reg", true);
        // A hero that needs registration sees only the finish_reg cell and one string cell;
        // tapping row 0 opens the register_finish page.
        assertEquals(List.of("finish_reg", "string"), types());
        row(0).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").endsWith("/login/register_finish"));
    }

    /** With the filter row shown, a filter broadcast reaches the list as a diff; row 0 changes stay. */
    @Test
    public void diffForwarding() {
        final List<String> calls = new ArrayList<String>();
        // Records every change notice the adapter sends, so the kind of update can be checked.
        tab.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() { calls.add("all"); }
            public void onItemRangeChanged(int p, int n, Object o) { calls.add("changed " + p + "," + n); }
            public void onItemRangeInserted(int p, int n) { calls.add("inserted " + p + "," + n); }
            public void onItemRangeRemoved(int p, int n) { calls.add("removed " + p + "," + n); }
        });
        // With the filter row shown, a filter broadcast updates the list through diff notices.
        tab.filterVisible = true;
        Intent filter = new Intent("filter_update").putExtra("f_string", "rr");
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(filter);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Tarragon", "Morrow"), names());
        // The adapter shares the tab's cell list rather than holding a copy.
        assertSame(tab.cells, tab.adapter.items);
        assertFalse(calls.contains("all"));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("removed")));
        calls.clear();
        FriendsListCallback forward = new FriendsListCallback(new FriendsReceiver(tab));
        // The forwarder shifts changes to skip row 0: (0,1) is dropped, (0,3) becomes (1,2), and
        // (4,2) passes unchanged.
        forward.onChanged(0, 1, null);
        forward.onChanged(0, 3, null);
        forward.onChanged(4, 2, null);
        assertEquals(List.of("changed 1,2", "changed 4,2"), calls);
    }

    /** The tabs' shared menu items open the feedback screen with their type (here the hero tab's). */
    @Test
    public void sharedMenuItemsOpenFeedback() {
        activity.findViewById(R.id.tab_hero).performClick();
        DalvalioFragment hero = (DalvalioFragment) activity.getSupportFragmentManager().findFragmentByTag("tab0");
        int pos = -1;
        // Takes the position of the last godname cell in the hero tab.
        for (int i = 0; i < hero.cells.size(); i++) if ("godname".equals(hero.cells.get(i).get("cell"))) pos = i;
        RecyclerView list = hero.listView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(pos).itemView.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Menu item 21 is the shared feedback item, and here it sends the type "idea".
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == 21) shadowOf(items).performItemClick(i);
        }
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.dalvalio.android4.base.activities.FeedbackActivity", feedback.getComponent().getClassName());
        assertEquals("idea", feedback.getStringExtra("feedback_type"));
    }
}
