/*
 * Shows a searchable list of the player's friends and, on a tap, asks the server to confirm a name
 * before reporting the choice. onCreateDialog copies and sorts the friend list, keeps that copy as
 * the full set, and builds one cell per friend. Each keystroke goes through applyFilter, which
 * rebuilds filteredHeroes and the cells and then refreshes the adapter. Cell positions match
 * filteredHeroes indexes, and onCellClick relies on that. A tap runs FriendLookupTask off the main
 * thread; its reply either broadcasts the selected friend locally and closes the dialog, or shows
 * the server's message.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.friends.App;
import app.friends.CellAdapter;
import app.friends.LayoutIds;
import app.friends.ServerApi;
import app.friends.StringIds;
import app.friends.ViewIdTable;
import util.SimpleTextWatcher;
import util.ToastUtils;

public class FriendSearchDialog extends BaseDialog {
    /**
     * Last applied filter text. It starts empty, so the full sorted list shows until something is
     * typed, and a first call with empty text returns at once.
     */
    public String query = "";

    /**
     * Sorted copy of the friend list made in onCreateDialog; filtering reads from it and never
     * changes it.
     */
    private ArrayList<Map> allHeroes;
    /**
     * Rows currently shown, in cell order. This may be the same list object as allHeroes when no
     * filter is active.
     */
    private ArrayList<Map> filteredHeroes = new ArrayList<Map>();

    /**
     * Returns early when the new text differs from the last query only by case, so typing "Ann"
     * after "ann" keeps the current rows.
     */
    public void applyFilter(String filter) {
        // Фильтр (именно из основного хранилища!)
        if (filter.equalsIgnoreCase(this.query)) { return; }
        this.query = filter;

        ArrayList<Map> shown = new ArrayList(this.allHeroes.size());
        if (filter.length() == 0) {
            // An empty filter shows the whole sorted list with no search stub row.
            shown = this.allHeroes;
        } else {
            // With any non-empty filter a stub row goes first, so the typed name can be looked up
            // on the server even when no friend matches. buildCells and onCellClick recognise the
            // stub by its marker name.
            Map stub = new HashMap();
            stub.put("name", "_search_stub_name_");
            stub.put("heroname", "_search_stub_name_");
            shown.add(stub);

            for (Map hero : this.allHeroes) {
                String name = (String) hero.get("name");
                String hero_name = (String) hero.get("heroname");
                // Case-insensitive substring match on either the name or the hero name, using
                // App.locale. For filter "an", a friend named "Ivan" with hero "Rex" matches
                // through the name. Both values are cast and used directly, so each friend map
                // needs both keys.
                if (
                        name.toLowerCase(App.locale)
                                .contains(filter.toLowerCase(App.locale)) ||
                                hero_name.toLowerCase(App.locale)
                                        .contains(filter.toLowerCase(App.locale))
                ) {
                    shown.add(hero);
                }
            }
        }

        // buildCells refills the same cells list the adapter was given; only after that is the
        // adapter told to redraw.
        this.filteredHeroes = shown;
        this.buildCells();
        this.adapter.notifyDataSetChanged();
    }

    // Adapter
    private ArrayList cells = new ArrayList();
    CellAdapter adapter;

    /**
     * Refills cells in place, one per filteredHeroes entry in the same order. The not-found
     * message appears only when filteredHeroes is empty, which happens only with no filter and an
     * empty friend list, since any filter adds the stub row.
     */
    void buildCells() {
        this.cells.clear();
        if (this.filteredHeroes.size() == 0) {
            this.cells.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "center_text");
                put("type", "string");
                put("value", App.getContext().getString(StringIds.friendsNotFound));
                put("c_type", CellAdapter.C_TYPE_MESSAGE);
                put("click_disabled", 1);
            }}));
        } else {
            for (Map hero : this.filteredHeroes) {
                String name = (String) hero.get("name");
                String hero_name = (String) hero.get("heroname");

                // The stub row shows the typed query inside the search-format string. A friend
                // named "ivan" with hero "Rex" shows as "ivan (Rex)".
                String caption = name.equals("_search_stub_name_") ?
                        String.format(getString(StringIds.searchFriendFormat), this.query) :
                        String.format("%s (%s)", name, hero_name);
                this.cells.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "left_text");
                    put("type", "string");
                    put("value", caption);
                    put("c_type", CellAdapter.C_TYPE_ITEM);
                }}));
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Works on a clone so sorting does not reorder App.friendList.friends. ArrayList.clone is
        // shallow, so the friend maps themselves are shared.
        ArrayList cloned_heroes = (ArrayList) App.friendList.friends.clone();
        // Orders by name ignoring case, so "bob" and "Alice" become "Alice", "bob".
        Collections.sort(cloned_heroes, new Comparator<HashMap>() {
            @Override
            public int compare(HashMap h1, HashMap h2) {
                String name1 = (String) h1.get("name");
                String name2 = (String) h2.get("name");
                return name1.compareToIgnoreCase(name2);
            }
        });
        this.filteredHeroes = cloned_heroes;

        // The full set and the shown rows start as the same list; applyFilter later replaces
        // filteredHeroes with a new list or with this one again.
        this.allHeroes = this.filteredHeroes;

        // Cells must exist and be filled before the adapter is created over them.
        this.cells = new ArrayList();
        this.buildCells();

        this.adapter = new CellAdapter(getActivity(), this.cells, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setNegativeButton(StringIds.close,
                        new DialogInterface.OnClickListener() {
                            // The close button needs no action of its own, since an AlertDialog
                            // button press dismisses the dialog.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        View lv = this.createListViewWithLayout(this.adapter, LayoutIds.friendSearchDialog);
        builder.setView(lv);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // Filter
        EditText filterInput = (EditText) lv.findViewById(ViewIdTable.searchInput);
        // Every text change reruns the filter with the full contents of the field.
        filterInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                FriendSearchDialog.this.applyFilter(s.toString());
            }
        });

        return dialog;
    }

    @Override
    public void onCellClick(View v, int pos, Map item) {
        // Guard for the not-found message cell, which has no matching hero.
        if (this.filteredHeroes.size() == 0) { return; }
        // pos indexes filteredHeroes directly because the cells are built one-to-one from it.
        Map hero = this.filteredHeroes.get(pos);
        if (hero != null) {
            String name = (String) hero.get("name");

            // The stub row looks up the typed query; any other row looks up that friend's name.
            if (name.equals("_search_stub_name_")) {
                Bundle godNameArgs = new Bundle();
                godNameArgs.putString("godname", this.query);
                new FriendLookupTask().execute(godNameArgs);
            } else {
                Bundle godNameArgs = new Bundle();
                godNameArgs.putString("godname", name);
                new FriendLookupTask().execute(godNameArgs);
            }
        }
    }

    /**
     * Runs the server name check on a background thread and handles the reply on the main thread.
     * The status picks between broadcasting the selection and showing the server's description. A
     * display_string, if present, is toasted in either case, and a null reply gives a connection
     * error toast.
     */
    private class FriendLookupTask extends AsyncTask<Bundle, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Bundle... params) {
            String godname = params[0].getString("godname");
            // Blocking network call, kept off the UI thread by running inside doInBackground.
            return ServerApi.checkGcName(godname);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                String status = result.optString("status", "");
                if (status.equals("success")) {
                    String god = result.optString("god");
                    String hero = result.optString("hero");

                    // Receivers of wallet_friend_selected get the god and hero names from the
                    // server reply, not from the tapped row's text.
                    Intent i = new Intent("wallet_friend_selected");
                    i.putExtra("godname", god);
                    i.putExtra("heroname", hero);
                    LocalBroadcastManager.getInstance(FriendSearchDialog.this.getActivity()).sendBroadcast(i);

                    // State loss is allowed because the reply can arrive after the host has saved
                    // its state.
                    FriendSearchDialog.this.dismissAllowingStateLoss();
                } else {
                    String desc = result.optString("desc", "");
                    // An empty or missing description shows no alert.
                    if (desc.length() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(desc);
                        builder.setNeutralButton("OK", null);
                        Dialog dialog = builder.create();
                        dialog.show();
                    }
                }

                // optString returns an empty string for a missing key, so the length check alone
                // decides whether to show a toast.
                String display_string = result.optString("display_string");
                if (display_string != null && display_string.length() > 0) {
                    ToastUtils.show(App.getContext(),
                            display_string,
                            ToastUtils.Duration.Long);
                }
            } else {
                ToastUtils.show(App.getContext(),
                        App.getContext().getString(StringIds.connectionError),
                        ToastUtils.Duration.Long);
            }
        }

    }

}
