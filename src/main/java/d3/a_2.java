package d3;

import l3.p_2;

import m3.i_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for an element that carries its own fixed key. All other operations are delegated to the
 * g_2.b_2.a_2 helpers.
 */
public abstract class a_2 implements g_2.b_2 {
    @NotNull
    private final g_2.c_2<?> key;

    /**
     * The key cannot be changed after construction.
     */
    public a_2(@NotNull g_2.c_2<?> key) {
        i_2.e(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, @NotNull p_2<? super R, ? super g_2.b_2, ? extends R> operation) {
        return g_2.b_2.a_2.a(this, initial, operation);
    }

    @Override
    @Nullable
    public <E extends g_2.b_2> E get(@NotNull g_2.c_2<E> key) {
        return g_2.b_2.a_2.b(this, key);
    }

    @Override
    @NotNull
    public g_2.c_2<?> getKey() {
        return key;
    }

    @Override
    @NotNull
    public g_2 minusKey(@NotNull g_2.c_2<?> key) {
        return g_2.b_2.a_2.c(this, key);
    }

    @Override
    @NotNull
    public g_2 plus(@NotNull g_2 context) {
        return g_2.b_2.a_2.d(this, context);
    }
}
