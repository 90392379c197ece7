package channel;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ChannelIterator<E> {

    /**
     * Checks for a further element; the result is delivered through the continuation.
     */
    @Nullable
    Object hasNext(@NotNull Continuation<? super Boolean> continuation);



    E next();




}
