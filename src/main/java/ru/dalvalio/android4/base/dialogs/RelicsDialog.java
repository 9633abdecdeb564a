/*
 * Shows the account's relics as a list and sends actions on them to the server. onCreateDialog
 * starts an "open" request through RelicActionTask and wraps the shared cells list in a
 * CellAdapter. When the reply arrives on the main thread, relicsData is replaced, buildCells
 * rebuilds cells in place and the adapter is refreshed. Tapping a relic row asks for confirmation
 * and, after a balance check, sends "activate" or "mark"; any non-null reply to either reloads the
 * list one second later. A long press opens a context menu with one entry that shows a
 * HintsDialog.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.friends.App;
import app.friends.CellAdapter;
import app.friends.ServerApi;
import app.friends.StringIds;
import util.JsonUtils;
import util.ToastUtils;

public class RelicsDialog extends BaseDialog {
    /**
     * Group id for the entries added to the context menu.
     */
    public final Integer menuGroupId = 0;
    /**
     * Rows given to CellAdapter. buildCells clears and refills this same instance, so the adapter
     * sees new rows after refresh() without being replaced.
     */
    ArrayList cells = new ArrayList();
    /**
     * Last reply to an "open" request. It stays null until a non-null reply arrives.
     */
    JSONObject relicsData = null;
    CellAdapter adapter;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The row position is used directly as an index into "relics". This works only while relic
        // rows come first in cells, in server order. A row without a relic (the empty list's line)
        // opens no menu.
        int pos = contextItem.position;
        if (((Map) cells.get(pos)).get("object") == null) return;
        JSONArray relics = relicsData.optJSONArray("relics");

        String title;

        // A JSONException from the conversion is rethrown unchecked, so a malformed array ends
        // menu creation with an exception instead of a silent skip.
        try {
            Map relic = ((List<Map>) JsonUtils.toList(relics)).get(pos);
            title = (String) relic.get("t");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Item id 1, order 0. It is added as the first item, so getItem(0) on the next line is
        // expected to return it.
        menu.add(menuGroupId, 1, 0, getText(StringIds.menu_examine));
        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Bundle args = new Bundle();
                // Tells HintsDialog which hint to show; the tag "game_hints_dialog" identifies the
                // shown fragment in the activity's FragmentManager.
                args.putString("hint_id", "relic_examine");
                androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                HintsDialog dialog = new HintsDialog();
                dialog.setArguments(args);
                dialog.show(fm, "game_hints_dialog");
                return true;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle stored) {
        ui.HostActivity activity = (ui.HostActivity) getActivity();

        // AsyncTask delivers onPostExecute on the main thread, which is busy running this method.
        // The adapter below is therefore assigned before the reply can call adapter.refresh().
        openRelics();
        adapter = new CellAdapter(getActivity(), cells, this);

        androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle(StringIds.relics_title);

        build.setNegativeButton(StringIds.button_close, null);
        build.setView(createListView(adapter));
        Dialog dialog = build.create();

        // A tap outside the dialog closes it, like the Close button.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onCellClick(View v, int position, Map data_entry) {
        String cellName = (String) data_entry.get("type");
        final Map relic = (Map) data_entry.get("object");

        // Rows without a relic (the empty-list line and the footer) ignore taps.
        if (relic == null) return;

        // "a" is checked before "m", so a relic holding both is treated as activatable. Activation
        // needs 50 and marking 25: a balance that allows 25 but not 50 can mark but not activate.
        if (relic.get("a") != null) {
            // The balance is checked before the confirmation is shown; if it is too low, only a
            // toast appears and nothing is sent.
            if (!checkSpend50()) {
                return;
            }

            // The confirmation text is formatted with the relic's "t" value.
            AlertDialog.Builder alert_builder = new AlertDialog.Builder(getActivity()).
                    setMessage(getString(StringIds.relic_activate_confirm, relic.get("t"))).
                    setPositiveButton(StringIds.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activateRelic(relic);
                        }
                    });
            alert_builder.setNegativeButton(StringIds.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // nothing
                }
            });
            alert_builder.create().show();
        } else if (relic.get("m") != null) {
            if (!checkSpend25()) {
                return;
            }

            AlertDialog.Builder alert_builder = new AlertDialog.Builder(getActivity()).
                    setMessage(StringIds.relic_mark_confirm).
                    setPositiveButton(StringIds.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markRelic(relic);
                        }
                    });
            alert_builder.setNegativeButton(StringIds.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // nothing
                }
            });
            alert_builder.create().show();
        }
    }

    /**
     * Sends the relic's "i" as the id and its "t" as the second argument of ServerApi.actRelic.
     * Nothing is read from the reply except its toast text; the list is refreshed by the delayed
     * reload in onPostExecute.
     */
    private void activateRelic(Map relic) {
        Bundle args = new Bundle();
        args.putString("id", (String) relic.get("i"));
        args.putString("t", (String) relic.get("t"));
        args.putString("cmd", "activate");
        new RelicActionTask().execute(args);
    }


    /**
     * An "open" request carries no id; the task fetches the whole relic list.
     */
    private void openRelics() {
        Bundle args = new Bundle();
        args.putString("cmd", "open");
        new RelicActionTask().execute(args);
    }

    /**
     * Same bundle as activateRelic, but with cmd "mark", so the task calls ServerApi.markRelic.
     */
    private void markRelic(Map relic) {
        Bundle args = new Bundle();
        args.putString("id", (String) relic.get("i"));
        args.putString("t", (String) relic.get("t"));
        args.putString("cmd", "mark");
        new RelicActionTask().execute(args);
    }

    /**
     * Turns relicsData into rows. Null data gives a single loading row. Otherwise, a "relics"
     * array of two entries gives two relic rows plus a footer (three rows). An empty array gives
     * the empty-list row plus the footer. A missing array gives only the footer. A JSONException
     * from the conversion is printed, and because it is thrown before any relic row is added, only
     * the footer remains.
     */
    private void buildCells() {
        // Cleared in place rather than reassigned, because the adapter holds this list instance.
        cells.clear();
        if (relicsData == null) {
            cells.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("cell", "center_text");
                    put("type", "string");
                    put("value", App.getContext().getString(StringIds.loading));
                    put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                    put("click_disabled", 1);
                }
            }));
        } else {
            JSONArray relics = relicsData.optJSONArray("relics");

            // No else branch: a missing or non-array "relics" value adds nothing here, but the
            // footer below is still added.
            if (relics != null) {
                try {
                    List<Map> relicsList = JsonUtils.toList(relics);
                    if (relicsList.size() == 0) {
                        cells.add(Collections.unmodifiableMap(new HashMap() {
                            {
                                put("cell", "center_text");
                                put("type", "string");
                                put("value", App.getContext().getString(StringIds.relics_empty));
                                put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                                put("click_disabled", 1);
                            }
                        }));
                    } else {
                        for (Map relic : relicsList) {
                            final String title = (String) relic.get("t");
                            // Relics with an "a" value are shown bold. Every relic row is marked
                            // tappable and carries the relic map under "object", which onCellClick
                            // reads.
                            if (relic.get("a") != null) {
                                cells.add(Collections.unmodifiableMap(new HashMap() {
                                    {
                                        put("cell", "relic_cell");
                                        put("type", "string");
                                        put("title", title);
                                        put("object", relic);
                                        put("bold", Boolean.TRUE);
                                        put("tap", Boolean.TRUE);
                                    }
                                }));
                            } else {
                                cells.add(Collections.unmodifiableMap(new HashMap() {
                                    {
                                        put("cell", "relic_cell");
                                        put("type", "string");
                                        put("title", title);
                                        put("object", relic);
                                        put("tap", Boolean.TRUE);
                                    }
                                }));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The footer comes after every relic row, so relic rows keep indexes 0..n-1, matching
            // their positions in the "relics" array.
            cells.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("cell", "footer");
                    put("type", "string");
                    put("loc_id", StringIds.relics_footer);
                    put("c_type", CellAdapter.TYPE_FOOTER);
                }
            }));
        }
    }

    /**
     * Runs one command ("open", "activate" or "mark") from a Bundle. The server call happens in
     * the background, and the UI is updated in onPostExecute on the main thread.
     */
    private class RelicActionTask extends AsyncTask<Bundle, Void, HashMap> {

        @Override
        protected HashMap doInBackground(Bundle... args) {
            HashMap resp = new HashMap();
            Bundle myArgs = args[0];

            String cmd = myArgs.getString("cmd");

            // The command is echoed into the result so onPostExecute can tell which branch to
            // take.
            resp.put("cmd", cmd);

            JSONObject response = null;

            // cmd must not be null. An unknown cmd leaves response null and ends as a
            // connection-error toast.
            if (cmd.equals("open")) {
                response = ServerApi.getRelics();
            } else {
                String id = myArgs.getString("id");
                String type = myArgs.getString("t");
                if (cmd.equals("activate")) {
                    response = ServerApi.actRelic(id, type);
                } else if (cmd.equals("mark")) {
                    response = ServerApi.markRelic(id, type);
                }
            }

            // On a null reply the "response" key is left out, and onPostExecute takes its
            // connection-error path.
            if (response != null) {
                resp.put("response", response);
            }

            return resp;
        }

        @Override
        protected void onPostExecute(HashMap resp) {
            JSONObject response = (JSONObject) resp.get("response");
            String cmd = (String) resp.get("cmd");

            if (response != null) {
                String display_string = response.optString("display_string");
                String status = response.optString("status", "");
                // The server's "display_string" is shown as a toast for any command, whenever it
                // is non-empty.
                if ((display_string != null) && (display_string.length() > 0)) {
                    ToastUtils.show(App.getContext(), display_string, ToastUtils.Duration.Long);
                }
                if ((cmd.equals("mark")) || (cmd.equals("activate"))) {
                    // reload the list once the server has applied the action
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread 1000 ms after the reply and starts a new
                            // "open" task, whose reply rebuilds the list.
                            openRelics();
                        }
                    }, 1000);
                } else if (cmd.equals("open")) {
                    // The order matters: relicsData must be set before buildCells reads it, and
                    // cells must be rebuilt before the adapter is refreshed.
                    relicsData = response;
                    buildCells();
                    adapter.refresh();
                }

            } else {
                // Any command with no reply ends here, and the list is left as it was.
                ToastUtils.show(App.getContext(), App.getContext().getString(StringIds.connection_error), ToastUtils.Duration.Long);
            }
        }
    }

    /**
     * Returns true when the account can spend 50, the cost gate before activation. Otherwise it
     * shows a toast and returns false.
     */
    boolean checkSpend50() {
        if (!App.account.canSpend(50)) {
            ToastUtils.show(App.getContext(), App.getContext().getString(StringIds.activate_not_enough), ToastUtils.Duration.Long);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the account can spend 25, the cost gate before marking. Otherwise it shows
     * a toast and returns false.
     */
    boolean checkSpend25() {
        if (!App.account.canSpend(25)) {
            ToastUtils.show(App.getContext(), App.getContext().getString(StringIds.mark_not_enough), ToastUtils.Duration.Long);
            return false;
        }
        return true;
    }
}
