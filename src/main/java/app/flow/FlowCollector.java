package app.flow;

import b3.n_2;
import app.coroutine.d_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives each value through emit, which also takes a continuation.
 */
public interface FlowCollector<T> {

    @Nullable
    Object emit(T value, @NotNull d_2<? super n_2> continuation);

}
