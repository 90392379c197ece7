/*
 * Adapts Dart's reply to the showLocationRationale channel call into the continuation
 * BluetoothPlugin passes in, which re-requests fine location permission.
 */
package app.audio;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Any success reply, whatever its value, runs done. notImplemented and error run done too.
 */
public final class LocationRationaleResult implements MethodChannel.Result {
   /**
    * Every outcome runs it, so even an error or a missing Dart handler goes on to the permission
    * request.
    */
   public final Function0<Unit> done;

   public LocationRationaleResult(Function0<Unit> done) {
      super();
      this.done = done;
   }

   @Override
   public void success(@Nullable Object value) {
      this.done.invoke();
   }

   @Override
   public void notImplemented() {
      this.done.invoke();
   }

   @Override
   public void error(@NotNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
      this.done.invoke();
   }
}
