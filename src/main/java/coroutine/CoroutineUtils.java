/*
 * Hands Java code Kotlin's COROUTINE_SUSPENDED marker, which a suspending function returns in
 * place of a result when it suspends.
 */
package coroutine;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import org.jetbrains.annotations.NotNull;

public class CoroutineUtils {
    @NotNull
    public static final Object getCoroutineSuspended() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
