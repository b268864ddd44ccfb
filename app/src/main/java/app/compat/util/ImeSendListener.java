/*
 * Maps the keyboard's send action on a phone-number field to a click on one of two buttons, chosen
 * by the field's length.
 */
package app.compat.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minevel.aiqua.sdk.QuickReplyActivity;

public final class ImeSendListener implements TextView.OnEditorActionListener {
   public final QuickReplyActivity activity;
   public final EditText input;
   public final ImageButton sendButton;
   public final ImageButton cancelButton;

   public ImeSendListener(QuickReplyActivity activity, EditText input, ImageButton sendButton, ImageButton cancelButton) {
      this.activity = activity;
      this.input = input;
      this.sendButton = sendButton;
      this.cancelButton = cancelButton;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      // Returning true consumes the send action, and other actions fall through to default handling.
      if (actionId == EditorInfo.IME_ACTION_SEND) {
         // Only an exact length counts: with phoneNumberLength 10, ten characters click send,
         // while nine or eleven click cancel.
         if (this.input.getText().length() == this.activity.phoneNumberLength) {
            this.sendButton.performClick();
         } else {
            this.cancelButton.performClick();
         }

         return true;
      } else {
         return false;
      }
   }
}
