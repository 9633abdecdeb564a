/*
 * CellAdapter turns a list of cell maps into RecyclerView rows. Each cell's kind, from "c_type" or
 * else its "cell" name, picks a layout by index. The binder then fills the row's title, value,
 * details, badge, note, progress and action views from the cell, from the cell's "object" map or
 * from App.hero. Taps and long presses read the row's position at the moment they happen and pass
 * it, with the cell, to the owner's Listener. The owner can swap the cell list through setCells,
 * and refresh always redraws on the main thread.
 */
package app.friends;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dalvalio.android4.base.R;

/**
 * The list adapter of every cell list: one row per cell map. A cell's keys: "cell" (its name),
 * "type" (what a tap does), "c_type" (its kind, one of the constants below; without it the kind
 * follows "cell"), "value" (its text), "loc_id" (a string resource, the text when there is no
 * value), "title", "details" and "tap" (a more-marker), "badge", "progress", "note", "bold",
 * "object" (the map the row shows, for friend, inventory, skill and diary rows), "eye_new" (the
 * diary header's new-mark), "listener" (a click listener for the row's action view) and
 * "click_disabled" (taps are not passed on).
 */
public class CellAdapter extends RecyclerView.Adapter<CellAdapter.Holder> {

   /** What the rows report to the screen that owns the list. */
   public interface Listener {
      /**
       * Called only when the row is not click-disabled and a listener was given.
       */
      void onCellClick(View v, int position, Map cell);

      /** A long press: the owner fills the context menu for the row at position. */
      void onCellContextMenu(ContextMenu menu, View v, int position);
   }

   // The kinds of cell, each under every name the screens use.
   public static final int VALUE = 0, TYPE_VALUE = VALUE;
   /**
    * Each kind's number is also its index into LAYOUTS. From CENTER_TEXT on, it is also one more
    * than its cell name's index in the static block, so inserting or renumbering a kind means
    * shifting both arrays.
    */
   public static final int CENTER_TEXT = 1, TYPE_CENTER_TEXT = CENTER_TEXT, CELL_INFO = CENTER_TEXT,
         C_TYPE_MESSAGE = CENTER_TEXT, INFO_CELL_TYPE = CENTER_TEXT;
   public static final int CENTER_ITALIC = 2, TYPE_CENTER_ITALIC = CENTER_ITALIC;
   public static final int BUTTON = 3, TYPE_BUTTON = BUTTON, CELL_BUTTON = BUTTON;
   public static final int BADGE_BUTTON = 4, TYPE_BADGE_BUTTON = BADGE_BUTTON;
   public static final int BUTTON_WITH_NOTE = 5, TYPE_BUTTON_WITH_NOTE = BUTTON_WITH_NOTE;
   public static final int DISABLED_BUTTON = 6, TYPE_DISABLED_BUTTON = DISABLED_BUTTON;
   public static final int HEADER = 7, TYPE_HEADER = HEADER, CELL_HEADER = HEADER;
   public static final int HEADER_SETTINGS = 8, TYPE_HEADER_SETTINGS = HEADER_SETTINGS;
   public static final int FOOTER = 9, TYPE_FOOTER = FOOTER;
   public static final int ITEM = 10, TYPE_LEFT_TEXT = ITEM, CELL_ITEM = ITEM, C_TYPE_ITEM = ITEM;
   public static final int FRIEND = 11, TYPE_FRIEND = FRIEND;
   public static final int FRIENDS_FILTER = 12;
   public static final int DUMMY = 13, TYPE_DUMMY = DUMMY;
   public static final int DIARY = 14, TYPE_DIARY = DIARY;
   public static final int DIARY_HEADER = 15, TYPE_DIARY_HEADER = DIARY_HEADER;
   public static final int PROGRESS = 16, TYPE_PROGRESS = PROGRESS;
   public static final int QUEST = 17, TYPE_QUEST = QUEST;
   public static final int SKILL = 18, TYPE_SKILL = SKILL;
   public static final int NEARBY = 19, TYPE_NEARBY = NEARBY;
   public static final int MONSTER = 20, TYPE_MONSTER = MONSTER;
   public static final int NEWS = 21, TYPE_NEWS = NEWS;
   public static final int INVENTORY = 22, CELL_INVENTORY = INVENTORY;
   public static final int EQUIPMENT = 23, CELL_EQUIPMENT = EQUIPMENT;

