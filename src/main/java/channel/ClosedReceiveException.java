/*
 * A NoSuchElementException that ClosedElement creates for receives when no close cause is stored.
 */
package channel;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.Nullable;

public final class ClosedReceiveException extends NoSuchElementException {
    public ClosedReceiveException(@Nullable String message) {
        super(message);
    }
}
