package util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;

import app.friends.App;
import ru.dalvalio.android4.base.activities.FriendMessageActivity;

/**
 * Actions on friends and their texts that several screens share.
 */
public class FriendActions {
   /** The dialog that lists friends and is showing; opening a chat from it closes it. */
   private static WeakReference<DialogFragment> attached = new WeakReference<DialogFragment>(null);

   /** Opens the chat with the friend of this god name. */
   public static void open(String godName) {
      DialogFragment d = attached.get();
      if (d != null && d.isAdded()) d.dismissAllowingStateLoss();
      Context context = App.currentContext();
      Intent intent = new Intent(context, FriendMessageActivity.class);
      intent.putExtra("friend_name", godName);
      if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
   }

   /** Records the shown dialog that lists friends, so that open closes it. */
   public static void attach(DialogFragment dialog, Resources resources) {
      attached = new WeakReference<DialogFragment>(dialog);
   }

   public static void copyToClipboard(String text) {
      ClipboardManager cm = (ClipboardManager) App.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      cm.setPrimaryClip(ClipData.newPlainText("text", text));
   }

   /** The string of the plural form of n: one (1, 21, ...), few (2-4, 22-24, ...) or many. */
   public static int pluralForm(int n, int one, int few, int many) {
      int m10 = Math.abs(n) % 10, m100 = Math.abs(n) % 100;
      if (m10 == 1 && m100 != 11) return one;
      if (m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14)) return few;
      return many;
   }

   /** Whether the app was installed from Amazon's store. */
   public static boolean isAmazon() {
      Context c = App.getContext();
      String installer = c.getPackageManager().getInstallerPackageName(c.getPackageName());
      return installer != null && installer.startsWith("com.amazon");
   }
}
