/*
 * Checks the god-voice row on the start screen and its GodPhraseDialog: sending a phrase to
 * /mob/god_command, the 120-character limit, clearing, resending a saved phrase, and keeping
 * phrases per fight. say types into the row, taps send, checks that the input and the button stay
 * disabled until the reply, and waits for the request and the emptied row. openDialog taps the
 * row's arrow and finds the dialog by its fragment tag, and it relies on the row field that say
 * sets.
 */
package ru.dalvalio.android4.base.dialogs;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.GodVoiceEdit;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.friends.App;
import app.friends.TestServer;
import ru.dalvalio.android4.base.R;
import ru.dalvalio.android4.base.fragments.ScreenMain;

@RunWith(RobolectricTestRunner.class)
public class GodVoiceTest extends ScreenTest {
   private GodVoiceEdit row;

   /** Types into the start's god-voice row and taps its send button; the row is off until the reply. */
   private void say(String phrase) throws Exception {
      // The row's children are used by index: 0 is the arrow, 1 the input and 2 the send button.
      row = screen.findViewById(R.id.god_voice_edit);
      // The request count taken before sending lets the wait tell this request apart from earlier
      // ones.
      int before = server.requests.size();
      ((EditText) row.getChildAt(1)).setText(phrase);
      row.getChildAt(2).performClick();
      assertFalse(row.getChildAt(1).isEnabled() || row.getChildAt(2).isEnabled());
      TestServer.await(() -> server.requests.size() > before && row.getText().isEmpty());
      assertTrue(row.getChildAt(1).isEnabled() && row.getChildAt(2).isEnabled());
   }

   /** The arrow of the empty row opens the dialog. */
   private GodPhraseDialog openDialog() {
      row.getChildAt(0).performClick();
      // Showing a dialog fragment commits a transaction, so the looper is idled before the
      // fragment is looked up by tag.
      ShadowLooper.idleMainLooper();
      return (GodPhraseDialog) screen.getSupportFragmentManager().findFragmentByTag("rc_godvoice_dialog");
   }

   @Test
   public void rowAndDialogSendPhrasesToTheHero() throws Exception {
      // Leading and trailing spaces are trimmed before the phrase is sent.
      say("  Be brave!  ");
      JSONObject sent = sent("/mob/god_command");
      assertEquals("god_phrase", sent.getString("action"));
      assertEquals("Be brave!", sent.getString("value"));
      assertEquals("Your hero heard you.", ShadowToast.getTextOfLatestToast());

      GodPhraseDialog dialog = openDialog();
      EditText input = dialog.getDialog().findViewById(R.id.phraseInput);
      View root = input.getRootView();
      assertTrue(texts(root).contains("Be brave!"));

      // Typing in the dialog is followed by the row; over 120 characters is refused, unsent.
      listen("hero_update");
      // 121 characters, one over the limit: new char[121] is all NUL characters, and each is
      // replaced by a.
      String tooLong = new String(new char[121]).replace('\0', 'a');
      input.setText(tooLong);
      ShadowLooper.idleMainLooper();
      // The row and ScreenMain.godVoiceText follow the dialog's input, and the counter shows 121.
      assertEquals(tooLong, row.getText());
      assertEquals(tooLong, ScreenMain.godVoiceText);
      assertEquals("121", ((TextView) screen.findViewById(R.id.god_voice_char_cnt)).getText().toString());
      // The too-long phrase is refused with a toast naming both counts, the dialog stays open, and
      // no request is made.
      int before = server.requests.size();
      dialog.getDialog().findViewById(R.id.sendButton).performClick();
      ShadowLooper.idleMainLooper();
      assertEquals("The phrase is too long: 121 characters, at most 120.", ShadowToast.getTextOfLatestToast());
      assertTrue(dialog.getDialog().isShowing());
      assertEquals(before, server.requests.size());

      // Clearing broadcasts the empty edit, which empties the row.
      received.clear();
      // Clearing the earlier broadcasts first ensures that the last one received is the one sent
      // by clearing.
      dialog.getDialog().findViewById(R.id.clearButton).performClick();
      ShadowLooper.idleMainLooper();
      assertEquals("", received.get(received.size() - 1).getStringExtra("godvoice_edit"));
      assertEquals("", row.getText());
      assertEquals("", ScreenMain.godVoiceText);

      // A saved phrase tapped fills the input; sending it goes out through send_god_phrase.
      tapRow(root, "Be brave!");
      assertEquals("Be brave!", input.getText().toString());
      dialog.getDialog().findViewById(R.id.sendButton).performClick();
      // before still holds the count from the refused send, so a larger size shows that this send
      // went out.
      TestServer.await(() -> server.requests.size() > before && !dialog.isAdded());
      assertEquals("Be brave!", sent("/mob/god_command").getString("value"));
   }

   /** Phrases are kept per fight: those said in the arena are listed there only, and deleted there. */
   @Test
   public void phrasesAreKeptPerFightAndDeletedFromTheListShown() throws Exception {
      say("Hello!");
      // The arena_fight flag is set under the server's lock; pausing and resuming the screen
      // triggers a refresh, and the wait confirms App.hero has the new flag.
      synchronized (server) {
         server.state.getJSONObject("hero").put("arena_fight", true);
      }
      controller.pause().resume();
      TestServer.await(() -> App.hero.getBoolean("arena_fight"));
      say("Strike now!");
      GodPhraseDialog dialog = openDialog();
      View root = dialog.getDialog().findViewById(R.id.phraseInput).getRootView();
      // In the arena only the arena phrase is listed; Hello! was said outside it.
      assertTrue(texts(root).contains("Strike now!"));
      assertFalse(texts(root).contains("Hello!"));

      // The row's context menu: delete is the first item.
      ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
            .getConstructor(Context.class).newInstance(screen);
      // The context menu comes from ContextMenuBuilder, created by reflection; the walk goes up
      // from the text to the first ancestor with a click listener, the cell whose menu is built.
      View cell = withText(root, "Strike now!");
      while (!cell.hasOnClickListeners()) cell = (View) cell.getParent();
      cell.createContextMenu(menu);
      assertEquals("Delete phrase", menu.getItem(0).getTitle().toString());
      // Runs the menu item with id 1 and no flags; afterwards the arena list shows its empty line,
      // and getPhrases(false, false) still holds one phrase.
      menu.performIdentifierAction(1, 0);
      ShadowLooper.idleMainLooper();
      assertTrue(texts(root).contains("No phrases said yet."));
      assertEquals(1, App.phrases.getPhrases(false, false).size());
   }
}
