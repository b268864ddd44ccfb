/*
 * Focus listener whose kind selects its behaviour. Kind 0 forces the soft keyboard visible when a
 * quick-reply field gains focus and schedules a follow-up task. Other kinds forward the focus
 * change to the listener set on an autocomplete container.
 */
package app.compat.util;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.cache.DispatchTask;
import textfield.AutoCompleteContainer;
import com.minevel.aiqua.sdk.QuickReplyActivity;

public final class FocusListener implements View.OnFocusChangeListener {
   public final int kind;
   public final KeyEvent.Callback target;

   public FocusListener(KeyEvent.Callback target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      // kind also decides which type target is cast to; a mismatch throws ClassCastException.
      switch(this.kind) {
      case 0:
         if (hasFocus) {
            QuickReplyActivity activity = (QuickReplyActivity)this.target;
            // The follow-up task runs 100 ms later on the main looper.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            (new Handler(activity.getMainLooper())).postDelayed(new DispatchTask(this, 7), 100L);
         }

         return;
      default:
         AutoCompleteContainer container = (AutoCompleteContainer)this.target;
         View.OnFocusChangeListener listener = container.getOnFocusChangeListener();
         // Nothing is forwarded if the container has no listener set.
         if (listener != null) {
            listener.onFocusChange(container, hasFocus);
         }

      }
   }
}
