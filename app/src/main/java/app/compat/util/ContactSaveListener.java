package app.compat.util;

import android.view.View;
import android.widget.EditText;

import com.minevel.aiqua.sdk.QuickReplyActivity;

/**
 * Saves the typed value to the profile and closes the activity. Kind 0 saves it as qgEmail,
 * otherwise as qgPhoneNumber.
 */
public final class ContactSaveListener implements View.OnClickListener {
   public final int kind;
   public final QuickReplyActivity activity;
   public final EditText input;
   public final SdkCoordinator settings;

   public ContactSaveListener(QuickReplyActivity activity, EditText input, SdkCoordinator settings, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.input = input;
      this.settings = settings;
   }

   @Override
   public final void onClick(View view) {
      switch(this.kind) {
      case 0:
         String email = this.input.getText().toString();
         this.settings.setProfileValue(email, "qgEmail");
         this.activity.finish();
         return;
      default:
         // Spaces and dashes are dropped and a leading plus is allowed; input that still does not
         // parse as a long saves nothing and leaves the activity open.
         Long phoneNumber;
         try {
            phoneNumber = Long.parseLong(this.input.getText().toString().replaceAll("[\\s-]", ""));
         } catch (NumberFormatException e) {
            return;
         }
         this.settings.setProfileValue(phoneNumber, "qgPhoneNumber");
         this.activity.finish();
      }
   }
}
