package util;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the shared thread pool, so a task never waits behind another one.
 */
public final class AsyncRunner {
   @SafeVarargs
   public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
   }
}
