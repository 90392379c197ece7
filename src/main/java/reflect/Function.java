/*
 * Adds function-only modifier flags to Callable and kotlin.Function.
 */
package reflect;

public interface Function<R> extends Callable<R>, kotlin.Function<R> {
    boolean isExternal();
    boolean isInfix();
    boolean isInline();
    boolean isOperator();
    @Override
    boolean isSuspend();
}
