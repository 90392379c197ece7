/*
 * An IllegalStateException that ClosedElement creates for sends when no close cause is stored.
 */
package channel;

import org.jetbrains.annotations.Nullable;

public final class IllegalStateClosedException extends IllegalStateException {
    public IllegalStateClosedException(@Nullable String message) {
        super(message);
    }
}
