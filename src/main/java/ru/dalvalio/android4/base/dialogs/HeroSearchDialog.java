/*
 * Shows a searchable list of the friends held in App.friends, sorted by name, and sends a chosen
 * friend's name to the server with the "chf" command after a yes/no confirmation. Typing in the
 * filter field narrows allHeroes to filteredHeroes by name or heroname. rebuildCells then turns
 * filteredHeroes into cells in visibleCells, the list the CellAdapter reads. Friends whose
 * heroname is among the stored favorites get a check mark. If no favorites are stored yet, a
 * "chf_f" request fetches them and the marks appear when it returns.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.friends.App;
import app.friends.CellAdapter;
import app.friends.LayoutIds;
import app.friends.ServerApi;
import app.friends.StringIds;
import app.friends.ViewIdTable;
import util.SimpleTextWatcher;
import util.ToastUtils;

public class HeroSearchDialog extends BaseDialog {
    /**
     * Built in onCreateDialog around visibleCells. filterHeroes and FavoriteTask call
     * notifyDataSetChanged on it after rebuilding the cells.
     */
    CellAdapter adapter;
    /**
     * Used as a set of favorite names whose values are empty strings. loadFavorites rebuilds it,
     * and rebuildCells looks up each heroname in it.
     */
    HashMap favoriteNames;
    /**
     * Makes the dismiss run only on the first successful choice.
     */
    private Boolean chosen;
    /**
     * The sorted copy made in onCreateDialog. filterHeroes searches it, and an empty filter
     * restores it as it is.
     */
    private ArrayList<Map> allHeroes;
    /**
     * Cell positions match this list one to one, so onCellClick can use the row as an index into
     * it.
     */
    private ArrayList<Map> filteredHeroes;
    private ArrayList visibleCells;
    /**
     * The last filter that was applied. It starts empty, so a first call with an empty string
     * returns at once.
     */
    private String filter;
    private Map selection;

    public HeroSearchDialog() {
        chosen = false;
        selection = null;
        visibleCells = new ArrayList();
        filteredHeroes = new ArrayList<Map>();
        filter = "";
    }

    static Boolean isChosen(HeroSearchDialog d) {
        return d.chosen;
    }

    static void setChosen(HeroSearchDialog d, Boolean value) {
        d.chosen = value;
    }

    public void filterHeroes(String filter) {
        // The filter is compared with the previous one ignoring case, so typing "Ab" after "ab"
        // changes nothing. Matching below is also case-insensitive, so the result would be the
        // same anyway.
        if (filter.equalsIgnoreCase(this.filter)) return;
        this.filter = filter;
        ArrayList<Map> result = new ArrayList(allHeroes.size());
        if (filter.length() == 0) {
            result = allHeroes;
        } else {
            for (Map hero : allHeroes) {
                String name = (String) hero.get("name");
                String heroName = (String) hero.get("heroname");
                // A friend matches when either its name or its heroname contains the filter. For
                // example, "ar" matches name "Mark" or heroname "Arrow". Both keys must hold
                // non-null strings.
                if (name.toLowerCase(App.locale).contains(filter.toLowerCase(App.locale)) ||
                        heroName.toLowerCase(App.locale).contains(filter.toLowerCase(App.locale))) {
                    result.add(hero);
                }
            }
        }
        this.filteredHeroes = result;
        rebuildCells();
        adapter.notifyDataSetChanged();
    }

    void rebuildCells() {
        // Cleared in place. This is the same list object that onCreateDialog hands to CellAdapter.
        visibleCells.clear();
        // With no matches, a single info cell that can't be clicked shows the nothing_found text.
        // onCellClick returns early then, because filteredHeroes is empty.
        if (filteredHeroes.size() == 0) {
            final String text = App.getAppContext().getString(StringIds.nothing_found);
            visibleCells.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("cell", "center_text");
                    put("type", "string");
                    put("value", text);
                    put("c_type", CellAdapter.INFO_CELL_TYPE);
                    put("click_disabled", 1);
                }
            }));

        } else {
            for (Map hero : filteredHeroes) {
                String name = (String) hero.get("name");
                String heroname = (String) hero.get("heroname");
                String label;
                // Favorites are matched on heroname and shown with a check mark after the name,
                // for example "Ann (Bolt) ✓".
                if (favoriteNames.containsKey(heroname)) {
                    label = String.format("%s (%s) \u2713", name, heroname);
                } else {
                    label = String.format("%s (%s)", name, heroname);
                }
                visibleCells.add(Collections.unmodifiableMap(new HashMap() {
                    {
                        put("cell", "left_text");
                        put("type", "string");
                        put("value", label);
                        put("tap", true);
                    }
                }));
            }

        }
    }

    /**
     * Resets favoriteNames and fills it from App.friends.getFavorites(). It returns false when
     * nothing is stored, which makes onCreateDialog fetch the list; the set is then empty, not
     * null. An entry that getString rejects is skipped after its stack trace is printed.
     */
    protected Boolean loadFavorites() {
        favoriteNames = new HashMap();
        JSONArray favorites = App.friends.getFavorites();
        if (favorites != null) {
            for (int i = 0; i < favorites.length(); i++) {
                try {
                    String name = favorites.getString(i);
                    favoriteNames.put(name, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The list is cloned, so sorting does not reorder App.friends.friends. The clone is
        // shallow, so the entries are the same maps. Entries are ordered by name, ignoring case.
        ArrayList all_heroes = (ArrayList) App.friends.friends.clone();
        Collections.sort(all_heroes, new Comparator<HashMap>() {
            @Override
            public int compare(HashMap heroEntry1, HashMap heroEntry2) {
                String name1 = (String) heroEntry1.get("name");
                String name2 = (String) heroEntry2.get("name");
                return name1.compareToIgnoreCase(name2);
            }
        });
        // The fetch runs in the background. Until it returns, favoriteNames is empty and no friend
        // has a check mark.
        if (!loadFavorites()) {
            Bundle bData = new Bundle();
            String cmd = "chf_f";
            bData.putString("cmd", cmd);
            new FavoriteTask().execute(bData);
        }
        filteredHeroes = all_heroes;
        allHeroes = all_heroes;
        // A new list replaces the constructor's list before the adapter is built. From then on,
        // the adapter and rebuildCells share this one instance.
        visibleCells = new ArrayList();
        rebuildCells();
        adapter = new CellAdapter(getActivity(), visibleCells, this);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setNegativeButton(StringIds.close, new android.content.DialogInterface.OnClickListener() {

                    // The Close button does nothing more than the dialog's own dismiss.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        View view = createListView(adapter, LayoutIds.dialog_hero_search);
        builder.setView(view);

        final Dialog d = builder.create();
        d.setCanceledOnTouchOutside(true);

        final HeroSearchDialog self = this;
        EditText filterEditText = (EditText) view.findViewById(ViewIdTable.filter_edit);
        // Each edit filters again using the whole text of the field.
        filterEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                self.filterHeroes(editable.toString());
            }

        });
        return d;
    }

    @Override
    public void onCellClick(View view, int row, Map cell) {

        if (filteredHeroes.size() == 0)
            return;
        Map hero = filteredHeroes.get(row);
        if (hero != null) {
            final String name = (String) hero.get("name");
            // Asks for confirmation. Yes sends "chf" with the friend's name in the background, and
            // No does nothing.
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(StringIds.confirm_choose, name))
                    .setPositiveButton(StringIds.yes, new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bData = new Bundle();
                            bData.putString("godname", name);
                            String cmd = "chf";
                            bData.putString("cmd", cmd);
                            new FavoriteTask().execute(bData);
                        }
                    })
                    .setNegativeButton(StringIds.no, new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

        }
    }

    private class FavoriteTask extends AsyncTask<Bundle, Void, HashMap> {
        @Override
        protected HashMap doInBackground(Bundle... args) {
            // For "chf" it calls godCommand with the name under "opp". For "chf_f" it calls
            // getChfPast. Any other command leaves the reply null. The reply, when not null, is
            // stored under "response" next to the command under "cmd_type".
            JSONObject jsonResponse = null;
            Bundle bData = args[0];
            String cmd = bData.getString("cmd");

            HashMap result = new HashMap();
            result.put("cmd_type", cmd);

            if (cmd.equals("chf")) {

                String godName = bData.getString("godname");
                HashMap params = new HashMap();
                params.put("opp", godName);
                jsonResponse = ServerApi.godCommand("chf", params);
            } else if (cmd.equals("chf_f")) {
                jsonResponse = ServerApi.getChfPast();
            }
            if (jsonResponse != null)
                result.put("response", jsonResponse);
            return result;
        }

        @Override
        protected void onPostExecute(HashMap result) {
            String variant = (String) result.get("cmd_type");

            JSONObject jsobj = (JSONObject) result.get("response");
            if (variant.equals("chf")) {

                if (jsobj != null) {
                    // A "chf" success dismisses the dialog only the first time and only while the
                    // fragment is still added. A non-empty display_string is passed to
                    // ToastUtils.make whatever the status. A null reply gives the connection_error
                    // text.
                    String status = jsobj.optString("status", "");
                    if (status.equals("success")) {
                        if (!isChosen(HeroSearchDialog.this)) {
                            setChosen(HeroSearchDialog.this, true);
                            if (isAdded()) HeroSearchDialog.this.dismissAllowingStateLoss();
                        }
                    }
                    String display_string = jsobj.optString("display_string");
                    if (display_string != null && display_string.length() > 0) {
                        ToastUtils.make(App.getAppContext(), display_string, ToastUtils.Duration.Long);
                    }

                } else {
                    String msg = App.getAppContext().getString(StringIds.connection_error);
                    ToastUtils.make(App.getAppContext(), msg, ToastUtils.Duration.Long);
                }
            } else if (variant.equals("chf_f") && jsobj != null) {

                // A "chf_f" reply that is null or not "success" is ignored, so the list keeps no
                // check marks.
                String status = jsobj.optString("status", "");
                if (status.equals("success")) {
                    JSONArray all = null;
                    try {
                        all = jsobj.getJSONArray("a");
                    } catch (JSONException e) {
                    }
                    // Without an "a" array nothing changes. Otherwise the favorites are stored,
                    // favoriteNames is rebuilt from them and the cells get their marks.
                    if (all != null) {
                        App.friends.setFavorites(all);
                        HeroSearchDialog.this.loadFavorites();
                        rebuildCells();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
