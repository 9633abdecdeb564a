/*
 * Builds a one-checkbox settings screen in code. The box starts from the stored push preference.
 * Each toggle first writes "push_enabled" to the prefs, then runs PushSettingTask to send the new
 * value. The task reports a failure in a toast but leaves the stored preference as it is.
 */
package ru.dalvalio.android4.base.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.HashMap;

import org.json.JSONObject;

import app.friends.App;
import app.friends.ServerApi;
import app.friends.StringIds;
import ru.dalvalio.android4.base.BaseActivity;
import util.ToastUtils;

/**
 * The settings screen: the push setting, kept in the prefs ("push_enabled") and sent to the
 * server through setPushSettings. The "notif_settings" extra (1) opens it as the notification
 * settings.
 */
public class SettingsActivity extends BaseActivity {
    public CheckBox pushBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Intents with no extras, or with any value other than 1, open the plain settings title.
        boolean notif = extras != null && extras.getInt("notif_settings", 0) == 1;
        setTitle(notif ? StringIds.settings_notif_title : StringIds.settings_title);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // This converts 16 dp to pixels; at density 2.0 the padding is 32 pixels on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        pushBox = new CheckBox(this);
        pushBox.setText(StringIds.settings_push);
        // The box is checked before the listener is attached, so setting the start state sends
        // nothing to the server.
        pushBox.setChecked(App.prefs.pushEnabled());
        pushBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The preference is written before the request, so it keeps the new value even
                // when the server call fails.
                App.prefs.putBoolean("push_enabled", checked);
                new PushSettingTask().execute(checked);
            }
        });
        root.addView(pushBox);
        setContentView(root);
        setupActionBar();
    }

    /**
     * The task is static and uses only App.getContext(), so it keeps no reference to the activity
     * and may finish after the screen is gone.
     */
    static class PushSettingTask extends AsyncTask<Boolean, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Boolean... on) {
            HashMap<String, Object> vals = new HashMap<String, Object>();
            // The map holds a single "push" entry with the box's new state.
            vals.put("push", on[0]);
            return ServerApi.setPushSettings(vals, true);
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            Context context = App.getContext();
            if (reply == null) {
                ToastUtils.show(context, context.getString(StringIds.connection_error), ToastUtils.Duration.Long);
            } else if (!"success".equals(reply.optString("status"))) {
                // A non-success reply shows its desc; a success reply shows nothing.
                ToastUtils.show(context, reply.optString("desc"), ToastUtils.Duration.Long);
            }
        }
    }
}
