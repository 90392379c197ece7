/*
 * Key that can stand for a base key as well as itself. It stores a cast function and the top-most
 * base key. a tests whether a lookup key is this key or that base key, and b applies the cast
 * function to an element.
 */
package d3;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class b_2<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {
    @NotNull
    public final Function1<CoroutineContext.Element, E> d;
    @NotNull
    public final CoroutineContext.Key<?> e;

    public b_2(@NotNull CoroutineContext.Key<B> baseKey, @NotNull Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        d = (Function1<CoroutineContext.Element, E>) (Function1) safeCast;
        // Nested keys share the top-most base key
        e = baseKey instanceof b_2 ? ((b_2) baseKey).e : baseKey;
    }

    public final boolean a(@NotNull CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Uses reference identity, not equals, for both comparisons.
        return key == this || e == key;
    }

    @Nullable
    public final E b(@NotNull CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // The result is whatever the cast function returns, so it may be null when the element is
        // not of type E.
        return (E) d.invoke(element);
    }
}
