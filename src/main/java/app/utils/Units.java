package app.utils;

import java.text.NumberFormat;

import app.friends.App;

public class Units {
   /** A distance as a number in the app's locale, such as "1,250". */
   public static String formatDistance(int distance) {
      return NumberFormat.getIntegerInstance(App.locale).format(distance);
   }
}
