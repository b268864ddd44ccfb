/*
 * Plays a notification animation from a JSON payload on a background thread. The config section
 * named by type supplies the run time and refresh interval, and the service builds the frame list.
 * Each frame is shown in turn with a sleep after it. The shared static
 * NotificationJobIntentService.threadRunning is checked before every frame and cleared at the end,
 * so another thread clearing it stops the loop within one refresh interval.
 */
package app.compat.util;

import android.content.Context;
import android.os.AsyncTask;

import com.minevel.aiqua.sdk.NotificationJobIntentService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

import core.AnimationFrame;
import logging.SdkLogger;

/**
 * Plays the frames built from the payload on a background thread. Runs until the time budget is
 * used up or NotificationJobIntentService.threadRunning turns false.
 */
public final class AnimationTask extends AsyncTask {
   public final String type;
   /**
    * Held weakly so the task does not keep the Context alive; if it has been collected when the
    * task runs, nothing is shown.
    */
   public final WeakReference<Context> contextRef;

   public AnimationTask(Context context, String type) {
      this.contextRef = new WeakReference<>(context);
      this.type = type;
   }

   @Override
   public final Object doInBackground(Object[] params) {
      try {
         JSONObject payload = (JSONObject)params[0];
         JSONObject config = payload.optJSONObject(this.type);
         // Missing keys fall back to 15 seconds and 200 ms. A payload without the type section
         // makes config null and ends in the generic catch.
         int secondsToRun = config.optInt("secondsToRun", 15);
         int refreshMillis = config.optInt("millisecondsToRefresh", 200);
         Context context = this.contextRef.get();
         if (context != null) {
            ArrayList<AnimationFrame> frames = NotificationJobIntentService.createImageNotifications(context, payload);
            if (NotificationJobIntentService.threadRunning && this.type.equalsIgnoreCase("animation")) {
               AnimationFrame basicFrame = new AnimationFrame(context, "basic");
               basicFrame.setConfig(payload);
               basicFrame.show();
            }

            SdkLogger.LogWriter.log("running %s", this.type);
            // Full passes over the frames that fit the budget, by integer division: 15 s, 200 ms
            // and 5 frames give 15000 / 1000 = 15 rounds. An empty frame list divides by zero and
            // lands in the generic catch.
            int rounds = secondsToRun * 1000 / (frames.size() * refreshMillis);
            int round = 0;

            while(round < rounds && NotificationJobIntentService.threadRunning) {
               for(int index = 0; index < frames.size() && NotificationJobIntentService.threadRunning; ++index) {
                  frames.get(index).show();
                  Thread.sleep(refreshMillis);
               }

               ++round;
            }

            // Cleared after the loop so the shared flag does not stay set once this animation
            // ends.
            NotificationJobIntentService.threadRunning = false;
         }
      } catch (InterruptedException e) {
         SdkLogger.LogWriter.logError(e, "Thread interrupted");
         // Restores the interrupt status that catching the exception cleared.
         Thread.currentThread().interrupt();
      } catch (Exception e) {
         SdkLogger.LogWriter.logError(e, "exception");
      }

      return null;
   }
}
