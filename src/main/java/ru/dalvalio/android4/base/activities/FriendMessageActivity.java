package ru.dalvalio.android4.base.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;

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
 * The chat with one friend ("friend_name"): the latest page of messages (getMsgForFriend, which
 * marks them read) and a field that sends a message (sendMessage).
 */
public class FriendMessageActivity extends BaseActivity implements CellAdapter.Listener {
    String friendName;
    final ArrayList<Map> cells = new ArrayList<Map>();
    final ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
    CellAdapter adapter;
    EditText input;
    RecyclerView list;
    /** Whether the first page has come. */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_screen);
        setupActionBar();
        friendName = getIntent().getStringExtra("friend_name");
        setTitle(friendName);
        input = (EditText) findViewById(R.id.message_input);
        input.setHint(StringIds.messageHint);
        list = (RecyclerView) findViewById(ViewIdTable.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        buildCells();
        adapter = new CellAdapter(this, cells, this);
        list.setAdapter(adapter);
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
        new ChatTask().execute(new String[] {null});
    }

    void buildCells() {
        cells.clear();
        if (!loaded || messages.isEmpty()) {
            final String text = getString(loaded ? StringIds.noMessages : StringIds.loading);
            cells.add(new HashMap<String, Object>() {{
                put("cell", "center_text"); put("type", "string"); put("value", text);
                put("c_type", CellAdapter.CENTER_TEXT); put("click_disabled", 1);
            }});
            return;
        }
        for (final JSONObject m : messages) {
            cells.add(new HashMap<String, Object>() {{
                put("cell", "left_text"); put("type", "message"); put("title", m.optString("from"));
                put("value", m.optString("text")); put("c_type", CellAdapter.ITEM); put("click_disabled", 1);
            }});
        }
    }

    void show() {
        buildCells();
        adapter.refresh();
        if (!messages.isEmpty()) list.scrollToPosition(cells.size() - 1);
    }

    void send() {
        String text = input.getText().toString().trim();
        if (text.length() == 0) return;
        new ChatTask().execute(text);
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
    }

    @Override
    public void onCellContextMenu(ContextMenu menu, View v, int position) {
    }

    /** With null loads the first page; with a text sends it. */
    class ChatTask extends AsyncTask<String, Void, JSONObject> {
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
                messages.clear();
                JSONArray msgs = response.optJSONArray("msgs");
                for (int i = 0; msgs != null && i < msgs.length(); i++) messages.add(msgs.optJSONObject(i));
            } else {
                input.setText("");
                JSONObject m = response.optJSONObject("msg");
                if (m == null) {
                    new ChatTask().execute(new String[] {null});
                    return;
                }
                messages.add(m);
            }
            show();
        }
    }
}
