package ru.dalvalio.android4.base.themes;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import app.friends.App;

/**
 * The app's colours by name: each name is a colour resource (res/values/colors.xml), with its
 * night form in res/values-night.
 */
public class ThemeManager {
   /** The colour named, or black for a name without a colour. */
   public static int color_by_name(String name) {
      Context c = App.getContext();
      int id = c.getResources().getIdentifier(name, "color", c.getPackageName());
      return id == 0 ? Color.BLACK : c.getResources().getColor(id, c.getTheme());
   }

   /** Whether the night theme is on. */
   public static boolean is_night_theme() {
      int mode = App.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      return mode == Configuration.UI_MODE_NIGHT_YES;
   }
}
