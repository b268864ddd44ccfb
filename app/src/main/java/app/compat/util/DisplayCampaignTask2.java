package app.compat.util;

import android.app.Activity;

import java.lang.ref.Reference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

import app.core.CurrentActivityHolder;
import app.core.Logs;
import app.coroutines.Continuation;
import app.coroutines.internal.SuspendLambda;
import app.model.Campaign;
import app.util2.AppUtils;

/**
 * Coroutine body that shows a campaign on the current activity. It needs the manager to be ready
 * and the activity to accept it. Unless mode is 1, the campaign must also still be the matched
 * one.
 */
public final class DisplayCampaignTask2 extends SuspendLambda implements Function2 {
   public final Campaign campaign;
   public final String type;
   public final JSONObject payload;
   public final CampaignManager manager;
   public final int mode;

   public DisplayCampaignTask2(Campaign campaign, String type, JSONObject payload, CampaignManager manager, int mode, Continuation completion) {
      super(2, completion);
      this.campaign = campaign;
      this.type = type;
      this.payload = payload;
      this.manager = manager;
      this.mode = mode;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new DisplayCampaignTask2(this.campaign, this.type, this.payload, this.manager, this.mode, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((DisplayCampaignTask2)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows if the coroutine resumed with a failure.
      AppUtils.throwFailure(result);
      Reference activityRef = CurrentActivityHolder.instance.current().activityRef;
      Activity activity;
      if (activityRef != null) {
         activity = (Activity)activityRef.get();
      } else {
         activity = null;
      }

      Campaign campaign = this.campaign;
      CampaignManager manager = this.manager;
      long campaignId = campaign.id;
      // Only a missing activity is reported as a failure. The other skipped cases are just logged.
      if (activity == null) {
         Logs.LogWriter.log("match and display but no activity: %s, %s, %s", campaign, this.type, this.payload);
         manager.reportFailure(campaignId, CampaignError.DISPLAY_CAMPAIGN_NO_ACTIVITY, null);
      } else if (!manager.ready) {
         Logs.LogWriter.log("display campaign but campaign visibility is disabled: %d", campaignId);
      } else if (!CampaignManager.canShowOn(activity)) {
         Logs.LogWriter.log("display campaign but campaign not resumed: %s, %d", activity, campaignId);
      } else {
         // Mode 1 skips the check against the currently matched campaign.
         if (this.mode == 1) {
            this.manager.displayCampaign(activity, campaign, true, this.type, this.payload);
         } else {
            Campaign activeCampaign = manager.matchedCampaign;
            // The campaign is shown only when the matched campaign has the same id. A null or
            // different match logs and shows nothing.
            if (activeCampaign != null && activeCampaign.id == campaignId) {
               this.manager.displayCampaign(activity, campaign, true, this.type, this.payload);
            } else {
               Long activeId;
               if (activeCampaign != null) {
                  activeId = activeCampaign.id;
               } else {
                  activeId = null;
               }

               Logs.LogWriter.log("display campaign but not active campaign: %s, %d", activeId, campaignId);
            }
         }
      }

      return Unit.INSTANCE;
   }
}
