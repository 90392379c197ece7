package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.AbstractFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SafeFlow<T> extends AbstractFlow<T> {

    @NotNull
    public final Function2<FlowCollector<? super T>, Continuation<? super Unit>, Object> block;

    public SafeFlow(@NotNull Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
        // The unchecked cast through raw Function2 only narrows the wildcards. Erasure makes it a no-op
        // at run time.
        this.block = (Function2<FlowCollector<? super T>, Continuation<? super Unit>, Object>) (Function2) block;
    }

    @Override
    @Nullable
    public Object collectSafely(@NotNull FlowCollector<? super T> flowCollector, @NotNull Continuation<? super Unit> continuation) {
        Object suspended = block.invoke(flowCollector, continuation);
        // The block's result is returned as is only when it equals COROUTINE_SUSPENDED; anything else
        // becomes Unit.
        return suspended == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? suspended : Unit.INSTANCE;
    }
}
