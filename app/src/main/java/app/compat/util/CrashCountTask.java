package app.compat.util;

import android.app.Application;
import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

import app.config.ConfigHolder;
import app.coroutines.Continuation;
import app.coroutines.internal.SuspendLambda;
import app.util2.AppUtils;

/**
 * Coroutine body that reports a stored crash. Only a successful report resets the crash counter
 * and clears the stored exception.
 */
public final class CrashCountTask extends SuspendLambda implements Function2 {
   public final Application application;
   public final JSONObject payload;
   public final ConfigHolder holder;

   public CrashCountTask(Application application, JSONObject payload, ConfigHolder holder, Continuation completion) {
      super(2, completion);
      this.application = application;
      this.payload = payload;
      this.holder = holder;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new CrashCountTask(this.application, this.payload, this.holder, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((CrashCountTask)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      AppUtils.throwFailure(result);
      Application application = this.application;
      JSONObject payload = this.payload;
      boolean reported;
      // If the report fails, both preferences stay unchanged.
      if (AppFlushHelper.reportCrash(application, payload)) {
         reported = true;
      } else {
         reported = false;
      }

      if (reported) {
         // holder.source must be a Context.
         Context context = (Context)this.holder.source;
         SdkUtils.setIntPreference(0, context, "airis_crash_count");
         SdkUtils.setStringPreference(context, "airis_uncaught_exception", (String)null);
      }

      return Unit.INSTANCE;
   }
}
