/*
 * Shows an edit field pre-filled with the original text, next to an empty explanation field.
 * Pressing send passes the original, the edited text and the explanation to sendCorrection in a
 * background task. Any non-empty message from the reply is shown in a toast.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import org.json.JSONObject;

import app.friends.App;
import app.friends.ServerApi;
import ru.dalvalio.android4.base.R;
import util.ToastUtils;

/**
 * A correction of a diary text ("original_text"): the corrected text and an explanation go to
 * the server; the reply's message is shown.
 */
public class CorrectionDialog extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String original = getArguments().getString("original_text");
        View v = getLayoutInflater().inflate(R.layout.dialog_correction, null);
        final EditText corrected = (EditText) v.findViewById(R.id.correction_text);
        final EditText explanation = (EditText) v.findViewById(R.id.correction_explanation);
        // The corrected field starts as an exact copy of the original, so the user edits it rather
        // than typing it out again.
        corrected.setText(original);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.correction_title)
                .setView(v)
                .setPositiveButton(R.string.correction_send, (dialog, which) ->
                        send(original, corrected.getText().toString(), explanation.getText().toString()))
                .setNegativeButton(R.string.correction_cancel, null)
                .create();
    }

    private void send(final String original, final String corrected, final String explanation) {
        // The application context is captured because the dialog is already dismissed by the time
        // the reply arrives.
        final Context context = App.getContext();
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return ServerApi.sendCorrection(original, corrected, explanation);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // A null reply gives the correction_failed text; otherwise the message is
                // display_string, then desc, then an empty string.
                String text = result == null ? context.getString(R.string.correction_failed)
                        : result.optString("display_string", result.optString("desc"));
                // An empty message, such as a reply with neither display_string nor desc, shows no
                // toast at all.
                if (text.length() > 0) ToastUtils.show(context, text, ToastUtils.Duration.Long);
            }
        }.execute();
    }
}
