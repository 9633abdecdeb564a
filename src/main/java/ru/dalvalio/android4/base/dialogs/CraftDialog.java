/*
 * Lists the entries of the static objects list by name, under a title naming the item from
 * "craft_item". A tap runs the god command "craft" in the background with the item as "value" and
 * the tapped entry's name as "with". The dialog closes at once, and a toast later shows the
 * reply's message.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.friends.App;
import app.friends.CellAdapter;
import app.friends.ServerApi;
import ru.dalvalio.android4.base.R;
import util.ToastUtils;

/**
 * Crafting: lists the inventory items that can be crafted with the item in "craft_item" (set in
 * objects before showing); a tap sends the craft and shows the reply's message.
 */
public class CraftDialog extends BaseDialog {
    /**
     * The list is static and shared, so callers fill it before showing the dialog; it keeps its
     * contents between showings until replaced.
     */
    public static ArrayList<Map> objects = new ArrayList<Map>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String item = getArguments().getString("craft_item");
        ArrayList cells = new ArrayList();
        for (final Map object : objects) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "left_text");
                // Only the name is displayed; the whole entry map is kept under "object" for the
                // tap handler.
                put("value", object.get("name"));
                put("object", object);
            }}));
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.craft_title, item))
                .setView(createListView(new CellAdapter(requireActivity(), cells, this)))
                .setNegativeButton(R.string.craft_cancel, null)
                .create();
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
        final String item = getArguments().getString("craft_item");
        final String with = (String) ((Map) cell.get("object")).get("name");
        final Context context = App.getContext();
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("value", item);
                args.put("with", with);
                // For example, crafting "sword" with "gem" sends command "craft" with value
                // "sword" and with "gem".
                return ServerApi.godCommand("craft", args);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // A null reply gives craft_failed; otherwise the message is display_string, then
                // desc, then an empty string, and an empty one shows no toast.
                String text = result == null ? context.getString(R.string.craft_failed)
                        : result.optString("display_string", result.optString("desc"));
                if (text.length() > 0) ToastUtils.show(context, text, ToastUtils.Duration.Long);
            }
        }.execute();
        // The dialog closes before the reply arrives, which is why the toast uses the application
        // context.
        dismiss();
    }
}
