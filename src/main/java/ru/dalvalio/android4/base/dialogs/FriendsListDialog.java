/*
 * Shows the list returned by ServerApi.getBlockedFriends in a dialog and removes an entry through
 * ServerApi.deleteBlockedFriend after the user confirms it. onCreateDialog starts a list request
 * and builds a single loading cell. LoadFriendsTask calls the server off the main thread, and its
 * onPostExecute stores friends and description and rebuilds the cells. A confirmed click sends an
 * unblock request that first puts the list back into its loading state, and a successful unblock
 * fetches the list again. The friends field is the shared state: null means loading, an empty
 * array means show the server's description, and anything else means one row per entry.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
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
import util.JsonUtils;
import util.ToastUtils;

public class FriendsListDialog extends BaseDialog {

    /**
     * Command codes are carried in the task Bundle under "cmd". The task compares them with
     * equals, so these boxed values match the int read back from the Bundle.
     */
    private final Integer cmdList = 1;
    private final Integer cmdUnblock = 2;
    /**
     * Raw list of unmodifiable cell maps handed to CellAdapter. buildCells clears and refills this
     * same list object instead of replacing it.
     */
    ArrayList cells = new ArrayList();
    CellAdapter adapter;
    /**
     * Null while a request is pending, which also makes onCellClick ignore clicks.
     */
    JSONArray friends = null;
    String description;

    private void sendUnblockRequest(String godname) {
        // Resetting friends first turns the list into the loading cell and blocks further clicks
        // until a list response sets friends again.
        friends = null;
        refreshCells();
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", cmdUnblock);
        bundle.putString("godname", godname);
        new LoadFriendsTask().execute(bundle);
    }

    private void sendListRequest() {
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", cmdList);
        new LoadFriendsTask().execute(bundle);
    }

    /**
     * Rebuilds cells from friends in one of three ways. Null gives a loading cell, an empty array
     * gives one cell with description, and otherwise each entry becomes a clickable row. The two
     * info cells carry click_disabled.
     */
    private void buildCells() {
        cells.clear();
        if (friends == null)
            cells.add(
                    Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "center_text");
                        put("type", "string");
                        put("value", App.getContext().getString(StringIds.loading));
                        put("c_type", CellAdapter.CELL_INFO);
                        put("click_disabled", 1);
                    }}));
        else if (friends.length() == 0) {
            // Copy of description taken at build time for use in the anonymous map initializer.
            String desc = description;
            cells.add(
                    Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell", "center_text");
                        put("type", "string");
                        put("value", desc);
                        put("c_type", CellAdapter.CELL_INFO);
                        put("click_disabled", 1);
                    }})
            );
        } else {
            try {
                // If JsonUtils.toList throws, the exception is swallowed and the list stays empty,
                // because cells was already cleared.
                ArrayList<HashMap> fs = (ArrayList<HashMap>) JsonUtils.toList(friends);
                for (final HashMap f : fs) {
                    // Each row joins name and heroname, so an entry with name "Ann" and heroname
                    // "Bo" shows "Ann (Bo)".
                    final String cell_value = String.format("%s (%s)", f.get("name"), f.get("heroname"));
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                        put("cell","left_text");
                        put("type", "string");
                        put("value", cell_value);
                        // The row keeps the raw name so that onCellClick can pass it to the
                        // unblock request.
                        put("godname", f.get("name"));
                        put("c_type", CellAdapter.CELL_ITEM);
                    }}));
                }
            } catch (JSONException e) {}
        }
    }

    /**
     * Needs adapter, so it may only run after onCreateDialog has created it.
     */
    private void refreshCells() {
        buildCells();
        adapter.refresh();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        // The task's onPostExecute runs on the main thread after this method returns, so adapter
        // is set before refreshCells can be reached.
        sendListRequest();
        // friends is still null here, so the first build shows only the loading cell.
        buildCells();
        adapter = new CellAdapter(getActivity(), cells, this);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(StringIds.friends)
                .setNegativeButton(StringIds.close, new DialogInterface.OnClickListener() {
                    // No action here; pressing the button just dismisses the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.setView(createListView(adapter));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
        // Clicks made while the list is loading do nothing.
        if (friends == null) return;
        final String godname = (String) cell.get("godname");
        androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        // The confirmation text is the friend_confirm string formatted with the row's godname.
        // Only the positive button sends the unblock.
        dlg.setMessage(getActivity().getString(StringIds.friend_confirm, godname))
                .setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendUnblockRequest(godname);
                    }
                })
                .setNegativeButton(StringIds.cancel, null);

        dlg.create().show();
    }

    /**
     * Each execution carries one request. doInBackground picks the server call from "cmd" and
     * returns a map with "cmd" and, when the server answered, "response". onPostExecute then acts
     * on that map on the main thread.
     */
    private class LoadFriendsTask extends AsyncTask<Bundle, Void, Map> {

        @Override
        protected Map doInBackground(Bundle... bundle_array) {
            JSONObject response = null;
            Bundle bundle = bundle_array[0];
            Integer cmd = bundle.getInt("cmd");
            HashMap result = new HashMap();
            result.put("cmd", cmd);
            // A cmd that matches neither code leaves response null, which onPostExecute reports as
            // a connection error.
            if (cmd.equals(cmdUnblock)) {
                response = ServerApi.deleteBlockedFriend(bundle.getString("godname"));
            } else if (cmd.equals(cmdList)) {
                response = ServerApi.getBlockedFriends();
            }
            if (response != null) result.put("response", response);
            return result;
        }

        @Override
        protected void onPostExecute(Map result) {

            if (result != null) {

                Integer cmd = (Integer) result.get("cmd");
                JSONObject response = (JSONObject) result.get("response");

                // A missing response, from either command, only shows the connection error toast
                // and leaves the list as it is.
                if (response == null) {
                    ToastUtils.makeText(App.getContext(), App.getContext().getString(StringIds.connection_error), ToastUtils.Duration.Long);

                } else if (cmd.equals(cmdUnblock)) {

                    String status = response.optString("status", "");
                    // A successful unblock triggers a list refetch.
                    if (status.equals("success")) sendListRequest();
                    // The server's desc, if any, is shown whatever the status was.
                    String desc = response.optString("desc");
                    if (desc != null && desc.length() > 0) ToastUtils.makeText(App.getContext(), desc, ToastUtils.Duration.Long);

                } else if (cmd.equals(cmdList)) {

                    String status = response.optString("status", "");
                    // A list response with any status other than success changes nothing.
                    if (status.equals("success")) {
                        // optJSONArray yields null when "friends" is absent or is not an array,
                        // which puts the list back to the loading cell.
                        friends = response.optJSONArray("friends");
                        description = response.optString("desc");
                        refreshCells();
                    }
                }


            } else {
                ToastUtils.makeText(App.getContext(), App.getContext().getString(StringIds.connection_error), ToastUtils.Duration.Long);
            }


        }

    }
}
