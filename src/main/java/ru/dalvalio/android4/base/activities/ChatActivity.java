package ru.dalvalio.android4.base.activities;

import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.friends.CellAdapter;
import app.friends.ViewIdTable;
import ru.dalvalio.android4.base.BaseActivity;
import ru.dalvalio.android4.base.R;

/**
 * A list of messages with a field that sends one: the chat with a friend and the guild council.
 */
public abstract class ChatActivity extends BaseActivity implements CellAdapter.Listener {
    final ArrayList<Map> cells = new ArrayList<Map>();
    CellAdapter adapter;
    EditText input;
    RecyclerView list;

    /** Fills cells from the messages. */
    abstract void buildCells();

    /** Sends the field's text, trimmed and not empty. */
    abstract void send(String text);

    void setUpChat(String title, int hintId) {
        setContentView(R.layout.chat_screen);
        setupActionBar();
        setTitle(title);
        input = (EditText) findViewById(R.id.message_input);
        input.setHint(hintId);
        list = (RecyclerView) findViewById(ViewIdTable.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        buildCells();
        adapter = new CellAdapter(this, cells, this);
        list.setAdapter(adapter);
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (text.length() > 0) send(text);
            }
        });
    }

    /** The one row of an empty or loading list. */
    void addNote(final String text) {
        cells.add(new HashMap<String, Object>() {{
            put("cell", "center_text"); put("type", "string"); put("value", text);
            put("c_type", CellAdapter.CENTER_TEXT); put("click_disabled", 1);
        }});
    }

    void addMessage(final String from, final String text) {
        cells.add(new HashMap<String, Object>() {{
            put("cell", "left_text"); put("type", "message"); put("title", from);
            put("value", text); put("c_type", CellAdapter.ITEM); put("click_disabled", 1);
        }});
    }

    /** Rebuilds the rows, scrolled to the newest message when there is one. */
    void show(boolean any) {
        buildCells();
        adapter.refresh();
        if (any) list.scrollToPosition(cells.size() - 1);
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
    }

    @Override
    public void onCellContextMenu(ContextMenu menu, View v, int position) {
    }
}
