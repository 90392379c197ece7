package app.flow;

import b3.n_2;
import app.coroutine.d_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values are pushed to a FlowCollector; collect takes the continuation last.
 */
public interface Flow<T> {

    @Nullable
    Object collect(@NotNull FlowCollector<? super T> flowCollector, @NotNull d_2<? super n_2> continuation);

}
