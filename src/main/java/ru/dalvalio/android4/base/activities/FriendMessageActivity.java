/*
 * Shows one friend's chat. onCreate runs a ChatTask with null, which loads the first page. Each
 * send runs a ChatTask with the text. Each task calls the server on a background thread, then on
 * the main thread updates messages and calls show, which rebuilds the rows through buildCells.
 * Before the first page arrives the list holds a loading note, and an empty page gives a
 * no-messages note.
 */
package ru.dalvalio.android4.base.activities;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.friends.App;
import app.friends.ServerApi;
import app.friends.StringIds;
import util.ToastUtils;

/**
 * The chat with one friend ("friend_name"): the latest page of messages (getMsgForFriend, which
 * marks them read) and a field that sends a message (sendMessage).
 */
public class FriendMessageActivity extends ChatActivity {
    String friendName;
    final ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
    /** Whether the first page has come. */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        friendName = getIntent().getStringExtra("friend_name");
        setUpChat(friendName, StringIds.messageHint);
        // The array holds one null element, which doInBackground reads as the load case. Calling
        // execute() with no arguments would leave args empty, and args[0] would throw.
        new ChatTask().execute(new String[] {null});
    }

    void buildCells() {
        cells.clear();
        if (!loaded || messages.isEmpty()) {
            addNote(getString(loaded ? StringIds.noMessages : StringIds.loading));
            return;
        }
        for (JSONObject m : messages) addMessage(m.optString("from"), m.optString("text"));
    }

    @Override
    void send(String text) {
        new ChatTask().execute(text);
    }

    /** With null loads the first page; with a text sends it. */
    class ChatTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Set in doInBackground so that onPostExecute can tell whether this task loaded a page or
         * sent a text.
         */
        String text;

        @Override
        protected JSONObject doInBackground(String... args) {
            text = args[0];
            return text == null ? ServerApi.getMsgForFriend(friendName, 1) : ServerApi.sendMessage(friendName, text);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response == null) {
                ToastUtils.show(App.getContext(), getString(StringIds.connection_error), ToastUtils.Duration.Long);
                return;
            }
            if (!response.optString("status").equals("success")) {
                ToastUtils.show(App.getContext(), response.optString("desc", getString(StringIds.genericError)), ToastUtils.Duration.Long);
                return;
            }
            if (text == null) {
                loaded = true;
                // The fetched page replaces the whole list, including any messages added by
                // earlier sends.
                messages.clear();
                JSONArray msgs = response.optJSONArray("msgs");
                for (int i = 0; msgs != null && i < msgs.length(); i++) messages.add(msgs.optJSONObject(i));
            } else {
                input.setText("");
                JSONObject m = response.optJSONObject("msg");
                if (m == null) {
                    // The send succeeded but the reply held no message, so the page is fetched
                    // again to show it.
                    new ChatTask().execute(new String[] {null});
                    return;
                }
                messages.add(m);
            }
            // Scrolls to the last row only when there are messages; otherwise the single note
            // stays as it is.
            show(!messages.isEmpty());
        }
    }
}
