/*
 * Drives FeedbackActivity against the test server: opening it with a feedback_type extra, keeping
 * drafts, switching types, sending from the menu and reading the reply dialog. The hero from the
 * server's state is loaded into App.playerState before each test, because the list of types
 * depends on it. A non-empty message first shows a confirmation, and the request reaches
 * /mob/feedback only after the positive button. awaitDialog tells a reply from the confirmation by
 * waiting for a showing dialog other than the one passed in.
 */
package ru.dalvalio.android4.base.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.friends.App;
import app.friends.ServerTestBase;
import app.friends.TestServer;
import ru.dalvalio.android4.base.R;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends ServerTestBase {
   private FeedbackActivity activity;

   @Before
   public void loadHero() throws Exception {
      // JUnit runs a superclass's @Before methods first, so ServerTestBase.setUp has already
      // started the server and server.state exists here.
      App.playerState.update(server.state.getJSONObject("hero"));
   }

   /**
    * Kept so that tests can drive the lifecycle after open, stopping, restarting and destroying
    * the screen.
    */
   private ActivityController<FeedbackActivity> controller;

   private void open(String type) {
      Intent intent = new Intent(App.getContext(), FeedbackActivity.class).putExtra("feedback_type", type);
      controller = Robolectric.buildActivity(FeedbackActivity.class, intent).setup();
      activity = controller.get();
      // Idling runs whatever setup posted to the main looper before the tests read the fields.
      ShadowLooper.idleMainLooper();
   }

   private EditText field(int id) { return (EditText) activity.findViewById(id); }

   private Spinner spinner() { return (Spinner) activity.findViewById(R.id.feedback_type); }

   private String selectedType() { return (String) spinner().getSelectedItem(); }

   /**
    * Picks an entry by title rather than by position, because the list changes with the hero; with
    * no match nothing changes, and a repeated title ends on its last position. The idle delivers
    * the posted selection callback.
    */
   private void selectType(String title) {
      for (int i = 0; i < spinner().getCount(); i++) {
         if (spinner().getItemAtPosition(i).equals(title)) spinner().setSelection(i);
      }
      ShadowLooper.idleMainLooper();
   }

   private void send() { shadowOf(activity).clickMenuItem(R.id.menu_send_feedback); }

   private static String dialogText(Dialog d) {
      return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
   }

   /**
    * Pass the confirmation to wait for the reply, or null when no dialog has been shown yet; while
    * getLatestDialog is still null, null != null is false and isShowing is never reached.
    */
   private Dialog awaitDialog(Dialog previous) throws InterruptedException {
      TestServer.await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
      return ShadowDialog.getLatestDialog();
   }

   /** Feedback of a type goes out with its message and comment after the confirmation; the reply's message is shown. */
   @Test
   public void typedFeedbackIsConfirmedSentAndAnswered() throws Exception {
      // The extra preselects the diary type, which shows the comment field.
      open("diary");
      assertEquals(activity.getString(R.string.feedback_type_diary_title), selectedType());
      assertEquals(View.VISIBLE, field(R.id.feedback_comment).getVisibility());
      field(R.id.feedback_message).setText("The hero met a singing kettle.");
      field(R.id.feedback_comment).setText("for the road");
      send();

      // The confirmation quotes the message, and no request has been made yet.
      Dialog confirm = ShadowDialog.getLatestDialog();
      assertTrue(dialogText(confirm).contains("The hero met a singing kettle."));
      assertNull(server.last("/mob/feedback"));
      ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

      Dialog reply = awaitDialog(confirm);
      JSONObject sent = (JSONObject) server.last("/mob/feedback").json();
      assertEquals("diary", sent.getString("f_type"));
      assertEquals("The hero met a singing kettle.", sent.getString("message"));
      assertEquals("for the road", sent.getString("comment"));
      assertEquals("Thank you, your message has been received.", dialogText(reply));
      // A success clears the fields.
      assertEquals("", field(R.id.feedback_message).getText().toString());
   }

   @Test
   public void draftOfEachTypeSurvivesATypeSwitch() {
      // Each type keeps its own draft. Switching to quest shows an empty message and the
      // quest-ending button, and switching back restores the idea text with the comment field
      // hidden. The draft is stored in prefs under ib_idea.
      open("idea");
      field(R.id.feedback_message).setText("More kettles");
      selectType(activity.getString(R.string.feedback_type_quest_title));
      assertEquals("", field(R.id.feedback_message).getText().toString());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.quest_ending_button).getVisibility());
      selectType(activity.getString(R.string.feedback_type_idea_title));
      assertEquals("More kettles", field(R.id.feedback_message).getText().toString());
      assertEquals(View.GONE, field(R.id.feedback_comment).getVisibility());
      assertEquals("More kettles", App.prefs.getString("ib_idea"));
   }

   /** An empty message goes without the confirmation; a bug report's comment is the device summary. */
   @Test
   public void emptyBugReportIsSentAtOnceWithTheDeviceSummary() throws Exception {
      open(null);
      assertEquals(activity.getString(R.string.feedback_type_bug_report_title), selectedType());
      // The typed comment is not sent: a bug report's comment is replaced by the device summary.
      field(R.id.feedback_comment).setText("typed but not sent");
      send();
      // An empty message skips the confirmation, so the first dialog to appear is already the
      // reply.
      Dialog reply = awaitDialog(null);
      JSONObject sent = (JSONObject) server.last("/mob/feedback").json();
      assertEquals("bug_report", sent.getString("f_type"));
      assertEquals("", sent.getString("message"));
      // The API field must be exactly 35 and Turbo false, while the hardware and version fields
      // may hold anything; on failure the actual comment is the assertion message.
      assertTrue(sent.getString("comment"), sent.getString("comment").matches("GVP\\(Android\\)\\[HW:.*\\]\\[API:35\\]\\[Version:.*\\]\\[Turbo:false\\]"));
      assertEquals("Thank you, your message has been received.", dialogText(reply));
   }

   @Test
   public void failedSendKeepsTheTextAndSaysSo() throws Exception {
      open("idea");
      // Stopping the server before sending makes the request fail; the reply reports the failed
      // network operation and the message is kept.
      server.stop();
      field(R.id.feedback_message).setText("Kettles everywhere");
      send();
      Dialog confirm = ShadowDialog.getLatestDialog();
      ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      Dialog reply = awaitDialog(confirm);
      assertEquals(activity.getString(R.string.alert_network_operation_failed), dialogText(reply));
      assertEquals("Kettles everywhere", field(R.id.feedback_message).getText().toString());
   }

   /** A send left running when the screen stops: its reply is shown on return, and sending is on again. */
   @Test
   public void sendLeftRunningIsAnsweredOnReturn() throws Exception {
      open(null);
      synchronized (server) { // the reply waits until the screen has stopped
         send();
         ShadowLooper.idleMainLooper();
         // The send item is disabled while the request is outstanding, checked before the screen
         // is paused and stopped.
         assertFalse(activity.findViewById(R.id.menu_send_feedback).isEnabled());
         controller.pause().stop();
      }
      // After restart and resume the pending reply is shown as a new dialog, and sending is
      // enabled again.
      controller.restart().resume();
      assertEquals("Thank you, your message has been received.", dialogText(awaitDialog(null)));
      assertTrue(activity.findViewById(R.id.menu_send_feedback).isEnabled());
      // Destroyed here because ServerTestBase passes no screen to TestServer.finish, so its
      // receivers must be removed by the test itself.
      controller.pause().stop().destroy();
   }

   /** The type list follows the hero: optional types by their keys, the idea hint by level. */
   @Test
   public void typesFollowTheHeroState() throws Exception {
      // The hero is edited in the server's state and pushed into playerState before opening; with
      // no quest key and a monster value there are four types, in the order the assertions check.
      JSONObject hero = server.state.getJSONObject("hero");
      hero.remove("quest");
      App.playerState.update(hero.put("level", 7).put("monster", 1));
      open("equip_weapon");
      // equip_weapon is not one of the four types listed here, so the selection falls back to bug
      // report.
      assertEquals(activity.getString(R.string.feedback_type_bug_report_title), selectedType());
      assertEquals(4, spinner().getCount()); // bug report, idea, diary, monster: no quest types
      assertEquals(activity.getString(R.string.feedback_type_monster_title), spinner().getItemAtPosition(3));
      selectType(activity.getString(R.string.feedback_type_idea_title));
      // A level-7 hero gets the idea hint meant for heroes below level 10.
      assertEquals(activity.getString(R.string.feedback_type_idea_description_before_10_level),
            field(R.id.feedback_message).getHint().toString());
   }
}
