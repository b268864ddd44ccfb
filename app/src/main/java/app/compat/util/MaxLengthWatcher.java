package app.compat.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

import com.minevel.aiqua.sdk.QuickReplyActivity;

/**
 * Toggles the send and clear buttons depending on whether the text length equals
 * activity.phoneNumberLength exactly.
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
      // Invisible rather than gone keeps both buttons' layout space, so the row does not shift.
      if (editable.length() == this.activity.phoneNumberLength) {
         this.sendButton.setVisibility(View.INVISIBLE);
         this.clearButton.setVisibility(View.VISIBLE);
      } else {
         this.sendButton.setVisibility(View.VISIBLE);
         this.clearButton.setVisibility(View.INVISIBLE);
      }
   }

   @Override
   public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
   }

   @Override
   public final void onTextChanged(CharSequence text, int start, int before, int count) {
   }
}
