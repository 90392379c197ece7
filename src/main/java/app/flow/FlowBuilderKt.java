package app.flow;

import b3.n_2;
import app.coroutine.d_2;

import l3.p_2;

import org.jetbrains.annotations.NotNull;

/**
 * Every call returns a new SafeFlow around the given block.
 */
public final class FlowBuilderKt {

    @NotNull
    public static final <T> Flow<T> createFlow(@NotNull p_2<? super FlowCollector<? super T>, ? super d_2<? super n_2>, ? extends Object> block) {
        return new SafeFlow<>(block);
    }

}
