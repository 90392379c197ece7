/*
 * Wraps a suspending block in SafeFlow and returns it as a kotlinx.coroutines Flow. Each
 * collection of that flow invokes the block with the collector.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import org.jetbrains.annotations.NotNull;

public final class FlowBuilderKt {

    @NotNull
    public static final <T> Flow<T> createFlow(@NotNull Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
        return new SafeFlow<>(block);
    }

}
