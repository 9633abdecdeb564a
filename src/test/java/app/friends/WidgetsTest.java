/*
 * Checks three custom widgets on a bare Robolectric activity, with no server involved. A TButton's
 * forced pressed state overrides setPressed. A SailWebView keeps its parent from intercepting
 * touches until a vertical over-scroll clamps. An EditTextWithComment shows only one of warning,
 * progress or OK at a time. Each test builds its widget directly, drives it through its public
 * methods and reads the result back from child views and Robolectric shadows.
 */
package app.friends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditTextWithComment;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SailWebView;
import android.widget.TButton;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dalvalio.android4.base.R;

/** The widgets keep their states. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
   /**
    * JUnit makes a new WidgetsTest for each test method, so every test gets a fresh activity and
    * its own content view.
    */
   private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

   @Test
   public void forcedTButtonStaysPressed() {
      // The forcePressed attribute given at inflation time makes the button ignore a later
      // setPressed(false).
      TButton fromXml = new TButton(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.forcePressed, "true").build());
      fromXml.setPressed(false);
      assertTrue(fromXml.isPressed());

      TButton tab = new TButton(activity);
      tab.setId(R.id.tab_hero);
      activity.setContentView(tab);
      // setForcePressed takes the activity and an id, so the tab must carry R.id.tab_hero and be
      // the content view first; the assertion checks that the button returned is this same tab.
      assertSame(tab, TButton.setForcePressed(activity, R.id.tab_hero, true));
      tab.setPressed(false);
      assertTrue(tab.isPressed());
      // Releasing the force clears the pressed state at once, and setPressed then works normally
      // again.
      TButton.setForcePressed(activity, R.id.tab_hero, false);
      assertFalse(tab.isPressed());
      tab.setPressed(true);
      assertTrue(tab.isPressed());
   }

   /** The map keeps drags from its parent until it over-scrolls vertically; the next gesture starts over. */
   @Test
   public void sailMapReleasesTheParentAfterAVerticalOverScroll() throws Exception {
      // A one-element array lets the anonymous subclass record the last flag, since inner classes
      // may only capture effectively final locals.
      boolean[] disallowed = {false};
      FrameLayout parent = new FrameLayout(activity) {
         @Override
         public void requestDisallowInterceptTouchEvent(boolean disallow) { disallowed[0] = disallow; }
      };
      SailWebView map = new SailWebView(activity);
      parent.addView(map);
      // Both a down and a move leave interception disallowed, so the parent cannot take over the
      // drag.
      map.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
      assertTrue(disallowed[0]);
      map.onTouchEvent(touch(MotionEvent.ACTION_MOVE));
      assertTrue(disallowed[0]);

      // overScrollBy is protected on View, so it is reached by reflection; its arguments are
      // deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
      // maxOverScrollY and isTouchEvent.
      Method overScrollBy = View.class.getDeclaredMethod("overScrollBy", int.class, int.class, int.class, int.class,
            int.class, int.class, int.class, int.class, boolean.class);
      overScrollBy.setAccessible(true);
      // With a range and maximum over-scroll of 0, the target scrollY of 0 + 40 = 40 exceeds the
      // bottom bound of 0, so onOverScrolled is told the vertical scroll was clamped.
      overScrollBy.invoke(map, 0, 40, 0, 0, 0, 0, 0, 0, true); // past the bottom: clamped
      // The first move after the clamp hands the gesture back to the parent; a new down then
      // starts over and disallows again.
      map.onTouchEvent(touch(MotionEvent.ACTION_MOVE));
      assertFalse(disallowed[0]);
      map.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
      assertTrue(disallowed[0]);
   }

   /**
    * Builds a single-pointer event with the given action at (10, 10) and no meta state; both its
    * down time and its event time are the current uptime.
    */
   private static MotionEvent touch(int action) {
      return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
   }

   /** One status at a time: a warning (red, with the error marker), progress (colours restored, no marker), or OK. */
   @Test
   public void editTextWithCommentShowsOneStatusAtATime() {
      EditTextWithComment field = new EditTextWithComment(activity);
      ImageView icon = field.findViewById(R.id.status_icon);
      View progress = field.findViewById(R.id.progress);
      TextView comment = field.findViewById(R.id.comment);
      // The starting colour is kept so the test can check that progress restores it after the red
      // warning.
      int defaultColor = comment.getCurrentTextColor();

      field.setWarningComment("That name is taken.");
      assertEquals(View.VISIBLE, icon.getVisibility());
      assertEquals(R.drawable.warning_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
      assertEquals(View.GONE, progress.getVisibility());
      assertEquals("That name is taken.", comment.getText().toString());
      assertEquals(Color.RED, comment.getCurrentTextColor());
      assertEquals("That name is taken.", comment.getError().toString());

      // Progress swaps the icon for the spinner and drops both the red colour and the error that
      // the warning set.
      field.startProgress("Checking…");
      assertEquals(View.VISIBLE, progress.getVisibility());
      assertEquals(View.GONE, icon.getVisibility());
      assertEquals("Checking…", comment.getText().toString());
      assertEquals(defaultColor, comment.getCurrentTextColor());
      assertNull(comment.getError());

      field.setOK();
      assertEquals(View.VISIBLE, icon.getVisibility());
      assertEquals(R.drawable.ok_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
      assertEquals(View.GONE, progress.getVisibility());
      assertEquals(View.GONE, comment.getVisibility());
      // Going from a warning straight to OK also clears the error, not only when progress comes in
      // between.
      field.setWarningComment("That name is taken.");
      field.setOK();
      assertNull(comment.getError());
   }
}
