/*
 * Shows a list of fights from a JSON response passed in the fragment arguments. onCreateDialog
 * parses fights_list, and buildCells turns each fight into a won/lost row followed by a footer, or
 * into one message row when the list is empty. Tapping a fight row opens the hero named by that
 * entry's username. A last-fight button is added only when the response marks it as available.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.friends.App;
import app.friends.AppConfig;
import app.friends.CellAdapter;
import app.friends.StringIds;
import util.JsonUtils;
import ru.dalvalio.android4.base.activities.GVBrowser;

public class FightsListDialog extends BaseDialog {
    private ArrayList cells = new ArrayList();
    CellAdapter adapter;
    private ArrayList<Map> fights;

    /**
     * Clears cells first, so calling it again rebuilds the list instead of appending to it. fights
     * must already be set.
     */
    void buildCells() {
        cells.clear();

        if (fights.size() == 0) {
            this.cells.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("cell", "center_text");
                    put("type", "string");
                    put("value", App.getContext().getString(StringIds.fights_empty));
                    put("click_disabled", 1);
                }
            }));
        } else {
            for (Map f : this.fights) {
                final String f_name = (String) f.get("name");
                // Example: duels_won 7 and duels_lost 2 give the value "7 / 2".
                final String wl = String.format("%d / %d", (Integer) f.get("duels_won"), (Integer) f.get("duels_lost"));

                this.cells.add(Collections.unmodifiableMap(new HashMap() {
                    {
                        put("cell", "wl_cell");
                        put("type", "string");
                        put("title", f_name);
                        put("value", wl);
                        put("tap", Boolean.TRUE);
                    }
                }));
            }

            // The footer stores the string resource id under loc_id rather than a resolved string.
            final int footer = StringIds.fights_footer;
            this.cells.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("cell", "footer");
                    put("type", "string");
                    put("loc_id", footer);
                    put("c_type", CellAdapter.FOOTER);
                }
            }));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The "response" argument must hold the JSON. If it cannot be parsed or has no fights_list
        // array, the JSONException makes this method return null.
        final String response = bundle.getString("response");
        try {
            JSONObject json = new JSONObject(response);

            fights = (ArrayList<Map>) JsonUtils.toList(json.getJSONArray("fights_list"));

            buildCells();
            adapter = new CellAdapter(getActivity(), cells, this);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).
                    setTitle(StringIds.fights_title).
                    setNegativeButton(StringIds.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            builder.setView(createListView(adapter));

            // optBoolean yields false when the key is missing, so the positive button appears only
            // when it is explicitly true.
            if (json.optBoolean("last_fight_available"))
                builder.setPositiveButton(StringIds.last_fight, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        GVBrowser.openPage(getActivity(), AppConfig.baseUrl(), "/hero/last_fight");
                    }
                });

            Dialog d = builder.create();
            d.setCanceledOnTouchOutside(true);
            return d;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void onCellClick(View item, int position, Map row) {
        // Fight rows come first, so position equals the index into fights. The footer sits at
        // fights.size() and is skipped. In the empty state the only row is at 0 and fights.size()
        // is 0, so it is skipped too.
        if (position < this.fights.size()) {
            Map f = this.fights.get(position);
            GVBrowser.openHero(getActivity(), (String)f.get("username"));
        }
    }
}
