/*
 * Provides the public flow(block) entry point. It hands the block straight to
 * FlowBuilderKt.createFlow, so the result is a SafeFlow-backed kotlinx.coroutines Flow.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import org.jetbrains.annotations.NotNull;

public final class FlowKt {

    @NotNull
    public static final <T> Flow<T> flow(@NotNull Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
         return FlowBuilderKt.createFlow(block);
    }

}
