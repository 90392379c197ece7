/*
 * Exposes the annotations of a reflected element as a non-null list.
 */
package reflect;

import java.lang.annotation.Annotation;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface Annotated {
    @NotNull List<Annotation> getAnnotations();
}
