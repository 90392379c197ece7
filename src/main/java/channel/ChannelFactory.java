/*
 * Builds a channel from a capacity, an overflow policy and an optional callback for undelivered
 * elements, decoding the special capacity values. create picks the concrete class, and
 * create$default fills in defaults chosen by a bit mask before delegating to it. Every path hands
 * the callback to the chosen channel. Only the conflated case (-1) rejects a policy other than
 * SUSPEND, by throwing IllegalArgumentException.
 */
package channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.channels.AbstractChannel;
import kotlinx.coroutines.channels.ArrayChannel;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChannelFactory {


    @NotNull
    public static final <E> Channel<E> create(
            int capacity,
            @NotNull BufferOverflow onBufferOverflow,
            @Nullable Function1<? super E, Unit> onUndeliveredElement) {
        AbstractChannel result;

        // -2 selects the default capacity, -1 a conflated channel
        if (capacity == -2) {
            // Under SUSPEND the array gets the library's default capacity; under any dropping
            // policy it gets a single slot.
            result = new ArrayChannel<>(onBufferOverflow == BufferOverflow.SUSPEND ? Channel.Factory.getCHANNEL_DEFAULT_CAPACITY$kotlinx_coroutines_core() : 1, onBufferOverflow, onUndeliveredElement);

        } else if (capacity != -1) {
            // Remaining capacities: 0 gives UnbufferedChannel under SUSPEND and a one-slot
            // ArrayChannel otherwise. Integer.MAX_VALUE gives RendezvousChannel, and 1 with
            // DROP_OLDEST gives ConflatedChannel. Anything else becomes an ArrayChannel of that
            // size, e.g. 8 with SUSPEND.
            result = capacity != 0 ? capacity != Integer.MAX_VALUE ? (capacity == 1 && onBufferOverflow == BufferOverflow.DROP_OLDEST ? new ConflatedChannel<>(onUndeliveredElement) : new ArrayChannel<>(capacity, onBufferOverflow, onUndeliveredElement))
                    : new RendezvousChannel<>(onUndeliveredElement) : (onBufferOverflow == BufferOverflow.SUSPEND ? new UnbufferedChannel<>(onUndeliveredElement) : new ArrayChannel<>(1, onBufferOverflow, onUndeliveredElement));

        } else {
            boolean isSuspend = onBufferOverflow == BufferOverflow.SUSPEND;
            if (!isSuspend) {
                throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
            }
            result = new ConflatedChannel<>(onUndeliveredElement);
        }
        return result;
    }

    /**
     * Each set bit restores one default: bit 1 sets capacity 0, bit 2 sets SUSPEND and bit 4
     * clears the callback. Mask 5 therefore keeps only the caller's policy.
     */
    public static Channel create$default(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement, int mask, Object marker) {
        if ((mask & 1) != 0) {
            capacity = 0;
        }

        if ((mask & 2) != 0) {
            onBufferOverflow = BufferOverflow.SUSPEND;
        }

        if ((mask & 4) != 0) {
            onUndeliveredElement = null;
        }

        return ChannelFactory.create(capacity, onBufferOverflow, onUndeliveredElement);
    }


}
