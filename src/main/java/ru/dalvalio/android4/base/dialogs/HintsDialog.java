/*
 * Loads hints from the server and lists their captions; tapping one opens a second dialog with its
 * message and an optional link. onCreate starts HintsLoadTask, while onCreateDialog sets up items
 * and the adapter with an empty-list message. When the reply arrives, updateHints replaces hints
 * in server order and rebuilds the cells. If a hint_id argument was passed, the list dialog closes
 * once any hint is opened.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.friends.App;
import app.friends.AppConfig;
import app.friends.CellAdapter;
import app.friends.ServerApi;
import app.friends.StringIds;
import util.JsonUtils;
import util.ToastUtils;

public class HintsDialog extends BaseDialog {
    /**
     * Cell maps for the adapter; created in onCreateDialog, and buildCells needs it non-null.
     */
    private ArrayList items;
    CellAdapter adapter;
    /**
     * Hint maps in display order; cell positions match these indexes.
     */
    public ArrayList<Map> hints = new ArrayList<>();
    /**
     * Taken from the hint_id argument. When set, the list closes after a hint is opened.
     */
    private String hintId;

    /**
     * Walks ids in the order the server gives and looks each one up in the hints map, so the list
     * follows the ids and not the map's order.
     */
    private void updateHints(Map response) {
        List ids = (List) response.get("ids");
        Map hints_dict = (Map) response.get("hints");
        ArrayList<Map> hintsList = new ArrayList<>();
        for (String id : (List<String>)ids) {
            Map hint = (Map) hints_dict.get(id);
            if (hintId != null) {
                if (hintId.equals(id)) {
                }
            }
            hintsList.add(hint);
        }
        this.hints = hintsList;
        buildCells();
        adapter.notifyDataSetChanged();
    }

    private class HintsLoadTask extends AsyncTask<Bundle, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Bundle... params) {
            // Requests hints with an empty id list.
            return ServerApi.getHints(new ArrayList());
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Skips the update if the fragment was detached while the request ran, since
            // updateHints needs the dialog's items and adapter.
            if (getActivity() == null) { return; }
            if (!isAdded()) { return; }
            if (result != null) {
                String status = result.optString("status", "");
                // A non-success reply leaves the list unchanged and shows no message.
                if (status.equals("success")) {
                    try {
                        // If conversion throws, the catch leaves the current hints as they are.
                        Map response = JsonUtils.toMap(result);
                        updateHints(response);
                    } catch (JSONException e) {
                    }
                }
            } else {
                ToastUtils.show(App.getContext(),
                        App.getContext().getString(StringIds.connectionError),
                        ToastUtils.Duration.Long);
            }
        }
    }

    /**
     * Refills items in place with one cell per hint, or with a single disabled message cell when
     * there are none.
     */
    void buildCells() {
        items.clear();

        if (hints.size() == 0) {
            items.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "center_text");
                put("type", "string");
                put("value", App.getContext().getString(StringIds.hintsEmpty));
                put("c_type", CellAdapter.C_TYPE_MESSAGE);
                put("click_disabled", 1);
            }}));

        } else {
            for (final Map hint : this.hints) {
                // Each hint's caption comes from its "capt" key.
                final String caption = (String) hint.get("capt");

                items.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "left_text");
                    put("type", "string");
                    put("value", caption);
                    put("c_type", CellAdapter.C_TYPE_ITEM);
                }}));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.hintId = getArguments().getString("hint_id");
        }

        // updateHints later uses items and adapter, which are set in onCreateDialog.
        new HintsLoadTask().execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // items is created here, so buildCells must not run before onCreateDialog. The first build
        // shows the empty message until hints load.
        items = new ArrayList<>();
        buildCells();

        adapter = new CellAdapter(getActivity(), items, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.hintsTitle)
                .setNegativeButton(StringIds.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        builder.setView(createListView(adapter));

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCellClick(View v, int pos, Map item) {
        // pos indexes hints because the cells mirror it one-to-one.
        Map hint = hints.get(pos);

        String message = (String) hint.get("msg");
        String caption = (String) hint.get("capt");
        String url = (String) hint.get("url");

        CharSequence formattedMessage = message;

        if (url != null) {
            String scheme = AppConfig.urlScheme;
            String openIn = getString(StringIds.openLink);
            String messageWithUrl = String.format("%s <br/> <br/> <a href=\"%s://%s\"> %s </a>", message, scheme, url, openIn);

            if (url.indexOf("youtu.be") != -1) {
                String viewOn = getString(StringIds.watchVideo);
                messageWithUrl = String.format("%s <br/><br/> <a href=\"%s\"> %s </a>", message, url, viewOn);
            }

            // The message is parsed as HTML only when a url exists; otherwise it stays plain text.
            formattedMessage = Html.fromHtml(messageWithUrl);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(caption)
                .setMessage(formattedMessage)
                .setPositiveButton(StringIds.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

        Dialog dialog = builder.create();
        dialog.show();

        // The message view exists only after show(), so links are made tappable afterwards by
        // setting LinkMovementMethod.
        TextView messageTextView = dialog.findViewById(android.R.id.message);
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // When opened for a specific hint, the list closes and leaves only the hint dialog.
        if (hintId != null) {
            dismissAllowingStateLoss();
        }
    }
}
