/*
 * Background task whose kind picks one of three jobs. Kind 0 evaluates conditions and stores
 * whether the push channels are registered; afterwards, on the main thread, it registers an
 * ActivityTracker once. Kind 1 posts the given JSON to the personalization info endpoint with
 * signed headers and returns the response. Any other kind treats the context as the job service
 * and drains its work queue, dispatching each intent by action and then marking the item complete,
 * until dequeue yields no work.
 */
package app.compat.util;

import app.job.JobEngine;
import app.job.WorkQueue;
import app.text.JsUtils;
import app.work.JobSession;
import condition.ConditionEvaluator;
import logging.SdkLogger;
import runtime.ActivityTracker;
import threading.ThreadUtils;
import work.JobQueue;
import net.jalvovia.HttpRequest;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Bundle;

import com.minevel.aiqua.sdk.NotificationJobIntentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationTask extends AsyncTask {
   /**
    * The same value also selects the behaviour of onCancelled and onPostExecute.
    */
   public final int kind;
   /**
    * For the queue-draining kind this must be the service itself, since it is cast to JobQueue and
    * NotificationJobIntentService.
    */
   public final Context context;

   public NotificationTask(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final Object doInBackground(Object[] params) {
      switch(this.kind) {
      case 0: {
         Context context = this.context;

         try {
            ConditionEvaluator.evaluate(context);
            // The result is written both as a profile value and as a local preference under the
            // same key.
            boolean pushEnabled = SdkUtils.areAiquaChannelsRegistered(context);
            SdkCoordinator.getInstance(context).setProfileValue(pushEnabled, "aiq_push_enabled");
            SdkUtils.setBooleanPreference(context, "aiq_push_enabled", pushEnabled);
         } catch (Throwable e) {
            SdkLogger.LogWriter.logError(e, "Error");
         }

         return null;
      }
      case 1: {
         Context context = this.context;
         // A missing appId is sent as an empty header value.
         String appId = SdkUtils.getPreferences(context).getString("appId", "");
         // The user id is appended as decimal text, so a stored endpoint E and user 42 give
         // E/info?userId=42.
         String endpoint = JsUtils.concat(SdkUtils.getStringPreference(context, "personalization_endpoint"), "/info?userId=", Long.toString(SdkUtils.getUserId(context)));
         JSONObject payload = (JSONObject)params[0];
         HttpRequest request = new HttpRequest(payload, endpoint, "POST");
         request.addHeader("appId", appId);
         // The header carries a SHA-256 digest derived from SdkCoordinator.appId and the app's
         // secret salt setting, never the raw values.
         request.addHeader("appSecret", SdkUtils.digest("SHA-256", (SdkCoordinator.appId + SdkUtils.secretSalt(context)).getBytes()));
         request.addHeader("algorithm", "SHA256");
         request.addHeader("Content-Type", "application/json");
         request.addHeader("Accept-Encoding", "application/json");
         // The response becomes the task result; onPostExecute for kind 1 only passes it to the
         // base method.
         return request.execute();
      }
      default:
         // Each pass dequeues, handles and completes one item, and the loop ends only when dequeue
         // yields null.
         while(true) {
            JobQueue queue = (JobQueue)this.context;
            JobSession work;
            try {
               work = ((WorkQueue)queue.workQueue).dequeue();
            } catch (SecurityException e) {
               SdkLogger.LogWriter.logError(e, "dequeue work security exception");
               work = null;
            }

            if (work == null) {
               return null;
            }

            Intent intent = ((JobWorkItem)work.primary).getIntent();

            NotificationJobIntentService service = (NotificationJobIntentService)this.context;
            // appContext is filled once, falling back to the base context when the application
            // context is null.
            if (service.appContext == null) {
               if (service.getApplicationContext() == null) {
                  service.appContext = service.getBaseContext();
               } else {
                  service.appContext = service.getApplicationContext();
               }
            }

            handled: {
               invalid: {
                  // Only the seven listed actions are handled; anything else, including a null
                  // intent or action, falls through to the invalid log.
                  if (intent != null && intent.getAction() != null && SdkUtils.isOneOf(intent.getAction(), new String[]{"get_user_details", "displayCorrespondingFrame", "actionClicked", "notification_browsed", "notification_clicked", "notification_deleted", "QG"})) {
                     // A QG message needs extras with a message string whose JSON has source QG,
                     // ignoring case; otherwise the item is logged as invalid.
                     if ("QG".equals(intent.getAction())) {
                        if (intent.getExtras() == null) {
                           break invalid;
                        }

                        BaseBundle extras = intent.getExtras();
                        if (!extras.containsKey("message")) {
                           SdkLogger.LogWriter.log("Message processing halted: No field with key `message` in extras");
                           break invalid;
                        }

                        String message = extras.getString("message");
                        try {
                           if (!new JSONObject(message).optString("source").equalsIgnoreCase("QG")) {
                              SdkLogger.LogWriter.log("Message processing halted: expected key `source` is missing");
                              break invalid;
                           }
                        } catch (JSONException e) {
                           SdkLogger.LogWriter.logError(e, "Exception");
                           break invalid;
                        }
                     }

                     String action = intent.getAction();
                     Bundle extras = intent.getExtras();
                     SdkLogger logger = SdkLogger.LogWriter;
                     logger.log("handle work: %s, %s", intent, extras);

                     // Every branch leaves through break handled, so each item reaches the
                     // completion step whether it was handled or threw.
                     try {
                        if ("notification_deleted".equals(action)) {
                           service.displayDripPush(service.appContext, extras);
                           break handled;
                        }

                        if (SdkUtils.isOneOf(action, new String[]{"actionClicked", "notification_clicked", "notification_browsed"})) {
                           if (SdkUtils.isOneOf(action, new String[]{"actionClicked", "notification_clicked"})) {
                              SdkCoordinator.getInstance(service.appContext);
                              ThreadUtils.checkBundle(extras);
                              // Clicks only log that no listener is set; the click is still routed
                              // to the deep-link handling below.
                              logger.log("notify notification clicked but listener not set");
                           }

                           // Deep links with the notify scheme go to processNotifyIntent; all
                           // others, including intents with no deep link, go to the generic
                           // handler.
                           if (intent.hasExtra("deepLink") && "notify".equals(Uri.parse(intent.getStringExtra("deepLink")).getScheme())) {
                              service.processNotifyIntent(service.appContext, intent);
                              break handled;
                           }

                           NotificationJobIntentService.handleDeepLinkIntent(service.appContext, intent);
                           break handled;
                        }

                        if ("get_user_details".equalsIgnoreCase(action)) {
                           JSONObject userDetails = SdkUtils.getUserDetails(service.appContext);
                           SdkCoordinator.getInstance(service.appContext).eventQueue.addUserDetails(userDetails);
                           break handled;
                        }

                        if ("displayCorrespondingFrame".equalsIgnoreCase(action)) {
                           // Clearing the shared flag stops a running AnimationTask before the
                           // chosen frame is shown.
                           NotificationJobIntentService.threadRunning = false;
                           int position = extras != null ? extras.getInt("pos") : 0;
                           JSONArray notificationList = service.getNotificationList();
                           if (notificationList == null) {
                              logger.log("notificationList is empty");
                              break handled;
                           }

                           // Adding the length before the modulo wraps the position: with 4
                           // entries, pos -1 gives (4 - 1) % 4 = 3 and pos 5 gives 9 % 4 = 1.
                           // Extras without pos give 0. An empty list makes the modulo throw,
                           // which the catch below reports.
                           service.displayBasic(notificationList.getJSONObject((notificationList.length() + position) % notificationList.length()));
                           break handled;
                        }

                        if ("QG".equalsIgnoreCase(action)) {
                           service.processMessage(extras);
                        }
                        break handled;
                     } catch (Throwable e) {
                        SdkLogger.LogWriter.logError(e, "Exception");
                        // The failure is logged and tracked as an exception, and the item is still
                        // completed afterwards.
                        SdkCoordinator.getInstance(service.appContext).trackException(SdkUtils.buildErrorDetails(service.appContext, e));
                        break handled;
                     }
                  }
               }

               SdkLogger.LogWriter.log("handle work but invalid: %s", intent);
            }

            // Tell the job engine the work item is done so the next one can be dequeued
            switch(work.kind) {
            // Both branches complete the item under the engine lock and only while the job
            // parameters are still present; kind 9 also catches SecurityException and
            // IllegalArgumentException and logs them as warnings.
            case 9: {
               Object lock = ((JobEngine)work.secondary).lock;
               synchronized(lock) {
                  JobParameters parameters = ((JobEngine)work.secondary).parameters;
                  if (parameters != null) {
                     try {
                        parameters.completeWork((JobWorkItem)work.primary);
                     } catch (SecurityException e) {
                        SdkLogger.LogWriter.logWarning(e, "complete work security exception ");
                     } catch (IllegalArgumentException e) {
                        SdkLogger.LogWriter.logWarning(e, "dequeue work IllegalArgument exception");
                     }
                  }
               }
               break;
            }
            default: {
               Object lock = ((JobEngine)work.secondary).lock;
               synchronized(lock) {
                  JobParameters parameters = ((JobEngine)work.secondary).parameters;
                  if (parameters != null) {
                     parameters.completeWork((JobWorkItem)work.primary);
                  }
               }
               break;
            }
            }
         }
      }
   }

   @Override
   public void onCancelled(Object result) {
      // For kind 2 the base onCancelled is not called.
      switch(this.kind) {
      case 2:
         return;
      default:
         super.onCancelled(result);
      }
   }

   @Override
   public final void onPostExecute(Object result) {
      switch(this.kind) {
      case 0:
         // The tracker is stored statically, so later runs skip creating and registering another
         // one.
         if (SdkUtils.activityTracker == null) {
            Context context = this.context;
            SdkUtils.activityTracker = new ActivityTracker(context, 1);
            ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(SdkUtils.activityTracker);
         }

         return;
      case 1:
         super.onPostExecute(result);
         return;
      }
   }
}
