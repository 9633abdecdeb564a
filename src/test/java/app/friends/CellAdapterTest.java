/*
 * Exercises CellAdapter in a real RecyclerView inside a Robolectric Activity: kindOf is checked on
 * bare cell maps, then two cells are bound and laid out so their row views can be read, taps and
 * long presses go through a Listener that records them in events, and a refresh from a second
 * thread must add a third row once the main looper has run.
 */
package app.friends;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.dalvalio.android4.base.R;

@RunWith(RobolectricTestRunner.class)
public class CellAdapterTest {
   /**
    * Pairs alternating arguments into a map, so cell("cell", "footer") maps "cell" to "footer"; an
    * odd count throws ArrayIndexOutOfBoundsException on the last key.
    */
   static Map cell(Object... kv) {
      Map m = new java.util.HashMap();
      for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
      return m;
   }

   /** The kind falls back to the cell name; taps skip click_disabled cells; long presses report. */
   @Test
   public void kindsTapsAndLongPresses() throws Exception {
      assertEquals(CellAdapter.ITEM, CellAdapter.kindOf(cell("cell", "left_text")));
      assertEquals(CellAdapter.VALUE, CellAdapter.kindOf(cell("cell", "godname")));
      assertEquals(CellAdapter.FOOTER, CellAdapter.kindOf(cell("cell", "center_text", "c_type", CellAdapter.TYPE_FOOTER)));
      final List<String> events = new ArrayList<String>();
      ArrayList cells = new ArrayList();
      cells.add(cell("cell", "motto", "title", "Motto", "value", "Onward", "details", true));
      // click_disabled makes a tap on this row record nothing, while its long press still reports,
      // hence the expected events "tap 0" and "menu 1".
      cells.add(cell("cell", "center_text", "value", "quiet", "click_disabled", 1));
      Activity a = Robolectric.buildActivity(Activity.class).setup().get();
      CellAdapter adapter = new CellAdapter(a, cells, new CellAdapter.Listener() {
         public void onCellClick(View v, int position, Map c) { events.add("tap " + position); }
         public void onCellContextMenu(ContextMenu menu, View v, int position) { events.add("menu " + position); }
      });
      RecyclerView list = new RecyclerView(a);
      list.setLayoutManager(new LinearLayoutManager(a));
      list.setAdapter(adapter);
      a.setContentView(list);
      // The explicit measure and layout create the row view holders; without them
      // findViewHolderForAdapterPosition has nothing to return.
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      list.layout(0, 0, 480, 800);
      View row = list.findViewHolderForAdapterPosition(0).itemView;
      assertEquals("Motto", ((TextView) row.findViewById(R.id.cell_title)).getText().toString());
      assertEquals("Onward", ((TextView) row.findViewById(R.id.cell_value)).getText().toString());
      assertEquals("›", ((TextView) row.findViewById(R.id.cell_badge)).getText().toString());
      row.performClick();
      list.findViewHolderForAdapterPosition(1).itemView.performClick();
      list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
      assertEquals(List.of("tap 0", "menu 1"), events);

      // A refresh from a background thread reaches the list on the main thread.
      cells.add(cell("cell", "footer", "value", "end"));
      Thread t = new Thread(adapter::refresh);
      t.start();
      t.join();
      // join only guarantees refresh has returned; idling the main looper runs the work it posted
      // there before the list is laid out again.
      ShadowLooper.idleMainLooper();
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      list.layout(0, 0, 480, 800);
      assertEquals(3, list.getChildCount());
   }
}
