/*
 * Shows the player's inventory and equipment as a list of cell maps, and turns taps and
 * context-menu picks on those cells into item dialogs, crafting and hint dialogs, or server
 * activation requests. buildCells rebuilds the list from App.PlayerState, and the receiver calls
 * it when a "hero_update" broadcast says inventory or equipment changed. An "activate" broadcast
 * opens the named artifact's dialog, or stores the name in pendingArtifact until the next rebuild.
 * Confirming activation starts a loader that calls ServerApi.activateItem on a background thread.
 * The result is passed back through lastResponse, and onLoadFinished shows a toast on success.
 */
package ru.dalvalio.android4.base.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.friends.App;
import core.AppConfig;
import app.friends.CellAdapter;
import app.friends.ServerApi;
import app.friends.StringIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import util.ToastUtils;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.dialogs.CraftDialog;
import ru.dalvalio.android4.base.dialogs.HintsDialog;

public class InventoryFragment
    extends DalvalioFragment
    implements LoaderManager.LoaderCallbacks<JSONObject> {

    /**
     * Static, so it is shared by every instance. It holds an artifact name from an "activate"
     * broadcast that was not found in the inventory yet. The next rebuild consumes it and clears
     * it whether or not the artifact is then found, so each request is retried once.
     */
    private static String pendingArtifact = null;
    protected String inventoryKey = "inventory";

    /**
     * Written by the loader's background thread and read in onLoadFinished on the main thread.
     */
    private JSONObject lastResponse = null;
    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        Context context = getFragmentContext();
        // The check uses the field set in loadInBackground, not the data argument. On a "success"
        // status it toasts once and clears the field, so a later callback with the same response
        // shows no second toast.
        if (lastResponse!=null && lastResponse.optString("status")
                .equals("success")) {
            ToastUtils.show(context, context.getString(StringIds.item_activated),
                    ToastUtils.Duration.Long);
            lastResponse = null;
        }
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {

        // bundle is the args Bundle from startItemAction, so it must carry "item_name". forceLoad
        // starts the request at once instead of waiting for a content change.
        Loader<JSONObject> loader = new AsyncTaskLoader<JSONObject>(getFragmentContext()) {
            @Override
            public JSONObject loadInBackground() {
                // This runs off the main thread. The response is kept in lastResponse as well as
                // returned.
                JSONObject result = ServerApi.activateItem(bundle.getString("item_name"));
                lastResponse = result;
                return result;
            }

        };
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {
    }


    @Override
    public void addContextMenuItems(ContextMenu menu, int listItemIndex) {
        // A menu opened on a position past the end of cells adds nothing.
        if (listItemIndex >= cells.size()) return;
        Map<String, Object> cellMap = cells.get(listItemIndex);
        // Remembered so onContextItemSelected can tell which cell the menu was opened for.
        selectedCell = cellMap;
        String cell = (String)cellMap.get("cell");
        // Only inventory and equipment cells get a menu. Every entry uses group 3, which
        // onContextItemSelected checks first.
        if (cell.equals("inv_cell") || cell.equals("equip_cell")) {
            menu.add(3, 0, 0, getText(StringIds.cell_menu_first_item));
            menu.add(3, 21, 0, getText(StringIds.cell_menu_second_item));
            menu.add(3, 1, 0, getText(StringIds.cell_menu_third_item));
            // Crafting is offered only for an inventory item outside an arena fight, and only when
            // findMatchingItems returns at least one candidate.
            if (cell.equals("inv_cell") && !App.PlayerState.getBoolean("arena_fight")) {
                Map<String, Object> item = (Map)cellMap.get("object");
                if (findMatchingItems((String)item.get("name")).size() > 0) {
                    menu.add(3, 24, 0, getText(StringIds.cell_menu_craft));
                }
            }
            if (cell.equals("inv_cell") && App.PlayerState.hasValue("trophy")) {
                menu.add(3, 9, 0, getText(StringIds.cell_menu_trophy));
            }else if (cell.equals("equip_cell") && App.PlayerState.hasValue("equip_weapon"))
                menu.add(3, 10, 0, getText(StringIds.cell_menu_weapon));
            // Only cells that carry hint_help get the hint entry. buildCells sets it on equipment
            // cells only.
            if ((String)cellMap.get("hint_help")!=null)
                menu.add(3, 40, 0, getText(StringIds.cell_menu_hint));
        }
    }

    /**
     * The name reaches onCreateLoader through the "item_name" bundle key.
     */
    private void startItemAction(String item_name) {
        Bundle args = new Bundle();
        args.putString("item_name", item_name);
        startLoader(loaderId, args, this);
    }

    // ищем предметы с той же первой буквой названия
    private ArrayList<Map> findMatchingItems(String item_name) {
        Map<String, Object> item;
        String first_letter;
        // Matches the first Latin or Cyrillic letter in a name. For example, "1 golden key" yields
        // "g" because the digit and space are skipped.
        Pattern pattern = Pattern.compile("([a-zа-яа-яё])", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(item_name);
        // A name with no letter gets "", and since every matched letter is one character, no item
        // can match it and the result is empty.
        if (matcher.find()) first_letter = matcher.group(1);
        else first_letter = "";
        ArrayList<Map> result = new ArrayList<>();
        for (int i=0, length = App.PlayerState.inventory.size(); i<length; i++) {
            item = App.PlayerState.inventory.get(i);
            String item_name_i = (String)item.get("name");
            Integer item_cnt = (Integer)item.get("cnt");
            // Skips the clicked item itself unless it has more than one copy. For example, an item
            // with cnt 2 counts as its own crafting partner. Letters are compared with
            // String.equals on the text as matched.
            if (!item_name_i.equals(item_name) || item_cnt > 1) {
                matcher = pattern.matcher(item_name_i);
                if (matcher.find()) {
                    String item_first_letter = matcher.group(1);
                    if (item_first_letter.equals(first_letter))
                        result.add(item);
                }
            }
        }
        return result;
    }

    @Override
    protected void registerReceivers() {
        // One receiver serves both actions. Its filter registrations follow below.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("hero_update")) {
                    // A missing extra reads as -1, so the rebuild runs only when the broadcast
                    // carries an inventory or equipment extra with any other value.
                    if (intent.getIntExtra("inventory", -1) != -1
                            || intent.getIntExtra("equipment", -1) != -1) {
                        // buildCells also consumes pendingArtifact at its end.
                        buildCells();
                        if (adapter != null) {
                            adapter.updateCells(cells);
                            if (pendingArtifact != null) {
                                if (!activateArtifact(pendingArtifact)) {
                                    ToastUtils.show(getActivity(),
                                        getString(StringIds.artifact_not_found),
                                        ToastUtils.Duration.Long);
                                }
                                pendingArtifact = null;
                            }
                        }
                    }
                } else if (action.equals("activate")) {
                    String artifactName = intent.getStringExtra("artifact");
                    if (artifactName != null) {
                        // If the artifact is not in the current inventory, its name is kept for
                        // the next rebuild instead of reporting failure now.
                        if (!activateArtifact(artifactName))
                            pendingArtifact = artifactName;

                    }

                }
            }

        };
        LocalBroadcastManager.getInstance(getFragmentContext()).registerReceiver(receiver, new IntentFilter("hero_update"));
        LocalBroadcastManager.getInstance(getFragmentContext()).registerReceiver(receiver, new IntentFilter("activate"));

    }

    /**
     * Linear search by exact name that acts on the first match only. It returns true on a name
     * match even when showItemDialog then shows nothing because the item is not activatable.
     */
    Boolean activateArtifact(String artifactName) {
        for (int i=0, length = App.PlayerState.inventory.size(); i<length; i++) {
            Map<String, Object> item = App.PlayerState.inventory.get(i);
            String item_name = (String)item.get("name");
            if (item_name.equals(artifactName)) {
                showItemDialog(item);
                return true;
            }
        }
        return false;
    }

    void showItemDialog(Map<String, Object> item) {
        Boolean activate_by_user = (Boolean)item.get("activate_by_user");
        Boolean activate_on_arena = (Boolean)item.get("activate_on_arena");

        // Items with neither activation flag get no dialog at all.
        if (activate_by_user == null && activate_on_arena == null) return;

        Integer needs_godpower = (Integer)item.get("needs_godpower");

        String description = (String)item.get("description");
        final String name = (String)item.get("name");
        String fight_type = App.PlayerState.getString("fight_type");

        // Does nothing. Buttons that use it only close the dialog, which AlertDialog does by
        // default on a button click.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // dismiss
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentContext())
                .setMessage(description);
        // Branch order decides the message. For example, with arena_fight true and
        // activate_by_user true, the "not in fight" text wins even when activate_on_arena is also
        // true. The dungeon branch is reached only in an arena fight, for an arena-activated item
        // that is not user-activated.
        if (App.PlayerState.getBoolean("arena_fight") && activate_by_user!=null && activate_by_user) {
            builder.setMessage(description + getContext().getString(StringIds.item_not_in_fight))
                    .setNeutralButton(StringIds.ok, listener);
        }else if (!App.PlayerState.getBoolean("arena_fight") && activate_on_arena!=null && activate_on_arena) {
            builder.setMessage(description + getContext().getString(StringIds.item_arena_only))
                    .setNeutralButton(StringIds.ok, listener);
        }else if (App.PlayerState.getBoolean("arena_fight") && activate_on_arena!=null && activate_on_arena && fight_type!=null && fight_type.equals("dungeon")) {
            builder.setMessage(description + getContext().getString(StringIds.item_not_in_dungeon))
                    .setNeutralButton(StringIds.ok, listener);
        }else if (App.PlayerState.hasGodpower(needs_godpower)) {
            String text;
            // A cost of 0 uses the free prompt, formatted with the description alone. Any other
            // cost is formatted with description and cost.
            if (needs_godpower == 0) {
                text = String.format(getContext().getString(StringIds.item_activate_free_prompt),
                        description);
            } else {
                text = String.format(getContext().getString(StringIds.item_activate_godpower_prompt),
                        description, needs_godpower);
            }
            builder.setMessage(text)
                    .setPositiveButton(StringIds.item_activate, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Leads to startItemAction, the loader, ServerApi.activateItem and
                            // finally the success toast in onLoadFinished.
                            startItemAction(name);
                        }
                    })
                    .setNegativeButton(StringIds.cancel, listener);
        } else {
            builder.setMessage(String.format(getContext().getString(StringIds.item_activate_godpower_prompt),
                    description, needs_godpower));
            builder.setNeutralButton(StringIds.not_enough_godpower, listener);
        }
        builder.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other groups are left to other handlers by returning false.
        if (item.getGroupId()!=3) return false;
        if (item.getItemId()==24) {
            if (selectedCell!=null) {
                Map<String, Object> selectedItem = (Map) selectedCell.get("object");
                if (selectedItem != null) {
                    String item_name = (String) selectedItem.get("name");
                    // Candidates are recomputed at click time, so they reflect the inventory when
                    // the entry is chosen, not when the menu was built.
                    ArrayList<Map> craftingObjects = findMatchingItems(item_name);
                    new JSONArray(craftingObjects);
                    CraftDialog craftDialog = new CraftDialog();
                    // The candidate list reaches the dialog through a static field, while the
                    // chosen item's name goes in its arguments.
                    CraftDialog.objects = craftingObjects;
                    Bundle args = new Bundle();
                    args.putString("craft_item", item_name);
                    craftDialog.setArguments(args);
                    craftDialog.show(fragmentManager(), "crafting_dialog");
                    return true;
                }
            }
        }else if (item.getItemId()==40){
            // This branch does not return, so after the hint dialog is shown control still reaches
            // super.onContextItemSelected.
            if (selectedCell!=null) {
                String hint_id = (String)selectedCell.get("hint_help");
                Bundle args = new Bundle();
                args.putString("hint_id", hint_id);
                FragmentManager fm = fragmentManager();
                HintsDialog hintsDialog = new HintsDialog();
                hintsDialog.setArguments(args);
                hintsDialog.show(fm, "game_hints_dialog");
            }
        }
        // Ids other than 24 and 40, and a craft pick with no selected item, end up here.
        return super.onContextItemSelected(item);
    }

    @Override
    public Boolean allowsSelection() {
        return true;
    }

    @Override
    public void onCellClicked(View v, int position, Map cellObj) {
        // Guards against a position that maps past the end of cells.
        if (cellIndex(position) >= cells.size()) return;
        String cell = (String)cellObj.get("cell");
        String type = (String)cellObj.get("type");

        // Inventory cells open the item dialog and the bingo button opens a browser. Header,
        // placeholder and equipment cells do nothing on tap.
        if (cell.equals("inv_cell"))
            showItemDialog((Map)cellObj.get("object"));
        else if (type.equals("open_bingo")) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(AppConfig.scheme)
                    .encodedAuthority(AppConfig.getHost())
                    .appendPath("news")
                    .appendQueryParameter("i", "1")
                    .fragment("bingo");
            GVBrowser.open(getFragmentContext(), builder.build().toString());

        }
    }

    @Override
    protected void buildCells() {
        // Replaces the list rather than editing it, and wraps each cell in an unmodifiable map.
        // With items, the list is a header, one cell per item and maybe a bingo button. Without
        // items, it is an empty-inventory header and a placeholder. An equipment header and its
        // cells follow in both cases.
        cells = new ArrayList<>();
        int length = App.PlayerState.inventory.size();
        if (length > 0) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", StringIds.inventory_header);
                put("c_type", CellAdapter.CELL_HEADER);
            }}));
            for (Integer i=0; i<length; i++) {
                final Map item = App.PlayerState.inventory.get(i);
                final Integer index = i;
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "inv_cell");
                    put("type", "string");
                    put("c_type", CellAdapter.CELL_INVENTORY);
                    put("object", item);
                    // The item's position in App.PlayerState.inventory, kept next to the item map
                    // itself.
                    put("gr_idx", index);
                }}));
            }
            Integer level = App.PlayerState.getInteger("level");
            // A missing level shows no button. For example, level 5 hides it and level 6 shows it.
            if (level != null && level >=6 && length > 0) { // показываем кнопку после получения первого артефакта
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "button");
                    put("type", "open_bingo");
                    put("loc_id", StringIds.bingo_button);
                    put("c_type", CellAdapter.CELL_BUTTON);
                }}));
            }
        } else {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "header");
                put("type", "string");
                put("loc_id", StringIds.inventory_empty_header);
                put("c_type", CellAdapter.CELL_HEADER);
            }}));
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "inv_empty_cell");
                put("type", "string");
                put("c_type", CellAdapter.CELL_INVENTORY);
            }}));
        }
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "header");
            put("type", "string");
            put("loc_id", StringIds.equipment_header);
            put("c_type", CellAdapter.CELL_HEADER);
        }}));
        length = App.PlayerState.equipment.size();
        String hint = "equip_buff";
        // Always runs eight times and adds a cell only for slots below the equipment size. With 3
        // equipment entries you get 3 cells with "equip_buff". With 10 entries you get 8 cells,
        // and only the eighth gets "relic_examine".
        for (Integer i=0; i<8; i++) {
            // Set before the size check, so slot 7 gets this hint only when the equipment list has
            // at least 8 entries.
            if (i==7) hint = "relic_examine";
            // перебираем не больше 8 слотов снаряжения
            if (i<length) {
                final Integer index = i;
                final String hintHelp = hint;
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "equip_cell");
                    put("type", "string");
                    // Equipment cells carry only the slot index into App.PlayerState.equipment,
                    // not the entry itself.
                    put("index", index);
                    put("c_type", CellAdapter.CELL_EQUIPMENT);
                    put("hint_help", hintHelp);
                }}));
            }
        }
        // Runs after the list is rebuilt, so the search sees the new inventory. The name is
        // cleared even on failure, so one toast ends that request.
        if (pendingArtifact!=null) {
            if (!activateArtifact(pendingArtifact)) {
                ToastUtils.show(getActivity(),
                        getString(StringIds.artifact_not_found),
                        ToastUtils.Duration.Long);
            }
            pendingArtifact = null;
        }
    }
}
