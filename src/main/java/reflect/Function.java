package reflect;

import functions.Invokable;

public interface Function<R> extends Callable<R>, Invokable<R> {
    boolean isExternal();
    boolean isInfix();
    boolean isInline();
    boolean isOperator();
    /**
     * Redeclared from Callable with the same contract.
     */
    @Override
    boolean isSuspend();
}
