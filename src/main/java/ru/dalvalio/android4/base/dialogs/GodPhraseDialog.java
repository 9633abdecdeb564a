/*
 * Lets the player type or pick a short phrase and broadcasts it to the app when sent. Choices come
 * from App.phrases for the current fight context: the arena flag and whether fight_type is
 * dungeon. loadChoices reads them on creation and again after a deletion via refresh. Each edit
 * sends hero_update with the current text, and sending sends send_god_phrase and closes the
 * dialog. Tapping a choice copies it into the input; a long press opens a menu to delete it.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.friends.App;
import app.friends.CellAdapter;
import app.friends.LayoutIds;
import app.friends.StringIds;
import app.friends.ViewIdTable;
import util.ToastUtils;
import ru.dalvalio.android4.base.themes.ThemeManager;

public class GodPhraseDialog extends BaseDialog {

    /**
     * Cell maps the adapter draws; buildCells refills this same list so the adapter keeps seeing
     * it.
     */
    private ArrayList cells = new ArrayList();
    /**
     * Phrases shown in the list; when non-empty, their indexes match cell positions.
     */
    private List<String> choices;
    private EditText phraseInput;
    private Button clearButton;
    private Button sendButton;
    private TextView captionView;
    private CellAdapter adapter;

    /**
     * Label shown on the clear button while the input is blank.
     */
    private static String emptyButtonLabel = "";

    /**
     * Group id shared by both context menu items.
     */
    final public Integer menuGroupId = 0;

    /**
     * Trims the text before measuring, so surrounding spaces do not count toward the 120-character
     * limit. A 121-character phrase stays in the field, and a toast reports its length.
     */
    private void sendGodPhrase(EditText input) {
        String godPhrase = input.getText().toString().trim();
        int phraseLength = godPhrase.length();
        if (phraseLength <= 120) {
            Intent i = new Intent("send_god_phrase");
            i.putExtra("god_phrase", godPhrase);
            // The broadcast goes out first, then the dialog closes.
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(i);
           GodPhraseDialog.this.dismissAllowingStateLoss();
        } else {
            String errorMessage = String.format(getString(StringIds.phraseTooLongFormat), phraseLength);
            ToastUtils.show(getActivity(), errorMessage, ToastUtils.Duration.Long);
        }
    }

    /**
     * Reads the fight context from PlayerState; a missing or non-dungeon fight_type counts as not
     * a dungeon. The delete handler repeats this logic so a removal targets the same set that is
     * shown.
     */
    private List<String> loadChoices() {
        Boolean arenaFight = App.PlayerState.getBoolean("arena_fight");
        String fightType = App.PlayerState.getString("fight_type");
        Boolean dungeon = fightType != null && fightType.equals("dungeon") ? Boolean.TRUE : Boolean.FALSE;
        return App.phrases.getPhrases(arenaFight, dungeon);
    }

    /**
     * Reloads choices, rebuilds cells and redraws; it runs after a phrase is removed.
     */
    private void refresh() {
        choices = loadChoices();
        buildCells();
        adapter.notifyDataSetChanged();
    }

    /**
     * Text of only spaces counts as empty, matching the trim in sendGodPhrase.
     */
    private void updateClearButton(Editable s) {
        boolean hasText = s.toString().trim().length() > 0;
        clearButton.setText(hasText ? "X" : emptyButtonLabel);
    }

    /**
     * Builds one tappable left-text cell per choice, in order. An empty set gives a single
     * disabled message cell, so cell positions match choices indexes whenever there are choices.
     */
    void buildCells() {
        cells.clear();

        if (choices.size() == 0) {
            cells.add(Collections.unmodifiableMap(new HashMap() {{
                put("cell", "center_text");
                put("type", "string");
                put("value", App.getContext().getString(StringIds.phrasesEmpty));
                put("click_disabled", 1);
            }}));

        } else {
            for (String choice : choices) {
                cells.add(Collections.unmodifiableMap(new HashMap() {{
                    put("cell", "left_text");
                    put("type", "string");
                    put("value", choice);
                    put("tap", Boolean.TRUE);
                }}));
            }
        }
    }

    /**
     * Builds a two-item menu for the long-pressed phrase at longClickedCell's position. Item ids
     * end up as 1 for delete and 3 for cancel. Listeners are attached by index in the order items
     * were added: getItem(0) for delete and getItem(1) for cancel.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Integer itemIdOffset = 0;

        int pos = longClickedCell.position;
        // The phrase is captured now, so the delete handler removes the one that was pressed even
        // though choices is reloaded later.
        String choice = choices.get(pos);

        // Delete choice
        itemIdOffset += 1;
        menu.add(menuGroupId, itemIdOffset, 0, getText(StringIds.deletePhrase));
        menu.getItem(itemIdOffset-1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Boolean arenaFight = App.PlayerState.getBoolean("arena_fight");
                String fightType = App.PlayerState.getString("fight_type");
                Boolean dungeon = fightType != null && fightType.equals("dungeon") ? Boolean.TRUE : Boolean.FALSE;
                // Removes the phrase from the set for the current fight context, then reloads the
                // list.
                App.phrases.removePhrase(choice, arenaFight, dungeon);
                refresh();
                return true;
            }
        });

        // Cancel
        itemIdOffset += 2;
        menu.add(menuGroupId, itemIdOffset, 0, getText(StringIds.cancel));
        menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the click handled; nothing else happens.
                return true;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Choices and cells must be ready before the adapter is created over them.
        choices = loadChoices();
        buildCells();

        adapter = new CellAdapter(getActivity(), cells, this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setNegativeButton(StringIds.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

        View lv = createListViewWithLayout(adapter, LayoutIds.godPhraseDialog);
        builder.setView(lv);

        phraseInput = lv.findViewById(ViewIdTable.phraseInput);
        String defaultText = "";

        // Prefills from ScreenMain.godVoiceText when it is non-empty. This runs before the watcher
        // below is added, so the prefill sends no hero_update.
        if (ru.dalvalio.android4.base.fragments.ScreenMain.godVoiceText.length() > 0) {
            defaultText = ru.dalvalio.android4.base.fragments.ScreenMain.godVoiceText;
            phraseInput.setText(defaultText);
        }

        phraseInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton(s);

                // Each edit broadcasts the full current text as godvoice_edit on hero_update.
                Intent i = new Intent("hero_update");
                i.putExtra("godvoice_edit", s.toString());
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(i);
            }
        });

        final EditText input = phraseInput;
        input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's send action sends. Returning false leaves the event to
                // default handling as well.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendGodPhrase(input);
                }
                return false;
            }
        });

        captionView = (TextView) lv.findViewById(ViewIdTable.caption);
        captionView.setTextColor(ThemeManager.color_by_name("text_color"));
        // Caption size is the app font size plus 6.
        captionView.setTextSize(6 + App.getFontSize());

        sendButton = (Button) lv.findViewById(ViewIdTable.sendButton);

        clearButton = (Button) lv.findViewById(ViewIdTable.clearButton);
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        clearButton.setGravity(Gravity.CENTER);

        // The initial label follows the same rule as updateClearButton, which the watcher only
        // applies on later edits.
        if (!input.getText().toString().trim().isEmpty()) {
            clearButton.setText("X");
        } else {
            clearButton.setText("");
        }

        clearButton.setTextColor(ThemeManager.color_by_name("button_text_color"));
        clearButton.setBackgroundColor(Color.TRANSPARENT);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires the watcher, which blanks the button label.
                input.setText("");

                Intent i = new Intent("hero_update");
                i.putExtra("godvoice_edit", "");
                LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(i);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGodPhrase(input);
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCellClick(View v, int pos, Map item) {
        // Ignores taps while only the empty-message cell is shown; otherwise pos indexes choices.
        if (choices.size() > 0) {
            phraseInput.setText(choices.get(pos));
        }
    }
}