   /** The row layout of each kind, by kind. */
   private static final int[] LAYOUTS = {
         R.layout.cell_value, R.layout.cell_center_text, R.layout.cell_center_italic,
         R.layout.cell_button, R.layout.cell_badge_button, R.layout.cell_button_note,
         R.layout.cell_disabled_button, R.layout.cell_header, R.layout.cell_header_settings,
         R.layout.cell_footer, R.layout.cell_left_text, R.layout.cell_friend,
         R.layout.cell_friends_filter, R.layout.cell_dummy, R.layout.cell_diary,
         R.layout.cell_diary_header, R.layout.cell_progress, R.layout.cell_quest,
         R.layout.cell_skill, R.layout.cell_nearby, R.layout.cell_monster, R.layout.cell_news,
         R.layout.cell_inventory, R.layout.cell_equipment};

   /** The kind of a cell without "c_type", by its "cell" name; other names show as VALUE. */
   private static final Map<String, Integer> KIND_BY_CELL = new HashMap<String, Integer>();
   static {
      // The names run in kind order starting at CENTER_TEXT. For example, "center_text" at index 0
      // maps to 1 and "equip_cell" at index 22 maps to 23 (EQUIPMENT).
      String[] names = {"center_text", "center_italic", "button", "badge_button", "button_with_note",
            "disabled_button", "header", "header_settings", "footer", "left_text", "friend",
            "friends_filter", "dummy", "diary_cell", "header_diary", "progress", "quest", "skill_cell",
            "news_nearby_cell", "monster_name", "news_cell", "inv_cell", "equip_cell"};
      for (int i = 0; i < names.length; i++) KIND_BY_CELL.put(names[i], i + 1);
      // A second name for INVENTORY, added outside the loop so that empty inventory slots use the
      // inventory layout too.
      KIND_BY_CELL.put("inv_empty_cell", INVENTORY);
   }

   /**
    * May be null, in which case the list shows no rows. The adapter reads this list live, so
    * changes to it appear after the next refresh.
    */
   public ArrayList<Map> items;
   private final Context context;
   private final Listener listener;

   /**
    * Keeps the caller's list itself rather than a copy. With a null listener, taps and long
    * presses are dropped.
    */
   public CellAdapter(Context context, ArrayList items, Listener listener) {
      this.context = context;
      this.items = items;
      this.listener = listener;
   }

   public static class Holder extends RecyclerView.ViewHolder {
      final TextView title, value, details, badge, note;
      final ProgressBar progress;
      final View action;

      /**
       * Any of these views stays null when the kind's layout lacks that id, and the binder skips
       * null views.
       */
      Holder(View v) {
         super(v);
         title = v.findViewById(R.id.cell_title);
         value = v.findViewById(R.id.cell_value);
         details = v.findViewById(R.id.cell_details);
         badge = v.findViewById(R.id.cell_badge);
         note = v.findViewById(R.id.cell_note);
         progress = v.findViewById(R.id.cell_progress);
         action = v.findViewById(R.id.cell_action);
      }
   }

   /** The kind of a cell: its "c_type", else the kind its "cell" name stands for. */
   public static int kindOf(Map cell) {
      // A "c_type" that is not an Integer, such as the string "3", is ignored and the "cell" name
      // decides the kind. A missing or unknown name gives VALUE.
      Object t = cell.get("c_type");
      if (t instanceof Integer) return (Integer) t;
      Integer k = KIND_BY_CELL.get(cell.get("cell"));
      return k == null ? VALUE : k;
   }

   @Override
   public int getItemCount() {
      return items == null ? 0 : items.size();
   }

