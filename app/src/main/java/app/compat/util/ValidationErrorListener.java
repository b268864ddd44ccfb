package app.compat.util;

import android.view.View;
import android.widget.Toast;

import com.minevel.aiqua.sdk.QuickReplyActivity;

/**
 * Shows a long toast for invalid input. Kind 0 covers e-mail, otherwise the digit-count message is
 * built from activity.b.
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
      QuickReplyActivity activity;
      StringBuilder message;
      switch(this.kind) {
      case 0:
         Toast.makeText(this.activity, "E-Mail format is incorrect.", 1).show();
         return;
      default:
         activity = this.activity;
         message = new StringBuilder("Number must be ");
         message.append(activity.b);
         message.append(" digits long");
         Toast.makeText(activity, message.toString(), 1).show();
      }
   }
}
