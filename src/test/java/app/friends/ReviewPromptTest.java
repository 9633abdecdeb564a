/*
 * Tests ReviewPrompt's rating dialog on a BaseActivity after a login: prefs rev_cnt and rev_at
 * hold the count and the day last asked, lastAsked backdates rev_at, prompt returns the latest
 * dialog only while it is showing, and stats waits for the /mob/slg request, checks its t field
 * and returns the s string that reports count, result, days since asked and event.
 */
package app.friends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.dalvalio.android4.base.BaseActivity;
import ru.dalvalio.android4.base.activities.GVBrowser;

@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest extends ServerTestBase {
   private Activity activity;

   @Before
   public void logIn() throws Exception {
      App.playerState.update(server.state.getJSONObject("hero")); // level 25
      // Logged in first, so each stats task ends with its one request.
      ServerApi.login(App.prefs.getName(), App.prefs.getPassword(), "");
      activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
   }

   private static void lastAsked(int daysAgo) {
      App.prefs.putString("rev_at", LocalDate.now().minusDays(daysAgo).toString());
   }

   private Dialog prompt(String event) {
      new ReviewPrompt().showReviewDialog(activity, event);
      Dialog d = ShadowDialog.getLatestDialog();
      // Returning null for a closed dialog keeps an earlier prompt from passing as a new one.
      return d != null && d.isShowing() ? d : null;
   }

   private String stats() throws Exception {
      TestServer.await(() -> server.last("/mob/slg") != null);
      JSONObject sent = (JSONObject) server.last("/mob/slg").json();
      assertEquals("rrm", sent.getString("t"));
      return sent.getString("s");
   }

   /** The prompt shows when due, a refusal is counted and restarts the wait, and the stats go out. */
   @Test
   public void duePromptShowsAndARefusalIsCountedAndSent() throws Exception {
      // One earlier refusal and 25 days since asked make the prompt due; refusing raises rev_cnt
      // to 2, sets rev_at to today and reports cnt:2 res:no d:25.
      App.prefs.putInt("rev_cnt", 1);
      lastAsked(25);
      Dialog d = prompt("diary");
      assertEquals(activity.getString(TextIds.reviewPromptText),
            ((TextView) d.findViewById(android.R.id.message)).getText().toString());
      ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

      assertEquals("cnt:2 res:no d:25 event:diary", stats());
      assertEquals(2, (int) App.prefs.getInt("rev_cnt"));
      assertEquals(LocalDate.now().toString(), App.prefs.getString("rev_at"));
      // Two refusals end the prompting, however long ago.
      lastAsked(100);
      // Dismissed first so prompt cannot return this old dialog as the new one.
      d.dismiss();
      assertNull(prompt("diary"));
   }

   /** It waits 20 days after a refusal and 3 after install, skips high levels and rated apps, and tries once per instance. */
   @Test
   public void promptWaitsForItsTime() throws Exception {
      // 19 days is too soon; at 20 the same instance still shows nothing, since each instance
      // tries only once.
      lastAsked(19);
      ReviewPrompt once = new ReviewPrompt();
      once.showReviewDialog(activity, "x");
      assertNull(ShadowDialog.getLatestDialog());
      lastAsked(20);
      once.showReviewDialog(activity, "x");
      assertNull(ShadowDialog.getLatestDialog());

      // With no rev_at the install time counts: installed 2 days ago is under the 3-day wait.
      App.prefs.remove("rev_at");
      shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).firstInstallTime =
            System.currentTimeMillis() - 2 * 86400000L;
      assertNull(prompt("x"));

      lastAsked(20);
      // onRated blocks the prompt; after clearing rated, level 60 blocks it and 59 lets it show.
      App.prefs.onRated();
      assertNull(prompt("x"));
      App.prefs.putBoolean("rated", false);
      App.playerState.update(server.state.getJSONObject("hero").put("level", 60));
      assertNull(prompt("x"));
      App.playerState.update(server.state.getJSONObject("hero").put("level", 59));
      assertNotNull(prompt("x"));
   }

   /** Yes: no count is stored; without the in-app review flow the store page opens. */
   @Test
   public void acceptingSendsStatsAndOpensTheStorePage() throws Exception {
      // A store activity is registered for the market URL, yet the test expects GVBrowser to be
      // started with that URL in its url extra.
      String url = "market://details?id=" + activity.getPackageName();
      ResolveInfo store = new ResolveInfo();
      store.activityInfo = new android.content.pm.ActivityInfo();
      store.activityInfo.packageName = "store";
      store.activityInfo.name = "Store";
      shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), store);

      Dialog d = prompt("about");
      ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      String s = stats();
      // After yes, cnt is 0, about_reported is set and rev_cnt becomes -1; the day count is
      // matched by pattern only.
      assertTrue(s, s.matches("cnt:0 res:yes d:\\d+ event:about"));
      assertTrue(App.prefs.getBoolean("about_reported", false));
      assertEquals(-1, (int) App.prefs.getInt("rev_cnt"));
      TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
      Intent opened = shadowOf(activity).getNextStartedActivity();
      assertEquals(GVBrowser.class.getName(), opened.getComponent().getClassName());
      assertEquals(url, opened.getStringExtra("url"));
   }

   @Test
   public void aboutStatsReportTheCountAndDaysSinceAsked() throws Exception {
      lastAsked(4);
      new ReviewPrompt().reportAboutStats();
      // Reported outside a prompt, res is empty and d is the 4 days set above.
      assertEquals("cnt:0 res: d:4 event:about", stats());
      assertTrue(App.prefs.getBoolean("about_reported", false));
   }
}
