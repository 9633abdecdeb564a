package app.friends;

import android.os.AsyncTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric's AsyncTask shadow, on the executor the app chose, counting the tasks that are
 * queued or running (robolectric.properties installs it), so a test can wait for them.
 */
@Implements(AsyncTask.class)
public class CountingAsyncTask<P, Q, R> extends ShadowPausedAsyncTask<P, Q, R> {
   static final AtomicInteger inFlight = new AtomicInteger();

   @Implementation
   @SafeVarargs
   protected final AsyncTask<P, Q, R> executeOnExecutor(Executor executor, P... params) {
      return super.executeOnExecutor(task -> {
         inFlight.incrementAndGet();
         executor.execute(() -> {
            try {
               task.run(); // its result is on the main looper when this returns
            } finally {
               inFlight.decrementAndGet();
            }
         });
      }, params);
   }
}
