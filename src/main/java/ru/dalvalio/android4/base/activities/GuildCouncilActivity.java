package ru.dalvalio.android4.base.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.friends.App;
import app.friends.ServerApi;
import app.friends.StringIds;
import ru.dalvalio.android4.base.R;
import util.ToastUtils;

/**
 * The guild council ("guild_name"): its posts (getGcMessages, then only the newer ones) and a
 * field that posts (postGcMessage) when the council allows it. Loading records the post count as
 * seen, which clears the council badge of the friends tab (a gc_update broadcast).
 */
public class GuildCouncilActivity extends ChatActivity {
    final ArrayList<JSONObject> posts = new ArrayList<JSONObject>();
    /** The id of the newest post shown; null before the first load. */
    Integer lastId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpChat(getIntent().getStringExtra("guild_name"), StringIds.councilHint);
        new CouncilTask().execute(new String[] {null});
    }

    void buildCells() {
        cells.clear();
        if (posts.isEmpty()) {
            addNote(getString(lastId == null ? StringIds.loading : StringIds.noCouncilPosts));
            return;
        }
        for (JSONObject m : posts) {
            addMessage(String.format("%s (%s)", m.optString("from"), m.optString("hero")), m.optString("msg"));
        }
    }

    @Override
    void send(String text) {
        new CouncilTask().execute(text);
    }

    /** Takes a reply of getGcMessages: adds its posts and marks the count seen. */
    void addPosts(JSONObject response) {
        JSONArray msgs = response.optJSONArray("msgs");
        for (int i = 0; msgs != null && i < msgs.length(); i++) posts.add(msgs.optJSONObject(i));
        lastId = response.optInt("sid", lastId == null ? 0 : lastId);
        JSONObject perms = response.optJSONObject("perms");
        if (perms != null) {
            boolean canPost = perms.optBoolean("post");
            input.setEnabled(canPost);
            findViewById(R.id.send_button).setEnabled(canPost);
        }
        if (response.has("cnt")) {
            App.hero.councilPostsSeen = response.optInt("cnt");
            App.prefs.putInteger("gc_seen", App.hero.councilPostsSeen);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("gc_update"));
        }
        show(!posts.isEmpty());
    }

    /** With null loads the posts newer than lastId; with a text posts it, then loads. */
    class CouncilTask extends AsyncTask<String, Void, JSONObject[]> {
        @Override
        protected JSONObject[] doInBackground(String... args) {
            JSONObject posted = null;
            if (args[0] != null) {
                posted = ServerApi.postGcMessage(0, args[0]);
                if (posted == null || !posted.optString("status").equals("success")) return new JSONObject[] {posted, null};
            }
            return new JSONObject[] {posted, ServerApi.getGcMessages(lastId, lastId == null)};
        }

        @Override
        protected void onPostExecute(JSONObject[] replies) {
            JSONObject failed = replies[1] == null ? replies[0] : null;
            if (replies[1] != null && !replies[1].optString("status").equals("success")) failed = replies[1];
            if (replies[1] == null || failed != null) {
                String desc = failed == null ? getString(StringIds.connection_error)
                        : failed.optString("desc", getString(StringIds.genericError));
                ToastUtils.show(App.getContext(), desc, ToastUtils.Duration.Long);
                return;
            }
            if (replies[0] != null) input.setText("");
            addPosts(replies[1]);
        }
    }
}
