package app.compat.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

import com.minevel.aiqua.sdk.QuickReplyActivity;

/**
 * Toggles the send and clear buttons depending on whether the text length equals activity.b
 * exactly.
 */
public final class MaxLengthWatcher implements TextWatcher {
   public final QuickReplyActivity activity;
   public final ImageButton sendButton;
   public final ImageButton clearButton;

   public MaxLengthWatcher(QuickReplyActivity activity, ImageButton sendButton, ImageButton clearButton) {
      this.activity = activity;
      this.sendButton = sendButton;
      this.clearButton = clearButton;
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      int length = editable.length();
      int requiredLength = this.activity.b;
      View sendView = this.sendButton;
      View clearView = this.clearButton;
      // Invisible (4) rather than gone keeps both buttons' layout space, so the row does not
      // shift.
      if (length == requiredLength) {
         sendView.setVisibility(4);
         clearView.setVisibility(0);
      } else {
         sendView.setVisibility(0);
         clearView.setVisibility(4);
      }
   }

   @Override
   public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
   }

   @Override
   public final void onTextChanged(CharSequence text, int start, int before, int count) {
   }
}