   @Override
   public int getItemViewType(int position) {
      return kindOf(items.get(position));
   }

   @Override
   public Holder onCreateViewHolder(ViewGroup parent, int kind) {
      // The kind indexes LAYOUTS directly, so every "c_type" must lie from 0 to 23.
      View v = LayoutInflater.from(parent.getContext()).inflate(LAYOUTS[kind], parent, false);
      final Holder h = new Holder(v);
      v.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // The position is read at tap time, not bind time, so moves since binding are
            // respected. NO_POSITION, or a position beyond a list that has been replaced since, is
            // ignored.
            int pos = h.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= items.size()) return;
            Map cell = items.get(pos);
            if (!isClickDisabled(cell) && listener != null) listener.onCellClick(view, pos, cell);
         }
      });
      v.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
         public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int pos = h.getBindingAdapterPosition();
            // Footers never get a context menu.
            if (pos != RecyclerView.NO_POSITION && pos < items.size() && kindOf(items.get(pos)) != FOOTER
                  && listener != null) listener.onCellContextMenu(menu, view, pos);
         }
      });
      return h;
   }

   /** "click_disabled" set to anything but false or 0 keeps taps from the owner. */
   static boolean isClickDisabled(Map cell) {
      Object d = cell.get("click_disabled");
      // For example, true, 1 or "yes" disable taps, while false or Integer 0 leave them on.
      return d != null && !d.equals(Boolean.FALSE) && !d.equals(0);
   }

   @Override
   public void onBindViewHolder(Holder h, int position) {
      Map cell = items.get(position);
      int kind = getItemViewType(position);
      // The row's object is used only when it is a Map; anything else counts as absent.
      Map object = cell.get("object") instanceof Map ? (Map) cell.get("object") : null;
      String text = text(cell);
      String title = str(cell.get("title"));
      String details = null;
      // A friend row shows the friend's name as its title, the hero name as details, and the last
      // message's text, or nothing, as its value.
      if (kind == FRIEND && object != null) {
         title = str(object.get("name"));
         details = str(object.get("heroname"));
         Map msg = object.get("msg") instanceof Map ? (Map) object.get("msg") : null;
         text = msg == null ? "" : str(msg.get("text"));
      } else if ((kind == INVENTORY || kind == DIARY || kind == SKILL) && object != null) {
         // Diary rows show "msg" with the formatted "time", skill rows "name" with "level", and
         // inventory rows "name" with "cnt". An inventory count of exactly 1 gives null details,
         // which hides them: {"cnt":1} shows no count, while {"cnt":3} shows "3".
         text = str(object.get(kind == DIARY ? "msg" : "name"));
         Object n = object.get(kind == DIARY ? "time" : kind == SKILL ? "level" : "cnt");
         details = n == null || (kind == INVENTORY && Integer.valueOf(1).equals(n)) ? null
               : kind == DIARY ? util.TimeUtils.formatTime(n.toString()) : str(n);
      } else if (kind == MONSTER) {
         // Monster and news rows take their text from the hero state, not from the cell.
         text = App.hero.getString("monster_name");
      } else if (kind == NEWS) {
         // The newest (first) news entry. With no news the text is null and the value view hides.
         text = App.hero.news.isEmpty() ? null : str(App.hero.news.get(0).get("msg"));
      } else if (kind == EQUIPMENT && cell.get("index") instanceof Integer
            && (Integer) cell.get("index") < App.hero.equipment.size()) {
         Map item = App.hero.equipment.get((Integer) cell.get("index"));
         title = str(item.get("type"));
         text = item.get("level") == null ? str(item.get("name")) : item.get("name") + " " + item.get("level");
      } else if ((kind == VALUE || kind == PROGRESS) && title == null) {
         // The label is filled only when the cell brings no "title" of its own.
         title = label(cell);
      } else if (kind == QUEST) {
         details = str(cell.get("quest_num"));
      }
      set(h.title, title);
      set(h.value, text);
      set(h.details, details);
      // Bold applies only to layouts without a title view.
      if (h.value != null && h.title == null && Boolean.TRUE.equals(cell.get("bold")))
         h.value.setTypeface(null, Typeface.BOLD);
      if (h.note != null) set(h.note, str(cell.get("note")));
      if (h.badge != null) {
         String badge = str(cell.get("badge"));
         if (kind == FRIEND) {
            boolean isNew = object != null && Boolean.TRUE.equals(object.get("is_new"));
            // "is_new" wins over "p", so a new pinned friend is marked new.
            badge = isNew ? context.getString(R.string.cell_friend_new)
                  : object != null && object.get("p") != null ? context.getString(R.string.cell_friend_pinned) : null;
         } else if (kind == DIARY_HEADER) {
            badge = Boolean.TRUE.equals(cell.get("eye_new")) ? context.getString(R.string.cell_friend_new) : null;
         } else if (kind == VALUE) {
            // Value rows show "›" when "details" or "tap" is true. Any badge text in the cell is
            // then replaced, because this branch always sets the badge.
            badge = Boolean.TRUE.equals(cell.get("details")) || Boolean.TRUE.equals(cell.get("tap")) ? "›" : null;
         }
         set(h.badge, badge);
      }
      if (h.progress != null) {
         Object p = cell.get("progress");
         // Without "progress", the bar takes "value". Text that is not a whole number reads as 0:
         // "75" gives 75, but "75%" or "7.5" gives 0.
         if (p == null) p = cell.get("value");
         int v = 0;
         try { v = p == null ? 0 : Integer.parseInt(p.toString()); } catch (NumberFormatException e) { }
         h.progress.setProgress(v);
      }
      if (h.action != null) {
         Object l = cell.get("listener");
         // Anything that is not a click listener sets null, clearing a listener left on a recycled
         // row.
         h.action.setOnClickListener(l instanceof View.OnClickListener ? (View.OnClickListener) l : null);
      }
   }

   /** The cell's text: "value", else the "loc_id" string. */
   private String text(Map cell) {
      Object v = cell.get("value");
      if (v != null) return v.toString();
      Object id = cell.get("loc_id");
      return id instanceof Integer ? context.getString((Integer) id) : null;
   }

   /** The label of a name-value row: "loc_id", else the string named "cell_" + its cell name. */
   private String label(Map cell) {
      Object id = cell.get("loc_id");
      // When there is no value, "loc_id" has already become the row's text, so the label falls to
      // the resource named after the cell.
      if (id instanceof Integer && cell.get("value") != null) return context.getString((Integer) id);
      // For example, cell "gold" looks up the string "cell_gold". A missing resource gives 0, so
      // the label is null and the title hides.
      int res = context.getResources().getIdentifier("cell_" + cell.get("cell"), "string", context.getPackageName());
      return res == 0 ? null : context.getString(res);
   }

   private static String str(Object o) {
      return o == null ? null : o.toString();
   }

   private static void set(TextView v, String s) {
      if (v == null) return;
      v.setText(s == null ? "" : s);
      // Null or empty text hides the view entirely, which removes its space as well.
      v.setVisibility(s == null || s.length() == 0 ? View.GONE : View.VISIBLE);
   }

   /** Shows the cells again; from a background thread it posts to the main thread. */
   public void refresh() {
      // notifyDataSetChanged must run on the main thread, so calls from worker threads are posted
      // there instead.
      if (Looper.myLooper() == Looper.getMainLooper()) {
         notifyDataSetChanged();
      } else {
         new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { notifyDataSetChanged(); }
         });
      }
   }

   /**
    * Same as refresh.
    */
   public void notifyDataChanged() {
      refresh();
   }

   /** Shows these cells from now on. */
   public void setCells(List cells) {
      // The list must be an ArrayList, or the cast fails. It is kept as given, like the
      // constructor's.
      items = (ArrayList<Map>) cells;
      refresh();
   }

   /**
    * Same as setCells.
    */
   public void updateCells(List cells) {
      setCells(cells);
   }
}
