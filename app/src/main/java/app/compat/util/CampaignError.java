/*
 * Lists campaign failure causes, each with a fixed lower-case key string; the display task reports
 * DISPLAY_CAMPAIGN_NO_ACTIVITY, for example.
 */
package app.compat.util;

public enum CampaignError {
   INVALID_CAMPAIGN_PAYLOAD("invalid_campaign_payload"),
   INVALID_CAMPAIGN_ICON("invalid_campaign_icon"),
   INVALID_CAMPAIGN_IMAGE("invalid_campaign_image"),
   DISPLAY_CAMPAIGN_EXCEPTION("display_campaign_exception"),
   DISPLAY_CAMPAIGN_ERROR("display_campaign_error"),
   DISPLAY_CAMPAIGN_NO_ACTIVITY("display_campaign_no_activity"),
   SETUP_CAMPAIGN_EXCEPTION("setup_campaign_exception"),
   GIOSG_ERROR_TIMEOUT("giosg_timed_out"),
   MISSING_CSTUDIO_ENDPOINT("missing_cstudio_endpoint");

   /**
    * String key for each constant, kept separate from the enum name.
    */
   public final String key;

   private CampaignError(String key) {
      this.key = key;
   }
}
