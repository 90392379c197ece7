/*
 * Turns Dart's reply to the askToEnableLocation channel call into the yes/no callback that
 * BluetoothEnabler's location-services step waits on.
 */
package app.audio;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes the reply, compared against Boolean.TRUE, to done. notImplemented and error pass false to done.
 */
public final class AskLocationEnableResult implements MethodChannel.Result {
   public final Function1<Boolean, Unit> done;

   public AskLocationEnableResult(Function1<? super Boolean, Unit> done) {
      super();
      this.done = (Function1<Boolean, Unit>) done;
   }

   @Override
   public void success(@Nullable Object value) {
      // areEqual is null-safe, so a null reply, the string "true" or the number 1 all yield false;
      // only a Boolean true lets the chain continue.
      this.done.invoke(Intrinsics.areEqual(value, Boolean.TRUE));
   }

   @Override
   public void notImplemented() {
      this.done.invoke(false);
   }

   @Override
   public void error(@NotNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
      this.done.invoke(false);
   }
}
