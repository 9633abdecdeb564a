package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import org.json.JSONObject;

import app.friends.App;
import app.friends.StringIds;
import util.ToastUtils;

/**
 * The base of the dialogs that change one of the hero's names: one text field, prefilled from the
 * argument named by argKey, whose text Save sends through send; the reply's message is shown.
 */
public abstract class RenameDialog extends AppCompatDialogFragment {
    /** The text field; public for the screens that fill it. */
    public EditText edit;

    /** The argument that prefills the field; null for none. */
    protected abstract String argKey();

    protected abstract int titleId();

    /** Sends the text; runs in the background. */
    protected abstract JSONObject send(String text);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        edit = new EditText(requireActivity());
        edit.setSingleLine(true);
        Bundle args = getArguments();
        String current = args == null || argKey() == null ? null : args.getString(argKey());
        if (current != null) {
            edit.setText(current);
            edit.setSelection(current.length());
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(titleId())
                .setView(edit)
                .setPositiveButton(StringIds.button_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new SendTask().execute(edit.getText().toString().trim());
                    }
                })
                .setNegativeButton(StringIds.cancel, null)
                .create();
    }

    private class SendTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... text) {
            return send(text[0]);
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            showReply(reply);
        }
    }

    /** Shows the reply's message, or the connection error when there is no reply. */
    static void showReply(JSONObject reply) {
        Context context = App.getContext();
        String text = reply == null ? context.getString(StringIds.connection_error)
                : reply.optString("display_string", reply.optString("desc"));
        if (text.length() > 0) ToastUtils.show(context, text, ToastUtils.Duration.Long);
    }
}
