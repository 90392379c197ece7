/*
 * Declares a continuation shape: a context accessor and a single resumeWith that takes its result
 * as an untyped Object.
 */
package d3;

import kotlin.coroutines.CoroutineContext;

import org.jetbrains.annotations.NotNull;

public interface d_2<T> {
    @NotNull
    CoroutineContext getContext();

    void resumeWith(@NotNull Object result);
}
