/*
 * Turns a lab JSON object into list cells and rebuilds them whenever an action's reply carries a
 * new lab. buildCells adds, in order, a parts row and a bosses header. It then adds one tappable
 * row per boss, a wake button if any boss sleeps, and, while bosses number fewer than max, a
 * summon header with one button per kind. onCellClick maps a tap to a LabTask, asking for
 * confirmation first on boss rows. On a successful reply with bosses, onPostExecute replaces the
 * lab, refills cells in place and refreshes the adapter.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.friends.App;
import app.friends.CellAdapter;
import app.friends.ServerApi;
import app.friends.StringIds;
import util.JsonUtils;

/**
 * The laboratory from the "response" argument (a loadLab reply: parts, max, kinds, bosses): a
 * boss row rebuilds that boss (replaceBoss), the wake button wakes the sleepers (awakeBoss), and
 * while there is room each kind can be assembled (summonBoss). A reply carrying the lab shows it.
 */
public class LabDialog extends BaseDialog {
    /**
     * The lab starts as an empty object so that buildCells still works when the argument is
     * missing or unparsable.
     */
    JSONObject lab = new JSONObject();
    ArrayList cells = new ArrayList();
    CellAdapter adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            lab = new JSONObject(getArguments().getString("response"));
        } catch (JSONException | NullPointerException e) {
        }
        buildCells();
        // The adapter is kept so onPostExecute can refresh it; it holds the same cells list that
        // buildCells clears and refills.
        adapter = new CellAdapter(requireActivity(), cells, this);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(StringIds.lab_title)
                .setView(createListView(adapter))
                .setNegativeButton(StringIds.close, null)
                .create();
    }

    void buildCells() {
        cells.clear();
        final Context context = App.getContext();
        List<Map> bosses = new ArrayList<Map>();
        List kinds = new ArrayList();
        try {
            // Absent arrays leave the empty lists, and a conversion error also falls back to
            // whatever lists are set by then.
            if (lab.optJSONArray("bosses") != null) bosses = JsonUtils.toList(lab.getJSONArray("bosses"));
            if (lab.optJSONArray("kinds") != null) kinds = JsonUtils.toList(lab.getJSONArray("kinds"));
        } catch (JSONException e) {
        }
        final int parts = lab.optInt("parts");
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "lab_parts");
            put("loc_id", StringIds.lab_parts);
            put("value", String.valueOf(parts));
            put("click_disabled", 1);
        }}));
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "header");
            put("loc_id", StringIds.lab_bosses);
            put("c_type", CellAdapter.TYPE_HEADER);
        }}));
        // A boss counts as asleep unless its "awake" is exactly Boolean TRUE, so a missing or
        // false value both count.
        boolean sleeping = false;
        for (final Map boss : bosses) {
            final boolean awake = Boolean.TRUE.equals(boss.get("awake"));
            sleeping |= !awake;
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "boss");
                put("title", boss.get("name"));
                put("value", context.getString(StringIds.lab_boss_hp, boss.get("hp"))
                        + (awake ? ", " + context.getString(StringIds.lab_boss_awake) : ""));
                put("object", boss);
                put("tap", Boolean.TRUE);
            }}));
        }
        // The wake button appears only if at least one listed boss is asleep.
        if (sleeping) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button");
                put("type", "awake");
                put("loc_id", StringIds.lab_awake);
                put("c_type", CellAdapter.TYPE_BUTTON);
            }}));
        }
        // For example, 2 bosses with max 3 shows the summon section; a missing max reads as 0 and
        // hides it.
        if (bosses.size() < lab.optInt("max")) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "header");
                put("loc_id", StringIds.lab_summon_header);
                put("c_type", CellAdapter.TYPE_HEADER);
            }}));
            for (int i = 0; i < kinds.size(); i++) {
                // The cell stores the position in kinds, not the kind's value, and that position
                // is what goes to summonBoss.
                final int kind = i;
                final String text = context.getString(StringIds.lab_summon, kinds.get(i));
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "button");
                    put("type", "summon");
                    put("value", text);
                    put("kind", kind);
                    put("c_type", CellAdapter.TYPE_BUTTON);
                }}));
            }
        }
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
        // Buttons are told apart by "type"; boss rows have no type but carry the boss map, and
        // other cells do nothing.
        if ("awake".equals(cell.get("type"))) {
            new LabTask().execute("awake");
        } else if ("summon".equals(cell.get("type"))) {
            new LabTask().execute("summon", cell.get("kind"));
        } else if (cell.get("object") != null) {
            final Map boss = (Map) cell.get("object");
            new AlertDialog.Builder(requireActivity())
                    .setMessage(getString(StringIds.lab_replace_confirm, boss.get("name")))
                    .setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The boss's "idx" is passed as it is; doInBackground treats any value
                            // that is not an Integer as 0.
                            new LabTask().execute("replace", boss.get("idx"));
                        }
                    })
                    .setNegativeButton(StringIds.cancel, null)
                    .show();
        }
    }

    /** Runs ("awake"), ("summon", kind) or ("replace", boss index). */
    class LabTask extends AsyncTask<Object, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Object... args) {
            // The awake action ignores any second argument.
            if (args[0].equals("awake")) return ServerApi.awakeBoss();
            Integer n = args[1] instanceof Integer ? (Integer) args[1] : 0;
            // Any first argument other than "awake" or "summon" goes to replaceBoss with n.
            return args[0].equals("summon") ? ServerApi.summonBoss(n) : ServerApi.replaceBoss(n);
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            // Every reply, null included, is first reported through RenameDialog.showReply.
            RenameDialog.showReply(reply);
            if (reply != null && "success".equals(reply.optString("status")) && reply.has("bosses")) {
                // The whole reply becomes the new lab, so parts, max and kinds missing from it
                // fall back to 0 or empty in the rebuild.
                lab = reply;
                buildCells();
                adapter.refresh();
            }
        }
    }
}
