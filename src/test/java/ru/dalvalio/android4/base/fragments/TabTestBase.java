/*
 * Base for the tab tests: before each test it starts the server through TestServer, lets a
 * subclass edit the hero JSON through prepare, builds ScreenMain, waits until App.hero.date is
 * set, then clicks the tab's button and keeps the tab's fragment. The helpers lay out the tab's
 * RecyclerView to read row texts, tap rows, fill and pick context menus, press dialog buttons, and
 * wait for toasts and recorded requests. Every UI action is followed by idle(), which runs the
 * work posted on the main looper before the test checks the result.
 */
package ru.dalvalio.android4.base.fragments;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.friends.App;
import app.friends.TestServer;
import server.GameServer;

/** The start screen on the stand-in server, with one tab open, and what the tab tests do to it. */
abstract class TabTestBase {
    /**
     * All four fields are set in start() and are fresh for each test.
     */
    GameServer server;
    ActivityController<ScreenMain> ctl;
    ScreenMain act;
    DalvalioFragment tab;

    /**
     * The id must appear in ScreenMain.TAB_BUTTONS; otherwise the index search in start() runs off
     * the array and throws.
     */
    abstract int tabButton();

    /** Changes the stand-in's state before the app starts. */
    void prepare(JSONObject hero) throws Exception {
    }

    @Before
    public void start() throws Exception {
        server = TestServer.start();
        // prepare runs before the activity is built, so the first load already sees its edits.
        prepare(hero());
        ctl = Robolectric.buildActivity(ScreenMain.class).setup();
        act = ctl.get();
        TestServer.await(() -> App.hero.date != null);
        idle();
        act.findViewById(tabButton()).performClick();
        idle();
        int idx = 0;
        while (ScreenMain.TAB_BUTTONS[idx] != tabButton()) idx++;
        // Tab fragments are tagged "tab" plus the button's index, so the second button gives
        // "tab1".
        tab = (DalvalioFragment) act.getSupportFragmentManager().findFragmentByTag("tab" + idx);
    }

    @After
    public void stop() throws Exception {
        TestServer.finish(server, ctl);
    }

    JSONObject hero() throws Exception {
        // This is the object inside server.state, so changing it changes what the server answers.
        return server.state.getJSONObject("hero");
    }

    /** Loads the hero again the way the start does on resume. */
    void reload() throws Exception {
        // The wait compares by reference, so only a newly assigned date object ends it.
        Object before = App.hero.date;
        ctl.pause().resume();
        TestServer.await(() -> App.hero.date != before);
        idle();
    }

    /** The first row of this cell name (or button type) showing text (any text when null). */
    int pos(String cell, String text) {
        for (int i = 0; i < tab.cells.size(); i++) {
            Map c = tab.cells.get(i);
            // A row matches on its "cell" or its "type" value. Each check lays out the list again
            // through rowText. The result is -1 when no row matches.
            if ((cell.equals(c.get("cell")) || cell.equals(c.get("type"))) && (text == null || rowText(tab.listView, i).contains(text))) return i;
        }
        return -1;
    }

    static View row(RecyclerView list, int pos) {
        // The height of 40000 lets the RecyclerView bind every row at once. A shorter list would
        // leave later positions unbound, and findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 40000);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The texts shown in a row, '|'-separated. */
    static String rowText(RecyclerView list, int pos) {
        StringBuilder sb = new StringBuilder();
        collect(row(list, pos), sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        // Depth-first over the view tree, and only visible TextViews count. Buttons are TextViews,
        // so their labels appear too.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    void tap(String cell, String text) {
        assertTrue(cell + " " + text, pos(cell, text) >= 0);
        row(tab.listView, pos(cell, text)).performClick();
        idle();
    }

    /** Long-presses a row: the context menu the app fills. */
    ContextMenuBuilder menu(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(act);
        // createContextMenu calls the row's listener, which fills the menu as a long press would.
        row.createContextMenu(menu);
        return menu;
    }

    ContextMenuBuilder menu(String cell, String text) {
        assertTrue(cell + " " + text, pos(cell, text) >= 0);
        return menu(row(tab.listView, pos(cell, text)));
    }

    /** Picks a context-menu item the way the window does. */
    void pick(ContextMenuBuilder menu, int id) {
        MenuItem mi = menu.findItem(id);
        assertNotNull("menu item " + id, mi);
        // This goes through the activity's context-menu handling, as a real choice does.
        act.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, mi);
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    DialogFragment shown(String tag) throws Exception {
        TestServer.await(() -> act.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
        // getDialog stays null until the fragment has created its dialog, hence the second wait
        // after the tag lookup.
        TestServer.await(() -> f.getDialog() != null && f.getDialog().isShowing());
        return f;
    }

    static <T extends View> T find(View v, Class<T> type) {
        // The view itself is checked first, then its children depth-first; the first match wins.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static RecyclerView list(Dialog d) {
        return find(d.getWindow().getDecorView(), RecyclerView.class);
    }

    /** Presses a button of the latest dialog (an AlertDialog of either library). */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The appcompat AlertDialog is not a subclass of android.app.AlertDialog, so each kind
        // needs its own cast.
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        idle();
    }

    static String message() {
        // A dismissed dialog stays the latest one until another is shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void awaitToast(String text) throws Exception {
        // Only the latest toast is compared, so an earlier matching toast that has been replaced
        // doesn't count.
        TestServer.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    JSONObject body(String path) throws Exception {
        TestServer.await(() -> server.last(path) != null);
        // This throws ClassCastException if the body is a JSON array, and returns null if the body
        // is not JSON.
        return (JSONObject) server.last(path).json();
    }
}
