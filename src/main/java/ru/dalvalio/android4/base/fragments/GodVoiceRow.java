package ru.dalvalio.android4.base.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GodVoiceEdit;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import org.json.JSONObject;

import app.friends.App;
import app.friends.ServerApi;
import app.friends.StringIds;
import ru.dalvalio.android4.base.R;
import util.ToastUtils;

/**
 * The start's god-voice row (GodVoiceEdit and its character count). Its send button, like the
 * god-voice dialog's "send_god_phrase" broadcast, sends the phrase to the server; the
 * "hero_update" broadcasts that carry "godvoice_edit" keep ScreenMain.godVoiceText and the row in
 * step. A phrase the server takes is kept in App.phrases for the hero's situation, and the row is
 * cleared.
 */
public class GodVoiceRow {
   private final GodVoiceEdit edit;
   private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if ("send_god_phrase".equals(intent.getAction())) {
            send(intent.getStringExtra("god_phrase"));
         } else if (intent.hasExtra("godvoice_edit")) {
            ScreenMain.godVoiceText = intent.getStringExtra("godvoice_edit");
            edit.setText(ScreenMain.godVoiceText);
         }
      }
   };

   /** Binds the row in the activity's layout; release() undoes it. */
   public GodVoiceRow(Activity activity) {
      edit = (GodVoiceEdit) activity.findViewById(R.id.god_voice_edit);
      edit.setCharCntView((TextView) activity.findViewById(R.id.god_voice_char_cnt));
      edit.setOnButtonClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            edit.hideKeyboard();
            send(edit.getText());
         }
      });
      IntentFilter filter = new IntentFilter("send_god_phrase");
      filter.addAction("hero_update");
      LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(receiver, filter);
   }

   public void release() {
      LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(receiver);
   }

   private void send(String phrase) {
      edit.setEnabled(false);
      new SendTask().execute(phrase == null ? "" : phrase.trim());
   }

   private class SendTask extends AsyncTask<String, Void, JSONObject> {
      private String phrase;

      @Override
      protected JSONObject doInBackground(String... args) {
         phrase = args[0];
         HashMap params = new HashMap();
         params.put("value", phrase);
         return ServerApi.godCommand("god_phrase", params);
      }

      @Override
      protected void onPostExecute(JSONObject result) {
         edit.setEnabled(true);
         if (result == null) {
            ToastUtils.show(App.getContext(), App.getContext().getString(StringIds.connection_error),
                  ToastUtils.Duration.Long);
            return;
         }
         if (result.optString("status").equals("success")) {
            // Kept under the situation the dialog lists it for: arena fight, dungeon or neither.
            String fightType = App.PlayerState.getString("fight_type");
            App.phrases.addPhrase(phrase, App.PlayerState.getBoolean("arena_fight"), "dungeon".equals(fightType));
            Intent intent = new Intent("hero_update");
            intent.putExtra("godvoice_edit", "");
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
         }
         String message = result.optString("display_string", result.optString("desc", ""));
         if (message.length() > 0) {
            ToastUtils.show(App.getContext(), message, ToastUtils.Duration.Long);
         }
      }
   }
}
