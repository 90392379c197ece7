/*
 * Declares a suspending sink in continuation-passing form that takes one value per emit call.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FlowCollector<T> {

    @Nullable
    Object emit(T value, @NotNull Continuation<? super Unit> continuation);

}
