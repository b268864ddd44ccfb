/*
 * Callback contract for showing and dismissing a campaign view and for reporting a CampaignError
 * with details.
 */
package app.compat.util;

import app.view.CampaignView;

import java.util.LinkedHashMap;

public interface CampaignCallback {
   void display(CampaignView view);

   void dismiss();

   void reportError(CampaignError error, LinkedHashMap<String, Object> details);
}
