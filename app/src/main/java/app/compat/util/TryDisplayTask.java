/*
 * Coroutine body that shows an in-app campaign on the current activity when conditions allow. It
 * reads the activity from ActivityTracker and reports DISPLAY_CAMPAIGN_NO_ACTIVITY if none is
 * available. It only logs and skips when the manager is not ready or the activity cannot show
 * campaigns. invoke builds a fresh copy through create, bound to the completion, and runs it once.
 */
package app.compat.util;

import android.app.Activity;

import java.lang.ref.Reference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

import runtime.ActivityTracker;
import logging.SdkLogger;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import model.Campaign;
import kotlin.ResultKt;

public final class TryDisplayTask extends SuspendLambda implements Function2<Object, Object, Object> {
   public final Campaign campaign;
   public final String type;
   public final JSONObject payload;
   public final InAppManager manager;
   /**
    * 1 displays unconditionally; any other value displays only while the campaign is still the
    * manager's matched one.
    */
   public final int mode;

   public TryDisplayTask(Campaign campaign, String type, JSONObject payload, InAppManager manager, int mode, Continuation completion) {
      super(2, completion);
      this.campaign = campaign;
      this.type = type;
      this.payload = payload;
      this.manager = manager;
      this.mode = mode;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new TryDisplayTask(this.campaign, this.type, this.payload, this.manager, this.mode, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((TryDisplayTask)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows a failure passed in from the previous step before any work is done.
      ResultKt.throwOnFailure(result);
      Reference<Activity> activityRef = ActivityTracker.instance.current().activityRef;
      Activity activity = activityRef != null ? activityRef.get() : null;

      Campaign campaign = this.campaign;
      InAppManager manager = this.manager;
      long campaignId = campaign.getId();
      if (activity == null) {
         SdkLogger.LogWriter.log("match and display but no activity: %s, %s, %s", campaign, this.type, this.payload);
         manager.reportFailure(campaignId, CampaignError.DISPLAY_CAMPAIGN_NO_ACTIVITY, null);
      } else if (!manager.ready) {
         SdkLogger.LogWriter.log("display campaign but campaign visibility is disabled: %d", campaignId);
      } else if (!InAppManager.canShowOn(activity)) {
         SdkLogger.LogWriter.log("display campaign but campaign not resumed: %s, %d", activity, campaignId);
      } else {
         if (this.mode == 1) {
            this.manager.displayCampaign(activity, campaign, true, this.type, this.payload);
         } else {
            // Compared by id, so if another campaign has become the match, nothing is displayed
            // and both ids are logged.
            Campaign activeCampaign = manager.matchedCampaign;
            if (activeCampaign != null && activeCampaign.getId() == campaignId) {
               this.manager.displayCampaign(activity, campaign, true, this.type, this.payload);
            } else {
               Long activeId = activeCampaign != null ? activeCampaign.getId() : null;
               SdkLogger.LogWriter.log("display campaign but not active campaign: %s, %d", activeId, campaignId);
            }
         }
      }

      return Unit.INSTANCE;
   }
}
