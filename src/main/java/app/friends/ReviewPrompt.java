/*
 * Asks the player, at most once per instance, whether to rate the app, and reports the asking
 * history through SendStatsTask. showReviewDialog checks the user, the rated flag, the level, the
 * refusal count in "rev_cnt" and the days since "rev_at" or since install, then builds a dialog
 * that can't be cancelled. "No" stores the new count and date. "Yes" tries the Play in-app review
 * flow and falls back to the store URL. reportAboutStats sends the same count and day figures with
 * the event "about".
 */
package app.friends;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.Date;

import datetime.DateCalc;
import datetime.DateValue;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import ru.dalvalio.android4.base.activities.GVBrowser;
import com.google.android.gms.tasks.Task;

public class ReviewPrompt {
   /**
    * Built on the first call that is due, then kept; nothing here sets it back to null.
    */
   private androidx.appcompat.app.AlertDialog reviewDialog = null;

   /**
    * Set on the first showReviewDialog call before any other check, so later calls on this
    * instance return at once even if the first one showed nothing.
    */
   private Boolean promptShown = false;

   static void sendReviewStats(ReviewPrompt prompt, Integer count, String result, Integer days, String event) {
      prompt.sendStats(count, result, days, event);
   }

   private void sendStats(Integer count, String result, Integer days, String event) {
      // Sends the tag "rrm" and a text such as "cnt:1 res:no d:21 event:menu" for count 1, result
      // "no" and 21 days.
      new SendStatsTask().execute(new String[]{"rrm", String.format("cnt:%d res:%s d:%d event:%s", count, result, days, event)});
   }

   public void reportAboutStats() {
      Integer count = App.prefs.getInt("rev_cnt");
      // A missing count, or one stored as -1, is reported as 0.
      if (count == null || count == -1) {
         count = 0;
      }

      Integer days;
      DateValue lastAsked = App.prefs.getDate("rev_at");
      if (lastAsked != null) {
         days = DateCalc.daysBetween(lastAsked, new DateValue()).getDays();
      } else {
         // days since install
         long installTime = App.prefs.getInstallTime();
         // Integer division truncates, so an install 71 hours ago gives 2 days.
         days = (int)((new Date().getTime() - installTime) / 1000L / 3600L / 24L);
      }

      this.sendStats(count, "", days, "about");
      // Stored after the send is queued; tapping Yes in the dialog sets it too.
      App.prefs.setAboutReported(true);
   }

   public void showReviewDialog(final Activity activity, final String event) {
      if (!this.promptShown) {
         this.promptShown = true;
         if (App.user != null) {
            if (!App.prefs.isRated()) {
               Integer level = App.playerState.getInteger("level");
               // A null level skips the prompt, as does level 60 or above.
               if (level != null && level < 60) {
                  Integer storedCount = App.prefs.getInt("rev_cnt");
                  Integer count;
                  if (storedCount != null) {
                     count = storedCount;
                     // Two refusals stop every later prompt; with a count of 1 the prompt can
                     // appear once more when due.
                     if (storedCount >= 2) {
                        return;
                     }
                  } else {
                     count = 0;
                  }

                  // ask again 20 days after the last refusal, or 3 days after install
                  boolean due = false;
                  Integer days;
                  DateValue lastAsked = App.prefs.getDate("rev_at");
                  if (lastAsked != null) {
                     // A refusal 19 days ago gives 19, which is not due; 20 days makes it due.
                     int daysSinceAsked = DateCalc.daysBetween(lastAsked, new DateValue()).getDays();
                     days = daysSinceAsked;
                     if (daysSinceAsked >= 20) {
                        due = true;
                     }
                  } else {
                     long installTime = App.prefs.getInstallTime();
                     int daysSinceInstall = (int)((new Date().getTime() - installTime) / 1000L / 3600L / 24L);
                     days = daysSinceInstall;
                     if (daysSinceInstall >= 3) {
                        due = true;
                     }
                  }

                  // Fixed copies for the click listeners, which run after this method has
                  // returned.
                  final Integer shownCount = count;
                  final Integer daysSince = days;
                  // When the prompt isn't due, nothing is shown or written, but promptShown is
                  // already true for this instance.
                  if (this.reviewDialog == null && due) {
                     // setCancelable(false) below means Back or a tap outside won't close it, so
                     // the player has to pick a button.
                     this.reviewDialog = (new androidx.appcompat.app.AlertDialog.Builder(activity)).setMessage(TextIds.reviewPromptText).setNegativeButton(TextIds.reviewPromptNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           // The count is stored as shownCount + 1, so a first refusal writes 1
                           // and a second writes 2, which blocks later prompts.
                           ReviewPrompt.sendReviewStats(ReviewPrompt.this, shownCount + 1, "no", daysSince, event);
                           App.prefs.putDate("rev_at", new DateValue());
                           App.prefs.putInt("rev_cnt", shownCount + 1);
                        }
                     }).setPositiveButton(TextIds.reviewPromptYes, new DialogInterface.OnClickListener() {
                        private static void ignoreResult(Task result) {
                        }

                        private static void openMarketOrWeb(ReviewManager client, Activity host, String url, Task result) {
                           if (result.isSuccessful()) {
                              // The result of the in-app flow is discarded; the store link is used
                              // only when requestReviewFlow fails.
                              client.launchReviewFlow(host, (ReviewInfo)result.getResult()).addOnCompleteListener(flowResult -> ignoreResult(flowResult));
                           } else {
                              Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                              // When no installed activity can handle the market: URL, nothing is
                              // opened.
                              if (host.getPackageManager().queryIntentActivities(viewIntent, 0).size() == 0) {
                                 return;
                              }

                              GVBrowser.openUrl(host, url);
                           }
                        }

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           // Yes writes neither "rev_cnt" nor "rev_at", so the stored count and
                           // date stay as they were.
                           App.prefs.setAboutReported(true);
                           ReviewPrompt.sendReviewStats(ReviewPrompt.this, shownCount + 1, "yes", daysSince, event);
                           String marketUrl = String.format("market://details?id=%s", App.appInfo.packageName);
                           final ReviewManager client = ReviewManagerFactory.create(App.getContext());
                           client.requestReviewFlow().addOnCompleteListener(result -> openMarketOrWeb(client, activity, marketUrl, result));
                        }
                     }).setCancelable(false).create();
                     this.reviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                     });
                     this.reviewDialog.show();
                     return;
                  }

                  return;
               }
            }
         }
      }

   }
}
