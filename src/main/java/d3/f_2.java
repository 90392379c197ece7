/*
 * Starts coroutines. Both a and b wrap a suspend block in a new coroutine that finishes into the
 * given completion, then pass it through the interceptor found in the completion's context. They
 * resume it at once with Unit, so the block starts immediately or on whatever dispatcher the
 * interceptor picks. b also binds a receiver for the block.
 */
package d3;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class f_2 {
    public static final <T> void a(@NotNull Function1<? super Continuation<? super T>, ? extends Object> block,
            @NotNull Continuation<? super T> completion) {
        Intrinsics.checkNotNullParameter(block, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        // If the completion's context has no ContinuationInterceptor, intercepted returns the
        // continuation unchanged and the block runs on the calling thread.
        Continuation continuation = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, completion));
        Result.Companion resultCompanion = Result.Companion;
        // Resuming with Unit is only the start signal; the block's own result is later delivered
        // to completion.
        continuation.resumeWith(Unit.INSTANCE);
    }

    public static final <R, T> void b(@NotNull Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver,
            @NotNull Continuation<? super T> completion) {
        Intrinsics.checkNotNullParameter(block, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        Continuation continuation = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
        Result.Companion resultCompanion = Result.Companion;
        continuation.resumeWith(Unit.INSTANCE);
    }
}
