package reflect;

import org.jetbrains.annotations.Nullable;

public interface ReflectedClass<T> extends Classifier, Annotated {
    /**
     * May be null; callers must check before use.
     */
    @Nullable String getSimpleName();
}
