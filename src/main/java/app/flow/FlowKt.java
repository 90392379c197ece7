package app.flow;

import b3.n_2;
import app.coroutine.d_2;

import l3.p_2;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point that wraps block in a SafeFlow via FlowBuilderKt.
 */
public final class FlowKt {

    @NotNull
    public static final <T> Flow<T> flow(@NotNull p_2<? super FlowCollector<? super T>, ? super d_2<? super n_2>, ? extends Object> block) {
         return FlowBuilderKt.createFlow(block);
    }

}
