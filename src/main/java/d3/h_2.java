package d3;

import java.io.Serializable;

import l3.p_2;

import m3.i_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared empty context, with d as the single instance.
 */
public final class h_2 implements g_2, Serializable {
    @NotNull
    public static final h_2 d = new h_2();

    /**
     * There are no elements, so operation is never called and initial comes back unchanged.
     */
    @Override
    public <R> R fold(R initial, @NotNull p_2<? super R, ? super g_2.b_2, ? extends R> operation) {
        i_2.e(operation, "operation");
        return initial;
    }

    @Override
    @Nullable
    public <E extends g_2.b_2> E get(@NotNull g_2.c_2<E> key) {
        i_2.e(key, "key");
        return null;
    }

    @Override
    public int hashCode() {
        // All instances hash alike.
        return 0;
    }

    @Override
    @NotNull
    public g_2 minusKey(@NotNull g_2.c_2<?> key) {
        i_2.e(key, "key");
        return this;
    }

    @Override
    @NotNull
    public g_2 plus(@NotNull g_2 context) {
        i_2.e(context, "context");
        return context;
    }

    @Override
    @NotNull
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
