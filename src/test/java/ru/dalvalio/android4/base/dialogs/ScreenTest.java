package ru.dalvalio.android4.base.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.friends.App;
import app.friends.TestServer;
import ru.dalvalio.android4.base.fragments.ScreenMain;
import server.GameServer;

/**
 * Starts the stand-in server and the app's start screen, with the hero and friends loaded; the
 * screen is tall enough for the dialogs to lay out all their rows.
 */
@Config(qualifiers = "w400dp-h1600dp")
public abstract class ScreenTest {
   protected GameServer server;
   protected ActivityController<ScreenMain> controller;
   protected ScreenMain screen;
   protected final List<Intent> received = new ArrayList<Intent>();

   @Before
   public void startScreen() throws Exception {
      server = TestServer.start();
      controller = Robolectric.buildActivity(ScreenMain.class).setup();
      screen = controller.get();
      TestServer.await(() -> App.hero.getName().length() > 0 && App.friends.friends.size() > 0);
   }

   @After
   public void stopServer() throws Exception {
      TestServer.finish(server, controller);
   }

   protected void listen(String action) {
      LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(new BroadcastReceiver() {
         public void onReceive(Context c, Intent i) { received.add(i); }
      }, new IntentFilter(action));
   }

   protected <T extends DialogFragment> T show(T dialog) {
      dialog.show(screen.getSupportFragmentManager(), "test");
      ShadowLooper.idleMainLooper();
      return dialog;
   }

   /** The JSON body of the last request on path. */
   protected JSONObject sent(String path) {
      return (JSONObject) server.last(path).json();
   }

   /** The texts shown under v, in order. */
   protected static List<String> texts(View v) {
      List<String> out = new ArrayList<String>();
      if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
      if (v instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
      }
      return out;
   }

   /** The view showing text under v, or null. */
   protected static View withText(View v, String text) {
      if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
      if (v instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
         }
      }
      return null;
   }

   /** Taps the list row showing text (the row, not its text view, holds the click). */
   protected static void tapRow(View root, String text) {
      View v = withText(root, text);
      while (!v.hasOnClickListeners()) v = (View) v.getParent();
      v.performClick();
      ShadowLooper.idleMainLooper();
   }
}
