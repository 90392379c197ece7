package coroutine;

import org.jetbrains.annotations.NotNull;

/**
 * Static accessor for COROUTINE_SUSPENDED, annotated never to return null.
 */
public class CoroutineUtils extends CoroutineIntrinsicsBase {
    @NotNull
    public static final Object getCoroutineSuspended() {
        return CoroutineIntrinsics.COROUTINE_SUSPENDED;
    }
}
