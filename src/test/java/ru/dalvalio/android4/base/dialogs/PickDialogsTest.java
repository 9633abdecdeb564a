/*
 * Robolectric tests that drive the friend pick, the challenge pick and the e-mail input against
 * the server and start screen that ScreenTest sets up before each test. Each test shows a dialog,
 * types with the local type helper and taps rows or buttons. Because replies come from the server
 * asynchronously, each test then waits with TestServer.await for the request, broadcast, toast or
 * follow-up dialog before asserting. The received list only fills after listen has been called, so
 * tests that check a broadcast call listen before showing the dialog.
 */
package ru.dalvalio.android4.base.dialogs;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.friends.App;
import app.friends.AppConfig;
import app.friends.TestServer;
import ru.dalvalio.android4.base.R;

@RunWith(RobolectricTestRunner.class)
public class PickDialogsTest extends ScreenTest {
   /**
    * Sets the field's text, then runs whatever that change queued on the main looper (such as
    * refiltering the list), so the rows the caller reads next already reflect the new text.
    */
   private static void type(Dialog dialog, int id, String text) {
      ((EditText) dialog.findViewById(id)).setText(text);
      ShadowLooper.idleMainLooper();
   }

   @Test
   public void friendPickFiltersChecksTheNameAndBroadcasts() throws Exception {
      // Registered before the pick is shown, so the wallet_friend_selected broadcast sent after
      // the tap lands in received.
      listen("wallet_friend_selected");
      FriendSearchDialog pick = show(new FriendSearchDialog());
      // The root of the dialog's window lets texts and tapRow search every row, not just the input
      // field.
      View root = pick.getDialog().findViewById(R.id.searchInput).getRootView();
      assertTrue(texts(root).containsAll(Arrays.asList("Borealis (Nimbus)", "Tarragon (Wickerby)")));

      // "NIM" only matches "Nimbus" if case is ignored, and Tarragon (Wickerby) has no "nim" in
      // it, so this query shows both that the filter ignores case and that it drops non-matching
      // friends.
      type(pick.getDialog(), R.id.searchInput, "NIM");
      List<String> rows = texts(root);
      // The search row echoes the query as typed, and an index one higher means the first matching
      // friend sits directly under that search row.
      assertEquals(rows.indexOf("Find the god \u201cNIM\u201d") + 1, rows.indexOf("Borealis (Nimbus)"));
      assertFalse(rows.contains("Tarragon (Wickerby)"));

      tapRow(root, "Borealis (Nimbus)");
      // The broadcast only follows a server round trip, so the test waits for it before reading
      // received.
      TestServer.await(() -> received.size() > 0);
      // Only the god part of the row, without the hero in parentheses, is sent as "u" for the name
      // check.
      assertEquals("Borealis", sent("/mob/gn_check").getString("u"));
      assertEquals("Borealis", received.get(0).getStringExtra("godname"));
      assertEquals("Nimbus", received.get(0).getStringExtra("heroname"));
      assertFalse(pick.isAdded());
   }

   /** The search row looks up the typed name; an unknown god shows the server's message. */
   @Test
   public void searchRowLooksUpTheTypedName() throws Exception {
      listen("wallet_friend_selected");
      FriendSearchDialog pick = show(new FriendSearchDialog());
      View root = pick.getDialog().findViewById(R.id.searchInput).getRootView();
      type(pick.getDialog(), R.id.searchInput, "Nobody");
      tapRow(root, "Find the god \u201cNobody\u201d");
      // An unknown name opens a new message dialog, so the wait ends as soon as the latest dialog
      // is no longer the pick's own.
      TestServer.await(() -> ShadowDialog.getLatestDialog() != pick.getDialog());
      TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
      assertEquals("There is no god named Nobody.", message.getText().toString());
      // The pick stays added after a failed lookup, so the user can correct the name.
      assertTrue(pick.isAdded());

      type(pick.getDialog(), R.id.searchInput, "Zephyrine");
      tapRow(root, "Find the god \u201cZephyrine\u201d");
      TestServer.await(() -> received.size() > 0);
      // The hero name comes back from the lookup of the typed god name.
      assertEquals("Gale", received.get(0).getStringExtra("heroname"));
   }

