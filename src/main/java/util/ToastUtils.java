/*
 * Shows Android toasts through a two-value Duration; show, make, makeTextFromRes and showToast all
 * end in makeText, so every entry point displays the toast at once and any returned Toast is
 * already showing.
 */
package util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
   public enum Duration { Short, Long }

   public static void show(Context context, CharSequence text, Duration duration) {
      makeText(context, text, duration);
   }

   /** Shows the toast (every name here shows it) and returns it. */
   public static Toast makeText(Context context, CharSequence text, Duration duration) {
      // Any Duration other than Long, null included, gives LENGTH_SHORT.
      Toast toast = Toast.makeText(context, text, duration == Duration.Long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
      toast.show();
      return toast;
   }

   public static Toast make(Context context, CharSequence text, Duration duration) {
      return makeText(context, text, duration);
   }

   public static Toast makeTextFromRes(Context context, int resId, Duration duration) {
      return makeText(context, context.getText(resId), duration);
   }

   public static void showToast(Context context, CharSequence text, Duration duration) {
      show(context, text, duration);
   }
}
