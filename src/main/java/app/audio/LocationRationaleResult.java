package app.audio;

import b3.n_2;

import l3.a_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import v2.i_2;

/**
 * Any success reply, whatever its value, runs done. b and c never call done.
 */
public final class LocationRationaleResult implements i_2.d_2 {
   public final a_2<n_2> done;

   public LocationRationaleResult(a_2<n_2> done) {
      super();
      this.done = done;
   }

   @Override
   public void a(@Nullable Object value) {
      this.done.invoke();
   }

   @Override
   public void b() {
   }

   @Override
   public void c(@NotNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
   }
}
