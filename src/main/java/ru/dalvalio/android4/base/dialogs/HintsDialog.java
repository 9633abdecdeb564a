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

/**
 * Shows hint captions fetched from the server; tapping one opens its message in a second dialog,
 * with a link when the hint has a url.
 */
public class HintsDialog extends BaseDialog {
    private ArrayList items;
    CellAdapter adapter;
    public ArrayList<Map> hints = new ArrayList<>();
    private String hintId;

    /**
     * Cells follow the order of the "ids" array, not of the "hints" map.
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
        // Replaced before the cells are rebuilt, so a cell position always indexes the current
        // hints.
        this.hints = hintsList;
        buildCells();
        adapter.n();
    }

    private class HintsLoadTask extends AsyncTask<Bundle, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Bundle... params) {
            return ServerApi.getHints(new ArrayList());
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (C() == null) { return; }
            if (!u0()) { return; }
            if (result != null) {
                String status = result.optString("status", "");
                // Any other status, or a JSON parse failure, leaves the list unchanged with no
                // message; only a null result gets the connection error toast.
                if (status.equals("success")) {
                    try {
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
     * No hints gives one non-clickable message cell; otherwise there is one cell per hint, in the
     * same order.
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
    public void J0(Bundle savedInstanceState) {
        super.J0(savedInstanceState);

        if (G() != null) {
            this.hintId = G().getString("hint_id");
        }

        // updateHints later uses items and adapter, which are set in p2.
        new HintsLoadTask().execute();
    }

    @Override
    public Dialog p2(Bundle savedInstanceState) {
        items = new ArrayList<>();
        buildCells();

        adapter = new CellAdapter(C(), items, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(C())
                .u(StringIds.hintsTitle)
                .k(StringIds.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        View lv = createListView(adapter);
        builder.w(lv);

        Dialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCellClick(View v, int pos, Map item) {
        // pos indexes hints directly because buildCells adds one cell per hint in order.
        Map hint = hints.get(pos);

        String message = (String) hint.get("msg");
        String caption = (String) hint.get("capt");
        String url = (String) hint.get("url");

        CharSequence formattedMessage = message;

        if (url != null) {
            String scheme = AppConfig.urlScheme;
            String openIn = j0(StringIds.openLink);
            String messageWithUrl = String.format("%s <br/> <br/> <a href=\"%s://%s\"> %s </a>", message, scheme, url, openIn);

            if (url.indexOf("youtu.be") != -1) {
                String viewOn = j0(StringIds.watchVideo);
                messageWithUrl = String.format("%s <br/><br/> <a href=\"%s\"> %s </a>", message, url, viewOn);
            }

            formattedMessage = Html.fromHtml(messageWithUrl);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(C())
                .v(caption)
                .i(formattedMessage)
                .q(StringIds.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .o(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

        Dialog dialog = builder.a();
        dialog.show();

        // Looked up only after show(); LinkMovementMethod makes the HTML anchors tappable.
        TextView messageTextView = dialog.findViewById(android.R.id.message);
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        if (hintId != null) {
            l2();
        }
    }
}
