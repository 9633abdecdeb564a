/*
 * Shows a heat panel as a list dialog: a background request fetches the heat state from the
 * server, and the JSON reply is turned into the cell maps that CellAdapter draws. onCreateDialog
 * starts the first load and builds a placeholder list. Each later reply with status "success" is
 * stored in response, rebuilds the cells and refreshes the adapter. Button cells route through
 * onCellClick, which checks heat, cost or server errors locally, asks for confirmation and then
 * sends an action request. A reply to an action can close the dialog.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.friends.App;
import app.friends.CellAdapter;
import app.friends.ServerApi;
import app.friends.StringIds;
import ui.HostActivity;
import util.JsonUtils;
import util.ToastUtils;

public class HeatDialog extends ru.dalvalio.android4.base.dialogs.BaseDialog {
    /**
     * Group id of the single hint entry added in onCreateContextMenu.
     */
    public final Integer menuGroupId = 0;

    /**
     * The only command HeatRequestTask serves; doInBackground checks it before fetching, and
     * onPostExecute checks it before applying a reply.
     */
    private final Integer requestCmd = 1;

    // View data:
    CellAdapter adapter;
    /**
     * One unmodifiable map per row. The "type" key is what onCellClick dispatches on, so rows
     * typed "string" do nothing when clicked. buildCells clears and refills this same instance,
     * which is the list handed to the adapter.
     */
    ArrayList cells = new ArrayList();
    /**
     * Last reply whose status was "success"; it stays null until the first one arrives, and
     * buildCells and both can-use checks read it.
     */
    JSONObject response = null;

    // Build view data from request result:
    private void buildCells() {
        // Clearing first makes each rebuild replace the rows instead of appending a second copy
        // after them.
        cells.clear();

        // The first build in onCreateDialog always lands here, because the load has only just
        // started; the list is then a single no-data message.
        if (response == null) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_text");
                put("type", "string");
                put("value", App.getContext().getString(StringIds.heat_no_data));
                put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                put("click_disabled", 1);
            }}));
            return;
        }

        // na:
        String na = response.optString("na", "");
        // A non-empty "na" text wins over everything else: the list becomes just that message.
        if (na.length() > 0) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_text");
                put("type", "string");
                put("value", na);
                put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                put("click_disabled", 1);
            }}));
            return;
        }

        // sl:
        String sl = response.optString("sl", "");
        // The optional "sl" count row comes before the header, so it is the first row when
        // present.
        if (sl.length() > 0) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "sl_cnt");
                put("type", "string");
                put("loc_id", StringIds.heat_sl_count);
                put("value", sl);
            }}));
        }

        // s:
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "header");
            put("type", "string");
            put("loc_id", StringIds.heat_header);
            put("c_type", CellAdapter.TYPE_HEADER);
        }}));
        // Each element of the "s" array becomes a left-aligned text row under the header. If "s"
        // is missing, only the header shows. If the conversion throws, the error is logged and any
        // rows already added are kept.
        JSONArray s = response.optJSONArray("s");
        if (s != null) {
            try {
                for (Object val : JsonUtils.toList(s)) {
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "left_text");
                        put("type", "string");
                        put("value", val);
                        put("c_type", CellAdapter.TYPE_LEFT_TEXT);
                    }}));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //h:
        String h_err = response.optString("h_err", "");
        // A non-empty "h_err" replaces the add-heat button with its text, so that action cannot be
        // clicked.
        if (h_err.length() > 0) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_text");
                put("type", "string");
                put("value", h_err);
                put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                put("click_disabled", 1);
            }}));
        } else {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button");
                put("type", "add_heat");
                put("loc_id", StringIds.heat_add);
                put("c_type", CellAdapter.TYPE_BUTTON);
            }}));
        }

        int h = response.optInt("h");
        String hTxt = String.format("%d%%", h);
        int mh = response.optInt("mh");
        // The bar is scaled to 0..100 only when the maximum exceeds 100. For example, h=150 and
        // mh=200 gives 150*100/200 = 75 while the label reads "150%". With mh of 100 or less (0
        // when missing), h is used as-is.
        int barPosition = mh > 100 ? h * 100 / mh : h;
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "progress");
            put("type", "string");
            put("c_type", CellAdapter.TYPE_PROGRESS);
            put("value", hTxt);
            put("progress", barPosition);
            put("loc_id", StringIds.heat_progress);
        }}));

        // use heat:
        String al_left = response.optString("al_left", "");
        // A non-empty "al_left" text takes the place of the use-lock button. The prepare button
        // after it is added either way.
        if (al_left.length() > 0) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_text");
                put("type", "string");
                put("value", al_left);
                put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                put("click_disabled", 1);
            }}));
        } else {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "button_with_note");
                put("type", "use_heat_lock");
                put("loc_id", StringIds.heat_use_lock);
                put("note", App.getContext().getString(StringIds.heat_use_note));
                put("c_type", CellAdapter.TYPE_BUTTON_WITH_NOTE);
            }}));
        }

        // use heat prepare:
        cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
            put("cell", "button_with_note");
            put("type", "use_heat_prepare");
            put("loc_id", StringIds.heat_use_prepare);
            put("note", App.getContext().getString(StringIds.heat_use_note));
            put("c_type", CellAdapter.TYPE_BUTTON_WITH_NOTE);
        }}));

        //im_a:
        if (response.optBoolean("im_a")) {
            // Reached only when "im_a" is true; a missing key counts as false, so the whole
            // immortal section is then left out.
            String imm_left = response.optString("imm_left", "");
            if (imm_left.length() > 0) {
                cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                    put("cell", "center_text");
                    put("type", "string");
                    put("value", imm_left);
                    put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                    put("click_disabled", 1);
                }}));
            } else {
                final String imm_note = App.getContext().getString(StringIds.heat_imm_note);
                // When the localized note is empty, a plain button is used instead of one with an
                // empty note line.
                if (imm_note.length() > 0) {
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "button_with_note");
                        put("type", "use_heat_imm_on");
                        put("loc_id", StringIds.heat_imm_on);
                        put("note", imm_note);
                        put("c_type", CellAdapter.TYPE_BUTTON_WITH_NOTE);
                    }}));
                } else {
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "button");
                        put("type", "use_heat_imm_on");
                        put("loc_id", StringIds.heat_imm_on);
                        put("c_type", CellAdapter.TYPE_BUTTON);
                    }}));
                }
            }
        }
    }

    // Start request:
    private void sendRequest(String arg) {
        // A null arg means the initial state load; "add", "use", "use_prepare" and "imm_on" are
        // the actions. Every call starts a new task.
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", requestCmd);
        if (arg != null) bundle.putString("arg", arg);
        new HeatRequestTask().execute(bundle);
    }

    // Run request and handle its result:
    private class HeatRequestTask extends AsyncTask<Bundle, Void, Map> {
        @Override
        protected Map doInBackground(Bundle... bundle) {
            Integer cmd = bundle[0].getInt("cmd");
            String arg = bundle[0].getString("arg");

            HashMap result = new HashMap();
            result.put("cmd", cmd);
            result.put("arg", arg);

            JSONObject response = null;
            // Any other command skips the server call and leaves the reply empty.
            if (cmd.equals(HeatDialog.getRequestCmd(HeatDialog.this))) {
                response = ServerApi.requestHeat(arg);
            }
            // "response" is left out when the call yields nothing, which onPostExecute then
            // reports as a failed request.
            if (response != null) result.put("response", response);
            return result;
        }

        @Override
        protected void onPostExecute(Map res) {
            if (res != null) {
                Integer cmd = (Integer) res.get("cmd");
                String arg = (String) res.get("arg");
                JSONObject response = (JSONObject) res.get("response");

                if (response == null) {
                    ToastUtils.show(App.getContext(), App.getContext().getString(StringIds.request_failed), ToastUtils.Duration.Long);
                    return;
                }

                String status = response.optString("status", "");
                // Any status other than "success" leaves the list unchanged and shows no message.
                if (status.equals("success")) {
                    if (cmd.equals(HeatDialog.getRequestCmd(HeatDialog.this))) {
                        HeatDialog.this.response = response;
                        HeatDialog.rebuildCells(HeatDialog.this);
                        // adapter is assigned in onCreateDialog right after the first sendRequest,
                        // but onPostExecute runs later on the UI thread, so adapter is already set
                        // here.
                        adapter.notifyDataChanged();
                    }

                    // Only action requests (arg non-null) can close the dialog. The initial load
                    // never reaches the dismiss, even if the reply carries act "close".
                    if (arg != null && response.optString("act", "").equals("close")) {
                        // isAdded guards against a dialog already gone. The state-loss variant
                        // allows dismissal even after the host has saved its state.
                        if (isAdded()) HeatDialog.this.dismissAllowingStateLoss();
                    }
                }
            } else {
                ToastUtils.show(App.getContext(), App.getContext().getString(StringIds.request_failed), ToastUtils.Duration.Long);
            }
        }
    }

    boolean canUseHeat() {
        // Using heat needs at least 100 and the ability to afford 50. For example, h=99 shows the
        // required-heat message formatted with 100 and blocks the action.
        int heat = response.optInt("h");
        if (heat < 100) {
            String errText = String.format(App.getContext().getString(StringIds.heat_required_format), 100);
            ToastUtils.show(App.getContext(), errText, ToastUtils.Duration.Long);
            return false;
        }

        if (!App.player.canAfford(50)) {
            ToastUtils.show(App.getContext(), App.getContext().getString(StringIds.not_enough_power), ToastUtils.Duration.Long);
            return false;
        }
        return true;
    }

    boolean canUseImmortal() {
        // A non-empty "imm_err" from the server is shown and takes priority over the cost check.
        String err = response.optString("imm_err");
        // The cost comes from the reply; when "imm_gp" is missing it defaults to 0, and that 0 is
        // what canAfford is asked about.
        int gp = response.optInt("imm_gp");
        if (err != null && err.length() > 0) {
            ToastUtils.show(App.getContext(), err, ToastUtils.Duration.Long);
            return false;
        }

        if (!App.player.canAfford(gp)) {
            String txt = String.format(getString(StringIds.power_required_format), gp);
            ToastUtils.show(App.getContext(), txt, ToastUtils.Duration.Long);
            return false;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The listener is attached to item 0, which is this entry when the menu starts empty.
        // Choosing it opens the hints dialog for the "souls_add_heat" hint.
        menu.add(menuGroupId, 1, 0, getText(StringIds.menu_hint));
        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Bundle bundle = new Bundle();
                bundle.putString("hint_id", "souls_add_heat");
                androidx.fragment.app.FragmentManager fm = HeatDialog.this.getActivity().getSupportFragmentManager();
                HintsDialog dlg = new HintsDialog();
                dlg.setArguments(bundle);
                dlg.show(fm, "game_hints_dialog");
                return true;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HostActivity host = (HostActivity) getActivity();

        // The request runs asynchronously, so buildCells here still sees no reply and shows the
        // no-data row. The real rows arrive later through onPostExecute.
        sendRequest(null);
        buildCells();

        // The adapter gets the same cells list that later rebuilds refill. The dialog is passed in
        // as the third argument, presumably as the target for cell clicks.
        adapter = new CellAdapter(getActivity(), cells, this);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(StringIds.heat_title)
                .setNegativeButton(StringIds.close, null)
                .setView(buildListView(adapter));
        Dialog dlg = builder.create();
        // Touching outside closes the dialog. The negative button has no listener, so it only
        // closes as well.
        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }

    /**
     * Static bridges let the inner task and the click listeners reach the private members through
     * an explicit dialog instance.
     */
    static void rebuildCells(HeatDialog hDialog) {
        hDialog.buildCells();
    }

    static void sendAction(HeatDialog hDialog, String act) {
        hDialog.sendRequest(act);
    }

    static Integer getRequestCmd(HeatDialog hDialog) {
        return hDialog.requestCmd;
    }

    @Override
    public void onCellClick(View view, int position, Map item) {
        String type = (String) item.get("type");
        // Adding heat needs no local check or confirmation; the reply rebuilds the list, and act
        // "close" can dismiss the dialog.
        if (type.equals("add_heat")) {
            HeatDialog.this.sendRequest("add");
        } else if (type.equals("use_heat_lock")) {
            // The check runs before the confirmation is shown, so a failing check only shows a
            // toast. "use" is sent only after the user confirms.
            if (!canUseHeat()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(StringIds.heat_use_lock_confirm)
                    .setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            HeatDialog.sendAction(HeatDialog.this, "use");
                        }
                    });
            // Cancel has an empty handler, so the confirmation just closes and no request is sent.
            builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        } else if (type.equals("use_heat_prepare")) {
            // Same gate as use-lock, but confirming sends "use_prepare".
            if (!canUseHeat()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(StringIds.heat_use_prepare_confirm)
                    .setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            HeatDialog.sendAction(HeatDialog.this, "use_prepare");
                        }
                    });
            builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        } else if (type.equals("use_heat_imm_on")) {
            // The server error and cost from the last reply are checked first; confirming then
            // sends "imm_on".
            if (!canUseImmortal()) return;
            int resId = StringIds.heat_imm_on_confirm;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(getString(resId))
                    .setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            HeatDialog.sendAction(HeatDialog.this, "imm_on");
                        }
                    });
            builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }
}
