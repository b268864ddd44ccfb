/*
 * Validates an e-mail field after each edit and shows either an error icon or an OK icon. Only
 * afterTextChanged does work; the other two callbacks are empty.
 */
package app.compat.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.minevel.aiqua.sdk.QuickReplyActivity;

import java.util.regex.Pattern;

public final class EmailWatcher implements TextWatcher {
   public final QuickReplyActivity activity;
   public final EditText input;
   public final ImageButton errorIcon;
   public final ImageButton okIcon;

   public EmailWatcher(QuickReplyActivity activity, EditText input, ImageButton errorIcon, ImageButton okIcon) {
      this.activity = activity;
      this.input = input;
      this.errorIcon = errorIcon;
      this.okIcon = okIcon;
   }

   @Override
   public final void afterTextChanged(Editable editable) {
      String text = this.input.getText().toString();
      boolean valid;
      // An empty field counts as invalid, so the error icon shows.
      if (text != null && !"".equals(text)) {
         // Only the first 2048 characters are checked against the e-mail pattern
         String candidate = text.length() > 2048 ? text.substring(0, 2048) : text;
         valid = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*").matcher(candidate).matches();
      } else {
         valid = false;
      }

      // Invisible rather than gone, so each icon keeps its layout space.
      if (valid) {
         this.errorIcon.setVisibility(View.INVISIBLE);
         this.okIcon.setVisibility(View.VISIBLE);
      } else {
         this.errorIcon.setVisibility(View.VISIBLE);
         this.okIcon.setVisibility(View.INVISIBLE);
      }
   }

   @Override
   public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
   }

   @Override
   public final void onTextChanged(CharSequence text, int start, int before, int count) {
   }
}
