/*
 * Reflection contract for something that can be called. It covers parameters, the return type,
 * type parameters, modifier flags and visibility, plus call with positional arguments or callBy
 * with a map.
 */
package reflect;

import java.util.List;
import java.util.Map;

import kotlin.reflect.KType;
import kotlin.reflect.KVisibility;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Callable<R> extends Annotated {
    @NotNull List<Object> getParameters();

    @NotNull KType getReturnType();

    @NotNull List<Object> getTypeParameters();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

    boolean isSuspend();

    R call(@NotNull Object ... args);

    R callBy(@NotNull Map<Object, ?> args);

    @Nullable
    KVisibility getVisibility();
}
