package app.compat.util;

import android.view.View;
import android.widget.Toast;

import com.minevel.aiqua.sdk.QuickReplyActivity;

/**
 * Shows a long toast for invalid input. Kind 0 covers e-mail, otherwise the digit-count message is
 * built from activity.phoneNumberLength.
 */
public final class ValidationErrorListener implements View.OnClickListener {
   public final int kind;
   public final QuickReplyActivity activity;

   public ValidationErrorListener(QuickReplyActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch(this.kind) {
      case 0:
         Toast.makeText(this.activity, "E-Mail format is incorrect.", Toast.LENGTH_LONG).show();
         return;
      default:
         Toast.makeText(this.activity, "Number must be " + this.activity.phoneNumberLength + " digits long", Toast.LENGTH_LONG).show();
      }
   }
}
