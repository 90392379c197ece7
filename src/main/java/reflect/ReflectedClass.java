/*
 * A Kotlin classifier with annotations and a possibly null simple name.
 */
package reflect;

import kotlin.reflect.KClassifier;

import org.jetbrains.annotations.Nullable;

public interface ReflectedClass<T> extends KClassifier, Annotated {
    @Nullable String getSimpleName();
}
