package util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
   public enum Duration { Short, Long }

   public static void show(Context context, CharSequence text, Duration duration) {
      Toast.makeText(context, text, duration == Duration.Long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
   }

   public static void showToast(Context context, CharSequence text, Duration duration) {
      show(context, text, duration);
   }
}
