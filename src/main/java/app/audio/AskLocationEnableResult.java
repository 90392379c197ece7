package app.audio;

import b3.n_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import v2.i_2;

/**
 * Passes the reply, compared against Boolean.TRUE, to done. b and c never call done.
 */
public final class AskLocationEnableResult implements i_2.d_2 {
   public final l3.l_2<Boolean, n_2> done;

   public AskLocationEnableResult(l3.l_2<? super Boolean, n_2> done) {
      super();
      this.done = (l3.l_2<Boolean, n_2>) done;
   }

   @Override
   public void a(@Nullable Object value) {
      this.done.invoke(m3.i_2.a(value, Boolean.TRUE));
   }

   @Override
   public void b() {
   }

   @Override
   public void c(@NotNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
   }
}
