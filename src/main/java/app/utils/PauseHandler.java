package app.utils;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * A Handler that holds its messages back while paused: on pause, each message that
 * storeMessage accepts is kept and delivered on resume; the others are dropped.
 */
public abstract class PauseHandler extends Handler {
   private final ArrayList<Message> buffer = new ArrayList<Message>();
   private boolean paused;

   public final void pause() {
      paused = true;
   }

   public final void resume() {
      paused = false;
      while (!buffer.isEmpty()) sendMessage(buffer.remove(0));
   }

   /** Whether a message that comes while paused is kept for resume. */
   protected abstract boolean storeMessage(Message message);

   protected abstract void processMessage(Message message);

   @Override
   public final void handleMessage(Message msg) {
      if (!paused) {
         processMessage(msg);
      } else if (storeMessage(msg)) {
         Message copy = new Message();
         copy.copyFrom(msg);
         buffer.add(copy);
      }
   }
}
