/*
 * Parses the orders array from the JSON string argument, turns each order into a tappable cell,
 * and shows the cells as a list in an AlertDialog. The dialog itself is the adapter's listener, so
 * taps reach onCellClick. That method opens a second dialog to confirm. Confirming starts
 * OrderTask with the order's id and closes the list. The task's reply is then shown as a toast.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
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

import app.friends.CellAdapter;
import app.friends.ServerApi;
import app.friends.StringIds;
import util.JsonUtils;

/**
 * The trader's orders from the "response" argument (a getOrders reply): a tap on one asks, then
 * orders it through ServerApi.makeOrder and shows the reply's message.
 */
public class TraderOrdersDialog extends BaseDialog {
    List<Map> orders = new ArrayList<Map>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing argument, a null string or bad JSON leaves orders empty, so the dialog opens
        // with an empty list instead of failing.
        try {
            orders = JsonUtils.toList(new JSONObject(getArguments().getString("response")).getJSONArray("orders"));
        } catch (JSONException | NullPointerException e) {
        }
        ArrayList cells = new ArrayList();
        for (final Map order : orders) {
            // Each cell is a read-only map handed to CellAdapter. The source order rides along
            // under "object" so the tap handler can get it back.
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "order");
                put("type", "string");
                put("title", order.get("name"));
                // The price is formatted into the orders_price string.
                put("value", getString(StringIds.orders_price, order.get("price")));
                put("object", order);
                put("tap", Boolean.TRUE);
            }}));
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(StringIds.orders_title)
                .setView(createListView(new CellAdapter(requireActivity(), cells, this)))
                .setNegativeButton(StringIds.close, null)
                .create();
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
        final Map order = (Map) cell.get("object");
        // Falls back to the name when the order has no id; for {name: "X"}, the value sent is "X".
        final Object id = order.get("id") != null ? order.get("id") : order.get("name");
        new AlertDialog.Builder(requireActivity())
                .setMessage(getString(StringIds.orders_confirm, order.get("name")))
                .setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The task is not tied to the dialog, so it still runs after the dismissal
                        // on the next line.
                        new OrderTask().execute(String.valueOf(id));
                        dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton(StringIds.cancel, null)
                .show();
    }

    /**
     * Static, so it keeps no reference to the dialog that has already been dismissed.
     */
    static class OrderTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... id) {
            return ServerApi.makeOrder(id[0]);
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            // A null reply shows the connection error; otherwise the reply's message is shown.
            RenameDialog.showReply(reply);
        }
    }
}
