package channel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import util.x_2;

public class RendezvousChannel<E> extends AbstractChannel<E> {


    public RendezvousChannel(@Nullable l3.l_2<? super E, b3.n_2> onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    public final boolean isBufferAlwaysFull() {
        return true;
    }

    @Override
    public final boolean isBufferEmpty() {
        return true;
    }

    @NotNull
    @Override
    public Object offerInternal(E element) {

        while (true) {
            Object offerResult = super.offerInternal(element);
            x_2 success = ChannelSymbols.OFFER_SUCCESS;
            if (offerResult == ChannelSymbols.OFFER_SUCCESS) {
                return success;
            }

            if (offerResult != ChannelSymbols.OFFER_FAILED) {
                if (!(offerResult instanceof ClosedElement)) {
                    String message = "Invalid offerInternal result " + offerResult;
                    throw new IllegalStateException(message.toString());
                }

                return offerResult;
            }

            SendElement<?> sender = sendBuffered(element);
            if (sender == null) {
                return success;
            }

            if(sender instanceof ClosedElement)
                return sender;
        }

    }
}
