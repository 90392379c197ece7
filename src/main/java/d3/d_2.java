package d3;

import org.jetbrains.annotations.NotNull;

/**
 * Receives a result through an untyped Object rather than T.
 */
public interface d_2<T> {
    @NotNull
    g_2 getContext();

    void resumeWith(@NotNull Object result);
}