   @Test
   public void challengePickMarksPastOpponentsAndSendsTheChallenge() throws Exception {
      HeroSearchDialog pick = show(new HeroSearchDialog());
      View root = pick.getDialog().findViewById(R.id.filter_edit).getRootView();
      // The ✓ marks past opponents, which come from a server request, so the row is awaited rather
      // than read at once; Kestrel is shown without the mark.
      TestServer.await(() -> texts(root).contains("Tarragon (Wickerby) \u2713"));
      assertTrue(texts(root).contains("Kestrel (Featherstone)"));

      // A lower-case "feather" still finds Featherstone.
      type(pick.getDialog(), R.id.filter_edit, "feather");
      tapRow(root, "Kestrel (Featherstone)");
      // Tapping a row only asks for confirmation, naming the god; nothing is sent before the
      // positive button.
      AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals("Challenge Kestrel to a duel?",
            ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
      // The click and the stop both run while this thread holds the server object's monitor, so
      // the screen is stopped before that lock is released.
      synchronized (server) { // the reply comes while the screen is stopped
         confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
         controller.pause().stop();
      }
      // Waiting while the screen is stopped shows that the pick is removed even though the
      // activity is not started.
      TestServer.await(() -> !pick.isAdded());
      // After restart and settle, the toast posted for the reply is in place before it is read.
      controller.restart().resume();
      TestServer.settle();
      // A challenge goes to /mob/god_command with action "chf" and the opponent's god name as
      // "opp".
      assertEquals("chf", sent("/mob/god_command").getString("action"));
      assertEquals("Kestrel", sent("/mob/god_command").getString("opp"));
      assertEquals("The challenge has been sent to Kestrel.", ShadowToast.getTextOfLatestToast());

      // A second challenge is refused: the server's reason shows and the pick stays open.
      HeroSearchDialog again = show(new HeroSearchDialog());
      View root2 = again.getDialog().findViewById(R.id.filter_edit).getRootView();
      // A fresh pick waits for the past opponents again before tapping a marked row.
      TestServer.await(() -> texts(root2).contains("Tarragon (Wickerby) \u2713"));
      tapRow(root2, "Tarragon (Wickerby) \u2713");
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // The server's refusal reason arrives as a toast, and the open pick shows that a refused
      // challenge does not close it.
      TestServer.await(() -> "Your hero can't challenge anyone now.".equals(ShadowToast.getTextOfLatestToast()));
      assertTrue(again.isAdded());
   }

   /** Past opponents fetched within 5 minutes are not fetched again; no connection keeps the pick open. */
   @Test
   public void favoritesAreCachedAndNoConnectionKeepsThePick() throws Exception {
      // Showing and dismissing a pick once fills App.friends' favorites; the wait ensures the
      // cache is filled before the request log is cleared.
      show(new HeroSearchDialog()).dismiss();
      TestServer.await(() -> App.friends.getFavorites() != null);
      // With the log cleared, the later null check on /mob/chf_past proves the second pick made no
      // new fetch.
      server.requests.clear();
      HeroSearchDialog pick = show(new HeroSearchDialog());
      View root = pick.getDialog().findViewById(R.id.filter_edit).getRootView();
      // No await is needed here because the marked row comes from the cache immediately.
      assertTrue(texts(root).contains("Tarragon (Wickerby) \u2713"));
      assertNull(server.last("/mob/chf_past"));

      // Pointing the base URL at port 1 on the local host makes the next request fail to connect.
      AppConfig.baseUrl = "http://127.0.0.1:1";
      tapRow(root, "Morrow (Dusk)");
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestServer.await(() -> "No connection to the server.".equals(ShadowToast.getTextOfLatestToast()));
      // After a connection failure the pick stays open, the same as after a refusal.
      assertTrue(pick.isAdded());
   }

   @Test
   public void emailInputSendsTheAddressAndCancelReturnsNull() throws Exception {
      List<Object> results = new ArrayList<Object>();
      // The callback appends every value it gets, so results records both the order and the count
      // of calls.
      TextInputDialog input = new TextInputDialog(screen).setCallback((sender, value) -> results.add(value));
      input.show();
      Dialog dialog = ShadowDialog.getLatestDialog();
      // The dialog's title shows which value it asks for.
      assertEquals("E-mail address", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
      type(dialog, R.id.input_text, "bright@example.org");
      dialog.findViewById(R.id.submit_button).performClick();
      // The callback fires only after the server accepts the address, so the test waits for it.
      TestServer.await(() -> results.size() == 1);
      assertEquals("bright@example.org", sent("/mob/set_email").getString("email"));
      assertEquals("bright@example.org", results.get(0));
      // Success closes the dialog.
      assertFalse(dialog.isShowing());

      input.show();
      dialog.findViewById(R.id.cancel_button).performClick();
      // Cancel hands null to the callback, so results ends with the address followed by null.
      assertEquals(Arrays.asList("bright@example.org", null), results);
   }

   /** A refused address shows the server's message, leaves the callback alone and unlocks the field. */
   @Test
   public void refusedAddressIsShownAndTheFieldUnlocked() throws Exception {
      List<Object> results = new ArrayList<Object>();
      new TextInputDialog(screen).setCallback((sender, value) -> results.add(value)).show();
      Dialog dialog = ShadowDialog.getLatestDialog();
      // The server refuses this text as an address.
      type(dialog, R.id.input_text, "not-an-address");
      dialog.findViewById(R.id.submit_button).performClick();
      // Read right after the click, before any wait: submitting locks the field while the request
      // is pending.
      assertFalse(dialog.findViewById(R.id.input_text).isEnabled());
      // The refusal arrives as a new message dialog on top of the input.
      TestServer.await(() -> ShadowDialog.getLatestDialog() != dialog);
      assertEquals("That is not an e-mail address.",
            ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
      // After the refusal, the field is unlocked, the input stays open and the callback has never
      // been called.
      assertTrue(dialog.findViewById(R.id.input_text).isEnabled());
      assertTrue(dialog.isShowing());
      assertTrue(results.isEmpty());
   }
}
