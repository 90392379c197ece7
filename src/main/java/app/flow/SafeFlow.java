package app.flow;

import b3.n_2;
import app.coroutine.d_2;

import l3.p_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SafeFlow<T> extends AbstractFlow<T> {

    @NotNull
    public final p_2<FlowCollector<? super T>, d_2<? super n_2>, Object> block;

    public SafeFlow(@NotNull p_2<? super FlowCollector<? super T>, ? super d_2<? super n_2>, ? extends Object> block) {
        // The unchecked cast through raw p_2 only narrows the wildcards. Erasure makes it a no-op
        // at run time.
        this.block = (p_2<FlowCollector<? super T>, d_2<? super n_2>, Object>) (p_2) block;
    }

    @Override
    @Nullable
    public Object doCollect(@NotNull FlowCollector<? super T> flowCollector, @NotNull d_2<? super n_2> continuation) {
        Object suspended = block.invoke(flowCollector, continuation);
        // The block's result is returned as is only when it equals e3.c_2.d(); anything else
        // becomes n_2.a.
        return suspended == e3.c_2.d() ? suspended : n_2.a;
    }
}
