package d3;

import l3.l_2;

import m3.i_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Key whose matches include its own top-most base key. The cast function decides whether an
 * element belongs to this key.
 */
public abstract class b_2<B extends g_2.b_2, E extends B> implements g_2.c_2<E> {
    @NotNull
    public final l_2<g_2.b_2, E> d;
    @NotNull
    public final g_2.c_2<?> e;

    public b_2(@NotNull g_2.c_2<B> baseKey, @NotNull l_2<? super g_2.b_2, ? extends E> safeCast) {
        i_2.e(baseKey, "baseKey");
        i_2.e(safeCast, "safeCast");
        d = (l_2<g_2.b_2, E>) (l_2) safeCast;
        // Nested keys share the top-most base key
        e = baseKey instanceof b_2 ? ((b_2) baseKey).e : baseKey;
    }

    public final boolean a(@NotNull g_2.c_2<?> key) {
        i_2.e(key, "key");
        // Compares by identity, not equals. Either this key or the shared top base key matches.
        return key == this || e == key;
    }

    @Nullable
    public final E b(@NotNull g_2.b_2 element) {
        i_2.e(element, "element");
        // The result is whatever the cast function returns for the element, which may be null.
        return (E) d.invoke(element);
    }
}
