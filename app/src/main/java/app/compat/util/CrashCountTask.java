/*
 * Runs the crash report as a Kotlin suspend lambda. invoke builds a fresh instance through create,
 * bound to the given continuation, and then runs invokeSuspend on it, which does the whole report
 * in one step.
 */
package app.compat.util;

import android.app.Application;
import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

import config.ConfigHolder;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

/**
 * Coroutine body that reports a stored crash. Only a successful report resets the crash counter
 * and clears the stored exception.
 */
public final class CrashCountTask extends SuspendLambda implements Function2<Object, Object, Object> {
   public final Application application;
   public final JSONObject payload;
   public final ConfigHolder holder;

   public CrashCountTask(Application application, JSONObject payload, ConfigHolder holder, Continuation completion) {
      // Arity 2 matches the two arguments taken by Function2.invoke.
      super(2, completion);
      this.application = application;
      this.payload = payload;
      this.holder = holder;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      // Copies the three captured fields, so each run has its own continuation.
      return new CrashCountTask(this.application, this.payload, this.holder, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((CrashCountTask)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows a failed resume result before any report is attempted.
      ResultKt.throwOnFailure(result);
      // If the report fails, both preferences stay unchanged.
      if (AppFlushHelper.reportCrash(this.application, this.payload)) {
         // holder.value must be a Context.
         Context context = (Context)this.holder.value;
         SdkUtils.setIntPreference(0, context, "airis_crash_count");
         SdkUtils.setStringPreference(context, "airis_uncaught_exception", null);
      }

      // Returning Unit rather than a suspension marker completes the coroutine without suspending.
      return Unit.INSTANCE;
   }
}
