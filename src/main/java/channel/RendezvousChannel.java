/*
 * A channel, created by ChannelFactory for capacity Integer.MAX_VALUE, whose buffer is reported as
 * always empty and never full. offerInternal tries the superclass offer first. When that reports
 * OFFER_FAILED it falls back to sendBuffered, and it repeats both until one succeeds or a Closed
 * result appears.
 */
package channel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.channels.AbstractChannel;
import kotlinx.coroutines.channels.AbstractChannelKt;
import kotlinx.coroutines.channels.Closed;
import kotlinx.coroutines.channels.ReceiveOrClosed;
import kotlinx.coroutines.internal.Symbol;

public class RendezvousChannel<E> extends AbstractChannel<E> {


    public RendezvousChannel(@Nullable Function1<? super E, Unit> onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    public final boolean isBufferAlwaysEmpty() {
        return true;
    }

    @Override
    public final boolean isBufferFull() {
        return false;
    }

    @Override
    public final boolean isBufferAlwaysFull() {
        return false;
    }

    @Override
    public final boolean isBufferEmpty() {
        return true;
    }

    @NotNull
    @Override
    public Object offerInternal(E element) {

        // OFFER_SUCCESS, or a null from sendBuffered, returns success, and a Closed from either
        // step returns that Closed. Any other superclass result throws IllegalStateException, and
        // any other sendBuffered result starts another round.
        while (true) {
            Object offerResult = super.offerInternal(element);
            Symbol success = AbstractChannelKt.OFFER_SUCCESS;
            if (offerResult == AbstractChannelKt.OFFER_SUCCESS) {
                return success;
            }

            if (offerResult != AbstractChannelKt.OFFER_FAILED) {
                if (!(offerResult instanceof Closed)) {
                    throw new IllegalStateException("Invalid offerInternal result " + offerResult);
                }

                return offerResult;
            }

            ReceiveOrClosed<?> sender = sendBuffered(element);
            if (sender == null) {
                return success;
            }

            if(sender instanceof Closed)
                return sender;
        }

    }
}
