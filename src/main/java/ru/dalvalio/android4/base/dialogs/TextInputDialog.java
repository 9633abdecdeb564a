/*
 * Shows a plain Dialog with one text field, sends the entered text to ServerApi.setEmail, and
 * reports the outcome through an optional ResultCallback. The constructor builds the dialog and
 * wires submit, cancel and the cancel listener. show() hides the status line and opens the dialog.
 * submit() disables the field and runs ValidateTask, whose main-thread result shows any server
 * description, and on "success" closes the dialog and passes the text to the callback. Cancelling
 * in any way passes null instead.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import app.friends.App;
import app.friends.LayoutIds;
import app.friends.ServerApi;
import app.friends.StringIds;
import app.friends.ViewIdTable;
import ru.dalvalio.android4.base.themes.ThemeManager;
import util.ResultCallback;

public class TextInputDialog {
    private Activity activity;
    private EditText emailInput;
    private TextView statusView;
    private Dialog dialog;
    /**
     * May stay null; every use checks it first, so the dialog works without a callback.
     */
    private ResultCallback callback;

    public TextInputDialog(Activity context) {
        this.activity = context;
        dialog = new Dialog(context);
        dialog.setContentView(LayoutIds.dialog_text_input);
        dialog.setTitle(StringIds.text_input_title);
        emailInput = (EditText) dialog.findViewById(ViewIdTable.input_text);
        statusView = (TextView) dialog.findViewById(ViewIdTable.input_status);

        // Night theme or an SDK below Honeycomb gives white input text; the two buttons get white
        // text only below Honeycomb.
        if (ThemeManager.is_night_theme() || (App.sdkVersion.intValue() < Build.VERSION_CODES.HONEYCOMB)) {
            emailInput.setTextColor(Color.WHITE);
            if (App.sdkVersion.intValue() < Build.VERSION_CODES.HONEYCOMB) {
                ((Button) dialog.findViewById(ViewIdTable.submit_button)).setTextColor(Color.WHITE);
                ((Button) dialog.findViewById(ViewIdTable.cancel_button)).setTextColor(Color.WHITE);
            }
        }

        dialog.setCanceledOnTouchOutside(true);
        // Back or a tap outside reports a null result too.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (callback != null) callback.onResult(TextInputDialog.this, null);
            }
        });
        // Submit
        dialog.findViewById(ViewIdTable.submit_button).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextInputDialog.this.submit();
                    }
                });

        // Cancel
        dialog.findViewById(ViewIdTable.cancel_button).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismiss() does not fire the OnCancelListener, so the callback receives
                        // exactly one null result here.
                        TextInputDialog.getDialog(TextInputDialog.this).dismiss();

                        if (TextInputDialog.this.callback != null) {
                            TextInputDialog.this.callback.onResult(TextInputDialog.this, null);
                        }
                    }
                });
    }

    /**
     * The field stays disabled while the request runs and is enabled again at the end of
     * onPostExecute, whatever the result.
     */
    protected void submit() {
        emailInput.setEnabled(false);
        new ValidateTask().execute();
    }

    /**
     * Returns this so it can be chained with show(). The callback receives the entered String on
     * success and null on cancel.
     */
    public TextInputDialog setCallback(ResultCallback<String> callback) {
        this.callback = callback;

        return this;
    }

    public void show() {
        statusView.setVisibility(View.GONE);
        dialog.show();
    }


    /*package private*/
    static Activity getActivity(TextInputDialog textInputDialog) {
        return textInputDialog.activity;
    }

    /*package private*/
    static Dialog getDialog(TextInputDialog textInputDialog) {
        return textInputDialog.dialog;
    }

    static /*package private*/ ResultCallback getCallback(TextInputDialog textInputDialog) {
        return textInputDialog.callback;
    }

    /*package private*/
    static EditText getEmailInput(TextInputDialog textInputDialog) {
        return textInputDialog.emailInput;
    }

    private class ValidateTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... args) {
            // Sends the field's current text to the server.
            return ServerApi.setEmail(getEmailInput(TextInputDialog.this).getText().toString());
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result shows no alert and calls no callback; only the field is enabled again.
            if (result != null) {
                String status = result.optString("status", "");
                String desc = result.optString("desc", "");

                // The server's "desc" is shown for any status, including failures.
                if (desc != null && desc.length() > 0) {
                    new androidx.appcompat.app.AlertDialog.Builder(
                            getActivity(TextInputDialog.this)).
                            setTitle("").
                            setMessage(desc).
                            setPositiveButton(StringIds.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }

                // Only the exact status "success" closes the dialog and reports the text.
                if (status.equals("success")) {
                    try {
                        // An IllegalArgumentException from dismiss() is ignored, so the callback
                        // below still runs.
                        getDialog(TextInputDialog.this).dismiss();
                    } catch (IllegalArgumentException e) {
                    }

                    if (TextInputDialog.this.callback != null) {
                        // The text is read again from the field. The field is still disabled at
                        // this point, so it matches what was sent.
                        TextInputDialog.this.callback.onResult(TextInputDialog.this, getEmailInput(TextInputDialog.this).getText().toString());
                    }
                }
            }

            getEmailInput(TextInputDialog.this).setEnabled(true);
        }
    }
}
