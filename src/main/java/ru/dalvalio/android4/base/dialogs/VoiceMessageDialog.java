/*
 * Lets the user write a report about a voice and sends it to the server. The voice id, alias and
 * message come from the fragment arguments in onCreateView. The Send button copies the typed text
 * into a field and calls sendVoice, which calls ServerApi.reportVoice in the background. On the
 * main thread, a "success" reply shows a toast, and any non-null reply closes the dialog. Cancel
 * just closes it.
 */
package ru.dalvalio.android4.base.dialogs;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import app.friends.App;
import app.friends.LayoutIds;
import app.friends.ServerApi;
import app.friends.StringIds;
import app.friends.ViewIdTable;
import ru.dalvalio.android4.base.themes.ThemeManager;
import util.ToastUtils;

public class VoiceMessageDialog extends DialogFragment {
    /**
     * These start empty but are overwritten in onCreateView. Bundle.getString returns null for a
     * missing key, so they can become null.
     */
    String voiceId = "";
    String voiceAlias = "";
    String message = "";
    String text = "";
    private EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.dialog_voice_report, container);

        this.input = (EditText) v.findViewById(ViewIdTable.voice_text);
        getDialog().setCanceledOnTouchOutside(true);
        // requestFeature must run before the window's content is set; here it runs before the
        // inflated view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Arguments must be set before the fragment is shown; a null Bundle throws on the next
        // line.
        Bundle b = getArguments();

        this.voiceId = b.getString("voice_id");
        this.voiceAlias = b.getString("voice_a");
        this.message = b.getString("msg");

        // White input text is applied only for the night theme on an SDK below Honeycomb.
        if (App.sdkVersion.intValue() < Build.VERSION_CODES.HONEYCOMB) {
            if (ThemeManager.is_night_theme() && App.sdkVersion.intValue() < Build.VERSION_CODES.HONEYCOMB) {
                input.setTextColor(Color.WHITE);
            }
        }

        v.findViewById(ViewIdTable.voice_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The text is copied on the main thread so the background task reads a plain field
                // rather than the EditText.
                VoiceMessageDialog.this.text = VoiceMessageDialog.getInput(VoiceMessageDialog.this).getText().toString();
                sendVoice();
            }
        });
        v.findViewById(ViewIdTable.voice_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismissAllowingStateLoss does not throw when the fragment's state has already
                // been saved.
                VoiceMessageDialog.this.dismissAllowingStateLoss();
            }
        });
        return v;
    }

    static EditText getInput(VoiceMessageDialog vm) {
        return vm.input;
    }

    protected void sendVoice() {
        final DialogFragment dialog = this;
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return ServerApi.reportVoice(voiceId, voiceAlias, message, text);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // A null result leaves the dialog open. Any non-null result closes it while it is
                // still added, also after the screen has stopped, but only "success" shows the toast.
                if (result != null) {
                    if (result.optString("status").equals("success")) {
                        // getActivity() returns null once the fragment is detached; the toast is
                        // then skipped.
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            ToastUtils.show(activity, getString(StringIds.voice_report_sent), ToastUtils.Duration.Long);
                        }
                    }
                    if (dialog.isAdded()) dialog.dismissAllowingStateLoss();
                }
            }
        }.execute();
    }
}
