/*
 * Shows the hero's diary as a list split into day sections. onCreateDialog walks App.hero.diary
 * and inserts a header cell whenever the day difference from now changes, then adds one diary cell
 * per entry and a final footer, and gives the cells to CellAdapter in BaseDialog's list view. A
 * long press on a diary cell builds a context menu whose items depend on the entry's fields.
 * MenuClickListener then reads the same cells list at the shared selection position to copy,
 * share, open pages or start a correction. Tapping an entry that has a fight id opens that fight's
 * log.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.friends.App;
import app.friends.AppConfig;
import app.friends.CellAdapter;
import app.friends.StringIds;
import time.DateCalc;
import time.DateContext;
import util.FriendActions;
import util.TimeUtils;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.activities.ImageShareActivity;

public class DiaryDialog extends BaseDialog {
        /**
         * Shared by the adapter, the context menu and MenuClickListener. Positions count the
         * header and footer cells, not only diary entries.
         */
        private ArrayList cells = new ArrayList();

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = selection.position;
            final Map row = (Map) this.cells.get(position);
            final String cell = (String) row.get("cell");

            if (cell.equals("diary_cell")) {
                menu.add(6, 1, 0, getText(StringIds.menu_copy));
                // menu.getItem indexes follow insertion order, so the three fixed items always sit
                // at indexes 0, 1 and 2.
                menu.getItem(0).setOnMenuItemClickListener(new MenuClickListener());

                menu.add(6, 9, 0, getText(StringIds.menu_share_image));
                menu.getItem(1).setOnMenuItemClickListener(new MenuClickListener());

                menu.add(6, 2, 0, getText(StringIds.menu_share));
                menu.getItem(2).setOnMenuItemClickListener(new MenuClickListener());

                // Counts the optional items added after the fixed three, so that getItem(3 +
                // index_offset) reaches the item just added. Example: correction present, no
                // friend link, wiki present gives correction at 3 and wiki at 4.
                int index_offset = 0;
                Integer level = App.hero.getInteger("level");

                // Correction is offered only when enabled in config and the hero's level is known
                // and at least 10.
                if (AppConfig.correctionsEnabled && level != null && level >= 10) {
                    menu.add(6, 7, 0, getText(StringIds.menu_correction));
                    menu.getItem(3).setOnMenuItemClickListener(new MenuClickListener());
                    index_offset+= 1;
                }

                final Map object = (Map) row.get("object");
                if (object != null) {
                    final String friend_link = (String) object.get("friend_link");
                    if (friend_link != null) {
                        menu.add(6, 3, 0, String.format(
                            getString(StringIds.menu_hero_format), (String) object.get("friend_name")));

                        menu.getItem(3 + index_offset).setOnMenuItemClickListener(new MenuClickListener());
                        index_offset+= 1;
                    }

                    if (((String) object.get("m_wiki")) != null) {
                        menu.add(6, 5, 0, getText(StringIds.menu_wiki));
                        menu.getItem(3 + index_offset).setOnMenuItemClickListener(new MenuClickListener());
                        index_offset+= 1;
                    }

                    // The fight pair sits at 3 + index_offset and the next index. No increment
                    // follows because nothing is added after it.
                    if (((String) object.get("f_id")) != null) {
                        menu.add(6, 10, 0, getText(StringIds.menu_fight_log));
                        menu.getItem(3 + index_offset).setOnMenuItemClickListener(new MenuClickListener());
                        menu.add(6, 11, 0, getText(StringIds.menu_copy_fight_link));
                        menu.getItem(3 + index_offset + 1).setOnMenuItemClickListener(new MenuClickListener());
                    }
                }
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Builds the cells from App.hero.diary in its stored order. Each entry's "time" must
            // be parseable by TimeUtils.parse.
            ArrayList<Map> diary = App.hero.diary;

            DateContext local_calendar = new DateContext();
            int last_header_day = -1;
            for (Integer i = 0; i < diary.size(); i++) {
                final Map object = diary.get(i);
                String time = (String) object.get("time");

                // The day difference between the entry's time and the current DateContext, as
                // computed by DateCalc.between.
                int diff_day = DateCalc.between(TimeUtils.parse(time).toDate(), local_calendar).days();
                // Example: entries with differences 0, 0, 1, 5 get a "today" header before the
                // first entry, a "yesterday" header before the third and a pluralised "days ago"
                // header before the fourth. A header is added only when the difference changes.
                if (diff_day != last_header_day) {
                    int res_id = 0;
                    if (diff_day == 0)
                        res_id = StringIds.diary_today;
                    else if (diff_day == 1)
                        res_id = StringIds.diary_yesterday;
                    else if (diff_day == 2)
                        res_id = StringIds.diary_two_days_ago;
                    else
                        res_id = FriendActions.pluralForm(
                                diff_day, StringIds.diary_days_ago_one, StringIds.diary_days_ago_few, StringIds.diary_days_ago_many);

                    // The chosen string is formatted with diff_day, which the "days ago" forms use
                    // for their count.
                    final String header = String.format(getString(res_id), diff_day);
                    this.cells.add(Collections.unmodifiableMap(new HashMap() {
                        {
                            put("cell", "header");
                            put("type", "string");
                            put("value", header);
                            put("c_type", CellAdapter.HEADER);
                        }
                    }));
                    // last_header_day holds the last header's day difference. It starts at -1 so
                    // the first entry always gets a header.
                    last_header_day = diff_day;
                }

                // The raw diary entry is kept under "object"; both the context menu and
                // onCellClick read its fields from there.
                this.cells.add(Collections.unmodifiableMap(new HashMap() {
                    {
                        put("cell", "diary_cell");
                        put("type", "string");
                        put("object", object);
                        put("c_type", CellAdapter.DIARY);
                    }
                }));
            }

            final String footer = getString(StringIds.diary_footer);
            // The footer is appended even when the diary is empty, so the list always has at least
            // one cell.
            this.cells.add(Collections.unmodifiableMap(new HashMap() {
                {
                    put("cell", "footer");
                    put("type", "string");
                    put("value", footer);
                    put("c_type", CellAdapter.FOOTER);
                }
            }));

            CellAdapter adapter = new CellAdapter(getActivity(), this.cells, this);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).
                    setTitle(getString(StringIds.diary_title)).
                    setNegativeButton(StringIds.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).
                    setNeutralButton(StringIds.diary_more, new DialogInterface.OnClickListener() {
                        // Opens the full diary page in GVBrowser. The dialog closes as AlertDialog
                        // does for any button.
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            GVBrowser.openPage(
                                getActivity(), AppConfig.baseUrl(), "/user/third_eye_m");
                        }
                    });
            builder.setView(createListView(adapter));
            Dialog d = builder.create();
            d.setCanceledOnTouchOutside(true);
            return d;
        }

        @Override
        public void onCellClick(View item, int position, Map row) {
            Map object = (Map) row.get("object");

            if (object != null) {
                String f_id = (String) object.get("f_id");
                if (f_id != null) {
                    GVBrowser.openPage(getActivity(), AppConfig.baseUrl(), String.format("/duels/log/%s", f_id));
                }
            }
        }

        /**
         * Handles every context menu item by the id it was added with, acting on the cell at
         * selection.position.
         */
        private class MenuClickListener implements MenuItem.OnMenuItemClickListener {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int position = selection.position;
                // Items from other groups are left to other handlers by returning false.
                if (item.getGroupId() != 6) {
                    return false;
                }

                Map row = (Map) DiaryDialog.this.cells.get(position);
                if (row != null) {
                    final Map object = (Map) row.get("object");
                    final String msg = (String) object.get("msg");

                    // Item ids: 1 copy, 2 share text, 3 open friend, 5 wiki, 7 correction, 9 share
                    // as image, 10 open fight log, 11 copy fight link.
                    switch (item.getItemId()) {
                        case 10:
                            String f_id = (String) object.get("f_id");
                                GVBrowser.openPage(getActivity(), AppConfig.baseUrl(), String.format("/duels/log/%s", f_id));
                            break;

                        case 11:
                            String f_id1 = (String) object.get("f_id");
                            String domain = AppConfig.host();
                            // The link is built from AppConfig.scheme, the host and f_id, so the
                            // copied URL matches the page that item 10 opens.
                            FriendActions.copyToClipboard(String.format("%s://%s/duels/log/%s", AppConfig.scheme, domain, f_id1));
                            break;

                        case 1:
                            // Copies the formatted time and the message joined by a space, the
                            // same text that the share item sends.
                            FriendActions.copyToClipboard(String.format("%s %s", TimeUtils.formatTime((String) object.get("time")), msg));
                            break;

                        case 2:
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            final String time_msg = String.format("%s %s", TimeUtils.formatTime((String) object.get("time")), msg);

                            shareIntent.setType("text/plain");
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    String.format(DiaryDialog.this.getText(
                                            StringIds.share_text_format).toString(), time_msg));

                            startActivity(Intent.createChooser(shareIntent,
                                    getString(StringIds.menu_share)));
                            break;

                        case 3:
                            String friend_t = (String) object.get("friend_name");

                            if (friend_t != null) {
                                GVBrowser.openHero(getActivity(), friend_t);
                            }
                            break;

                        case 5:
                            String m_wiki = (String) object.get("m_wiki");
                            GVBrowser.openPage(getActivity(), AppConfig.wikiUrl(), String.format("/%s", m_wiki));
                            break;

                        case 7:
                            // If the entry has a voice_a field, a warning is shown first and the
                            // correction starts only after confirmation; otherwise it starts at
                            // once.
                            String voice_a = (String) object.get("voice_a");

                            if (voice_a != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                        .setMessage(StringIds.correction_voice_warning)
                                        .setNegativeButton(StringIds.close, null)
                                        .setPositiveButton(StringIds.correction_confirm,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        DiaryDialog.this.startCorrection(msg);
                                                    }
                                                }
                                        );
                                builder.show();
                            } else {
                                DiaryDialog.this.startCorrection(msg);
                            }
                            break;
                        case 9:
                            // ImageShareActivity receives only the message text, under the "text"
                            // extra.
                            Intent intent = new Intent(DiaryDialog.this.getActivity(), ImageShareActivity.class);
                            Bundle bnd = new Bundle();
                            bnd.putString("text", msg);
                            intent.putExtras(bnd);
                            startActivity(intent);
                            break;
                    }
                }
                // Returns true for any group 6 item, including ids that no case handles.
                return true;
            }
        }

    /**
     * Opens a CorrectionDialog with the message under "original_text", shown through the
     * activity's fragment manager with the "correction_dialog" tag.
     */
    private void startCorrection(String msg) {
        final Bundle bundle = new Bundle();
        bundle.putString("original_text", msg);

        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        final CorrectionDialog correctionDialog = new CorrectionDialog();
        correctionDialog.setArguments(bundle);

        correctionDialog.show(fragmentManager, "correction_dialog");
    }
}
