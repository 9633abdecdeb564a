/*
 * Robolectric tests of the inventory tab, each run on the screen that TabTestBase.start has opened
 * on the tab whose button tabButton names. Each test reads the tab as one '|'-joined string per
 * row, taps rows or context-menu items, and checks the dialogs, toasts and request bodies that
 * result. To change what the app shows, a test edits the hero JSON while holding the server's
 * lock, which its request handling also takes, and then calls reload so the app fetches the hero
 * again.
 */
package ru.dalvalio.android4.base.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.dalvalio.android4.base.R;

/** The inventory tab from the start screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTabTest extends TabTestBase {
    @Override
    int tabButton() {
        // start() clicks this view and looks up its position in ScreenMain.TAB_BUTTONS to find the
        // fragment tag.
        return R.id.tab_inventory;
    }

    /**
     * One string per entry of tab.cells, in adapter order. A row with no visible TextView gives
     * "".
     */
    List<String> rows() {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < tab.cells.size(); i++) l.add(rowText(tab.listView, i));
        return l;
    }

    /** The inventory and equipment rows follow the hero state, rebuilt on hero_update. */
    @Test
    public void rowsFollowHeroState() throws Exception {
        // The count of a stack is its own text view, so healing potion reads "healing potion|2|".
        assertEquals(List.of("Inventory|", "old boot|", "healing potion|2|", "box of thunder|", "banana peel|",
                "Play bingo|", "Equipment|", "weapon|rusty sword +5|", "shield|pot lid +4|", "head|feathered hat +3|",
                "body|knitted vest +4|", "legs|striped socks +2|"), rows());
        synchronized (server) {
            hero().put("inventory", new org.json.JSONArray()).put("level", 3);
            // Index 4 of equipment is the legs row, so the rebuilt list ends at body.
            hero().getJSONArray("equipment").remove(4);
        }
        // The app keeps the hero it loaded, so it sees these edits only after the pause/resume
        // fetch.
        reload();
        assertEquals(List.of("The inventory is empty|", "", "Equipment|", "weapon|rusty sword +5|", "shield|pot lid +4|",
                "head|feathered hat +3|", "body|knitted vest +4|"), rows());
    }

    /** An item activates; an arena-only item out of the arena, or one costing more godpower, is refused. */
    @Test
    public void itemActivatesAndRefusals() throws Exception {
        tap("inv_cell", "banana peel");
        // banana peel is arena-only, so its dialog only adds that note, and the neutral button
        // closes it.
        assertEquals("Slippery.\n\nIt can be used in an arena fight only.", message());
        press(DialogInterface.BUTTON_NEUTRAL);
        tap("inv_cell", "old boot"); // no activation flag: no dialog
        // message() reads the latest dialog, which is still the dismissed banana peel one. A boot
        // description here would mean a new dialog opened.
        assertFalse(message().startsWith("A boot"));

        tap("inv_cell", "healing potion");
        assertEquals("Restores a little health.\n\nActivate it? It costs no godpower.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        // body() waits until the server has recorded this path and returns the last such request.
        assertEquals("healing potion", body("/mob/activate_item").getString("id"));
        awaitToast("The item is activated.");

        synchronized (server) {
            hero().put("godpower", 40);
        }
        reload();
        tap("inv_cell", "box of thunder");
        assertEquals("Opens with a bang.\n\nActivating it takes 50% of godpower.", message());
        // A refused activation shows as the label of the neutral button, on a framework
        // AlertDialog rather than an appcompat one.
        assertEquals("Not enough godpower",
                ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                        .getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    /** Craft offers the items of the same first letter and sends the one picked. */
    @Test
    public void craftOffersMatchingItems() throws Exception {
        // 24 is the menu id that pick() below turns into the crafting dialog.
        assertNull(menu("inv_cell", "old boot").findItem(24));
        assertNotNull(menu("inv_cell", "healing potion").findItem(24)); // a stack crafts with itself
        pick(menu("inv_cell", "box of thunder"), 24);
        DialogFragment craft = shown("crafting_dialog");
        // Of the items starting with 'b', box of thunder is a single item and is not offered with
        // itself, which leaves banana peel as the one row.
        assertEquals(1, list(craft.getDialog()).getAdapter().getItemCount());
        assertEquals("banana peel|", rowText(list(craft.getDialog()), 0));
        row(list(craft.getDialog()), 0).performClick();
        JSONObject sent = body("/mob/god_command");
        assertEquals("craft", sent.getString("action"));
        assertEquals("box of thunder", sent.getString("value"));
        assertEquals("banana peel", sent.getString("with"));
        awaitToast("Your hero crafted box of thunder & banana peel.");

        synchronized (server) {
            hero().put("arena_fight", true);
        }
        reload();
        // arena_fight set on the hero removes the craft entry.
        assertNull(menu("inv_cell", "box of thunder").findItem(24)); // no crafting in a fight
    }

    /** The "activate" broadcast opens the item's dialog; a missing item waits for the next rebuild. */
    @Test
    public void activateBroadcastWaitsForTheItem() throws Exception {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(act);
        lbm.sendBroadcast(new Intent("activate").putExtra("artifact", "healing potion"));
        idle();
        // A known item opens its dialog right after the broadcast is handled.
        assertTrue(message().startsWith("Restores a little health."));

        lbm.sendBroadcast(new Intent("activate").putExtra("artifact", "golden key"));
        idle();
        // Older toasts are cleared so that awaitToast can only match one raised by the rebuild
        // that reload triggers.
        ShadowToast.reset();
        reload();
        awaitToast("That item isn't in the inventory.");
    }

    /** The bingo button opens the news page at its bingo anchor. */
    @Test
    public void bingoOpensTheNewsPage() throws Exception {
        // "button" matches a cell by its type, and the null text accepts any row text.
        tap("button", null);
        Intent i = shadowOf(act.getApplication()).getNextStartedActivity();
        // The started activity gets the page address as the "url" extra, built on server.url().
        assertEquals(server.url() + "/news?i=1#bingo", i.getStringExtra("url"));
    }
}
