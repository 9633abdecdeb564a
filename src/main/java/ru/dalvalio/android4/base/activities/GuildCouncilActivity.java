package ru.dalvalio.android4.base.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.friends.App;
import app.friends.CellAdapter;
import app.friends.ServerApi;
import app.friends.StringIds;
import app.friends.ViewIdTable;
import ru.dalvalio.android4.base.BaseActivity;
import ru.dalvalio.android4.base.R;
import util.ToastUtils;

/**
 * The guild council ("guild_name"): its posts (getGcMessages, then only the newer ones) and a
 * field that posts (postGcMessage) when the council allows it. Loading records the post count as
 * seen, which clears the council badge of the friends tab (a gc_update broadcast).
 */
public class GuildCouncilActivity extends BaseActivity implements CellAdapter.Listener {
    final ArrayList<Map> cells = new ArrayList<Map>();
    final ArrayList<JSONObject> posts = new ArrayList<JSONObject>();
    CellAdapter adapter;
    EditText input;
    RecyclerView list;
    /** The id of the newest post shown; null before the first load. */
    Integer lastId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_screen);
        setupActionBar();
        setTitle(getIntent().getStringExtra("guild_name"));
        input = (EditText) findViewById(R.id.message_input);
        input.setHint(StringIds.councilHint);
        list = (RecyclerView) findViewById(ViewIdTable.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        buildCells();
        adapter = new CellAdapter(this, cells, this);
        list.setAdapter(adapter);
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (text.length() > 0) new CouncilTask().execute(text);
            }
        });
        new CouncilTask().execute(new String[] {null});
    }

    void buildCells() {
        cells.clear();
        if (posts.isEmpty()) {
            final String text = getString(lastId == null ? StringIds.loading : StringIds.noCouncilPosts);
            cells.add(new HashMap<String, Object>() {{
                put("cell", "center_text"); put("type", "string"); put("value", text);
                put("c_type", CellAdapter.CENTER_TEXT); put("click_disabled", 1);
            }});
            return;
        }
        for (final JSONObject m : posts) {
            final String from = String.format("%s (%s)", m.optString("from"), m.optString("hero"));
            cells.add(new HashMap<String, Object>() {{
                put("cell", "left_text"); put("type", "message"); put("title", from);
                put("value", m.optString("msg")); put("c_type", CellAdapter.ITEM); put("click_disabled", 1);
            }});
        }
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
        buildCells();
        adapter.refresh();
        if (!posts.isEmpty()) list.scrollToPosition(cells.size() - 1);
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
    }

    @Override
    public void onCellContextMenu(ContextMenu menu, View v, int position) {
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
        protected void onPostExecute(JSONObject[] r) {
            JSONObject failed = r[1] == null ? r[0] : null;
            if (r[1] != null && !r[1].optString("status").equals("success")) failed = r[1];
            if (r[1] == null || failed != null) {
                String desc = failed == null ? getString(StringIds.connection_error)
                        : failed.optString("desc", getString(StringIds.genericError));
                ToastUtils.show(App.getContext(), desc, ToastUtils.Duration.Long);
                return;
            }
            if (r[0] != null) input.setText("");
            addPosts(r[1]);
        }
    }
}
